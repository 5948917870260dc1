/*
 * Sorts a CellTable on its own thread for a script step. The ScriptState supplies the window,
 * table, column and direction, and the thread starts itself in the constructor. A linked window
 * also sends an ORDERBY call to its peer, and the local table is sorted in either case.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.ScriptState;
import com.telvavex.mv.session.RequestDispatcher;

/**
 * SortThread is a helper thread, used to sort the grid of specified CellTable.
 */

public final class SortThread extends Thread {
	private ScriptState task;

	public SortThread(ScriptState task) {
		super();
		this.task = task;
		// run may begin before the constructor returns, so task must be fully set up before
		// construction.
		this.start();
	}

	public final void run() {
		// When MainMvConf.spareU is set, nothing is sorted and the script is not advanced.
		if (MainMvConf.spareU)
			return;
		CtrlWindow ctrlWindow = task.context;
		Command command = task.command;
		// stepValue carries the direction and startValue the column; both are truncated to int.
		int descending = (int) task.stepValue;
		CellTable table = (CellTable) task.data;
		int column = (int) task.startValue;
		if (ctrlWindow.linked != null) {
			String message = "callFunction\tORDERBY\t" + table.id + "\t"
					+ column + "\t" + descending + "\t\r\n";
			RequestDispatcher.sendCommand(ctrlWindow, message,
					ctrlWindow.linked, ctrlWindow.linkedId, null, false);
		}
		table.sortRows(column, descending);
		// The script moves to the next line only while the window is still registered with the
		// manager or the holder.
		if (MainMvConf.manager.hasItem(ctrlWindow)
				|| MainMvConf.holder.holds(ctrlWindow))
			ctrlWindow.view.gotoLine(command.lineNo + 1);
	}

}
