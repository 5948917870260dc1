package com.telvavex.mv.gui;

import static org.junit.Assert.assertEquals;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.MenuSelectionManager;

import org.junit.Test;

/**
 * The map round trip: two devices and a link added through the menu bar and its dialogs, the maps
 * saved from the menu; a second start in the same folder shows the icons and the link again.
 */
public class MapRoundTripTest {

    @Test(timeout = 240000)
    public void devicesAndLinkAddedThroughTheMenuAreShownAgainAfterARestart() throws Exception {
        Path dir = ProStart.copyRun();
        ProStart.start(dir);
        addDevice("r1", "127.0.0.1");
        addDevice("r2", "127.0.0.2");
        // the device menu of an icon whose device has format 0 (it disables items only some products add)
        ProStart.onEdt(() -> {
            MapPanel panel = MainMvConf.mainWindow.mapPanel.detailPanel;
            AlarmRow r1 = (AlarmRow) MainMvConf.mainWindow.currentMap.shapes.elementAt(0);
            r1.device.format = 0;
            panel.showNodeMenu(r1, new Point(5, 5), panel);
            r1.device.format = 1;
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
        CtrlWindow link = openFromMenu(160, "DLG_DESCLINK");
        ProStart.onEdt(() -> {
            link.view.setText(11, "lan");
            link.view.setText(12, "r1");
            link.view.setText(13, "r2");
            link.dispatchEvent(1, 1, 0);
        });
        waitClosed(link);
        ProStart.onEdt(() -> ProStart.menuItem(9993).doClick());
        assertEquals("[link lan r1 r2, r1, r2]", shownAfterStart(dir));
    }

    private static void addDevice(String name, String ip) throws Exception {
        CtrlWindow add = openFromMenu(105, "DLG_ADD_DEVICE");
        ProStart.onEdt(() -> {
            add.view.setText(12, name);
            add.view.setText(13, ip);
            add.dispatchEvent(1, 1, 0);
        });
        waitClosed(add);
    }

    /** Clicks the menu bar item of the op and waits for the window of that dialog. */
    private static CtrlWindow openFromMenu(int op, String dialog) throws Exception {
        ProStart.onEdt(() -> ProStart.menuItem(op).doClick());
        for (int i = 0; i < 100; i++) {
            CtrlWindow[] found = new CtrlWindow[1];
            ProStart.onEdt(() -> {
                for (int k = 0; k <= MainMvConf.manager.lastIndex(); k++) {
                    CtrlWindow w = (CtrlWindow) MainMvConf.manager.elementAt(k);
                    if (w != null && dialog.equals(w.dialogName) && w.frame != null)
                        found[0] = w;
                }
            });
            if (found[0] != null)
                return found[0];
            Thread.sleep(100);
        }
        throw new AssertionError(dialog + " did not open");
    }

    private static void waitClosed(CtrlWindow w) throws Exception {
        for (int i = 0; i < 100 && w.frame != null && w.frame.isDisplayable(); i++)
            Thread.sleep(100);
        assertEquals(false, w.frame != null && w.frame.isDisplayable());
    }

    /** Starts the program again in dir in a JVM of its own and reads the icons and links it shows. */
    private static String shownAfterStart(Path dir) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), MapRoundTripTest.class.getName(), dir.toString())
                .redirectErrorStream(true).start();
        String shown = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = out.readLine()) != null;)
                if (line.startsWith("SHOWN "))
                    shown = line.substring(6);
        }
        p.waitFor();
        return shown;
    }

    /** The second start: prints the icons and links of the current map. */
    public static void main(String[] args) throws Exception {
        ProStart.start(Paths.get(args[0]));
        List<String> shown = new ArrayList<>();
        ProStart.onEdt(() -> {
            MapPage map = MainMvConf.mainWindow.currentMap;
            for (Object o : map.shapes)
                shown.add(((AlarmRow) o).name);
            for (Object o : map.links) {
                Link l = (Link) o;
                shown.add("link " + l.label + " " + l.deviceA + " " + l.deviceB);
            }
        });
        System.out.println("SHOWN " + new TreeSet<>(shown));
        System.exit(0);
    }
}
