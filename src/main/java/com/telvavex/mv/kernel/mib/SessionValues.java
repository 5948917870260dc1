/*
 * Stores string values per device and resolves them through the device parent chain, using an
 * entry with no device as the last fallback.
 */
package com.telvavex.mv.kernel.mib;

import com.telvavex.mv.kernel.DeviceDesc;
import com.telvavex.mv.kernel.MainMvConf;

import java.util.Vector;

public final class SessionValues extends Vector {

	public SessionValues() {
		super(12, 10);
	}

	final void setValue(DeviceDesc device, String value, boolean inherit) {
		for (int i = 0; i < size(); i++) {
			ValueEntry entry = (ValueEntry) elementAt(i);
			DeviceDesc current = null;
			// Matching starts from the context settings when set, else from the given device.
			if (MainMvConf.context.settings != null)
				current = MainMvConf.context.settings;
			else
				current = device;
			if (entry != null) {

				// With inherit, an entry for the start device or any ancestor is overwritten.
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
		// Without a match, a new entry is appended for the given device.
		add(new ValueEntry(device, value));
	}

	final String getValue() {
		ValueEntry fallback = null;
		DeviceDesc device = null;
		// The lookup device comes from the owner's context model, else the listener's model.
		if (MainMvConf.context != null && MainMvConf.context.owner != null
				&& MainMvConf.context.owner.context != null)
			device = MainMvConf.context.owner.context.model;
		else if (MainMvConf.context.listener != null)
			device = MainMvConf.context.listener.model;
		// Settings named NMS take precedence when different.
		if (MainMvConf.context.settings != null && device != MainMvConf.context.settings
				&& MainMvConf.context.settings.name.equalsIgnoreCase("NMS"))
			device = MainMvConf.context.settings;
		while (device != null) {

			for (int i = 0; i < size(); i++) {
				ValueEntry entry = (ValueEntry) elementAt(i);
				if (entry != null) {
					if (entry.session == device)
						return entry.value;
					else if (fallback == null && entry.session == null) {
						fallback = entry;
					}
				}
			}
			// every entry is checked against a device before its parent is tried
			if (device == null)
				break;
			device = device.parent;

		}
		if (fallback != null)
			return fallback.value;
		return null;
	}

}
