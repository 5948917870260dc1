package com.telvavex.mv.logging;

import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.TestAgent;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * The TL1 server's SNMP verbs (ServerManager.handleCommand opens local/tl1snmp): RTRV-EQPT-GET of a mib2 object of
 * a device is answered to the TL1 session with the value the device's agent gives (tl1Answer).
 */
public class Tl1SnmpTest {

    private static String readUntil(InputStream in, String end) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c; !sb.toString().endsWith(end) && (c = in.read()) != -1; )
            sb.append((char) c);
        return sb.toString();
    }

    @Test(timeout = 120000)
    public void rtrvEqptGetAnswersTheDevicesValue() throws Exception {
        Snmp agent = TestAgent.start(response -> response.get(0).setVariable(
                new OID("1.3.6.1.2.1.1.1.0").equals(response.get(0).getOid()) ? new OctetString("tl1 agent") : Null.noSuchInstance));
        int port = TestAgent.port(agent);
        try {
            Path dir = ProStart.copyRun();
            Files.write(dir.resolve("data/dev1.dev"), ("label=dev1\r\nget=public\r\nset=private\r\nn_interfaces=1\r\n"
                    + "if1=IP 127.0.0.1 Ethernet 1 3 1 0\r\nn_params = 1\r\nSNMPPORT = " + port + "\r\n")
                    .getBytes("ISO-8859-1"));
            Files.write(dir.resolve("data/main.map"), "dev1 1\r\n".getBytes());
            ProStart.start(dir);
            Device2 device = MainMvConf.context.devices.findDeviceByName(null, -1, "dev1", null);
            for (int i = 0; i < 300 && device.session.interfaces[0].offset != 0; i++)
                Thread.sleep(100);
            try (Socket s = new Socket("127.0.0.1", MainMvConf.trapPort)) {
                s.setSoTimeout(20000);
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                readUntil(in, "Enter User Name>");
                out.write("ACT-USER:mv:SUPERVISOR:1::;".getBytes());
                String login = readUntil(in, ";");
                assertTrue(login, login.contains("COMPLD"));
                out.write("RTRV-EQPT-GET:dev1:sysDescr.0:c7;".getBytes());
                String answer = readUntil(in, "\r\n;");
                assertTrue(answer, answer.contains("c7 COMPLD"));
                assertTrue(answer, answer.contains("\"sysDescr.0=tl1 agent\""));
            }
        } finally {
            agent.close();
        }
    }
}
