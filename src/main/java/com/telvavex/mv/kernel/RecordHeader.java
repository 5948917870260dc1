package com.telvavex.mv.kernel;

/**
 * Header fields of one record, with its packed name.
 */
public final class RecordHeader {
	public short kind;
	public short flags;
	public short width;
	public short height;
	public int   count;
	public int   offset;
	public long	 timestamp;
	public PackedName name;
	public RecordHeader() {
		name = new PackedName();
	}
}
