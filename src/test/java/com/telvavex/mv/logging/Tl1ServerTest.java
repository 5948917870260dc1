package com.telvavex.mv.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.gui.EventQueueRunner;
import com.telvavex.mv.kernel.MainMvConf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

    @Test(timeout = 10000)
    public void telnetLoginAsksNameAndPasswordAndRefusesAWrongOne() throws Exception {
        MainMvConf.ui = new EventQueueRunner();
        MainMvConf.ui.queue = new Vector<Object>() {	// session list and audit messages are dropped
            public synchronized boolean add(Object task) {
                return true;
            }
        };
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        MainMvConf.trapPort = ss.getLocalPort();
        new TcpListener(MainMvConf.trapPort, ss);	// as startTcpServer opens it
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
}
