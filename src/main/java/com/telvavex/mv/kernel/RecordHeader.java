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
	/** Port of the interface (0: the protocol's default) */
	public int   port;
	/** Set when the interface was enabled by a received trap */
	public int   enabled;
	/** IP settings of the interface, set and read by the setInterfaceData/getInterfaceData script commands */
	public short ip, subnetMask, gateway;
	public RecordHeader() {
		name = new PackedName();
	}
}
