package com.telvavex.mv.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * A device type file (run/nms/nms.) gives the type its label, card count, mode, timeout and icon; the
 * type's card lines, LED table and menu masks are read by their own rules.
 */
public class DeviceTypeFileTest {

    @Test
    public void keysOfTheTypeFileAreReadIntoTheType() {
        MainMvConf.dataDir = "run";
        // the line of devices.alo that names the type
        Device type = new Device("NMS 1 LANorama_NMS /", null);
        assertEquals("LANorama_NMS", type.label);
        assertEquals("1.3.6.1.2.1", type.lineText);
        assertEquals('I', type.modeChar);
        assertEquals(3, type.timeout);
        assertEquals("@nms\\nms.gif", type.iconPath);
    }

    @Test
    public void cardLinesMayLeaveOutTheLevelButNotTheSlotCount() {
        MainMvConf.spareP = true;
        CardSpec card = new CardSpec("cpu 4");
        assertEquals(4, card.slotCount);
        assertEquals(0, card.slotLevel);
        new CardSpec("cpu");
        assertFalse(MainMvConf.spareP);
    }

    @Test
    public void aBareHashLineOfALedTableIsSkipped() throws Exception {
        Path dir = Files.createTempDirectory("ledtab");
        Files.write(dir.resolve("leds."), "#\n#:2\n".getBytes());
        KernelTable table = new KernelTable(dir + "/leds", null);
        assertEquals(2, table.fileType);
    }

    @Test
    public void anInvertedMenuMaskExcludesTheTypesItLists() {
        MenuGroup group = new MenuGroup("&Device,0,0,0", 0);
        group.addItem("-Reboot,30,1,-,@local\\reboot,0,~3 5", 0);
        assertNull(group.matchItem(30, 3));
        assertNull(group.matchItem(30, 5));
        assertNotNull(group.matchItem(30, 4));
    }
}
