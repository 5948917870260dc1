package com.telvavex.mv.kernel.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.gui.NamedVector;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.DeviceList;
import com.telvavex.mv.kernel.DeviceList2;
import com.telvavex.mv.kernel.KernelContext;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.TypedValue;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.logging.AlarmManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A trap of a known device matched against the generic rules (AlarmTable) and logged (AlarmStore);
 * the alarm dialog's local variables (NmsVarOps). Group acknowledge opens a progress dialog: run with -w.
 */
public class AlarmRaiseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String oldDataDir;
    private KernelContext oldContext;
    private boolean oldLicensed;
    private Device2 oldSettings;
    private NamedVector oldMapList;
    private Device2 router;
    private AlarmTable rules;
    // a device list releases the shared settings device when it is collected: the test's lists stay reachable
    private static final java.util.List<DeviceList> lists = new java.util.ArrayList<DeviceList>();

    @Before
    public void knownDevice() throws IOException {
        oldDataDir = MainMvConf.dataDir;
        oldContext = MainMvConf.context;
        oldLicensed = MainMvConf.licensed;
        oldSettings = MainMvConf.settings;
        oldMapList = MainMvConf.mapList;
        AlarmManager.identityCounter = 0;
        MainMvConf.dataDir = tmp.getRoot().getPath();
        tmp.newFolder("data");
        write("devices.alo", "NMS 1 LANorama_NMS /\n");
        write("data/device.def", "");      // the generic device profile
        for (String name : new String[] {"commands.h", "methods.h", "defines.h"}) {
            Files.copy(new File("run", name).toPath(), new File(tmp.getRoot(), name).toPath());
        }
        write("generic.alo", "3,linkDown,5,=0,5,Y,Link $1 is down\n"
                + "4,coldStart,1,=0,1,N,Cold start\n"
                + "8,ciscoLink,5,=0,1,Y,Cisco link,,1.3.6.1.4.1.9\n");
        // as MainMvConf.start builds the kernel: context, device models, device list, generic rules
        KernelContext context = new KernelContext(null);
        context.owner = new CtrlWindow(null, null, null, null, null, 0, null, null, 0, null, null);
        new DeviceList2();
        lists.add(context.devices = new DeviceList());
        router = context.devices.addDevice(1, "router1", "map1", null);
        router.session.label = "router1";   // as its session file's "label=" line sets it
        rules = context.store = new AlarmTable(null, 0, null);
        MainMvConf.mapList = new NamedVector();   // the map pages (none here)
        MainMvConf.spareVector = null;
        AlarmStore.load();
    }

    @After
    public void restore() {
        MainMvConf.dataDir = oldDataDir;
        MainMvConf.context = oldContext;
        MainMvConf.spareVector = null;
        MainMvConf.mapList = oldMapList;
        MainMvConf.licensed = oldLicensed;
        MainMvConf.settings = oldSettings;
    }

    private void write(String name, String text) throws IOException {
        try (FileWriter w = new FileWriter(new File(tmp.getRoot(), name))) {
            w.write(text);
        }
    }

    private static VariableTable bindings() {
        VariableTable vars = new VariableTable();
        vars.addNewVariable(0).setLong(2);
        return vars;
    }

    private static AlarmInstance logged(int i) {
        return (AlarmInstance) MainMvConf.spareVector.elementAt(i);
    }

    @Test
    public void aTrapMatchingARuleRaisesAnAlarmOfItsSeverity() throws InterruptedException {
        // the trap receiver's call: the alarm is made on its own thread (AsyncAlarmCreator)
        assertTrue(rules.raiseAlarmFull(router, bindings(), 0, 1, 5, null, null, "1.3.6.1.4.1.11.2",
                null, true, false, null, null, null));
        waitForAlarmThreads();
        assertEquals(1, MainMvConf.spareVector.size());
        AlarmInstance alarm = logged(0);
        assertTrue(alarm.content, alarm.content.matches(".*: +map1: +router1:   MAJOR: Link 2 is down"));
        assertSame(rules.findAlarm(3), alarm.rule);
        assertSame(router, alarm.trapTarget);
    }

    @Test
    public void aTrapOfADeviceNoLongerListedIsDropped() throws InterruptedException {
        MainMvConf.context.devices.removeDevice(MainMvConf.context.devices.indexOfDevice(router));
        assertTrue(rules.raiseAlarmFull(router, bindings(), 0, 1, 5, null, null, "1.3.6.1.4.1.11.2",
                null, true, false, null, null, null));
        waitForAlarmThreads();
        assertEquals(0, MainMvConf.spareVector.size());
    }

    private static void waitForAlarmThreads() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof AsyncAlarmCreator) {
                t.join(5000);
            }
        }
    }

    @Test
    public void theRuleOfTheTrapsEnterpriseIsPreferred() {
        assertTrue(rules.raiseAlarmFull(router, bindings(), 0, 1, 5, null, null, "1.3.6.1.4.1.9.1",
                null, false, false, null, null, null));
        assertTrue(logged(0).content.endsWith(" WARNING: Cisco link"));
        assertSame(rules.findAlarm(8), logged(0).rule);
    }

    @Test
    public void aRepeatedAlarmIsCountedInsteadOfLoggedAgain() {
        MainMvConf.licensed = false;     // alarm correlation runs only then
        MainMvConf.settings = router;
        for (int i = 0; i < 3; i++) {
            rules.raiseAlarmFull(router, bindings(), 0, 1, 5, null, null, "1.3.6.1.4.1.11",
                    null, false, false, null, null, null);
        }
        assertEquals(1, MainMvConf.spareVector.size());
        assertTrue(logged(0).content, logged(0).content.startsWith("003 "));
        assertTrue(logged(0).content.endsWith("identity=3"));
    }

    @Test
    public void allAlarmsOfTheLogAreAcknowledgedAtOnce() throws IOException {
        MainMvConf.licensed = false;     // acknowledging runs only then
        rules.raiseAlarmFull(router, bindings(), 0, 1, 5, null, null, "1.3.6.1.4.1.11",
                null, false, false, null, null, null);
        rules.raiseAlarmFull(router, bindings(), 0, 1, 5, null, null, "1.3.6.1.4.1.9.3",
                null, false, false, null, null, null);
        AlarmStore.acknowledgeGroup(null, null);
        assertEquals(2, MainMvConf.spareVector.size());
        for (String line : Files.readAllLines(new File(tmp.getRoot(), "data/alarms.log").toPath())) {
            assertTrue(line, line.matches(".*whenAck=.* acknowledgedBy=unknown user comment=group acknowledge identity=\\d"));
        }
    }

    @Test
    public void theAlarmDialogEditsAndSavesARuleThroughTheLocalVariables() {
        TypedValue value = new TypedValue();
        value.setLong(3);
        assertEquals(0, NmsVarOps.processVariable(2, new long[] {1, 2}, new int[] {0, 3}, value, null, null));
        value.setLong(0);
        assertEquals(0, NmsVarOps.processVariable(2, new long[] {1, 3}, new int[] {0, 3}, value, null, null));
        value.setLong(1);
        assertEquals(0, NmsVarOps.processVariable(2, new long[] {1, 9}, new int[] {0, 0}, value, null, null));

        AlarmRule read = new AlarmTable(null, 0, null).findAlarm(3);
        assertEquals(3, read.threshold);
        assertEquals(0, read.active);
        assertEquals(0, NmsVarOps.processVariable(1, new long[] {1, 1}, new int[] {0, 3}, value, null, null));
        assertEquals("linkDown", value.getString());
        // a rule the table does not hold
        assertEquals(7, NmsVarOps.processVariable(1, new long[] {1, 1}, new int[] {0, 5}, value, null, null));
    }

    @Test
    public void anInactiveRuleOrAnUnknownTrapRaisesNone() {
        assertTrue(rules.raiseAlarmFull(router, bindings(), 0, 1, 1, null, null, "1.3.6.1.4.1.11",
                null, false, false, null, null, null));
        assertFalse(rules.raiseAlarmFull(router, bindings(), 0, 1, 77, null, null, "1.3.6.1.4.1.11",
                null, false, false, null, null, null));
        router.setMaintained(true);
        assertTrue(rules.raiseAlarmFull(router, bindings(), 0, 1, 5, null, null, "1.3.6.1.4.1.11",
                null, false, false, null, null, null));
        assertEquals(0, MainMvConf.spareVector.size());
    }
}
