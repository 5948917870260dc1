package com.telvavex.mv.kernel;

/**
 * Plain field holder for text, offset, width, count, flags and a two-element range.
 */
public final class ValueHolder2 
{
	String text = null;

	int offset = 0;
	int width;
	int count = 0;
	int[] range = new int[] {0, 0};
	int flags;
}
