/*
 * Mutable reference to a CtrlWindow item with a start and length.
 */
package com.telvavex.mv.kernel;

public final class ItemRef {
	public CtrlWindow item = null;
	public int start = 0;
	public int length = 0;
}
