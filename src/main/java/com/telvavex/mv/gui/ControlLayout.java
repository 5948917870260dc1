package com.telvavex.mv.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Lays out a dialog's view panel: child i is control i of the template, placed from dialog units
 * (MS Sans Serif 8: a unit is a quarter of the 7-pixel average character width and an eighth of
 * the 13-pixel character height) with the control's scale and offset, less the scroll offset.
 */
public final class ControlLayout implements LayoutManager {

    static final double UNIT_X = 7 / 4.0d;
    static final double UNIT_Y = 13 / 8.0d;

    private DialogFrame frame;
    /** Scale of the whole panel against its design size (ResizeListener). */
    public double scaleX = 1.0d;
    public double scaleY = 1.0d;
    /** Scroll offset in pixels (DialogFrame scroll bars). */
    public int offsetX;
    public int offsetY;
    /** Pixel origin of the controls in the panel. */
    public int originX;
    public int originY;
    /** Laid-out size in pixels: the preferred size of the panel. */
    public Dimension size;
    /** Design size in pixels; the same object as size. */
    public Dimension bounds;

    public ControlLayout(int width, int height, DialogFrame frame) {
        this.frame = frame;
        this.size = new Dimension((int) Math.round(width * UNIT_X), (int) Math.round(height * UNIT_Y));
        this.bounds = this.size;
    }

    /** Pixel x of the control in the panel. */
    public final int controlX(Control c) {
        return this.originX - this.offsetX + (int) Math.round(c.x * UNIT_X * c.scaleX) + c.offsetX;
    }

    public final int controlY(Control c) {
        return this.originY - this.offsetY + (int) Math.round(c.y * UNIT_Y * c.scaleY) + c.offsetY;
    }

    /** Horizontal distance from the panel origin to the control, for points given in the control. */
    public final int offsetX(Control c) {
        return controlX(c);
    }

    public final int offsetY(Control c) {
        return controlY(c);
    }

    /** Turns a panel pixel point into dialog units, in place; returns it. */
    public final Point toScreen(Point p) {
        p.x = (int) Math.round((p.x - this.originX + this.offsetX) / (UNIT_X * this.scaleX));
        p.y = (int) Math.round((p.y - this.originY + this.offsetY) / (UNIT_Y * this.scaleY));
        return p;
    }

    /** Turns pixel bounds in the panel into dialog units, in place; returns them. */
    public final Rectangle layoutBounds(Rectangle r) {
        Point p = toScreen(new Point(r.x, r.y));
        r.width = (int) Math.round(r.width / (UNIT_X * this.scaleX));
        r.height = (int) Math.round(r.height / (UNIT_Y * this.scaleY));
        r.x = p.x;
        r.y = p.y;
        return r;
    }

    /** Id of the first control whose laid-out bounds hold the pixel point, 0 if none. */
    public final int hitTest(Point p) {
        int n = this.frame.viewPanel.getComponentCount();
        for (int i = 0; i < this.frame.dialog.controls.size(); i++) {
            Control c = (Control) this.frame.dialog.controls.get(i);
            Rectangle r = pixelBounds(c, i < n ? this.frame.viewPanel.getComponent(i) : null);
            if (r.contains(p) && c.id > 0)
                return c.id;
        }
        return 0;
    }

    /**
     * The control's pixel bounds. A combo box's .rc height includes its drop-down list, so the box
     * itself keeps the height of its component.
     */
    private Rectangle pixelBounds(Control c, Component comp) {
        Rectangle r = new Rectangle(controlX(c), controlY(c),
                (int) Math.round(c.width * UNIT_X * c.scaleX),
                (int) Math.round(c.height * UNIT_Y * c.scaleY));
        if (comp != null && (c.kind == ControlKind.COMBO || c.kind == ControlKind.COMBOEDIT))
            r.height = Math.min(r.height, comp.getPreferredSize().height);
        return r;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return new Dimension(this.size);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    public void layoutContainer(Container parent) {
        int n = Math.min(parent.getComponentCount(), this.frame.dialog.controls.size());
        for (int i = 0; i < n; i++) {
            Component comp = parent.getComponent(i);
            comp.setBounds(pixelBounds((Control) this.frame.dialog.controls.get(i), comp));
        }
    }
}
