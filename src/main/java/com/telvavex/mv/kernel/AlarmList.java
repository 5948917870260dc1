/*
 * Keeps the open CtrlWindow entries as a Vector and drives their timers, lookups, closing and
 * device release. tick walks each window once per call: it counts endCol down to resume a script
 * line, and it fires a timed dispatch on the window's descriptor when the interval divides the
 * global state counter. removeItem closes or destroys the children of a removed window. When the
 * window is not in this list, removeItem removes it from the PendingList in MainMvConf.holder
 * instead. The membership predicates all forward to hasItem.
 */
package com.telvavex.mv.kernel;

import java.util.Vector;

import com.telvavex.mv.gui.DialogFrame;

public final class AlarmList extends Vector {
  /** Names of the devices whose session was saved the first time (Pro runs) */
  public final Vector deviceList = new Vector(12, 10);

  public AlarmList() {
    super(12, 10);
  }
  
  public final void tick() {
	for(int i = 0; i <= this.size() - 1; i++) {
      CtrlWindow ctrl = null;
      ctrl = (CtrlWindow)this.elementAt(i);
      if(ctrl == null || ctrl == MainMvConf.auxWindow)
        continue;
      Describer dsc = ctrl.description;
      if(dsc == null)
        continue;
      if(ctrl.endCol > 0) {
        ctrl.endCol--;
        // When the countdown reaches zero, the view resumes at the line after the waiting command.
        // ownerTable is then cleared, so the jump happens only once.
        if(ctrl.endCol == 0 && ctrl.ownerTable != null) {
          ctrl.view.gotoLine(ctrl.ownerTable.lineNo + 1);
          ctrl.ownerTable = null;
        }
      }
      if(ctrl.frame != null) {
        int w = dsc.getFirstIndex();
        if(w != 0) {
          // The interval comes from descSize. When that is zero and the descriptor's extra value
          // is also zero, it falls back to the session interval of the window's device.
          int timeout = ctrl.descSize;
          if(timeout == 0 && dsc.getExtra() == 0 && ctrl.context != null)
            timeout = ctrl.context.session.getInterval();
          // Example: with timeout 5, a state of 10 fires (10 % 5 == 0) and a state of 12 does not.
          // A set modal flag fires regardless of the counter.
          if(timeout > 0 && (ctrl.modal || timeout != 0 && MainMvConf.context.state % timeout == 0)) {
            if(ctrl.modal)
              ctrl.modal = false;
			// A positive state defers the event: state is reset and modal is set, so the next tick
			// fires unconditionally.
			if(ctrl.state > 0) {
              ctrl.state = 0;
              ctrl.modal = true;
              continue;
            }
            // flags is saved and restored around the dispatch, so whatever the dispatch writes to
            // it is discarded.
            int heap = ctrl.flags;
            dsc.dispatch(ctrl, -3, 0, w);
            ctrl.flags = heap;
          }
        }
      }
    }
  }

  public final void removeItem(CtrlWindow item) {
	boolean removalDone = false;
    for(int i = 0; i <= this.size() - 1; i++) {
      CtrlWindow ctrl = (CtrlWindow)this.elementAt(i);
      if(ctrl == null)
        continue;
      if(ctrl == item) {
        removalDone = true;
        // The index is decremented so that the element shifted into slot i is not skipped.
        remove(i--);
        continue;
      }
      // Children of the removed window are cleaned up. A framed child is closed unless it is
      // linked or uses the owner's frame. A child without a frame has its view destroyed.
      if(ctrl.parent == item) {
        if(ctrl.frame != null) {
          if(ctrl.linked == null && ctrl.frame != MainMvConf.context.owner.frame) {
            ((DialogFrame)ctrl.frame).close();
            ctrl.frame = null;
          }
        } else {
          ctrl.view.destroy();
        }
      }
    }

    PendingList holder = MainMvConf.holder;
    // The item is removed from the pending holder only if it was not found in this list.
    if(!removalDone && holder != null)
      holder.remove(item);
  }

  /**
   * Returns the first window in list order whose descriptor name equals name, ignoring case, and
   * skips auxWindow. A null context matches windows of any device. name must be non-null.
   */
  public final CtrlWindow findItem(String name, Device2 context) {
	String tmp = name;
    CtrlWindow ctrl = null;
    for(int i = 0; i <= this.size() - 1; i++) {
      ctrl = (CtrlWindow)this.elementAt(i);
      if(ctrl == MainMvConf.auxWindow || ctrl == null)
        continue;
      if(ctrl.context != context && context != null)
        continue;
      Describer dsc = ctrl.description;
      if(dsc != null && tmp.equalsIgnoreCase(dsc.getName()))
        return ctrl;
    }

    return null;
  }

  /**
   * Tells whether a window just built ran its descriptor (the constructor runs it): false when it
   * has none.
   */
  public final boolean dispatch(CtrlWindow item) {
    return item != null && item.description != null;
  }

  /**
   * Brings the window with this name to the front; false when there is none.
   */
  public final boolean activate(String name) {
    CtrlWindow item;
    if((item = findItem(name, null)) == null)
      return false;
    item.view.bringToFront();
    return true;
  }

  /** Same as hasItem, under the names the callers use. */
  public final boolean isManaged(CtrlWindow item) { return hasItem(item); }

  public final boolean isTracked(CtrlWindow item) { return hasItem(item); }

  public final boolean hasWindow(CtrlWindow item) { return hasItem(item); }

  public final boolean isOpen(CtrlWindow item) { return hasItem(item); }

  public final boolean isActive(CtrlWindow item) { return hasItem(item); }

  public final boolean isRegistered(CtrlWindow item) { return hasItem(item); }

  public final boolean hasContext(CtrlWindow item) { return hasItem(item); }

  public final boolean containsWindow(CtrlWindow item) { return hasItem(item); }

  /**
   * Returns false for null.
   */
  public final boolean hasItem(CtrlWindow item) {
	if(item != null && this.contains(item))
      return true;
    return false;
  }

  /**
   * Closes every window whose dialogName matches, ignoring case, not only the first. Returns true
   * if at least one was closed.
   */
  public final boolean stopByName(String name) {
	String tmp = name;
    boolean done = false;
    for(int i = 0; i <= this.size() - 1; i++) {
      CtrlWindow ctrl = null;
      ctrl = (CtrlWindow)this.elementAt(i);
      if(ctrl == null || ctrl.dialogName == null)
        continue;
      if(tmp.equalsIgnoreCase(ctrl.dialogName)) {
        ctrl.view.closeWindow();
        done = true;
      }
    }
    return done;
  }

  /**
   * Returns -1 for an empty list.
   */
  public final int lastIndex() {
	return size() - 1;
  }
  
  /**
   * Windows bound to context that have a dialog model on the owner's document, or that have a
   * dialogView, are detached by nulling their context. The others with a descriptor get status
   * text "0". Windows matching neither case are left unchanged.
   */
  public final void releaseDevice(Device2 context) {
	for(int i = 0; i <= this.size() - 1; i++) {
      CtrlWindow ctrl = (CtrlWindow)this.elementAt(i);
      if(ctrl == null || ctrl.context != context)
        continue;
      if(ctrl.dialogModel != null && ctrl.dialogModel.document == MainMvConf.context.owner || ctrl.dialogView != null)
        ctrl.context = null;
      else if(ctrl.description != null)
        ctrl.setStatusText("0");
    }
  }
}
