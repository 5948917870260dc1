/*
 * Radio button for a dialog control whose group is a range of control ids; linkGroup makes it the
 * selected member and clears the others found in the view.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.Control;
import com.telvavex.mv.gui.DialogFrame;

import java.awt.Component;

import javax.swing.JRadioButton;

public final class RadioOption extends JRadioButton{
	   private DialogFrame 		listener 	= null;
	   public Control 			config 		= null;
	   public int 				groupStart 	= 0;
	   public int 				groupEnd 	= 0;

	   public RadioOption(DialogFrame dialogframe,Control ctrl){
		   super(ctrl.text);
		   listener = dialogframe;
		   config = ctrl;
		   addActionListener(listener);
	       addMouseListener(listener);
	       addMouseMotionListener(listener);
	   }
		
	   /**
	    * Both bounds are inclusive, and every component found in the range must be a RadioOption
	    * because each is cast. Bounds are recorded only on buttons that have none yet. Example:
	    * linkGroup(5, 8) on control 6 selects 6 and deselects 5, 7 and 8; ids with no component
	    * are skipped.
	    */
	   public final void linkGroup(int groupStart, int groupEnd){
	      setSelected(true);
	      if (this.groupStart == 0){
	         this.groupStart = groupStart;
	         this.groupEnd = groupEnd;
	      }
	      for (int i = groupStart; i <= groupEnd; i++){
	         Component component = listener.ctrl.view.findComponent(i);
	         if (component == null)
	            continue;
	         RadioOption anotherOption = (RadioOption)component;
	         if (anotherOption != this){
	            anotherOption.setSelected(false);
	            if (anotherOption.groupStart == 0){
	               anotherOption.groupStart = groupStart;
	               anotherOption.groupEnd = groupEnd;
	            }
	         }
	      }
	   }
	}
