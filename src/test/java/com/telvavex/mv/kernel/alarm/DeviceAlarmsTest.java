package com.telvavex.mv.kernel.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.snmp.TrapForwardAgentTest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponderEvent;

/**
 * Alarms of a device on the map behind the licence check (device r1 on 127.0.0.1, added with Edit - Add Device; its
 * type NMS has an alarm file, as a user sets one up): a trap matching a rule of the file raises the rule's alarm and is
 * forwarded; a batch of syslog datagrams from its address gives one history row each, with its own text and severity.
 */
public class DeviceAlarmsTest {

    @BeforeClass
    public static void start() throws Exception {
        Path dir = ProStart.copyRun();
        Path type = dir.resolve("nms/nms.");
        Files.write(type, new String(Files.readAllBytes(type)).replace("module = -", "module = +")
                .replace("alarms = -", "alarms = +").getBytes());
        Files.write(dir.resolve("nms/nms.rc"), "// module nms\n".getBytes());
        Files.write(dir.resolve("nms/nms.alo"), "1,devTrap,1,=0,0,Y,Device trap seen,-,1.3.6.1.4.1.8072.2.3\n".getBytes());
        Path bridge = dir.resolve("data/bridge.def");   // trap target (field 11): this machine
        Files.write(bridge, new String(Files.readAllBytes(bridge)).replaceFirst("private 0\\.0\\.0\\.0", "private 127.0.0.1").getBytes());
        ProStart.start(dir);
        ProStart.onEdt(() -> {
            ProStart.menuItem(105).doClick();
            CtrlWindow add = null;
            for (int k = 0; k <= MainMvConf.manager.lastIndex(); k++) {
                CtrlWindow w = (CtrlWindow) MainMvConf.manager.elementAt(k);
                if (w != null && "DLG_ADD_DEVICE".equals(w.dialogName) && w.frame != null)
                    add = w;
            }
            add.view.setText(12, "r1");
            add.view.setText(13, "127.0.0.1");
            add.dispatchEvent(1, 1, 0);
        });
    }

    @Test
    public void aTrapMatchingARuleOfTheDevicesAlarmFileRaisesItsAlarmAndIsForwarded() throws Exception {
        // trap 1 of enterprise 1.3.6.1.4.1.8072.2.3, from 127.0.0.1
        CommandResponderEvent<?> event = TrapForwardAgentTest.forwardedTrap("device trap");
        String row = AlarmSheetTest.waitForRow("Device trap seen", true);
        assertTrue(row, row.contains("CRITICAL: Device trap seen"));
        assertNotNull(event);
        assertEquals("public", new String(event.getSecurityName()));
        assertTrue(event.getPDU().toString(), event.getPDU().toString().contains("Device trap seen"));
    }

    @Test
    public void eachSyslogDatagramOfTheDeviceGetsItsOwnHistoryRow() throws Exception {
        String[] sent = { "<11>batch err one", "<12>batch warn two", "batch no pri three" };
        try (DatagramSocket sender = new DatagramSocket()) {
            for (String text : sent)
                sender.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getByName("127.0.0.1"),
                        MainMvConf.syslogPort));
        }
        String[] rows = null;
        for (int i = 0; i < 100; i++) {
            rows = AlarmSheetTest.rows("alarmhis");
            if (rows.length >= 3 && rows[0].contains("batch") && rows[1].contains("batch") && rows[2].contains("batch"))
                break;
            Thread.sleep(100);
        }
        assertTrue(rows[2], rows[2].contains("r1:   MAJOR:<sysLog:Error:user>batch err one"));
        assertTrue(rows[1], rows[1].contains("r1: WARNING:<sysLog:Warn:user>batch warn two"));
        assertTrue(rows[0], rows[0].contains("r1:    INFO:<sysLog:>batch no pri three"));
    }
}
