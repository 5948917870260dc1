package com.telvavex.mv.gui;

import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * One control of a dialog template, in dialog units as the .rc file gives it. The scale factors
 * and pixel offsets are set by resizing and by splitters; ControlLayout applies them.
 */
public final class Control {

    public ControlKind kind;
    public int id;
    public int x;
    public int y;
    public int width;
    public int height;
    /** Label text; "&x" marks x as the mnemonic. */
    public String text;
    public boolean resizable;
    /** Horizontal alignment: 1 left, 2 right, 3 centre. */
    public int style;
    /** Editable combo box or owner-drawn list. */
    public boolean visible;
    public double scaleX = 1.0d;
    public double scaleY = 1.0d;
    public double scaleWidth = 1.0d;
    public double scaleHeight = 1.0d;
    public double ratioX = 1.0d;
    public double ratioY = 1.0d;
    public int offsetX;
    public int offsetY;
    public JComponent component;
    public char mnemonic;
    public Vector items;
    public int selectedIndex;
    public byte state;

    public Control(ControlKind kind, int id, int x, int y, int width, int height, String text,
            boolean resizable, int style, boolean visible) {
        this.kind = kind;
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.resizable = resizable;
        this.style = style;
        this.visible = visible;
        this.selectedIndex = -1;
        this.text = text;
        int amp;
        if (text != null && (amp = text.indexOf('&')) != -1 && amp + 1 < text.length()) {
            this.mnemonic = text.charAt(amp + 1);
            this.text = text.substring(0, amp) + text.substring(amp + 1);
        }
    }

    /** Copy with its own item list, for a window that changes its controls. */
    public final Control copy() {
        Control c = new Control(this.kind, this.id, this.x, this.y, this.width, this.height,
                this.text, this.resizable, this.style, this.visible);
        c.mnemonic = this.mnemonic;
        c.scaleX = this.scaleX;
        c.scaleY = this.scaleY;
        c.scaleWidth = this.scaleWidth;
        c.scaleHeight = this.scaleHeight;
        c.ratioX = this.ratioX;
        c.ratioY = this.ratioY;
        c.offsetX = this.offsetX;
        c.offsetY = this.offsetY;
        if (this.items != null)
            c.items = new Vector(this.items);
        c.selectedIndex = this.selectedIndex;
        c.state = this.state;
        return c;
    }

    /** Stores the bounds with scale and offset applied, still in dialog units, in r. */
    public final Rectangle layoutBounds(Rectangle r) {
        r.x = (int) Math.round(this.x * this.scaleX);
        r.y = (int) Math.round(this.y * this.scaleY);
        r.width = (int) Math.round(this.width * this.scaleX);
        r.height = (int) Math.round(this.height * this.scaleY);
        return r;
    }
}
