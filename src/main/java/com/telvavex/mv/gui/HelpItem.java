/*
 * Help text keyed by item id; ButtonImage draws it as an LED image, or as a highlight label when
 * it starts with '$'.
 */
package com.telvavex.mv.gui;

public final class HelpItem {

    int id;
    public String text;

    public HelpItem(int iid, String text) {
        id = iid;
        this.text = text;
    }
}
