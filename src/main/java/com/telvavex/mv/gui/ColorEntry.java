/*
 * Turns one text line into a color whose fifth field packs blue, green and red, and keeps a set of
 * shared named colors.
 */
package com.telvavex.mv.gui;

import com.telvavex.util.AddressUtils;

import java.awt.Color;

public final class ColorEntry {

	public final static Color black = Color.black;
	public final static Color silver;
	public final static Color darkGreen;
	public final static Color lime;
	public final static Color yellow;
	public final static Color red;
	public final static Color magenta;
	public final static Color darkOrange;
	public final static Color skyBlue;
	public final static Color green;
	public final static Color lightGray;
	public final static Color orange;
	public final static Color cyan;
	
	static {
		final Color white = Color.white;
		final Color gray = new Color(128, 128, 128);
		silver = new Color(0xC0, 0xC0, 0xC0);
		final Color blue = new Color(0, 0, 0xFF);
		darkGreen = new Color(0, 0x80, 0);
		lime = new Color(0, 0xFF, 0);
		yellow = new Color(0xFF, 0xFF, 0);
		red = Color.red;
		
		magenta = new Color(0xFF, 0, 0xFF);
		darkOrange = new Color(0xFF, 0x80, 0);
		skyBlue = new Color(0, 0xC0, 0xFF);
		// green is the same Color object as lime.
		green = lime;
		lightGray = Color.lightGray;
		orange = Color.orange;
		cyan = Color.cyan;
	}

	/**
	 * Packed as 0xRRGGBB, the layout that java.awt.Color(int) expects and that red(), green() and
	 * blue() unpack.
	 */
	final int rgb;

	private final Color color;

	ColorEntry(final String text) {
		final String[] st = AddressUtils.splitFields(' ', text, 5);
		// the fifth field holds the color packed as 0xBBGGRR
		int rgbA = (int) AddressUtils.parseNumberDefault(st[4]);
		// Splits the value by division. For 0x0080FF, blue = 0, green = 0x80FF / 256 = 0x80 and
		// red = 0xFF, which gives rgb 0xFF8000.
		final int blue = rgbA / 65536;
		rgbA -= blue << 16;
		final int green = rgbA / 256;
		final int red = rgbA - (green << 8);
		this.rgb = (red << 16) + (green << 8) + blue;
		this.color = new Color(this.rgb);
	}

	public final Color getColor() {
		return this.color;
	}

	/**
	 * Each accessor shifts and masks one byte out of rgb.
	 */
	public final int red() {
		return (this.rgb >> 16) & 0xFF;
	}

	public final int green() {
		return (this.rgb >> 8) & 0xFF;
	}

	public final int blue() {
		return this.rgb & 0xFF;
	}
}
