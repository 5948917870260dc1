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
		// Closing happens only once the controller is ready. The aux window keeps its frame
		// reference.
		if (window.controller.isReady()) {
			if (window.controller.ctrlWindow != null
					&& window.controller.ctrlWindow != MainMvConf.auxWindow)
				window.controller.ctrlWindow.frame = null;
			window.controller.close();
			window.setVisible(false);
			window.dispose();
		}
		return;
	}
	
	public final void windowActivated(WindowEvent event) {
		// skipActivate suppresses exactly one activation and is then cleared.
		if (window.controller.skipActivate) {
			window.controller.skipActivate = false;
			return;
		}

		// Activation makes this window's device the selected one and clears its alarms.
		if (window.controller.ctrlWindow != null
				&& window.controller.ctrlWindow.context != null) {
			Device2 device;
			device = window.controller.ctrlWindow.context;
			MainMvConf.context.selectedDevice = device;
			MainMvConf.context.selectedModel = device.model;
			int flags = device.model.info.flags;
			AlarmManager.clearAlarm(device.session.target,
					window.controller.ctrlWindow.linked, device);
		}
		return;
	}

}
