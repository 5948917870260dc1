/*
 * Bundles one command for a web client: its text, the session connection port, whether to wait for
 * a reply, the one-slot reply array and the originating window.
 */
package com.telvavex.mv.session;

import com.telvavex.mv.kernel.CtrlWindow;

public final class PendingRequest
{
    public  int port;
    public     String command;
    public String[] response;
    public  WebClient   session;
    public  boolean      waitForReply;
    public  int         timeout;
     public CtrlWindow  	client;
     
    public PendingRequest(CtrlWindow cc, WebClient session, boolean reply, int port,
                          String command, String[] response, int timeout, int flags)
    {
        this.client = cc;
        this.session = session;
        this.waitForReply = reply;
        this.port = port;
        // A port of 0 means the client's own port.
        if (this.port==0) this.port = this.session.port;
        this.command = command;
        this.response = response;
        this.timeout = 10;
    }


}
