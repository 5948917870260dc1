/*
 * Plain mutable record of an item's title, path, label, type codes and flags.
 */
package com.telvavex.mv.kernel;

public final class ItemInfo {
	public String title;
	public String path;
	public PackedName label = new PackedName();
	public short type;
	public short subtype;
	public int flags;
}
