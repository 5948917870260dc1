package com.telvavex.mv.kernel;

import com.telvavex.mv.gui.ResourceModule;
import java.util.Vector;

// this class keeps track of the module files which have been loaded
public final class ModuleRegistry extends Vector
{
	/**
	 * Instances are made only through the package-private constructor that takes a byte, which
	 * delegates here.
	 */
	private ModuleRegistry()
	{
		// Starts with room for 12 modules and grows by 10 at a time.
		super(12, 10);
	}

	// This method lets you search for a module by name and, if it is found, returns its index in
	// the vector plus one (0 means that the module was not found). If the module has not been
	// loaded yet, you can ask the method to load it.
	final int findOrRegister(String name, boolean load)
	{
		// search for the module in the vector
		ModuleDefinition module;
		// Names are compared ignoring case, so the first entry whose name matches in any case
		// wins.
		for (int i = 0; i < size(); i++)
		{
			// get the next module definition from this registry
			module = (ModuleDefinition) elementAt(i);

			// return the index of the module entry if its 'name' field matches
			if (module.name.equalsIgnoreCase(name))
				return i + 1;
		}
		if (load)
		{
			// Entries registered through this path carry a file name prefixed with '@'.
			String file = new StringBuilder("@").append(name).toString();
			ResourceModule theme;

			// load the theme
			if ((theme = ResourceModule.loadModule(name, true)) != null)
			{
				// add the new module to the registry
				add(new ModuleDefinition(name, theme, file));
				// The new entry is the last element, so its one-based index equals the size.
				return size();
			}
		}
		// Zero is reserved for "not found", which is why found indexes are shifted up by one.
		return 0;
	}

	// This method returns the module object located at the index specified in the parameter.
	final ModuleDefinition getModule(int i)
	{
		// Any index outside the vector gives null instead of an exception.
		if (i >= 0 && i <= size() - 1)
			return (ModuleDefinition) elementAt(i);

		return null;
	}

	// This method retrieves a module description from the registry based on its name. If no entry
	// has been found for that name, the method creates a new entry in the registry before
	// returning the new ModuleDefinition object.
	final ModuleDefinition getOrCreate(String name, ResourceModule theme, boolean loaded)
	{
		int index;
		ModuleDefinition module, prev;

		// get the index for the module
		if ((index = findOrRegister(name, false)) == 0)
		{
			// the module was not registered yet, so if the 'theme' parameter is null we load it
			if (theme == null)
				theme = ResourceModule.loadModule(name, false);

			if (theme != null)
			{
				// add the module to the registry
				module = new ModuleDefinition(name, theme, null);
				add(module);
			}
			else
				return null;
		}
		else
		{
			// the module was already registered, so check the 'theme' parameter
			module = getModule(index - 1);
			// A null theme for a registered name forces a reload, and the old entry is replaced at
			// the same position.
			if (theme == null)
			{
				// the module was already registered, but we got a null parameter for the theme, so
				// we load it and replace the existing entry
				prev = module;
				if (prev.theme != null)
				{
					// The old definition's theme is cleared before the reload is tried, so a
					// failed reload leaves it without a theme.
					prev.theme = null;
				}
				if ((theme = ResourceModule.loadModule(name, false)) != null)
				{
					module = new ModuleDefinition(name, theme, null);
					setElementAt(module, index - 1);
				}
				else
					return null;
			}
		}
		// A non-null theme for an already registered name is ignored and the existing entry is
		// returned.
		return module;
	}

	ModuleRegistry(byte unused)
	{
		this();
	}
}
