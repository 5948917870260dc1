/*
 * A Vector of held CtrlWindows that AlarmList.removeItem and AlarmSender consult. Every membership
 * predicate forwards to holds, which returns false for null.
 */
package com.telvavex.mv.kernel;

import java.util.Vector;

public final class PendingList extends Vector {

  public PendingList() {
    super(12, 10);
  }
  
  /** Same as holds, under the names the callers use. */
  public final boolean holdsWindow(CtrlWindow item) { return holds(item); }

  public final boolean isActive(CtrlWindow item) { return holds(item); }

  public final boolean isHeld(CtrlWindow item) { return holds(item); }

  public final boolean holdsContext(CtrlWindow item) { return holds(item); }

  public final boolean hasWindow(CtrlWindow item) { return holds(item); }

  public final boolean containsWindow(CtrlWindow item) { return holds(item); }

  public final boolean holds(CtrlWindow item) {
	if(item != null && this.contains(item))
      return true;
    return false;
  }
}
