/*
 * Draws a round dial gauge for one numeric reading, either an absolute value or a per-second rate
 * between successive samples, and widens its range as readings arrive. The constructor takes the
 * range, critical limit and display mode from a plot command. It then either becomes its own
 * window or attaches to a host component found by id. Each addSample moves the current sample into
 * the previous slot, may widen the range and call relayout, then repaints. Painting reads the
 * geometry that relayout derives from the canvas size, and draws the scale, labels, text boxes,
 * needle and an options icon; clicks on the icon open or close a SpdmOptionsDialog that edits the
 * same range fields.
 */
package com.telvavex.mv.graph;

import com.telvavex.mv.gui.ColorEntry;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.widgets.FrameListener;
import com.telvavex.mv.gui.widgets.StyledLabel;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

public final class SpdmGauge extends GraphFrame {

    /**
     * Latest sample and its timestamp; addSample moves them into previousValue and previousTime
     * before storing a new pair, so rate mode can take the difference.
     */
    private double value;
    private double time;
    private double previousValue;
    private double previousTime;
    /**
     * Angle per tick: the sweep split into 100 ticks, so each tick is 2.25 degrees of the
     * 225-degree sweep; tickStep spans five ticks.
     */
    private double angleStep;
    private double tickStep;
    private double sweepAngle;
    /**
     * Needle angle at which the scale turns red; relayout recomputes it from criticalLimit with
     * the same linear mapping computeNeedle applies to readings.
     */
    private double criticalAngle;
    /**
     * Dial geometry in pixels, set by relayout from the canvas width and read by the painting and
     * needle code.
     */
    private int radius;
    private int arcTop;
    private int centerX;
    private int centerY;
    private int hubRadius;
    private int needleLength;
    private int shadowOffset;
    /**
     * Lower-left and lower-right rim points, 45 degrees below horizontal; a chord joins them and
     * the name label is placed from minPoint.
     */
    private Point minPoint;
    private Point maxPoint;
    /**
     * 1 while the options dialog is open, else 0; the dialog's dispose resets it and paintContent
     * picks the icon from it.
     */
    int optionsOpen;
    /**
     * Options icon area in unshifted canvas coordinates, placed by relayout in the bottom-right
     * corner.
     */
    Rectangle optionsBounds;

    /**
     * Copies range and critical limit from the plot command and ends with rangeBottom no greater
     * than rangeTop.
     */
    public SpdmGauge(DialogFrame dialogFrame, GraphGroup g, String s, PlotCommand plotCommand) {
        super(dialogFrame, g);
        kind = "TSP";
        maxSpan = 0;
        value = 0.0;
        time = 0.0;
        previousValue = 0.0;
        previousTime = 0.0;
        rangeTop = plotCommand.value;
        rangeBottom = plotCommand.minimum;
        criticalLimit = plotCommand.maximum;
        if (rangeBottom > rangeTop) {
            double d = rangeBottom;
            rangeBottom = rangeTop;
            rangeTop = d;
        }
        pathTwo = plotCommand.label;
        title = plotCommand.title;
        name = plotCommand.name;
        // Sweep of 5π/4 radians, 225 degrees, spanning the whole scale from rangeBottom to
        // rangeTop.
        sweepAngle = 3.926990816875;
        angleStep = sweepAngle / 100.0;
        tickStep = angleStep * 5.0;
        double d1 = sweepAngle;
        double d2 = rangeBottom;
        double d3 = rangeTop;
        criticalAngle = (sweepAngle * criticalLimit) / rangeTop;
        percentMode = 0;
        relativeMode = 0;
        actualMode = 0;
        // Row selects the reading mode: 0 absolute, 1 per-second rate, 2 percent; any other value
        // falls back to absolute.
        switch (plotCommand.row) {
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
                break;
        }
        if (relativeMode != 0)
            name += "/sec";
        autoExpand = 1;
        autoRange = 1;
        showBaseline = 0;
        savedBottom = rangeBottom;
        savedTop = rangeTop;
        valueFrame = null;
        optionsOpen = 0;
        windowIndex = (int) plotCommand.index;
        // A gauge with no host window shows its own icon; icons 3 and 4 are the closed and open
        // states of the options button drawn by paintContent.
        if (plotCommand.windowId == 0) {
            data.loadIcon("BMP_BTSPDM", 0);
            setIconImage(data.icons[0]);
        }
        data.loadIcon("BMP_OP0", 3);
        data.loadIcon("BMP_OP1", 4);
        // The polling interval comes from data.scratch, which the options dialog also updates.
        pollInterval = data.scratch;
        windowId = plotCommand.windowId;
        mode = plotCommand.slot;
        // With no host, the gauge is its own canvas in a separate window and returns before the
        // embedded setup below.
        if (windowId == 0) {
            canvas = this;
            setTitle(title);
            showAtTopRight();
            return;
        }
        // Embedded: zero insets let relayout use the full host size, and the host gets a
        // back-reference to this gauge if it is one of the two handled widget types.
        frameInsets = new Insets(0, 0, 0, 0);
        canvas = app.ctrl.view.findComponent(windowId);
        if (canvas instanceof StyledLabel)
            ((StyledLabel) canvas).host = this;
        else if (canvas instanceof FrameListener)
            ((FrameListener) canvas).descr = this;
        relayout();
        canvas.repaint();
    }

    @Override
    public final synchronized void dispose() {
        // Clears this gauge's slot in data.speedDialogs before the frame itself is released.
        data.speedDialogs[windowIndex] = null;
        super.dispose();
    }

    /**
     * Fills outline with four corners of the needle: two hub points at 22.5 degrees either side of
     * the angle, and two tip points half a needle width either side of the tip. The shadow points
     * are the same corners shifted by shadowOffset on both axes.
     */
    private void computeNeedle(double value, Point[] outline, Point[] shadow) {
        double halfWidth = (double) radius * 0.015;
        // Maps the value linearly onto the sweep: with range 0..100 a value of 50 gives 112.5
        // degrees, just past the top; values outside the range are not clamped, so the needle can
        // swing past either end.
        double scaled = (value - rangeBottom) * sweepAngle;
        double angle = scaled / (rangeTop - rangeBottom);
        // Angle 0 points left of the hub and larger angles turn clockwise on screen, because both
        // terms are subtracted and screen y grows downward.
        Point tip = new Point(
                (int) ((double) centerX - (double) needleLength * Math.cos(angle)),
                (int) ((double) centerY - (double) needleLength * Math.sin(angle)));
        outline[0] = new Point(
                (int) ((double) centerX - (double) hubRadius * Math.cos(angle - 0.3926990816875)),
                (int) ((double) centerY - (double) hubRadius * Math.sin(angle - 0.3926990816875)));
        // Perpendicular to the needle direction, so the two tip corners sit half a width apart
        // across it.
        double normal = 1.57079632675 - angle;
        outline[1] = new Point(
                (int) ((double) tip.x - halfWidth * Math.cos(normal)),
                (int) ((double) tip.y + halfWidth * Math.sin(normal)));
        outline[2] = new Point(
                (int) ((double) tip.x + halfWidth * Math.cos(normal)),
                (int) ((double) tip.y - halfWidth * Math.sin(normal)));
        outline[3] = new Point(
                (int) ((double) centerX - (double) hubRadius * Math.cos(angle + 0.3926990816875)),
                (int) ((double) centerY - (double) hubRadius * Math.sin(angle + 0.3926990816875)));
        for (int i = 0; i < 4; i++) {
            shadow[i] = new Point(outline[i].x + shadowOffset, outline[i].y + shadowOffset);
        }
    }

    /**
     * Records one sample; maxSpan counts samples received, and that count decides when a reading
     * exists.
     */
    public final void addSample(double sampleValue, double sampleTime) {
        Point[] outline = new Point[4];
        Point[] shadow = new Point[4];
        maxSpan++;
        previousValue = value;
        previousTime = time;
        value = sampleValue;
        time = sampleTime;
        // a rate can only be shown once two samples are known
        if (maxSpan != 0 && relativeMode == 0 || maxSpan >= 2 && relativeMode != 0) {
            double reading;
            // Rate is the value change over the time change; equal timestamps give an infinite or
            // NaN reading.
            if (relativeMode != 0)
                reading = (value - previousValue) / (time - previousTime);
            else
                reading = value;
            SpdmGauge g = this;
            double current = reading;
            // Infinite readings leave the range alone; a NaN fails every comparison below, so it
            // does too.
            if (autoRange != 0 && !Double.isInfinite(current)) {
                boolean rescaled = false;
                // Above the top: the new top sits a tenth of the old span above the reading and
                // criticalLimit moves a twentieth of the new span below it, e.g. range 0..100 and
                // reading 150 give top 160 and critical 152.
                if (current > rangeTop) {
                    rangeTop = current + (rangeTop - rangeBottom) / 10.0;
                    criticalLimit = rangeTop - (rangeTop - rangeBottom) / 20.0;
                    rescaled = true;
                }
                // Below the bottom: the new bottom sits a tenth of the current span, including any
                // new top, under the reading.
                if (current < rangeBottom) {
                    rangeBottom = current - (rangeTop - rangeBottom) / 10.0;
                    rescaled = true;
                }
                // relayout recomputes criticalAngle for the widened range.
                if (rescaled)
                    g.relayout();
                boolean wasRescaled = rescaled;
            }
            g.computeNeedle(reading, outline, shadow);
        }

        // Repaint happens on every sample; paintContent recomputes the reading from the stored
        // samples.
        canvas.repaint();
    }

    @Override
    public final void relayout() {
        // Drawing size is the canvas minus this frame's insets, which the constructor zeroes for
        // embedded gauges.
        Dimension dimension = canvas.getSize();
        Insets insets = getInsets();
        width = dimension.width - insets.left - insets.right;
        height = dimension.height - insets.top - insets.bottom;
        // Radius is 48% of the width and the circle's box starts at arcTop on both axes, so the
        // hub sits at (width/2, width/2); width 400 gives radius 192, arcTop 8, hub radius 19,
        // needle 168, shadow offset 4 and rim points (64, 335) and (335, 335).
        radius = (int) ((double) width * 0.48);
        arcTop = width / 2 - radius;
        centerX = width / 2;
        centerY = arcTop + radius;
        minPoint = new Point(
                (int) ((double) centerX - (double) radius * Math.cos(0.785398163375)),
                (int) ((double) centerY + (double) radius * Math.sin(0.785398163375)));
        maxPoint = new Point(
                (int) ((double) centerX + (double) radius * Math.cos(0.785398163375)),
                minPoint.y);
        hubRadius = (int) (0.1 * (double) radius);
        needleLength = (int) ((double) radius * 0.875);
        shadowOffset = (int) ((double) radius * 0.025);
        // Icon is a tenth of the width wide and a fifteenth high, inset width/90 from the
        // bottom-right; width 400 puts it at x 356, 40 by 26.
        optionsBounds = new Rectangle(
                width - width / 90 - width / 10,
                height - width / 90 - width / 15,
                width / 10,
                width / 15);
        // Critical limit as a share of the range times the sweep: range 0..100 with critical 80
        // gives 180 degrees.
        criticalAngle = ((criticalLimit - rangeBottom) * sweepAngle) / (rangeTop - rangeBottom);
    }

    /**
     * Scales large magnitudes to a K or M suffix before truncateToMillis, so 2500 becomes 2.5 with
     * K and -3000000 becomes -3.0 with M; magnitudes under 1000 pass through unscaled.
     */
    private String formatValue(double d) {
        double magnitude = Math.abs(d);
        String formatted;
        if (magnitude >= 1000000.0)
            formatted = String.valueOf(truncateToMillis(d / 1000000.0)) + "M";
        else if (magnitude >= 1000.0)
            formatted = String.valueOf(truncateToMillis(d / 1000.0)) + "K";
        else if (magnitude > 10.0)
            formatted = String.valueOf(truncateToMillis(d));
        else
            formatted = String.valueOf(truncateToMillis(d));
        return formatted;
    }

    @Override
    public final void paint(Graphics g) {
        // Standalone painting fills the whole frame with the gradient, then draws the dial over
        // it.
        Rectangle rectangle = getBounds();
        MainMvConf.fillGradient((Graphics2D) g, ColorEntry.lightGray, 0, 0, rectangle.width, rectangle.height);
        paintContent(g);
    }

    @Override
    public final void paintContent(Graphics g) {
        // Below 300 pixels wide the scale drops minor ticks and some labels.
        boolean compact;
        if (width < 300)
            compact = true;
        else
            compact = false;
        Rectangle rectangle = new Rectangle(0, 0, width, height);
        // Embedded gauges paint their own background and black border inside the host, shifted by
        // offsetX and offsetY like every coordinate drawn here.
        if (windowId != 0) {
            g.setColor(ColorEntry.lightGray);
            MainMvConf.fillGradient(
                    (Graphics2D) g,
                    ColorEntry.lightGray,
                    offsetX(rectangle.x),
                    offsetY(rectangle.y),
                    rectangle.width,
                    rectangle.height);
            g.setColor(Color.black);
            g.drawRect(offsetX(rectangle.x), offsetY(rectangle.y), rectangle.width - 1, rectangle.height - 1);
            g.setColor(ColorEntry.lightGray);
        }
        // Used below only as the scratch position of each scale label.
        Point point = new Point(
                (int) (centerX + (double) radius * Math.sin(0.785398163375)),
                (int) (centerY - (double) radius * Math.cos(0.785398163375)));
        int diameter = 2 * radius;
        g.setColor(Color.darkGray);
        // Rim in AWT arc degrees, counterclockwise from three o'clock: dark from 0 to 225, white
        // from -45 to 45, then a chord joins the two lower rim points.
        g.drawArc(offsetX(arcTop), offsetY(arcTop), diameter, diameter, 0, 225);
        g.setColor(Color.white);
        g.drawArc(offsetX(arcTop), offsetY(arcTop), diameter, diameter, -45, 90);
        g.drawLine(offsetX(maxPoint.x), offsetY(maxPoint.y), offsetX(minPoint.x), offsetY(minPoint.y));
        // 101 tick positions: ticks 1 to 4 are skipped and compact mode keeps only every fifth;
        // tick 0 and ticks at or past criticalAngle are red, the rest green.
        for (int k = 0; k <= 100; k++) {
            if (k > 0 && k < 5 || k % 5 != 0 && compact)
                continue;
            double angle = (double) k * angleStep;
            boolean critical;
            if (k == 0 || angle >= criticalAngle)
                critical = true;
            else
                critical = false;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            Point outerPoint = new Point(
                    (int) ((double) centerX - 0.95 * (double) radius * cos),
                    (int) ((double) centerY - 0.95 * (double) radius * sin));
            Color color = new Color(0, 128, 0);
            Point innerPoint;
            // Major ticks run from 80% to 95% of the radius, minor ones from 82%.
            if (k % 5 == 0) {
                innerPoint = new Point(
                        (int) ((double) centerX - 0.8 * (double) radius * cos),
                        (int) ((double) centerY - 0.8 * (double) radius * sin));
                if (critical)
                    g.setColor(Color.red);
                else
                    g.setColor(color);
                // major ticks are drawn three lines wide
                double angleAfter = angleStep * ((double) k + 0.1);
                double cosAfter = Math.cos(angleAfter);
                double sinAfter = Math.sin(angleAfter);
                Point outerAfter = new Point(
                        (int) ((double) centerX - 0.95 * (double) radius * cosAfter),
                        (int) ((double) centerY - 0.95 * (double) radius * sinAfter));
                double angleBefore = angleStep * ((double) k - 0.1);
                double cosBefore = Math.cos(angleBefore);
                double sinBefore = Math.sin(angleBefore);
                Point outerBefore = new Point(
                        (int) ((double) centerX - 0.95 * (double) radius * cosBefore),
                        (int) ((double) centerY - 0.95 * (double) radius * sinBefore));
                Point innerBefore = new Point(
                        (int) ((double) centerX - 0.8 * (double) radius * cosBefore),
                        (int) ((double) centerY - 0.8 * (double) radius * sinBefore));
                Point innerAfter = new Point(
                        (int) ((double) centerX - 0.8 * (double) radius * cosAfter),
                        (int) ((double) centerY - 0.8 * (double) radius * sinAfter));
                // The two extra lines lie a tenth of a tick before and after; the centre line is
                // drawn after the branch.
                g.drawLine(offsetX(innerBefore.x), offsetY(innerBefore.y), offsetX(outerBefore.x), offsetY(outerBefore.y));
                g.drawLine(offsetX(innerAfter.x), offsetY(innerAfter.y), offsetX(outerAfter.x), offsetY(outerAfter.y));
            } else {
                innerPoint = new Point(
                        (int) ((double) centerX - 0.82 * (double) radius * cos),
                        (int) ((double) centerY - 0.82 * (double) radius * sin));
                if (critical)
                    g.setColor(Color.red);
                else
                    g.setColor(color);
            }
            g.drawLine(offsetX(innerPoint.x), offsetY(innerPoint.y), offsetX(outerPoint.x), offsetY(outerPoint.y));
        }

        // Scale labels use a font 8% of the radius high.
        int fontSize = (int) ((double) radius * 0.1 * 0.8);
        g.setFont(new Font("Helvetica", 1, fontSize));
        FontMetrics fontmetrics = g.getFontMetrics();
        fontmetrics.charWidth('a');
        int lineHeight = fontmetrics.getHeight() + 0;
        g.setColor(Color.black);
        int labelInset = (int) ((double) radius * 0.02);
        // Eleven label positions, one every ten ticks or 22.5 degrees, with step 4 straight up;
        // steps 3 and 5 are always skipped and compact mode also drops 1, 7 and 9.
        for (int step = 0; step <= 10; step++) {
            if (step == 3 || step == 5 || compact && (step == 1 || step == 7 || step == 9))
                continue;
            double labelAngle = (double) step * tickStep * 2.0;
            point.x = (int) ((double) centerX - ((double) radius * 0.8 - (double) labelInset) * Math.cos(labelAngle));
            point.y = (int) ((double) centerY - ((double) radius * 0.8 - (double) labelInset) * Math.sin(labelAngle));
            // Label value is rangeBottom plus step tenths of the span: range 0..200 at step 2
            // gives 40.
            double span = (double) (step * 2) * (rangeTop - rangeBottom);
            double offset = span / 20.0;
            pathOne = formatValue(rangeBottom + offset);
            int labelWidth = fontmetrics.stringWidth(pathOne) + 0;
            // Labels left of the top get a box from the point to the right edge, those right of it
            // a box from the left edge to the point, and step 4 a box centred on it; steps 0 and 8
            // to 10 are centred vertically on the point.
            switch (step) {
                default:
                    break;

                case 4:
                    rectangle = new Rectangle(
                            point.x - labelWidth,
                            point.y,
                            labelWidth << 1,
                            lineHeight);
                    break;

                case 0:
                    rectangle = new Rectangle(
                            point.x,
                            point.y - lineHeight / 2,
                            width - point.x, lineHeight);
                    break;

                case 1:
                case 2:
                case 3:
                    rectangle = new Rectangle(
                            point.x,
                            point.y,
                            width - point.x, lineHeight);
                    break;

                case 5:
                case 6:
                case 7:
                    rectangle = new Rectangle(
                            0,
                            point.y,
                            point.x, lineHeight);
                    break;

                case 8:
                case 9:
                case 10:
                    rectangle = new Rectangle(
                            0,
                            point.y - lineHeight / 2,
                            point.x, lineHeight);
                    break;
            }
            int alignment;
            // Alignment passed to drawAlignedText is -1 before vertical, 0 exactly vertical, 1
            // beyond.
            if (labelAngle < 1.57079632675)
                alignment = -1;
            else if (labelAngle == 1.57079632675)
                alignment = 0;
            else
                alignment = 1;
            drawAlignedText(g, rectangle, pathOne, alignment);
        }

        fontSize = (int) ((double) radius * 0.1 * 0.8);
        g.setFont(new Font("Helvetica", 1, fontSize));
        fontmetrics = g.getFontMetrics();
        lineHeight = fontmetrics.getHeight() + 0;
        int padX = (int) ((double) radius * 0.02);
        int padY = (int) ((double) radius * 0.02);
        double reading = 0.0;
        // Box 1 above the hub shows pathTwo; box 2 below it shows the reading.
        for (int box = 1; box <= 2; box++) {
            String text;
            if (box == 1)
                text = pathTwo;
            else
                text = title;
            // the value box is sized for a fixed-width placeholder
            if (box == 2)
                text = "AAAAAAAAAAAA";
            int textWidth = fontmetrics.stringWidth(text) + 0;
            int bottom;
            int top;
            if (box == 1) {
                // Box 1's bottom is 20% of the radius above the hub and box 2's top 15% below,
                // each one text line plus padding tall.
                bottom = (int) ((double) centerY - 0.2 * (double) radius);
                top = bottom - lineHeight - 2 * padY;
            } else {
                top = (int) ((double) centerY + 0.15 * (double) radius);
                bottom = top + lineHeight + 2 * padY;
            }
            int left = centerX - textWidth / 2 - padX;
            int boxWidth = (centerX + textWidth / 2 + padX) - left;
            int boxHeight = bottom - top;
            rectangle = new Rectangle(left, top, boxWidth, boxHeight);
            drawBevel(g, rectangle);
            if (box == 2) {
                // Same sample-count rule as addSample; until it holds the box reads Waiting... and
                // reading stays 0.
                if (maxSpan != 0 && relativeMode == 0 || maxSpan >= 2 && relativeMode != 0) {
                    if (relativeMode != 0)
                        reading = (value - previousValue) / (time - previousTime);
                    else
                        reading = value;
                    pathOne = formatValue(reading);
                } else {
                    pathOne = "Waiting...";
                }
                new Rectangle(rectangle.x + 1, rectangle.y + 1, rectangle.width - 2, rectangle.height - 2);
                text = pathOne;
            }
            g.setColor(Color.black);
            drawAlignedText(g, rectangle, text, 0);
        }


        // Needle and shadow are drawn before the black hub so the hub covers the needle's base.
        drawNeedle(g, reading);
        g.setColor(Color.black);
        g.drawOval(offsetX(centerX - hubRadius), offsetY(centerY - hubRadius), 2 * hubRadius, 2 * hubRadius);
        g.fillOval(offsetX(centerX - hubRadius), offsetY(centerY - hubRadius), 2 * hubRadius, 2 * hubRadius);
        // Icon 4 while the options dialog is open, icon 3 otherwise.
        int iconindex;
        if (optionsOpen == 1) {
            iconindex = 4;
        } else {
            iconindex = 3;
        }
        g.drawImage(data.icons[iconindex], offsetX(optionsBounds.x), offsetY(optionsBounds.y), optionsBounds.width, optionsBounds.height, canvas);
        return;

    }

    /**
     * Draws the gauge name near the lower-left rim point, then the needle's shadow, the shadow hub
     * and the orange needle in that order so the needle lies on top.
     */
    private void drawNeedle(Graphics graphics, double value) {
        Point[] outline = new Point[4];
        Point[] shadow = new Point[4];
        int[] xpoints = new int[4];
        int[] ypoints = new int[4];
        // Name font is 10.4% of the radius, larger than the scale labels.
        int fontSize = (int) ((double) radius * 0.13 * 0.8);
        graphics.setFont(new Font("Helvetica", 1, fontSize));
        FontMetrics fontmetrics = graphics.getFontMetrics();
        int height = fontmetrics.getHeight() + 0;
        // Name baseline sits 15% of the radius above minPoint.
        int labelTop = (int) ((double) minPoint.y - (double) height - 0.15 * (double) radius);
        int x = minPoint.x;
        graphics.drawString(name, offsetX(x), offsetY(labelTop + height));
        // computeNeedle fills outline only here; the block below reads it under the identical
        // condition, so the two conditions must stay in step or outline entries stay null.
        if (maxSpan != 0 && relativeMode == 0 ||
                maxSpan >= 2 && relativeMode != 0) {
            computeNeedle(value, outline, shadow);
            for (int i = 0; i < 4; i++) {
                xpoints[i] = offsetX(shadow[i].x);
                ypoints[i] = offsetY(shadow[i].y);
            }

            Polygon polygon = new Polygon(xpoints, ypoints, 4);
            graphics.setColor(Color.darkGray);
            graphics.drawPolygon(polygon);
            graphics.fillPolygon(polygon);
        }

        graphics.setColor(Color.gray);
        graphics.drawOval(
                offsetX(centerX - hubRadius + shadowOffset),
                offsetY(centerY - hubRadius + shadowOffset),
                2 * hubRadius,
                2 * hubRadius
        );
        graphics.fillOval(
                offsetX(centerX - hubRadius + shadowOffset),
                offsetY(centerY - hubRadius + shadowOffset),
                2 * hubRadius,
                2 * hubRadius
        );

        if (maxSpan != 0 && relativeMode == 0 ||
                maxSpan >= 2 && relativeMode != 0) {
            for (int i = 0; i < 4; i++) {
                xpoints[i] = offsetX(outline[i].x);
                ypoints[i] = offsetY(outline[i].y);
            }

            Polygon polygon = new Polygon(xpoints, ypoints, 4);
            graphics.setColor(new Color(255, 128, 0));
            graphics.drawPolygon(polygon);
            graphics.fillPolygon(polygon);
        }
    }

    /**
     * Pointer movement has no effect; only clicks on the options icon do.
     */
    @Override
    public final void onMouseMove(IntPair intpair) {
    }

    @Override
    public final void onMouseDown(IntPair intpair) {
        // Hit-tests the icon in the same shifted coordinates it was drawn in.
        Point point1 = new Point(intpair.first, intpair.second);
        Rectangle rectangle = new Rectangle(
                offsetX(optionsBounds.x),
                offsetY(optionsBounds.y),
                optionsBounds.width,
                optionsBounds.height
        );
        // Each click toggles: opening creates the options dialog and repaints only the icon area,
        // closing hides and disposes it.
        if (rectangle.contains(point1.x, point1.y)) {
            if (optionsOpen == 0)
                optionsOpen = 1;
            else
                optionsOpen = 0;
            if (optionsOpen == 1) {
                valueFrame = new SpdmOptionsDialog("SPDM Options", this);
                canvas.repaint(
                        offsetX(optionsBounds.x),
                        offsetY(optionsBounds.y),
                        optionsBounds.width,
                        optionsBounds.height
                );
            } else {
                valueFrame.hide();
                valueFrame.dispose();
                valueFrame = null;
            }
        }
    }
}
