package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Variable;

/**
 * Task to perform local ping function
 */
final class PingThread extends Thread {
    private Command server;
    private CtrlWindow terminal;
    private Variable link;
    private int timeout;

    public PingThread(Command server, CtrlWindow terminal, Variable link, int timeout) {
        this.server = server;
        this.terminal = terminal;
        this.link = link;
        this.timeout = timeout;
        start();
    }

    /**
     * Pings the address held in the link variable, sets the terminal's count to 2 on failure or 3
     * on success, and resumes the script at the command's line: run again, the command gives the
     * result (count - 2) instead of pinging again.
     */
    public final void run() {
        boolean success = ServiceRouter.ping(link.data.getText(), timeout);
        if (!success) {
            // On failure the address text is replaced by the error message.
            link.data.setText("No Response to Ping!", (short) 4);
            terminal.count = 2;
        } else {
            terminal.count = 3;
        }
        terminal.view.gotoLine(server.lineNo);
    }
}
