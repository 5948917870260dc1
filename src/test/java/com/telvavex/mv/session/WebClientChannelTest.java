package com.telvavex.mv.session;

import static org.junit.Assert.assertEquals;

import com.telvavex.mv.web.WebSocketWrapper;

import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.telvavex.mv.kernel.MainMvConf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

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
}
