package com.telvavex.mv.kernel.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.snmp.SnmpTrapReceiver;
import com.telvavex.mv.kernel.snmp.TrapSender;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** The alarm sheet behind the licence check: it lists the kept log when it opens, a trap shows on it, and an alarm is acknowledged and cleared from it. */
public class AlarmSheetTest {

    @BeforeClass
    public static void start() throws Exception {
        Path dir = ProStart.copyRun();
        // the log a former run kept (AlarmStore.save), loaded by the start before the sheet opens
        Files.write(dir.resolve("data/alarms.log"), ("Sat Dec 12 10:00:00:         Not Apply:               NMS: WARNING:kept one\n"
                + "Sat Dec 12 10:00:01:         Not Apply:               NMS: WARNING:kept two\n").getBytes());
        ProStart.start(dir);
    }

    /** The sheet lists the log when it opens, the alarms kept by the last run too, newest first, each once. */
    @Test
    public void theSheetListsTheLogKeptByTheLastRun() throws Exception {
        List<String> log = waitForLog(window("alarmlog"));
        assertTrue(log.toString(), log.get(log.size() - 1).contains("kept one") && log.get(log.size() - 2).contains("kept two"));
    }

    /** With the sheet and Alarms - Current Alarms Log open, a Clear in either lists the log in both, and the next Clear removes the alarm clicked. */
    @Test
    public void aClearInOneAlarmWindowIsListedInTheOther() throws Exception {
        ProStart.onEdt(() -> ProStart.menuItem(330).doClick());
        List<CtrlWindow> windows = new ArrayList<>();
        ProStart.onEdt(() -> {
            for (int i = 0; i <= MainMvConf.manager.lastIndex(); i++) {
                CtrlWindow w = (CtrlWindow) MainMvConf.manager.elementAt(i);
                if (w != null && w.description != null && w.description.getName().equalsIgnoreCase("alarmlog"))
                    windows.add(w);
            }
        });
        assertEquals(2, windows.size());
        for (String text : new String[] {"clear one", "clear two", "clear three"})
            ProStart.onEdt(() -> com.telvavex.mv.logging.AlarmManager.raiseSimpleAlarm(null, 0, text, 1, 1));
        waitForRow("clear three", true);
        waitForLog(windows.get(1));
        clear(windows.get(0), "clear two");
        waitForLog(windows.get(1));
        clear(windows.get(1), "clear one");
        for (CtrlWindow w : windows) {
            String log = waitForLog(w).toString();
            assertTrue(log, log.contains("clear three") && !log.contains("clear two") && !log.contains("clear one"));
        }
    }

    /** Waits until the window lists the alarm log (MainMvConf.spareVector) newest first, each once; the log. */
    static List<String> waitForLog(CtrlWindow window) throws Exception {
        List<String> log = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 100 && (i == 0 || !log.equals(rows)); i++) {
            if (i > 0)
                Thread.sleep(100);
            ProStart.onEdt(() -> {
                log.clear();
                for (Object alarm : MainMvConf.spareVector)
                    log.add(0, ((AlarmInstance) alarm).content);
                rows.clear();
                rows.addAll(Arrays.asList(lines(window)));
            });
        }
        assertEquals(log, rows);
        return log;
    }

    /** Clicks the alarm with text in the window and Clear in the popup that opens. */
    static void clear(CtrlWindow window, String text) throws Exception {
        openPopup(window, text);
        ProStart.onEdt(() -> window("alarmlin").dispatchEvent(3, 1, 0));   // Clear
    }

    /** Clicks the alarm with text in the window, which opens its popup (local/alarmlin). */
    static void openPopup(CtrlWindow window, String text) throws Exception {
        ProStart.onEdt(() -> {
            String[] lines = lines(window);
            for (int row = 0; row < lines.length; row++)
                if (lines[row].contains(text)) {
                    window.view.selectListBoxLine(10, row);
                    window.dispatchEvent(10, 1, 0);
                    return;
                }
            throw new AssertionError("no row with " + text);
        });
    }

    static CtrlWindow window(String describer) {
        return MainMvConf.manager.findItem(describer, null);
    }

    /** The rows of the sheet of that describer (newest first), read on the event thread. */
    public static String[] rows(String describer) throws Exception {
        final String[][] rows = new String[1][];
        ProStart.onEdt(() -> rows[0] = lines(window(describer)));
        return rows[0];
    }

    /** The rows of the window's list 10, on the event thread. */
    static String[] lines(CtrlWindow sheet) {
        String[] rows = new String[sheet.view.getRowCount(10)];
        for (int i = 0; i < rows.length; i++) {
            StringBuffer line = new StringBuffer();
            sheet.view.getLine(10, i, line);
            rows[i] = line.toString();
        }
        return rows;
    }

    /** Waits until the sheet's first row contains text (or, with present false, until no row does). */
    static String waitForRow(String text, boolean present) throws Exception {
        for (int i = 0; i < 100; i++) {
            String[] rows = rows("alarmlog");
            boolean found = false;
            for (String row : rows)
                found |= row.contains(text);
            if (found == present)
                return rows.length > 0 ? rows[0] : "";
            Thread.sleep(100);
        }
        throw new AssertionError((present ? "no row with " : "still a row with ") + text);
    }

    /** Sends a v2c trap with text to this program's trap port (the port given), once its receiver runs. */
    public static void sendTrap(String text, int port) throws Exception {
        // the trap receiver is started by the one-second background monitor once the GUI is up
        for (int i = 0; i < 100 && SnmpTrapReceiver.instance == null; i++)
            Thread.sleep(100);
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        try {
            CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
                    new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
            target.setVersion(SnmpConstants.version2c);
            PDU trap = new PDU();
            trap.setType(PDU.TRAP);
            trap.add(new VariableBinding(SnmpConstants.sysUpTime, new org.snmp4j.smi.TimeTicks(1)));
            trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.8072.2.3.0.1")));
            trap.add(new VariableBinding(new OID("1.3.6.1.2.1.1.5.0"), new OctetString(text)));
            snmp.send(trap, target);
        } finally {
            snmp.close();
        }
    }

    @Test
    public void aTrapShowsOnTheAlarmSheet() throws Exception {
        assertEquals(1162, TrapSender.trapPort);   // bridge.def as shipped
        sendTrap("sheet test trap", TrapSender.trapPort);
        // rule 999 of generic.alo raises the alarm, the sheet follows new alarms (control 902)
        String row = waitForRow("sheet test trap", true);
        assertTrue(row, row.contains("127.0.0.1:") && row.contains("WARNING:[sheet test trap]"));
    }

    @Test
    public void anAlarmIsAcknowledgedAndClearedFromTheSheet() throws Exception {
        ProStart.onEdt(() -> com.telvavex.mv.logging.AlarmManager.raiseSimpleAlarm(null, 0, "ack test alarm", 1, 1));
        waitForRow("ack test alarm", true);
        openPopup(window("alarmlog"), "ack test alarm");
        ProStart.onEdt(() -> {
            CtrlWindow popup = window("alarmlin");
            assertNotNull(popup);
            StringBuffer text = new StringBuffer();
            popup.view.readField(11, text);
            assertTrue(text.toString(), text.toString().contains("ack test alarm"));
            popup.view.setText(12, "seen");
            popup.dispatchEvent(1, 1, 0);   // Acknowledge
        });
        String row = waitForRow("comment=seen", true);
        assertTrue(row, row.contains("ack test alarm") && row.contains("acknowledgedBy=SUPERVISOR"));

        clear(window("alarmlog"), "ack test alarm");
        waitForRow("ack test alarm", false);
        ProStart.onEdt(() -> {
            for (Object alarm : MainMvConf.spareVector)
                assertFalse(((AlarmInstance) alarm).content.contains("ack test alarm"));
        });
    }
}
