package com.telvavex.mv.kernel.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.kernel.alarm.AlarmSheetTest;
import com.telvavex.mv.logging.AlarmManager;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** Behind the licence check: a received trap is forwarded to bridge.def's trap target; the agent serves nms.mio. */
public class TrapForwardAgentTest {

    @BeforeClass
    public static void start() throws Exception {
        Path dir = ProStart.copyRun();
        // the first trap target of bridge.def (field 11): this machine
        Path bridge = dir.resolve("data/bridge.def");
        String line = new String(Files.readAllBytes(bridge), StandardCharsets.US_ASCII);
        Files.write(bridge, line.replaceFirst("private 0\\.0\\.0\\.0", "private 127.0.0.1").getBytes(StandardCharsets.US_ASCII));
        ProStart.start(dir);
    }

    /**
     * Sends this program a v2c trap with text and returns the trap it forwards to the trap target, a manager on
     * another port than the program's receiver (null when none came within 10 s).
     */
    public static CommandResponderEvent<?> forwardedTrap(String text) throws Exception {
        int receivePort = TrapSender.trapPort;
        final BlockingQueue<CommandResponderEvent<?>> forwarded = new LinkedBlockingQueue<CommandResponderEvent<?>>();
        int managerPort;
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            managerPort = free.getLocalPort();
        }
        Snmp manager = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + managerPort)));
        manager.addCommandResponder(new CommandResponder() {
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                forwarded.add(event);
            }
        });
        manager.listen();
        try {
            // once the receiver runs on its port, forwarded traps go to the manager
            for (int i = 0; i < 100 && SnmpTrapReceiver.instance == null; i++)
                Thread.sleep(100);
            TrapSender.trapPort = managerPort;
            AlarmSheetTest.sendTrap(text, receivePort);
            return forwarded.poll(10, TimeUnit.SECONDS);
        } finally {
            TrapSender.trapPort = receivePort;
            manager.close();
        }
    }

    @Test
    public void aReceivedTrapIsForwardedToTheTrapTarget() throws Exception {
        assertEquals("127.0.0.1", TrapSender.targets[0]);
        CommandResponderEvent<?> event = forwardedTrap("forward test trap");
        assertNotNull(event);
        assertEquals("public", new String(event.getSecurityName()));
        PDU trap = event.getPDU();
        assertEquals(PDU.TRAP, trap.getType());
        assertEquals(new OID("1.3.6.1.4.1.629.300.3.0.1"), trap.getVariable(SnmpConstants.snmpTrapOID));
        // mvwNmsAlrEntText of nms.mio carries the alarm
        VariableBinding text = trap.get(2);
        assertEquals(new OID("1.3.6.1.4.1.629.300.6.1.2.0"), text.getOid());
        assertTrue(text.toValueString(), text.toValueString().contains("forward test trap"));
    }

    @Test
    public void theAgentAnswersAGetOfItsOwnObject() throws Exception {
        ProStart.onEdt(() -> AlarmManager.raiseSimpleAlarm(null, 0, "agent test alarm", 1, 1));
        Snmp manager = new Snmp(new DefaultUdpTransportMapping());
        try {
            manager.listen();
            CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
                    new UdpAddress("127.0.0.1/" + TrapSender.agentPort), new OctetString("public"));
            target.setVersion(SnmpConstants.version2c);
            target.setTimeout(5000);
            PDU get = new PDU();
            get.setType(PDU.GET);
            get.add(new VariableBinding(new OID("1.3.6.1.4.1.629.300.6.1.2.1")));   // mvwNmsAlrEntText.1: the newest alarm
            String text = "";
            // with SQL logging the alarm reaches the log through the database thread, after the start's own alarms
            for (int i = 0; i < 50 && !text.contains("agent test alarm"); i++, Thread.sleep(100)) {
                ResponseEvent<UdpAddress> answer = manager.send(get, target);
                assertNotNull(answer.getResponse());
                assertEquals(0, answer.getResponse().getErrorStatus());
                text = answer.getResponse().get(0).toValueString();
            }
            assertTrue(text, text.contains("agent test alarm"));
        } finally {
            manager.close();
        }
    }
}
