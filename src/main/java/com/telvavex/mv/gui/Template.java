package com.telvavex.mv.gui;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * A dialog parsed from an .rc module: its bounds in dialog units, caption and controls.
 */
public final class Template {

    public ResourceModule module;
    public String name;
    public String title;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean resizable;
    /** Shown as a borderless ListWindow instead of a frame. */
    public boolean noFrame;
    public Vector controls;

    public Template(ResourceModule module, String name, String title, int x, int y, int width,
            int height, boolean resizable) {
        this.module = module;
        this.name = name;
        this.title = title;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.resizable = resizable;
        this.controls = new Vector();
    }

    /** Copy for one window: the controls are copied too, since a window changes them. */
    public final Template copy() {
        Template t = new Template(this.module, this.name, this.title, this.x, this.y, this.width,
                this.height, this.resizable);
        t.noFrame = this.noFrame;
        for (int i = 0; i < this.controls.size(); i++)
            t.controls.add(((Control) this.controls.get(i)).copy());
        return t;
    }

    /**
     * Orders the controls smallest first, so small controls lie above the group boxes and
     * frames around them (Swing paints the first component on top).
     */
    public final void sortByArea() {
        Collections.sort(this.controls, new Comparator() {
            public int compare(Object o1, Object o2) {
                Control c1 = (Control) o1;
                Control c2 = (Control) o2;
                return c1.width * c1.height - c2.width * c2.height;
            }
        });
    }

    /** Index of the control with the id, -1 if there is none. */
    public final int findControl(int id) {
        for (int i = 0; i < this.controls.size(); i++) {
            if (((Control) this.controls.get(i)).id == id)
                return i;
        }
        return -1;
    }

    public final int indexOfId(int id) {
        return findControl(id);
    }

    public final int findControlIndex(int id) {
        return findControl(id);
    }
}
