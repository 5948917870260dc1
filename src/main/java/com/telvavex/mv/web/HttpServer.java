package com.telvavex.mv.web;

import com.telvavex.mv.logging.AlarmManager;

import java.io.IOException;
import java.net.ServerSocket;

/**
* An object of this class corresponds to a web server object listening on
* a TCP port. This class can be used "as is" or be
* sub-classed if additional functionality is needed.
*/

public class HttpServer {

	final int port;

	public HttpServer(String appName, String version, int port) {
		this.port = port;
	}

	/**
	 * Blocks for as long as the server runs, starting one WebThread per accepted connection. It
	 * returns only after a failure, which is logged and raised as an alarm.
	 */
	public final void serve() {
		ServerSocket replyServer;
		// This starts as the configured port, so the failure alarm still has a number if binding
		// fails.
		int indicatedPort = port;

		try {
			// start listening
			replyServer = createServerSocket2();
			// Reports the port actually bound, which differs from port when port is 0.
			indicatedPort = replyServer.getLocalPort();

			if (this instanceof SslHttpServer) {
				AlarmManager.raiseSimpleAlarm(null, 0,
				"Secure (HTTPS) Web Server Started on TCP port "+indicatedPort,
							2, 2);
			} else {
				AlarmManager.raiseSimpleAlarm(null, 0,
					"HTTP Web Server Started on TCP port "+indicatedPort, 2, 2);
			}

			while (true) {
				// waiting for connections
				// accept an incoming connection

				WebSocketWrapper requestSocket = new WebSocketWrapper(replyServer.accept());
				new WebThread(requestSocket).start();
			}
		} catch (Exception e) {
			Log.LOG.warn("Unable to listen on " +	port + ".", e);
			if (this instanceof SslHttpServer) {
				AlarmManager.raiseSimpleAlarm(null, 0,
				"Could not start/run Secure (HTTPS) Web Server on TCP port "+
					indicatedPort, 1, 1);
			} else {
				AlarmManager.raiseSimpleAlarm(null, 0,
			"Could not start/run HTTP Web Server on TCP port "+indicatedPort,
				1, 1);
			}
			return;
		}
	}

	/**
	 * SslHttpServer overrides this to supply a TLS listening socket.
	 */
	ServerSocket createServerSocket2() throws IOException {
		return new ServerSocket(port);
	}

}
