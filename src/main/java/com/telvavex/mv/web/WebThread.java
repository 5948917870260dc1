/*
 * Serves one HTTP connection of a browser-based remote console. It first turns away hosts that are
 * not allowed, then reads the headers and branches on the request line: a stop signal from the NMS
 * host, a channel handoff, an applet command, POST form handling (login, polling interval, device
 * search, license registration, XML) or GET handling (images, framesets, console pages, files).
 * Pages are built in an HtmlPageWriter, drained chunk by chunk into the buffered socket stream,
 * and then the socket is closed. processGet maps a path into the data directory and sendFile
 * writes it, while login authenticates and switches the WebClient to the logged-in state.
 */
package com.telvavex.mv.web;

import com.text.format.Formatter;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.session.WebClient;
import com.telvavex.mv.session.HtmlPageWriter;
import com.telvavex.mv.session.RequestDispatcher;
import com.telvavex.mv.gui.PictureView;
import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.gui.CellTable;
import com.telvavex.mv.gui.TreeView;
import com.telvavex.mv.gui.SqlManager;
import com.telvavex.mv.gui.ButtonImage;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.ResourceModule;
import com.telvavex.mv.gui.ControlCommands;
import com.telvavex.mv.gui.ImageResource;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.UserAccount;
import com.telvavex.mv.kernel.UserAuthManager;
import com.telvavex.mv.kernel.DeviceDesc;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.util.AddressUtils;

import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Vector;

/**
 * Serves one connection of the WWW remote console.
 */
 final class WebThread extends  Thread {

  /**
   * The accepted connection; run reads the request from it and writes the reply to it, and
   * closeConnection and sendResponse close it.
   */
  private final WebSocketWrapper mySocket;
  
  /**
   * Constructor taking socket as a parameter.
   * @param so WebSocketWrapper
   */
  public WebThread( WebSocketWrapper so )
  {
    // Only stores the socket; all request handling happens in run after the thread is started.
    mySocket=so;
  }
  
  /**
   * Main thread method.
   */
  @Override
  public final void  run()
  { 
	  // One-slot out-parameter: each readChunk call leaves the next piece of page text in sb[0].
	  final String []sb = new String[1];
	  // Holds the current page writer in a one-slot array so HtmlPageWriter.handleCommand can hand
	  // one back; whatever is left in it when the try falls through is disposed by
	  // closeConnection.
	  final HtmlPageWriter pw0[] = new HtmlPageWriter[1];
	  pw0[0]=null;
	  // set to the frame page when the client has to be served with the applet frameset
	  String sess=null;
	  // Shown on the login form when no login was tried in this request; a login attempt replaces
	  // it with the authentication message.
	  String errmsg="Problem (timeout?). Login again";
      String defHtml =
    		  "<html><head><title>%s WWW Remote Console Server</title> %s </head>\r\n" +
	    		"<meta HTTP-EQUIV=\"REFRESH\"\n      CONTENT=\"%d;URL=http%s://%s:%d/MPR=%d:/autorefresh\">" +
	    		"<body BGCOLOR=\"#c0c0c0\">\r\n" + 
    		  "<h2><center>%s WWW Remote Console,  Server IP=%s</center></h2><p>\r\n"+			  
    		  "<SCRIPT LANGUAGE=\"JavaScript\" TYPE=\"text/javascript\">\n" +
    		  " winStats='toolbar=no,menubar=no,scrollbars=no,location=yes," +
    		  "directories=no,status=no,copyhistory=no,resizable=no,width=500," +
    		  "height=150,left=10000,top=10000'\n" 
    		  + " myWindow = window.open(\"http%s://%s:%d/MPR=%d:/myapplet.htm\"," +
    		  "\"notclose\", winStats);\n" +
    		  " myWindow.blur();\n window.moveTo(0,0);\n  " +
    				  "window.resizeTo(screen.width,screen.height);\n " +
    		  "</SCRIPT>\n";     
      // Page head used by both the POST and GET renders; its eleven placeholders are filled in
      // order: app name, base tag, refresh seconds, the text after "http", host, server port,
      // client port, banner image source, app name, client address text and footer.
      String defHtml1 = "<html><head><title>%s WWW Remote Console Server</title> %s \r\n" +
    		    "<style>"+
                " .skin0{ position:absolute; width:250px; border:2px solid black; background-color:menu;"+
                "\r\nfont-family:Verdana; line-height:15px; cursor:default; font-size:11px; z-index:100; visibility:hidden;}\r\n"+
                ".menuitems{ padding-left:10px; padding-right:10px; } "+
            "</style> \r\n"+
            "<STYLE TYPE=\"text/css\">#menu1 { display : block }" +
                "#menu2 { display : block }" +
                "#menu3 { display : block }" +
                "A:link {color:black; text-decoration:none}"+
                "A:hover {color:blue; text-decoration:underline}</STYLE>" +
            "</head>\r\n<meta HTTP-EQUIV=\"REFRESH\"\n      CONTENT=\"%d;URL=http%s://%s:%d/MPR=%d:/autorefresh\">" +
            "<body BGCOLOR=\"#c0c0c0\">\r\n"+
            "<h3><center> <img src=\"%s\" border=2>  </center></h3><p>\r\n"+ 
            "<h3><center>%s WWW Remote Console,  Server IP=%s %s</center></h3><p>\r\n";
      if(Log.LOG.isTraceEnabled())
      	 Log.LOG.trace("Running HTTPServerThread on " + mySocket );
      try
	  {
		  // Buffered, so nothing reaches the browser until flush or close; every reply path ends
		  // with one of them.
		  final BufferedOutputStream os=new BufferedOutputStream(mySocket.getOutputStream());
		// ========= check that host is allowed to connect =======================
		  final String host_ip=mySocket.getRemoteAddress().getHostAddress();
		  // The NMS host's own address is always admitted; any other address must pass
		  // WebStartSetup.isLoginAllowed, or it gets a bare 403 and the socket is closed before
		  // any header is read.
		  if(!host_ip.equals(MainMvConf.nmsAddress) && !WebStartSetup.isLoginAllowed(host_ip))
		  {
		      	int errorCode=403;
		      	if(Log.LOG.isTraceEnabled())
		      		Log.LOG.trace("Sending " + errorCode + " to " + mySocket);
			    try
			    {
					// Status line, content type and the blank line only; the 403 reply has no
					// body.
					String response = "HTTP/1.0 " + errorCode + " No can do\r\n";
			 	    os.write(response.getBytes());
				    response = "Content-Type: text/html\r\n\r\n";
			        os.write(response.getBytes());
				    os.flush();
				    os.close();
			    } catch(IOException e)
			    {
			        // oh well.. 
			    }
			    try 
				{
					// Closed on its own because closing os above may have failed and been
					// swallowed.
					mySocket.close();
				} catch(IOException e)
				{
					Log.LOG.warn("IOException occurred when closing 403 error socket.", e);				
				}
		      	return;		    	
		  }
		// ===================================================================================
      final HeaderReader headerStream=new HeaderReader(mySocket.getInputStream() );
      // Element 0 is the request line as HeaderReader keeps it; an empty list leaves firstLine
      // empty, which matches none of the prefix tests below.
      final LineList lineList = headerStream.readHeaders();
      
      String firstLine = "";
      if (lineList.lines.size() > 0)
      {
          firstLine = (String)lineList.lines.elementAt(0);
      }
      // ============ Stop the service from remote ===========================
	  //	http://<server_address>:<web_port>/stopservice
      if(host_ip.equals(MainMvConf.nmsAddress) && firstLine.startsWith("stopservice"))
      {
      	   // The reply is written and the socket closed before shutdown so the caller receives it.
      	   // After that, services stop, maps are saved, an alarm is logged, the window is
      	   // disposed, SQL stops and the JVM exits.
      	   try{
       		   if(Log.LOG.isInfoEnabled())
       		       Log.LOG.info("Received Signal to stop " + MainMvConf.appName + " Service" );
       		   os.write(new String("ok, WILL DO!").getBytes());
       		   os.flush();
       		   mySocket.close();
       		   MainMvConf.stopServices();
       		   MainMvConf.mainWindow.saveAllMaps();
       		   AlarmManager.logAlarmWithSeverity("*** " + MainMvConf.appName + " ends ***", 8, 2);
		       MainMvConf.mainWindow.setVisible(false);
		       MainMvConf.mainWindow.dispose();
		       SqlManager.stopSql();
		       Log.LOG.info("Exiting...");

	           // System.exit does not return, so no later code runs for a stop request.
	           System.exit(0); 
       	   }catch(IOException e)
           {
       		   Log.LOG.warn("Exception exiting and closing " + mySocket,e);
       		   // The JVM exits even when the reply could not be written.
       		   System.exit(0); 
           }
      }
      // ============= end stop service =================================        
      final String firstLine0[]=new String[1];
      // Passed as a one-slot array so parseRequest can rewrite the request line; the rewritten
      // line is read back right after the call.
      firstLine0[0]=firstLine;
      // A request starting "MPR=" that contains ":@" is handed whole to handleChannelRequest,
      // which gets the socket and stream; this thread returns without closing either.
      if(firstLine.startsWith("MPR=") && firstLine.indexOf(":@")!=-1)
      {
      	  WebStartSetup.handleChannelRequest(mySocket,os,headerStream,firstLine,mySocket.getRemoteAddress().getHostAddress(),ServerThread.secure);
      	  return;
      }
      // Builds the client record for this request; the server port is passed in both of the
      // parameters that take one.
      final WebClient client0 = WebStartSetup.parseRequest(firstLine0,ServerThread.port,mySocket.getRemoteAddress().getHostAddress(),
    		  ServerThread.scheme,ServerThread.port);
      firstLine=firstLine0[0];
      if(client0.lang.equals(""))
      {
		  // use with longer long socket <address>/label
	      final String host=mySocket.getLocalAddress().getHostAddress();
	      if(!host.equals("0.0.0.0"))
	    	  client0.lang=host;
		  else {
			  if(client0.label!=null && client0.label.indexOf(':')!=-1) //use  with short server:port socket <address>:<port>/label					
				  client0.lang = client0.label;	// if address was used for <socket>/label					
			  else
				  client0.lang = MainMvConf.nmsAddress;
	      }
      }
      // Any value containing ':' is wrapped in brackets so it can stand as the host in URLs, e.g.
      // "fe80::1" becomes "[fe80::1]".
      if(client0.lang.indexOf(':')!=-1)
         client0.name = "[" + client0.lang + "]";
      else    
         client0.name = client0.lang;
      // "/COM=" marks an applet command. comid also keeps the request-line branch below from
      // running for such requests, so a command that is not handled gets no reply, and its socket
      // is closed when run ends.
      final int comid = firstLine.indexOf("/COM=");	    
      if(comid!=-1)
      {
          // this is the case of applet-initiated command
          final String cmd=firstLine.substring(comid);
          pw0[0] = null;
          // On true, handleCommand has left a writer in pw0[0]; its chunks are streamed out and
          // the stream closed. On false nothing is written here.
          final boolean handled = HtmlPageWriter.handleCommand(cmd, client0,pw0);
	      if ( handled )
	      {
	          pw0[0].buffer.equals("BAD\t\r\n");
	          // readChunk returns 0 once the writer is drained.
	          while( pw0[0].readChunk(sb) != 0 )
	          {
	              os.write( sb[0].getBytes());
	          }
	          pw0[0].dispose();
	          pw0[0]=null;
	          if(Log.LOG.isTraceEnabled())
	        	  Log.LOG.trace("Closing stream on " + mySocket);
	          os.flush();
	          os.close();
	      }
      }
      // One-slot out-parameters: splitRequestLine puts the method in aa[0] and the request URI in
      // ruri[0].
      final String aa[]=new String[1];
      final String ruri[]=new String[1];
      String loginMessage = null;
	  if(WebStartSetup.splitRequestLine(firstLine,aa,ruri) && comid==-1)
	  {
		// Methods other than GET, HEAD and POST fall through without any reply; the socket is then
		// closed at the end of run.
		if(!aa[0].equalsIgnoreCase("GET") && !aa[0].equalsIgnoreCase("HEAD"))
	    {
		  if(aa[0].equalsIgnoreCase("POST"))
		  {
			// Activity time is kept in whole seconds.
			client0.lastActive = System.currentTimeMillis() / 1000;
			boolean lookForDevice = false;
			// Bodies are read into this fixed buffer, so at most 100000 bytes of any POST body are
			// seen.
			final byte ibuf[] = new byte[100000];
			boolean isXml = false;
			// A POST to /RPC2 is handled as XML whatever its content type says.
			if(ruri[0].equalsIgnoreCase("/RPC2"))
				isXml = true;
			int loop_count = 0;
			int contentLength = -1;
	        // Starts at index 1 to skip the request line and stops at the first blank header line.
	        while( ++loop_count < lineList.lines.size() )
	        {
	        	final String header = (String) lineList.lines.elementAt(loop_count);
	        	final String ctype1 = "Content-Type: text/xml";
	        	final String ctype2 = "Content-Type:text/xml";
	        	final String ctype3 = "Content-Type:  text/xml";
	        	final String clen = "Content-Length:";
	        	// Case-insensitive prefix test; the number is parsed starting right after the
	        	// colon.
	        	if(header.regionMatches(true, 0, clen, 0, clen.length()))
	        		contentLength = (int) AddressUtils.parseNumberAt(header, (int[]) null, clen.length());
	        	// Three spacing variants of the XML content type are accepted, each matched
	        	// case-insensitively as a prefix.
	        	if(header.regionMatches(true, 0, ctype1, 0, ctype1.length())
	        			|| header.regionMatches(true, 0, ctype2, 0, ctype2.length())
	        			|| header.regionMatches(true, 0, ctype3, 0, ctype3.length()))
	        		isXml = true;
	        	// Every header is also offered to parseHostHeader, which may update the client
	        	// from it.
	        	WebStartSetup.parseHostHeader(client0, header);
	        	if( header.equals("\r\n") )
	                break;
	        }
	        // Host part for the URLs written below; a label, when present, wins over the bracketed
	        // name.
	        String serv_nam=client0.name;
	        if(client0.label!=null)
	        	serv_nam = client0.label;
	        if(isXml)
	        {
	        	// Any writer still held is released before a new one is made, so no writer is left
	        	// undisposed.
	        	if(pw0[0] != null)
	        	{
	        		pw0[0].dispose();
	        		pw0[0] = null;
	        	}
	        	pw0[0] = new HtmlPageWriter(client0);
	        	// The XML body is appended to the new writer's buffer; showXmlSnmpDialog then
	        	// builds the reply from it, and sendResponse sends it and closes the connection.
	        	final int len = readBody(headerStream, ibuf, contentLength);
	        	if(len != -1)
	        		pw0[0].buffer = pw0[0].buffer + new String(ibuf, 0, len);
	        	pw0[0].showXmlSnmpDialog();
	        	if(Log.LOG.isTraceEnabled())
	        		Log.LOG.trace("Send XML on " + mySocket);
	        	sendResponse(pw0[0], os);
	        	return;
	        }
	        final int len = readBody(headerStream, ibuf, contentLength);
	        final String postData;
	        if(len == -1)
	        	postData = "";
	        else
	        	postData = new String(ibuf, 0, len);
	        int refresh = 0;
	        // Form handling applies only to URIs without these extensions; URIs that have one are
	        // served by processGet further down, with the body as query data.
	        if(ruri[0].indexOf(".php")==-1 && ruri[0].indexOf(".htm")==-1 && ruri[0].indexOf(".txt")==-1
	        		&& ruri[0].indexOf(".pdf")==-1)
	        {
	        	// Descriptor posts go to handleDescriptor. A refresh of 1000000 seconds keeps the
	        	// reply page from reloading, and a writer whose descriptor was rejected is
	        	// dropped.
	        	final int descPos = postData.indexOf("descriptor");
	        	if(descPos != -1)
	        	{
	        		if(pw0[0] != null)
	        			pw0[0].dispose();
	        		pw0[0] = new HtmlPageWriter(client0);
	        		refresh = 1000000;
	        		if(!pw0[0].handleDescriptor(postData))
	        		{
	        			pw0[0].dispose();
	        			pw0[0] = null;
	        		}
	        	}
	        	else
	        	{
	        		int pos;
	        		// "web_poll_int=" is 13 characters, hence pos + 13; "web_poll_int=30" sets
	        		// both the inactivity timeout and the page refresh to 30.
	        		if((pos = postData.indexOf("web_poll_int=")) != -1)
	        		{
	        			client0.inactivityTimeout = (int) AddressUtils.parseNumberAt(postData, (int[]) null, pos + 13);
	        			refresh = client0.inactivityTimeout;
	        		}
	        		else if((pos = postData.indexOf("loc_dev_name=")) != -1)
	        		{
	        			final int end = AddressUtils.indexOfAny(postData, " &\r\n\t", pos + 13);
	        			if(end != -1)
	        				client0.encoding = postData.substring(pos + 13, end);
	        			else
	        				client0.encoding = postData.substring(pos + 13);
	        			client0.encoding = AddressUtils.replaceAll(client0.encoding, "%3A", ":");
	        			lookForDevice = true;
	        			ControlCommands.remoteCommand("-", "-", "@extdir\\findweb", "-", client0, null);
	        			refresh = 2;
	        		}
	        		else if(client0.st != 0 && postData.indexOf("&IPAddress=") != -1)
	        		{
	        			// License registration is only accepted once a license login has set st.
	        			// The reporting host is registered with echoLog switched off and then
	        			// restored, and a dated record in fixed-width columns is posted.
	        			final String ipAddress = HtmlPageWriter.getFormParam(postData, "IPAddress");
	        			final String version = HtmlPageWriter.getFormParam(postData, "Version");
	        			final String entPro = HtmlPageWriter.getFormParam(postData, "EntPro");
	        			final String customer = URLDecoder.decode(HtmlPageWriter.getFormParam(postData, "Customer"), "UTF-8");
	        			final boolean echo = MainMvConf.echoLog;
	        			MainMvConf.echoLog = false;
	        			MainMvConf.registerHost(ipAddress);
	        			MainMvConf.echoLog = echo;
	        			final String date = MainMvConf.formatDate((Date) null);
	        			final Vector<Object> rec = new Vector<Object>(6, 1);
	        			rec.add(date);
	        			rec.add(version);
	        			rec.add(entPro);
	        			rec.add(client0.licenseUser);
	        			rec.add(ipAddress);
	        			rec.add(customer);
	        			// Fields are written in order: date, version, EntPro, license user,
	        			// address and the decoded customer name.
	        			final String line = Formatter.format("%s %-6s %-10s %-10s %-20s %s \n", rec);
	        			ServiceRouter.postRecord(new String(line));
	        			refresh = 1000000;
	        		}
	        		else if(postData.indexOf("&password=") != -1)
	        		{
	        			// Absent fields get fixed fallback strings so the URL decoding below never
	        			// receives null.
	        			String password = HtmlPageWriter.getFormParam(postData, "password");
	        			if(password == null)
	        				password = "somestart11";
	        			String username = HtmlPageWriter.getFormParam(postData, "username");
	        			if(username == null)
	        				username = "somestart12";
	        			String purpose = HtmlPageWriter.getFormParam(postData, "purpose");
	        			if(purpose == null)
	        				purpose = "no purpose stated";
	        			final String user = URLDecoder.decode(username, "UTF-8");
	        			final String pass = URLDecoder.decode(password, "UTF-8");
	        			// License credentials are tried first; they set st, which allows
	        			// registration posts on later requests, and they do not open a console
	        			// session.
	        			if(WebStartSetup.isLicenseLogin(user, pass))
	        			{
	        				refresh = 1000000;
	        				client0.st = 1;
	        				client0.licenseUser = user;
	        			}
	        			else
	        			{
	        				final StringBuffer authInfo = new StringBuffer("");
	        				// login writes any failure text into authInfo, so success needs both
	        				// an account and an empty message; that message becomes the text shown
	        				// on the login form.
	        				final UserAccount account = login(pass, user, client0, authInfo, purpose);
	        				errmsg = authInfo.toString();
	        				if(account != null && errmsg.equals(""))
	        				{
	        					refresh = client0.inactivityTimeout;
	        					// Client flags 1 selects the frameset reply. If the account also
	        					// has the SYSWEBSTART attribute, the client port is raised by one
	        					// and devwin.jnlp is sent instead.
	        					if(client0.flags == 1)
	        						sess = defHtml;
	        					if(sess != null && account.getAttribute("SYSWEBSTART", false) != null)
	        					{
	        						client0.port++;
	        						processGet("@web\\devwin.jnlp", os, aa, postData);
	        						closeConnection(pw0[0]);
	        						return;
	        					}
	        				}
	        				else
	        					refresh = 1000000;
	        			}
	        		}
	        		else
	        			postData.equals("");
	        	}
		        // The status and header block goes into the writer first, so it leads the chunks
		        // sent to the browser.
		        final String resp = new String("HTTP/1.0 200 OK\r\n" + "Server: MegaVision NMS\r\n"
						     + "Content-Type: text/html\r\n"
						     + "Accept-Ranges: bytes\r\n"
						     + "Content-Length: 1            \r\n");
		        final String resp1=resp + "\r\n";
		        if ( pw0[0] != null)
		        {
		        	pw0[0].dispose();
		        }
		        pw0[0] = new HtmlPageWriter(client0);
		        pw0[0].write(resp1);
				final Vector<Object> args=new Vector<Object>(10,1);
		        // Frameset reply: the top frame "firstframe" loads myfirstandmainframe.htm, and a
		        // one-pixel bottom row loads myapplet.htm for this client's port. Both pages are
		        // served by the GET branch below.
		        if(sess!=null)
		        {
		        	args.add(MainMvConf.appName);
		        	args.add(client0.lang);
		        	args.add(ServerThread.scheme);
		        	args.add(serv_nam);
		        	args.add(Integer.valueOf(ServerThread.port));
		        	args.add(Integer.valueOf(client0.port));
		        	pw0[0].write(Formatter.format("<html><head><title>%s WWW Remote Console, Server IP=%s</title> </head>\n"+
		        			"<FRAMESET rows=\"*,1\">\n"+
		        			"<FRAME src=\"myfirstandmainframe.htm\" name=\"firstframe\">\n"+
		        			"<FRAME src=\"http%s://%s:%d/MPR=%d:/myapplet.htm\" scrolling=no noresize>\n"+
		        			"</FRAMESET></html>",args));
		        	sendResponse(pw0[0],os);
		        	return;
		        }		        
				// Before login, links target _top so the login page replaces the whole window;
				// after login they open in the main frame of the frameset.
				String defHt ="<base TARGET=\"firstframe\">";
				if(client0.state==0)
					defHt = "<base TARGET=\"_top\">";
				args.add(MainMvConf.appName);
				args.add(defHt);
				args.add(Integer.valueOf(refresh));
				args.add(ServerThread.scheme);
				args.add(serv_nam);
				args.add(Integer.valueOf(ServerThread.port));
				args.add(Integer.valueOf(client0.port));
				args.add(client0.banner);
				args.add(MainMvConf.appName);
				args.add(client0.lang);
				args.add(client0.footer);
				pw0[0].write(Formatter.format(defHtml1,args));
				// A client that is not logged in and has no license login gets the login form with
				// errmsg. A license-logged-in client gets no form here.
				if(client0.state==0)
				{
					if(client0.st==0)
					{
						final int id=client0.port;
						pw0[0].writeLoginForm(errmsg,serv_nam);
					}
					else
					{
						final int id=client0.port;
						final String loginPage=MainMvConf.webLoginPage;
						HtmlPageWriter.init();
					}						
				}
				else if(lookForDevice)      // Auto-Start Applet
				{
				   pw0[0].write(
				      "<FONT FACE=\"Times New Roman\" SIZE=4 COLOR=BLUE WEIGHT=BOLD><p>\n" );
				  pw0[0].write("Wait, looking for device '"+escapeHtml(client0.encoding)+"' ..." ); 
				  pw0[0].write( "</FONT><p>\n");
				} 
				else pw0[0].writePage(serv_nam);																																		              
				pw0[0].write("</body></html>\r\n\r\n");
				sendResponse(pw0[0], os );
		        return;
	        }
	        // POSTs to .php, .htm, .txt or .pdf URIs are served like a GET, with the body passed
	        // on as the page's query data.
	        processGet(ruri[0], os, aa, postData);
	        if(Log.LOG.isTraceEnabled())
	        	Log.LOG.trace("Sending file " + ruri[0] + " on " + mySocket);
	        closeConnection(pw0[0]);
	        return;
		  }
	    }
	    else
	    {
	        // For GET and HEAD the headers are scanned only for parseHostHeader, up to the first
	        // blank line.
	        int loop_count = 0;
	        while( ++loop_count < lineList.lines.size() )
	        {
	        	final String header = (String) lineList.lines.elementAt(loop_count);
	        	WebStartSetup.parseHostHeader(client0, header);
	        	if( header.equals("\r\n") )
	                break;
	        }
	        String serv_nam=client0.name;
	        if(client0.label!=null)
	        	serv_nam = client0.label;
	        // handleLink's result: 0 means the URI is not a console link. The one-slot arrays
	        // receive its subject name and action word.
	        int res=0;
			final String []sess1 = new String[1];
			sess1[0]="";
			final String []textMess = new String[1];
			textMess[0]="";
			String loginMess = null;
			int writePage = 1;
	        // "/license", "/" and "" always go to the page render; the && order means handleLink
	        // is never called for them. Any URI that handleLink claims also goes to the render.
	        if( !ruri[0].equals("/license") && !ruri[0].equalsIgnoreCase("/") && !ruri[0].equalsIgnoreCase("")
	        		&& (res = HtmlPageWriter.handleLink(ruri[0], sess1, textMess,client0))==0 )
	        {
	        	// Any URI with a query string is passed to processGet whole.
	        	if(ruri[0].indexOf('?')!=-1)
	        	{
	        		processGet(ruri[0], os, aa,null);
	        	}
	        	else
	        	{		        			
	        		String rpath1=ruri[0];
					if (rpath1.charAt(0) == '/')
					    rpath1 = rpath1.substring(1);
					// Image request carrying PRT= (window index), IDN= (element id) and BMP=
					// (image name); each value is read with extractParam.
					if(rpath1.indexOf("LOADGIF")!=-1)
					{	
						final String []rpath2=new String[1];
						final String ins;
						if(!HtmlPageWriter.extractParam(rpath1,rpath2,"PRT="))
							ins=" ";
						else
							ins=rpath2[0];
						HtmlPageWriter.extractParam(rpath1,rpath2,"MPR=");
						final String id;
						if(!HtmlPageWriter.extractParam(rpath1,rpath2,"IDN="))
							id=" ";
						else
							id=rpath2[0];
						String imgFile;
						if(!HtmlPageWriter.extractParam(rpath1,rpath2,"BMP="))
							imgFile="ERROR!";
						else
							imgFile=rpath2[0];
						String imgName = imgFile;
						final int prt =  Integer.parseInt(ins);
						final int identifyer=Integer.parseInt(id);
						ButtonImage slot = null;
					    CellTable ctabl = null;
					    TreeView treeView = null;
					    PictureView pictureView = null;
					    final CtrlWindow ctrlWin = HtmlPageWriter.findWindowByIndex(prt, client0);						        
				        // Ids -2 and -3 are served even when no window is found; every other id
				        // needs a window with a frame.
				        if((ctrlWin == null || ctrlWin.frame == null) && identifyer!=-2 && identifyer!=-3)
				        {
				        	if( MainMvConf.spareZ ) {
				        		ServiceRouter.postMessage("ERROR:LOADGIF Cannot find ctrlWin for " +
						               prt + "! /" + client0.ip + "/",1);
				        	}
				        	Log.LOG.warn("ERROR:LOADGIF Cannot find ctrlWin for " +
			                          prt + "! /" + client0.ip + "/");
				        	closeConnection(pw0[0]); 
				        	return;
				        }  
						// The module to load from depends on the id: -1 uses the group module, -2
						// the local module with the product bitmap name, and -3 the window's
						// dialog or its child dialog, else the local module. Any other id is
						// looked up as a slot, table, tree or picture in the window's dialog.
						ResourceModule res1;
						if(identifyer==-1)
						{
							res1=ResourceModule.groupModule;
						}
						else if(identifyer==-3)
						{
							if(ctrlWin == null )
							{
								if(Log.LOG.isTraceEnabled())
									Log.LOG.trace("Closing for TABBMP on " + mySocket );
								closeConnection(pw0[0]);									
								return;
							}
							// The root window's frame is never used as a dialog source; a child
							// dialog is tried instead.
							if(ctrlWin.frame != null && ctrlWin.frame!=MainMvConf.rootWindow.frame)
								res1 = ((DialogFrame)ctrlWin.frame).dialog.module;
							else if(childDialog(ctrlWin) != null)
							{
							 	final DialogFrame dlg = childDialog(ctrlWin);
							 	res1 = dlg.dialog.module;                             
							}
							else
							{
							    res1 = ResourceModule.localModule;             
							}
						}
						else if(identifyer==-2)
						{
							res1 = ResourceModule.localModule;
							imgFile="@BMP_"+MainMvConf.getProductType();
						}
						else if((slot = ((DialogFrame)ctrlWin.frame).findSlot(identifyer)) == null )
						{
							if((ctabl=((DialogFrame)ctrlWin.frame).findTable(identifyer)) != null )
							{
								res1 = ((DialogFrame)ctrlWin.frame).dialog.module;
							}
							else if((treeView = ((DialogFrame)ctrlWin.frame).findTree(identifyer)) != null )
							{
								res1 = ((DialogFrame)ctrlWin.frame).dialog.module;
							}
							else
	                        {
								if((pictureView=((DialogFrame)ctrlWin.frame).findPicture(identifyer)) == null )
								{
									if( MainMvConf.spareZ ) 
										ServiceRouter.postMessage("ERROR:LOADGIF Cannot find slot/table id=" +
		                                         identifyer,1);
									Log.LOG.warn("ERROR:LOADGIF Cannot find slot/table id=" +
		                                        identifyer +                " on " + mySocket);
									closeConnection(pw0[0]);
									return;  
								}
								res1 = ((DialogFrame)ctrlWin.frame).dialog.module;
	                        }
						}
						else res1 = slot.source;
						// Passed to ButtonImage.loadImage as a one-slot array, which can replace
						// it with the module where the image was found.
						final ResourceModule res10[] = new ResourceModule[1];
						res10[0]=res1;
						// A leading '@' means the image comes from the local module under the name
						// without '@', e.g. "@logo.gif" is looked up as "logo.gif".
						if(imgFile.charAt(0)=='@') 
						{
							imgName = imgFile.substring(1);
							res1=ResourceModule.localModule;
						}
						final ImageResource res2[]= new ImageResource[1];
						// res2 receives the ImageResource whose file path is sent at the end.
						Image icon = res1.loadImage(imgName,null,false,res2);
						// When the direct load fails, the image is searched for through
						// ButtonImage.loadImage with the window's device model, then reloaded from
						// the found module so that res2 is filled.
						if(icon==null) 
						{
							DeviceDesc action=null;
							if( ctrlWin != null && ctrlWin.context != null)
							{
								action = ctrlWin.context.model;										                                      
							}
							if(slot !=null)
							{	
							  icon=ButtonImage.loadImage(imgFile, action,res10,slot);
							  final ResourceModule found = res10[0]; 
							  if(icon == null){
								  if( MainMvConf.spareZ ) 
								      ServiceRouter.postMessage("ERROR:Cannot find Slot GIF "+
		                            	      imgName + " in "+ found.name + " for id="+identifyer, 1 );
			                      Log.LOG.warn("ERROR:Cannot find Slot GIF "+
			                            	      imgName + " in "+ found.name + " for id="+identifyer + " on " + mySocket );
			                      closeConnection(pw0[0]); 
				                  return;
							  }
							  found.loadImage(imgName,null,false,res2);
							}
							else if(ctabl!=null )
							{	
		                     	 icon=ButtonImage.loadImage(imgFile, action,res10,ctabl);                                  
		                         final ResourceModule found = res10[0]; 
		                         if(icon == null){
		                       	      if( MainMvConf.spareZ ) 
			                        	ServiceRouter.postMessage("ERROR:Cannot find Table GIF "+
			                        		imgName + " in "+ found.name + " for id="+identifyer,1 );
		                              Log.LOG.warn("ERROR:Cannot find Table GIF "+
		                            		imgName + " in "+ found.name + " for id="+identifyer+ " on " + mySocket );
		                              closeConnection(pw0[0]); 
						              return;
		                         }
		                         found.loadImage(imgName,null,false,res2);
						    }
							else if(treeView != null)
							{
								icon=ButtonImage.loadImage(imgFile, action,res10,treeView);                                  
		                        final ResourceModule found = res10[0]; 
		                        if(icon == null){
		                      	      if( MainMvConf.spareZ ) 
		                      	    	ServiceRouter.postMessage("ERROR:Cannot find Tree GIF "+
		                          	      imgName + " in "+ found.name + " for id="+identifyer,1 );
		                            Log.LOG.warn("ERROR:Cannot find Tree GIF "+
		                          	      imgName + " in "+ found.name + " for id="+identifyer+ " on " + mySocket );
			                        closeConnection(pw0[0]); 
									return;
		                        }
		                        found.loadImage(imgName,null,false,res2);
						    }
			                else
							{
			                 if(pictureView == null)
			                 {
				                 if( MainMvConf.spareZ ) 
			                	   ServiceRouter.postMessage("ERROR:Cannot find GIF "+
			                    	imgName + " in "+ res1.name + " for id="+identifyer,1 );
			                     Log.LOG.warn("ERROR:Cannot find Table GIF "+
			                    	imgName + " in "+ res1.name + " for id="+identifyer + 
			                    	" on " + mySocket );
			                     closeConnection(pw0[0]); 
								 return;
			                 }
			                 if((icon=ButtonImage.loadImage(imgFile, action,res10,pictureView)) == null)
			                 {
		                      	 if( MainMvConf.spareZ ) 
		                      		 ServiceRouter.postMessage("ERROR:Cannot find Table GIF "+
		                      				 imgName + " in "+ res1.name + " for id="+identifyer,1 );
		                         Log.LOG.warn("ERROR:Cannot find Table GIF "+
		                          	      imgName + " in "+ res1.name + " for id="+identifyer + 
		                          	      " on " + mySocket );
			                     closeConnection(pw0[0]); 
								 return;
			                 }
			                 res1.loadImage(imgName,null,false,res2);
							}
		          	    }							
				       // The slot keeps the loaded image; LOADBITMAP:MAP requests later send this
				       // cached image.
				       if(slot != null) slot.image = icon;
					   // Without a resource file nothing is sent, and the socket is closed when
					   // run ends.
					   if(res2[0]!=null)
					   {
					        File f=new File(res2[0].getPath());
				            sendFile(os,f,aa,-1,null);
					   }	
					}
					else if(rpath1.indexOf("LOADBITMAP")!=-1)
					{
						final String []rpath2=new String[1];
						Image slotImage=null;
						// The MAP variant sends the image cached on a window slot; any other
						// LOADBITMAP sends the current map rendered for this client.
						if(rpath1.indexOf("LOADBITMAP:MAP")!=-1)
						{
							final String ins;
							if(!HtmlPageWriter.extractParam(rpath1,rpath2,"PRT="))
								ins=" ";
							else
								ins=rpath2[0];
							final String id;
							if(!HtmlPageWriter.extractParam(rpath1,rpath2,"IDN="))
								id=" ";
							else
								id=rpath2[0];
						    final int prt =  Integer.parseInt(ins);									    
						    final int identifyer=Integer.parseInt(id);
						    final CtrlWindow ctrlWin = HtmlPageWriter.findWindowByIndex(prt, client0);
						    if(ctrlWin == null || ctrlWin.frame == null)
						    {									        
						            if( MainMvConf.spareZ ) 
						              ServiceRouter.postMessage("ERROR:LOADBITMAP Cannot find ctrlWin for "+
						              prt  + "! /"+ client0.ip + "/",1);
						            closeConnection(pw0[0]); 
						            return;
						    }
						    final ButtonImage sl= ((DialogFrame)ctrlWin.frame).findSlot(identifyer);
						    if(sl==null || sl.image==null)
						    {
					              if( MainMvConf.spareZ ) 
				            	      ServiceRouter.postMessage("ERROR:LOADBITMAP Cannot find slot "+
				            	      identifyer + " or no resourse! /"+ client0.ip + "/",1);
				                  Log.LOG.warn("ERROR:LOADBITMAP Cannot find slot "+
				            	                 identifyer + " or no resourse! /"+ client0.ip + "/"+ " on " + mySocket );
				                  closeConnection(pw0[0]); 
					              return;
						    }
						    slotImage=sl.image;
						}
						else
						{	
						   slotImage = MainMvConf.mainWindow.mapPanel.detailPanel.renderMap(client0);
						}
						// writeImage encodes the image and writes it to the stream.
						WebStartSetup.writeImage(slotImage, os);
					}								
					else if(rpath1.indexOf("myfirstandmainframe.htm")!=-1)
					{
					  // Wait page that reloads to /autorefresh after 8 seconds, targeting the main
					  // frame.
					  int wDelay=8;
					  if(Log.LOG.isTraceEnabled())
			   	            	 Log.LOG.trace("Redirect in " + wDelay + " seconds on " + mySocket);
					  String dd1 = MainMvConf.appName;
					  String dd3=client0.lang;
						
					  final Vector<Object> args=new Vector<Object>(10,1);
					  args.add(MainMvConf.appName);
					  args.add(client0.lang);
					  args.add(Integer.valueOf(wDelay));	
					  args.add(ServerThread.scheme);
					  args.add(serv_nam);				
					  args.add(Integer.valueOf(ServerThread.port));
					  args.add(Integer.valueOf(client0.port));	
					  args.add(dd1);
					  args.add(dd3);
					  String wcod=Formatter.format("<html><head><title>%s WWW Remote Console, Server IP=%s</title></head>\n" +
							"<meta HTTP-EQUIV=\"REFRESH\"\n      CONTENT=\"%d;URL=http%s://%s:%d/MPR=%d:/" +
						"autorefresh\" TARGET=\"firstframe\">\n"+			
						"<body BGCOLOR=\"#c0c0c0\">\n<h2><center>%s WWW Remote Console,  Server IP=%s" +
						"</center></h2>\n<FONT FACE=\"Times New Roman\" SIZE=5 COLOR=BLUE WEIGHT=BOLD><p> Wait, connecting....</FONT>\n" + 
						"</body></html>",args);
                      WebStartSetup.sendMemoryFile(wcod.getBytes(), os);
					}
					else if(rpath1.indexOf("myapplet.htm")!=-1)
					{
					  // The applet page passes the client's port to the applet as the mprnumb
					  // parameter.
					  String wcod=Formatter.format("<html><head><title>Do Not Close!</title></head>\n<body>" +
					  "<body BGCOLOR=\"#c0c0c0\">\n<applet code=devwin.class name=devwin archive=devwin.jar width=900 height=1 >\n<param name=mprnumb value=\"%d\">\n<param name=serverplat value=\"java\">\n" +
					  "Sorry, looks like your browser doesn't support Java applets\n</applet></body></html>\n",client0.port);
                      WebStartSetup.sendMemoryFile(wcod.getBytes(), os);
					}  
					else if(rpath1.indexOf("mapimage.gif")!=-1)
			        {
			          Image doi=null;
			          // If the map cannot be rendered, a logged-in client is logged out with the
			          // LOG_OUT action and set back to state 0.
			          if((doi=MainMvConf.mainWindow.mapPanel.detailPanel.renderMap(client0))!=null)
			        	 WebStartSetup.writeImage(doi,os);        
			          else
			          {
			        	if( MainMvConf.spareZ ) 
			        		ServiceRouter.postMessage("Failed to WMPaint (Not enough memory?)",1);
			        	Log.LOG.warn("Failed to WMPaint (Not enough memory?) on" + mySocket);
			        	if(!(client0.state==0)) // if authorised, force a logout
		            	{ 
			                 ControlCommands.remoteClick("-", "-", "-", "-", client0, "LOG_OUT", 0,client0.count);
			        		 client0.state=0;
		            	}
			          }
			        }
			        else processGet(rpath1, os, aa,null);
	        	}
	        }
	        else
	        {
	        	// Polls of /autorefresh do not count as activity, so an idle page that keeps
	        	// reloading does not keep the session active.
	        	final String page = ruri[0].substring(1);
	        	if(!page.equals("autorefresh"))
	        		client0.lastActive = System.currentTimeMillis() / 1000;
	        	mySocket.getRemoteAddress().getHostAddress();
	        	pw0[0] = new HtmlPageWriter(client0);
		        final String resp = new String("HTTP/1.0 200 OK\r\n" + "Server: MegaVision NMS\r\n"
						     + "Content-Type: text/html\r\n"
						     + "Accept-Ranges: bytes\r\n"
						     + "Content-Length: 1            \r\n");
		        pw0[0].write(resp + "\r\n");
		        int refresh = client0.inactivityTimeout;
				// A client that is not logged in gets a very long refresh, a login prompt and no
				// console page.
				if(client0.state==0)
				{
					sess1[0]="fictivdevice";
					textMess[0]="fictivtype";
					refresh=10000000;
					loginMessage="Please, enter \"User Name\" and \"Password\":";
					loginMess="Please, enter \"User Name\" and \"Password\":";
					if(ruri[0].equals("/license")) 
					{
						loginMessage=" (License Server)";
					}
					writePage=0;
				}
				if(res!=0)
				{
				  // If handleLink returned 2 or a session exists for this client, the action word
				  // picks a wait message and a short refresh; an action not listed keeps the
				  // normal page. Otherwise a "still connecting" notice reloads after 10 seconds.
				  if(res==2 || RequestDispatcher.findSession(client0,client0.port)!=null)
				  {
					if(textMess[0].equalsIgnoreCase("SUBMAP"))
					{
						refresh=5;
						loginMessage="Please, wait opening submap: \""+sess1[0]+"\"...";
						loginMess=loginMessage;
						writePage=0;
					}
					else if(textMess[0].equalsIgnoreCase("SELECT_DEVICE"))
					{
						refresh=2;
						loginMessage="Please, wait selecting device: \""+sess1[0]+"\"...";
						loginMess=loginMessage;
						writePage=0;
					}
					else if(textMess[0].startsWith("ARRANGE_"))
					{
						refresh=3;
						loginMessage="Please, wait arranging...";
						loginMess=loginMessage;
						writePage=0;
					}
					else if(textMess[0].equalsIgnoreCase("SAVE_MAPS"))
					{
						refresh=3;
						loginMessage="Please, wait saving...";
						loginMess=loginMessage;
						writePage=0;
					}
					else if(textMess[0].equalsIgnoreCase("DELETE_DEVICE") && res>1)
					{
						refresh=3;
						loginMessage="Please, wait deleting \""+sess1[0]+"\"...";
						loginMess=loginMessage;
						writePage=0;
					}
					else if(textMess[0].equalsIgnoreCase("CLEAR_DEVLOG"))
					{
						refresh=2;
						loginMessage="Please, wait clearing alarms for device: \""+sess1[0]+"\"...";
						loginMess=loginMessage;
						writePage=0;
					}
					else if(textMess[0].equalsIgnoreCase("CLEAR_LOG"))
					{
						refresh=2;
						loginMessage="Please, wait clearing the whole current alarms log...";
						loginMess=loginMessage;
						writePage=0;
					}	
					else if(textMess[0].equalsIgnoreCase("ACK_LOG"))
					{
						refresh=2;
						loginMessage="Please, wait acknowleding alarms...";
						loginMess=loginMessage;
						writePage=0;
					}	
					else if(textMess[0].equalsIgnoreCase("ACK_DEVLOG"))
					{
						refresh=2;
						loginMessage="Please, wait acknowleding alarms for device: \""+sess1[0]+"\"...";
						loginMess=loginMessage;
						writePage=0;
					}							
					else if(textMess[0].equalsIgnoreCase("ALR_ACK"))
					{
						refresh=2;
						loginMessage="Please, wait changing status of alarm: \""+sess1[0]+"\"...";
						loginMess=loginMessage;
						writePage=0;
					}
				  }
				  else
				  {
					refresh=10;
					loginMessage="Please, wait, still connecting to server...";
					loginMess=loginMessage;
					writePage=0;
				  }
				}						
				String defHt ="<base TARGET=\"firstframe\">";
				// After LOG_OUT, as before login, links target the whole window.
				if(client0.state==0 || textMess[0].equals("LOG_OUT"))
					defHt = "<base TARGET=\"_top\">";
				final Vector<Object> args=new Vector<Object>(10,1);
				args.add(MainMvConf.appName);
				args.add(defHt);
				args.add(Integer.valueOf(refresh));
				args.add(ServerThread.scheme);
				args.add(serv_nam);
				args.add(Integer.valueOf(ServerThread.port));
				args.add(Integer.valueOf(client0.port));
				args.add(client0.banner);
				args.add(MainMvConf.appName);
				args.add(client0.lang);
				args.add(client0.footer);
				pw0[0].write(Formatter.format(defHtml1,args));
				// The test is on loginMess but loginMessage is printed. They differ only for
				// /license before login, where the printed text is " (License Server)".
				if(loginMess!=null)
				{
					pw0[0].write(Formatter.format("<FONT FACE=\"Times New Roman\" SIZE=4 COLOR=BLUE WEIGHT=BOLD><p>%s</FONT>\n",
							new Object[]{escapeHtml(loginMessage)}));
				}
				// Not logged in or just logged out: the login form replaces the console page.
				if(client0.state==0 || textMess[0].equals("LOG_OUT"))
				{
					pw0[0].writeLoginForm(null,serv_nam);
					writePage=0;
				}
				if(writePage!=0)
					pw0[0].writePage(serv_nam);
				pw0[0].write("</body></html>\r\n\r\n");
		        // Drained by hand here rather than through sendResponse; the socket is closed at
		        // the end of run.
		        while( pw0[0].readChunk(sb) != 0 )
		        {
		            os.write( sb[0].getBytes());
		        }
		        pw0[0].dispose();
		        pw0[0]=null;
		        os.flush();
		        os.close();
	        }
	    }
	  }
	 } 
	  catch ( final IOException err )
	    {
			// I/O errors, such as a browser dropping the connection, are logged only at trace
			// level.
			if(Log.LOG.isTraceEnabled())
				Log.LOG.trace( "SSE: IOException occurred when processing Web Request,should be OK", err );
	    }
	  // Reached when the try completes without returning or after an IOException; it closes the
	  // socket and releases any writer still held.
	  closeConnection(pw0[0]);
  }
  
  /** The dialog of the first window that ctrlWin opened and that shows one, or null. */
  private static DialogFrame childDialog(final CtrlWindow ctrlWin) {
	  // Linear scan of the window manager; returns the first window whose parent is ctrlWin and
	  // whose frame is a DialogFrame.
	  for(int i = 0; i < MainMvConf.manager.size(); i++)
	  {
		  final CtrlWindow w = (CtrlWindow) MainMvConf.manager.elementAt(i);
		  if(w != null && w.parent == ctrlWin && w.frame instanceof DialogFrame)
			  return (DialogFrame) w.frame;
	  }
	  return null;
  }

  /**
   * null becomes ""; the five HTML special characters are replaced by entities, e.g. a<b becomes
   * a&lt;b.
   */
  private static String escapeHtml(final String s) {
	  if(s == null)
		  return "";
	  final StringBuilder b = new StringBuilder(s.length());
	  for(int k = 0; k < s.length(); k++)
	  {
		  final char c = s.charAt(k);
		  switch(c)
		  {
		  case '&': b.append("&amp;"); break;
		  case '<': b.append("&lt;"); break;
		  case '>': b.append("&gt;"); break;
		  case '"': b.append("&quot;"); break;
		  case '\'': b.append("&#39;"); break;
		  default: b.append(c);
		  }
	  }
	  return b.toString();
  }

  /**
   * Reads a request body of length bytes (what one read gives when the length is unknown, -1).
   * Returns -1 when nothing could be read.
   */
  private static int readBody(final HeaderReader in, final byte[] buf, final int length) throws IOException {
	  // With no Content-Length a single read is made, so only the bytes already available are
	  // returned, or -1 at end of stream.
	  if(length < 0)
		  return in.read(buf);
	  int total = 0, n;
	  // Reads until the declared length or the buffer is full, or until read returns 0 or -1. For
	  // example, a length of 150000 gives at most 100000 bytes.
	  while(total < length && total < buf.length
			  && (n = in.read(buf, total, Math.min(length, buf.length) - total)) > 0)
		  total += n;
	  // A zero length gives 0; nothing read for a nonzero length gives -1.
	  return (total == 0 && length != 0) ? -1 : total;
  }

  /**
   * Closes the socket first and then disposes the writer; a null writer is allowed.
   */
  private void  closeConnection( final HtmlPageWriter pw) {
  	  try 
	  { mySocket.close(); }
	  catch(IOException e)
	  {
	  	  Log.LOG.warn("IOException closing socket in WebThread on " + mySocket,e);	
	  }
	  if(pw!=null) pw.dispose();
  }
  
  /**
   * Drains and disposes the writer, then closes the stream and the socket. Neither the writer nor
   * the stream may be used afterwards.
   */
  private void  sendResponse( final HtmlPageWriter pw, final BufferedOutputStream os) throws IOException
  {
	if(Log.LOG.isTraceEnabled())
	  Log.LOG.trace("Sending response on " + mySocket);
    
    final String  tmp[] = new String[1];    
     while(pw.readChunk(tmp) != 0 )
     {
         os.write(tmp[0].getBytes());
     }
     pw.dispose();
     os.flush();
     os.close();
     closeConnection(null);

  }
  
  /** Sends the requested file from the data directory; a ".php" page is rendered with its query data. **/
  private void  processGet(final String http_path, final BufferedOutputStream os,final String rt1[],
		  String phpGetData) throws IOException
  {
  	if(Log.LOG.isTraceEnabled())
  	   Log.LOG.trace( "Processing GET '" + http_path + "' on " + mySocket);
    // The path is URL-decoded before any checks, so encoded separators are seen as real ones.
    String rpath_ori = HtmlPageWriter.decodeUrl(http_path);
    String rpath_ori2 = rpath_ori;
    int i = rpath_ori.indexOf(".php");
    if ( i != -1 )
    {
    	// i now points just past ".php". For "/a.php?x=1", i is 6, the path becomes "/a.php" and
    	// phpGetData becomes "?x=1", including the '?'.
    	i += 4;
        if ( i < rpath_ori2.length() && rpath_ori2.charAt(i) == '?' )
        {
          // read forms data from rpath
          rpath_ori2 = rpath_ori.substring(0, i);
          phpGetData = rpath_ori.substring(i);
        }
        // A slash before '@' and a trailing slash are removed, so "/@x.php/" becomes "@x.php".
        if ( rpath_ori2.startsWith("\\@") || rpath_ori2.startsWith("/@") )
          rpath_ori2 = rpath_ori2.substring(1);
        final int len = rpath_ori2.length();
        if ( (rpath_ori2.charAt(len-1) == '\\') || (rpath_ori2.charAt(len-1) == '/') )
          rpath_ori2 = rpath_ori2.substring(0, len-1);
    }
    
    String fname = "";
    // '@' paths are relative to the data directory itself; all others are relative to its web
    // subdirectory.
    if( rpath_ori2.charAt(0) == '@')
      fname = MainMvConf.dataDir + "/" + rpath_ori2.substring(1);
    else
      fname = MainMvConf.dataDir + "/web/" + rpath_ori2;
    // Backslashes are turned into slashes before the ".." check, so both separator styles are
    // caught.
    fname=fname.replace('\\','/');

    // never serve anything outside the data directory
    if(("/" + fname + "/").indexOf("/../") != -1)
    {
    	Log.LOG.warn("Rejected path " + fname + " on " + mySocket);
    	return;
    }

    final File f=new File(fname);
      if(f.exists())
      {
      	if(Log.LOG.isTraceEnabled())
    	   Log.LOG.trace( "sending file " + fname + " on " + mySocket );
        // i is -1 for paths without ".php", which sends the bytes unchanged; any other value makes
        // sendFile render the page.
        sendFile(os,f,rt1,i,phpGetData);
      }
      else
      { 
    	Log.LOG.warn("File "+f.getCanonicalPath()+" does not exist.");
      }
  }
 
  /** twoPass==-1 sends the file as it is, otherwise the file is rendered as a php page. **/
  private static void  sendFile(final BufferedOutputStream os,final File f,final String []cmd,
	final int twoPass,String qstr)
  {
    int fileSize=0;
    byte myBinaryBuffer[]=null;
    try{
    if(Log.LOG.isDebugEnabled())
      Log.LOG.debug("Sending file: " + f.getName());
    // Raw files are read fully into memory, with the size taken as an int, so that an exact
    // Content-Length can be sent.
    if(twoPass==-1)
    {
    	final DataInputStream is=new DataInputStream(new FileInputStream(f));
    	fileSize=(int)f.length();
    	myBinaryBuffer=new byte[fileSize];
    	is.readFully(myBinaryBuffer);
    	is.close();
    }
    os.write("HTTP/1.0 200 OK\r\n".getBytes());
    os.write("Server: MegaVision NMS\r\n".getBytes());
    os.write(("Date: "+ MainMvConf.timestampNow()+"\r\n").getBytes());
    // The content type is chosen by file extension, with text/html as the default.
    if(f.getName().endsWith(".pdf"))
      os.write("Content-Type: application/pdf\r\n".getBytes());
    else if(f.getName().endsWith(".txt") || f.getName().endsWith(".log"))
      os.write("Content-Type: text/plain\r\n".getBytes());
    else if(f.getName().endsWith(".jnlp"))
      os.write("Content-Type: application/x-java-jnlp-file\r\n".getBytes());
    else
      os.write("Content-Type: text/html\r\n".getBytes());
    
    // Only raw files get a length header, since the rendered size is not known before rendering.
    if(twoPass==-1)
    {
      os.write("Accept-Ranges: bytes\r\n".getBytes());
      os.write(("Content-Length: "+fileSize+"\r\n").getBytes());
    }
    
    final String str1Last="Last-Modified: "+ MainMvConf.timestampOf(f.lastModified())+"\r\n\r\n";
    os.write(str1Last.getBytes());
    // HEAD gets the headers only.
    if(cmd[0].equalsIgnoreCase("HEAD"))
    {
    	if(Log.LOG.isInfoEnabled())
    	    Log.LOG.info("HEAD request for " + f.getName() );
    }    	
    else
    {
      // Rendered pages are produced by renderPhp from the method, the canonical file path and the
      // query string.
      final byte[] forOut= (twoPass!=-1) ? HtmlPageWriter.renderPhp(cmd[0],f.getCanonicalPath(), qstr, null) : myBinaryBuffer;
      os.write(forOut);
    }  
    os.flush();
    os.close();
    }catch(final Exception e)
    {
      // Any failure writes a 400 status, which can come after headers already sent. Socket errors
      // are logged only at info level, since they usually mean the browser went away.
      String response = "HTTP/1.0 400 No can do\r\n";
      try{
 	    os.write(response.getBytes());
	    response = "Content-Type: text/html\r\n\r\n";
        os.write(response.getBytes());
      } catch(final IOException ignored) { }
      if( !(e instanceof SocketException))   
        Log.LOG.warn("Error retrieving:"+cmd[0]+":"+f,e);
      else
      	if(Log.LOG.isInfoEnabled())
            Log.LOG.info("Error retrieving:"+cmd[0]+":"+f,e); 
    }
    
  }
  
  /**
	 * Authenticates a web client and opens its session on success.
	 */
	static UserAccount login(final String password,final String username,
			final   WebClient client,final StringBuffer authInfo,String purpose)
	{
		if(Log.LOG.isTraceEnabled()) 
			Log.LOG.trace( "Log in from " +username+ " at "+client.ip);
		// authenticate returns the account and leaves any failure text in authInfo; only a
		// non-null account with empty text opens the session.
		final UserAccount cc=UserAuthManager.authenticate( password ,username,client.ip,authInfo,client);
		final String resp = authInfo.toString();
		
		if( cc != null && resp.equals("") )
		{
			client.state=1;
			client.user=cc;
			String mess=("*** WEB Client session opened on " + client.ip +" by " + client.user.userName+" ***");
			// The form's placeholder text, plain or form-encoded, counts as no purpose.
			if(!purpose.equals("") && !purpose.equals("optional text for auditing") && !purpose.equals("optional+text+for+auditing"))
			   mess+=", purpose='"+purpose+"'";
			ServiceRouter.postMessageMode(mess,2,8);
			// The client starts in the map named by the account's description, or in the default
			// map if there is no such map.
			final MapPage mp= MainMvConf.findMap(cc.description);
			client.type=cc.level;
			if(mp!=null)
				client.enterMap(mp.name);
			else
				client.enterMap(MainMvConf.getDefaultMap());
			// Flags 255 become 1, which run treats as the request for the frameset page.
			if(client.flags==255)client.flags=1;			
		}
		return cc;
	}
}
