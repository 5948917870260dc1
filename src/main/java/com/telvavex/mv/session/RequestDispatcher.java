/*
 * Sends text commands to a web client over one of its session connections, optionally waiting for
 * a reply. sendCommand checks that the client is registered and open, records the command on it
 * and passes a PendingRequest to transmit. transmit writes on the connection for the requested
 * port, falling back to the client's own port, and reads the reply into response[0]. A failed send
 * marks the client closing and detaches its windows; a successful one refreshes a last-seen time.
 */
package com.telvavex.mv.session;

import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.logging.ServiceRouter;

import java.io.IOException;

import org.apache.log4j.Logger;

public class RequestDispatcher
{
    static final Logger LOG = Logger.getLogger(RequestDispatcher.class);
    public static int  version            = 1;

    /**
     * Returns 0 on success and 1 when the client is unregistered, closing or in state 0, or when
     * the send fails.
     */
    public static  int sendCommand(CtrlWindow ctrlwin, String command, WebClient wc, int port,
                                   String response[], boolean waitForOneResponse )
    {
    	if(response != null){
        response[0] = "no response yet..."; 
    	}
        if(WebClient.isRegistered(wc)==false){
        	return 1;
        }
       if( wc.closing == true || wc.state==0)
        	return 1;
        wc.count = port;
        wc.command = command;
        wc.response = response;
        PendingRequest pr = new PendingRequest(ctrlwin, wc, waitForOneResponse, port, command, response,10,0);
        int ret;
        if ((ret = transmit(pr)) != 0)
        {
            if (wc.state != 0)
            {
                // A failing command that starts with shutDownWindow leaves the client open.
                if (!command.startsWith("shutDownWindow") )
                {
                    wc.closing = true;
                    wc.detachClients(false,null);
                }
            }
        }  
        else
        {
            // Traffic on the main port refreshes the client's lastSeen, traffic on other ports the
            // window's timestamp, both in seconds.
            if (port == wc.port)
                wc.lastSeen = System.currentTimeMillis() / 1000;
            else if (ctrlwin != null)
                ctrlwin.timestamp = System.currentTimeMillis() / 1000;
        }
        return ret;
    }

      
    private static void logError(PendingRequest pr, CtrlWindow cc)
    {
        String dname = "NO NAME";
        if (pr.waitForReply && pr.response != null)
        {
            pr.response[0] = "error...";
        }
        if (cc != null && cc.dialogName != null)
            dname = cc.dialogName + ",port=" + cc.linkedId;
        int len = pr.command.length();
        // Only the first 48 characters of the command are logged.
        if (len > 48) len = 48;
        String ws = pr.command.substring(0, len);
        if (MainMvConf.debug == true)
            ServiceRouter.postMessage("port=" + pr.port + ",Client connection/request error for " + dname + " com=" + ws, 1);
        LOG.warn("port=" + pr.port + ",Client connection/request error for " + dname + " com=" + ws);
    }


    private static int transmit(PendingRequest pr)
    {
        if(MainMvConf.shuttingDown)  return 1;
        byte buffer[] = null;
        int ret = 0, maxlen = 1000, offset = 0;
        WebClient wc = pr.session;
        CtrlWindow cc = pr.client;
        SessionConnection wsession;
        if ((wsession = findSession(wc, pr.port)) == null)
        {
            wsession = findSession(wc, wc.port);
        }
        if (wsession == null)
        {
            logError(pr, cc);
            return 1;
        }
        try
        {
            wsession.socket.setTimeout(pr.timeout * 1000);
            wsession.output.write(pr.command.getBytes());
            wsession.output.flush();
            if (pr.waitForReply)
            {
                buffer = new byte[maxlen];
                pr.response[0] = "";
                int l;
                // Reads up to 1000 bytes per call and repeats while a read yields 2 bytes or
                // fewer; only the last read is kept, and end of stream returns 0 with what was
                // kept so far.
                do
                {
                    l = wsession.input.read(buffer);
                    if (l == -1) return ret;
                    pr.response[0] = new String(buffer, 0, l);
                } while (l <= 2);
            }
        }
        catch (IOException ioe)
        {
            logError(pr, cc);
            ret = 1;
        }
        return ret;
    }


    public static SessionConnection  findSession(WebClient wc, int port)
    {
        for (int i = 0; i < wc.wsessions.size(); i++)
        {
            SessionConnection  wsession = ( SessionConnection )wc.wsessions.elementAt(i);
            // The first connection owned by this client on this port wins.
            if (wc == wsession.owner && port == wsession.port)
                return wsession;
        }
        return null;
    }

}
