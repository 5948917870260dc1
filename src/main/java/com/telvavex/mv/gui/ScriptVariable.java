package com.telvavex.mv.gui;

import java.awt.Color;
import java.awt.Component;

/**
 * Applies a window's style, the key name of its describer header ("g" when it names none), to a
 * dialog part, with the colour scheme FrameListener paints buttons in: a key starting with 'w' is
 * white, with 'b' black (white text), any other light grey.
 */
final class ScriptVariable {

    static void applyStyle(String style, Component c) {
        if (style == null || style.length() == 0)
            return;
        if (style.charAt(0) == 'w') {
            c.setBackground(Color.white);
        } else if (style.charAt(0) == 'b') {
            c.setBackground(Color.black);
            c.setForeground(Color.white);
        } else {
            c.setBackground(ColorEntry.lightGray);
        }
    }
}
