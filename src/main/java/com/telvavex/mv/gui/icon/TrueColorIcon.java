package com.telvavex.mv.gui.icon;

import com.telvavex.mv.gui.BinaryReader;
import com.telvavex.mv.gui.PixelBuffer;
import com.telvavex.mv.gui.image.ImageBase;
import com.telvavex.mv.gui.image.PixelReader;

import java.awt.image.BufferedImage;

/**
 * 24 or 32 bits per pixel icon: blue, green, red (and alpha) per pixel, rows bottom-up. A 24-bit
 * icon takes its transparency from the AND mask, a 32-bit one from its alpha bytes.
 */
final class TrueColorIcon extends PixelBuffer {
    private PixelReader mask;

    TrueColorIcon(ImageBase base) {
        super(base);
    }

    @Override
    public void paint(BinaryReader reader) {
        int depth = m_ImageBase.getBitCount();
        int width = getSize();
        int height = adjustedSize();
        int bytes = depth / 8;
        byte[] row = new byte[((width * bytes) + 3) & ~3];
        for (int r = 0; r < height; r++) {
            reader.readBytes(row.length, row);
            int y = height - 1 - r;
            for (int x = 0; x < width; x++) {
                int o = x * bytes;
                int rgb = ((row[o + 2] & 0xff) << 16) | ((row[o + 1] & 0xff) << 8) | (row[o] & 0xff);
                int alpha = bytes == 4 ? (row[o + 3] & 0xff) : 0xff;
                this.pixels[y * width + x] = (alpha << 24) | rgb;
            }
        }
        if (bytes == 3)
            (this.mask = new PixelReader(m_ImageBase)).read(reader);
    }

    @Override
    public BufferedImage getImage() {
        int width = getSize();
        int height = adjustedSize();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = this.pixels[y * width + x];
                if (this.mask != null && !this.mask.isOpaque(x, y))
                    c &= 0x00ffffff;
                image.setRGB(x, y, c);
            }
        }
        return image;
    }
}
