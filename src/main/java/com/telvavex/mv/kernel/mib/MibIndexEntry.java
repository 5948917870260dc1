package com.telvavex.mv.kernel.mib;

/**
 * One line of the MIB index (mibs.all): the MIB file and the OID prefix, as text, whose objects it
 * holds.
 */
public final class MibIndexEntry {

	String fileName;
	String oidPrefix;
	int prefixLength;

	MibIndexEntry(String fileName, String oidPrefix, int prefixLength) {
		this.fileName = fileName;
		this.oidPrefix = oidPrefix;
		this.prefixLength = prefixLength;
	}

}
