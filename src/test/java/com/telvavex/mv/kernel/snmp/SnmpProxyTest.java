package com.telvavex.mv.kernel.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.TestAgent;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The agent's proxy object (1.3.6.1.4.1.629.300.4.2.0, last varbind, naming a device): the request is handed to
 * local/snmpsnmp (TrapSender.sendReply), which sends its other varbinds to that device (snmpSendVars) and answers
 * the manager with the device's answer (snmpResponse).
 */
public class SnmpProxyTest {

    @Test(timeout = 120000)
    public void aProxiedSetGoesToTheDeviceAndItsAnswerBack() throws Exception {
        final BlockingQueue<VariableBinding> set = new LinkedBlockingQueue<VariableBinding>();
        Snmp device = TestAgent.start(response -> {
            if (response.getType() == PDU.SET)
                set.add(response.get(0));	// the SET is answered with its own values
            else
                response.get(0).setVariable(Null.noSuchInstance);	// polling finds the device ready
        });
        int port = TestAgent.port(device);
        Snmp manager = new Snmp(new DefaultUdpTransportMapping());
        try {
            Path dir = ProStart.copyRun();
            Files.write(dir.resolve("data/dev1.dev"), ("label=dev1\r\nget=public\r\nset=private\r\nn_interfaces=1\r\n"
                    + "if1=IP 127.0.0.1 Ethernet 1 3 1 0\r\nn_params = 1\r\nSNMPPORT = " + port + "\r\n")
                    .getBytes("ISO-8859-1"));
            Files.write(dir.resolve("data/main.map"), "dev1 1\r\n".getBytes());
            ProStart.start(dir);
            Device2 dev1 = MainMvConf.context.devices.findDeviceByName(null, -1, "dev1", null);
            // polled every second: the device's answer finds its interface ready
            for (int i = 0; i < 300 && dev1.session.interfaces[0].offset != 0; i++)
                Thread.sleep(100);
            manager.listen();
            CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
                    new UdpAddress("127.0.0.1/" + TrapSender.agentPort), new OctetString("private"));
            target.setVersion(SnmpConstants.version2c);
            target.setTimeout(10000);
            PDU request = new PDU();
            request.setType(PDU.SET);
            request.add(new VariableBinding(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("proxied name")));
            request.add(new VariableBinding(new OID("1.3.6.1.4.1.629.300.4.2.0"), new OctetString("dev1")));
            ResponseEvent<UdpAddress> answer = manager.send(request, target);
            VariableBinding atDevice = set.poll(1, TimeUnit.SECONDS);
            assertNotNull(atDevice);
            assertEquals(new OID("1.3.6.1.2.1.1.5.0"), atDevice.getOid());
            assertEquals("proxied name", atDevice.toValueString());
            assertNotNull(answer.getResponse());
            assertEquals(0, answer.getResponse().getErrorStatus());
            assertEquals(new OID("1.3.6.1.2.1.1.5.0"), answer.getResponse().get(0).getOid());
            assertEquals("proxied name", answer.getResponse().get(0).toValueString());
        } finally {
            manager.close();
            device.close();
        }
    }
}
