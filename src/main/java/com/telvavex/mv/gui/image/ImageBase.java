package com.telvavex.mv.gui.image;

/**
 * Header of one icon bitmap (BITMAPINFOHEADER): width, height of colour and mask together (twice
 * the icon height), bits per pixel; the child's width is the number of palette colours declared.
 */
public final class ImageBase {
    private final int width;
    private final int height;
    private final int bitCount;
    private final ImageBase child;

    public ImageBase(int width, int height, int bitCount, int colorCount) {
        this.width = width;
        this.height = height;
        this.bitCount = bitCount;
        this.child = new ImageBase(colorCount);
    }

    private ImageBase(int colorCount) {
        this.width = colorCount;
        this.height = 0;
        this.bitCount = 0;
        this.child = null;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getBitCount() {
        return this.bitCount;
    }

    public final ImageBase getChild() {
        return this.child;
    }
}
