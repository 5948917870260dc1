package com.telvavex.mv.kernel.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import b.a.a.a.d.a_2;
import b.a.a.a.e.G;
import b.a.a.a.e.S;
import b.a.a.a.e.k;

import com.telvavex.mv.gui.ActionContext;
import com.telvavex.mv.gui.EventQueueRunner;
import com.telvavex.mv.gui.GuiTask;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.logging.TaskEntry;
import com.telvavex.mv.logging.UdpServerManager;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** The program as SNMP agent: SETs of its reset object (1.3.6.1.4.1.629.300.4.3.0) are answered. */
public class SnmpAgentTest {

    private static final String RESET = "1.3.6.1.4.1.629.300.4.3.0";

    private final BlockingQueue<GuiTask> posted = new LinkedBlockingQueue<GuiTask>();

    @Before
    public void startAgent() throws Exception {
        // the GUI queue the agent posts requests to; the test takes them instead of the map window
        MainMvConf.ui = new EventQueueRunner();
        MainMvConf.ui.queue = new Vector<Object>() {
            public synchronized boolean add(Object task) {
                return posted.add((GuiTask) task);
            }
        };
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            TrapSender.agentPort = free.getLocalPort();
        }
        // the listener TrapSender.startAgent opens on the agent port
        new G(TrapSender.agentPort).a(SnmpAgent.INSTANCE);
    }

    /** What the GUI thread does with the next posted request (ControlCommands.dispatchAction). */
    private void handleNextRequest() throws InterruptedException {
        GuiTask task = posted.poll(5, TimeUnit.SECONDS);
        assertNotNull(task);
        UdpServerManager.handleRequest(((ActionContext) task.data).listener);
    }

    @Test
    public void v2cSetFromAManagerIsAnswered() throws Exception {
        Snmp manager = new Snmp(new DefaultUdpTransportMapping());
        try {
            manager.listen();
            CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
                    new UdpAddress("127.0.0.1/" + TrapSender.agentPort), new OctetString(TrapSender.writeCommunity));
            target.setVersion(SnmpConstants.version2c);
            target.setTimeout(5000);
            target.setRetries(0);
            PDU set = new PDU();
            set.setType(PDU.SET);
            set.add(new VariableBinding(new OID(RESET), new Integer32(1)));
            final BlockingQueue<ResponseEvent<?>> answers = new LinkedBlockingQueue<ResponseEvent<?>>();
            manager.send(set, target, null, new ResponseListener() {
                public <A extends Address> void onResponse(ResponseEvent<A> event) {
                    ((Snmp) event.getSource()).cancel(event.getRequest(), this);
                    answers.add(event);
                }
            });
            handleNextRequest();

            ResponseEvent<?> answer = answers.poll(5, TimeUnit.SECONDS);
            assertNotNull(answer);
            assertNotNull(answer.getResponse());
            assertEquals(PDU.RESPONSE, answer.getResponse().getType());
            assertEquals(0, answer.getResponse().getErrorStatus());
        } finally {
            manager.close();
        }
    }

    @Test
    public void v3SetFromTheProgramItselfIsAnswered() throws Exception {
        byte auth = TrapSender.authProtocol, priv = TrapSender.privProtocol;
        try {
            // authPriv with SHA and AES, the agent's own user (SYSUSRNAME...)
            TrapSender.authProtocol = 2;
            TrapSender.privProtocol = 2;
            S context = new S("127.0.0.1", TrapSender.agentPort, "Standard");
            TrapSender.fillSession(context);
            a_2 request = new a_2(context);
            request.a(1);
            request.a(RESET, new k(1));
            TaskEntry task = SnmpRequestTest.task(3);
            SnmpRequest thread = new SnmpRequest(task, request, null, context, 5, 1);
            handleNextRequest();
            thread.join(5000);
            assertFalse(thread.isAlive());
            assertEquals(0, thread.status);
            assertEquals(0, thread.responses.length);
            // the engine discovered for the device: the program's own
            assertEquals(TrapSender.engineId, task.profile.handle);
        } finally {
            TrapSender.authProtocol = auth;
            TrapSender.privProtocol = priv;
        }
    }
}
