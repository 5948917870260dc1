package com.telvavex.mv.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.gui.EventQueueRunner;
import com.telvavex.mv.kernel.MainMvConf;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An alarm mail file sent by deliverMail (the path of sendMail/sendEmail) to an SMTP server on loopback. */
public class MailTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 10000)
    public void mailFileIsDeliveredToTheSmtpServer() throws Exception {
        MainMvConf.ui = new EventQueueRunner();
        MainMvConf.ui.queue = new Vector<Object>() {	// error messages would go to the map window
            public synchronized boolean add(Object task) {
                return true;
            }
        };
        final ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final StringBuffer dialog = new StringBuffer();
        Thread server = new Thread() {
            public void run() {
                try (Socket s = smtp.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    OutputStream out = s.getOutputStream();
                    out.write("220 test\r\n".getBytes());
                    boolean data = false;
                    for (String line; (line = in.readLine()) != null; ) {
                        dialog.append(line).append('\n');
                        String reply = data ? (line.equals(".") ? "250 queued" : null)
                                : line.startsWith("DATA") ? "354 go" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
                        data = data ? !line.equals(".") : line.startsWith("DATA");
                        if (reply != null) {
                            out.write((reply + "\r\n").getBytes());
                            out.flush();
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        server.start();
        MainMvConf.trapAddress = "127.0.0.1";
        MainMvConf.smtpPort = smtp.getLocalPort();
        MainMvConf.smtpAuth = 0;
        MainMvConf.smtpSecurity = 0;
        MainMvConf.fromAddress = "nms@example.com";
        File mail = tmp.newFile("email.log");
        Files.write(mail.toPath(), "2026-12-12 10:00:00:map1:dev1:CRITICAL:link down\n".getBytes());

        assertEquals(0, ScriptCommands.deliverMail(mail.getPath(), "admin@example.com", "NMS,dev1"));
        server.join(5000);
        smtp.close();
        String text = dialog.toString();
        assertTrue(text, text.contains("MAIL FROM:<nms@example.com>"));
        assertTrue(text, text.contains("RCPT TO:<admin@example.com>"));
        assertTrue(text, text.contains("Subject: NMS,dev1"));
        assertTrue(text, text.contains("dev1:CRITICAL:link down"));
    }
}
