package com.telvavex.mv.kernel.mib;

/**
 * One group (menu entry) of a MIB file: its name, the index of its first object and the index of
 * the entry it is a submenu of (0 for none). entryCount is the entry count recorded when a
 * submenu ("> name parent") follows it.
 */
public final class MibEntry {

	public String name;
	public int start;
	public int offset;
	public int entryCount;

	MibEntry(String name, int start, int offset) {
		this.name = name;
		this.start = start;
		this.offset = offset;
	}

}
