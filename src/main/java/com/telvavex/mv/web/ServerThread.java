/*
 * Each constructor call stores the port, the secure flag and, for secure mode, scheme "s" in
 * static fields and then starts the thread, so WebStartSetup can read them right after
 * construction.
 */
package com.telvavex.mv.web;

public final class ServerThread extends Thread {

    static int port = 80;
    static boolean secure = false;
    static String scheme="";

    public ServerThread(int port, boolean secure) {
          ServerThread.port = port;
          ServerThread.secure = secure;
          if (secure) {
           scheme = "s";
          }
          super.start();
    }

    @Override
    public final void run() {
        if (secure) {
            new SslHttpServer("WEBNMSServer", "1.0", port).serve();
        } else {
            new HttpServer("WEBNMSServer", "1.0", port).serve();
        }
    }
}
