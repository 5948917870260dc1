package com.telvavex.mv.gui.icon;

import com.telvavex.mv.gui.BinaryReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BinaryReader over the whole content of a stream; reading past the end gives zero bytes.
 */
final class StreamReader extends BinaryReader {
    private byte[] data;

    StreamReader(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        this.data = out.toByteArray();
    }

    @Override
    public void seek(long position) {
        this.position = position;
    }

    @Override
    public byte[] readBytes(long count, byte[] array) {
        for (int i = 0; i < count; i++) {
            long p = this.position + i;
            array[i] = p < this.data.length ? this.data[(int) p] : 0;
        }
        this.position += count;
        return array;
    }

    /** The bytes from the position on, for an entry stored as PNG. */
    byte[] remaining(int length) {
        byte[] b = new byte[Math.max(0, Math.min(length, this.data.length - (int) this.position))];
        System.arraycopy(this.data, (int) this.position, b, 0, b.length);
        return b;
    }

    @Override
    public void close() {
        this.data = null;
    }
}
