package com.telvavex.mv.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users - Scheduler (op 453, local/sched): Add gives a GLOBAL schedule that runs its describer at the hour and
 * minute given and again the next time; Delete removes it. Add without a name or describer adds nothing.
 */
public class SchedulerDialogTest {

    @BeforeClass
    public static void start() throws Exception {
        Path dir = ProStart.copyRun();
        Files.write(dir.resolve("local/fired.dso"), "2: #:1 0, n_methods=0, n_items=0, n_vars=10, n_regs=10\n2: _2(O)\n2: {\n2: }\n".getBytes());
        ProStart.start(dir);
    }

    @Test(timeout = 120000)
    public void addedScheduleRunsItsDescriberAndRepeatsUntilDeleted() throws Exception {
        CtrlWindow sched = openFromMenu(453);
        add(sched, "daily", "4", "30", "@local\\fired");	// hour 4 is 3h (1 = 0h)
        Schedule daily = schedule("daily");
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.nextTime * 1000);
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(daily.nextTime - System.currentTimeMillis() / 1000 <= 86400);
        add(sched, "tick", "0", "-1", "@local\\fired");	// each hour, each minute: due now
        CtrlWindow[] fired = new CtrlWindow[1];
        for (int i = 0; i < 100 && fired[0] == null; i++) {
            Thread.sleep(100);
            ProStart.onEdt(() -> fired[0] = MainMvConf.manager.findItem("fired", null));
        }
        assertNotNull("the describer ran", fired[0]);
        Thread.sleep(2000);
        assertTrue("kept for its next run", schedule("tick").nextTime > System.currentTimeMillis() / 1000);
        ProStart.onEdt(() -> {
            sched.view.setText(11, "tick");
            sched.dispatchEvent(3, 1, 0);
        });
        for (int i = 0; i < 50 && schedule("tick") != null; i++)
            Thread.sleep(100);
        assertNull(schedule("tick"));
        assertNotNull(schedule("daily"));
    }

    /** Add with an empty name and describer writes nothing, so the next start reads the settings device's file. */
    @Test(timeout = 60000)
    public void anEmptyAddIsNotAddedAndTheNextStartLoads() throws Exception {
        CtrlWindow sched = openFromMenu(453);
        StringBuffer status = new StringBuffer();
        ProStart.onEdt(() -> {
            sched.view.setText(11, "");
            sched.view.setText(14, "");
            sched.dispatchEvent(1, 1, 0);
            sched.view.readField(15, status);
        });
        assertEquals("Not added", status.toString());
        assertNull(schedule(""));
        // what the next start does with the settings device's file (Session2.loadConfig)
        new Session2(MainMvConf.settings.session.sessionName, MainMvConf.settings);
    }

    private static void add(CtrlWindow w, String name, String hour, String minute, String describer) throws Exception {
        ProStart.onEdt(() -> {
            w.view.setText(11, name);
            w.view.setText(12, hour);
            w.view.setText(13, minute);
            w.view.setText(14, describer);
            w.dispatchEvent(1, 1, 0);
        });
        for (int i = 0; i < 50 && schedule(name) == null; i++)
            Thread.sleep(100);
        assertNotNull(name, schedule(name));
    }

    private static Schedule schedule(String title) {
        if (MainMvConf.settings.schedules != null)
            for (Object o : MainMvConf.settings.schedules.toArray())
                if (((Schedule) o).title.equals(title))
                    return (Schedule) o;
        return null;
    }

    /** Clicks the menu bar item of the op and waits for the scheduler window. */
    private static CtrlWindow openFromMenu(int op) throws Exception {
        ProStart.onEdt(() -> ProStart.menuItem(op).doClick());
        CtrlWindow[] found = new CtrlWindow[1];
        for (int i = 0; i < 100 && found[0] == null; i++) {
            Thread.sleep(100);
            ProStart.onEdt(() -> found[0] = MainMvConf.manager.findItem("sched", null));
        }
        assertNotNull("DLG_SCHED opens", found[0]);
        return found[0];
    }
}
