package com.telvavex.mv.kernel.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import b.a.a.a.b.a_2;
import b.a.a.a.e.E;
import b.a.a.a.e.I;
import b.a.a.a.e.Q;
import b.a.a.a.e.ad;
import b.a.a.a.e.o;
import b.a.a.a.e.p;

import com.telvavex.mv.gui.ActionContext;
import com.telvavex.mv.gui.EventQueueRunner;
import com.telvavex.mv.gui.GuiTask;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.logging.UdpListener;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A v2c trap of the program (snmp.TrapSender) received by its trap listener (SnmpTrapReceiver). */
public class TrapSenderTest {

    @Test
    public void v2cTrapReachesTheTrapReceiversQueue() throws Exception {
        // the GUI queue the listener posts to; the test takes the tasks instead of the map window
        final BlockingQueue<GuiTask> posted = new LinkedBlockingQueue<GuiTask>();
        MainMvConf.ui = new EventQueueRunner();
        MainMvConf.ui.queue = new Vector<Object>() {
            public synchronized boolean add(Object task) {
                return posted.add((GuiTask) task);
            }
        };
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            TrapSender.trapPort = free.getLocalPort();
        }
        // the listener SnmpManager.initTraps opens on the trap port
        new E(TrapSender.trapPort).a(new SnmpTrapReceiver());

        VariableTable table = new VariableTable();
        table.addNewVariable(0).setString("link down");
        TrapSender.sendTrap(table, "127.0.0.1", 7, "public");

        GuiTask task = posted.poll(5, TimeUnit.SECONDS);
        assertNotNull(task);
        UdpListener listener = ((ActionContext) task.data).listener;
        // UdpServerManager.handleRequest hands a message of the trap port to processTrap
        assertEquals(TrapSender.trapPort, listener.port);
        a_2 message = listener.response;
        assertEquals(1, message.a());
        I trap = new Q(message.b(), TrapSender.trapPort, "Standard").a(message.c());
        assertEquals(-89, trap.m());
        assertEquals("public", trap.p());
        ad[] bindings = trap.f();
        assertEquals(3, bindings.length);
        assertEquals("1.3.6.1.4.1.629.300.3.0.7", ((o) bindings[1].b()).i());
        // no MIB names the variable: it goes under the program's fallback OID
        assertEquals("1.3.6.1.4.1.629.300.1.1", bindings[2].a().i());
        assertEquals("link down", ((p) bindings[2].b()).a());
    }
}
