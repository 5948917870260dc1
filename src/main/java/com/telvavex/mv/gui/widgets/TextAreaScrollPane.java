/*
 * Scrollable, wrapping text area for a dialog control that can also paint its text as columns.
 * Normally it paints as usual; when selectedRow holds a control id, paint draws the tab-separated
 * text at that ListScrollPane's column offsets in its font, using the control's colours when the
 * dialog has a style for it.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.Control;
import com.telvavex.mv.gui.ControlCommands;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.kernel.FontSettings;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.util.AddressUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

public final class TextAreaScrollPane extends JScrollPane
{
   private DialogFrame 		listener 	= null;
   public Control 		config 		= null;
   /**
    * -1 means normal painting; any other value must be the id of a ListScrollPane in the same
    * view.
    */
   int 				selectedRow 	= -1;
   TextAreaWidget 		textArea 	= new TextAreaWidget();

   public TextAreaScrollPane(DialogFrame dialogframe, Control ctrl)
   {
      super(20, 30);
      textArea.owner = this;
      getViewport().setView(textArea);
      textArea.setText(ctrl.text);
      listener = dialogframe;
      config = ctrl;
      if (config.resizable){
    	  setBorder(BorderFactory.createEtchedBorder());
      }
      // Mouse events are caught on the scroll pane, keys on the text area inside it.
      addMouseListener(listener);
      addMouseMotionListener(listener);
      textArea.addKeyListener(listener);
      textArea.setFont(FontSettings.getInstance().plainFont);
      textArea.setLineWrap(true);
   }

   public final void paint(Graphics g)
   {
      if (selectedRow == -1){
         super.paint(g);
         return;
      }
      // draw the tab separated text in the column layout of the linked list
      ListScrollPane listpanel 	= (ListScrollPane)listener.ctrl.view.findComponent(selectedRow);
      String content 			= textArea.getText();
      Rectangle rectangle 		= getBounds();
      Color bg 					= getBackground();
      Color fg 					= Color.black;
      ControlCommands 			controlstyle;
      if ((controlstyle = listener.findBitmap(config.id)) != null){
         bg = MainMvConf.spareWindow.colorAt(controlstyle.background).getColor();
         fg = MainMvConf.spareWindow.colorAt(controlstyle.foreground).getColor();
      }
      // In this mode the text area itself is not painted; the area is filled and the fields are
      // drawn directly.
      g.setFont(listpanel.font);
      g.setColor(bg);
      g.fillRect(0, 0, rectangle.width, rectangle.height);
      g.setColor(fg);
      // The baseline is the mono font size in pixels, so only one row is drawn, at the top.
      int textLeading 	= FontSettings.getInstance().monoFont.getSize();
      String fields[] 	= AddressUtils.splitFields('\t', content, 30);
      // Draws at most as many fields as the list has columns. Example: "A", "B" and "C" separated
      // by tabs, with count 2, draws A at offsets[0] and B at offsets[1]; C is not drawn.
      for (int i = 0; i < fields.length && i < listpanel.count; i++){
    	  g.drawString(fields[i], listpanel.offsets[i], textLeading);
      }
   }

}
