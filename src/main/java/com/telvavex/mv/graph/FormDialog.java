/*
 * A base for settings dialogs that keep an array of GroupItem descriptors in the same order the
 * components were added, so controls[i] describes getComponent(i). Subclasses fill controls, set
 * controlCount, add the matching components, then call showCentered. readDouble and readInt locate
 * a field by its sequence number. Any button closes the dialog, but the button with sequence 1
 * first needs validateInput to return true, after which the owner is relaid out and its canvas
 * repainted.
 */
package com.telvavex.mv.graph;

import com.telvavex.mv.gui.ColorEntry;
import com.telvavex.mv.kernel.FontSettings;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// ==========================================================================
//                       CLASS : FormDialog
// ==========================================================================
// Base class for settings dialogs built from GroupItem controls
public class FormDialog extends Dialog implements ActionListener {
	protected int dialogWidth;
	protected int dialogHeight;
	protected GroupItem[] controls;
	protected int controlCount;
	protected final GraphFrame owner;
	private final int margin;
	private final ComponentLayout layout;

	// Constructor
	public FormDialog(String title, GraphFrame owner) {
		super(owner, title);
		this.owner = owner;
		setTitle(title);
		margin = 12;
		setFont(FontSettings.getInstance().panelFont);
		layout = new ComponentLayout();
		layout.cellHeight = 12;
		layout.cellWidth = 6;
		setLayout(layout);
		// Fixed capacity of 30 entries, so subclasses must keep controlCount within it.
		controls = new GroupItem[30];
		addWindowListener(new DialogCloser(this));
	}
	public final void showCentered() {
		Rectangle rect = owner.canvas.getBounds();
		setBackground(ColorEntry.lightGray);
		doLayout();
		// Placed at the origin of the owner canvas bounds rather than truly centered.
		setLocation(rect.x, rect.y);
		pack();
		setVisible(true);
		toFront();
	}

	@Override
	public synchronized void dispose() {
		controls = null;
		super.dispose();
	}

	public final boolean readDouble(int sequence, double[] val, String msg) {
		int index;
		TextField textField;
		String text;
		// Finds the index by sequence, then takes the component at that same index, and the cast
		// assumes it is a TextField. The result goes out through val[0]. On a parse failure msg is
		// shown, false is returned and val is left untouched.
		if ((index = indexOfControl(sequence)) == -1) return false;
		if ((textField = (TextField) getComponent(index)) == null) return false;
		text = textField.getText();
		try {
			val[0] = Double.parseDouble(text);
			return true;
		} catch (NumberFormatException e) {
			MainMvConf.showMessage(msg);
			return false;
		}
	}

	public final boolean readInt(int sequence, int[] val, String msg) {
		int index;
		TextField textField;
		String text;
		if ((index = indexOfControl(sequence)) == -1) return false;
		if ((textField = (TextField) getComponent(index)) == null) return false;
		text = textField.getText();
		try {
			val[0] = Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			MainMvConf.showMessage(msg);
			return false;
		}
	}
	/**
	 * The default rejects input, so the OK button (sequence 1) never closes a dialog whose
	 * subclass does not override this.
	 */
	public boolean validateInput() {return false;}
	// Controls Button Action
	@Override
	public void actionPerformed(ActionEvent evt) {
		int index;
		Object sender;
		if ((sender = evt.getSource()) instanceof Button) {
			if ((index = indexOfControl((Component) sender)) == -1) return;
			if (controls[index].sequence == 1) {
				if (! validateInput()) {
					return;
				} else {
					owner.relayout();
					owner.canvas.repaint();
				}
			}
			setVisible(false);
			dispose();
		}
	}
	// Return index of GroupItem by Component
	private int indexOfControl(Component c) {
		int index;
		Component ctrl;
		for (index = 0; index < controlCount; index++)
			if ((ctrl = getComponent(index)) == c) return index;
		return -1;
	}
	// Return index of GroupItem by Sequence
	public final int indexOfControl(int sequence) {
		int index;
		for (index = 0; index < controlCount; index++)
			if (controls[index].sequence == sequence) return index;
		return -1;
	}
}
