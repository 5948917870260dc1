package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.MainMvConf;

/**
   This class is to resolve a remote host
*/
final class ResolveThread extends Thread {

    private NetTask task;

    /**
       Construct a ResolveThread object and start it
       @param task the task to resolve its host
     */
    public ResolveThread(NetTask task) {
	this.task = task;
	start();
    }

    /**
     * Resolves the host in place into the read variable's buffer, then finds the live task entry
     * again before reporting the result.
     */
    public final void run () {
		if (MainMvConf.shuttingDown) {
			return;
		}
	
		int result = ServiceRouter.resolveHost(task.readVar.data.getBuffer(), task.readVar.data.getBuffer(), task.flags - 1);
	
		int[] at = new int[1];
		at[0] = -1;
	
		// Looks the task up again because it may have been dropped while the resolve was running;
		// at[0] receives its index in the pending list.
		NetTask task2 = ServiceRouter.findEntry(null, null, null, at, 0, task);
		task = task2;
		if (task == null) {
			return;
		}
	
		if (task.owner != null && task.context != null && task.readVar != null) {
		    if (result == 0) {
				task.readVar.data.setText("Not Resolved!", (short) 4);
				// Count 2 marks failure and 3 marks success for the owning window.
				task.owner.count = 2;
		    } 
		    else {
				task.readVar.data.setText(task.readVar.data.getBuffer().toString(), (short) 4);
				task.owner.count = 3;
		    }
	    
			task.owner.view.gotoLine(task.context.lineNo);
		}
	
		// The index is checked against the list size because the list may have shrunk in the
		// meantime.
		if (at[0] < ServiceRouter.pending.size()) {
		    ServiceRouter.pending.remove(at[0]);
		}
		task = null;
    }
}
