package com.telvavex.mv.gui;

import static org.junit.Assert.assertEquals;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.VariableTable;
import com.thirdparty.webnms.WebNmsServer;

import org.junit.Test;

/** The web client's connection to its WebNMS server (the stand-in): handshake, then a window opened on request. */
public class WebNmsClientTest {

    @Test(timeout = 90000)
    public void serverHasTheClientOpenItsWindow() throws Exception {
        WebNmsServer server = new WebNmsServer(0, "127.0.0.1", "@extdir\\snmp");
        ProStart.start(ProStart.copyRun());
        // what the web client's start (a "webnm127.0.0.1" folder, args[2] "0:port:4567:0") sets
        MainMvConf.embedName = "127.0.0.1";
        MainMvConf.webPort = server.getPort();
        WebNmsConnection.clientPort = 4567;
        WebNmsConnection.useSsl = false;
        SnmpRequestThread.initSslFactory();     // as completeStartup does in web mode
        CtrlWindow[] w = new CtrlWindow[1];
        for (int i = 0; i < 200 && w[0] == null; i++) {
            Thread.sleep(100);
            ProStart.onEdt(() -> w[0] = MainMvConf.manager.findItem("webnm", null));
        }
        VariableTable args = w[0].getVarTable("^1", false);
        assertEquals("127.0.0.1", args.getVariable(0).data.getText());
        assertEquals("@extdir\\snmp", args.getVariable(1).data.getText());
    }
}
