/*
 * Serves the current time over TCP: start2 binds the server socket once and starts one thread,
 * whose loop accepts each client, writes one 4-byte seconds count, then closes that connection.
 */
package com.telvavex.mv.logging;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public final class TimeServer implements Runnable
{
	private ServerSocket serverSocket;
	private int port;
	private boolean running = false;

	public TimeServer() 
	{
		this.port = 37;
	}

	public TimeServer(int port) 
	{
		this.port = port;
	}

	public final void start2() throws IOException 
	{
		final TimeServer ts = this;
		if (ts.serverSocket == null)
			ts.serverSocket = new ServerSocket(ts.port);

		// The running guard keeps repeated start2 calls from starting a second accept thread.
		if (!this.running) 
		{
			this.running = true;
			new Thread(this).start();
		}
	}

	@Override
	public final void run() 
	{
		ServerSocket ss = this.serverSocket;
		Socket s = null;

		while (this.running) 
		{
			try 
			{
				s = ss.accept();
				DataOutputStream out = new DataOutputStream(s.getOutputStream());

				// seconds since 1900-01-01
				int t1900 = (int) ((System.currentTimeMillis() + 500L) / 1000L + 2208988800L);
				out.writeInt(t1900);
				out.flush();
			} 
			catch (IOException e) 
			{
			} 
			finally 
			{
				if (s != null)
					try 
					{
						s.close();
					} 
					catch (IOException e) 
					{
						System.err.println("close socket error: " + e);
					}
			}
		}
	}
}
