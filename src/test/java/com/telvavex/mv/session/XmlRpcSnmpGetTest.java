package com.telvavex.mv.session;

import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.TestAgent;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/** An XML-RPC snmpGET on a device (POST /RPC2 to the web server) answers with the values of the device's agent; an unknown object with a fault. */
public class XmlRpcSnmpGetTest {

    @Test(timeout = 90000)
    public void snmpGetReturnsTheAgentsValue() throws Exception {
        Snmp agent = TestAgent.start(response -> {
            for (VariableBinding vb : response.getVariableBindings())
                vb.setVariable(new OID("1.3.6.1.2.1.1.5.0").equals(vb.getOid()) ? new OctetString("nms-test")
                        : new OID("1.3.6.1.2.1.2.1.0").equals(vb.getOid()) ? new Integer32(3) : Null.noSuchInstance);
        });
        int port = TestAgent.port(agent);
        try {
            Path dir = ProStart.copyRun();
            Files.write(dir.resolve("data/dev1.dev"), ("label=dev1\nget=public\nset=private\nn_interfaces=1\n"
                    + "if1=IP 127.0.0.1 Ethernet 0 2 1\nn_params = 1\nSNMPPORT = " + port + "\n").getBytes("ISO-8859-1"));
            // sysName and ifNumber with their instance arc (-1), so the request carries the index 0
            Files.write(dir.resolve("mibs/mib2.mio"), "1\n1 3 6 1 2 1\nsysName 9 1 5 -1 4 1\nifNumber 9 2 1 -1 2 1\n"
                    .getBytes("ISO-8859-1"));
            ProStart.start(dir);
            Device2[] d = new Device2[1];
            ProStart.onEdt(() -> d[0] = MainMvConf.context.devices.addDevice(1, "dev1", MainMvConf.getDefaultMap(), null));
            d[0].session.interfaces[0].offset = 0;       // its interface is up, as a poll that got an answer leaves it
            // one value an object, a number as its text
            String reply = XmlRpcSnmpSetTableTest.call("dev1.snmpGET", "sysName", "ifNumber");
            assertTrue(reply, reply.contains("<data><value>nms-test</value><value>3</value></data>"));
            // an object mib2 lacks is answered with a fault at once, not after the 100 s wait
            long start = System.currentTimeMillis();
            reply = XmlRpcSnmpSetTableTest.call("dev1.snmpGET", "noSuchObject");
            assertTrue(reply, reply.contains("<name>faultCode</name><value><int>9</int>"));
            assertTrue(System.currentTimeMillis() - start < 10000);
        } finally {
            agent.close();
        }
    }
}
