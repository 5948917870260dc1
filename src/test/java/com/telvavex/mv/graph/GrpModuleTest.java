package com.telvavex.mv.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** A describer opens a line chart through the grp module of the data folder (grp.h, grp.rc). */
public class GrpModuleTest {

    @Test
    public void describerOpensALineChartThroughTheGrpModule() throws Exception {
        Path dir = ProStart.copyRun();
        String head = "2: #:1 0, n_methods=0, n_items=0, n_vars=20, n_regs=20\n2: _2(O)\n2: {\n";
        Files.write(dir.resolve("local/start.dso"), (head + "3: _11(@local\\graph DLG_CONFIGJ)\n2: }\n")
                .getBytes("ISO-8859-1"));
        String[] args = {"\"ifInOctets\"", "\"Traffic\"", "\"octets\"", "100", "0", "90", "\"nnn\"", "60", "0", "100",
            "5", "0", "0", "-1"};
        StringBuilder graph = new StringBuilder(head);
        for (int i = 0; i < args.length; i++)
            graph.append("3: ^5.").append(i).append("=_158(").append(args[i]).append(")\n");
        graph.append("3: _\\grp\\8(1,^5)\n2: }\n"); // lineOpen, the 8th declaration of grp/grp.h
        Files.write(dir.resolve("local/graph.dso"), graph.toString().getBytes("ISO-8859-1"));
        Files.write(dir.resolve("data/dummyone.dev"), ("label=settings\r\nget=public\r\nset=public\r\n"
                + "n_interfaces=0\r\nn_params=2\r\nSYSN_STARTUPS = 1\r\nSYSSTARTUP0 = @local\\start\r\n")
                .getBytes("ISO-8859-1"));
        ProStart.start(dir);
        GraphGroup[] group = new GraphGroup[1];
        ProStart.onEdt(() -> {
            CtrlWindow w = MainMvConf.manager.findItem("graph", null);
            group[0] = MainMvConf.findGroup((DialogFrame) w.frame);
        });
        LineGraph chart = group[0].lineDialogs[1];
        assertNotNull(chart);
        assertEquals("Traffic", chart.title);
        assertNotNull(group[0].icons[1]); // BMP_BTLINE of grp/grp.rc
    }
}
