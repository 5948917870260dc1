/*
 * Scrollable list control for a dialog: the constructor wraps a ListWidget showing the items
 * vector, picks a font and routes mouse and selection events to the DialogFrame. layoutColumns
 * turns header strings into pixel column offsets, and TextAreaScrollPane.paint reads those offsets
 * together with font to draw tab-separated text aligned to the same columns.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.Control;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.kernel.FontSettings;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Vector;

import javax.swing.JScrollPane;

public final class ListScrollPane extends JScrollPane{
	
	   public DialogFrame 						listener = null;
	   public Control 							config = null;
	   int 										count = 0;
	   /**
	    * Left edge in pixels of each column; the arrays hold 30 entries, so layoutColumns needs
	    * numCols of at most 30.
	    */
	   int 										offsets[] = new int[30];
	   private int 								widths[] = new int[30];
	   public Vector<String> 					items;
	   public ListWidget 						list;
	   public int 								selectedIndex = -1;
	   Font										font = null;
	
	   public ListScrollPane(DialogFrame dialogframe,Control ctrl){
		  super(20, 30);
		  items = new Vector<String>(12,10);
	      list = new ListWidget();
		  getViewport().setView(list);
		  list.setListData(items);
		  list.owner = this;
		  listener = dialogframe;
		  config = ctrl;
		  // A visible control gets the mono font, any other the label font.
		  if (config.visible){
		    font = FontSettings.getInstance().monoFont;
		 } else{
		    font = FontSettings.getInstance().labelFont;
		 }
		  list.setBackground(Color.white);
		  list.setFont(font);
		  list.addMouseListener(listener);
		  list.addListSelectionListener(listener);
		  list.setListData(items);
		  list.setCellRenderer(new AlarmCellRenderer());
		  list.addMouseMotionListener(listener);
	   }

	 /**
	  * Precondition: headers holds at least numCols entries. Each column's width is its header
	  * width plus the width of "a" as padding, and a width and the next offset are stored only
	  * while another header follows. Example: headers {"Id","Name"}, "a" 7 px, "Id" 12 px:
	  * offsets[1] = 3 + 19 = 22, and after the factor for newer runtimes the offsets become 2 and
	  * 21.
	  */
	 final void layoutColumns(String headers[], int numCols){
	      count 	= numCols;
	      offsets[0] = 3;
	      double box;
	      double bufferLength = measureText("a");
	      for (int i = 0; i < count; i++){
	         box = measureText(headers[i]) + bufferLength;
	         if (i + 1 < headers.length){
	            widths[i] = (int)box;
	            offsets[i + 1] = offsets[i] + widths[i];
	         }
	      }
	      // correction factor for the font metrics of the running Java version
	      double v;
	      if (MainMvConf.javaVersion >= 1040)
	         v = .98899999999999999D;
	      else
	         v = 1.1235D;
	      for (int i = 0; i < count; i++)
	         offsets[i] = (int)((double)offsets[i] * v);
	   }

	   /**
	    * Measures with the dialog's font rather than the list's, so the offsets follow the
	    * listener's metrics.
	    */
	   private double measureText(String stringText){
	      FontMetrics fontMetrics = listener.getFontMetrics(listener.getFont());
	      return (double)fontMetrics.stringWidth(stringText);
	   }
	   
}
