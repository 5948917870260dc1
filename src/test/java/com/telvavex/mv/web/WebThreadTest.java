package com.telvavex.mv.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.gui.EventQueueRunner;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.DeviceList;
import com.telvavex.mv.kernel.DeviceList2;
import com.telvavex.mv.kernel.KernelContext;
import com.telvavex.mv.kernel.MainMvConf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The web console: one WebThread per accepted socket, as HttpServer.serve starts them. */
public class WebThreadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String oldDataDir;
    private KernelContext oldContext;
    private EventQueueRunner oldUi;
    private ServerSocket server;

    @Before
    public void kernel() throws Exception {
        oldDataDir = MainMvConf.dataDir;
        oldContext = MainMvConf.context;
        oldUi = MainMvConf.ui;
        MainMvConf.ui = null;                      // web clients are registered at once
        MainMvConf.dataDir = tmp.getRoot().getPath();
        tmp.newFolder("data");
        tmp.newFolder("local");
        for (String name : new String[] {"commands.h", "methods.h", "defines.h", "local/oem.def"}) {
            Files.copy(new File("run", name).toPath(), new File(tmp.getRoot(), name).toPath());
        }
        try (FileWriter w = new FileWriter(new File(tmp.getRoot(), "devices.alo"))) {
            w.write("NMS 1 LANorama_NMS /\n");
        }
        // as MainMvConf.start builds the kernel before it starts the web server
        KernelContext context = new KernelContext(null);
        context.owner = new CtrlWindow(null, null, null, null, null, 0, null, null, 0, null, null);
        new DeviceList2();
        context.devices = new DeviceList();
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void restore() throws Exception {
        server.close();
        MainMvConf.dataDir = oldDataDir;
        MainMvConf.context = oldContext;
        MainMvConf.ui = oldUi;
    }

    /** Sends the request in parts (a pause between them) and returns the whole reply. */
    private String exchange(String... parts) throws Exception {
        try (Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
            client.setSoTimeout(5000);
            new WebThread(new WebSocketWrapper(server.accept())).start();
            OutputStream out = client.getOutputStream();
            for (String part : parts) {
                out.write(part.getBytes("ISO-8859-1"));
                out.flush();
                Thread.sleep(100);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream in = client.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                reply.write(buf, 0, n);
            return reply.toString("ISO-8859-1");
        }
    }

    @Test(timeout = 20000)
    public void firstPageIsTheLoginFormWithItsContentLength() throws Exception {
        String reply = exchange("GET / HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n");
        assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n"));
        int end = reply.indexOf("\r\n\r\n");
        String length = reply.substring(0, end).replaceAll("(?s).*Content-Length: (\\d+).*", "$1");
        assertEquals(reply.length() - end - 4, Integer.parseInt(length));
        assertTrue(reply, reply.contains("NAME=\"username\"") && reply.contains("NAME=\"password\""));
    }

    @Test(timeout = 20000)
    public void postedFormIsReadWholeWhenItArrivesInParts() throws Exception {
        String body = "x=" + new String(new char[3000]).replace('\0', 'y') + "&web_poll_int=33";
        String reply = exchange("POST /MPR=7:/ HTTP/1.0\r\nHost: 127.0.0.1\r\nContent-Length: " + body.length()
                + "\r\n\r\n" + body.substring(0, 10), body.substring(10));
        // the refresh interval posted at the end of the form is the page's refresh time
        assertTrue(reply, reply.contains("CONTENT=\"33;URL=http://"));
    }
}
