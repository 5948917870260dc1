/*
 * Window listener that, when its SheetFrame window is closing, closes every sheet in it through
 * closeAllSheets.
 */
package com.telvavex.mv.gui.widgets;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class FrameCloseAdapter extends WindowAdapter{
	private SheetFrame frame;

	FrameCloseAdapter(SheetFrame sheetFrame){
	  super();
	  frame = sheetFrame;
	}

	@Override
	public final void windowClosing(WindowEvent windowevent){
   	  frame.closeAllSheets();
	}
}
