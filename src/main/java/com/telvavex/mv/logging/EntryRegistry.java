package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Session2;
import com.telvavex.mv.kernel.VariableTable;

import java.util.List;

/**
   Registry of TaskEntry objects; entries whose VariableTable count is 3 are kept in the secondary list
*/
public final class EntryRegistry {
  /**
   * Entries whose session count is not 3 (or which have no session) go here; entries whose session
   * count is 3 go to secondary.
   */
  private final java.util.List primary = new java.util.ArrayList(); 
  private final java.util.List secondary = new java.util.ArrayList();
  /**
   * Lets the bulk clear methods walk both lists in a single loop.
   */
  private final java.util.List[] lists = new java.util.List[] {primary, secondary};
  
  private static EntryRegistry instance = new EntryRegistry();

  public static EntryRegistry getInstance() {
	return instance;
  }
  
  private EntryRegistry() {
    
  }
  
  /**
     Returns the number of primary entries
     @return the number of entries
  */
  public final synchronized int getPrimaryCount() {
	  return primary.size();
  }

  /**
     Returns the number of secondary entries
     @return the number of entries
  */
  public final synchronized int getSecondaryCount() {
	  return secondary.size();
  }

  /**
     Get the index of an entry in its list
     @param entry the entry
     @return index
  */
  public final synchronized int indexOfEntry(TaskEntry entry) {
    // The list is chosen from the session's current count, so an entry whose count changed after
    // it was added may not be found.
    if (entry.session == null || entry.session.count != 3) {
      return primary.indexOf(entry);
    }
    return secondary.indexOf(entry);
  }

  /**
     Returns a primary entry
     @param index the entry index  
     @return the entry, or null if the index is out of range
  */
  public final synchronized TaskEntry getPrimaryEntry(int index) {
	  TaskEntry entry = null;
	  if (index >= 0 && index < primary.size()) {
		  entry = (TaskEntry)primary.get(index);
	  }
	  return entry;
  }

  /**
     Returns a secondary entry
     @param index the entry index  
     @return the entry, or null if the index is out of range
  */
  public final synchronized TaskEntry getSecondaryEntry(int index) {
	  TaskEntry entry = null;
	  if (index >= 0 && index < secondary.size()) {
		  entry = (TaskEntry)secondary.get(index);
	  }
	  return entry;
  }

  /**
     Removes an entry
     @param entry the entry to be removed
  */
  public final synchronized void removeEntry(TaskEntry entry) {    
    boolean ok = false;
    if (entry != null) {
      boolean zero = true;
      
      if (entry.session != null) {
        // Entries in the secondary list keep their VariableTable; only primary entries have it
        // disposed.
        zero = entry.session.count != 3 ? true : false;
      }
      
      if (zero) {
        if (entry.session != null) {
          entry.session.dispose();
          entry.session = null;
        }
        ok = primary.remove(entry);    
      }  
      // Falls back to the secondary list when the entry was not in the primary list or was never
      // looked up there.
      if (!ok) {
          secondary.remove(entry);
      }
    }
  }

  /**
     Appends an entry to its list
     @param entry the entry
  */
  public final synchronized void addEntry(TaskEntry entry) {    
    if (entry.session != null && entry.session.count == 3) {
      this.secondary.add(entry);
    } else {
      this.primary.add(entry);
    }
  }

  /**
   * A null cw clears the Command of every entry; otherwise only entries of that window are
   * cleared, and without the flag secondary-style entries (count 3) are skipped.
   */
  private synchronized void clearServerFor(CtrlWindow cw, boolean flag) {
	  List[] r;
	  int j = (r = lists).length;
	  for (int i = 0; i < j; i++) {
		  List lst = r[i];
		  for (int k = 0; k < lst.size(); k++) {
			  TaskEntry e = (TaskEntry)lst.get(k);
			  if ((cw == null) || (e.terminal == cw)) {
				  if (cw != null && !flag) {
					  if ((e.session != null) && (e.session.count == 3)) {
						  continue;
					  }
				  }
				  e.server = null;
			  }
		  }
	  }
  }

  /**
     Calls unlinkServerFor with the false parameter
     @param cw the CtrlWindow whose entries lose their Command, or null for all entries
  */
  public final synchronized void unlinkServer(CtrlWindow cw) {
    this.unlinkServerFor(cw, false);
  }

  /**
   * disconnectRunning is not used; clearServerFor is always called with false.
   */
  private synchronized void unlinkServerFor(CtrlWindow cw, boolean disconnectRunning) {
    this.clearServerFor(cw, false);
  }
  
  /**
     Clears the CtrlWindow reference of every entry that refers to the given one
     @param cw CtrlWindow to be cleared
  */
  public final synchronized void clearTerminal(CtrlWindow cw) {
    java.util.List[] r = this.lists;
	for (int i = 0; i < r.length; i++)
	{
	    java.util.List lst = r[i];
	    for (int j = 0; j < lst.size(); j++)
	    {
	    	TaskEntry e = (TaskEntry)lst.get(j);
	      if (e != null)
	      {
	        if (e.terminal == cw)
	        {
	          e.terminal = null;
	        }
	      }
	    }
	}
  }
  
  /**
     Clears the Session2 reference of every entry that refers to the given one
     @param s the Session2 profile
  */
  public final synchronized void clearProfile(Session2 s) {
    java.util.List[] r = this.lists;
	for (int i = 0; i < r.length; i++)
	{
	    java.util.List lst = r[i];
	    for (int j = 0; j < lst.size(); j++)
	    {
	    	TaskEntry e = (TaskEntry)lst.get(j);
	      if (e != null)
	      {
	        if (e.profile == s)
	        {
	          e.profile = null;
	        }
	      }
	    }
	}
  }

  /**
     Clears the VariableTable reference of every entry in the list matching the
     table's count that refers to the given table
     @param vt the VariableTable to be cleared
  */
  public final synchronized void clearSession(VariableTable vt) {
	  java.util.List entry;
	  if (vt.count == 3) {
		  entry = this.secondary;
	  } else {
		  entry = this.primary;
	  }
	  
	  for (int i = 0; i < entry.size(); i++) {
		  TaskEntry e = (TaskEntry)entry.get(i);
	      if (e != null) {
	        if (e.session == vt) {
	          e.session = null;
	        }
	      }
	  }
  }

  /**
     Clears the Command reference of every entry that refers to the given one
     @param cm the Command to be cleared
  */
  public final synchronized void clearServer(Command cm) {
    java.util.List[] r = this.lists;
	for (int i = 0; i < r.length; i++)
	{
	    java.util.List lst = r[i];
	    for (int j = 0; j < lst.size(); j++)
	    {
	    	TaskEntry s2 = (TaskEntry)lst.get(j);
	      if (s2 != null)
	      {
	        if (s2.server == cm)
	        {
	          s2.server = null;
	        }
	      }
	    }
	}
  }

  /**
     Check if the secondary list already holds an entry with the same profile and VariableTable
     @param s the Session2 profile
     @param vt the source VariableTable
     @return true, if already in queue
  */
  public final synchronized boolean hasEntry(Session2 s, VariableTable vt) {
      for (int i = 0; i < this.secondary.size(); i++) {
    	  TaskEntry entry = (TaskEntry)this.secondary.get(i);
	      if (entry != null) {
	        if (entry.profile == s && entry.session == vt) {
	          return true;  
	        }
	      }
	  }
    return false;
  }
}
