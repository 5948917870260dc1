package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Cursor;

/**
 * Script-set mouse cursor of the main window: normal, wait (hourglass) or the alternate (hand).
 */
public final class MouseCursor {

    public static void resetCursor() {
        apply(Cursor.getDefaultCursor());
    }

    public static void setWaitCursor() {
        apply(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public static void setAltCursor() {
        apply(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private static void apply(Cursor c) {
        if (MainMvConf.mainWindow != null)
            MainMvConf.mainWindow.setCursor(c);
    }
}
