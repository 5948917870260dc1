package com.telvavex.mv.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.TestAgent;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * XML-RPC calls on a device with several objects: snmpSET sets them on the agent (one SET request) and answers
 * with the values read back; snmpTABLE walks a column and answers with one value per row.
 */
public class XmlRpcSnmpSetTableTest {

    @Test(timeout = 120000)
    public void setAndTableReachTheAgent() throws Exception {
        TreeMap<OID, Variable> mib = new TreeMap<>();
        mib.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString("agent"));
        mib.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("nms-test"));
        mib.put(new OID("1.3.6.1.2.1.2.2.1.2.1"), new OctetString("lo"));
        mib.put(new OID("1.3.6.1.2.1.2.2.1.2.2"), new OctetString("eth0"));
        mib.put(new OID("1.3.6.1.2.1.2.2.1.3.1"), new org.snmp4j.smi.Integer32(24));
        Snmp agent = TestAgent.start(response -> {
            int type = response.getType();
            synchronized (mib) {
                for (VariableBinding vb : response.getVariableBindings()) {
                    if (type == PDU.SET) {
                        mib.put(vb.getOid(), vb.getVariable());
                    } else if (type == PDU.GETNEXT) {
                        Map.Entry<OID, Variable> e = mib.higherEntry(vb.getOid());
                        if (e == null) {
                            vb.setVariable(Null.endOfMibView);
                        } else {
                            vb.setOid(e.getKey());
                            vb.setVariable(e.getValue());
                        }
                    } else {
                        Variable v = mib.get(vb.getOid());
                        vb.setVariable(v != null ? v : Null.noSuchInstance);
                    }
                }
            }
        });
        int port = TestAgent.port(agent);
        try {
            Path dir = ProStart.copyRun();
            Files.write(dir.resolve("data/dev1.dev"), ("label=dev1\nget=public\nset=private\nn_interfaces=1\n"
                    + "if1=IP 127.0.0.1 Ethernet 0 2 1\nn_params = 1\nSNMPPORT = " + port + "\n").getBytes("ISO-8859-1"));
            ProStart.start(dir);
            Device2[] d = new Device2[1];
            ProStart.onEdt(() -> d[0] = MainMvConf.context.devices.addDevice(1, "dev1", MainMvConf.getDefaultMap(), null));
            d[0].session.interfaces[0].offset = 0;       // its interface is up, as a poll that got an answer leaves it

            String set = call("dev1.snmpSET", "sysDescr=first", "sysName=router-a");
            assertTrue(set, set.contains("<value>first</value><value>router-a</value>"));
            synchronized (mib) {
                assertEquals("router-a", mib.get(new OID("1.3.6.1.2.1.1.5.0")).toString());
            }
            String table = call("dev1.snmpTABLE", "ifDescr");
            assertTrue(table, table.contains("<data><value>lo</value><value>eth0</value></data>"));
        } finally {
            agent.close();
        }
    }

    /** POST /RPC2 of method with the objects and the supervisor's login; the whole answer. */
    static String call(String method, String... objects) throws Exception {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>" + method
                + "</methodName><params>");
        for (String o : objects)
            body.append("<param><value>").append(o).append("</value></param>");
        body.append("<param><value>SUPERVISOR</value></param><param><value></value></param></params></methodCall>");
        try (Socket s = new Socket("127.0.0.1", MainMvConf.listenPort)) {
            s.setSoTimeout(30000);
            s.getOutputStream().write(("POST /RPC2 HTTP/1.0\r\nContent-Type: text/xml\r\nContent-Length: "
                    + body.length() + "\r\n\r\n" + body).getBytes("ISO-8859-1"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("ISO-8859-1");
        }
    }
}
