package com.telvavex.mv.kernel.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import b.a.a.a.d.a_2;
import b.a.a.a.e.Q;
import b.a.a.a.e.ad;
import b.a.a.a.e.p;

import com.telvavex.mv.TestAgent;
import com.telvavex.mv.kernel.Session2;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.logging.TaskEntry;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

import sun.misc.Unsafe;

/** GET and SET requests of the program (SnmpRequest over SNMPv2c) to an SNMP4J agent on 127.0.0.1. */
public class SnmpRequestTest {

    private static final OID SYS_NAME = new OID("1.3.6.1.2.1.1.5.0");

    private Snmp agent;
    private int agentPort;

    /** Answers GET sysName.0 with "nms-test", other GETs with noSuchInstance, SETs with notWritable. */
    @Before
    public void startAgent() throws IOException {
        agent = TestAgent.start(response -> {
            if (response.getType() == PDU.SET) {
                response.setErrorStatus(PDU.notWritable);
                response.setErrorIndex(1);
            } else
                response.get(0).setVariable(SYS_NAME.equals(response.get(0).getOid())
                        ? new OctetString("nms-test") : Null.noSuchInstance);
        });
        agentPort = TestAgent.port(agent);
    }

    @After
    public void stopAgent() throws IOException {
        agent.close();
    }

    /**
     * A request entry of a device with the given SNMP version. TaskEntry's constructor wants the
     * window and the device that asked; SnmpRequest reads only the entry's profile, so the entry and
     * its profile are allocated bare.
     */
    static TaskEntry task(int snmpVersion) throws Exception {
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Unsafe unsafe = (Unsafe) field.get(null);
        TaskEntry task = (TaskEntry) unsafe.allocateInstance(TaskEntry.class);
        task.profile = (Session2) unsafe.allocateInstance(Session2.class);
        task.profile.snmpVersion = (byte) snmpVersion;
        return task;
    }

    /**
     * Sends one request as SnmpManager.sendRequest builds it for a v2c device (1 s, one attempt) and
     * waits for the request thread.
     */
    private static SnmpRequest send(int port, int type, ad binding) throws Exception {
        Q context = new Q("127.0.0.1", port, "Standard");
        context.a("public");
        a_2 request = new a_2(context);
        request.a(type);
        request.a(binding);
        SnmpRequest thread = new SnmpRequest(task(1), request, context, null, 1, 1);
        thread.join(5000);
        assertFalse(thread.isAlive());
        return thread;
    }

    @Test
    public void getAnswerBecomesTheVariablesValue() throws Exception {
        SnmpRequest r = send(agentPort, 0, new ad(SYS_NAME.toDottedString()));
        assertEquals(0, r.status);
        Variable var = new VariableTable().addNewVariable(0);
        // as SnmpManager.processVarBinds stores each answer
        TrapSender.encodeValue(var, r.responses[0].b());
        assertEquals(4, var.data.getType());
        assertEquals("nms-test", var.data.getString());
    }

    @Test
    public void unknownObjectAndRefusedSetEndInError() throws Exception {
        SnmpRequest get = send(agentPort, 0, new ad("1.3.6.1.2.1.1.99.0"));
        assertEquals(2, get.status);
        assertEquals(-127, get.state);
        assertEquals(0, get.index);

        SnmpRequest set = send(agentPort, 1, new ad(SYS_NAME.toDottedString(), new p("x")));
        assertEquals(2, set.status);
        assertEquals(PDU.notWritable, set.state);
        assertEquals(1, set.index);
    }

    @Test
    public void silentAgentTimesOut() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            long start = System.currentTimeMillis();
            SnmpRequest r = send(silent.getLocalPort(), 0, new ad(SYS_NAME.toDottedString()));
            assertEquals(1, r.status);
            assertNull(r.responses);
            assertEquals(1500, System.currentTimeMillis() - start, 1400);
        }
    }
}
