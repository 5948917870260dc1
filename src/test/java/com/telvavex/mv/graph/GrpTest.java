package com.telvavex.mv.graph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.ResourceModule;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The "grp" external functions open a line chart for a dialog and feed it samples. */
public class GrpTest {

    private CtrlWindow window;

    @After
    public void closeAll() throws Exception {
        if (window != null && window.frame != null) {
            DialogFrame frame = (DialogFrame) window.frame;
            SwingUtilities.invokeAndWait(() -> {
                Grp.grpEnd(frame);
                frame.dispose();
            });
            MainMvConf.mainWindow.dispose();
            MainMvConf.context = null;
            MainMvConf.rootWindow = null;
            MainMvConf.mainWindow = null;
        }
        ResourceModule.groupModule = null;
        ResourceModule.localModule = null;
    }

    private static StringBuffer text(String s) {
        return new StringBuffer(s);
    }

    private static long[] l(long v) {
        return new long[] {v};
    }

    private DialogFrame open() throws ReflectiveOperationException {
        MainMvConf.dataDir = new File("run").getAbsolutePath();
        ProStart.openKernel();
        // the toolbar icons come from the grp module; any module gives blanks
        ResourceModule.groupModule = ResourceModule.localModule;
        window = MainMvConf.context.owner.openChild("DLG_ALARMLOGS", "@local\\alarmlog", null);
        return (DialogFrame) window.frame;
    }

    @Test
    public void lineChartOpensAndTakesTheUpdatedSamples() throws Exception {
        DialogFrame frame = open();

        // mode 100 flags long bounds (as lineUpdate reads them): row 0, actual values
        Object[] args = {text("ifInOctets"), text("Traffic"), text("octets"), l(100), l(0), l(90), text("nnn"),
            l(60), l(0), l(100), l(5), l(0), l(0), l(-1)};
        SwingUtilities.invokeAndWait(() -> Grp.lineOpen(frame, l(0), args));
        GraphGroup group = MainMvConf.findGroup(frame);
        LineGraph chart = group.lineDialogs[0];
        assertNotNull(chart);
        assertEquals("Traffic", chart.title);
        assertEquals(0.0, chart.rangeBottom, 0.0);
        assertEquals(100.0, chart.rangeTop, 0.0);
        assertEquals(1, chart.actualMode);

        for (long t = 1; t <= 3; t++) {
            long v = 10 * t;
            long time = 100 * t;
            SwingUtilities.invokeAndWait(() -> Grp.lineUpdate(frame, l(101), l(5),
                    new Object[] {l(v)}, new Object[] {l(time)}));
        }
        // three samples kept, each with its value and its time in seconds (hundredths / 100)
        assertEquals(3, chart.maxSpan);
        assertArrayEquals(new double[] {30, 3}, chart.samples[0][2], 0.0);
        assertEquals(3, group.sampleCount);
        // a count of exactly 100 is the type flag alone: no samples to read
        SwingUtilities.invokeAndWait(() -> Grp.lineUpdate(frame, l(100), l(5), new Object[0], new Object[0]));

        SwingUtilities.invokeAndWait(() -> Grp.lineClose(frame, l(0)));
        assertNull(group.lineDialogs[0]);
    }

    @Test
    public void aRateGaugeKeepsItsRangeWhenTwoSamplesShareATime() throws Exception {
        DialogFrame frame = open();
        // mode 101 flags long bounds and row 1, the rate; range 0..100, auto-range on
        Object[] args = {text("ifInOctets"), text("Traffic"), text("octets"), l(100), l(0), l(90), text(""),
            l(0), l(0), l(101), l(5), l(0), l(0)};
        SwingUtilities.invokeAndWait(() -> Grp.spdmOpen(frame, l(0), args));
        SpdmGauge gauge = MainMvConf.findGroup(frame).speedDialogs[0];
        for (long v : new long[] {10, 20}) {
            SwingUtilities.invokeAndWait(() -> Grp.spdmUpdate(frame, l(101), l(5),
                    new Object[] {l(v)}, new Object[] {l(100)}));
        }
        assertEquals(100.0, gauge.rangeTop, 0.0);
    }

    @Test
    public void aGaugeBelowOneMovesItsNeedleForFractionalReadings() throws Exception {
        DialogFrame frame = open();
        // mode 1000 flags double bounds and row 0, actual values; range 0..1
        Object[] args = {text("ratio"), text("Ratio"), text(""), new double[] {1}, new double[] {0}, new double[] {1},
            text(""), l(0), l(0), l(1000), l(5), l(0), l(0)};
        SwingUtilities.invokeAndWait(() -> Grp.spdmOpen(frame, l(0), args));
        SpdmGauge gauge = MainMvConf.findGroup(frame).speedDialogs[0];
        SwingUtilities.invokeAndWait(() -> Grp.spdmUpdate(frame, l(1001), l(5),
                new Object[] {new double[] {0.5}}, new Object[] {new double[] {100}}));
        BufferedImage image = new BufferedImage(gauge.getWidth(), gauge.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            gauge.relayout();
            gauge.paintContent(image.getGraphics());
        });
        // half way the needle points up: its orange tip lies well above the hub, in the upper quarter
        int top = image.getHeight();
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFF8000)
                    top = Math.min(top, y);
        assertTrue("needle tip at y " + top, top < gauge.getInsets().top + gauge.width / 4);
    }

    @Test
    public void sampleHistoryKeepsTheLast61Rows() {
        GraphGroup group = new GraphGroup(null);
        double[] recent = new double[48];
        double[] times = new double[48];
        for (int i = 1; i <= 62; i++) {
            recent[0] = i;
            times[0] = 1000 + i;
            group.recordSample(recent, times);
        }
        assertEquals(61, group.sampleCount);
        // the first sample was dropped; the oldest kept one is the second, 1 s after the start
        assertEquals(2.0, group.samples[0][0][0], 0.0);
        assertEquals(1, group.oldestTime);
        assertEquals(62.0, group.samples[0][60][0], 0.0);
        assertEquals(61.0, group.samples[0][60][1], 0.0);
        assertArrayEquals(new int[] {5, 2, 1, 0}, GraphGroup.splitTime(3725));
    }
}
