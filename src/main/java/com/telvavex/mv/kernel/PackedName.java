/*
 * Holds sixteen chars and a length; render() turns them into a String using a format chosen by
 * length.
 */
package com.telvavex.mv.kernel;

import com.telvavex.mv.gui.CharsetTable;
import com.telvavex.util.AddressUtils;

public final class PackedName {
	public char[] chars = new char[16];
	public int length;
	
	public final String render()
	{
		StringBuffer sb = new StringBuffer(0);
		AddressUtils.formatBinaryAddress(chars, sb, CharsetTable.formats[length]);
		return sb.toString();
	}
}
