package com.telvavex.mv.gui;

import static org.junit.Assert.assertEquals;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.kernel.alarm.AlarmSheetTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The Lists sheets the start opens: the devices list (local/devlist) and the links list (extdir/linksinv) show every entry. */
public class InventoryListsTest {

    @Test(timeout = 120000)
    public void devicesAndLinksListsShowEachEntry() throws Exception {
        Path dir = ProStart.copyRun();
        for (int i = 1; i <= 3; i++)
            Files.write(dir.resolve("data/dev" + i + ".dev"), ("label=dev" + i + "\r\nget=public\r\nset=private\r\n"
                    + "n_interfaces=1\r\nif1=IP 127.0.0." + i + " Ethernet\r\nn_params=0\r\n").getBytes());
        Files.write(dir.resolve("data/main.map"), "dev1 1\r\ndev2 1\r\ndev3 1\r\n".getBytes());
        Files.write(dir.resolve("data/main.lnk"), ("l12 dev1 dev2 0 1 - - 0 0 - 0 - -\r\n"
                + "l23 dev2 dev3 0 1 - - 0 0 - 0 - -\r\nl13 dev1 dev3 0 1 - - 0 0 - 0 - -\r\n").getBytes());
        ProStart.start(dir);
        assertEquals("[dev1, dev2, dev3]", lines("devlist", 3).toString());
        assertEquals("[l12, l23, l13]", lines("linksinv", 3).toString());
    }

    /** The first word of each line of the sheet's list (control 10), once it holds n lines. */
    private static List<String> lines(String desc, int n) throws Exception {
        List<String> shown = new ArrayList<>();
        for (int t = 0; t < 100 && shown.size() < n; t++) {
            Thread.sleep(100);
            shown.clear();
            for (String row : AlarmSheetTest.rows(desc))
                shown.add(row.trim().split(" ")[0]);
        }
        return shown;
    }
}
