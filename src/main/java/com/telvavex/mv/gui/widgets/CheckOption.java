/*
 * Check box whose label is the control's text and whose action, mouse and mouse-motion events all
 * go to the owning DialogFrame; the control is kept in the public config field.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.Control;
import com.telvavex.mv.gui.DialogFrame;

import javax.swing.JCheckBox;

public final class CheckOption extends JCheckBox{
	   private DialogFrame 	listener = null;
	   public   Control 	config	 = null;
	   
	   public CheckOption(DialogFrame dialogframe,Control ctrl){
		   super(ctrl.text);
		   listener = dialogframe;
		   config = ctrl;
		   addActionListener(listener);
	       addMouseListener(listener);
	       addMouseMotionListener(listener);
	   }
		
	}
