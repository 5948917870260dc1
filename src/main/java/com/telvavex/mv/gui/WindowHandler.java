/*
 * Handles closing and activation of a ListWindow through its DialogFrame controller. Closing tears
 * the dialog down only when the controller is ready. Activation makes the controller's device the
 * current listener and settings and clears its alarm, unless a one-shot skip flag is set.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.logging.AlarmManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Trapping windows events for ListWindow.
 */
final class WindowHandler extends WindowAdapter {
	
	private ListWindow window;

	WindowHandler(ListWindow listWindow) {
		super();
		window = listWindow;
		return;
	}

	public final void windowClosing(WindowEvent event) {
		// While the controller is not ready, a close request is ignored and the window stays open.
		if (window.controller.isReady()) {
			// The frame link of the ctrl window is cleared before close, except for
			// MainMvConf.auxWindow, which keeps its frame.
			if (window.controller.ctrl != null
					&& window.controller.ctrl != MainMvConf.auxWindow)
				window.controller.ctrl.frame = null;
			window.controller.close();
			window.setVisible(false);
			window.dispose();
		}
		return;
	}
	
	public final void windowActivated(WindowEvent event) {
		// The flag is consumed here, so exactly one activation is skipped.
		if (window.controller.skipNextActivate) {
			window.controller.skipNextActivate = false;
			return;
		}

		if (window.controller.ctrl != null
				&& window.controller.ctrl.context != null) {
			Device2 device;
			device = window.controller.ctrl.context;
			MainMvConf.context.listener = device;
			MainMvConf.context.settings = device.model;
			int flags = device.model.mode;
			// The alarm is cleared for the device's session and the ctrl window's link.
			AlarmManager.clearAlarm(device.session.sessionName,
					window.controller.ctrl.linked, device);
		}
		return;
	}

}
