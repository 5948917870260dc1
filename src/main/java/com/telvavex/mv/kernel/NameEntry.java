package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;

final class NameEntry
{
	final int index;
	final String name;

	// The name is the line without its leading blanks and without the text after its last blank
	NameEntry(int index, String line)
	{
		int i;
		String s;
		this.index = index;

		// For "  foo bar 3" the name becomes "foo bar"; a line with no blank after its leading
		// blanks is kept whole.
		s = line.substring(AddressUtils.skipBlanks(line, 0));
		if ((i = s.lastIndexOf(' ')) != -1)
			s = s.substring(0, i);
		this.name = s;
	}
}
