package com.telvavex.mv.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Web console: the device search form selects the device on its map (@extdir\findweb reads the searched name),
 * ARRANGE_EQUAL arranges the client's map and SAVE_MAP saves it (@extdir\localset sets the map operation). The
 * client then expires: the windows those describers left (no frame of their own, no content) close with it.
 */
public class WebMapActionsTest {

    @Test(timeout = 120000)
    public void searchArrangeAndSave() throws Exception {
        Path dir = ProStart.copyRun();
        Files.write(dir.resolve("data/dev1.dev"), "label=dev1\nn_interfaces=1\nif1=IP 127.0.0.1 Ethernet 0 2 1\n".getBytes("ISO-8859-1"));
        Files.write(dir.resolve("data/main.map"), "dev1 1\n".getBytes("ISO-8859-1"));
        ProStart.start(dir);
        Device2 dev = MainMvConf.context.devices.findByName(-1, "dev1");
        MapPage map = MainMvConf.findMap("main");
        Matcher m = Pattern.compile("MPR=(\\d+)").matcher(http("POST /", "username=SUPERVISOR&password=&purpose=test"));
        assertTrue(m.find());
        String client = "/MPR=" + m.group(1) + ":/";

        ProStart.onEdt(() -> map.selected = null);
        http("POST " + client, "loc_dev_name=dev1");
        waitFor(() -> map.selected == dev.view);
        assertSame(dev.view, map.selected);

        http("GET " + client + "ARRANGE_EQUAL", null);
        waitFor(() -> dev.view.bounds.getLocation().equals(new Point(24, 24)));
        assertEquals(new Point(24, 24), dev.view.bounds.getLocation());

        http("GET " + client + "SAVE_MAP", null);
        Path coo = dir.resolve("data/main.coo");
        waitFor(() -> {
            try {
                return Files.exists(coo) && new String(Files.readAllBytes(coo), "ISO-8859-1").startsWith("dev1 24 24");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(new String(Files.readAllBytes(coo), "ISO-8859-1").startsWith("dev1 24 24"));

        WebClient web = (WebClient) WebClient.sessions.lastElement();
        web.lastActive = 0;
        ProStart.onEdt(WebClient::expireInactive);
        for (int i = 0; i <= MainMvConf.manager.lastIndex(); i++) {
            CtrlWindow w = (CtrlWindow) MainMvConf.manager.elementAt(i);
            assertTrue(w == null || w.linked != web);
        }
        assertTrue(http("GET /", null).contains("200"));
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
    }

    private static String http(String request, String body) throws Exception {
        String head = request + " HTTP/1.0\r\nHost: 127.0.0.1\r\n"
                + (body == null ? "\r\n" : "Content-Length: " + body.length() + "\r\n\r\n" + body);
        try (Socket s = new Socket("127.0.0.1", MainMvConf.listenPort)) {
            s.setSoTimeout(20000);
            s.getOutputStream().write(head.getBytes("ISO-8859-1"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("ISO-8859-1");
        }
    }
}
