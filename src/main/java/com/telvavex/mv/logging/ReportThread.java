package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.MainMvConf;

/**
   Thread that sends one UDP request for a NetTask and writes the reply
   to the task's write variable
*/
final class ReportThread extends Thread {
    private NetTask task;

    /**
       Construct a ReportThread object and start it
       @param task the task to send out UDP request and get response from
    */
    public ReportThread(NetTask task) {
        this.task = task;
        start();
    }

    /**
       Sends the request, stores the reply (or "ERROR") and lets the owner
       continue at the next line, then drops the task entry
    */
    public final void run() {
        String buffer = null;

        if (MainMvConf.shuttingDown)
        return;

        buffer = ServiceRouter.sendUdp(task.host, task.blockSize, task.readVar.data.getContent(),
                                   task.readVar.data.getType(), task.port, task.timeout);

        int[] at = new int[1];
        at[0] = -1;
        // Looks the task up again because it may have been removed while waiting for the reply.
        task = ServiceRouter.findEntry(null, null, null, at, 0, task);

        if (task == null) {
	    return;
        }
        if (buffer == null) {
	    buffer = "ERROR";
	}
        if (task.owner != null && task.context != null) {
	    // A port of 0 means the reply is not written to the variable.
	    if (task.writeVar != null && task.port != 0)  {
	        task.writeVar.data.setText(buffer, (short)4);
	    }
	    // Resumes the script on the line after the command.
	    task.owner.view.gotoLine(task.context.lineNo + 1);
        }
        ServiceRouter.postDropEntry(task);
    }
}
