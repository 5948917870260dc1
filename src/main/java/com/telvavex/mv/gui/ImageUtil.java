package com.telvavex.mv.gui;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JLabel;

/**
 * Loads an image file completely before returning it; null if the file is missing or unreadable.
 */
public final class ImageUtil {
    private static final MediaTracker tracker = new MediaTracker(new JLabel());

    public static Image loadImage(String filePath) {
        if (!new File(filePath).exists())
            return null;
        Image image = Toolkit.getDefaultToolkit().getImage(filePath);
        synchronized (tracker) {
            tracker.addImage(image, 0);
            try {
                tracker.waitForID(0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean failed = tracker.isErrorID(0);
            tracker.removeImage(image, 0);
            if (failed)
                return null;
        }
        return image;
    }
}
