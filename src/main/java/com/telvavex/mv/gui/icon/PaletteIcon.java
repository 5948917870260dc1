package com.telvavex.mv.gui.icon;

import com.telvavex.mv.gui.BinaryReader;
import com.telvavex.mv.gui.PaletteImage;
import com.telvavex.mv.gui.image.ImageBase;

/**
 * 1, 4 or 8 bits per pixel icon: palette indices, rows bottom-up and padded to 4 bytes.
 */
final class PaletteIcon extends PaletteImage {

    PaletteIcon(ImageBase base) {
        super(base);
    }

    @Override
    public void readPixels(BinaryReader reader) {
        int depth = m_ImageBase.getBitCount();
        int width = getSize();
        int height = adjustedSize();
        byte[] row = new byte[paddedRowSize(width, depth)];
        int mask = (1 << depth) - 1;
        for (int r = 0; r < height; r++) {
            reader.readBytes(row.length, row);
            int y = height - 1 - r;
            for (int x = 0; x < width; x++) {
                int bit = x * depth;
                int shift = 8 - depth - (bit & 7);
                this.indices[y * width + x] = ((row[bit >> 3] & 0xff) >> shift) & mask;
            }
        }
    }
}
