package com.telvavex.mv.logging;

import static org.junit.Assert.assertTrue;

import com.telvavex.mv.gui.EventQueueRunner;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.UserAccount;
import com.telvavex.mv.kernel.UserAuthManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

/** A logged-in TL1/telnet session whose client leaves ends: its thread closes the socket and finishes. */
public class Tl1EndOfStreamTest {

    private static String readUntil(InputStream in, String end) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c; !sb.toString().endsWith(end) && (c = in.read()) != -1; )
            sb.append((char) c);
        return sb.toString();
    }

    @Test(timeout = 10000)
    public void sessionEndsWhenTheClientLeaves() throws Exception {
        UserAuthManager.accounts.add(new UserAccount(1, 0, "SUPERVISOR", "", "NO", 1, "None"));	// no password
        MainMvConf.ui = new EventQueueRunner();
        MainMvConf.ui.queue = new Vector<Object>() {	// session list and audit messages are dropped
            public synchronized boolean add(Object task) {
                return true;
            }
        };
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        MainMvConf.trapPort = ss.getLocalPort();
        new TcpListener(MainMvConf.trapPort, ss);	// as startTcpServer opens it
        Thread session = null;
        try {
            try (Socket s = new Socket("127.0.0.1", MainMvConf.trapPort)) {
                s.setSoTimeout(5000);
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                readUntil(in, "Enter User Name>");
                out.write("SUPERVISOR\r\n".getBytes());
                readUntil(in, "Enter password>");
                out.write("\r\n".getBytes());
                assertTrue(readUntil(in, "commands\r\n\n").contains("Successfull login"));
                for (Thread t : Thread.getAllStackTraces().keySet())
                    if (t instanceof TL1Session)
                        session = t;
            }
            session.join(3000);
            assertTrue("the session thread still runs", !session.isAlive());
        } finally {
            ss.close();
        }
    }
}
