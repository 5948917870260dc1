package com.telvavex.mv.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.gui.EventQueueRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.junit.Test;

/** Script sendEmail(message,subject address): the mail goes to the address it names, with only its own body. */
public class ScriptMailTest {

    /** Takes one SMTP session on the socket and returns what the client said. */
    private static String smtpSession(ServerSocket smtp) throws Exception {
        StringBuilder dialog = new StringBuilder();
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
                if (reply != null)
                    out.write((reply + "\r\n").getBytes());
            }
        }
        return dialog.toString();
    }

    @Test(timeout = 20000)
    public void scriptMailGoesToTheNamedAddressWithOnlyItsOwnBody() throws Exception {
        Path dir = Files.createTempDirectory("mail");
        for (String h : new String[] {"methods.h", "commands.h", "defines.h"})
            Files.copy(new File("run", h).toPath(), dir.resolve(h), StandardCopyOption.REPLACE_EXISTING);
        Files.write(dir.resolve("notify.dso"), "2: #:1 0, n_methods=0, n_items=0, n_vars=10, n_regs=10\n2: _44(3>4)\n".getBytes());
        Files.createDirectories(dir.resolve("data/oper"));
        MainMvConf.dataDir = dir.toString();
        MainMvConf.ui = new EventQueueRunner();
        final Vector<Object> resumed = new Vector<Object>();
        MainMvConf.ui.queue = new Vector<Object>() {	// the continue event the map window would run
            public synchronized boolean add(Object task) {
                return resumed.add(task);
            }
        };
        MainMvConf.manager = new AlarmList();
        MainMvConf.holder = new PendingList();
        UserAuthManager.currentUser = new UserAccount(0, 0, "oper", "", "", 0, "");
        CtrlWindow w = new CtrlWindow(null, null, null, null, null, 0, null, null, 0, null, null);
        new KernelContext(w);
        w.variables = new long[20];
        w.description = new Describer("@notify", null, null);
        MainMvConf.manager.add(w);	// the script's window is still open when its mail is sent
        ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        MainMvConf.trapAddress = "127.0.0.1";
        MainMvConf.smtpPort = smtp.getLocalPort();
        MainMvConf.fromAddress = "nms@example.com";
        MainMvConf.adminEmail = "admin@example.com";

        String[] bodies = {"first message", "second message"};
        for (int i = 0; i < bodies.length; i++) {
            Command send = Command.createEmpty();
            send.params = "\"" + bodies[i] + "\",\"Link\" \"oper@example.com\"";
            assertEquals(-1, ScriptCommands3.sendEmail2(w, send));
            String mail = smtpSession(smtp);
            assertTrue(mail, mail.contains("RCPT TO:<oper@example.com>"));
            assertTrue(mail, mail.contains("Subject: Link"));
            assertTrue(mail, mail.contains(bodies[i]));
            assertFalse(mail, i > 0 && mail.contains(bodies[0]));
            while (resumed.isEmpty())	// the script goes on only once the mail is sent
                Thread.sleep(20);
            resumed.clear();
        }
        smtp.close();
    }
}
