package com.telvavex.mv.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.telvavex.mv.ProStart;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** A startup describer of the settings profile runs a counted loop with a continue, and calls a label. */
public class ScriptLoopsTest {

    @Test
    public void loopContinueAndCallRunFromTheStart() throws Exception {
        Path dir = ProStart.copyRun();
        Files.write(dir.resolve("local/loops.dso"), String.join("\n",
                "2: #:1 0, n_methods=0, n_items=0, n_vars=10, n_regs=10", "2: _2(O)", "2: {",
                "3: $1=_158(0)", "3: $2=_44(1>5)", "3: {", "4: _9($2==3)", "4: {", "5: _3()", "4: }",
                "4: $1=_158($1+$2)", "3: }", "3: _43(sub)", "3: $4=_158($3+1)", "3: _9(0)", "3: {",
                "4: :sub", "4: $3=_158(7)", "4: _12()", "3: }", "2: }", "").getBytes("ISO-8859-1"));
        Files.write(dir.resolve("data/dummyone.dev"), ("label=settings\r\nget=public\r\nset=public\r\n"
                + "n_interfaces=0\r\nn_params=2\r\nSYSN_STARTUPS = 1\r\nSYSSTARTUP0 = @local\\loops\r\n")
                .getBytes("ISO-8859-1"));
        ProStart.start(dir);
        CtrlWindow[] w = new CtrlWindow[1];
        ProStart.onEdt(() -> w[0] = MainMvConf.manager.findItem("loops", null));
        assertNotNull(w[0]);
        assertEquals(1 + 2 + 4 + 5, w[0].variables[1]); // 3 skipped by the continue
        assertEquals(7, w[0].variables[3]); // set by the called label
        assertEquals(8, w[0].variables[4]); // the step after the call ran after the return
    }
}
