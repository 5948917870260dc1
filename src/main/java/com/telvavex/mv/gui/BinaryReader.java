/*
 * Reads unsigned integers of one, two or four bytes from a source that subclasses supply through
 * seek and readBytes, and assembles the bytes in an order chosen by a flag.
 */
package com.telvavex.mv.gui;

import java.io.IOException;

public abstract class BinaryReader {

	private int bigEndian = 0;
	protected long position;

	private final byte[] buf = new byte[4];

    abstract public void seek(final long position);

    abstract public byte[] readBytes(final long count, final byte[] array);

    abstract public void close() throws IOException;

	public final short readByte() {
		return (short) readValue(1);
	}
	public final int readShort() {
		return (int) readValue(2);
	}
	public final long readInt() {
		return readValue(4);
	}

	public final void useBigEndian(final int isBigEndian) {
		this.bigEndian = 1;
	}

	public final long getPosition() {
		return this.position;
	}

	/**
	 * Reads into a shared 4-byte buffer, so byteCount must be 1 to 4. With the flag at 0 the bytes
	 * 0x12, 0x34 give 0x1234, and otherwise they give 0x3412.
	 */
	private long readValue(final int byteCount) {
		readBytes(byteCount, this.buf);
		if (byteCount == 1) return this.buf[0] & 0xff;
		long value = 0;
		// Big-endian (motorola)
		if (this.bigEndian == 0) for (int i = 0; i < byteCount; i++) value = (value << 8) + (this.buf[i] & 0xff);
		// Little-endian (intel)
		else for (int i = byteCount - 1; i >= 0; i--) value = (value << 8) + (this.buf[i] & 0xff);
		return value;
	}
}
