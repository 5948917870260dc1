package com.telvavex.mv.kernel.snmp;

import static org.junit.Assert.assertEquals;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.TestAgent;
import com.telvavex.mv.gui.GuiTask;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * The MIB runner of a device (Device2.open with SYSEXEC MIBAPP): once polling finds the device ready, Get looks the
 * object named in the dialog up in mib2 (getMIBobject) and shows the value the device's agent answers.
 */
public class MibRunAnswerTest {

    @Test(timeout = 120000)
    public void getShowsTheAgentsSysDescr() throws Exception {
        Snmp agent = TestAgent.start(response -> response.get(0).setVariable(
                new OID("1.3.6.1.2.1.1.1.0").equals(response.get(0).getOid()) ? new OctetString("test agent") : Null.noSuchInstance));
        int port = TestAgent.port(agent);
        try {
            Path dir = ProStart.copyRun();
            Files.write(dir.resolve("data/dev1.dev"), ("label=dev1\r\nget=public\r\nset=private\r\nn_interfaces=1\r\n"
                    + "if1=IP 127.0.0.1 Ethernet 1 3 1 0\r\nn_params = 2\r\nSNMPPORT = " + port
                    + "\r\nSYSMIBAPP = sysDescr\r\n").getBytes("ISO-8859-1"));
            Files.write(dir.resolve("data/main.map"), "dev1 1\r\n".getBytes());
            ProStart.start(dir);
            Device2 device = MainMvConf.context.devices.findDeviceByName(null, -1, "dev1", null);
            device.session.setParam("SYSEXEC", "MIBAPP", false);
            // polled every second: the agent's answer finds the interface ready (a device not ready is refused)
            for (int i = 0; i < 300 && device.session.interfaces[0].offset != 0; i++)
                Thread.sleep(100);
            CtrlWindow[] w = new CtrlWindow[1];
            ProStart.onEdt(() -> w[0] = device.open(null, null));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 100 && !"sysDescr".contentEquals(sb); i++) {
                Thread.sleep(50);
                ProStart.onEdt(() -> w[0].view.readField(11, sb));
            }
            MainMvConf.ui.post(new GuiTask("contclick", 1, w[0], 1, null));
            for (int i = 0; i < 200 && !"test agent".contentEquals(sb); i++) {
                Thread.sleep(100);
                ProStart.onEdt(() -> w[0].view.readField(12, sb));
            }
            assertEquals("test agent", sb.toString());
        } finally {
            agent.close();
        }
    }
}
