package com.telvavex.mv.kernel;

/**
 * Empty class; the constructor ignores both string arguments.
 */
final class Stub 
{	
	public Stub(String input, String interpretLine)
	{
	}

}
