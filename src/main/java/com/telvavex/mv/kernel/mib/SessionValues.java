package com.telvavex.mv.kernel.mib;

import com.telvavex.mv.kernel.DeviceDesc;
import com.telvavex.mv.kernel.MainMvConf;

import java.util.Vector;

/**
 * Values of one MIB object, each kept per device.
 */
public final class SessionValues extends Vector {

	public SessionValues() {
		super(12, 10);
	}

	final void setValue(DeviceDesc device, String value, boolean inherit) {
		for (int i = 0; i < size(); i++) {
			ValueEntry entry = (ValueEntry) elementAt(i);
			DeviceDesc current = null;
			if (MainMvConf.kernel.currentDevice != null)
				current = MainMvConf.kernel.currentDevice;
			else
				current = device;
			// When inherit is true, an entry of the current device or of any of its parents is
			// overwritten instead of adding a new entry.
			if (entry != null) {

				do {
					if (entry.session == current) {
						entry.value = value;
						return;
					}
					if (!inherit)
						break;
					current = current.parent;
				} while (current != null);
			}
		}
		add(new ValueEntry(device, value));
	}

	final String getValue() {
		ValueEntry fallback = null;
		DeviceDesc device = null;
		if (MainMvConf.kernel != null && MainMvConf.kernel.context != null
				&& MainMvConf.kernel.context.connection != null)
			device = MainMvConf.kernel.context.connection.device;
		else if (MainMvConf.kernel.activeSession != null)
			device = MainMvConf.kernel.activeSession.device;
		// When the current device is named "NMS", it takes the place of the connection's device.
		if (MainMvConf.kernel.currentDevice != null && device != MainMvConf.kernel.currentDevice
				&& MainMvConf.kernel.currentDevice.name.equalsIgnoreCase("NMS"))
			device = MainMvConf.kernel.currentDevice;
		while (device != null) {

			// An entry with a null device is used only when no device in the chain matched.
			for (int i = 0; i < size(); i++) {
				ValueEntry entry = (ValueEntry) elementAt(i);
				if (entry != null) {
					if (entry.session == device)
						return entry.value;
					else if (fallback == null && entry.session == null) {
						fallback = entry;
					}
				}
				if (device == null)
					break;
				device = device.parent;
			}

		}
		if (fallback != null)
			return fallback.value;
		return null;
	}

}
