/*
 * Accepts connections in its own thread and hands each socket to a new TL1Session built with this
 * listener, until MainMvConf.spareU is set or accept throws. ServerManager walks sessions to queue
 * alarms and responses.
 */
package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.MainMvConf;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public final class TcpListener extends Thread
{

	public TcpListener(int p, ServerSocket ss)
	{
		port = p;
		serverSocket = ss;
		sessions = new Vector(12, 10);
		start();
	}

	public final void run()
	{
		Socket socket = null;
		try
		{
			while (!MainMvConf.spareU)
			{	
				socket = serverSocket.accept();
				new TL1Session(this, socket);
			}
		}
		catch(IOException e) { }
		if(socket != null)
		{
			try
			{
				socket.close();
			}
			catch(IOException e)
			{
				System.err.println("TCPServer close socket error: " + e);
			}
		}
	}

	public int port;
	private ServerSocket serverSocket;
	public Vector sessions;
}
