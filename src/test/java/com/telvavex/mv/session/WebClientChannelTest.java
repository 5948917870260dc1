package com.telvavex.mv.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.gui.ControlCommands;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;

import com.telvavex.mv.web.WebSocketWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.telvavex.mv.kernel.MainMvConf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import javax.swing.SwingUtilities;

/** The channel of a web-start client (SessionConnection) that RequestDispatcher pushes commands on. */
public class WebClientChannelTest {

    private String oldDataDir;

    @Before
    public void dataFolder() {
        oldDataDir = MainMvConf.dataDir;
        MainMvConf.dataDir = "run/";                 // local/oem.def gives the product type a client reads
    }

    @After
    public void restore() {
        MainMvConf.dataDir = oldDataDir;
    }

    @Test(timeout = 10000)
    public void loggingTheClientKeepsItsChannelOpen() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket browser = new Socket("127.0.0.1", server.getLocalPort())) {
            browser.setSoTimeout(5000);
            WebClient client = new WebClient("127.0.0.1", "", 5);
            SessionConnection channel = new SessionConnection(client, 5, new WebSocketWrapper(server.accept()));
            channel.output = new BufferedOutputStream(channel.socket.getOutputStream());
            client.wsessions.add(channel);
            client.toString();                          // as a trace log line does
            channel.output.write("message\tMessage\thi\t\r\n".getBytes());
            channel.output.flush();
            assertEquals('m', browser.getInputStream().read());
        }
    }

    @Test(timeout = 30000)
    public void aTableOfAWebClientsWindowMeasuresItsRows() throws Exception {
        MainMvConf.dataDir = new File("run").getAbsolutePath();
        ProStart.openKernel();
        CtrlWindow w = MainMvConf.context.owner.openChild("DLG_ALARMLOGS", "@local\\alarmlog", null);
        File saved = File.createTempFile("table", ".tbl");
        try {
            SwingUtilities.invokeAndWait(() -> {
                w.linked = new WebClient("127.0.0.1", "", 5);    // the window shown to a web client
                Command cmd = Command.createEmpty();
                cmd.params = "/13";
                assertEquals(1, ControlCommands.tableCreate(w, cmd));
                cmd.params = "/13 \"A\" 0 \"Interface\"";
                assertEquals(1, ControlCommands.tableAddRow(w, cmd));
                ((DialogFrame) w.frame).findTable(13).saveTable(saved.getPath());
            });
            // the row line: cell count, height, padding, then the first cell's width, measured on the text
            String row = Files.readAllLines(saved.toPath()).get(1);
            assertTrue(row, Integer.parseInt(row.split("\t")[1].split(" ")[0]) > 0);
        } finally {
            saved.delete();
            SwingUtilities.invokeAndWait(() -> {
                ((DialogFrame) w.frame).dispose();
                MainMvConf.mainWindow.dispose();
            });
        }
    }
}
