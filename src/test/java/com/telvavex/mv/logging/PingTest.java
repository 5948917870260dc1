package com.telvavex.mv.logging;

import static org.junit.Assert.assertEquals;

import com.telvavex.mv.gui.EventQueueRunner;
import com.telvavex.mv.gui.GuiTask;
import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Describer;
import com.telvavex.mv.kernel.KernelContext;
import com.telvavex.mv.kernel.MainMvConf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.junit.Test;

/**
 * Script ping(HostVar [t]) of a describer: the script is resumed at the ping's own step, which, run again, gives
 * the result (1 answered, 0 no answer) instead of pinging again, and the script goes on after it.
 */
public class PingTest {

    @Test(timeout = 20000)
    public void pingResumesAtItsStepWithItsResultWhetherTheHostAnswersOrNot() throws Exception {
        Path dir = Files.createTempDirectory("ping");
        for (String h : new String[] {"methods.h", "commands.h", "defines.h"})
            Files.copy(new File("run", h).toPath(), dir.resolve(h), StandardCopyOption.REPLACE_EXISTING);
        Files.write(dir.resolve("p.dso"), ("2: #:1 0, n_methods=0, n_items=0, n_vars=10, n_regs=10\n"
                + "2: _32(^1 1)\n" + "2: _44(3>4)\n").getBytes("ISO-8859-1"));
        MainMvConf.dataDir = dir.toString();
        final Vector<GuiTask> posted = new Vector<GuiTask>();
        MainMvConf.ui = new EventQueueRunner();
        MainMvConf.ui.queue = new Vector<Object>() {	// the continue events the map window would run
            public synchronized boolean add(Object task) {
                return posted.add((GuiTask) task);
            }
        };
        CtrlWindow w = new CtrlWindow(null, null, null, null, null, 0, null, null, 0, null, null);
        new KernelContext(w);
        w.variables = new long[20];
        w.description = new Describer("@p", null, null);
        Command ping = w.description.stepAt(0);
        java.lang.reflect.Method execute = Command.class.getDeclaredMethod("execute", CtrlWindow.class);
        execute.setAccessible(true);
        // 127.255.255.255 is the loopback broadcast: no echo goes out and none comes back
        String[] hosts = {"127.0.0.1", "127.255.255.255"};
        for (int i = 0; i < hosts.length; i++) {
            w.resolveValue("^1", true, null).setString(hosts[i]);
            ServiceRouter.ping(ping, w, w.resolveValue("^1", false, null), 1);	// as ping2 hands it on
            while (posted.isEmpty())
                Thread.sleep(20);
            GuiTask next = posted.remove(0);
            assertEquals("contev", next.type);
            assertEquals(ping.lineNo, (next.value - 24576) / 10);
            assertEquals(i == 0 ? 3 : 2, w.count);	// 3 answered, 2 no answer
            assertEquals(i == 0 ? 1 : 0, execute.invoke(ping, w));
            assertEquals(0, w.count);
        }
        assertEquals("No Response to Ping!", w.resolveValue("^1", false, null).data.getText());
    }
}
