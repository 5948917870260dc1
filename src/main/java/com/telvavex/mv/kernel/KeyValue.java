/*
 * Key-value pair whose key is fixed and whose value can be reassigned.
 */
package com.telvavex.mv.kernel;

final class KeyValue {
	final String key;
	String value;
	public KeyValue(String key, String value)
	{
		this.key   = key;
		this.value = value;
	}
}
