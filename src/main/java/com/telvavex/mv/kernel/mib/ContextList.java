/*
 * Holds a growable vector of entries together with the device description they belong to.
 */
package com.telvavex.mv.kernel.mib;

import com.telvavex.mv.kernel.DeviceDesc;

import java.util.Vector;

public final class ContextList {

	Vector entries = null;
	DeviceDesc session = null;

	ContextList(DeviceDesc session) {
		entries = new Vector(10, 5);
		this.session = session;
	}
}
