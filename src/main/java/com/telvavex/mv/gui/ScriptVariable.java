package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Applies a window's style (the describer's style name) to a dialog part: a style that is a
 * number picks the background from the colour table (@colors.h); any other name leaves the
 * Swing defaults.
 */
final class ScriptVariable {

    static void applyStyle(String style, Component c) {
        if (style == null || style.length() == 0 || MainMvConf.spareWindow == null)
            return;
        for (int i = 0; i < style.length(); i++) {
            if (!Character.isDigit(style.charAt(i)))
                return;
        }
        ColorEntry entry = MainMvConf.spareWindow.colorAt(Integer.parseInt(style));
        if (entry == null)
            return;
        c.setBackground(entry.getColor());
        if (c instanceof JComponent)
            ((JComponent) c).setOpaque(true);
    }
}
