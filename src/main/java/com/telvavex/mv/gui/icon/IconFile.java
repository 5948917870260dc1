package com.telvavex.mv.gui.icon;

import com.telvavex.mv.gui.ViewBase;
import com.telvavex.mv.gui.image.ImageBase;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A Windows .ico file: a directory of images, each a bitmap (palette or true colour, with its
 * AND mask) or a PNG. getImages gives them in directory order.
 */
public final class IconFile {
    private final List images = new ArrayList();

    public IconFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            read(in);
        } finally {
            in.close();
        }
    }

    public IconFile(URL url) throws IOException {
        if (url == null)
            throw new IOException("no icon resource");
        InputStream in = url.openStream();
        try {
            read(in);
        } finally {
            in.close();
        }
    }

    public final List getImages() {
        return this.images;
    }

    private void read(InputStream in) throws IOException {
        StreamReader reader = new StreamReader(in);
        reader.useBigEndian(0);		// ICO fields are little-endian
        reader.readShort();
        if (reader.readShort() != 1)
            throw new IOException("not an icon file");
        int count = reader.readShort();
        long[] offsets = new long[count];
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            reader.seek(6 + 16 * i + 8);
            sizes[i] = (int) reader.readInt();
            offsets[i] = reader.readInt();
        }
        for (int i = 0; i < count; i++) {
            reader.seek(offsets[i]);
            byte[] magic = new byte[4];
            reader.readBytes(4, magic);
            reader.seek(offsets[i]);
            if (magic[0] == (byte) 0x89 && magic[1] == 'P' && magic[2] == 'N' && magic[3] == 'G') {
                this.images.add(ImageIO.read(new ByteArrayInputStream(reader.remaining(sizes[i]))));
                continue;
            }
            long headerSize = reader.readInt();
            int width = (int) reader.readInt();
            int height = (int) reader.readInt();
            reader.readShort();
            int bitCount = reader.readShort();
            reader.seek(offsets[i] + 32);
            int colorCount = (int) reader.readInt();
            reader.seek(offsets[i] + headerSize);
            ImageBase base = new ImageBase(width, height, bitCount, colorCount);
            ViewBase view;
            if (bitCount <= 8)
                view = new PaletteIcon(base);
            else if (bitCount == 24 || bitCount == 32)
                view = new TrueColorIcon(base);
            else
                throw new IOException("unsupported icon depth " + bitCount);
            view.paint(reader);
            this.images.add(view.getImage());
        }
        reader.close();
        if (this.images.isEmpty())
            throw new IOException("empty icon file");
    }
}
