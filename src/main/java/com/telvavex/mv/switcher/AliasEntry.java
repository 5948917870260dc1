/*
 * Holds one alias record: name, text value, up to six key characters.
 */
package com.telvavex.mv.switcher;

class AliasEntry {
	 String alias;
	 char[] key = new char[6];
	 String value;
	 int keyLength;
}
