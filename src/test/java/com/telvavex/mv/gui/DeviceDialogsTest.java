package com.telvavex.mv.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.MenuRegistry;
import com.telvavex.mv.kernel.VariableTable;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map window's device and settings dialogs, opened behind the licence check the way their openers open
 * them, on a device at 127.0.0.1 read from the data folder.
 */
public class DeviceDialogsTest {

    private static Device2 device;

    @BeforeClass
    public static void start() throws Exception {
        Path dir = ProStart.copyRun();
        Files.write(dir.resolve("data/dev1.dev"), ("label=dev1\r\nget=public\r\nset=private\r\nn_interfaces=1\r\n"
                + "if1=IP 127.0.0.1 Ethernet\r\nn_params=0\r\n").getBytes());
        Files.write(dir.resolve("data/main.map"), "dev1 1\r\n".getBytes());
        ProStart.start(dir);
        device = MainMvConf.context.devices.findDeviceByName(null, -1, "dev1", null);
        assertNotNull(device);
    }

    @Test
    public void eachDialogOpensFromItsOpenerAndRunsItsOpenBlock() throws Exception {
        // MapFrame.actionPerformed: the settings and discovery ops of the menu bar
        assertOpens(op(9977), "tl1", 11, "3082");
        assertOpens(op(9992), "snmp", 13, "public");
        assertOpens(op(9995), "http", 11, "8080");
        assertOpens(op(9996), "image", 3, "Browse");
        assertOpens(op(9998), "discnew", 11, "127.0.0.");
        // ControlCommands REMOTE_OPEN / MapFrame: the device's dialogs get the device as context
        assertOpens(open("DLG_IDENTIFY", "@local\\identify", device), "identify", 13, "localhost");
        assertOpens(open("DLG_IDENTIFY", "@local\\identify", device), "identify", 14, "Answers");
        assertOpens(open("DLG_TRACEROUTE", "@extdir\\traceroute", device), "traceroute", 11, "127.0.0.1");
        assertOpens(open("DLG_DEVSTAT", "@local\\devstat", device), "devstat", 13, "0");
        CtrlWindow services = assertOpens(open("DLG_SERVICES", "@local\\services", device), "services", 3, "Check");
        // Apply: the device monitors the services named (PING, the one service of an empty services table)
        ProStart.onEdt(() -> services.view.setText(11, "PING"));
        MainMvConf.ui.post(new GuiTask("contclick", 1, services, 1, null));
        for (int i = 0; i < 50 && device.pendingFlag != 1; i++)
            Thread.sleep(100);
        assertEquals("PING", device.session.getParam("SYSSERVICES"));
        assertEquals(1, device.pendingFlag);
        assertOpens(open("DLG_ACTION", "@extdir\\action", device), "action", 1, "Apply");
        assertOpens(open("DLG_ALTEMAIL", "@extdir\\altemail", device), "altemail", 1, "Apply");
        assertOpens(open("DLG_MIBAPP", "@extdir\\mibapp", device), "mibapp", 1, "Apply");
        assertOpens(open("MibView", "@local\\mibview", device), "mibview", 11, "sysDescr");
        assertOpens(open("DLG_MULTIFGR", "@local\\multifgr", device), "multifgr", 1, "Refresh");
        assertOpens(open("DLG_SUBPOL", "@extdir\\subpol", null), "subpol", 3, "System polling");
        assertOpens(open("DLG_RESHOST", "@local\\reshost", null), "reshost", 1, "Resolve");
        assertOpens(open("DEBUG", "@local\\debug", null), "debug", 4, "Clear log");
        // NetworkPanel: an interface's table gets the interface index by a handle; expanding a device runs updtifs
        VariableTable vt = new VariableTable();
        vt.createVariableAt(0).setLong(1);
        assertOpens(() -> new CtrlWindow("DLG_IFTABED", "@local\\iftabed", MainMvConf.rootWindow, device, null, 0,
                "^" + MainMvConf.addHandle(vt), null, 0, null, null), "iftabed", 11, "1");
        assertOpens(open(null, "@local\\updtifs", device), "updtifs", 0, null);
        // the link menu's alarm logs open the alarm sheets
        assertOpens(open(null, "@extdir\\alhislnk", null), "alhislnk", 0, null);
        assertOpens(open(null, "@extdir\\alcurlnk", null), "alcurlnk", 0, null);
        // Device2.open: a device whose double click runs the MIB application opens the MIB runner
        device.session.setParam("SYSEXEC", "MIBAPP", false);
        assertOpens(() -> device.open(null, null), "mibrun", 1, "Get");
        device.session.setParam("SYSEXEC", "", false);
        // DialogFrame's debug item: the debug dialog with the menu of the debug menu file
        CtrlWindow[] debug = new CtrlWindow[1];
        ProStart.onEdt(() -> {
            debug[0] = MainMvConf.context.owner.openChild("@debug", (String) null, (Device2) null);
            debug[0].view.buildMenus(MenuRegistry.getMenu("@local\\debug", true));
        });
        assertEquals("Debug", ((DialogFrame) debug[0].frame).getJMenuBar().getMenu(0).getText());
        // the ping describer has no dialog: it tells its result in a message
        assertOpens(open(null, "@local\\mping", device), "mping", 0, null);
        JDialog message = null;
        for (int i = 0; i < 50 && (message = findDialog("Ping")) == null; i++)
            Thread.sleep(100);
        assertNotNull(message);
        message.dispose();
    }

    @Test
    public void discoveryAddsTheAddressesThatAnswerAndNotOnesAlreadyOnTheMap() throws Exception {
        CtrlWindow w = assertOpens(op(9998), "discnew", 11, "127.0.0.");
        ProStart.onEdt(() -> w.view.setText(13, "3"));
        MainMvConf.ui.post(new GuiTask("contclick", 1, w, 1, null));
        for (int i = 0; i < 100 && find("127.0.0.3") == null; i++)
            Thread.sleep(100);
        assertEquals("127.0.0.2", find("127.0.0.2").getIp());
        assertEquals("127.0.0.3", find("127.0.0.3").getIp());
        // 127.0.0.1 answers too, but dev1 has that address already
        assertNull(find("127.0.0.1"));
        StringBuffer line = new StringBuffer();
        ProStart.onEdt(() -> w.view.getLine(10, 1, line));
        assertEquals("127.0.0.3", line.toString());
    }

    private interface Opener {
        CtrlWindow open() throws Exception;
    }

    private static Opener op(int op) {
        return () -> {
            MainMvConf.mainWindow.actionPerformed(new ActionEvent(new JMenuItem("" + op), 0, "" + op));
            return null;
        };
    }

    private static Opener open(String dialog, String desc, Device2 d) {
        return () -> new CtrlWindow(dialog, desc, MainMvConf.rootWindow, d, null, 0, null, null, 0, null, null);
    }

    /** Opens on the UI thread, finds the window by its describer, waits for control id to show text, checks no script error. */
    private static CtrlWindow assertOpens(Opener opener, String desc, int id, String text) throws Exception {
        CtrlWindow[] w = new CtrlWindow[1];
        ProStart.onEdt(() -> {
            try {
                w[0] = opener.open();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        for (int i = MainMvConf.manager.lastIndex(); w[0] == null && i >= 0; i--) {
            CtrlWindow c = (CtrlWindow) MainMvConf.manager.elementAt(i);
            if (c != null && c.description != null && desc.equals(c.description.getName()))
                w[0] = c;
        }
        assertNotNull(desc, w[0]);
        assertEquals(desc, w[0].description.getName());
        StringBuffer sb = new StringBuffer();
        if (text != null) {
            assertTrue(desc, w[0].frame instanceof DialogFrame);
            for (int i = 0; i < 100 && !text.contentEquals(sb); i++) {
                Thread.sleep(50);
                ProStart.onEdt(() -> w[0].view.readField(id, sb));
            }
            assertEquals(desc, text, sb.toString());
        } else {
            Thread.sleep(300);
        }
        assertFalse(desc, w[0].aborted);
        return w[0];
    }

    private static Device2 find(String name) {
        return MainMvConf.context.devices.findDeviceByName(null, -1, name, null);
    }

    private static JDialog findDialog(String title) {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                return (JDialog) w;
        return null;
    }
}
