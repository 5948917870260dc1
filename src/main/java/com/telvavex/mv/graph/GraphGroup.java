/*
 * Keeps the gauge, line-graph and bar-graph windows of one group in fixed slot arrays and drives
 * them through single-letter commands: 'o' opens or reuses a window in a slot, 'a' and 'd' add and
 * drop series, 'c' closes, 's' focuses, 't' tiles and 'u' pushes a new set of readings. Line and
 * bar commands share a current slot (activeLine, activeBar); the find helpers fall back to it, and
 * they update it when they match a window by its windowId. recordSample keeps a rolling history of
 * up to 61 readings per worksheet in samples. The 'd' commands reset the same sampleCount that
 * recordSample uses. arrangeWindows tiles the free windows of every group in MainMvConf, not just
 * this one.
 */
package com.telvavex.mv.graph;

import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.ResourceModule;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.OsType;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.util.Date;

import org.apache.log4j.Logger;

public class GraphGroup
{
    /**
     * Highest option number toggleOption accepts; options run from 0 through 3.
     */
    private static final int MAX_DLGTYPE = 3;

    /**
     * The history buffer has MAX_SAMPLE + 2 rows, but recordSample only fills rows 0 to
     * MAX_SAMPLE, so at most 61 readings are held.
     */
    private static final int MAX_SAMPLE = 60;
    /**
     * The constructor and closeAllDialogs walk all three window arrays with this bound, so it must
     * stay equal to MAX_WORKSHEETS.
     */
    private static final int MAX_DIALOGS = 48;
    private static final int MAX_WORKSHEETS = 48;
    /**
     * MAX_TABS and MAX_WINDOWS split one index space in arrangeWindows: 0-47 are speed dialogs,
     * 48-95 line dialogs and 96-143 bar dialogs.
     */
    private static final int MAX_TABS = 96;
    private static final int MAX_WINDOWS = 144;

    public DialogFrame frame;
    /**
     * Number of history rows in use. After recordSample it is between 1 and 61. The line and bar
     * 'd' commands set it back to 0, so the next reading overwrites row 0.
     */
    public int sampleCount = 0;
    public int scratch = 0;
    /**
     * Timestamp of the first recorded reading, where 0 means none yet. A first reading stamped 0
     * therefore leaves it unset, and the next reading becomes the base.
     */
    private long baseTime;
    public long currentTime;
    public long elapsedTime;
    /**
     * Elapsed time of the reading that moved into row 0 the last time the history buffer rolled
     * over.
     */
    public long oldestTime;

    public SpdmGauge[] speedDialogs;
    public LineGraph[] lineDialogs;
    public BarGraphFrame[] barDialogs;
    /**
     * Slot of the current line dialog, or -1 before any is opened; 'a' and 'd' act on it when no
     * other match is found.
     */
    public int activeLine;
    private int activeBar;
    /**
     * Indexed [worksheet][row][field], where field 0 is the reading and field 1 its elapsed time;
     * recordSample writes only the first 48 worksheet entries.
     */
    public double[][][] samples;
    /**
     * Up to 15 images, filled by loadIcon.
     */
    public Image[] icons;

    private static Logger logger = Logger.getLogger(GraphGroup.class.getName());

    //**************************************************************************
    public GraphGroup(DialogFrame frame)
    {
        this.frame = frame;

        samples = new double[MAX_WORKSHEETS + 1][MAX_SAMPLE + 2][2];
        speedDialogs = new SpdmGauge[MAX_DIALOGS];
        lineDialogs = new LineGraph[MAX_WORKSHEETS];
        barDialogs = new BarGraphFrame[MAX_WORKSHEETS];

        icons = new Image[15];
        for (int i = 0; i < 15; ++i)
        {
            icons[i] = null;
        }

        sampleCount = 0;
        baseTime = 0;
        currentTime = 0;
        elapsedTime = 0;
        oldestTime = 0;

        // One loop clears all three arrays because each has MAX_DIALOGS entries.
        for (int i = 0; i < MAX_DIALOGS; ++i)
        {
            speedDialogs[i] = null;
            lineDialogs[i] = null;
            barDialogs[i] = null;
        }

        // -1 marks no current dialog; the find helpers return null for it unless another match is
        // found first.
        activeLine = -1;
        activeBar = -1;
    }

    //**************************************************************************
    public final void loadIcon(String fileName, int index)
    {
        // An index outside 0-14 throws ArrayIndexOutOfBoundsException.
        icons[index] = ResourceModule.groupModule.getImage2(fileName, null);
    }

    //**************************************************************************
    public final void lineCommand(char command, double[] recent, double[] samples,
        PlotCommand payload)
    {
        // Allocated for every command but filled only by 'u'.
        double[] packedRecent = new double[MAX_DIALOGS];
        double[] packedSamples = new double[MAX_DIALOGS];

        switch (command)
        {
            case 'a':
            {
                // Here payload.index is a series number, used directly as an index into the
                // dialog's series arrays.
                long mask = payload.index;
                // A positive payload.windowId picks the dialog with that id and makes it current;
                // otherwise the current slot is used.
                LineGraph dialog = findLineDialog(activeLine, payload.windowId, -1);
                if (null == dialog)
                {
                    break;
                }

                // A series counts as enabled when its entry is non-zero, and PlotCommand turns any
                // seriesValue of 0 or less into -1, so enabling always stores a non-zero value.
                // Only a newly enabled series raises seriesCount and takes the next colour index
                // from dataOffset, so repeating 'a' for the same series only renames it.
                if (dialog.seriesEnabled[(int) (mask)] == 0)
                {
                    dialog.seriesEnabled[(int) (mask)] = payload.seriesValue;
                    dialog.seriesCount++;
                    dialog.seriesColorIndex[(int) (mask)] = dialog.dataOffset;
                    dialog.dataOffset++;
                }

                if (null != payload.label)
                {
                    dialog.seriesNames[(int) (mask)] = payload.label;
                }
                else
                {
                    // A missing label becomes a single space.
                    dialog.seriesNames[(int) (mask)] = " ";
                }

                // Redraw, then refresh the legend window if one is open so it lists the change.
                dialog.repaintPlot();
                if (null != dialog.settingsFrame)
                {
                    dialog.settingsFrame.updateLayout();
                }
                break;
            }

            case 'c':
            {
                long index = payload.index;
                LineGraph dialog = findLineDialog((int) (index), -1, -1);
                if (null == dialog)
                {
                    break;
                }

                // The slot is cleared before the dialog is disposed, so no later lookup through
                // lineDialogs reaches it.
                lineDialogs[(int) (index)] = null;
                dialog.hide();
                dialog.dispose();

                // Closing the current dialog moves the selection to the lowest filled slot. If
                // none is left, activeLine keeps the closed slot number, whose entry is now null.
                if ((int) (index) == activeLine)
                {
                    selectFirstLine();
                }
                break;
            }

            case 'd':
            {
                long mask = payload.index;
                // With no windowId, the lookup first takes any dialog that has this series
                // enabled, and only then falls back to the current slot.
                LineGraph dialog = findLineDialog(activeLine, -1, (int) (mask));
                if (null == dialog)
                {
                    break;
                }

                // Disabling a series that is already off leaves seriesCount unchanged.
                if (dialog.seriesEnabled[(int) (mask)] != 0)
                {
                    dialog.seriesEnabled[(int) (mask)] = 0;
                    dialog.seriesCount--;
                }

                dialog.repaintPlot();
                if (null != dialog.settingsFrame)
                {
                    dialog.settingsFrame.updateLayout();
                }

                // When the last series goes, a dialog with a non-zero windowId is kept and reset,
                // including the group-wide sampleCount, so history restarts at row 0. A dialog
                // with windowId 0 is closed instead by posting WINDOW_CLOSING to the event queue,
                // which is handled later on the event thread, and the selection moves to the first
                // filled slot.
                if (dialog.seriesCount == 0)
                {
                    if (0 != dialog.windowId)
                    {
                        sampleCount = 0;
                        dialog.maxSpan = 0;
                        dialog.dataOffset = 0;
                        dialog.relayout();
                    }
                    else
                    {
                        dialog.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(dialog,
                            WindowEvent.WINDOW_CLOSING));
                        selectFirstLine();
                    }
                }
                break;
            }

            case 'o':
            {
                LineGraph dialog;
                // Slots at or beyond the array bound are ignored.
                if (payload.index >= MAX_DIALOGS)
                {
                    break;
                }

                // Reuse order: first the dialog already in this slot, then one whose windowId
                // equals payload.windowId (tried only when that id is positive), and otherwise a
                // new dialog. A reused dialog takes the new settings and is laid out and redrawn.
                if (null == (dialog = lineDialogs[(int) (payload.index)])
                    && null == (dialog = findLineDialog(-1, payload.windowId, -1)))
                {
                    dialog = new LineGraph(frame, this, "DLG_LINE", payload);
                }
                else
                {
                    dialog.applySettings(payload);
                    dialog.relayout();
                    dialog.canvas.repaint();
                }

                // A reused dialog may sit in another slot; clearing every slot that holds it keeps
                // each dialog in exactly one slot.
                for (int i = 0; i < MAX_WORKSHEETS; ++i)
                {
                    if (lineDialogs[i] == dialog)
                    {
                        lineDialogs[i] = null;
                    }
                }

                // The series that opening enables is the one numbered by the slot, coloured with
                // the next dataOffset value. Example: payload.index 5 gives windowIndex 5,
                // seriesEnabled[5] set, and activeLine 5.
                dialog.seriesCount = 1;
                dialog.windowIndex = (int) (payload.index);
                lineDialogs[dialog.windowIndex] = dialog;
                activeLine = dialog.windowIndex;
                dialog.seriesEnabled[dialog.windowIndex] = payload.seriesValue;
                dialog.seriesColorIndex[dialog.windowIndex] = dialog.dataOffset;
                dialog.dataOffset++;
                dialog.seriesNames[dialog.windowIndex] = payload.label;
                break;
            }

            case 's':
            {
                long index = payload.index;
                LineGraph dialog = findLineDialog((int) (index), -1, -1);
                if (null == dialog)
                {
                    break;
                }

                // Focus and the selection change only when the slot holds a dialog.
                dialog.canvas.requestFocus();
                activeLine = (int) (index);
                break;
            }

            case 't':
            {
                arrangeWindows();
                break;
            }

            case 'u':
            {
                // Copies the first 48 readings and timestamps into fresh arrays; both inputs need
                // at least 48 entries.
                for (int i = 0; i < MAX_DIALOGS; ++i)
                {
                    packedRecent[i] = recent[i];
                    packedSamples[i] = samples[i];
                }

                // Each filled slot receives the same pair of copied arrays.
                for (int i = 0; i < MAX_DIALOGS; ++i)
                {
                    LineGraph dialog = findLineDialog(i, -1, -1);
                    if (null != dialog)
                    {
                        dialog.addSample(packedRecent, packedSamples);
                    }
                }
                break;
            }
        }
    }

    //**************************************************************************
    public final void spdmCommand(char command, double[] recent, double[] samples,
        PlotCommand payload)
    {
        // Gauge commands take the slot straight from payload.index; there is no current gauge and
        // no 'a' or 'd' command.
        switch (command)
        {
            case 'c':
            {
                int index = (int) payload.index;
                SpdmGauge dialog = findSpeedDialog(index);
                if (null == dialog)
                {
                    break;
                }

                dialog.hide();
                dialog.dispose();
                speedDialogs[index] = null;
                break;
            }

            case 'o':
            {
                // Always builds a new gauge and stores it in the slot; out-of-range slots are
                // ignored.
                if (payload.index < MAX_DIALOGS)
                {
                    SpdmGauge dialog = new SpdmGauge(frame, this, "DLG_SPDM", payload);

                    dialog.windowIndex = (int) (payload.index);
                    speedDialogs[dialog.windowIndex] = dialog;
                }
                break;
            }

            case 's':
            {
                SpdmGauge dialog = findSpeedDialog((int) payload.index);
                if (null == dialog)
                {
                    break;
                }

                dialog.canvas.requestFocus();
                break;
            }

            case 't':
            {
                arrangeWindows();
                break;
            }

            case 'u':
            {
                for (int i = 0; i < MAX_DIALOGS; ++i)
                {
                    SpdmGauge dialog = findSpeedDialog(i);
                    if (null != dialog)
                    {
                        // Each gauge gets only the reading and timestamp at its own slot number,
                        // not the whole array.
                        dialog.addSample(recent[i], samples[i]);
                    }
                }
                break;
            }
        }
    }

    //**************************************************************************
    public final void barsCommand(char command, double[] recent, double[] samples,
        PlotCommand payload)
    {
        // Allocated for every command but filled only by 'u'.
        double[] packedRecent = new double[MAX_DIALOGS];
        double[] packedSamples = new double[MAX_DIALOGS];

        switch (command)
        {
            // Mirrors the line 'a' command, using seriesActive, groupCount, seriesColor,
            // sampleIndex and labels in place of the line dialog's fields.
            case 'a':
            {
                long mask = payload.index;
                BarGraphFrame dialog = findBarDialog(activeBar, payload.windowId, -1);
                if (null == dialog)
                {
                    break;
                }

                if (dialog.seriesActive[(int) (mask)] == 0)
                {
                    dialog.seriesActive[(int) (mask)] = payload.seriesValue;
                    dialog.groupCount++;
                    dialog.seriesColor[(int) (mask)] = dialog.sampleIndex;
                    dialog.sampleIndex++;
                }

                if (null != payload.label)
                {
                    dialog.labels[(int) (mask)] = payload.label;
                }
                else
                {
                    dialog.labels[(int) (mask)] = " ";
                }

                dialog.repaintPlot();
                if (null != dialog.settingsFrame)
                {
                    dialog.settingsFrame.updateLayout();
                }
                break;
            }

            case 'c':
            {
                long index = payload.index;
                BarGraphFrame dialog = findBarDialog((int) (index), -1, -1);
                if (null == dialog)
                {
                    break;
                }

                barDialogs[(int) (index)] = null;
                dialog.hide();
                dialog.dispose();

                if ((int) (index) == activeBar)
                {
                    selectFirstBar();
                }
                break;
            }

            case 'd':
            {
                long mask = payload.index;
                BarGraphFrame dialog = findBarDialog(activeBar, -1, (int) (mask));
                if (null == dialog)
                {
                    break;
                }

                // Disabling a series that is already off leaves groupCount unchanged.
                if (dialog.seriesActive[(int) (mask)] != 0)
                {
                    dialog.seriesActive[(int) (mask)] = 0;
                    dialog.groupCount--;
                }

                dialog.repaintPlot();
                if (null != dialog.settingsFrame)
                {
                    dialog.settingsFrame.updateLayout();
                }

                // A dialog that still has series is redrawn once more here. With none left, it
                // follows the same keep-or-close rule as line dialogs, including the reset of the
                // shared sampleCount.
                if (dialog.groupCount != 0)
                {
                    dialog.repaintPlot();
                    if (null != dialog.settingsFrame)
                    {
                        dialog.settingsFrame.updateLayout();
                    }
                }
                else if (0 != dialog.windowId)
                {
                    sampleCount = 0;
                    dialog.maxSpan = 0;
                    dialog.sampleIndex = 0;
                    dialog.relayout();
                }
                else
                {
                    dialog.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(dialog,
                        WindowEvent.WINDOW_CLOSING));
                    selectFirstBar();
                }
                break;
            }

            case 'o':
            {
                BarGraphFrame dialog;
                if (payload.index >= MAX_DIALOGS)
                {
                    break;
                }

                // Same reuse order and single-slot rule as the line 'o' command.
                if (null == (dialog = barDialogs[(int) (payload.index)])
                    && null == (dialog = findBarDialog(-1, payload.windowId, -1)))
                {
                    dialog = new BarGraphFrame(frame, this, "DLG_BARS", payload);
                }
                else
                {
                    dialog.applySettings(payload);
                    dialog.relayout();
                    dialog.canvas.repaint();
                }

                for (int i = 0; i < MAX_WORKSHEETS; ++i)
                {
                    if (barDialogs[i] == dialog)
                    {
                        barDialogs[i] = null;
                    }
                }

                // The series that opening enables is the one numbered by the slot, coloured with
                // the next sampleIndex value.
                dialog.groupCount = 1;
                dialog.windowIndex = (int) (payload.index);
                barDialogs[dialog.windowIndex] = dialog;
                activeBar = dialog.windowIndex;
                dialog.seriesActive[dialog.windowIndex] = payload.seriesValue;
                dialog.seriesColor[dialog.windowIndex] = dialog.sampleIndex;
                dialog.sampleIndex++;
                dialog.labels[dialog.windowIndex] = payload.label;
                break;
            }

            case 's':
            {
                long index = payload.index;
                BarGraphFrame dialog = findBarDialog((int) (index), -1, -1);
                if (null == dialog)
                {
                    break;
                }

                dialog.canvas.requestFocus();
                activeBar = (int) (index);
                break;
            }

            case 't':
            {
                arrangeWindows();
                break;
            }

            case 'u':
            {
                // Same copying as the line 'u' command; both inputs need at least 48 entries, and
                // every filled slot receives the same copies through addSamples.
                for (int i = 0; i < MAX_DIALOGS; ++i)
                {
                    packedRecent[i] = recent[i];
                    packedSamples[i] = samples[i];
                }

                for (int i = 0; i < MAX_DIALOGS; ++i)
                {
                    BarGraphFrame dialog = findBarDialog(i, -1, -1);
                    if (null != dialog)
                    {
                        dialog.addSamples(packedRecent, packedSamples);
                    }
                }
                break;
            }
        }
    }

    //**************************************************************************
    public final void toggleOption(int option, int windowId)
    {
        BarGraphFrame barDialog;
        LineGraph lineDialog = null;

        // Bar dialogs are tried first with fallback slot 0. A windowId that matches no bar dialog
        // therefore still returns barDialogs[0] when that slot is filled, and the line dialogs are
        // then not searched. A match by id also makes that dialog current.
        if (null == (barDialog = findBarDialog(0, windowId, -1)))
        {
            lineDialog = findLineDialog(0, windowId, -1);
        }

        if (null == barDialog && null == lineDialog)
        {
            return;
        }

        // Checked after the lookup; options outside 0-3 change nothing.
        if (option < 0 || option > MAX_DLGTYPE)
        {
            return;
        }

        // Each option is a 0/1 switch flipped before it is acted on, so 1 means the window it
        // controls should now be open.
        if (null != barDialog)
        {
            if (barDialog.toggles[option] == 0)
            {
                barDialog.toggles[option] = 1;
            }
            else
            {
                barDialog.toggles[option] = 0;
            }
        }
        else
        {
            if (lineDialog.buttonStates[option] == 0)
            {
                lineDialog.buttonStates[option] = 1;
            }
            else
            {
                lineDialog.buttonStates[option] = 0;
            }
        }

        switch (option)
        {
            // Option 0 only redraws with the new switch value.
            case 0:
            {
                if (null != barDialog)
                {
                    barDialog.repaintPlot();
                }
                else
                {
                    lineDialog.repaintPlot();
                }
                break;
            }

            // Option 1 is the legend window, kept in settingsFrame. Switching it on builds a new
            // window; switching it off hides and disposes the window and clears the field.
            case 1:
            {
                if (null != barDialog)
                {
                    if (barDialog.toggles[1] == 1)
                    {
                        barDialog.settingsFrame = new ValueWindow("BARS LEGEND", barDialog);
                    }
                    else if (null != barDialog.settingsFrame)
                    {
                        barDialog.settingsFrame.hide();
                        barDialog.settingsFrame.dispose();
                        barDialog.settingsFrame = null;
                    }
                }
                else
                {
                    if (lineDialog.buttonStates[1] == 1)
                    {
                        lineDialog.settingsFrame = new LineValueWindow("LINES LEGEND", lineDialog);
                    }
                    else if (null != lineDialog.settingsFrame)
                    {
                        lineDialog.settingsFrame.hide();
                        lineDialog.settingsFrame.dispose();
                        lineDialog.settingsFrame = null;
                    }
                }
                break;
            }

            // Option 2 is the options window, kept in valueFrame, and is handled the same way.
            case 2:
            {
                if (null != barDialog)
                {
                    if (barDialog.toggles[2] == 1)
                    {
                        barDialog.valueFrame = new SettingsWindow("BARS OPTIONS", barDialog);
                    }
                    else if (null != barDialog.valueFrame)
                    {
                        barDialog.valueFrame.hide();
                        barDialog.valueFrame.dispose();
                        barDialog.valueFrame = null;
                    }
                }
                else
                {
                    if (lineDialog.buttonStates[2] == 1)
                    {
                        lineDialog.valueFrame = new GraphSettingsDialog("LINES OPTIONS", lineDialog);
                    }
                    else if (null != lineDialog.valueFrame)
                    {
                        lineDialog.valueFrame.hide();
                        lineDialog.valueFrame.dispose();
                        lineDialog.valueFrame = null;
                    }
                }
                break;
            }

            // Option 3 opens the help page; its switch still flips each time.
            case 3:
            {
                MainMvConf.showHelp(FileUtil.resolvePath("@grp\\web\\grp.htm"));
                break;
            }

            default:
        }
    }

    //**************************************************************************
    public final void arrangeWindows()
    {
        int xPos = 0;
        int yPos = 0;

        int wrap = 0;
        // Tiling runs right to left from the top-right corner, with the screen width as the right
        // edge.
        Dimension desktop = frame.getToolkit().getScreenSize();
        int maximum = desktop.width;

        GraphFrame window;
        GraphGroup group;

        // Walks every group known to MainMvConf, not only this one.
        for (int iGroup = 0; iGroup < MainMvConf.groupCount; ++iGroup)
        {
            group = MainMvConf.groups[iGroup];

            // Index i runs through the three arrays in turn; only windows with windowId 0 are
            // placed, and the rest are skipped.
            for (int i = 0; i < MAX_WINDOWS; ++i)
            {
                if (i < MAX_DIALOGS)
                {
                    if (null != (window = group.speedDialogs[i]) && window.windowId == 0)
                    {
                    }
                    else
                    {
                        continue;
                    }
                }
                else if (i < MAX_TABS)
                {
                    if (null != (window = group.lineDialogs[i - MAX_DIALOGS]) && window.windowId == 0)
                    {
                    }
                    else
                    {
                        continue;
                    }
                }
                else
                {
                    if (null != (window = group.barDialogs[i - MAX_TABS]) && window.windowId == 0)
                    {
                    }
                    else
                    {
                        continue;
                    }
                }

                // The first window goes at the right edge on row 0. Each later one moves left by
                // its own outer width (width plus left and right insets); when that goes below 0,
                // it starts a new row at the right edge, lowered by that window's outer height.
                // Example: screen width 1280 and outer width 408 give x = 872, 464, 56, then 872
                // on the next row.
                if (wrap == 0)
                {
                    wrap = 1;
                    xPos = maximum - window.currentWidth - window.getInsets().left - window.getInsets().right;
                    yPos = 0;
                }
                else if ((xPos = xPos - window.currentWidth - window.getInsets().left
                                 - window.getInsets().right) < 0)
                {
                    xPos = maximum - window.currentWidth - window.getInsets().left - window.getInsets().right;
                    yPos = yPos + window.currentHeight + window.getInsets().top + window.getInsets().bottom;
                }

                // The shown size is set to the current size. layoutActive is off while the window
                // is moved and laid out, and is set back on afterwards.
                window.shownWidth = window.currentWidth;
                window.shownHeight = window.currentHeight;
                window.layoutActive = false;

                window.setLocation(xPos, yPos);
                window.doLayout();

                window.layoutActive = true;

                // Off Windows the window is repainted explicitly after the move.
                if (MainMvConf.platform != OsType.Windows)
                {
                    window.repaint();
                }

                window.toFront();
            }
        }
    }

    //**************************************************************************
    public final void recordSample(double[] recent, double[] samples)
    {
        long oldTime = currentTime;
        // The parameter samples shadows the field: its entry 0 is the timestamp, and recent holds
        // one reading per worksheet, while this.samples is the history.
        currentTime = (long) samples[0];

        // If this is the first sample, note the time.
        if (baseTime == 0)
        {
            baseTime = currentTime;
            elapsedTime = 0;
        }
        else
        {
            // Elapsed time is measured from the first reading.
            elapsedTime = currentTime - baseTime;
        }

        sampleCount++;

        // When the 62nd reading arrives, rows 1-60 shift down to 0-59, the oldest row drops, and
        // sampleCount falls back to 61, so the new reading lands in row 60. oldestTime takes the
        // elapsed time of the row that becomes row 0, read from worksheet 0 before the shift.
        if (sampleCount == (MAX_SAMPLE + 2))
        {
            oldestTime = (long) (this.samples[0][1][1]);

            for (int i = 0; i < MAX_DIALOGS; ++i)
            {
                for (int j = 0; j <= (MAX_SAMPLE - 1); ++j)
                {
                    this.samples[i][j][0] = this.samples[i][j + 1][0];
                    this.samples[i][j][1] = this.samples[i][j + 1][1];
                }
            }

            sampleCount = (MAX_SAMPLE + 1);
        }

        // Every worksheet gets the same elapsed time in field 1; recent needs at least 48 entries.
        for (int i = 0; i < MAX_DIALOGS; ++i)
        {
            this.samples[i][sampleCount - 1][0] = recent[i];
            this.samples[i][sampleCount - 1][1] = elapsedTime;
        }
    }

    //**************************************************************************
    public static int[] splitTime(long time)
    {
        // Splits a count of seconds into seconds, minutes, hours and days by repeated modulo and
        // division. Days are taken modulo 365, so whole years are dropped. Once the quotient
        // reaches 0 the loop stops, and the remaining entries stay 0. Example: 3725 gives 5 s with
        // quotient 62, then 2 min with quotient 1, then 1 h with quotient 0, so the result is [5,
        // 2, 1, 0].
        int remainder;
        int[] newTime = new int[4];
        int[] units =
        {
        60, 60, 24, 365
        };

        long current = time;

        for (int i = 0; i < 4; ++i)
        {
            remainder = (int) (current % units[i]);
            newTime[i] = remainder;
            current /= units[i];

            if (current == 0)
            {
                break;
            }
        }

        return newTime;
    }

    //**************************************************************************
    private SpdmGauge findSpeedDialog(int windowId)
    {
        // Returns null for slots outside 0-47 instead of throwing.
        if (windowId < 0 || windowId >= MAX_DIALOGS)
        {
            return null;
        }

        return speedDialogs[windowId];
    }

    //**************************************************************************
    private LineGraph findLineDialog(int windowId, int wsId, int iSample)
    {
        // Tries three matches in order. First, a positive wsId is matched against each dialog's
        // windowId, which also makes that slot current. Next, when iSample is 0 or more, it takes
        // the first dialog with that series enabled. Finally, it takes the slot windowId itself.
        // Passing -1 switches a step off, and the last step may still return null for an empty
        // slot.
        LineGraph window;

        if (wsId > 0)
        {
            for (int i = 0; i < MAX_WORKSHEETS; ++i)
            {
                if (null != (window = lineDialogs[i]) && window.windowId == wsId)
                {
                    activeLine = i;
                    return window;
                }
            }
        }

        if (iSample >= 0)
        {
            for (int i = 0; i < MAX_WORKSHEETS; ++i)
            {
                if (null != (window = lineDialogs[i]) && window.seriesEnabled[iSample] != 0)
                {
                    return window;
                }
            }
        }

        if (windowId >= 0 && windowId < MAX_WORKSHEETS)
        {
            return lineDialogs[windowId];
        }

        return null;
    }

    //**************************************************************************
    private BarGraphFrame findBarDialog(int windowId, int wsId, int iSample)
    {
        // Same search as findLineDialog over the bar dialogs, using seriesActive and updating
        // activeBar.
        BarGraphFrame window;

        if (wsId > 0)
        {
            for (int i = 0; i < MAX_WORKSHEETS; ++i)
            {
                if (null != (window = barDialogs[i]) && window.windowId == wsId)
                {
                    activeBar = i;
                    return window;
                }
            }
        }

        if (iSample >= 0)
        {
            for (int i = 0; i < MAX_WORKSHEETS; ++i)
            {
                if (null != (window = barDialogs[i]) && window.seriesActive[iSample] != 0)
                {
                    return window;
                }
            }
        }

        if (windowId >= 0 && windowId < MAX_WORKSHEETS)
        {
            return barDialogs[windowId];
        }

        return null;
    }

    //**************************************************************************
    private void selectFirstLine()
    {
        // Picks the lowest filled slot; when all are empty, activeLine is left as it was.
        for (int i = 0; i < MAX_WORKSHEETS; ++i)
        {
            if (null != lineDialogs[i])
            {
                activeLine = i;
                return;
            }
        }
    }

    //**************************************************************************
    private void selectFirstBar()
    {
        // Picks the lowest filled slot; when all are empty, activeBar is left as it was.
        for (int i = 0; i < MAX_WORKSHEETS; ++i)
        {
            if (null != barDialogs[i])
            {
                activeBar = i;
                return;
            }
        }
    }

    //**************************************************************************
    private GraphFrame findWindow(int windowId)
    {
        // Only positive ids are searched, in line, then bar, then speed dialogs.
        if (windowId <= 0)
        {
            return null;
        }

        GraphFrame window = null;

        for (int i = 0; i < MAX_WORKSHEETS; ++i)
        {
            if (null != (window = lineDialogs[i]) && window.windowId == windowId)
            {
                return window;
            }
        }

        for (int i = 0; i < MAX_WORKSHEETS; ++i)
        {
            if (null != (window = barDialogs[i]) && window.windowId == windowId)
            {
                return window;
            }
        }

        for (int i = 0; i < MAX_DIALOGS; ++i)
        {
            if (null != (window = speedDialogs[i]) && window.windowId == windowId)
            {
                return window;
            }
        }
        return null;
    }

    //**************************************************************************
    public final void closeAllDialogs()
    {
        // One loop over MAX_DIALOGS covers all three arrays because they have the same length;
        // each window is hidden and disposed, and its slot is cleared.
        for (int i = 0; i < MAX_DIALOGS; i++)
        {
            if (null != speedDialogs[i])
            {
                speedDialogs[i].hide();
                speedDialogs[i].dispose();
                speedDialogs[i] = null;
            }

            if (null != lineDialogs[i])
            {
                lineDialogs[i].hide();
                lineDialogs[i].dispose();
                lineDialogs[i] = null;
            }

            if (null != barDialogs[i])
            {
                barDialogs[i].hide();
                barDialogs[i].dispose();
                barDialogs[i] = null;
            }
        }
    }

    //**************************************************************************
    public static String formatTime(String[] dayTime, String[] dayDate, long time)
    {
        String temp;

        // time is in seconds, while Date takes milliseconds.
        Date rtime = new Date(time * 1000);

        // Results go out through the first entry of each array; a null date string fills both with
        // fixed error text.
        if (null == (temp = MainMvConf.formatDate(rtime)))
        {
            dayTime[0] = "Bad_Time";
            dayDate[0] = "Bad_Date";
        }
        else
        {
            // Fixed character positions are cut from the formatted string, so it needs at least 24
            // characters in the expected layout. Characters 11-18 become the time, and characters
            // 4-9 plus 20-23 become the date.
            dayTime[0] = temp.substring(11, 19);
            dayDate[0] = temp.substring(4, 10) + "," + temp.substring(20, 24);
        }

        return dayTime[0];
    }
}
