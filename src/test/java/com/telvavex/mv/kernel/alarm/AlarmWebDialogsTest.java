package com.telvavex.mv.kernel.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.gui.SqlManager;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.session.HtmlPageWriter;
import com.telvavex.mv.session.WebClient;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dialogs the web console opens behind the licence check: acknowledge one alarm (alrack), the alias manager (alman); the history cleanup (hisclean). */
public class AlarmWebDialogsTest {

    @BeforeClass
    public static void start() throws Exception {
        ProStart.start(ProStart.copyRun());
    }

    static String sheetRow(String text) throws Exception {
        for (String row : AlarmSheetTest.rows("alarmlog"))
            if (row.contains(text))
                return row;
        return null;
    }

    @Test
    public void theWebConsoleAcknowledgesOneAlarm() throws Exception {
        ProStart.onEdt(() -> AlarmManager.raiseSimpleAlarm(null, 0, "alrack test alarm", 1, 1));
        ProStart.onEdt(() -> AlarmManager.raiseSimpleAlarm(null, 0, "alrack newer alarm", 1, 1));
        AlarmSheetTest.waitForRow("alrack newer alarm", true);
        String before = sheetRow("alrack test alarm");
        String identity = before.substring(before.indexOf("identity=")).trim();
        WebClient client = new WebClient("127.0.0.1", "", 0);
        client.state = 1;
        String[] target = new String[1];
        String[] action = new String[1];
        // the console's link on the alarm opens @local\alrack, which acknowledges that alarm
        assertEquals(2, HtmlPageWriter.handleLink("/" + identity, target, action, client));
        assertEquals("ALR_ACK", action[0]);
        AlarmSheetTest.waitForRow("comment=web console", true);
        String row = sheetRow("alrack test alarm");
        assertTrue(row, row.contains("acknowledgedBy=SUPERVISOR comment=web console " + identity));
        assertTrue(sheetRow("alrack newer alarm").indexOf("acknowledgedBy=") == -1);
        ProStart.onEdt(() -> {
            for (Object alarm : MainMvConf.spareVector) {
                String content = ((AlarmInstance) alarm).content;
                assertEquals(content, content.contains("alrack test alarm"), content.contains("acknowledgedBy="));
            }
        });
    }

    @Test
    public void theAliasManagerAddsAndDeletesMacAliases() throws Exception {
        ProStart.onEdt(() -> MainMvConf.rootWindow.openChild("DLG_ALMAN", "@local\\alman", null));
        for (String[] alias : new String[][] {{"router1", "00:A0:C9:11:22:33"}, {"switch2", "00:10:DB:0A:0B:0C"}})
            ProStart.onEdt(() -> {
                CtrlWindow w = MainMvConf.manager.findItem("alman", null);
                w.view.setText(11, alias[0]);
                w.view.setText(12, alias[1]);
                w.dispatchEvent(1, 1, 0);   // Add
            });
        String als = MainMvConf.dataDir + "data/master.als";
        assertEquals("switch2 0010DB0A0B0C\nrouter1 00A0C9112233\n", new String(Files.readAllBytes(Paths.get(als))));
        ProStart.onEdt(() -> {
            CtrlWindow w = MainMvConf.manager.findItem("alman", null);
            assertEquals(2, w.view.getLineCount(10));
            w.view.selectListBoxLine(10, 0);
            w.dispatchEvent(3, 1, 0);   // Delete the selected alias
            assertEquals(1, w.view.getLineCount(10));
        });
        assertEquals("router1 00A0C9112233\n", new String(Files.readAllBytes(Paths.get(als))));
    }

    @Test
    public void theHistoryCleanupIsArmedAgain() throws Exception {
        AlarmManager.cleanupStarted = true;   // as raiseAlarm sets it before it opens @extdir\hisclean
        SqlManager.alarmCount = 5;
        ProStart.onEdt(() -> MainMvConf.rootWindow.openChild(null, "@extdir\\hisclean", null));
        for (int i = 0; i < 50 && AlarmManager.cleanupStarted; i++)
            Thread.sleep(100);
        assertEquals(false, AlarmManager.cleanupStarted);
        assertEquals(0, SqlManager.alarmCount);
    }
}
