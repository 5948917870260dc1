package com.telvavex.mv.gui;

import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * Sets the Swing look and feel from the SYSJAVALOOK setting: 0 default (Metal), 1 the system's,
 * 2 the cross-platform one.
 */
public final class LookAndFeel {
    private static final Logger logger = Logger.getLogger(LookAndFeel.class.getName());

    public static void applyDefault() {
        apply("javax.swing.plaf.metal.MetalLookAndFeel");
    }

    public static void applySystem() {
        apply(UIManager.getSystemLookAndFeelClassName());
    }

    public static void applyCrossPlatform() {
        apply(UIManager.getCrossPlatformLookAndFeelClassName());
    }

    private static void apply(String className) {
        try {
            UIManager.setLookAndFeel(className);
        } catch (Exception e) {
            logger.warn("Cannot set look and feel " + className, e);
        }
    }
}
