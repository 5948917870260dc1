/*
 * Text field for a dialog control, set up like PasswordInputField: the style chooses the
 * alignment, resizable adds an etched border, and mouse and key events go to the DialogFrame.
 * Typing marks the control's binding as changed and may notify the controller.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.Control;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.Cell;
import com.telvavex.mv.kernel.Binding;

import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

public final class TextInputField extends JTextField
{
   private DialogFrame 	listener = null;
   private Control 	config = null;
   public Cell 	   	model = null;   
   
   public TextInputField(DialogFrame dialogframe, Control ctrl)
   {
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
    * Acts only on key typed events. The event with arguments 1 and 0 is sent only for a positive
    * control id and only while this field is not the dialog's activeEditor; the binding flag is
    * set either way.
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
