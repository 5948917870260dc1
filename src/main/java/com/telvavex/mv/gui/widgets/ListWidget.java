/*
 * JList that keeps a back-reference to the ListScrollPane holding it, set by that pane's
 * constructor.
 */
package com.telvavex.mv.gui.widgets;

import javax.swing.JList;

public final class ListWidget extends JList{
	public ListScrollPane owner;
	public ListWidget(){
	  super();
	  owner = null;
	}

}
