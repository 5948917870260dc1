package com.telvavex.mv.gui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.ResourceModule;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Scripts read and write the controls of an open .rc dialog through its view (WindowCommands). */
public class WindowCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CtrlWindow window;

    @Before
    public void startKernel() throws Exception {
        Path to = tmp.getRoot().toPath();
        ProStart.copy(new File("run").toPath(), to);
        MainMvConf.dataDir = to.toString();
        // a dialog with the control kinds the scripts drive: check box, edit, combo
        File local = new File(tmp.getRoot(), "local");
        try (FileWriter out = new FileWriter(new File(local, "local.rc"), true)) {
            out.write("DLG_CTLTEST DIALOG DISCARDABLE 0, 0, 200, 100\n"
                    + "STYLE WS_POPUP | WS_CAPTION | WS_SYSMENU\n"
                    + "CAPTION \"Controls\"\n"
                    + "BEGIN\n"
                    + "    CONTROL         \"Address\",30,\"Button\",BS_AUTOCHECKBOX | WS_TABSTOP,7,5,60,10\n"
                    + "    EDITTEXT        31,70,5,120,12\n"
                    + "    CONTROL         \"Mode\",33,\"Button\",BS_AUTOCHECKBOX | WS_TABSTOP,7,22,60,10\n"
                    + "    COMBOBOX        34,70,22,60,60,CBS_DROPDOWNLIST | WS_TABSTOP\n"
                    + "END\n");
        }
        try (FileWriter out = new FileWriter(new File(local, "ctltest.dso"))) {
            out.write("2: _1(O)\n2: {\n3: _17(\"Controls\")\n2: }\n");
        }
        ProStart.openKernel();
    }

    @After
    public void closeWindow() throws Exception {
        if (window != null && window.frame != null)
            SwingUtilities.invokeAndWait(() -> window.frame.dispose());
        MainMvConf.mainWindow.dispose();
        MainMvConf.guiStarted = false;
        MainMvConf.context = null;
        MainMvConf.rootWindow = null;
        MainMvConf.mainWindow = null;
        ResourceModule.localModule = null;
    }

    private WindowCommands open(String dialog, String describer) {
        window = MainMvConf.context.owner.openChild(dialog, describer, null);
        assertTrue(window.frame instanceof DialogFrame);
        return window.view;
    }

    @Test
    public void editCheckAndComboControlsKeepWhatTheScriptSets() throws Exception {
        WindowCommands view = open("DLG_CTLTEST", "@local\\ctltest");
        StringBuffer text = new StringBuffer();
        SwingUtilities.invokeAndWait(() -> {
            // EDITTEXT 31, CONTROL "Address" 30 (check box), COMBOBOX 34
            view.setText(31, "10.0.0.1");
            view.setChecked(30, 1);
            view.fillCombo(34, new String[] {"a", "b", "c"}, 3, false);
            view.setInt(34, 2);
        });
        assertTrue(view.readField(31, text));
        assertEquals("10.0.0.1", text.toString());
        assertTrue(view.isChecked(30));
        assertFalse(view.isChecked(33));
        assertEquals(2, view.getInt(34));
        view.getComboText(34, text);
        assertEquals("c", text.toString());
        assertEquals(3, view.getLineCount(34));
    }

    @Test
    public void listBoxLinesAreAddedReadSelectedAndRemoved() throws Exception {
        WindowCommands view = open("DLG_ALARMLOGS", "@local\\alarmlog");
        SwingUtilities.invokeAndWait(() -> {
            view.addLine(10, "first");
            view.addLine(10, "second");
            view.addLine(10, "third");
            view.selectLine(10, true, 1);
        });
        assertEquals(3, view.getLineCount(10));
        assertEquals(3, view.getRowCount(10));
        StringBuffer line = new StringBuffer();
        view.getLine(10, 2, line);
        assertEquals("third", line.toString());
        assertTrue(view.isLineSelected(10, 1));
        assertEquals(1, view.getSelectedLine(10));
        assertEquals(1, view.findLineIndex(10, "sec"));
        SwingUtilities.invokeAndWait(() -> view.removeLine(10, 0));
        assertEquals(2, view.getLineCount(10));
        view.getLine(10, 0, line);
        assertEquals("second", line.toString());
    }

    @Test
    public void columnTabsLayTheAlarmListOutInColumns() throws Exception {
        WindowCommands view = open("DLG_ALARMLOGS", "@local\\alarmlog");
        SwingUtilities.invokeAndWait(() -> view.setColumnTabs(0, 10, "xxxxxxxx\txx\txxxx"));
        ListScrollPane list = (ListScrollPane) view.findComponent(10);
        // one column per tab text, each as wide as its text plus one "a"
        assertEquals(3, list.count);
        assertTrue(list.offsets[1] > list.offsets[0]);
        assertTrue(list.offsets[2] - list.offsets[1] < list.offsets[1] - list.offsets[0]);
    }

    @Test
    public void slotMovesPast32000AreRelativeBothWays() throws Exception {
        WindowCommands view = open("DLG_CTLTEST", "@local\\ctltest");
        java.awt.Component edit = view.findComponent(31);
        java.awt.Rectangle[] bounds = new java.awt.Rectangle[2];
        // 32000 + dx moves right by dx, -32000 - dy moves up by dy; -1 keeps the size (read on the UI
        // thread, so that no layout of the opening window comes in between)
        SwingUtilities.invokeAndWait(() -> {
            bounds[0] = edit.getBounds();
            view.changeSlotPos(31, 32007, -32005, -1, -1);
            bounds[1] = edit.getBounds();
        });
        java.awt.Rectangle before = bounds[0], after = bounds[1];
        assertEquals(before.x + 7, after.x);
        assertEquals(before.y - 5, after.y);
        assertEquals(before.width, after.width);
    }
}
