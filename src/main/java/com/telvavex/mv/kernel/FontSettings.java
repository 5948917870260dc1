/*
 * Picks one shared set of Swing fonts from the look and platform and registers the main ones as
 * UIManager defaults. getInstance returns the single instance, which is built when the class
 * loads. Its font fields stay null until applyFonts runs, so applyFonts must come before any field
 * is read. Each call overwrites every field and every UIManager entry it sets.
 */
package com.telvavex.mv.kernel;

import java.awt.Font;

import javax.swing.UIManager;

import com.telvavex.mv.gui.ColorEntry;

public final class FontSettings {
	/**
	 * Created eagerly, so getInstance needs no locking; the public fields are still mutable by any
	 * caller.
	 */
	private static final FontSettings INSTANCE = new FontSettings();

	public int fontSize;

	public Font italicSmallFont;
	public Font italicFont;
	public Font boldFont;
	public Font buttonFont;
	public Font plainFont;
	public Font labelFont;
	public Font tooltipFont;
	public Font panelFont;
	public Font smallFont;
	public Font monoFont;

	public String fontFamily;

	public static FontSettings getInstance(){
		return INSTANCE;
	}

	private FontSettings() {
	}

	/**
	 * The web look uses SansSerif, Dialog and Lucida Sans at 8 to 11 pt. On Linux, bold and italic
	 * are one point smaller, and Windows gets an 11 pt plain font. The other look uses Dialog at 9
	 * pt, with 7 pt small and 11 pt Courier mono. fontSize keeps the base size, 10 or 9.
	 */
	public final void applyFonts(boolean isWebLook, OsType platform) {
		fontFamily = "SansSerif";
		if (isWebLook) {
			if (platform != OsType.Linux) {
				boldFont = new Font("SansSerif", Font.BOLD, 11);
			} else {
				boldFont = new Font("SansSerif", Font.BOLD, 10);
			}
			italicSmallFont = new Font("SansSerif", Font.ITALIC, 10);
			if (platform != OsType.Linux) {
				italicFont = new Font("SansSerif", Font.ITALIC + Font.BOLD,
						11);
			} else {
				italicFont = new Font("SansSerif", Font.ITALIC + Font.BOLD,
						10);
			}
			if (platform != OsType.Linux) {
				if (platform == OsType.Windows) {
					plainFont = new Font("Dialog", Font.PLAIN, 11);
				} else {
					plainFont = new Font("Dialog", Font.PLAIN, 10);
				}
				tooltipFont = new Font("Dialog", Font.PLAIN, 11);
				labelFont = new Font("SansSerif", Font.BOLD, 10);
			} else {
				plainFont = new Font("Dialog", Font.PLAIN, 10);
				tooltipFont = new Font("Dialog", Font.PLAIN, 11);
				labelFont = new Font("SansSerif", Font.PLAIN, 10);
			}
			panelFont = new Font("Lucida Sans", Font.PLAIN, 10);
			smallFont = new Font("Lucida Sans", Font.PLAIN, 8);
			// Only buttonFont depends on the platform here: 11 pt bold off Windows, 10 pt on it.
			if (platform != OsType.Windows) {
				monoFont = new Font("Monospaced", Font.PLAIN, 11);
				buttonFont = new Font("SansSerif", Font.BOLD, 11);
			} else {
				monoFont = new Font("Monospaced", Font.PLAIN, 11);
				buttonFont = new Font("SansSerif", Font.BOLD, 10);
			}
			fontSize = 10;
		} else {
			fontFamily = "Dialog";
			italicSmallFont = new Font("Dialog", Font.ITALIC, 9);
			boldFont = new Font("Dialog", Font.BOLD, 9);
			italicFont = new Font("Dialog", Font.ITALIC + Font.BOLD, 9);
			buttonFont = new Font("Dialog", Font.BOLD, 9);
			plainFont = new Font("Dialog", Font.PLAIN, 9);
			labelFont = new Font("Dialog", Font.PLAIN, 9);
			// Shares the same Font object as plainFont rather than a copy.
			tooltipFont = plainFont;
			panelFont = new Font("Dialog", Font.PLAIN, 9);
			smallFont = new Font("Dialog", Font.PLAIN, 7);
			monoFont = new Font("Courier", Font.PLAIN, 11);
			fontSize = 9;
		}

		// Swing components created after this call pick up these defaults. TabbedPane.selected
		// takes a color, not a font.
		UIManager.put("Panel.font", panelFont);
		UIManager.put("ToolTip.font", plainFont);
		UIManager.put("Label.font", plainFont);
		UIManager.put("ComboBox.font", plainFont);
		UIManager.put("Button.font", buttonFont);
		UIManager.put("Container.font", plainFont);
		UIManager.put("TextField.font", plainFont);
		UIManager.put("TextArea.font", plainFont);
		UIManager.put("RadioButton.font", plainFont);
		UIManager.put("CheckBox.font", plainFont);
		UIManager.put("TabbedPane.selected", ColorEntry.lightGray);
	}

}
