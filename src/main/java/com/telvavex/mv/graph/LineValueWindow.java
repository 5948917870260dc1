/*
 * For each enabled series of the owning LineGraph, shows its name in its color with the sample
 * values at the selected index, plus one shared title for time and date formats. In mode 0 it is a
 * visible standalone window. Otherwise it paints into a view component found by mode and uses zero
 * insets. updateLayout sizes the content from the series count and format, then resets the index
 * to maxSpan-1, and setIndex repaints the host.
 */
package com.telvavex.mv.graph;

import com.telvavex.mv.gui.ColorEntry;
import com.telvavex.mv.gui.widgets.FrameListener;
import com.telvavex.mv.gui.widgets.StyledLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

public final class LineValueWindow extends BaseFrame {
  public LineValueWindow(String title, GraphFrame owner) {
    super(title, owner);
    LineGraph lineGraph = (LineGraph) this.owner;
    lineSpacing = lineGraph.seriesCount-1 +1;
    index = lineGraph.maxSpan-1;
    if (lineGraph.mode == 0) {
      lineGraph.content = this;
      setTitle(title);
      Rectangle rect = this.owner.canvas.getBounds();
      setLocation(rect.x, rect.y);
      setVisible(true);
    } else {
      // Zero insets must exist before updateLayout runs, since getInsets returns this field when
      // mode is nonzero.
      fallbackInsets = new Insets(0, 0, 0, 0);
      lineGraph.content = lineGraph.app.ctrl.view.findComponent(lineGraph.mode);
      if (lineGraph.content instanceof StyledLabel) {
        ((StyledLabel) lineGraph.content).host = this;
      } else if (lineGraph.content instanceof FrameListener) {
        ((FrameListener) lineGraph.content).descr = this;
      }
    }
    updateLayout();
  }
  @Override
  public final synchronized void dispose() {
    if (this.owner != null) {
      LineGraph lg;
      (lg = (LineGraph) this.owner).buttonStates[1] = 0;
      lg.settingsFrame = null;
      lg.canvas.repaint(
          lg.buttonBounds[1].x
          ,(lg.buttonBounds[1].y)
          ,lg.buttonBounds[1].width
          ,lg.buttonBounds[1].height);
    }
    super.dispose();
  }
  @Override
  public final void setIndex(int toIndex) {
    LineGraph lineGraph = (LineGraph) this.owner;
    lineSpacing = lineGraph.seriesCount;
    index = toIndex;
    // Repaints the host content, which is this frame in mode 0 and the embedded component
    // otherwise.
    lineGraph.content.repaint();
  }
  @Override
  public final void updateLayout() {
    LineGraph lineGraph = (LineGraph) this.owner;
    lineSpacing = lineGraph.seriesCount;
    valueWidth = 72;
    if (lineGraph.displayFormat.charAt(0) == 't' || lineGraph.displayFormat.charAt(0) == 'd') {
      // Time and date formats draw one line per series; other formats draw two lines, the value
      // and then the delta.
      rowHeight = 13;
    } else {
      rowHeight = 26;
    }
    // For example, 3 series with rowHeight 26 gives 10+4+41+30*3-26 = 119.
    contentHeight = 10 + 4 + 41 + (rowHeight+4)*(lineSpacing) - rowHeight;
    if (owner.mode == 0) doLayout();
    setIndex(owner.maxSpan-1);
  }
  @Override
  public final void paint(Graphics g) {
    paintContent(g);
  }
  @Override
  public final void paintContent(Graphics g) {
    Color[] colors;
    int y0;
    int y1;
    int height;
    int width;
    LineGraph lineGraph = (LineGraph) this.owner;
    String title = null;
    String value = "AAA";
    String delta = null;
    int y;
    Rectangle rect = new Rectangle(0, 0, 0, 0);
    y = offsetY(10);
    y1 = rowHeight;
    width = valueWidth;
    // 48 slots, one for each possible series; the color indexes from the graph are looked up in
    // this table.
    colors = new Color[48];
    colors[0] = Color.red;
    colors[1] = Color.blue;
    colors[2] = Color.darkGray;
    colors[3] = Color.white;
    colors[4] = Color.green;
    colors[5] = Color.yellow;
    colors[6] = new Color(0, 128, 0);
    colors[7] = Color.magenta;
    colors[8] = Color.cyan;
    // the nine base colors repeat for the remaining series
    for (int i = 9; i < 48; i++)
      colors[i] = colors[i-9];
    Dimension size;
    // Fills the host's area minus insets, using the host's size because in nonzero mode the host
    // is another component.
    int fillWidth = (size = this.owner.content.getSize()).width - getInsets().left - getInsets().right;
    int fillHeight = size.height - getInsets().top - getInsets().bottom;
    g.setColor(ColorEntry.lightGray);
    g.fillRect(offsetX(0), offsetY(0), fillWidth, fillHeight);
    g.setFont(font);
    rect.x = offsetX(fillWidth / 2 + 35);
    rect.width = width;
    height = g.getFontMetrics(font).getHeight();
    int titleIsBlack = 0;
    for (int i = 0; i < 48; i++) {
      double v, d;
      if (lineGraph.seriesEnabled[i] == 0) continue;
      if (lineGraph.displayFormat.charAt(0) == 't') {
        // Time and date titles come from the first enabled series only; titleIsBlack then stops
        // the title from being rebuilt or redrawn.
        if (titleIsBlack == 0) {
          int[] time;
          long t = 0;
          // Column 1 holds the sample's X coordinate, which is the time for these formats; an
          // index below 0 yields time 0.
          if (index >= 0) t = (long) lineGraph.samples[i][index][1];
          time = GraphGroup.splitTime(t);
          if (lineGraph.relativeMode == 0) {
            title = "t=" + time[2] + ":" + time[1] + ":" + time[0];
          } else {
            title = "t=" + time[2] + ":" + time[1] + ":" + time[0] + " /per sec";
          }
        }
      } else {
        if (lineGraph.displayFormat.charAt(0) == 'd') {
          if (titleIsBlack == 0) {
            String[] ditem = new String[1];
            String[] mitem = new String[1];
            long t = 0;
            if (index >= 0) t = (long) lineGraph.samples[i][index][1];
            GraphGroup.formatTime(ditem, mitem, t);
            title = ditem[0] + "," + mitem[0];
          }
        } else {
          v = 0;
          if (index >= 0) v = lineGraph.samples[i][index][1];
          value = lineGraph.formatValue(v);
        }
      }
      if (lineGraph.relativeMode != 0) {
        // The rate is the change in column 0 over the change in column 1 between consecutive
        // samples, for example (500-200)/(40-10) = 10. With fewer than three samples it shows
        // "waiting...".
        if (index > 1) {
          v = (d = lineGraph.samples[i][index][0] - lineGraph.samples[i][index - 1][0]) /
              (d = lineGraph.samples[i][index][1] - lineGraph.samples[i][index - 1][1]);
          delta = lineGraph.formatValue(v);
        } else delta = "waiting...";
      } else {
        if (index > 0)
          delta = lineGraph.formatValue(lineGraph.samples[i][index][0]);
        else delta = "waiting...";
      }
      // Each row starts 4 pixels below the previous one and is rowHeight tall, so y advances by
      // rowHeight+4 for each enabled series.
      rect.y = y + 4;
      rect.height = y1;
      y = rect.y + rect.height;
      // Insets are subtracted here because drawBorder adds them back through offsetX and offsetY.
      drawBorder(g, new Rectangle(rect.x - 1 - getInsets().left, rect.y + 2 - getInsets().top, rect.width, rect.height));
      y0 = rect.y;
      if (lineGraph.displayFormat.charAt(0) == 't' || lineGraph.displayFormat.charAt(0) == 'd') {
        if (titleIsBlack == 0) {
          g.setColor(Color.black);
          titleIsBlack = 1;
          g.drawString(title, offsetX(2), offsetY(2) + height);
        }
      } else {
        g.setColor(Color.black);
        g.drawString(value, rect.x, y0 + height);
        y0 += height;
        y0 += 1;
      }
      g.setColor(Color.black);
      g.drawString(delta, rect.x + 1, y0 + height);
      String val = lineGraph.seriesNames[i];
      // A seriesEnabled value of -1 takes the color from seriesColorIndex; a positive value n
      // picks colors[n-1].
      if (lineGraph.seriesEnabled[i] == -1) {
        g.setColor(colors[lineGraph.seriesColorIndex[i]]);
      } else {
        g.setColor(colors[lineGraph.seriesEnabled[i]-1]);
      }
      g.drawString(val, offsetX(2), y0 + height);
    }
  }
}
