/*
 * Holds a vector of entries that starts at ten and grows by five.
 */
package com.telvavex.mv.kernel.mib;

import java.util.Vector;

public final class ObjectList {
	Vector entries = null;

	ObjectList() {
		entries = new Vector(10, 5);
	}
}
