/*
 * A Vector of MapPage objects, searched linearly by findByName, which returns the first exact name
 * match or null.
 */
package com.telvavex.mv.gui;

import java.util.Vector;

public class NamedVector extends Vector {
	public NamedVector() {
		super(12, 10);
	}
	public MapPage findByName(final String name) {
		for (int i = 0; i < size(); i++) {
			final MapPage map = (MapPage) elementAt(i);
			if (map.name.equals(name)) return map;
		}
		return null;
	}
}
