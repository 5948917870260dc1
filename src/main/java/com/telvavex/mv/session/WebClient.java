/*
 * Models one connected web client; the static sessions list holds all of them. getOrCreate finds a
 * client by port or creates one, and sendError, confirm and showMessage send tab-separated
 * commands through RequestDispatcher after sanitize turns CR and LF into tabs. close sets state to
 * 0, raises an alarm, forgets the user and map and detaches the kernel windows linked to the
 * client. expireInactive removes clients idle past their timeout, closing them and their session
 * connections.
 */
package com.telvavex.mv.session;

import com.telvavex.mv.gui.MapFrame;
import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.UserAccount;
import com.telvavex.mv.kernel.UserAuthManager;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.util.AddressUtils;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;


public class WebClient
{
    private static final Logger LOG = Logger.getLogger(WebClient.class);
    /**
     * All known clients; isRegistered, listUsers, getOrCreate and expireInactive scan it.
     */
    public static final Vector sessions = new Vector();

    public static  String defaultName = null;

    public  final String ip;
    public  int count;
    public  String command;
    public  String[] response;
    public  boolean enabled;
    public  int type;
    public  String label;
    public  String message;
    public  byte level;
    public  byte mask;
    /**
     * 0 means closed: close sets it, and sendCommand and listUsers skip clients in that state.
     */
    public  byte state;
    public  int x1 = -1;
    public  int x2 = -1;
    public  int x3 = -1;
    public  int x4 = -1;
    public  int x5 = -1;
    public  int x6 = -1;
    public  String title;
    public  String banner;
    public  String footer;
    public  long lastActive;
    public  long lastSeen;
    public  boolean busy;
    public  int flags;
    public  String agent;
    public  String name;
    public  final String kind;

    public  byte mode;
    public  boolean closing;
    public  String encoding;
    public  String lang;
    public  MapPage map;
    public  UserAccount user;
    public  CtrlWindow kernelClient;

    /**
     * getOrCreate matches clients on this port, and RequestDispatcher uses it as the main session
     * connection.
     */
    public  int port;
    public  int maxSessions;
    public final Vector wsessions;
    public int inactivityTimeout = 60;
    /** 1 once logged in to the licence server, with licenseUser */
    public int st;
    public String licenseUser;
    public String linkedId = "";
    /** last audit line for this client's auditlog window */
    public String lastLine;
    public boolean singleRow;

    public WebClient(String ipStr, String kind,int port)
    {
        this.label = null;
        this.title = "";
        this.banner = "banner.gif";
        this.footer = "";
        this.lang="";
        this.encoding="";
        this.wsessions = new Vector();
        this.type = 1;
        this.enabled = true;
        this.flags = 255;
        this.ip = ipStr;
        // type starts at 1 and is 0 for one product type; enterMap stores it as the user's level.
        if(MainMvConf.getProductType().equals("ITOUCH"))
        	this.type = 0;
        this.port = port;
        this.lastActive = System.currentTimeMillis() / 1000;
        this.kind = kind;
        // Kind s takes maxSessions from securePort, any other kind from listenPort.
        if (this.kind.equals("s"))
        {
            this.maxSessions = MainMvConf.securePort;
        }
        else
            this.maxSessions = MainMvConf.listenPort;
        if (LOG.isTraceEnabled())
            LOG.trace("Creating " + this);
    }

    /**
     * Rescans from index 0 after each window it closes until a full pass finds no window linked to
     * this client, skipping the context owner's window; closing is set only if a window was
     * closed.
     */
    public final void detachClients(boolean close, CtrlWindow except)
    {
        int retry = 1;
        while(retry != 0)
        {
            retry = 0;
            for (int h = 0; h <= MainMvConf.manager.lastIndex(); h++)
            {
                CtrlWindow c = (CtrlWindow) MainMvConf.manager.elementAt(h);
                if (c != null && c.linked == this && c != MainMvConf.context.owner)
                {
                    retry = 1;
                    c.ended = true;
                    c.view.closeWindowInternal(close);
                    closing = true;
                    break;
                }
            }
        } // while retry
        this.busy = false;
        this.kernelClient = null;
    }

    public final void close(boolean detachClients,boolean logout)
    {
        // Set first, so sendCommand refuses new commands while the windows are detached.
        this.state = 0;
        String logMsg;
        if( this.user != null){
            logMsg = "*** WEB Client session closed on " + this.ip + " by " + this.user.userName + " ***"; 
        }
        else {
        	  logMsg = "*** WEB Client session closed on " + this.ip + " ***"; 
        }
        if (logout == true)
            logMsg += " because of inactivity timeout";
        
        AlarmManager.raiseAlarm(null,logMsg,2,2,false,null,null,8,null,null);
        if (LOG.isTraceEnabled())
            LOG.trace(logMsg);
        this.user = null;
        detachClients(detachClients,null);
        this.map = null;

        if(MainMvConf.debug)
	        AlarmManager.raiseSimpleAlarm(null,0,"MPR="+this.port + ": WEBcloseApplet for " + this.ip + " :n_webclients=" + sessions.size() + ",n_wsessions=" + this.wsessions.size(),4,4);
        this.busy = false;
        this.kernelClient = null;
        ServiceRouter.postRemoveJob(this);
    }

    public final void sendError(String error)
    {
        StringBuffer sb = new StringBuffer(error.length());
        sanitize(error, sb);
        error = sb.toString();
        // Sent as error, tab, text, tab, CR LF, without waiting for a reply.
        RequestDispatcher.sendCommand(null, "error\t" + error + "\t\r\n", this, this.port, null,false);
    }

    public final boolean confirm(String text)
    {
        final String delim = "\t\r\n";
        StringBuffer sb = new StringBuffer(text.length());
        sanitize(text, sb);
        text = sb.toString();
        String query;
        int ret;
        query = "confirm\t" + text + delim;
        String[] rBuffer = new String[1];
        RequestDispatcher.sendCommand(null, query, this, this.port, rBuffer,true);
        String response = rBuffer[0];
        // The reply is cut where indexOfAnyChar finds the delimiter and must then be exactly OK.
        // When no reply arrives the slot keeps the placeholder sendCommand or logError wrote, so
        // the result is false.
        if((ret = AddressUtils.indexOfAnyChar(response, delim)) != -1) response = response.substring(0, ret);
        if(response.equals("OK"))
            return true;
        else
            return false;
    }

    /**
     * Returns false only when the map is unknown or, for a different map, no user is logged in; it
     * returns true even when entry is refused after sending an error.
     */
    public final boolean enterMap(String name)
    {
        MapPage map = MainMvConf.findMap(name);
        if(map == null) return false;
        if(this.map == map) return true;
        if(this.user == null) return false;
        // Entry is allowed when the user has no component list or the list holds the map.
        // Otherwise a client without a map is redirected to the user's description map or first
        // component, and one with a map gets an error.
        if(this.user.components == null || this.user.components.size() == 0 ||
              this.user.findComponent(map.name) != null)
            ;
        else
        {
            if(this.map == null)
            {
                map = this.user.findComponent(this.user.description);
                if(map == null) map = (MapPage) this.user.components.elementAt(0);
                name = map.name;
            }
            else
            {
                sendError(this.user.userName + " is not allowed to enter map:" + map.name + " !");
                return true;
            }
        }
        // Before switching, the current map is saved by name, the user's level and description
        // take the client type and new map name, and the password file is saved.
        if(this.map != null)
        {
            MapFrame.saveMapByName(this.map.name);
            if(this.user != null)
            {
                this.user.level = this.type;
                this.user.description = name;
                UserAuthManager.savePasswordFile();
            }
        }
        this.map = map;
        return true;
    }

    /**
     * output is sized to the input first and each CR or LF becomes a tab, so the only CR LF in a
     * command is its terminator; e.g. a CR LF b becomes a, tab, tab, b.
     */
    public static void sanitize(String input, StringBuffer output)
    {
        output.setLength(input.length());
        for(int i = 0; i < input.length(); ++i)
            if(input.charAt(i) == '\n' || input.charAt(i) == '\r')
                output.setCharAt(i, '\t');
            else
                output.setCharAt(i, input.charAt(i));
    }

    public final void showMessage(String text)
    {
        StringBuffer sb = new StringBuffer(text.length());
        sanitize(text, sb);
        text = sb.toString();
        String query;
        query = "message\t" + "Message" + "\t" + text + "\t\r\n";
        String[] rBuffer = new String[1];
        RequestDispatcher.sendCommand(null, query, this, this.port, rBuffer,false);
    }

    public static boolean isRegistered(WebClient wc)
    {
        // Identity check: only the same object counts as registered.
        for (WebClient w : (Vector<WebClient>) sessions)
        {
            if ( wc == w)
            	return true;
        }
        return false;
    }


    /**
     * Counts open clients logged in as the given user, compared by identity, and writes their IPs
     * into sb separated by commas; two matches give ip1,ip2 and return 2.
     */
    public static int listUsers(UserAccount user, StringBuffer sb)
    {
        int n = 0;
        sb.setLength(0);
        for (int h = 0; h < sessions.size(); h++)
        {
            WebClient wc = (WebClient) sessions.elementAt(h);
            if (wc != null && wc.state != 0)
            {
                if (wc.user == user)
                {
                    if (++n > 1) sb.append(",");
                    sb.append(wc.ip);
                }
            }
        }
        return n;
    }

    /**
     * Returns the first client on the given port; failing that, the last client with port 0;
     * failing that, a new client handed to ServiceRouter.postAddJob. address and type are only
     * used for a new client.
     */
    public static WebClient getOrCreate(String address, int port,String type)
    {
        WebClient wc = null;
        boolean found = false;
        for (WebClient wClient:(Vector<WebClient>)sessions)
        {
           if(wClient.port == 0) wc = wClient;
           found = wClient.port == port;
           if(found )
           {
               wc = wClient;
               break;
           }

        }
        if(found==false && wc == null)
        {
           wc = new WebClient(address, type,port);
           ServiceRouter.postAddJob(wc);
        }
        return wc;
    }


    /**
     * Timeout comes from the user's getInactivityTimeout, or is 180 seconds with no user; e.g. a
     * client without a user idle for 200 seconds is closed if still open, removed, and has its
     * session connections closed.
     */
    public static void expireInactive()
    {
         long now = System.currentTimeMillis()/1000;
         WebClient client;
         for(Iterator itr=sessions.iterator();itr.hasNext();)
         {
            int timeout;
            client = (WebClient)itr.next();
            if(client.user != null){
                timeout = client.user.getInactivityTimeout();
            }
            else{
            	timeout = 180;
            }
            if( now - client.lastActive > timeout ){
                if (client.state != 0)
                {
                	client.close(false,true);  
                }
                if(MainMvConf.debug == true){
                	AlarmManager.raiseSimpleAlarm(null,0,"Debug: deleting webclient mport=" + client.port + ",n_ses=" + client.wsessions.size() + ",ip=" + client.ip + ",n_webclients=" + sessions.size(),4,4);
                }
                itr.remove();
                if (LOG.isTraceEnabled())
                    LOG.trace("Closing web session due to inactivity timeout: " + client);
                client.closeSessions();
            }
          }
    }
    
    /**
     * Closes each session connection but leaves it in wsessions.
     */
    private void  closeSessions()
    {
      SessionConnection wsession;
      for (Object o : this.wsessions)
      {
           wsession = ( SessionConnection) o;
           wsession.close();
      }

    } 

    /**
     * Lists the client and its session connections.
     */
    @Override
    public String toString() 
    {
      StringBuilder sb = new StringBuilder();
      sb.append("WebClient (total=" +sessions.size() + ") - " + this.ip);
      SessionConnection wsession;
      for (Object o : this.wsessions)
      {
           wsession = ( SessionConnection) o;
           sb.append(" | " + wsession.toString());
      }
      
      return sb.toString();
  }

}
