package com.telvavex.mv.kernel.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.VariableTable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Alarm rules: the generic rule table (generic.alo) with its saved overrides (data/generic.trp). */
public class AlarmTableTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String oldDataDir;
    private boolean oldLicensed;

    @Before
    public void dataFolder() throws IOException {
        oldDataDir = MainMvConf.dataDir;
        oldLicensed = MainMvConf.licensed;
        MainMvConf.dataDir = tmp.getRoot().getPath();
        tmp.newFolder("data");
        write("generic.alo",
                "3,linkDown,5,=0,2,Y,Link is down\n"
                + "\n"
                + "5,coldStart,1,=0,1,N,Cold start,,1.3.6.1.4.1.9\n");
    }

    @After
    public void restore() {
        MainMvConf.dataDir = oldDataDir;
        MainMvConf.licensed = oldLicensed;
    }

    private void write(String name, String text) throws IOException {
        try (FileWriter w = new FileWriter(new File(tmp.getRoot(), name))) {
            w.write(text);
        }
    }

    @Test
    public void rulesAreReadFromTheRuleFile() {
        AlarmTable table = new AlarmTable(null, 0, null);
        AlarmRule link = table.findAlarm(3);
        assertNotNull(link);
        assertEquals("linkDown", link.alarmName);
        assertEquals("Link is down", link.expression);
        assertEquals(5, link.fixedValue);      // numbered trap
        assertEquals(2, link.threshold);       // severity
        assertEquals(1, link.active);          // Y
        assertNull(table.findAlarm(4));        // the gap between the rules
        AlarmRule cold = table.findAlarm(5);
        assertEquals(0, cold.active);          // N
        // a trap is matched by number and enterprise OID prefix
        assertSame(cold, table.findAlarmByTrap(1, "1.3.6.1.4.1.9.1.2"));
        assertSame(cold, table.findAlarmByTrap(-1, "1.3.6.1.4.1.9.5"));
        assertNull(table.findAlarmByTrap(5, "1.3.6.1.4.1.9.1.2"));
        assertNull(table.findAlarmByTrap(1, "1.3.6.1.4.1.8"));
    }

    @Test
    public void savedSettingsOverrideTheRuleFile() throws IOException {
        write("data/generic.trp", "3. 0 4 1 10.0.0.9 NO 2 -1 0 0 0.0.0.0 c_sta=1=c_end\n1,2,10,20\n");
        AlarmRule link = new AlarmTable(null, 0, null).findAlarm(3);
        assertEquals(0, link.active);
        assertEquals(4, link.threshold);
        assertEquals(1, link.limit);
        assertEquals("10.0.0.9", link.comment);
        assertNull(link.description);
        assertEquals(2, link.priority);
        assertEquals(1, link.conditions.size());
    }

    @Test
    public void anEditedTrapDefinitionIsSavedAndReadBack() {
        AlarmTable table = new AlarmTable(null, 0, null);
        AlarmRule[] added = new AlarmRule[1];
        AlarmTable.addConfTrap(table, 4, 77, new StringBuffer("1.3.6.1.4.1.99"), "Fan failed", 0,
                new StringBuffer("fanFail"), added, true);
        assertEquals(6, added[0].index);
        assertTrue(new File(tmp.getRoot(), "data/generic.trp").exists());

        AlarmRule read = new AlarmTable(null, 0, null).findAlarmByTrap(77, "1.3.6.1.4.1.99.0.77");
        assertNotNull(read);
        assertEquals(6, read.index);
        assertEquals("fanFail", read.alarmName);
        assertEquals("Fan failed", read.expression);
        assertEquals(4, read.threshold);
        assertEquals(1, read.active);
    }

    @Test
    public void valueConditionsDecideWhetherARuleMatches() throws IOException {
        write("data/generic.trp", "3. 1 2 0 0.0.0.0 NO 0 -1 0 0 0.0.0.0 c_sta=2=c_end\n1,2,10,20\n2,1,eth0,x\n");
        MainMvConf.licensed = false;     // conditions are checked only then
        AlarmRule link = new AlarmTable(null, 0, null).findAlarm(3);
        VariableTable vars = new VariableTable();
        vars.addNewVariable(0).setLong(15);
        vars.addNewVariable(1).setString("eth0");
        assertTrue(link.matches(vars));
        vars.getVariable(0).setLong(21);          // out of the range 10..20
        assertFalse(link.matches(vars));
        vars.getVariable(0).setLong(10);
        vars.getVariable(1).setString("eth1");    // another text
        assertFalse(link.matches(vars));
    }

    @Test
    public void aMissingRuleFileGivesAnEmptyTable() {
        new File(tmp.getRoot(), "generic.alo").delete();
        AlarmTable table = new AlarmTable(null, 0, null);
        assertNull(table.findAlarm(3));
        assertNull(table.findAlarmByTrap(-1, "1.3.6.1"));
    }

    @Test
    public void aRuleLineWithTooFewFieldsIsSkipped() throws IOException {
        write("generic.alo", "3,linkDown,5,=0,2\n4,up,6,=0,1,Y\n");
        AlarmTable table = new AlarmTable(null, 0, null);
        assertNull(table.findAlarm(3));
        assertNotNull(table.findAlarm(4));
    }
}
