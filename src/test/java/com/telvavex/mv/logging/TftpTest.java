package com.telvavex.mv.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.gui.EventQueueRunner;
import com.telvavex.mv.kernel.AlarmList;
import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.KernelContext;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.PendingList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The TFTP server (tftpStart "S") and client (tftpStart get) of the program, RFC 1350 over loopback. */
public class TftpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Transfer server;
    private byte[] content = new byte[600];	// one full block of 512 and a last one of 88

    @Before
    public void startServer() throws Exception {
        MainMvConf.ui = new EventQueueRunner();
        MainMvConf.ui.queue = new Vector<Object>() {	// the messages for the map window are dropped
            public synchronized boolean add(Object task) {
                return true;
            }
        };
        new Random(7).nextBytes(content);
        Files.write(new File(tmp.getRoot(), "image.bin").toPath(), content);
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        server = TransferRegistry.startServer(port, tmp.getRoot().getPath(), 2, 2, null, null, false);
        for (int i = 0; i < 100 && server.socket == null; i++) {
            Thread.sleep(20);
        }
        assertTrue("server socket bound", server.socket != null);
    }

    @After
    public void stopServer() {
        assertEquals(1, TransferRegistry.stopTransfer(server.id));
    }

    @Test
    public void serverSendsAFileBlockByBlockToAReadRequest() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (DatagramSocket client = new DatagramSocket(0, lo)) {
            client.setSoTimeout(3000);
            byte[] rrq = "\0\1image.bin\0octet\0".getBytes("ISO-8859-1");
            client.send(new DatagramPacket(rrq, rrq.length, lo, server.port));
            byte[] buf = new byte[516];
            for (int block = 1; ; block++) {
                DatagramPacket data = new DatagramPacket(buf, buf.length);
                client.receive(data);
                // DATA, numbered blocks, from the transfer's own port (its TID)
                assertEquals(3, buf[1]);
                assertEquals(block, ((buf[2] & 0xff) << 8) | (buf[3] & 0xff));
                got.write(buf, 4, data.getLength() - 4);
                byte[] ack = { 0, 4, buf[2], buf[3] };
                client.send(new DatagramPacket(ack, 4, data.getAddress(), data.getPort()));
                if (data.getLength() < 516) {
                    break;
                }
            }
        }
        assertArrayEquals(content, got.toByteArray());
    }

    @Test
    public void readRequestForAMissingFileGetsAnErrorPacketAtOnce() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket client = new DatagramSocket(0, lo)) {
            client.setSoTimeout(1000);	// under the server's 2 s timeout: the error must not wait for it
            byte[] rrq = "\0\1missing.bin\0octet\0".getBytes("ISO-8859-1");
            client.send(new DatagramPacket(rrq, rrq.length, lo, server.port));
            byte[] buf = new byte[516];
            client.receive(new DatagramPacket(buf, buf.length));
            assertEquals(5, buf[1]);	// ERROR
            assertEquals(1, buf[3]);	// file not found
        }
    }

    @Test
    public void clientFetchesAFileFromTheServer() throws Exception {
        File local = new File(tmp.getRoot(), "copy.bin");
        // as tftpStart("G" host ... remote local port) passes it: "G" = get, not 'S'(end)
        TransferRegistry.startClient(server.port, "127.0.0.1", 2, 2, "G", "image.bin", local.getPath(), null, null, false);
        for (int i = 0; i < 150 && !(local.exists() && Arrays.equals(content, Files.readAllBytes(local.toPath()))); i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void clientSendsAFileThatTheServerStores() throws Exception {
        File local = new File(tmp.getRoot(), "image.bin");
        File stored = new File(tmp.getRoot(), "upload.bin");
        // 'S' = send: the local file goes to the server under the remote name (WRQ)
        TransferRegistry.startClient(server.port, "127.0.0.1", 2, 2, "S", local.getPath(), "upload.bin", null, null, false);
        for (int i = 0; i < 150 && !(stored.exists() && Arrays.equals(content, Files.readAllBytes(stored.toPath()))); i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
    }

    /** A script window with its registers, and a command "$r=...(params)" of it. */
    private static CtrlWindow scriptWindow() {
        MainMvConf.manager = new AlarmList();
        MainMvConf.holder = new PendingList();
        CtrlWindow w = new CtrlWindow(null, null, null, null, null, 0, null, null, 0, null, null);
        new KernelContext(w);
        w.variables = new long[20];
        return w;
    }

    private static Command command(int r, String params) {
        Command x = Command.createEmpty();
        x.targetVar = "$" + r;
        x.resultIndex = (char) r;
        x.params = params;
        return x;
    }

    @Test
    public void tftpStartWithOnlyAPortTakesTheDefaultTimeoutAndRetries() throws Exception {
        CtrlWindow w = scriptWindow();
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        String local = new File(tmp.getRoot(), "copy.bin").getPath();
        String[] params = {"\"S\" \"" + tmp.getRoot().getPath() + "\" NOWAIT " + port,	// server
                "\"C\" \"127.0.0.1\" NOWAIT \"G\" \"image.bin\" \"" + local + "\" " + server.port};	// client
        for (String p : params) {
            assertEquals(-1, ScriptCommands.tftpStart2(w, command(1, p)));
            Transfer t = (Transfer) TransferRegistry.transfers.lastElement();
            TransferRegistry.stopTransfer(t.id);
            assertEquals(p, 5, t.timeout);
            assertEquals(p, 3, t.retries);
        }
    }

    @Test
    public void tftpGetBytesGivesTheByteCountAndPutsTheBlockInTheRegister() {
        CtrlWindow w = scriptWindow();
        server.lastBlock = 2;
        server.bytesTransferred = 600;
        // n_bytes=tftpGetBytes(reghandle result)
        assertEquals(1, ScriptCommands.tftpGetBytes2(w, command(1, server.id + " $2")));
        assertEquals(600, w.variables[1]);
        assertEquals(2, w.variables[2]);
    }
}
