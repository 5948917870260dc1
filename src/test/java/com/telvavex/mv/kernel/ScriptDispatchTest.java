package com.telvavex.mv.kernel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * A describer script line runs end to end: parsed by Command.parse through the describer, named from
 * the command table, dispatched by Command.execute to its handler.
 */
public class ScriptDispatchTest {

    @Test
    public void scriptLinesReachTheirHandlersThroughTheDispatcher() throws Exception {
        Path dir = Files.createTempDirectory("dso");
        for (String h : new String[] {"methods.h", "commands.h", "defines.h"})
            Files.copy(new File("run", h).toPath(), dir.resolve(h), StandardCopyOption.REPLACE_EXISTING);
        Files.write(dir.resolve("m.dso"), ("2: _40(^3 = 7*6)\n"
                + "2: _21(1>2)\n").getBytes("ISO-8859-1"));
        Files.write(dir.resolve("t.dso"), ("2: #:1 0, n_methods=0, n_items=0, n_vars=10, n_regs=10\n"
                + "2: ^1=_85(\"alpha beta gamma\")\n"
                + "2: ^2=_89(1 ^1)\n"
                + "2: _44(3>4)\n").getBytes("ISO-8859-1"));
        MainMvConf.dataDir = dir.toString();
        CtrlWindow w = new CtrlWindow(null, null, null, null, null, 0, null, null, 0, null, null);
        new KernelContext(w);
        Describer d = new Describer("@t", null, null);
        w.variables = new long[20];
        w.description = d;

        Command initVar = d.stepAt(0);
        assertEquals("initVar", initVar.methodName);
        assertEquals(0, initVar.execute(w));
        assertEquals("alpha beta gamma", w.resolveValue("^1", false, null).data.getText());

        Command getWord = d.stepAt(1);
        assertEquals(1, getWord.execute(w));
        assertEquals("beta", w.resolveValue("^2", false, null).data.getText());

        // A describer without a "#:" header is in mode 0 and takes its codes from the method table.
        Describer m = new Describer("@m", null, null);
        w.description = m;
        Command changeVar = m.stepAt(0);
        assertEquals("changeVar", changeVar.methodName);
        assertEquals(1, changeVar.execute(w));
        assertEquals(42L, w.resolveValue("^3", false, null).getLong());
        assertEquals("for", m.stepAt(1).methodName);
        w.description = d;

        Command loop = d.stepAt(2);
        assertEquals("for", loop.methodName);
        assertEquals(1, loop.execute(w));
    }

    @Test
    public void loadScriptGivesTheWindowTheNamedDescriber() throws Exception {
        Path dir = Files.createTempDirectory("dso");
        for (String h : new String[] {"methods.h", "commands.h", "defines.h"})
            Files.copy(new File("run", h).toPath(), dir.resolve(h), StandardCopyOption.REPLACE_EXISTING);
        Files.write(dir.resolve("a.dso"), ("2: #:1 0, n_methods=0, n_items=0, n_vars=10, n_regs=10\n"
                + "2: _278(\"@b\")\n"
                + "2: _44(3>4)\n").getBytes("ISO-8859-1"));
        Files.write(dir.resolve("b.dso"), ("2: #:1 0, n_methods=0, n_items=0, n_vars=10, n_regs=10\n"
                + "2: _44(3>4)\n" + "2: _44(3>4)\n").getBytes("ISO-8859-1"));
        MainMvConf.dataDir = dir.toString();
        CtrlWindow w = new CtrlWindow(null, null, null, null, null, 0, null, null, 0, null, null);
        new KernelContext(w);
        w.variables = new long[20];
        w.description = new Describer("@a", null, null);
        Command load = w.description.stepAt(0);
        assertEquals("loadScript", load.methodName);
        assertEquals(1, load.execute(w));
        assertEquals("b", w.description.getName());
    }
}
