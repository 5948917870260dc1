/*
 * Wraps one WebSocketWrapper with the client that owns it and the port it serves; input and output
 * are assigned after construction. close is synchronized and checks closed, so the socket is
 * closed at most once even when close and finalize both run.
 */
package com.telvavex.mv.session;

import com.telvavex.mv.web.HeaderReader;
import com.telvavex.mv.web.WebSocketWrapper;

import java.io.BufferedOutputStream;
import java.io.IOException;

public final class SessionConnection
{
	public final WebSocketWrapper  socket;
	public final int port;
	public HeaderReader  input;
	public BufferedOutputStream  output;

	public final WebClient owner;
	private boolean closed;

	@Override
	protected final void finalize() throws Throwable
	{
		this.close();
		super.finalize();
	}

	public synchronized final void close()
	{
		if(this.closed) {
			return;
		}
		this.closed = true;
		try {
			this.socket.close();
		}
		catch(IOException ex) {
			RequestDispatcher.LOG.warn("IOException closing WSession socket.");
		}


	}

	public SessionConnection(final WebClient owner, final int port, final WebSocketWrapper wrapper) {
		this.port = port;
		this.owner = owner;
		this.socket = wrapper;
	}

	@Override
	public final String toString() {
		return socket.toString();
	}
}
