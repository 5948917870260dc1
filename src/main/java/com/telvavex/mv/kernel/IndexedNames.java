/*
 * Stores NameEntry items in insertion order and maps a name to the index stored with its first
 * matching entry.
 */
package com.telvavex.mv.kernel;

import java.util.Vector;

public final class IndexedNames extends Vector
{
	public IndexedNames()
	{
		super(12, 10);
	}

	final void addEntry(int index, String line)
	{
		addElement(new NameEntry(index, line));
	}

	final int indexOfName(String s)
	{
		NameEntry entry;
		for (int i = 0; i < size(); i++)
		{
			entry = (NameEntry) elementAt(i);
			if (entry != null && s.equals(entry.name))
				return entry.index;
		}
		// Returns -1 when no entry matches.
		return -1;
	}

	final int lastIndex()
	{
		return size() - 1;
	}
}
