/*
 * A window that forwards each action, focus and list-selection event unchanged to the DialogFrame
 * it was built with. Its closing and activation are handled by a WindowHandler bound to it.
 */
package com.telvavex.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JWindow;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Provide specification for list window.
 */

public final class ListWindow extends JWindow implements ActionListener,
		FocusListener, ListSelectionListener {

	public ListWindow(DialogFrame dialogFrame) {
		this.controller = dialogFrame;

		// WindowHandler reads controller on each window event, so controller is assigned before
		// the handler is registered.
		addWindowListener(new WindowHandler(this));
		return;
	}

	public final void actionPerformed(ActionEvent event) {
		controller.actionPerformed(event);
	}

	public final void focusGained(FocusEvent event) {
		controller.focusGained(event);
	}

	public final void focusLost(FocusEvent event) {
		controller.focusLost(event);
	}

	public final void valueChanged(ListSelectionEvent event) {
		controller.valueChanged(event);
	}

	/**
	 * Target of every forwarded event; none of the methods check it for null.
	 */
	DialogFrame controller;
}
