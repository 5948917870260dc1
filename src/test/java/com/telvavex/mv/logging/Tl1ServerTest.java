package com.telvavex.mv.logging;

import static org.junit.Assert.assertEquals;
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
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

/** The TL1/telnet remote CLI server (ServerManager.startTcpServer on the bridge.def TL1 port). */
public class Tl1ServerTest {

    /** Reads until the text ends with the given prompt or the peer closes. */
    private static String readUntil(InputStream in, String prompt) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c; !sb.toString().endsWith(prompt) && (c = in.read()) != -1; ) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    /** Opens the server on a free port as startTcpServer does; the session list and audit messages are dropped. */
    private static ServerSocket listen() throws Exception {
        MainMvConf.ui = new EventQueueRunner();
        MainMvConf.ui.queue = new Vector<Object>() {
            public synchronized boolean add(Object task) {
                return true;
            }
        };
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        MainMvConf.trapPort = ss.getLocalPort();
        new TcpListener(MainMvConf.trapPort, ss);
        return ss;
    }

    @Test(timeout = 10000)
    public void telnetLoginAsksNameAndPasswordAndRefusesAWrongOne() throws Exception {
        ServerSocket ss = listen();
        try (Socket s = new Socket("127.0.0.1", MainMvConf.trapPort)) {
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            assertTrue(readUntil(in, "Enter User Name>").contains("Remote CLI! Please Login"));
            out.write("nosuchuser\r\n".getBytes());
            assertTrue(readUntil(in, "Enter password>").endsWith("Enter password>"));
            out.write("wrong\r\n".getBytes());
            String answer = readUntil(in, "Good-bye!");
            assertTrue(answer, answer.contains("Bad login, Good-bye!"));
            assertEquals(-1, in.read());
        } finally {
            ss.close();
        }
    }

    /** A logged-in session whose client leaves ends: its thread closes the socket and finishes. */
    @Test(timeout = 10000)
    public void aSessionEndsWhenItsClientLeaves() throws Exception {
        UserAuthManager.accounts.add(new UserAccount(1, 0, "SUPERVISOR", "", "NO", 1, "None"));	// no password
        ServerSocket ss = listen();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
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
                    if (t instanceof TL1Session && !before.contains(t))
                        session = t;
            }
            session.join(3000);
            assertTrue("the session thread still runs", !session.isAlive());
        } finally {
            ss.close();
        }
    }
}
