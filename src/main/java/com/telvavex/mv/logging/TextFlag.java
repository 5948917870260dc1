/*
 * Holds a text value together with a boolean flag that starts out false.
 */
package com.telvavex.mv.logging;

public final class TextFlag {
    String text;
    boolean flag;
    
    TextFlag(String text)
	{
		this.text = text;
		flag = false;
	}
}
