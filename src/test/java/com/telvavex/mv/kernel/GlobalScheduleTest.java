package com.telvavex.mv.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.telvavex.mv.ProStart;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** A schedule that a startup describer adds as GLOBAL fires from the monitor's refresh and runs its describer. */
public class GlobalScheduleTest {

    @Test
    public void globalScheduleFires() throws Exception {
        Path dir = ProStart.copyRun();
        String head = "2: #:1 0, n_methods=0, n_items=0, n_vars=10, n_regs=10\n2: _2(O)\n2: {\n";
        Files.write(dir.resolve("local/start.dso"), (head + "3: ^1.0=_158(\"tick\")\n3: ^1.1=_158(\"@local\\fired\")\n"
                + "3: ^1.2=_158(2)\n3: _95(^1 GLOBAL)\n2: }\n").getBytes("ISO-8859-1")); // every 2 s
        Files.write(dir.resolve("local/fired.dso"), (head + "3: $1=_158(7)\n2: }\n").getBytes("ISO-8859-1"));
        Files.write(dir.resolve("data/dummyone.dev"), ("label=settings\r\nget=public\r\nset=public\r\n"
                + "n_interfaces=0\r\nn_params=2\r\nSYSN_STARTUPS = 1\r\nSYSSTARTUP0 = @local\\start\r\n")
                .getBytes("ISO-8859-1"));
        ProStart.start(dir);
        CtrlWindow[] fired = new CtrlWindow[1];
        for (int i = 0; i < 100 && fired[0] == null; i++) {
            Thread.sleep(100);
            ProStart.onEdt(() -> fired[0] = MainMvConf.manager.findItem("fired", null));
        }
        assertNotNull(fired[0]);
        assertEquals(MainMvConf.settings, fired[0].context);
        assertEquals(7, fired[0].variables[1]);
    }
}
