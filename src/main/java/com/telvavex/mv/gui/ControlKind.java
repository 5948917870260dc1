package com.telvavex.mv.gui;

/**
 * The control kinds a dialog template holds (ResourceModule.loadDialog maps the .rc statements
 * to them). The code is the kind number sent to a web client in the "CONTROL#" entries.
 */
public enum ControlKind
{
	BUTTON(0),
	CHECKBOX(1),
	RADIOBUTTON(2),
	EDIT(3),
	EDITM(4),
	EDITP(5),
	COMBO(6),
	COMBOEDIT(7),
	LIST(8),
	LISTM(9),
	SCROLL(10),
	GROUP(11),
	STATIC(12);

	private int code;

	private ControlKind(int code)
	{
		this.code = code;
	}

	public int code()
	{
		return this.code;
	}
}
