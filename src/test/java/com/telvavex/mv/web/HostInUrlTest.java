package com.telvavex.mv.web;

import static org.junit.Assert.assertTrue;

import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.DeviceList;
import com.telvavex.mv.kernel.DeviceList2;
import com.telvavex.mv.kernel.KernelContext;
import com.telvavex.mv.kernel.MainMvConf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The URLs of a web console page carry the host the browser named in its Host header. */
public class HostInUrlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 20000)
    public void refreshUrlCarriesTheHostHeader() throws Exception {
        MainMvConf.ui = null;
        MainMvConf.dataDir = tmp.getRoot().getPath();
        tmp.newFolder("data");
        tmp.newFolder("local");
        for (String name : new String[] {"commands.h", "methods.h", "defines.h", "local/oem.def"})
            Files.copy(new File("run", name).toPath(), new File(tmp.getRoot(), name).toPath());
        try (FileWriter w = new FileWriter(new File(tmp.getRoot(), "devices.alo"))) {
            w.write("NMS 1 LANorama_NMS /\n");
        }
        KernelContext context = new KernelContext(null);
        context.owner = new CtrlWindow(null, null, null, null, null, 0, null, null, 0, null, null);
        new DeviceList2();
        context.devices = new DeviceList();
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
             Socket browser = new Socket("127.0.0.1", server.getLocalPort())) {
            browser.setSoTimeout(5000);
            new WebThread(new WebSocketWrapper(server.accept())).start();
            String body = "web_poll_int=33";
            browser.getOutputStream().write(("POST /MPR=7:/ HTTP/1.0\r\nHost: nms.example:8080\r\nContent-Length: "
                    + body.length() + "\r\n\r\n" + body).getBytes("ISO-8859-1"));
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream in = browser.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                reply.write(buf, 0, n);
            String page = reply.toString("ISO-8859-1");
            assertTrue(page, page.contains("CONTENT=\"33;URL=http://nms.example:"));
        }
    }
}
