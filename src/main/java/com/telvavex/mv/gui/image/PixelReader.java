package com.telvavex.mv.gui.image;

import com.telvavex.mv.gui.BinaryReader;

/**
 * The AND mask of an icon: one bit per pixel, rows bottom-up, each row padded to 4 bytes; a clear
 * bit is an opaque pixel.
 */
public final class PixelReader {
    private final int width;
    private final int height;
    private boolean[] opaque;

    public PixelReader(ImageBase base) {
        this.width = base.getWidth();
        this.height = base.getHeight() / 2;
    }

    public final void read(BinaryReader reader) {
        int rowBytes = ((this.width + 31) / 32) * 4;
        byte[] row = new byte[rowBytes];
        this.opaque = new boolean[this.width * this.height];
        for (int r = 0; r < this.height; r++) {
            reader.readBytes(rowBytes, row);
            int y = this.height - 1 - r;
            for (int x = 0; x < this.width; x++) {
                this.opaque[y * this.width + x] = (row[x >> 3] & (0x80 >> (x & 7))) == 0;
            }
        }
    }

    public final boolean isOpaque(int x, int y) {
        return this.opaque[y * this.width + x];
    }
}
