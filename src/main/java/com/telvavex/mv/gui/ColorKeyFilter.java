/*
 * Replaces each pixel whose colour, ignoring alpha, equals the ColorEntry cyan key with the given
 * replacement colour, or with the same RGB at zero alpha when the replacement is null.
 */
package com.telvavex.mv.gui;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

final class ColorKeyFilter extends RGBImageFilter {
    private int targetRgb;
    private Color replacement;

    ColorKeyFilter(Color replace) {

        targetRgb = ColorEntry.cyan.getRGB() | 0xff000000;
        replacement = replace;
    }

    @Override
    public final int filterRGB(int x, int y, int rgb) {
        if ((rgb | 0xff000000) == targetRgb)
            if (replacement == null)
                return 0xffffff & rgb;
            else {
                return replacement.getRGB();
            }

        return rgb;
    }
}
