package com.telvavex.mv.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Mistakes in startup describers are reported as script errors; the start goes on to the alarm sheets. */
public class ScriptMistakesTest {

    private static void describer(Path dir, String name, String step) throws Exception {
        Files.write(dir.resolve("local/" + name + ".dso"), ("2: #:1 0, n_methods=0, n_items=0, n_vars=10, n_regs=10\n"
                + "2: _2(O)\n2: {\n3: ^1=_158(\"abc\")\n3: " + step + "\n3: $1=_158(5)\n2: }\n").getBytes("ISO-8859-1"));
    }

    @Test
    public void mistakesAreReportedAndTheStartGoesOn() throws Exception {
        Path dir = ProStart.copyRun();
        describer(dir, "bareword", "_130(CLOSE x)");
        describer(dir, "nomenu", "_17(nosuch 1)");
        describer(dir, "dumpvar", "_249(^1)");
        Files.write(dir.resolve("data/dummyone.dev"), ("label=settings\r\nget=public\r\nset=public\r\n"
                + "n_interfaces=0\r\nn_params=4\r\nSYSN_STARTUPS = 3\r\nSYSSTARTUP0 = @local\\bareword\r\n"
                + "SYSSTARTUP1 = @local\\nomenu\r\nSYSSTARTUP2 = @local\\dumpvar\r\n").getBytes("ISO-8859-1"));
        ProStart.start(dir);
        CtrlWindow[] w = new CtrlWindow[4];
        ProStart.onEdt(() -> {
            w[0] = MainMvConf.manager.findItem("bareword", null);
            w[1] = MainMvConf.manager.findItem("nomenu", null);
            w[2] = MainMvConf.manager.findItem("dumpvar", null);
            w[3] = MainMvConf.manager.findItem("alarmlog", null);
        });
        for (int i = 0; i < 2; i++) { // reported: the run stopped at the mistake
            assertTrue(w[i].aborted);
            assertEquals(0, w[i].variables[1]);
        }
        assertFalse(w[2].aborted); // a whole variable table is a value debugMessage prints
        assertEquals(5, w[2].variables[1]);
        assertTrue(w[3] != null);
    }
}
