package com.telvavex.mv.kernel;

import com.telvavex.mv.gui.ResourceModule;
import com.telvavex.util.AddressUtils;
import java.io.BufferedReader;
import java.util.Vector;

public final class ModuleDefinition extends Vector
{
	final String name;
	ResourceModule theme;
	Class handlerClass;

	// This constructor reads the module's header file and adds an entry for each valid line.
	public ModuleDefinition(String name, ResourceModule theme, String path)
	{
		super(12, 10);

		BufferedReader hf;
		BufferedReader[] reader;
		String headerName;
		String rawLine;
		String[] tokens;
		ExternalFunction function;
		StringBuffer message;
		int dotPosition;
		int lineNo = 0;

		this.theme = theme;
		this.name = name;
		// A name starting with '@' is never looked up next to the theme; neither is one with an
		// explicit path.
		if (path == null && this.name.charAt(0) != '@' && theme != null)
			// search for the file in the directory where we found the theme
			if ((dotPosition = this.theme.file.lastIndexOf(this.name)) != -1)
				path = this.theme.file.substring(0, dotPosition);
		hf = FileUtil.openReader(name, "h", false, path);
		// A missing header file leaves an empty definition instead of failing.
		if (hf == null)
			return;

		reader = new BufferedReader[1];
		reader[0] = hf;
		headerName = FileUtil.resolvePath(name, "h", path);
		while ((rawLine = FileUtil.readContinuedLine(reader, headerName)) != null)
		{
			lineNo++;

			if (rawLine == null || rawLine.equals("") || rawLine.charAt(0) == '#')
				continue;

			// Lines with fewer than four blank-separated fields are skipped silently.
			tokens = AddressUtils.splitFields(' ', rawLine, 1000);
			if (tokens.length < 4)
				continue;

			// if the parameter list contains blank characters, we merge the remaining tokens with
			// the fourth one
			for (int i = 4; i < tokens.length; i++)
				tokens[3] += " " + tokens[i];
			String[] args = new String[4];
			for (int i = 0; i < 4; i++)
				args[i] = tokens[i];
			message = new StringBuffer("");
			// The constructor reports parse errors by appending to message; an empty message means
			// success.
			function = new ExternalFunction(args, this.theme, this, message);
			if (message.length() == 0)
				// only the entries which could be parsed are kept
				add(function);
			else
				ExternalFunction.LOG.warn(new StringBuilder("error in file ").append(this.name).append(".h line ")
						.append(lineNo).append("\n").append((Object) message).toString());
		}
		if ((hf = reader[0]) != null)
		{
			// close the file
			FileUtil.closeQuietly(hf);
			// Clearing the slot keeps the closed reader from being used again.
			reader[0] = null;
		}
	}

	// This method returns the ExternalFunction object to which the index in the parameter points.
	// The method returns null if the index does not belong to the vector contents.
	final ExternalFunction getEntry(int i)
	{
		// An index outside the vector yields null.
		if (i >= 0 && i < size())
			return (ExternalFunction) elementAt(i);
		else
			return null;
	}
}
