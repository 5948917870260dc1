/*
 * Holds the position, size, text, icon, tooltip and selection state of one drawn item of a given
 * type. minX to maxY start at -1 and bounds starts as an empty rectangle. The PictureView argument
 * is accepted but not kept.
 */
package com.telvavex.mv.gui;

import java.awt.Image;
import java.awt.Rectangle;

public final class ItemState
{
    byte type;
    int minX;
    int minY;
    int maxX;
    int maxY;
    byte flags;
    int width;
    int offsetX;
    int offsetY;
    String text;
    Image icon;
    String tooltip;
    int row;
    int col;
    int depth;
    int padding;
    boolean selected;
    Rectangle bounds;
    String label;

    ItemState(PictureView pictureview, byte type)
    {
        this.minX = -1;
        this.minY = -1;
        this.maxX = -1;
        this.maxY = -1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.text = null;
        this.icon = null;
        this.tooltip  = null;       
        this.padding = 0;
        this.selected = false;
        this.bounds = new Rectangle(0, 0, 0, 0);
        this.label = null;
        this.type = type;
    } 
}
