/*
 * JTextArea that keeps a back-reference to its TextAreaScrollPane, set by that pane's constructor.
 */
package com.telvavex.mv.gui.widgets;

import javax.swing.JTextArea;

public final class TextAreaWidget extends JTextArea{
	public TextAreaScrollPane owner;
	public TextAreaWidget(){
	  super();
	  owner = null;
	}

}
