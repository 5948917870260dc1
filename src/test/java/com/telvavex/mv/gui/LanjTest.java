package com.telvavex.mv.gui;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The plain run as the README starts it: Lanj.main with a data folder builds the PluginLoader, calls
 * MainMvConf.u, logs the password-less supervisor in and opens the configurator window.
 */
public class LanjTest {

    @Test
    public void plainRunOpensTheConfigurator() throws Exception {
        // the start writes its log and data files into the data folder, so it runs on a copy of run/
        Path dir = Files.createTempDirectory("lanj");
        com.telvavex.mv.ProStart.copy(Paths.get("run"), dir);

        Lanj.main(new String[] { dir.toString() + "/" });

        boolean open = false;
        for (int i = 0; i < 50 && !open; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof Frame && w.isVisible() && "LANorama configurator".equals(((Frame) w).getTitle()))
                    open = true;
            if (!open)
                Thread.sleep(100);
        }
        for (Window w : Window.getWindows())
            w.dispose();
        assertTrue("the configurator window is open", open);
    }

}
