package com.telvavex.mv.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.telvavex.mv.kernel.AlarmList;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.PendingList;
import com.telvavex.mv.kernel.ScriptState;
import com.telvavex.mv.kernel.VariableTable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;

/** The TCP and HTTP clients of the scripts (openTcp, sendHttpRequest), with the ScriptState CommandHandlers builds. */
public class ScriptClientTest {

    @Before
    public void lists() {
        if (MainMvConf.manager == null)
            MainMvConf.manager = new AlarmList();
        if (MainMvConf.holder == null)
            MainMvConf.holder = new PendingList();
    }

    @Test(timeout = 10000)
    public void openTcpConnectsToTheGivenPort() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            peer.setSoTimeout(5000);
            // openTcp2: address, port as start value, result index, target; timeout and SSL mode apart
            ScriptState open = new ScriptState(null, null, "127.0.0.1", null, null, peer.getLocalPort(), 0, null);
            open.timeout = 3;
            open.option = 0;
            new ConnectionThread(open);
            try (Socket s = peer.accept()) {
                assertNotNull(s);
            }
        }
    }

    @Test(timeout = 10000)
    public void httpRequestWithoutHeadersIsSent() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            peer.setSoTimeout(5000);
            // sendHttpRequest2: host, uri, no headers, GET (1), port, request/response variables
            new HttpRequestThread(new ScriptState(null, null, "127.0.0.1", "/status", null, 1, peer.getLocalPort(),
                    new VariableTable()));
            try (Socket s = peer.accept()) {
                s.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                assertEquals("GET /status HTTP/1.1", in.readLine());
                while (in.readLine().length() > 0)
                    ;
                s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
            }
        }
    }
}
