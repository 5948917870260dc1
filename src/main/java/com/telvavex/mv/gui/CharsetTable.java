package com.telvavex.mv.gui;

/**
 * Address form codes of a PackedName: code 0 is a full 16-byte (IPv6) address, code 1 the short
 * 4-byte (IPv4) form; formats gives the byte count that AddressUtils.formatBinaryAddress takes.
 */
public final class CharsetTable {
    public static final int[] formats = { 16, 4 };
}
