package com.telvavex.mv.kernel.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.logging.AlarmManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The alarm log: MainMvConf.spareVector kept in data/alarms.log (rolled over into data/alarms.old). */
public class AlarmStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String oldDataDir;
    private boolean oldLicensed;
    private File log;
    private File old;

    @Before
    public void dataFolder() throws IOException {
        oldDataDir = MainMvConf.dataDir;
        oldLicensed = MainMvConf.licensed;
        MainMvConf.dataDir = tmp.getRoot().getPath();
        tmp.newFolder("data");
        log = new File(tmp.getRoot(), "data/alarms.log");
        old = new File(tmp.getRoot(), "data/alarms.old");
        MainMvConf.spareVector = null;
        AlarmManager.identityCounter = 0;
    }

    @After
    public void restore() {
        MainMvConf.dataDir = oldDataDir;
        MainMvConf.licensed = oldLicensed;
        MainMvConf.spareVector = null;
        AlarmStore.maxCount = AlarmStore.defaultCapacity;
    }

    private static String entry(String text, long id) {
        StringBuffer line = new StringBuffer("001 12-12 10:00:00:").append(text);
        line.setLength(397 - ("identity=" + id).length());
        return line.toString().replace('\u0000', ' ') + "identity=" + id;
    }

    private String content(int i) {
        return ((AlarmInstance) MainMvConf.spareVector.elementAt(i)).content;
    }

    @Test
    public void theLogIsLoadedAndNewAlarmsAreAppended() throws IOException {
        try (FileWriter w = new FileWriter(log)) {
            w.write(entry("router1 CRITICAL link down", 41) + "\n" + entry("router1 NORMAL link up", 42) + "\n");
        }
        assertTrue(AlarmStore.load());
        assertEquals(2, MainMvConf.spareVector.size());
        assertEquals(43, AlarmManager.identityCounter);   // numbering goes on after the last alarm

        AlarmStore.addAlarm("001 12-12 10:05:00:switch2 WARNING fan", null, null, null, null, 1);
        assertEquals(3, MainMvConf.spareVector.size());
        assertEquals("001 12-12 10:05:00:switch2 WARNING fan", content(2));
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(3, lines.size());
        assertEquals("001 12-12 10:05:00:switch2 WARNING fan", lines.get(2));
    }

    @Test
    public void aMissingLogLoadsEmpty() {
        assertTrue(AlarmStore.load());
        assertEquals(0, MainMvConf.spareVector.size());
    }

    @Test
    public void aFullLogDropsTheOldestAlarmAndRollsOver() throws IOException {
        AlarmStore.load();
        AlarmStore.maxCount = 2;
        for (int i = 1; i <= 3; i++) {
            AlarmStore.addAlarm("001 12-12 10:00:0" + i + ":alarm " + i, null, null, null, null, 2);
        }
        assertEquals(2, MainMvConf.spareVector.size());
        assertTrue(content(0).endsWith("alarm 2"));
        assertTrue(content(1).endsWith("alarm 3"));
        assertEquals(2, Files.readAllLines(old.toPath()).size());
        assertEquals(1, Files.readAllLines(log.toPath()).size());

        AlarmStore.clear();
        assertEquals(0, MainMvConf.spareVector.size());
        assertEquals(0, log.length());
        assertFalse(old.exists());
    }

    @Test
    public void anAlarmIsAcknowledgedAndUnacknowledged() throws IOException {
        MainMvConf.licensed = false;
        try (FileWriter w = new FileWriter(log)) {
            w.write(entry("router1 CRITICAL link down", 7) + "\n" + entry("router1 CRITICAL link down", 8) + "\n");
        }
        AlarmStore.load();
        AlarmStore.acknowledge(7, "seen", null, true, -1, null, true);
        assertTrue(content(0).contains("acknowledgedBy=unknown user comment=seen identity=7"));
        assertEquals(397, content(0).length());
        assertFalse(content(1).contains("acknowledgedBy="));

        AlarmStore.acknowledge(7, null, null, false, 0, null, false);
        assertEquals(entry("router1 CRITICAL link down", 7), content(0));
    }

    @Test
    public void aLicensedProgramKeepsAcknowledgeOff() throws IOException {
        try (FileWriter w = new FileWriter(log)) {
            w.write(entry("router1 CRITICAL link down", 7) + "\n");
        }
        AlarmStore.load();
        AlarmStore.acknowledge(7, "seen", null, true, -1, null, true);
        assertEquals(entry("router1 CRITICAL link down", 7), content(0));
    }
}
