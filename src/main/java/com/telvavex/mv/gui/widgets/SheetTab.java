/*
 * Panel for one tab of a SheetFrame that forwards old-style AWT events to its DialogFrame and
 * keeps the icon SheetFrame shows on the tab.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.ViewPanel;

import java.awt.Event;

import javax.swing.ImageIcon;

public final class SheetTab extends ViewPanel{
	   public   DialogFrame listener;
	   /**
	    * Set by SheetFrame.setSheetTitle and passed to the tab by addSheet; null until then.
	    */
	   ImageIcon 			icon 	 = null;
	   public   SheetFrame 	frame;

	   @Override
	   public final boolean handleEvent(Event e){
	       return listener.handleEvent(e);
	   }

	   public SheetTab(DialogFrame dialogframe, SheetFrame sheetFrame)
	   {
	     super(dialogframe);
	     listener = dialogframe;
	     frame		= sheetFrame;
	   }

}
