/*
 * Combo box for a dialog control: a visible control sends its selection changes to a
 * ComboChangeListener, any other to the DialogFrame, and mouse motion on the box and on its arrow
 * button goes to the DialogFrame.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.Control;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.Cell;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.plaf.metal.MetalComboBoxButton;

public final class SelectComboBox extends JComboBox
{
   public DialogFrame 	listener 	= null;
   public Control 	config 		= null;
   public boolean 	dirty		= false;
   public Cell 		model		= null;
   
   public SelectComboBox(DialogFrame dialogframe, Control ctrl)
   {
      listener = dialogframe;
      config = ctrl;
      setBackground(Color.white);
      if (config.visible)
         addActionListener(new ComboChangeListener());
      else
         addActionListener(listener);
      addMouseMotionListener(listener);
      // the arrow button is a child component and needs the mouse listeners as well
      for (int i = 0; i < getComponentCount(); i++)
      {
         Component component = getComponent(i);
         // Only the first Metal arrow button child is wired; under a look and feel that builds
         // another button type, no child gets these listeners.
         if (component instanceof MetalComboBoxButton)
         {
            component.addMouseListener(listener);
            component.addMouseMotionListener(listener);
            break;
         }
      }

   }

}
