/*
 * Keeps the KernelTable objects loaded for one DeviceDesc and hands out a table for a file name,
 * loading and appending it when needed.
 */
package com.telvavex.mv.kernel;

import java.util.Vector;

final class EntryList extends Vector 
{
    private DeviceDesc owner;

public EntryList(DeviceDesc owner)
{
  super(12, 10);
  this.owner = owner;
}

final KernelTable findOrCreateTable(String path, boolean forceReload, DeviceDesc desc)
{
	int i;
  	KernelTable match;
  	KernelTable entry;
	
  	String fullPath = FileUtil.resolvePath(path, "");

  	// Existing tables are searched only when forceReload is true, matching the resolved path or
  	// the name as given, ignoring case. Otherwise a new table is always loaded and appended, even
  	// for a name already present.
  	if(forceReload) {
		for(i=0; i<this.size(); i++) 
		{
			match = null;
		if ((i < size()) && 
				((entry = (KernelTable)elementAt(i)) != null)) {
			match = entry;
		}
		if ((match != null) && 
				((match.sourceName.equalsIgnoreCase(fullPath)) ||
				 (match.sourceName.equalsIgnoreCase(path))))
	 	{
		  return match;
	 	}
		}
	} 

	// spareP is set before construction so that KernelTable can clear it when the file fails to
	// open; the table is then dropped and null returned.
	MainMvConf.spareP = true;

	KernelTable tab = new KernelTable(path, this.owner.config.path);
	if (!(MainMvConf.spareP)) {
		tab = null;
		} else {
			add(tab);
		}
	if(MainMvConf.spareP) {
  	return tab;
	} else { 
		return null;
		}
}
}
