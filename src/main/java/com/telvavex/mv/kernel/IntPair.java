package com.telvavex.mv.kernel;

/**
 * Mutable pair of ints, both set by the constructor.
 */
public final class IntPair 
{
	public int first;
	public int second;

	public IntPair(int a, int b)
	{
		first = a;
		second = b;
	}
}
