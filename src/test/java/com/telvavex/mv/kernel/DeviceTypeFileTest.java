package com.telvavex.mv.kernel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A device type file (run/nms/nms.) gives the type its label, card count, mode, timeout and icon. */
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
}
