/*
 * Sets up the web front end and provides static helpers for its request handling. writeDescriptors
 * picks plain or secure mode from the configured listen port, starts the matching ServerThread,
 * loads the allowed-host list and writes web start descriptor files from the scheme and port that
 * ServerThread has just stored. The list and the default client it sets are what isLoginAllowed
 * and parseRequest later read. The other helpers split request lines, map a request to a
 * WebClient, take a client label from the Host header, send in-memory pages and GIF images, and
 * register a client's channels as SessionConnection objects on their sockets.
 */
package com.telvavex.mv.web;

import com.telvavex.mv.gui.GuiTask;
import com.telvavex.mv.gui.ControlCommands;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.mv.session.SessionConnection;
import com.telvavex.mv.session.RequestDispatcher;
import com.telvavex.mv.session.SshConnection;
import com.telvavex.mv.session.WebClient;
import com.telvavex.util.AddressUtils;
import com.text.format.Formatter;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Vector;

import javax.imageio.ImageIO;

public final class WebStartSetup {

    /**
     * Host patterns read from the webcls file by writeDescriptors; while null or empty, every host
     * may log in.
     */
    private static Vector allowedHosts = null;
    /**
     * Client that parseRequest returns for requests with no MPR= number that are not for the root
     * path; its scheme is "s" in secure mode.
     */
    private static WebClient defaultClient = null;

    /**
     * Runs once at start-up: it fixes the mode, may exit the process on a stop request, and starts
     * the listener thread before writing any descriptor.
     */
    public static void writeDescriptors() {

          MainMvConf.securePort = 0;
          // A listen port above 1000000 encodes a secure port: 1000443 gives securePort 443 and
          // HTTPS, while 8080 leaves securePort 0 and serves plain HTTP on 8080.
          if (MainMvConf.listenPort > 1000000) {
              MainMvConf.securePort = MainMvConf.listenPort - 1000000;

            // On a stop request the stop message goes to the port this process would have served,
            // and the process exits before starting any server.
            if (MainMvConf.stopRequested) {
                SshConnection.sendStopRequest(true, MainMvConf.securePort);
                System.exit(0);
            }
            defaultClient = new WebClient("", "s", 0);

            // The constructor starts the thread and sets the static port and scheme that the
            // descriptors below read, so it has to come before them.
            new ServerThread(MainMvConf.securePort, true);

          }
          else {
            if (MainMvConf.stopRequested) {
              SshConnection.sendStopRequest(false, MainMvConf.listenPort);
              System.exit(0);
            }
            // In plain mode the default client gets an empty scheme.
            defaultClient = new WebClient("", "", 0);

            new ServerThread(MainMvConf.listenPort, false);
        }
          // The list is rebuilt on each call, starting with room for 12 entries and growing by 2.
          allowedHosts = new Vector(12, 2);
                  String fullPath;

        BufferedReader in;

        // readContinuedLine takes the reader in a one-element array; each non-null line it returns
        // becomes one pattern.
        BufferedReader[] aRdr = new BufferedReader[1];

        // When the webcls file cannot be opened the list stays empty, so isLoginAllowed lets every
        // host in.
        if ((in = FileUtil.openReader("@data\\webcls", "def", "r", false)) != null) {
            aRdr[0] = in;
            fullPath = FileUtil.resolvePath("@data\\webcls", "def", "@data");
            String oneLine;

            while ((oneLine=FileUtil.readContinuedLine(aRdr, fullPath)) != null) {
                allowedHosts.add(oneLine);

            }
            FileUtil.closeReader(in);
        }

        Writer preparedFile;
        // Each descriptor is written only when its writer opens; the writer is closed afterwards
        // whether or not the write failed.
        if ((preparedFile = FileUtil.openWriter("@web\\nms", "jnlp", "w", true)) != null) {

            try {
                String content = null;
                content = Formatter.sprintf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                                      "<jnlp spec=\"1.0+\"\r\n" +
                                      "  codebase=\"http%s://%s:%d\">\r\n" +
                                      "<information>\r\n" +
                                      "  <title>%s</title>\r\n" +
                                      "  <vendor>Java Based</vendor>\r\n" +
                                      "  <homepage href=\"\" />\r\n" +
                                      "  <description>Element Manager System</description>\r\n" +
                                      "</information>\r\n" +
                                      "<security>\r\n" +
                                      "  <all-permissions/>\r\n" +
                                      "</security>\r\n" +
                                      "<resources>\r\n" +
                                      "  <j2se version=\"1.2+\" />\r\n" +
                                      "  <jar href=\"lanj.jar\"  main=\"true\" />\r\n" +
                                      "  <jar href=\"nms.jar\"/>\r\n" +
                                      "</resources>\r\n" +
                                      "<application-desc main-class=\"com.telvavex.mv.gui.Lanj\">\r\n" +
                                      "  <argument>embed%s</argument>\r\n" +
                                      "</application-desc>\r\n" +
                                      "</jnlp>\n",
                                      ServerThread.scheme, MainMvConf.hostName, ServerThread.port,
                                      MainMvConf.appName, MainMvConf.embedName);
                // The formatted text is written with one more CRLF after it.
                Formatter.fprintf(preparedFile, "%s\r\n", new Object[]{content});
            }
            catch (IOException e) {
            }
            FileUtil.closeWriter(preparedFile);
        }

        // Page whose app parameter points at nms.jnlp through the same scheme, host and port as
        // the descriptor.
        if ((preparedFile = FileUtil.openWriter("@web\\download", "htm", "w", true)) != null) {
            try {
                String content = Formatter.sprintf("<HTML><BODY><OBJECT CODEBASE=\"http://java.sun.com/products/plugin/autodl/jinstall-1_4_1-windows-i586.cab\"\r\n" +
                                             "CLASSID=\"clsid:5852F5ED-8BF4-11D4-A245-0080C6F74284\" HEIGHT=0 WIDTH=0>\r\n" +
                                             "<PARAM NAME=\"app\" VALUE=\"http%s://%s:%d/%s\">\r\n" +
                                             "<PARAM NAME=\"back\" VALUE=\"true\">\r\n" +
                                             "<A HREF=\"http://java.sun.com/cgi-bin/javawebstart-platform.sh?\">\r\n"+
                                             "Download Java Web Start</A>\r\n"+
                                             "</OBJECT></BODY></HTML>\r\n",
                                              ServerThread.scheme, MainMvConf.hostName, ServerThread.port, "nms.jnlp");
                Formatter.fprintf(preparedFile, "%s\r\n", new Object[]{content});
            }
            catch (IOException e) {
            }
            FileUtil.closeWriter(preparedFile);
        }

        // Same template as nms.jnlp but launching the devwin jar; the same five values fill it.
        if ((preparedFile = FileUtil.openWriter("@web\\devwin", "jnlp", "w", true)) != null) {

            try {
                String content = null;
                content = Formatter.sprintf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                                      "<jnlp spec=\"1.0+\"\r\n" +
                                      "  codebase=\"http%s://%s:%d\">\r\n" +
                                      "<information>\r\n" +
                                      "  <title>%s</title>\r\n" +
                                      "  <vendor>Java Based</vendor>\r\n" +
                                      "  <homepage href=\"\" />\r\n" +
                                      "  <description>NMS Web Start Client</description>\r\n" +
                                      "</information>\r\n" +
                                      "<security>\r\n" +
                                      "  <all-permissions/>\r\n" +
                                      "</security>\r\n" +
                                      "<resources>\r\n" +
                                      "  <j2se version=\"1.2+\" />\r\n" +
                                      "  <jar href=\"devwin.jar\"  main=\"true\" />\r\n" +
                                      "</resources>\r\n" +
                                      "<application-desc main-class=\"devwin\">\r\n" +
                                      "  <argument>embed%s</argument>\r\n" +
                                      "</application-desc>\r\n" +
                                      "</jnlp>\n",
                                      ServerThread.scheme, MainMvConf.hostName, ServerThread.port, MainMvConf.appName, MainMvConf.embedName);
                Formatter.fprintf(preparedFile, "%s\r\n", new Object[]{content});
            }
            catch (IOException e) {
            }
            FileUtil.closeWriter(preparedFile);
        }

    }

    /**
     * Checks each pattern in list order: an exact match allows; a pattern with neither * nor ?
     * that did not match is skipped; a lone * allows any host; other wildcard patterns go to
     * AddressUtils.wildcardMatch.
     */
    static boolean isLoginAllowed(String hostName) {
        if (allowedHosts==null || allowedHosts.size()==0)
           return true;
        for (int i=0;i<allowedHosts.size();++i) {
            String pattern = (String) allowedHosts.elementAt(i);
            if (pattern.equals(hostName))
                return true;
            // For example the pattern alpha against host beta is skipped here, and with no other
            // pattern the login is refused.
            if (pattern.indexOf('*') == -1 && pattern.indexOf('?') == -1) {
                continue;
            }
            if (pattern.equals("*"))
                return true;
            if (AddressUtils.wildcardMatch(hostName, pattern))
                return true;
        }
        // A refusal is both posted through ServiceRouter and logged before false is returned.
        ServiceRouter.postMessageMode("Attemped login from "+hostName+", which is not allowed",
                                1, 16);
        Log.LOG.warn("Attemped login from "+hostName+", which is not allowed");
        return false;
    }

    /**
     * Tells whether user and password are the account of the licence server (the "/license" page).
     * This installation holds no licence-server account, so no login is one.
     */
    static boolean isLicenseLogin(String user, String password) {
        return false;
    }

    /**
     * Maps a request line to a client: an MPR= number selects the client version, a request for
     * the root path gets a fresh version, and anything else gets defaultClient.
     */
    static WebClient parseRequest(String[] requestLine, int result,
                String host, String scheme, int RPCresult) {
        WebClient webCl = null;
        // requestLine is a one-element array, so the line with the MPR= element stripped is what
        // the caller sees afterwards.
        int ispMakerRPCPos = requestLine[0].indexOf("MPR=");
        int version;
        if (ispMakerRPCPos != -1) {
           int[] ofs = new int[1];
           // The number is read starting just after the four characters of MPR=.
           version = (int) AddressUtils.parseNumberAt(requestLine[0], ofs, ispMakerRPCPos+4);
           // strip a "/MPR=<number>" path element that directly follows the method
           if (result == RPCresult &&
               requestLine[0].charAt(ispMakerRPCPos-1)=='/' &&
               requestLine[0].charAt(ispMakerRPCPos-2)==' ' &&
               requestLine[0].indexOf("/RPC2")==-1)
             requestLine[0]= requestLine[0].substring(0, ispMakerRPCPos)+
                            requestLine[0].substring(ofs[0]+2);
        } else {
           // Splits into at most three space-separated fields; for GET / HTTP/1.1 the second field
           // is / and a new version is taken from the shared counter.
           String[] fields = AddressUtils.splitFields(' ', requestLine[0], 3);
           if (fields.length >= 2 && fields[1].equalsIgnoreCase("/"))
               version = RequestDispatcher.version++;
           else
               return defaultClient;
        }

        webCl = WebClient.getOrCreate(host, version, scheme);
        // When getOrCreate finds no client, a new one is built and handed to ServiceRouter to be
        // registered.
        if (webCl == null) {
          webCl = new WebClient(host, scheme, version);
          // The session count taken before posting lets the loop wait for one more entry, polling
          // every millisecond; an interrupt ends the wait and the client is returned anyway.
          int curVector = WebClient.sessions.size();
          ServiceRouter.postAddJob(webCl);
          try {
              // wait until the new client has been registered
              while (WebClient.sessions.size() < curVector+1) {
                 Thread.sleep(1);
              }
          } catch (InterruptedException ie) { }

         }
         return webCl;
    }

    /**
     * Splits a request line into method and target: GET / HTTP/1.1 gives request GET and address
     * /, and returns true.
     */
    static boolean splitRequestLine(final String line, final String[] request,
                                    final String[] address) {
        // request line may look like "GET / HTTP/1.1"
        int space1 = 0;
        int space2 = 0;

        // request[0] is filled first, so a line with no space returns false with the whole line in
        // request[0].
        request[0] = line;
        space1 = request[0].indexOf(' ');
        if (space1 == -1) {
            return false;
        }
        request[0] = line.substring(0, space1);
        address[0] = line.substring(space1 + 1);
        space2 = address[0].indexOf(' ');
        // A line with a single space, such as GET /, leaves address[0] as / but returns false.
        if (space2 == -1) {
            return false;
        }
        address[0] = address[0].substring(0, space2);
        return true;
    }

    /**
     * Reports no match for any request line and pattern.
     */
    static boolean matchesPair(String requestLine, String pattern) {
        return false;
    }

    /**
     * Sets the client's label from a Host header only while the label is still null, so the first
     * Host header wins.
     */
    static void parseHostHeader(WebClient webCl, String line) {
         int c, e;
         // Take the Host header value after its last space and cut it
         // at the first space, colon or line end.
         // Host line may be:
         //  IPv4: Host:*
         //  IPv4: Host:host-name[:port]
         //  IPv6: Host:address
         //  IPv6: Host:[address]
         //  IPv6: Host:[address]:port
         if (webCl.label == null &&
             line.regionMatches(true, 0, "Host:", 0, 5)) {
             // The loop moves e past every space, so the value starts after the last one: Host:
             // example:8080 gives example:8080.
             c = 5;
             for (e = 5; (c = line.indexOf(' ', c)) != -1; e = ++c)
                 ;
             webCl.label = line.substring(e);
             // A bracketed address is kept up to and including the closing bracket.
             if (webCl.label.charAt(0)=='[') {
               // For Host:[::1]:8080 the closing bracket is at index 4, so the label becomes [::1]
               // and the port is dropped.
               e = webCl.label.indexOf(']', 1);
               if (e==-1) {
                   // Without a closing bracket the configured host name is used as the label.
                   webCl.label = MainMvConf.hostName;
                   return;
               } else {
                 webCl.label=webCl.label.substring(0, e+1);
                 return;
               }
             }
             // Other values are cut at the first space, colon, CR or LF, so example:8080 becomes
             // example.
             if ((c = AddressUtils.indexOfAnyChar(webCl.label,
                                           " :\r\n")) != -1) {
                 webCl.label = webCl.label.substring(0, c);
             }
         }
    }

    /**
     * Sends memFile as a complete HTTP/1.0 text/html reply and then closes the stream, which ends
     * the connection.
     */
    static int sendMemoryFile(byte[] memFile, BufferedOutputStream out) {
        try {
            out.write("HTTP/1.0 200 OK\r\n".getBytes());
            // Content-Length is the array length, so a 300-byte page is announced as 300.
            out.write(("Content-Length: " + memFile.length + "\r\n").getBytes());
            out.write("Content-Type: text/html\r\n\r\n".getBytes());
            out.write(memFile);
            out.flush();
            out.close();
        }
        catch (Exception e) {
            // After a failure a 400 status is tried on the same stream; any error there is dropped
            // and the original exception is logged.
            try {
                out.write("HTTP/1.0 400 No can do\r\n".getBytes());
                out.write("Content-Type: text/html\r\n\r\n".getBytes());
                out.flush();
                out.close();

            }
            catch(IOException ee) { }
            Log.LOG.warn("Error sending memory file", e);
        }

        // The array length is returned whether or not the bytes were sent.
        return memFile.length;
    }

    /**
     * Writes an HTTP/1.0 reply holding a GIF encoding of img; the stream is flushed but left open
     * for the caller.
     */
    static void writeImage(Image img, OutputStream os) {
      BufferedImage bi;
      if (img instanceof BufferedImage) {
        bi = (BufferedImage)img;
      } else {
        // Images that are not already buffered are converted; a null result means nothing is
        // written, not even a status line.
        bi = ControlCommands.toBufferedImage(img);
      }
      if (bi == null) {
        Log.LOG.warn("Error sending image: image has no size");
        return;
      }

      try {
        // The status and header go out before encoding starts, so a failure during encoding leaves
        // a partial reply on the stream.
        os.write("HTTP/1.0 200 OK\r\nContent-Type: image/gif\r\n\r\n".getBytes());
        ImageIO.write(bi, "gif", os);
        os.flush();
      }
      catch (IOException e) {
        Log.LOG.warn("Error sending image", e);
      }
    }

    /**
     * Handles a request that opens a channel for a web start client: the line carries a client id
     * read from index 4 and, after it, a channel flag.
     */
    static void handleChannelRequest(WebSocketWrapper socket, BufferedOutputStream out,
                HeaderReader reader, String requestLine, String host, boolean secure) {
        SessionConnection channel = null;
        // During shutdown the socket is closed and no client lookup is made.
        if (MainMvConf.shuttingDown) {
            if (Log.LOG.isTraceEnabled()) {
                Log.LOG.trace("Closing due to close all: " + socket);
            }
            try {
                // Here and in the closes below, RuntimeExceptions propagate while checked
                // exceptions from close are logged and end the call.
                socket.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                Log.LOG.warn("IOException closing zayavka socket " + socket, e);
                return;
            }
        } else {
            int[] ofs = new int[1];
            // A client id of 0 marks a new client, which gets the next value of the shared version
            // counter.
            int clientId = (int) AddressUtils.parseNumberAt(requestLine, ofs, 4);
            int channelFlag = (int) AddressUtils.parseNumberAt(requestLine, (int[]) null, ofs[0] + 1);
            boolean newClient = false;
            if (clientId == 0) {
                clientId = RequestDispatcher.version++;
                newClient = true;
            }
            WebClient webCl;
            if (secure) {
                webCl = WebClient.getOrCreate(host, clientId, "s");
            } else {
                webCl = WebClient.getOrCreate(host, clientId, "");
            }
            // With no client found or created, the socket is closed and nothing is sent.
            if (webCl == null) {
                if (Log.LOG.isTraceEnabled()) {
                    Log.LOG.trace("Closing due to null web client: " + socket);
                }
                try {
                    socket.close();
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    Log.LOG.warn("IOException closing zayavka socket " + socket, e);
                    return;
                }
            } else {
                // Only a channel flag of 0 registers a channel; any other flag leaves channel null
                // and falls through to the close below.
                if (channelFlag == 0) {
                    int mainPos;
                    int channelId;
                    // A :MAIN request uses the client's port as channel id; other requests get a
                    // fresh id from the shared counter.
                    if ((mainPos = requestLine.indexOf(":MAIN")) != -1) {
                        channelId = webCl.port;
                        if (newClient) {
                            webCl.closing = false;
                            // Login fields are read only for a new client that is not yet logged
                            // in, judged by state 0 or a null user.
                            if (webCl.state == 0 || webCl.user == null) {
                                // tab-separated fields follow the ":MAIN" marker
                                String secondField = "somestart11";
                                String firstField = "somestart12";
                                String extra = "";
                                // For :MAIN followed by tab A tab B tab, the first field is A and
                                // the second B, and login receives B first then A; a missing tab
                                // or a null login result sets clientId to 0.
                                int tab1 = requestLine.indexOf('\t', mainPos);
                                int tab2 = -1;
                                if (tab1 != -1) {
                                    tab2 = requestLine.indexOf('\t', tab1 + 1);
                                } else {
                                    clientId = 0;
                                }
                                if (tab2 != -1) {
                                    firstField = requestLine.substring(tab1 + 1, tab2);
                                    int start = tab2 + 1;
                                    int tab3;
                                    if ((tab3 = requestLine.indexOf('\t', start)) != -1) {
                                        secondField = requestLine.substring(start, tab3);
                                    } else {
                                        clientId = 0;
                                    }
                                } else {
                                    clientId = 0;
                                }
                                if (clientId != 0 && WebThread.login(secondField, firstField, webCl,
                                        new StringBuffer(), extra) == null) {
                                    clientId = 0;
                                }
                            }
                        }
                    } else {
                        channelId = RequestDispatcher.version++;
                    }
                    String response;
                    if (newClient) {
                        // A new client gets channel id, client id, the word java and
                        // webStartParam, tab-separated, where the client id is 0 if fields were
                        // missing or login failed; a known client gets only the channel id.
                        response = channelId + "\t" + clientId + "\tjava\t" + MainMvConf.webStartParam + "\t\r\n";
                    } else {
                        response = channelId + "\r\n";
                    }
                    // The channel takes over the socket, the header reader and the output stream,
                    // so they stay open after this method returns.
                    channel = new SessionConnection(webCl, channelId, socket);
                    channel.input = reader;
                    channel.output = out;
                    webCl.wsessions.add(channel);
                    try {
                        if (Log.LOG.isTraceEnabled()) {
                            Log.LOG.trace("Sending response to zayavka: " + socket);
                        }
                        // A write failure is logged but the channel stays registered with the
                        // client.
                        out.write(response.getBytes());
                        out.flush();
                    } catch (IOException e) {
                        Log.LOG.warn("IOExc while zayavka on " + socket, e);
                    }
                    // Only a new client whose id is still nonzero triggers the
                    // MVASYNCH_WEBSTARTAPP task.
                    if (newClient && clientId != 0) {
                        GuiTask event = new GuiTask("MVASYNCH_WEBSTARTAPP", 1234567, null, 0L, webCl);
                        MainMvConf.ui.post(event);
                    }
                }
                // channel is still null only when the flag was nonzero, and then the socket is
                // closed without any reply.
                if (channel == null) {
                    try {
                        if (Log.LOG.isTraceEnabled()) {
                            Log.LOG.trace("Closing zayavka socket: " + socket);
                        }
                        socket.close();
                        return;
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        Log.LOG.warn("IOException closing zayavka socket.", e);
                        return;
                    }
                }
            }
        }
    }

}
