/*
 * Maps the keyword that opens a control statement in a dialog resource file to an enum constant. A
 * static table is built once from each constant's label and serves lookups that ignore case.
 */
package com.telvavex.mv.gui;

import java.util.HashMap;
import java.util.Map;

enum ControlType
{
	NOSUCH(null),
	Button("BUTTON"),
	Combobox("COMBOBOX"),
	Control("CONTROL"),
	CText("CTEXT"),
	EditText("EDITTEXT"),
	GroupBox("GROUPBOX"),
	ListBox("LISTBOX"),
	LText("LTEXT"),
	PushButton("PUSHBUTTON"),
	RText("RTEXT"),
	Scrollbar("SCROLLBAR"),
	End("END");

	private static final Map labelMap = new HashMap();

	static
	{
		ControlType[] codes = getAll();

		for(int i=0; i < codes.length; i++)
		{
			if (codes[i].label != null)
				labelMap.put(codes[i].label,codes[i]);
		}
	}

	private String label;

	public static ControlType[] getAll()
	{
		return (ControlType[])values().clone();
	}

	public static ControlType str2Code(String str)
	{
		// The input is upper-cased before lookup, so "ltext" finds LText. An unknown keyword
		// yields NOSUCH rather than null, and a null str throws NullPointerException.
		ControlType code = (ControlType)labelMap.get(str.toUpperCase());
		return code!=null?code:NOSUCH;
	}

	ControlType(String arg)
	{
		label = arg;
	}
}
