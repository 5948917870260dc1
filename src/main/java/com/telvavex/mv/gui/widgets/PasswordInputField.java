/*
 * Password field built from a control: the style picks the text alignment, resizable adds an
 * etched border, and mouse and key events go to the DialogFrame. Each typed key marks the
 * control's binding as changed and may notify the controller.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.Control;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.kernel.Binding;

import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;

public final class PasswordInputField extends JPasswordField{
	   private DialogFrame 	listener = null;
	   private Control 	  	config	 = null;
	   public PasswordInputField(DialogFrame dialogframe, Control ctrl){
		   super(ctrl.text);
		   listener = dialogframe;
		   config = ctrl;
		   if (config.resizable){
			   this.setBorder(BorderFactory.createEtchedBorder());
		   }
		   // Style 1 and any unknown style align left, 2 right, 3 center.
		   switch (config.style){
		   case 1:
			   setHorizontalAlignment(LEFT);
			   break;
		   case 2:
			   setHorizontalAlignment(RIGHT);
			   break;
		   case 3:
			   setHorizontalAlignment(CENTER);
			   break;
		   default:
			   setHorizontalAlignment(LEFT);
	          break;
	     }
	     addMouseListener(listener);
	     addMouseMotionListener(listener);
	     addKeyListener(listener);
	  }

	  /**
	   * Acts only on key typed events, so presses and releases leave the binding as it is. A
	   * control with an id of zero or less is never dispatched, and neither is the dialog's
	   * activeEditor.
	   */
	  protected final void processComponentKeyEvent(KeyEvent keyevent)
	  {
	      if (keyevent.getID() == KeyEvent.KEY_TYPED)
	      {
	         Binding binding;
	         if ((binding = listener.ctrl.findSlot(config.id)) != null){
	            binding.changed = true;
	         }
	         if (config.id > 0 && this != listener.activeEditor){
	            listener.ctrl.dispatchEvent(config.id, 1, 0);
	         }
	      }
	   }
}
