package com.telvavex.mv;

import com.telvavex.mv.gui.EventQueueRunner;
import com.telvavex.mv.gui.Lanj;
import com.telvavex.mv.gui.MapFrame;
import com.telvavex.mv.gui.ResourceModule;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.FontSettings;
import com.telvavex.mv.kernel.KernelContext;
import com.telvavex.mv.kernel.MainMvConf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Test and try helper: starts the program behind the licence check. It runs Lanj.main("Pro:<dir>/") in a
 * copy of run/, waits for the start to finish, then on the event thread does what a matching key does:
 * guiStarted = true, completeStartup(), openStartupWindows(). Only tests and tries use it, never the program.
 * As a main (a try): {@code ProStart [data folder]} starts in that folder (a fresh copy of run/ when none).
 */
public final class ProStart {

    private ProStart() {
    }

    /** A fresh copy of run/ in a temporary folder (lower-case, as the program lower-cases its paths). */
    public static Path copyRun() throws IOException {
        Path dir = Files.createTempDirectory("mvpro");
        copy(Paths.get("run"), dir);
        return dir;
    }

    /** Starts the program in dir as a matching key would let it; returns once the startup windows are open. */
    public static void start(Path dir) throws Exception {
        Lanj.main(new String[] { "Pro:" + dir + "/" });
        for (int i = 0; i < 300 && !MainMvConf.initDone; i++)
            Thread.sleep(100);
        if (!MainMvConf.initDone)
            throw new IllegalStateException("the start did not finish");
        SwingUtilities.invokeAndWait(() -> {
            MainMvConf.guiStarted = true;
            MainMvConf.completeStartup();
            MainMvConf.openStartupWindows();
        });
    }

    /** The map window's menu item of the op (its action command); on the event thread. */
    public static JMenuItem menuItem(int op) {
        JMenuBar bar = MainMvConf.mainWindow.getJMenuBar();
        for (int m = 0; bar != null && m < bar.getMenuCount(); m++) {
            JMenu menu = bar.getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem item = menu.getItem(i);
                if (item != null && String.valueOf(op).equals(item.getActionCommand()))
                    return item;
            }
        }
        throw new AssertionError("no menu item " + op);
    }

    /** Runs on the event thread and waits for it, so a test reads what the program's thread wrote. */
    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Builds the kernel in MainMvConf.dataDir as MainMvConf.parseCommandLine does up to the first dialog (map frame,
     * root window, context), loads local.rc of that folder afresh and sets guiStarted, without a start.
     */
    public static void openKernel() throws ReflectiveOperationException {
        FontSettings.getInstance().applyFonts(true, MainMvConf.platform);
        MainMvConf.mainWindow = new MapFrame();
        if (MainMvConf.ui == null)
            MainMvConf.ui = new EventQueueRunner();
        MainMvConf.rootWindow = new CtrlWindow(null, null, null, null, null, 0, null, null, 0, null, null);
        MainMvConf.rootWindow.frame = MainMvConf.mainWindow;
        MainMvConf.mainWindow.kernel = MainMvConf.rootWindow;
        MainMvConf.context = new KernelContext(MainMvConf.rootWindow);
        // modules are cached by name: drop the local.rc of an earlier test's folder
        java.lang.reflect.Field cache = ResourceModule.class.getDeclaredField("modules");
        cache.setAccessible(true);
        ((java.util.List<?>) cache.get(null)).clear();
        ResourceModule.localModule = null;
        ResourceModule.loadModule("local", false);
        MainMvConf.guiStarted = true;
    }

    public static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Paths.get(args[0]).toAbsolutePath().normalize() : copyRun());
    }
}
