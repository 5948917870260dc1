/*
 * Draws a live chart of up to 48 series against an x axis that shows clock time, a date or a plain
 * number, either in its own frame or inside an existing host component. applySettings loads
 * history, ranges and display switches from a PlotCommand. relayout derives the plot rectangle,
 * tick size, fonts and toolbar button boxes from the canvas size. addSample appends one point per
 * series, widens the ranges and repaints only the area that changed. paintContent, valueToPixelY
 * and drawTooltip briefly replace rangeBottom and rangeTop for percent or per-second display and
 * restore them from savedBottom and savedTop, which hold the real y range; mouse clicks toggle six
 * toolbar buttons and place a value tooltip.
 */
package com.telvavex.mv.graph;

import com.text.format.Formatter;
import com.telvavex.mv.gui.ColorEntry;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.widgets.FrameListener;
import com.telvavex.mv.gui.widgets.StyledLabel;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Vector;

/**
 * Much of the state it reads and writes is inherited rather than declared here, such as the y
 * range, the stored sample count maxSpan and the mode flags; the fields below add sample storage,
 * series selection, the x range and toolbar layout.
 */
public final class LineGraph extends GraphFrame
{
    /**
     * One toggle per toolbar button, 0 off and 1 on: 0 shows the grid, 1 the legend window, 2 the
     * options dialog, 3 help, 4 holds back repaints from addSample, and 5 writes samples to a
     * file.
     */
    public int[] buttonStates;
    /**
     * Screen boxes of the six buttons, filled by relayout and used both for hit testing in
     * onMouseDown and for drawing the icons.
     */
    public Rectangle[] buttonBounds;
    /**
     * Area where series are drawn, in canvas coordinates after offsetX/offsetY; every
     * value-to-pixel mapping, clip and repaint region is derived from it.
     */
    private Rectangle plotBounds;
    /**
     * Same size as plotBounds but without the offsetX/offsetY shift; paintContent passes it to
     * drawBevel.
     */
    private Rectangle axisBounds;
    /**
     * Box of the last tooltip drawn, kept so onMouseMove can repaint exactly that area to erase
     * it.
     */
    private Rectangle tooltipBounds;

    /**
     * Width of the y label column and height of one label line; addSample uses them to size the
     * repaint strip under the x axis.
     */
    private int labelWidth;
    private int labelHeight;

    /**
     * Indexed [series][sample][0 for value, 1 for time or x position]; each series has 62 slots,
     * and once they fill, addSample keeps 61 live samples.
     */
    public double[][][] samples;
    /**
     * Written in front of each enabled series' value in the save file.
     */
    public String[] seriesNames;
    public int seriesCount;
    /**
     * Per-series display switch: 0 hides the series, -1 draws it in the palette slot given by
     * seriesColorIndex, and a positive n draws it in palette slot n - 1.
     */
    public int[] seriesEnabled;
    public int[] seriesColorIndex;
    public int dataOffset;

    /**
     * Number of y-axis divisions, 50 or 25 depending on available height; every fifth gets a
     * label.
     */
    private int gridRows;
    private int fontSize;
    /**
     * Latest elapsed time taken from data in clock-time mode; addSample stamps every series with
     * it.
     */
    private long lastTime;
    /**
     * Position of the last click inside the plot; an x of 0 means no tooltip is shown.
     */
    private Point cursorPoint;

    /**
     * Copied from PlotCommand.unit; its characters act as switches: position 0 picks the x style
     * ('t' clock time, 'd' date, anything else numeric), 2 equal to 'n' hides the toolbar, 3 equal
     * to '0' turns off y auto range, 4 equal to '0' turns off x auto expand, 5 equal to '1' draws
     * the baseline, and 6 equal to '1' drops history on the next applySettings.
     */
    public String displayFormat;
    /**
     * Right and left ends of the x axis, in the same units as sample times; applySettings orders
     * them so minValue is not above maxValue.
     */
    public double maxValue;
    public double minValue;
    /**
     * Set to 1 to make the next addSample repaint the whole canvas; addSample clears it.
     */
    public int pendingFlag;

    /**
     * Slots in data.icons holding each button's off and on image, filled in pairs by the
     * constructor.
     */
    private int[] iconIndexOff;
    private int[] iconIndexOn;
    /**
     * Bold axis-label font, rebuilt by relayout at fontSize + 1.
     */
    private Font labelFont;
    /**
     * Open while button 5 is on; addSample appends one text line per sample, and dispose closes
     * it.
     */
    private Writer saveWriter;

    /**
     * Resets the graph from a PlotCommand: it copies the stored history, recomputes the data
     * extremes, takes the y and x ranges and the format string, picks one display mode and clears
     * the series selection. The constructor calls it before relayout, which reads displayFormat
     * and the mode flags.
     */
    final void applySettings(PlotCommand cmd)
    {
        this.pendingFlag = 0;
        this.rangeInit = false;

        // Reads the format from the previous settings, because displayFormat is replaced from
        // cmd.unit only further down; on the first call from the constructor it is still null, so
        // history is kept then. The character '1' (code 49) in position 6 empties data.sampleCount
        // so nothing is copied.
        if ((displayFormat != null) && (displayFormat.length() >= 7) &&
            displayFormat.charAt(6) == 49)
        {   
            data.sampleCount = 0;
        }
        // maxSpan becomes the number of stored points to copy and later draw.
        maxSpan = data.sampleCount;

        // All series feed one shared dataMin/dataMax pair; rangeInit, cleared above, makes the
        // first value seen seed both.
        for (int i = 0; i < maxSpan; i++)
        {
            for (int k = 0; k < 48; k++)
            {
                samples[k][i][0] = data.samples[k][i][0];
                samples[k][i][1] = data.samples[k][i][1];
                // Row 1 is per-second mode, so the extremes are taken over rates between
                // consecutive points instead of raw values; e.g. values 10 then 40 at times 2 and
                // 5 give (40 - 10) / (5 - 2) = 10.
                if (cmd.row == 1)
                {
                    if (i > 0)
                    {
                        double delta = (samples[k][i][0] - samples[k][i - 1][0]) /
                                         (samples[k][i][1] - samples[k][i - 1][1]);
                        if (!rangeInit)
                        {
                            dataMin = delta;
                            dataMax = delta;
                            rangeInit = true;
                        }
                        else
                        {
                            if (delta > dataMax)
                                dataMax = delta;

                            if (delta < dataMin)
                                dataMin = delta;
                        }
                    }
                }
                else
                {
                    double delta = samples[k][i][0];
                    if (!rangeInit)
                    {
                        dataMin = delta;
                        dataMax = delta;
                        rangeInit = true;
                    }
                    else
                    {
                        if (delta > dataMax)
                            dataMax = delta;

                        if (delta < dataMin)
                            dataMin = delta;
                    }
                }
            }
        }

        // windowIndex is this graph's slot in data.lineDialogs, which dispose clears.
        windowIndex = (int)cmd.index;
        rangeTop = cmd.value;
        rangeBottom = cmd.minimum;
        criticalLimit = cmd.maximum;
        // Bottom and top are swapped when given in reverse, so rangeBottom is not above rangeTop.
        if (rangeBottom > rangeTop)
        {
            double temp = rangeBottom;
            rangeBottom = rangeTop;
            rangeTop = temp;
        }
        // The x range comes from cmd.offset and cmd.scale, ordered the same way.
        maxValue = cmd.offset;
        minValue = cmd.scale;
        if (minValue > maxValue)
        {
            double temp = minValue;
            minValue = maxValue;
            maxValue = temp;
        }
        displayFormat = cmd.unit;
        // An empty unit string makes charAt(0) throw, so cmd.unit needs at least one character.
        // For clock time the configured width is kept but the window is moved to start at
        // data.oldestTime; e.g. a range 0..600 with oldestTime 3600 becomes 3600..4200.
        if (displayFormat.charAt(0) == 't')
        {
            double span = maxValue - minValue;
            minValue = data.oldestTime;
            lastTime = data.elapsedTime;
            maxValue = minValue + span;
            pollInterval = data.scratch;
        }

        // Exactly one mode flag ends up 1: row 0 and unknown rows show actual values, row 1 shows
        // per-second rates with their own perSecBottom/perSecTop range seeded from the y range,
        // and row 2 shows percent of the y range.
        percentMode = 0;
        relativeMode = 0;
        actualMode = 0;
        switch (cmd.row)
        {
          case 0:
            actualMode = 1;
            break;

          case 1:
            relativeMode = 1;
            perSecBottom = rangeBottom;
            perSecTop = rangeTop;
            break;

          case 2:
            percentMode = 1;
            break;

          default:
            actualMode = 1;
        }

        // Auto range and auto expand default to on and the baseline to off; format characters 3, 4
        // and 5 override them only when the string is long enough to have them.
        autoExpand = 1;
        autoRange = 1;
        showBaseline = 0;

        if ((displayFormat.length() >= 4) &&
            displayFormat.charAt(3) == 48)
            autoRange = 0;

        if ((displayFormat.length() >= 5) &&
            displayFormat.charAt(4) == 48)
            autoExpand = 0;

        if ((displayFormat.length() >= 6) &&
            displayFormat.charAt(5) == 49)
            showBaseline = 1;

        // scrollX counts the recentring steps of the numeric x axis and starts over;
        // savedBottom/savedTop become the reference y range that paint code restores after its
        // temporary overrides.
        scrollX = 0;
        savedBottom = rangeBottom;
        savedTop = rangeTop;
        dataOffset = 0;
        // All 48 series start hidden with no color override, so nothing is drawn until
        // seriesEnabled is set.
        for (int i = 0; i < 48; i++)
        {
            seriesEnabled[i] = 0;
            seriesColorIndex[i] = -1;
        }
        // pathTwo names the save file, resolved under @data with a txt extension when button 5 is
        // switched on.
        pathTwo = cmd.label;
        title = cmd.title;
        name = cmd.name;
        windowId = cmd.windowId;
        mode = cmd.slot;
    }

    /**
     * Builds storage, loads the button icons and applies cmd. It then either shows a standalone
     * frame (windowId 0) or draws into the existing component found for windowId.
     */
    public LineGraph(DialogFrame owner, GraphGroup group, String caption, PlotCommand cmd)
    {
        super(owner, group);
        kind = "TLN";
        // 62 sample slots per series; addSample rolls the buffer once they fill.
        samples = new double[49][62][2];
        seriesNames = new String[48];
        seriesEnabled = new int[48];
        seriesColorIndex = new int[48];
        cursorPoint = new Point(0, 0);
        buttonStates = new int[6];
        buttonBounds = new Rectangle[6];
        plotBounds = new Rectangle(0, 0, 0, 0);
        axisBounds = new Rectangle(0, 0, 0, 0);
        tooltipBounds = new Rectangle(0, 0, 0, 0);
        for (int i = 0; i < 6; i++)
        {
            buttonBounds[i] = new Rectangle(0, 0, 0, 0);
        }
        settingsFrame = null;
        valueFrame = null;
        if (cmd.windowId == 0)
        {
            // The window icon is only needed for a standalone frame.
            data.loadIcon("BMP_BTLINE", 1);
            setIconImage(data.icons[1]);
        }
        // Each button has an off and an on image in consecutive icon slots 3 to 14; the arrays
        // below map a button index to its pair, e.g. button 0 uses slots 5 and 6 and button 2 uses
        // 3 and 4.
        data.loadIcon("BMP_OP0", 3);
        data.loadIcon("BMP_OP1", 4);
        data.loadIcon("BMP_SS0", 5);
        data.loadIcon("BMP_SS1", 6);
        data.loadIcon("BMP_LG0", 7);
        data.loadIcon("BMP_LG1", 8);
        data.loadIcon("BMP_HL0", 9);
        data.loadIcon("BMP_HL1", 10);
        data.loadIcon("BMP_QT0", 11);
        data.loadIcon("BMP_QT1", 12);
        data.loadIcon("BMP_SV0", 13);
        data.loadIcon("BMP_SV1", 14);
        iconIndexOff = new int[6];
        iconIndexOn = new int[6];
        iconIndexOff[0] = 5;
        iconIndexOn[0] = 6;
        iconIndexOff[1] = 7;
        iconIndexOn[1] = 8;
        iconIndexOff[2] = 3;
        iconIndexOn[2] = 4;
        iconIndexOff[3] = 9;
        iconIndexOn[3] = 10;
        iconIndexOff[4] = 11;
        iconIndexOn[4] = 12;
        iconIndexOff[5] = 13;
        iconIndexOn[5] = 14;
        buttonStates[0] = 0;
        buttonStates[1] = 0;
        buttonStates[2] = 0;
        buttonStates[3] = 0;
        buttonStates[4] = 0;
        buttonStates[5] = 0;
        // Must come before windowId and mode are read just below, because applySettings sets both
        // from cmd.
        applySettings(cmd);
        if (windowId == 0)
        {
            // A standalone graph paints on itself.
            canvas = this;
            setTitle(title);
            showAtTopRight();
        }
        else
        {
            // Embedded mode: draw into the host component registered under this window id
            frameInsets = new Insets(0, 0, 0, 0);
            // The host component becomes the drawing surface; a StyledLabel or FrameListener gets
            // a reference back to this graph, and relayout sizes the plot to the host before the
            // first repaint.
            canvas = app.ctrl.view.findComponent(windowId);
            if (canvas instanceof StyledLabel)
                ((StyledLabel)canvas).host = this;
            else if (canvas instanceof FrameListener)
            {
                ((FrameListener)canvas).descr = this;
            }
            relayout();
            canvas.repaint();
        }
        // A nonzero mode opens the legend window at once; the legend button then only changes its
        // image (see onMouseDown case 1).
        if (mode != 0)
            settingsFrame = new LineValueWindow("LINES LEGEND", this);
    }

    /**
     * Frees this graph's slot in data.lineDialogs and closes any open save file before the frame
     * itself is disposed.
     */
    @Override
    public final synchronized void dispose()
    {
        data.lineDialogs[windowIndex] = null;
        if (saveWriter != null)
        {
            FileUtil.closeQuietly(saveWriter);
            saveWriter = null;
        }

        super.dispose();
    }

    /**
     * Inverse of valueToPixel: maps a canvas x to an x-range value by linear interpolation. For a
     * plot at x 50, 600 wide, over 0..60, px 350 gives 0 + 60 * 300 / 600 = 30. A zero plot width
     * gives an infinite or NaN result, because the arithmetic is in double.
     */
    private double pixelToValue(int px)
    {
        double offset = px - (double)plotBounds.x;
        return minValue + ((maxValue - minValue) * offset) / plotBounds.width;
    }

    /**
     * Maps an x value to a canvas column: with range 0..60 on a plot at x 50, 600 wide, value 30
     * gives 50 + 600 * 30 / 60 = 350. The cast truncates toward zero, and values outside the range
     * land outside the plot, where paintContent clips them.
     */
    private int valueToPixel(double value)
    {
        double offset = value - (double)minValue;
        return (int)((double)plotBounds.x +
        	      ((double)plotBounds.width * offset) / (maxValue - minValue));
    }

    /**
     * Maps a y value to a canvas row, with rangeBottom at the plot bottom and rangeTop at its top.
     * Percent mode first rescales the value to percent of the saved range (50 in 0..200 becomes
     * 25) and maps it against 0..100; per-second mode maps against perSecBottom..perSecTop. Either
     * way rangeBottom and rangeTop are reset to savedBottom/savedTop before returning, which also
     * undoes any override a caller made.
     */
    private int valueToPixelY(double value)
    {
        if (percentMode != 0)
        {
            value = ((value - savedBottom) * 100) / (savedTop - savedBottom);
            rangeBottom = 0;
            rangeTop = 100;
        }
        if (relativeMode != 0)
        {
            rangeBottom = perSecBottom;
            rangeTop = perSecTop;
        }
        // E.g. plot y 10, height 200, range 0..100: value 25 gives 10 + 200 - 200 * 25 / 100 =
        // 160.
        double offset = value - rangeBottom;
        int pixel =
         (int)((double)plotBounds.y + (double)plotBounds.height -
        	    ((double)plotBounds.height * offset) / (rangeTop - rangeBottom));
        rangeBottom = savedBottom;
        rangeTop = savedTop;
        return pixel;
    }

    /**
     * Repaints the plot plus one pixel on the right and bottom, so the edge rows are included.
     */
    public final void repaintPlot()
    {
        canvas.repaint(plotBounds.x, plotBounds.y, plotBounds.width + 1,
                      plotBounds.height + 1);
    }

    /**
     * Appends one point per series (values[i] at times[i]; both arrays need at least 48 entries).
     * Enabled series update the extremes and, when allowed, stretch the y or per-second range and
     * the x window. The method then repaints the smallest area covering the change and appends a
     * line to the save file. Disabled series are stored but affect no range or repaint.
     */
    public final void addSample(double[] values, double[] times)
    {
        // Repaint box of the newest segment: top-left, top-right, bottom-right and bottom-left
        // corners.
        Point[] corners = new Point[4];
        for (int i = 0; i < 4; i++)
            corners[i] = new Point(0, 0);

        // Change flags set below: 0 new segment only, 2 whole canvas, 3 x window moved, 4 y range
        // changed; the repaint step checks them in priority order.
        int[] changed = { 0, 0, 0, 0, 0 };
        if (displayFormat.charAt(0) == 't')
            lastTime = data.elapsedTime;

        // When the count reaches 62, every series shifts down one slot, dropping index 0, and the
        // count drops to 61, so the new point lands at index 60; e.g. starting empty, the 62nd
        // call leaves points 2 to 62 in slots 0 to 60.
        maxSpan++;
        if (maxSpan == 62)
        {
            // Buffer full: drop the oldest sample of every series
            for (int i = 0; i < 48; i++)
            {
                for (int k = 0; k <= 59; k++)
                {
                    samples[i][k][0] = samples[i][k + 1][0];
                    samples[i][k][1] = samples[i][k + 1][1];
                }
            }
            maxSpan = 61;
        }
        // A full repaint requested through pendingFlag is consumed here.
        if (pendingFlag == 1)
        {
            pendingFlag = 0;
            changed[2] = 1;
        }
        for (int i = 0; i < 48; i++)
        {
            // In clock-time mode the caller's times are overwritten in place with lastTime, so
            // every series shares one timestamp.
            if (displayFormat.charAt(0) == 't')
            {
                times[i] = lastTime;
            }
            samples[i][maxSpan - 1][0] = values[i];
            samples[i][maxSpan - 1][1] = times[i];
            if (seriesEnabled[i] != 0)
            {
                // In per-second mode the extremes track rates, and the range that grows is
                // perSecBottom/perSecTop instead of the y range.
                if (relativeMode != 0)
                {
                    // Needs a previous stored point, so the first sample after an empty history
                    // adds no rate.
                    if (maxSpan >= 2 && times[i] != samples[i][maxSpan - 2][1])
                    {
                        // Rate between the last two points, in value units per time unit; equal
                        // times give no rate.
                        double slope =
                         (values[i] - samples[i][maxSpan - 2][0]) /
                         (times[i] - samples[i][maxSpan - 2][1]);
                        
                        if (!rangeInit)
                        {
                            dataMin = slope;
                            dataMax = slope;
                            rangeInit = true;
                        }
                        else
                        {
                            if (slope > dataMax)
                                dataMax = slope;

                            if (slope < dataMin)
                                dataMin = slope;
                        }
                        // Auto range pushes the top or bottom past the new extreme by a tenth of
                        // the current span and asks for a full repaint; e.g. 0..100 with a rate of
                        // 120 becomes 0..130. If the maximum sits less than a hundredth of the
                        // span above the bottom, the top is pulled down to bottom plus a tenth of
                        // the span.
                        if (autoRange != 0)
                        {
                            if (dataMax > perSecTop)
                            {
                                perSecTop = dataMax +
                                             ((perSecTop - perSecBottom) / 10.0);
                                changed[2] = 1;
                            }
                            if (dataMin < perSecBottom)
                            {
                                perSecBottom = dataMin -
                                                ((perSecTop - perSecBottom) /
                                                  10.0);
                                changed[2] = 1;
                            }
                            if (dataMax > perSecBottom &&
                                (dataMax - perSecBottom) <
                                ((perSecTop - perSecBottom) / 100.0))
                            {
                                perSecTop = perSecBottom +
                                             ((perSecTop - perSecBottom) / 10.0);
                                changed[2] = 1;
                            }
                        }
                    }
                }
                else
                {
                    // Actual and percent modes track raw values against the y range.
                    if (!rangeInit)
                    {
                        dataMin = values[i];
                        dataMax = values[i];
                        rangeInit = true;
                    }
                    else
                    {
                        if (values[i] > dataMax)
                            dataMax = values[i];

                        if (values[i] < dataMin)
                            dataMin = values[i];
                    }
                    // Same growth rules as above, but savedTop/savedBottom move with the range so
                    // paint code restores the grown values. E.g. range 0..1000 with a maximum of
                    // 5: 5 is below 1000 / 100 = 10, so the top shrinks to 0 + 1000 / 10 = 100.
                    if (autoRange != 0)
                    {
                        if (dataMax > rangeTop)
                        {
                            rangeTop = dataMax +
                                        ((rangeTop - rangeBottom) / 10.0);
                            savedTop = rangeTop;
                            changed[4] = 1;
                        }
                        if (dataMin < rangeBottom)
                        {
                            rangeBottom = dataMin -
                                           ((rangeTop - rangeBottom) / 10.0);
                            savedBottom = rangeBottom;
                            changed[4] = 1;
                        }
                        if (dataMax > rangeBottom && (dataMax - rangeBottom) <
                             ((rangeTop - rangeBottom) / 100.0))
                        {
                            savedTop = rangeBottom +
                                        ((rangeTop - rangeBottom) / 10.0);
                            rangeTop = savedTop;
                            changed[4] = 1;
                        }
                    }
                }
                // With auto expand on, a time outside the x window moves it: clock time slides the
                // window so the new time is the right edge at the same width, date mode extends
                // whichever end was passed, and numeric mode recentres on the time with a wider
                // window.
                if ((times[i] > maxValue || times[i] < minValue) &&
                    autoExpand != 0)
                {
                    if (displayFormat.charAt(0) == 't')
                    {
                        double span = maxValue - minValue;
                        maxValue = times[i];
                        minValue = maxValue - span;
                    }
                    else
                    {
                        if (displayFormat.charAt(0) == 'd')
                        {
                            if (times[i] > maxValue)
                                maxValue = times[i];

                            if (times[i] < minValue)
                                minValue = times[i];
                        }
                        else
                        {
                            // The width grows by scrollX tenths per recentring: width 60 with
                            // scrollX 0 stays 60 around the time; the next time, with scrollX 1,
                            // it becomes 60 + 60 / 10 = 66.
                            double span = maxValue - minValue;
                            double newSpan = (span + (scrollX * span / 10.0));
                            scrollX++;
                            minValue = times[i] - (newSpan / 2.0);
                            maxValue = minValue + newSpan;
                        }
                    }
                    changed[3] = 1;
                }
                // With at least two points, the repaint box is the column between the last two x
                // positions, widened by one pixel each side, over the full plot height; e.g.
                // columns 100 and 110 give a box from 99 to 111. The corners are overwritten for
                // each enabled series, so the box used belongs to the last enabled series.
                if (maxSpan > 1)
                {
                    int px = valueToPixel(samples[i][maxSpan - 1][1]);
                    int px1 = valueToPixel(samples[i][maxSpan - 2][1]);
                    if (px > px1)
                    {
                        px++;
                        px1--;
                        corners[0].x = px1;
                        corners[0].y = plotBounds.y;
                        corners[1].x = px;
                        corners[1].y = plotBounds.y;
                        corners[2].x = px;
                        corners[2].y = plotBounds.y + plotBounds.height + 1;
                        corners[3].x = px1;
                        corners[3].y = plotBounds.y + plotBounds.height + 1;
                    }
                    else
                    {
                        px--;
                        px1++;
                        corners[0].x = px;
                        corners[0].y = plotBounds.y;
                        corners[1].x = px1;
                        corners[1].y = plotBounds.y;
                        corners[2].x = px1;
                        corners[2].y = plotBounds.y + plotBounds.height + 1;
                        corners[3].x = px;
                        corners[3].y = plotBounds.y + plotBounds.height + 1;
                    }
                    changed[0] = 1;
                }
            }
        }
        // Button 4 on holds back all repainting while samples are still stored. Otherwise the
        // biggest change wins: whole canvas, then the x window with its label strip, then the y
        // range with the label column left of the plot, then only the new segment.
        if (buttonStates[4] == 1)
        {
        }
        else if (changed[2] != 0)
        {
            canvas.repaint();
        }
        else
        {
            if (changed[1] != 0)
            {
                canvas.repaint(plotBounds.x, plotBounds.y, plotBounds.width,
                                plotBounds.height);
            }
            else
            {
                if (changed[3] != 0)
                {
                    canvas.repaint(plotBounds.x - 1, plotBounds.y,
                                    plotBounds.width + 2, plotBounds.height + 1);
                    // The strip runs from the left end of the x labels to past the plot's right
                    // edge, and from the tick ends down one label line.
                    int left = (int)(plotBounds.x - 1 - 0.2 * tickSize -
                                      labelWidth);
                    int top = (int)(plotBounds.y + plotBounds.height + 1 +
                                     0.2 * tickSize);
                    int width = (int)(plotBounds.x + plotBounds.width +
                                       0.5 * tickSize - left);
                    int height = (int)(plotBounds.y + plotBounds.height + 1 +
                                        0.2 * tickSize + labelHeight - top);
                    canvas.repaint(left, top, width, height);
                }
                else
                {
                    if (changed[4] != 0)
                    {
                        canvas.repaint(plotBounds.x, plotBounds.y, plotBounds.width +
                                        1, plotBounds.height + 1);
                        // height here is the frame height set by relayout, so this column covers
                        // every y label from the top.
                        canvas.repaint(0, 0,
                                        (int)(plotBounds.x - 1 - 0.2 * tickSize),
                                        height);
                    }
                    else
                    {
                        canvas.repaint(corners[0].x, corners[0].y,
                                        corners[2].x - corners[0].x,
                                        corners[2].y - corners[0].y);
                    }
                }
            }
        }
        // Lets the legend window follow the index of the newest sample.
        if (settingsFrame != null)
            settingsFrame.setIndex(maxSpan - 1);

        // Each save line is a timestamp, then for each enabled series its name padded to 20
        // characters and either '= value' or '_per_sec= rate' with three decimals, ended by CRLF.
        // The timestamp keeps the first 19 characters of MainMvConf.formatDate, so that result
        // must be at least that long.
        if (saveWriter != null)
        {
            try
            {
                Date date = new Date();
                String stamp = MainMvConf.formatDate(date);
                String stampShort = stamp.substring(0, 19);
                Formatter.print(saveWriter, "%s ", new Object[]
                                         {
                                             stampShort
                                         });
                for (int i = 0; i < 48; i++)
                {
                    if (seriesEnabled[i] != 0)
                    {
                        Formatter.print(saveWriter, "%20s", new Object[]
                                                 {
                                                     seriesNames[i]
                                                 });
                        double value;
                        if (relativeMode != 0)
                        {
                            Formatter.print(saveWriter, "%s", new Object[]
                                                     {"_per_sec= "});
                            // The saved rate needs at least three stored points; with fewer, 0.0
                            // is written.
                            if (maxSpan - 1 > 1)
                            {
                                double slope =
                                 (samples[i][maxSpan - 1][0] -
                                  samples[i][maxSpan - 1 - 1][0]) /
                                 (samples[i][maxSpan - 1][1] -
                                  samples[i][maxSpan - 1 - 1][1]);
                                Formatter.printDouble(saveWriter, "%- 20.3lf ", slope);
                            }
                            else
                            {
                                Formatter.printDouble(saveWriter, "%- 20.3lf ", 0.0);
                            }
                        }
                        else
                        {
                            Formatter.print(saveWriter, "%s", new Object[]
                                                     {
                                                         "= "
                                                     });
                            value = samples[i][maxSpan - 1][0];
                            Formatter.printDouble(saveWriter, "%- 20.3lf ", value);
                        }
                    }
                }
                Formatter.print(saveWriter, "%s", new Object[]
                                         {
                                             "\r\n"
                                         });
            }
            catch (IOException e)
            {
                // A write failure only shows a message; the writer stays open and the next sample
                // tries again.
                MainMvConf.showMessage("cannot write to save file");
            }
        }
    }

    /**
     * Derives all geometry from the canvas size: tick size, grid density, fonts, label widths, the
     * plot and bevel rectangles and, unless format character 2 is 'n', the six button boxes under
     * the plot. It must run after applySettings, because it reads displayFormat and percentMode.
     */
    @Override
    public final void relayout()
    {
        Dimension size = canvas.getSize();
        Insets insets = getInsets();
        width = (size.width - insets.left - insets.right);
        height = (size.height - insets.top - insets.bottom);
        // Tick size is 12.1% of the inner height and scales every margin below; e.g. height 400
        // gives 48.
        tickSize = (int)((double)height * 0.121);
        if (Math.abs(rangeTop) > Math.abs(rangeBottom))
            Math.abs(rangeTop);
        else
            Math.abs(rangeBottom);

        // Above 1.2 times innerMinHeight the y axis gets 50 divisions, with 11-point text above
        // twice that height and 9-point text below it; smaller graphs get 25 divisions and 8-point
        // text.
        if (height > 1.2 * innerMinHeight)
        {
            gridRows = 50;
            if (height > innerMinHeight << 1)
                fontSize = 11;
            else
                fontSize = 9;
        }
        else
        {
            gridRows = 25;
            fontSize = 8;
        }
        // The label column is sized from a template string rather than real labels; it is shorter
        // in percent mode, where labels are integers.
        String sampleText;
        if (percentMode != 0)
            sampleText = "AAAAXXX";
        else
            sampleText = "-AAA.AAA MXX";

        // Style 1 is Font.BOLD.
        labelFont = new Font("Helvetica", 1, fontSize + 1);
        int stringWidth =
            canvas.getFontMetrics(labelFont).stringWidth(sampleText);
        // This local height is one label line; from here on, the frame height is written
        // this.height.
        int height = canvas.getFontMetrics(labelFont).getHeight();
        labelWidth = (int)((double)stringWidth - 1 - 0.2 * tickSize);
        labelHeight = height;
        // An 'n' in the third format position hides the button bar
        if ((displayFormat.length() < 3) ||
            (displayFormat.charAt(2) != 'n'))
        {
            // With the toolbar, the plot leaves half a tick at the top and right and two and a
            // half ticks at the bottom for labels and buttons; axisBounds has the same size
            // without the offsetX/offsetY shift.
            axisBounds.setBounds(stringWidth, (int)(0.5 * tickSize),
                                  (int)((double)width - 0.5 * tickSize -
                                         stringWidth),
                                  (int)((double)this.height - 2 * tickSize -
                                         0.5 * tickSize));
            plotBounds.setBounds(offsetX(stringWidth),
                                  offsetY((int)(0.5 * tickSize)),
                                  (int)((double)width - 0.5 * tickSize -
                                         stringWidth),
                                  (int)((double)this.height - 2 * tickSize -
                                         0.5 * tickSize));
            // Buttons run right to left from the plot's right edge, 1.5 ticks apart, each one tick
            // wide and two thirds of a tick high; with tick 48, button 0 starts 48 pixels and
            // button 1 starts 120 pixels left of the right edge. Vertically they centre in the gap
            // under the plot; the three tick terms cancel to within a pixel of integer rounding
            // (48 gives 16 + 16 - 32 = 0).
            for (int i = 0; i < 6; i++)
            {
                int bx = (int)(plotBounds.x + plotBounds.width -
                                (double)i * (1.5 * tickSize) - tickSize);
                int bw = tickSize;
                int by = plotBounds.y + plotBounds.height +
                          ((this.height + insets.top -
                             (plotBounds.y + plotBounds.height)) / 2) +
                          tickSize / 3 + tickSize / 3 - (tickSize << 1) / 3;

                int bh = (tickSize << 1) / 3;
                buttonBounds[i].setBounds(bx, by, bw, bh);
            }

        }
        else
        {
            // Without the toolbar the plot height shrinks by 1.4 ticks instead of 2.5; reshape
            // sets bounds the same way setBounds does.
            axisBounds.reshape(stringWidth, (int)(0.5 * tickSize),
                                (int)((double)width - 0.5 * tickSize -
                                       stringWidth),
                                (int)((double)this.height - 1.4 * tickSize));
            plotBounds.reshape(offsetX(stringWidth),
                                offsetY((int)(0.5 * tickSize)),
                                (int)((double)width - 0.5 * tickSize -
                                       stringWidth),
                                (int)((double)this.height - 1.4 * tickSize));
        }
    }

    /**
     * Delegates to paintContent; the parameter is a Graphics, not the canvas component field.
     */
    @Override
    public final void paint(Graphics canvas)
    {
        paintContent(canvas);
    }

    /**
     * Paints in order: the background when embedded, the optional grid and baseline, all enabled
     * series, the bevel, y ticks with labels, name and title, x ticks with labels, toolbar icons
     * and the tooltip. It restores rangeBottom/rangeTop from savedBottom/savedTop at the end,
     * since every mode override in here is temporary.
     */
    @Override
    public final void paintContent(Graphics g)
    {
        Rectangle rect = new Rectangle(0, 0);
        Point from = new Point(0, 0);
        Point to = new Point(0, 0);
        Point buttonPoint = new Point(0, 0);
        // Nine base colors repeat over all 48 palette slots, so slot i has the color of slot i mod
        // 9.
        Color[] colors = new Color[48];
        Vector segments = new Vector(62, 48);
        Color darkGray = Color.darkGray;
        Color white = Color.white;
        Color darkGreen = new Color(0, 128, 0);
        Color red = new Color(0xff, 0, 0);
        Color blue = new Color(0,0,0xff);
        Color yellow = new Color(0xff, 0xff, 0);
        Color lime = new Color(0, 0xff, 0);
        Color magenta = new Color(0xff, 0, 0xff);
        Color cyan = new Color(0, 0xff, 0xff);
        colors[0] = red;
        colors[1] = blue;
        colors[2] = darkGray;
        colors[3] = white;
        colors[4] = lime;
        colors[5] = yellow;
        colors[6] = darkGreen;
        colors[7] = magenta;
        colors[8] = cyan;
        for (int i = 9; i < 48; i++)
            colors[i] = colors[i - 9];

        rect.setBounds(0, 0, width, height);
        g.setColor(ColorEntry.lightGray);
        // Only an embedded graph clears its area first.
        if (windowId != 0)
            g.fillRect(offsetX(rect.x), offsetY(rect.y), rect.width,
                        rect.height);

        g.setFont(labelFont);
        // Percent mode shows 0..100 and per-second mode its own range; these temporary values are
        // undone at the end of the method.
        if (percentMode != 0)
        {
            rangeBottom = 0;
            rangeTop = 100;
        }
        if (relativeMode != 0)
        {
            rangeBottom = perSecBottom;
            rangeTop = perSecTop;
        }
        if (buttonStates[0] != 0)
            drawGrid(g, darkGreen);

        // The baseline is a white horizontal line at criticalLimit across the plot.
        if (showBaseline != 0)
        {
            g.setColor(white);
            from.y = to.y = valueToPixelY(criticalLimit);
            from.x = plotBounds.x;
            to.x = plotBounds.x + plotBounds.width;
            g.drawLine(from.x, from.y, to.x, to.y);
        }
        int inc = 0;
        for (int i = 0; i < 48; i++)
        {
            if (seriesEnabled[i] != 0)
            {
                // Segment k joins points k - 1 and k. In per-second mode each end sits at the rate
                // into that point; the first segment has only one rate, so it is drawn flat at
                // that rate.
                for (int k = 1; k < maxSpan; k++)
                {
                    int px = valueToPixel(samples[i][k - 1][1]);
                    int px1 = valueToPixel(samples[i][k][1]);
                    int py;
                    int py1;
                    if (relativeMode == 0)
                    {
                        py = valueToPixelY(samples[i][k - 1][0]);
                        py1 = valueToPixelY(samples[i][k][0]);
                    }
                    else
                    {
                        if (k > 1)
                        {
                            py = valueToPixelY((samples[i][k - 1][0] -
                                                 samples[i][k - 2][0]) /
                                                (samples[i][k - 1][1] -
                                                 samples[i][k - 2][1]));
                            py1 = valueToPixelY((samples[i][k][0] -
                                                  samples[i][k - 1][0]) /
                                                 (samples[i][k][1] -
                                                  samples[i][k - 1][1]));
                        }
                        else
                        {
                            py1 =
                             py = valueToPixelY((samples[i][k][0] -
                                                  samples[i][k - 1][0]) /
                                                 (samples[i][k][1] -
                                                  samples[i][k - 1][1]));
                        }
                    }
                    from.x = px;
                    from.y = py;
                    to.x = px1;
                    to.y = py1;
                    // A segment is drawn only if at least one end lies strictly inside
                    // horizontally and within the plot vertically; an end outside is then moved to
                    // the plot border along the segment.
                    if ((to.x > plotBounds.x) &&
                        (to.x < plotBounds.x + plotBounds.width) &&
                        (to.y <= plotBounds.y + plotBounds.height) &&
                        (to.y >= plotBounds.y) ||
                        (from.x > plotBounds.x) &&
                        (from.x < plotBounds.x + plotBounds.width) &&
                        (from.y <= plotBounds.y + plotBounds.height) &&
                        (from.y >= plotBounds.y))
                    {
                        if (!plotBounds.contains(to.x, to.y))
                            clipSegment(plotBounds, from, to);

                        // Rectangle.inside is the older name of contains.
                        if (!plotBounds.inside(from.x, from.y))
                            clipSegment(plotBounds, to, from);

                        // -1 selects the override color; otherwise seriesEnabled holds the palette
                        // slot plus one.
                        if (seriesEnabled[i] == -1)
                            g.setColor(colors[seriesColorIndex[i]]);
                        else
                            g.setColor(colors[seriesEnabled[i] - 1]);

                        // Shift segments that coincide with already drawn ones so they stay visible
                        inc = 0;
                        // Segments are compared in drawing order using the already shifted
                        // coordinates, so three identical segments end at y, y - 1 and y - 2: the
                        // third matches the first and moves up, then matches the second and moves
                        // again, reaching the limit of two shifts.
                        for (int idx = 0; idx < segments.size(); idx++)
                        {
                            LineSegment seg;
                            if ((seg =
                                  (LineSegment)segments.elementAt(idx)).x1 ==
                                 from.x &&
                                 seg.y1 == from.y && seg.x2 == to.x &&
                                 seg.y2 == to.y)
                            {
                                from.y--;
                                to.y--;
                                if (++inc >= 2)
                                    break;
                            }
                        }

                        segments.add(new LineSegment(from.x, from.y, to.x,
                                                      to.y));
                        g.drawLine(from.x, from.y, to.x, to.y);
                    }
                }
            }
        }

        drawBevel(g, axisBounds);
        // Reapplied because each valueToPixelY call during line drawing reset the range to the
        // saved values.
        if (percentMode != 0)
        {
            rangeBottom = 0;
            rangeTop = 100;
        }
        if (relativeMode != 0)
        {
            rangeBottom = perSecBottom;
            rangeTop = perSecTop;
        }
        // Y ticks run from the top (i = 0) down; every fifth gets a longer tick and the label
        // rangeBottom + (gridRows - i) * span / gridRows, e.g. with 50 rows over 0..100, row 10 is
        // labelled 80.
        for (int i = 0; i <= gridRows; i++)
        {
            to.x = plotBounds.x - 1;
            from.y = plotBounds.y + (plotBounds.height * i) / gridRows;
            to.y = from.y;
            if (i % 5 == 0)
            {
                from.x = (int)(plotBounds.x - 1 - 0.2 * tickSize);
                double span = (gridRows - i) *
                               (rangeTop - rangeBottom);
                double delta = span / gridRows;
                pathOne = formatValue(rangeBottom + delta);
                double textWidth = g.getFontMetrics().stringWidth(pathOne);
                double lineHeight = g.getFontMetrics().getHeight();
                int labelX = from.x - (int)textWidth;
                g.setColor(Color.black);
                g.drawString(pathOne, labelX, (int)(from.y -
                              lineHeight / 2.0 + lineHeight));
                // Above the top label the graph name is drawn, with ' %' or ' /sec' added by mode,
                // and the title is centred over the plot on the same line.
                if (i == 0)
                {
                    pathOne = name;
                    int titleY = from.y - (int)(lineHeight * 1.5) - 1;
                    if (percentMode != 0)
                        pathOne += " %";

                    if (relativeMode != 0)
                        pathOne += " /sec";

                    g.drawString(pathOne, labelX, titleY +
                                  (int)(lineHeight));
                    pathOne = title;
                    rect.y = titleY;
                    rect.height = (int)(lineHeight);
                    double titleWidth = g.getFontMetrics().stringWidth(pathOne);
                    rect.x = plotBounds.x + plotBounds.width / 2 -
                              ((int)titleWidth) / 2 - 2;
                    rect.width = (int)(titleWidth + 4.0);
                    g.drawString(pathOne,
                                  (int)(plotBounds.x + plotBounds.width / 2 -
                                         titleWidth / 2.0),
                                  titleY + (int)(lineHeight));
                }
            }
            else
            {
                from.x = (int)(plotBounds.x - 1 - 0.1 * tickSize);
                to.x = plotBounds.x - 1;
            }
            g.setColor(darkGreen);
            g.drawLine(from.x, from.y, to.x, to.y);
        }

        // X ticks split the plot into 60 parts; every fifth is long and every tenth is labelled,
        // giving labels at 0, 10, ..., 60.
        int lastLabelEnd = 0;
        for (int i = 0; i <= 60; i++)
        {
            to.y = plotBounds.y + plotBounds.height + 1;
            from.x = plotBounds.x + (plotBounds.width * i) / 60;
            to.x = from.x;
            double time = pixelToValue(from.x);
            String[] names = new String[1];
            String[] units = new String[1];
            if (i % 5 == 0)
            {
                from.y = (int)(plotBounds.y + plotBounds.height + 1 +
                                0.2 * tickSize);
                if (i % 10 == 0)
                {
                    // Clock time shows the three parts from GraphGroup.splitTime joined by colons
                    // without zero padding; date mode uses GraphGroup.formatTime, which also fills
                    // units; numbers use formatValue.
                    if (displayFormat.charAt(0) == 't')
                    {
                        int[] parts = GraphGroup.splitTime((long)time);
                        pathOne = parts[2] + ":" + parts[1] + ":" + parts[0];
                    }
                    else
                    {
                        if (displayFormat.charAt(0) == 'd')
                            pathOne = GraphGroup.formatTime(names, units, (long)time);
                        else
                            pathOne = formatValue(time);
                    }
                    double textWidth = g.getFontMetrics().stringWidth(pathOne);
                    double textHeight1 = g.getFontMetrics().getHeight();
                    int labelX;
                    // Skip labels that would overlap the previous one
                    if ((labelX = from.x - (int)(textWidth / 2.0)) >= lastLabelEnd + 4)
                    {
                        // A label is drawn only if it starts at least 4 pixels after the previous
                        // one ended; the rightmost label is pulled 2 pixels left, and date labels
                        // get their unit on a second line.
                        if (i == 60)
                            labelX -= 2;
                        g.setColor(Color.black);
                        g.drawString(pathOne, labelX, ((int)(from.y +
                                      textHeight1)));
                        lastLabelEnd = ((int)(labelX + textWidth));
                        if (displayFormat.charAt(0) == 'd')
                            g.drawString(units[0], labelX - 8, ((int)(from.y +
                                          textHeight1 + textHeight1)));
                    }
                    // Under the first label a caption names the axis unit, 'h:mm:ss' for clock
                    // time or the format string itself for numbers; it uses labelX even when the
                    // label itself was skipped.
                    if (i == 0 && displayFormat.charAt(0) != 'd')
                    {
                        if (displayFormat.charAt(0) == 't')
                            pathOne = "h:mm:ss";
                        else
                            pathOne = displayFormat;

                        g.drawString(pathOne, labelX, ((int)(from.y +
                                      textHeight1 * 2.0)));
                    }
                }
            }
            else
            {
                from.y = (int)(plotBounds.y + plotBounds.height + 1 +
                                0.1 * tickSize);
                to.y = plotBounds.y + plotBounds.height + 1;
            }
            g.setColor(darkGreen);
            g.drawLine(from.x, from.y, to.x, to.y);
        }

        // Each button shows its on or off image from the slot pairs set up in the constructor.
        if ((displayFormat.length() < 3) ||
            (displayFormat.charAt(2) != 'n'))
        {
            for (int i = 0; i < 6; i++)
            {
                int iconIdx;
                if (buttonStates[i] == 1)
                    iconIdx = iconIndexOn[i];
                else
                    iconIdx = iconIndexOff[i];

                buttonPoint.x = buttonBounds[i].x;
                buttonPoint.y = buttonBounds[i].y;
                g.drawImage(data.icons[iconIdx], buttonBounds[i].x, buttonBounds[i].y,
                             buttonBounds[i].width, buttonBounds[i].height,
                             canvas);
            }
        }
        // A cursor x of 0 means no tooltip; onMouseMove resets it.
        if (cursorPoint.x != 0)
            drawTooltip(g);

        rangeBottom = savedBottom;
        rangeTop = savedTop;
    }

    /**
     * Any mouse movement clears the tooltip: the cursor is reset to (0, 0) and, when the pointer
     * is over the plot, the last tooltip box plus a small margin is repainted, so the redraw has
     * no tooltip.
     */
    @Override
    public final void onMouseMove(IntPair pair)
    {
        Point point = new Point(pair.first, pair.second);
        cursorPoint = new Point(0, 0);
        if (plotBounds.contains(point.x, point.y))
            canvas.repaint(tooltipBounds.x - 2, tooltipBounds.y - 2,
                            tooltipBounds.width + 5, tooltipBounds.height + 5);
    }

    /**
     * A click toggles the toolbar button it hits, performs that button's action and repaints the
     * button; a click inside the plot sets the cursor and draws the tooltip straight onto the
     * canvas graphics.
     */
    @Override
    public final void onMouseDown(IntPair pair)
    {
        Point point = new Point(pair.first, pair.second);
        if ((displayFormat.length() < 3) ||
            (displayFormat.charAt(2) != 'n'))
        {
            for (int i = 0; i < 6; i++)
            {
                if (buttonBounds[i].contains(point.x, point.y))
                {
                    if (buttonStates[i] == 0)
                        buttonStates[i] = 1;
                    else
                        buttonStates[i] = 0;

                    switch (i)
                    {
                      default:
                        break;

                      // Help opens only when the button turns on.
                      case 3:
                        if (buttonStates[i] == 1)
                            MainMvConf.showHelp(FileUtil.resolvePath("@grp\\web\\grp.htm"));
                        break;

                      case 0:
                        repaintPlot();
                        break;

                      // The legend window is opened and closed here only when mode is 0; with
                      // another mode the constructor opened it, and the button only changes its
                      // image.
                      case 1:
                        if (mode == 0)
                            if (buttonStates[1] == 1)
                            {
                                settingsFrame =
                                        new LineValueWindow("LINES LEGEND", this);
                            }
                            else
                            {
                                if (settingsFrame != null)
                                {
                                    settingsFrame.hide();
                                    settingsFrame.dispose();
                                    settingsFrame = null;
                                }
                            }
                        break;

                      // Turning on opens the options dialog, and turning off closes the one opened
                      // before.
                      case 2:
                        if (buttonStates[2] == 1)
                            valueFrame = new GraphSettingsDialog("LINES OPTIONS", this);
                        else
                        {
                            valueFrame.hide();
                            valueFrame.dispose();
                            valueFrame = null;
                        }
                        break;

                      // Releasing the hold repaints the plot to show samples stored while
                      // addSample was not repainting.
                      case 4:
                        if (buttonStates[4] == 0)
                            repaintPlot();
                        break;

                      // The writer opens on switch-on only if none is open; if opening fails, the
                      // button stays on with saveWriter null, so addSample writes nothing.
                      case 5:
                        String fileName =
                         FileUtil.resolvePath(pathTwo, "txt", "@data");
                        if (buttonStates[i] == 0)
                        {
                            MainMvConf.showNotice("Stop Saving to File:", fileName);
                            if (saveWriter != null)
                            {
                                FileUtil.closeQuietly(saveWriter);
                                saveWriter = null;
                            }
                        }
                        else
                        {
                            if (saveWriter == null)
                            {
                                saveWriter =
                                 FileUtil.openWriter(pathTwo, "txt", "w", true, "@data");
                            }
                            if (saveWriter == null)
                            {
                                MainMvConf.alertWithTitle("Cannot open File:", fileName);
                            }
                            else
                            {
                                MainMvConf.showNotice("Start Saving to File:", fileName);
                            }
                        }
                        break;
                    }
                    canvas.repaint(buttonBounds[i].x, buttonBounds[i].y,
                                    buttonBounds[i].width, buttonBounds[i].height);
                }
            }
        }
        // drawTooltip paints at once; later paintContent calls draw it too while cursorPoint.x is
        // nonzero.
        if (plotBounds.contains(point.x, point.y))
        {
            cursorPoint.x = point.x;
            cursorPoint.y = point.y;
            drawTooltip(canvas.getGraphics());
        }
    }

    /**
     * Draws the major grid only: a horizontal line at every fifth y division (11 lines for 50
     * rows, 6 for 25) and a vertical line at every fifth of the 60 x divisions (13 lines),
     * matching the long ticks drawn by paintContent.
     */
    private void drawGrid(Graphics g, Color lineColor)
    {
        Point from = new Point(0, 0);
        Point to = new Point(0, 0);
        from.x = plotBounds.x;
        to.x = plotBounds.x + plotBounds.width;
        g.setColor(lineColor);
        for (int i = 0; i <= gridRows; i++)
            if (i % 5 == 0)
            {
                from.y = plotBounds.y + (plotBounds.height * i) / gridRows;
                to.y = from.y;
                g.drawLine(from.x, from.y, to.x, to.y);
            }

        from.y = plotBounds.y + plotBounds.height;
        to.y = plotBounds.y;
        for (int i = 0; i <= 60; i++)
            if (i % 5 == 0)
            {
                from.x = plotBounds.x + (plotBounds.width * i) / 60;
                to.x = from.x;
                g.drawLine(from.x, from.y, to.x, to.y);
            }
    }

    /**
     * Shows two lines above and left of the cursor: the x value in the axis format and the y value
     * found by inverting valueToPixelY. E.g. plot y 10, height 200, range 0..100: a cursor at y
     * 110 gives 100 - 100 * 100 / 200 = 50. The mode range override is applied only for this
     * calculation and undone right after.
     */
    private void drawTooltip(Graphics g)
    {
        g.setFont(new Font("Helvetica", 1, 11));
        String cursorText;
        if (displayFormat.charAt(0) == 't')
        {
            int[] parts = GraphGroup.splitTime((long)pixelToValue(cursorPoint.x));
            cursorText = "t=" + parts[2] + ":" + parts[1] + ":" + parts[0];
        }
        else
        {
            if (displayFormat.charAt(0) == 'd')
            {
                String[] names = new String[1];
                String[] units = new String[1];
                GraphGroup.formatTime(names, units,
                                             ((long)pixelToValue(cursorPoint.x)));
                cursorText = names[0] + "," + units[0];
            }
            else
                cursorText = formatValue(pixelToValue(cursorPoint.x));
        }
        int cursorY = cursorPoint.y;
        if (percentMode != 0)
        {
            rangeBottom = 0;
            rangeTop = 100;
        }
        if (relativeMode != 0)
        {
            rangeBottom = perSecBottom;
            rangeTop = perSecTop;
        }
        double yvalue = cursorY - plotBounds.y;
        double value = rangeTop - ((rangeTop - rangeBottom) * yvalue) / plotBounds.height;
        rangeBottom = savedBottom;
        rangeTop = savedTop;
        String valueText = formatValue(value);
        int textWidth = g.getFontMetrics().stringWidth(cursorText);
        int textHeight = g.getFontMetrics().getHeight();
        int valueWidth = g.getFontMetrics().stringWidth(valueText);
        if (textWidth < valueWidth)
            textWidth = valueWidth;

        // The box ends at the cursor, as wide as the wider line and two lines high.
        tooltipBounds.setBounds(cursorPoint.x - textWidth, cursorPoint.y - 2 * textHeight,
                                 textWidth, 2 * textHeight);
        g.setColor(Color.white);
        g.drawRect(tooltipBounds.x - 1, tooltipBounds.y - 1, tooltipBounds.width + 3,
                    tooltipBounds.height + 3);
        // The bevel rectangle is shifted back by the frame insets.
        drawBevel(g, new Rectangle(tooltipBounds.x - getInsets().left,
                                        tooltipBounds.y - getInsets().top,
                                        tooltipBounds.width,
                                        tooltipBounds.height));
        g.setColor(Color.black);
        g.drawString(cursorText, tooltipBounds.x, tooltipBounds.y + textHeight);
        g.drawString(valueText, tooltipBounds.x, tooltipBounds.y + 2 * textHeight + 1);
    }

    /**
     * Produces axis and tooltip text. Percent mode truncates to an integer. Otherwise magnitudes
     * of a million or more are scaled with ' M', a thousand or more with ' K', those above 10 go
     * through truncateToMillis, and 10 or less use Formatter with three decimals, giving '?' if
     * that throws. E.g. 2500 becomes truncateToMillis(2.5) followed by ' K'.
     */
    public final String formatValue(double value)
    {
        if (percentMode != 0)
            return (int)value + "";
        double n;
        String s;
        if ((n = Math.abs(value)) >= 1000000.0)
            s = truncateToMillis(value / 1000000.0) + " M";
        else if (n >= 1000.0)
            s = truncateToMillis(value / 1000.0) + " K";
        else if (n > 10.0)
            s = truncateToMillis(value) + "";
        else
            try
            {
               s = Formatter.format("%2.3Lf", new Double(value).doubleValue());
            }
            catch (Exception e)
            {
                s = "?";
            }
        return s;
    }

    /**
     * Moves to onto the rectangle border along the line from from, handling the right, left, top
     * and bottom edges in turn with integer arithmetic, each step starting from the previous
     * result. E.g. from (100, 50), to (300, 150) and a right edge at 200 give to = (200, 50 + 100
     * * 100 / 200) = (200, 100).
     */
    private static void clipSegment(Rectangle rect, Point from, Point to)
    {
        if (to.x > rect.x + rect.width)
        {
            to.y = from.y + ((to.y - from.y) *
                              (rect.x + rect.width - from.x)) /
                    (to.x - from.x);
            to.x = rect.x + rect.width;
        }
        if (to.x < rect.x)
        {
            to.y = from.y + ((to.y - from.y) * (from.x - rect.x)) /
                    (from.x - to.x);
            to.x = rect.x;
        }
        if (to.y < rect.y)
        {
            to.x = from.x + ((to.x - from.x) * (from.y - rect.y)) /
                    (from.y - to.y);
            to.y = rect.y;
        }
        if (to.y > rect.y + rect.height)
        {
            to.x = from.x + ((to.x - from.x) *
                              (rect.y + rect.height - from.y)) /
                    (to.y - from.y);
            to.y = rect.y + rect.height;
        }
    }
}
