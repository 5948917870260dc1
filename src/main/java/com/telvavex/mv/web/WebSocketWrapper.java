/*
 * Wraps one accepted socket, passing through its streams, addresses and read timeout, and keeps a
 * count of wrappers not yet closed for trace output.
 */
package com.telvavex.mv.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class WebSocketWrapper {
	private final static Logger LOG = Logger.getLogger(WebSocketWrapper.class);

	/**
	 * Incremented by each constructor and decremented by the first close of each wrapper.
	 */
	private static int openCount;

	private final Socket socket;
	private boolean open = true;

	public WebSocketWrapper(Socket socket) {
		this.socket = socket;
		openCount++;
		if (LOG.isTraceEnabled()) LOG.trace("Creating " + this);
	}
	
	public final InetAddress getRemoteAddress() {
		return socket.getInetAddress();
	}

	public final OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public final InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public final InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	/**
	 * The open flag makes repeated calls do nothing, so the count drops only once per wrapper.
	 */
	public final void close() throws IOException {
		try {
			if (open) {
				openCount--;
				if (LOG.isTraceEnabled()) LOG.trace("Closing " + this);
				open = false;
				socket.close();
			}
		} catch (IOException e) {
			// Rethrows the IOException itself, not wrapped.
			throw sneakyThrow(e);
		}
	}

	public final void setTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	@Override
	public String toString() {
		// The count shown is the total across all wrappers at the time of the call.
		return "SslSocket " + socket + ", total=" + openCount + (open ? "" : " (closed)");
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
