/*
 * Connects to MainMvConf.embedName on MainMvConf.webPort, over SSL when useSsl is set and an SSL
 * socket factory exists. It then sends code 100 with this client's port and reads one text reply.
 * The constructor starts the thread only after this exchange succeeds. The thread reads
 * message-type integers in a loop and hands each one, with the stream, to WebNmsResponse to read
 * its body. A connect error is logged and no thread starts; a read error ends the loop and closes
 * the streams and socket.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/*
 Open communication window for new panel
 */

public class WebNmsConnection extends Thread
{
	static final Logger log=Logger.getLogger(WebNmsConnection.class.getName());
        
        /**
         * Must be set before construction, because it is sent right after message code 100.
         */
        public static int clientPort;
        public static boolean useSsl = true;

	private Socket socket = null;
	private DataInputStream input = null;
	private DataOutputStream output = null;

	public WebNmsConnection() 
	{
		try {
        if(log.isTraceEnabled())
            log.trace("trying to start WebNMSServer "+useSsl+" "+MainMvConf.embedName+" "+MainMvConf.webPort);
            if(useSsl && SnmpRequestThread.sslSocketFactory != null) {
                socket = new Socket(MainMvConf.embedName, MainMvConf.webPort);
                SSLSocket sslsocket = (SSLSocket) SnmpRequestThread.sslSocketFactory.createSocket(MainMvConf.embedName, MainMvConf.webPort);
                sslsocket.startHandshake();
                socket = sslsocket;
            } else {
                socket = new Socket(MainMvConf.embedName, MainMvConf.webPort); 
            }
	        input = new DataInputStream(socket.getInputStream());
	        output = new DataOutputStream(socket.getOutputStream());   
	        output.writeInt(100);
	        output.writeInt(clientPort);
            String response = input.readUTF();
            if(log.isTraceEnabled())
                log.trace("sent from WebNMSServer mport="+clientPort + " received="+response);
	    }
	        catch (Exception e) {
	        log.warn("Cannot connect to WebNMS server", e);
	        return;
	    }
		
		start();
	}
	 
	@Override
	public void run() 
	{
	    try {
	        // WebNmsResponse reads its payload synchronously from the same stream, so the next
	        // readInt starts at the following message.
	        while(true) {
	            int msgType = input.readInt();
	            new WebNmsResponse(msgType, input);
	        }		       
	    } 
	    catch(IOException ioException) {
	    	if(log.isTraceEnabled()) 
	        	log.trace("error reading stream from webNMS", ioException);
		try {
                    if(output != null) output.close();
                    if(input != null) input.close();
                    if(socket != null) socket.close();		 
	        } 
		    catch(IOException ioe) {
		    }
		}
    }
 }
