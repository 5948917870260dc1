package com.telvavex.mv.kernel.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.session.HtmlPageWriter;
import com.telvavex.mv.session.WebClient;

import org.junit.BeforeClass;
import org.junit.Test;

/** The alarm dialogs the web console opens behind the licence check: acknowledge one alarm (alrack). */
public class AlarmWebDialogsTest {

    @BeforeClass
    public static void start() throws Exception {
        ProStart.start(ProStart.copyRun());
    }

    static String sheetRow(String text) throws Exception {
        for (String row : AlarmSheetTest.rows())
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
}
