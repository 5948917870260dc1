package com.telvavex.mv.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telvavex.mv.gui.SqlManager;
import com.telvavex.mv.gui.SqlType;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.DeviceList;
import com.telvavex.mv.kernel.DeviceList2;
import com.telvavex.mv.kernel.KernelContext;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.alarm.AlarmStore;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SQL alarm logging of a Pro run: start() starts SQL (engine from the settings session), a raised
 * alarm goes through AlarmDbThread into the alarmslog table. Needs PostgreSQL on 127.0.0.1:5432 and
 * MariaDB on 127.0.0.1:3306 (.ci/run starts both).
 */
public class AlarmDbThreadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final String oldDataDir = MainMvConf.dataDir;
    private final KernelContext oldContext = MainMvConf.context;
    private final boolean oldLicensed = MainMvConf.licensed;
    private final Device2 oldSettings = MainMvConf.settings;
    private final SqlType oldDbType = SqlManager.dbType;

    @After
    public void restore() throws InterruptedException {
        SqlManager.stopSql();
        AlarmDbThread worker = AlarmManager.alarmQueue;
        if (worker != null) {     // the program's shutdown: flag set, worker woken
            MainMvConf.shuttingDown = true;
            for (int i = 0; i < 50 && worker.isAlive(); i++) {
                synchronized (worker) {
                    worker.notify();
                }
                worker.join(100);
            }
            MainMvConf.shuttingDown = false;
        }
        SqlManager.dbType = oldDbType;
        MainMvConf.dataDir = oldDataDir;
        MainMvConf.context = oldContext;
        MainMvConf.licensed = oldLicensed;
        MainMvConf.settings = oldSettings;
        MainMvConf.spareVector = null;
    }

    @Test
    public void aRaisedAlarmIsWrittenToThePostgresAlarmsLog() throws Exception {
        raiseInProRun(SqlType.SQL_PGSQL);
        assertLogged("jdbc:postgresql://127.0.0.1:5432/nmssql", "postgres", "postgres", "alarmslog");
    }

    @Test
    public void withTheDefaultEngineARaisedAlarmIsWrittenToTheMySqlAlarmsLog() throws Exception {
        raiseInProRun(null);	// no SYSSQLENGINE setting
        assertLogged("jdbc:mysql://127.0.0.1:3306/", "root", "", "nmsSQL.alarmslog");
    }

    private String text;

    /** Starts SQL as a Pro run does (engine from the settings session when given) and raises an alarm on router1. */
    private void raiseInProRun(SqlType engine) throws Exception {
        MainMvConf.dataDir = tmp.getRoot().getPath();
        tmp.newFolder("data");
        Files.write(tmp.newFile("devices.alo").toPath(), "NMS 1 LANorama_NMS /\n".getBytes());
        tmp.newFile("data/device.def");     // the generic device profile
        KernelContext context = new KernelContext(null);
        context.owner = new CtrlWindow(null, null, null, null, null, 0, null, null, 0, null, null);
        new DeviceList2();
        context.devices = new DeviceList();
        context.devices.addDevice(1, "router1", "map1", null);
        MainMvConf.spareVector = null;
        AlarmStore.load();
        MainMvConf.licensed = false;                 // a Pro run
        MainMvConf.settings = context.devices.addDevice(1, "settings", "map1", null);
        if (engine != null)
            MainMvConf.settings.session.setParam("SYSSQLENGINE", "" + engine.ordinal(), false);

        SqlManager.startSql();
        assertEquals(engine != null ? engine : SqlType.SQL_MYSQL, MainMvConf.sqlMode);
        text = "Link down " + System.nanoTime();
        AlarmManager.raiseAlarm("router1", text, 2, 3, false, null, null, 0, null, null);
    }

    private void assertLogged(String url, String user, String password, String table) throws Exception {
        try (Connection db = DriverManager.getConnection(url, user, password);
             PreparedStatement find = db.prepareStatement("SELECT sever, mapname, devname FROM " + table + " WHERE alrstr = ?")) {
            find.setString(1, text);
            for (int i = 0; i < 50; i++) {
                try (ResultSet row = find.executeQuery()) {
                    if (row.next()) {
                        assertEquals(3, row.getInt(1));
                        assertEquals("map1 router1", row.getString(2) + " " + row.getString(3));
                        return;
                    }
                }
                Thread.sleep(100);
            }
        }
        fail("no alarmslog row within 5 s");
    }
}
