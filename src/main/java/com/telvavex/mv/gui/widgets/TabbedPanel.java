/*
 * Panel whose one-cell grid makes its single JTabbedPane fill it; SheetFrame reaches the pane
 * directly through the package-private field.
 */
package com.telvavex.mv.gui.widgets;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public final class TabbedPanel extends JPanel{
	   JTabbedPane 				tabbedPane;

	   public TabbedPanel(){
	      super(new GridLayout(1, 1));
	      tabbedPane 			 = 	new JTabbedPane();
	      tabbedPane.setBackground(Color.white);
	      add(tabbedPane);
	      tabbedPane.setTabLayoutPolicy(1);
	   }

}
