/*
 * Pairs a string value with the device it was set for.
 */
package com.telvavex.mv.kernel.mib;

import com.telvavex.mv.kernel.DeviceDesc;

public final class ValueEntry {

	String value;
	DeviceDesc session;

	ValueEntry(DeviceDesc session, String value) {
		this.session = session;
		this.value = value;
	}

}
