package com.telvavex.mv.kernel;

import java.util.Vector;

/**
 * Holds CtrlWindow entries outside the manager list; AlarmList.removeItem falls back to removing
 * from here.
 */
public final class PendingList extends Vector {

  public PendingList() {
    super(12, 10);
  }
  
  public final boolean holds(CtrlWindow item) {
	if(item != null && this.contains(item))
      return true;
    return false;
  }
}
