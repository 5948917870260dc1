package com.telvavex.mv.gui;

/**
 * One entry of a map's .coo file: where the icon of that name sits, its scale and its icon file.
 */
final class MapNote {
    String iconName;
    int x;
    int y;
    double scale;
    String face;

    MapNote(String iconName, int x, int y, double scale, String face) {
        this.iconName = iconName;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.face = face;
    }
}
