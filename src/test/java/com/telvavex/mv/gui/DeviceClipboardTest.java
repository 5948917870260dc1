package com.telvavex.mv.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JMenuItem;

import org.junit.Test;

/**
 * Map window ops on the selected device through the menu file: Describe shows the device's name; Cut (110) takes
 * the device off the map and Paste (130) puts it back with its address and its name as label (the copied device is kept in data/devclip.txt).
 */
public class DeviceClipboardTest {

    @Test(timeout = 120000)
    public void describeShowsTheNameAndCutThenPasteBringsTheDeviceBack() throws Exception {
        Path dir = ProStart.copyRun();
        Files.write(dir.resolve("data/dev1.dev"), ("label=dev1\r\nget=public\r\nset=private\r\nn_interfaces=1\r\n"
                + "if1=IP 127.0.0.1 Ethernet\r\nn_params=0\r\n").getBytes());
        Files.write(dir.resolve("data/main.map"), "dev1 1\r\n".getBytes());
        ProStart.start(dir);
        Device2 device = find();
        assertNotNull(device);

        op(38, device);
        CtrlWindow describe = window("describe");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 100 && !"dev1".contentEquals(sb); i++) {
            Thread.sleep(50);
            ProStart.onEdt(() -> describe.view.readField(11, sb));
        }
        assertEquals("dev1", sb.toString());
        ProStart.onEdt(() -> describe.view.closeWindow());

        op(110, device);
        for (int i = 0; i < 100 && find() != null; i++)
            Thread.sleep(100);
        assertNull(find());

        op(130, null);
        for (int i = 0; i < 100 && find() == null; i++)
            Thread.sleep(100);
        assertEquals("127.0.0.1", find().getIp());
        assertEquals("dev1", find().session.label);
        for (int i = 0; i < 50 && dialog("Paste") == null; i++)
            Thread.sleep(100);
        assertNotNull(dialog("Paste"));
    }

    private static void op(int op, Device2 selected) throws Exception {
        ProStart.onEdt(() -> {
            MainMvConf.mainWindow.selectedIcon = selected != null ? selected.view : null;
            MainMvConf.mainWindow.actionPerformed(new ActionEvent(new JMenuItem("" + op), 0, "" + op));
        });
    }

    private static Device2 find() {
        return MainMvConf.context.devices.findDeviceByName(null, -1, "dev1", null);
    }

    private static CtrlWindow window(String desc) {
        for (int i = MainMvConf.manager.lastIndex(); i >= 0; i--) {
            CtrlWindow c = (CtrlWindow) MainMvConf.manager.elementAt(i);
            if (c != null && c.description != null && desc.equals(c.description.getName()))
                return c;
        }
        return null;
    }

    private static JDialog dialog(String title) {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                return (JDialog) w;
        return null;
    }
}
