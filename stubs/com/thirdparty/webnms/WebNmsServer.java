package com.thirdparty.webnms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Stand-in for the WebNMS server that a web client (data folder "webnm<server host>") talks to; that
 * server is a program outside this tree. It speaks what gui.WebNmsConnection and gui.WebNmsResponse read
 * and write: a client connects and writes int 100 and its client port; the server answers one UTF string,
 * then sends messages, each an int type and its body: 101 (open a window) with UTF host and UTF path,
 * 102 (close). It relays no SNMP requests (gui.SnmpRequestThread).
 * As a main: {@code WebNmsServer port [host path]} serves on port and, with host and path, has each
 * client open a window for them once it is connected.
 */
public final class WebNmsServer extends Thread {

    private final ServerSocket server;
    private final Vector clients = new Vector();
    private final String host, path;

    public WebNmsServer(int port, String host, String path) throws IOException {
        server = new ServerSocket(port);
        this.host = host;
        this.path = path;
        setDaemon(true);
        start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                Socket s = server.accept();
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                if (in.readInt() != 100) {
                    s.close();
                    continue;
                }
                out.writeUTF("connected, client port " + in.readInt());
                out.flush();
                if (host != null)
                    open(out, host, path);
                clients.add(out);
            }
        } catch (IOException e) {
        }
    }

    /** Has every connected client open a window for host and path (message 101). */
    public synchronized void openWindow(String host, String path) throws IOException {
        for (int i = 0; i < clients.size(); i++)
            open((DataOutputStream) clients.elementAt(i), host, path);
    }

    private static void open(DataOutputStream out, String host, String path) throws IOException {
        out.writeInt(101);
        out.writeUTF(host);
        out.writeUTF(path);
        out.flush();
    }

    /** Sends the close message (102) to every connected client. */
    public synchronized void closeClients() throws IOException {
        for (int i = 0; i < clients.size(); i++) {
            DataOutputStream out = (DataOutputStream) clients.elementAt(i);
            out.writeInt(102);
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        new WebNmsServer(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null)
                .join();
    }
}
