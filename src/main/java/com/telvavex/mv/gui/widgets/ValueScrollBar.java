/*
 * Scroll bar for a dialog control that reports each move to the controller as a direction; it is
 * laid out one way when the control is wider than tall and the other way otherwise.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.Control;
import com.telvavex.mv.gui.DialogFrame;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

public final class ValueScrollBar extends JScrollBar implements AdjustmentListener{
	private DialogFrame listener = null;
	private Control config = null;
	private int lastValue = 0;

	public ValueScrollBar(DialogFrame dialogframe, Control ctrl){
	  // Starts at 250 in the range 0 to 500 with an extent of 1, so its value can go from 0 to
	  // 499.
	  super(1, 250, 1, 0, 500);
	  listener = dialogframe;
	  config = ctrl;
	  int orientation = 1;
	  if (config.width > config.height)
	     orientation = 0;
	  setOrientation(orientation);
	  setUnitIncrement(1);
	  addAdjustmentListener(this);
	  lastValue = getValue();
	  addMouseListener(listener);
	  addMouseMotionListener(listener);
	}

	@Override
	public final void adjustmentValueChanged(AdjustmentEvent adjustmentevent){
	  int orientation = -1;
	  int currentValue;
	  if ((currentValue = getValue()) > lastValue)
	     orientation = 1;
	  else
	  if (currentValue < lastValue)
	     orientation = 0;
	  if (orientation >= 0){
	     lastValue = currentValue;
	     listener.ctrl.index = orientation;
	     if (config.id > 0)
	        listener.ctrl.dispatchEvent(config.id, 1, 0);
	  }
	}
}
