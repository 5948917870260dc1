/*
 * Holds the ScriptCommands3 entries of one device in a Vector, looked up by slot count and base
 * name, or by slot count alone.
 */
package com.telvavex.mv.kernel;

import java.util.Vector;

import org.apache.log4j.Logger;

public class EntryRegistry 
{

static final Logger log = Logger.getLogger(EntryRegistry.class.getName());

    private final Vector entries;
	private String prefix;

	private DeviceDesc owner;

	public EntryRegistry(int ivect, String fname, DeviceDesc owner) {
		// Initial capacity ivect, growing by 10 elements at a time.
		entries = new Vector(ivect, 10);
		prefix = fname;
		this.owner = owner;
	}  // end constructor

	/**
	 * Returns the first entry matching both slotCount and baseName, else builds one with this
	 * registry's prefix and owner.
	 */
	final ScriptCommands3 findOrCreate(CardSpec spec) {
		for (int i = 0; i < entries.size(); i++) {
    		ScriptCommands3 e;
    		e = (ScriptCommands3)entries.elementAt(i);
        	if (e.config.slotCount == spec.slotCount && e.config.baseName.equals(spec.baseName))
        		return e;
        }
		// A newly created entry is added to entries, so a repeat lookup finds it.
		ScriptCommands3 e = new ScriptCommands3(spec, prefix, owner);
		entries.addElement(e);
		return e;
	}

	/**
	 * Matches on slotCount only, so the earliest entry with that count wins; null if none.
	 */
	public final ScriptCommands3 findByIndex(int index)
	{
    	for (ScriptCommands3 e : (Vector<ScriptCommands3>) entries)
        	if (e.config.slotCount == index) return e;
    	return null;
	} 
}
