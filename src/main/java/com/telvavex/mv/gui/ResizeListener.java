/*
 * Recomputes the scaling of a dialog's controls whenever its view panel is resized. It first
 * resets the layout and every control to scale 1. Then, for each axis, when the panel is nearly as
 * large as the layout bounds or auto-scrolling is off, it hides that scroll bar. If auto-scrolling
 * is on and the panel is larger, it stretches every control by panel size over layout size; a
 * smaller panel with auto-scrolling shows the scroll bar instead. Unless the window is suspended,
 * it resets the origin and calls ViewPanel.layoutAll to lay out and repaint the controls.
 */
package com.telvavex.mv.gui;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Iterator;

import javax.swing.JMenuBar;

final class ResizeListener extends ComponentAdapter {
    private ViewPanel panel;

    ResizeListener(ViewPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void componentResized(ComponentEvent e) {
        Control c;
        // Resetting first makes a shrink after a stretch start again from the unscaled layout
        // rather than from the last factor.
        this.panel.window.layout.scaleX = 1.0d;
        this.panel.window.layout.scaleY = 1.0d;
        Iterator iterator = this.panel.window.dialog.controls.iterator();
        while (iterator.hasNext()) {
            c = (Control) iterator.next();
            c.scaleX = c.scaleWidth = this.panel.window.layout.scaleX;
            c.offsetX = 0;
            c.scaleY = c.scaleHeight = this.panel.window.layout.scaleY;
            c.offsetY = 0;
        }
        int fixTitle = 0;
        JMenuBar m;
        if ((m = this.panel.window.getJMenuBar()) != null) {
            // The menu bar height is taken off the available height in the vertical test only.
            fixTitle = (int) m.getBounds().getHeight();
        }
        Dimension current;
        // The 10-pixel slack hides the bar once the panel is within 10 pixels of the layout width,
        // as with 590 wide for a 600-wide layout.
        if ((current = this.panel.getSize()).width + 10 >= this.panel.window.layout.bounds.width || !this.panel.window.autoScroll) {
            if (this.panel.window.horizontalScrollBar.isVisible()) {
                this.panel.window.horizontalScrollBar.setVisible(false);
            }
            if (current.width > this.panel.window.layout.bounds.width && this.panel.window.autoScroll) {
                // 15 pixels are held back from the width, so a 915-wide panel over a 600-wide
                // layout gives (915 - 15) / 600 = 1.5.
                this.panel.window.layout.scaleX = ((double) (current.width - 15)) / this.panel.window.layout.bounds.width;
                Iterator widthIterator = this.panel.window.dialog.controls.iterator();
                while (widthIterator.hasNext()) {
                    c = (Control) widthIterator.next();
                    c.scaleX = c.scaleWidth = this.panel.window.layout.scaleX;
                    c.offsetX = 0;
                }
            }
        } else if (!this.panel.window.horizontalScrollBar.isVisible()) {
            this.panel.window.horizontalScrollBar.setVisible(true);
        }
        if (current.height + 10 >= this.panel.window.layout.bounds.height - fixTitle || !this.panel.window.autoScroll) {
            if (this.panel.window.verticalScrollBar.isVisible()) {
                this.panel.window.verticalScrollBar.setVisible(false);
            }
            if (current.height > this.panel.window.layout.bounds.height && this.panel.window.autoScroll) {
                // Height uses the full panel height with no allowance, so 900 over 600 gives 1.5.
                this.panel.window.layout.scaleY = ((double) current.height) / this.panel.window.layout.bounds.height;
                Iterator heightIterator = this.panel.window.dialog.controls.iterator();
                while (heightIterator.hasNext()) {
                    c = (Control) heightIterator.next();
                    c.scaleY = c.scaleHeight = this.panel.window.layout.scaleY;
                    c.offsetY = 0;
                }
            }
        } else if (!this.panel.window.verticalScrollBar.isVisible()) {
            this.panel.window.verticalScrollBar.setVisible(true);
        }
        {
            if (!this.panel.window.suspended) {
                this.panel.window.layout.originX = 0;
                this.panel.window.layout.originY = 0;
                ViewPanel.layoutAll(this.panel.window);
            }
        }
    }
}
