package com.telvavex.mv.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.gui.ActionContext;
import com.telvavex.mv.gui.EventQueueRunner;
import com.telvavex.mv.gui.GuiTask;
import com.telvavex.mv.kernel.MainMvConf;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The RFC 868 time servers ServerManager.init starts: TCP (TimeServer) and UDP (UdpServerManager). */
public class TimeServerTest {

    private static long secondsSince1900() {
        return System.currentTimeMillis() / 1000L + 2208988800L;
    }

    @Test
    public void tcpServerAnswersSecondsSince1900() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        new TimeServer(port).start2();
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(3000);
            long t = new DataInputStream(s.getInputStream()).readInt() & 0xffffffffL;
            assertTrue(Math.abs(t - secondsSince1900()) <= 2);
        }
    }

    @Test
    public void udpServerAnswersSecondsSince1900InFourOctets() throws Exception {
        final BlockingQueue<GuiTask> posted = new LinkedBlockingQueue<GuiTask>();
        MainMvConf.ui = new EventQueueRunner();
        MainMvConf.ui.queue = new Vector<Object>() {
            public synchronized boolean add(Object task) {
                return posted.add((GuiTask) task);
            }
        };
        try (DatagramSocket free = new DatagramSocket(0)) {
            MainMvConf.protoVersion = free.getLocalPort();
        }
        assertEquals(MainMvConf.protoVersion, UdpServerManager.startServer(MainMvConf.protoVersion, null, null));
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket client = new DatagramSocket(0, lo)) {
            client.setSoTimeout(3000);
            client.send(new DatagramPacket(new byte[1], 1, lo, MainMvConf.protoVersion));
            UdpListener request = null;
            for (GuiTask task; request == null && (task = posted.poll(3, TimeUnit.SECONDS)) != null; ) {
                if (task.data instanceof ActionContext) {
                    request = ((ActionContext) task.data).listener;
                }
            }
            assertNotNull(request);
            // what ControlCommands.dispatchAction does with a UDP_REQUEST on the UI thread
            UdpServerManager.handleRequest(request);
            DatagramPacket reply = new DatagramPacket(new byte[16], 16);
            client.receive(reply);
            assertEquals(4, reply.getLength());
            long t = new DataInputStream(new java.io.ByteArrayInputStream(reply.getData())).readInt() & 0xffffffffL;
            assertTrue(Math.abs(t - secondsSince1900()) <= 2);
        } finally {
            UdpServerManager.startServer(MainMvConf.protoVersion, "STOP", null);
        }
    }
}
