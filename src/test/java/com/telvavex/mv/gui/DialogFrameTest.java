package com.telvavex.mv.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Rectangle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Dialogs of local.rc opened by their describers: laid out in dialog units; table commands fill a table control. */
public class DialogFrameTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private CtrlWindow window;

    @BeforeClass
    public static void startKernel() throws IOException {
        Path to = tmp.getRoot().toPath();
        ProStart.copy(new File("run").toPath(), to);
        // a dialog with a table control, its describer (nonzero mode: codes of commands.h,
        // 2 switch, 112 tableCreate, 113 tableAddRow) fills it on open and on a click of button 5
        File local = new File(tmp.getRoot(), "local");
        try (FileWriter out = new FileWriter(new File(local, "local.rc"), true)) {
            out.write("DLG_TABTEST DIALOG DISCARDABLE 0, 0, 200, 100\n"
                    + "STYLE WS_POPUP | WS_CAPTION | WS_SYSMENU\n"
                    + "CAPTION \"Table\"\n"
                    + "BEGIN\n"
                    + "    LTEXT           \"\",10,5,5,190,70\n"
                    + "    PUSHBUTTON      \"Add\",5,5,80,40,14\n"
                    + "END\n");
        }
        try (FileWriter out = new FileWriter(new File(local, "tabtest.dso"))) {
            out.write("1: #:1 0, n_methods=10, n_items=10, n_vars=10, n_regs=10\n"
                    + "2: _2(O)\n"
                    + "2: {\n"
                    + "3: _112(/10)\n"
                    + "3: _113(/10 \"T\" 0 \"Name\")\n"
                    + "3: _113(/10 \"A\" 0 \"first\")\n"
                    + "2: }\n"
                    + "2: _2(C /5)\n"
                    + "2: {\n"
                    + "3: _113(/10 \"A\" 0 \"second\")\n"
                    + "2: }\n");
        }
        MainMvConf.dataDir = to.toString();
        // the start sequence of MainMvConf.parseCommandLine, up to the first dialog
        try {
            ProStart.openKernel();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void closeWindow() throws Exception {
        if (window != null && window.frame != null)
            SwingUtilities.invokeAndWait(() -> window.frame.dispose());
    }

    @AfterClass
    public static void stopKernel() {
        MainMvConf.mainWindow.dispose();
        MainMvConf.guiStarted = false;
        MainMvConf.context = null;
        MainMvConf.rootWindow = null;
        MainMvConf.mainWindow = null;
        ResourceModule.localModule = null;
    }

    @Test
    public void logoDialogShowsItsControlsInDialogUnits() throws Exception {
        window = MainMvConf.context.owner.openChild("DLG_NHLOGO", "@local\\nhlogo", null);
        assertTrue(window.frame instanceof DialogFrame);
        DialogFrame frame = (DialogFrame) window.frame;
        assertEquals(2, frame.dialog.controls.size());
        Rectangle[] bounds = new Rectangle[2];
        int[] panelWidth = new int[1];
        // laid out and read on the UI thread, so that no later layout of the opening window comes in between
        SwingUtilities.invokeAndWait(() -> {
            frame.viewPanel.doLayout();
            bounds[0] = frame.viewPanel.getComponent(0).getBounds();
            bounds[1] = frame.viewPanel.getComponent(1).getBounds();
            panelWidth[0] = frame.viewPanel.getWidth();
        });
        // CTEXT ...,-1,10,15,180,10 and CTEXT ...,-1,10,35,180,10 in a 200 x 70 dialog: placed by
        // dialog units, scaled to the panel (or to the panel less the scroll bar, when one shows)
        Rectangle first = bounds[0];
        Rectangle second = bounds[1];
        if (first.y > second.y) {
            Rectangle r = first;
            first = second;
            second = r;
        }
        double width = panelWidth[0];
        assertEquals(10 / 200.0, first.x / width, 0.02);
        assertEquals(180 / 200.0, first.width / width, 0.05);
        assertEquals(first.x, second.x);
        assertEquals(first.width, second.width);
        assertEquals(2.0, (double) (second.y - first.y) / first.height, 0.2);
        assertTrue(frame.isVisible());
    }

    @Test
    public void tableCommandsOfTheDescriberFillATableControl() throws Exception {
        window = MainMvConf.context.owner.openChild("DLG_TABTEST", "@local\\tabtest", null);
        DialogFrame frame = (DialogFrame) window.frame;
        CellTable table = null;
        for (int i = 0; i < 50 && ((table = frame.findPanel(10)) == null || table.rows.size() < 2); i++)
            Thread.sleep(100);
        assertEquals(2, table.rows.size());
        assertEquals(1, table.frozenRows);
        assertEquals("Name", table.getRow(0).getCell(0).text);
        assertEquals("first", table.getRow(1).getCell(0).text);

        // a click queued to the UI thread reaches the describer, whose block adds a row
        MainMvConf.ui.post(new GuiTask("contclick", 5, window, 1, null));
        for (int i = 0; i < 50 && table.rows.size() < 3; i++)
            Thread.sleep(100);
        assertEquals("second", table.getRow(2).getCell(0).text);
    }
}
