/*
 * Immutable set of arguments for one graph command; the two short constructors both call the full
 * one. GraphGroup reads index as a slot or series number, windowId to match a window, and label
 * and seriesValue for a series.
 */
package com.telvavex.mv.graph;

public final class PlotCommand
{
  public final String   label;
  public final String   title;
  public final String   name;

  public final double   value;
  public final double   minimum;
  public final double   maximum;
  public final String   unit;

  public final double   offset;
  public final double   scale;

  public final int      row;
  public final int      windowId;
  public final int      slot;
  public final long     index;
  public final int      seriesValue;

  /**
   * Carries only an index; seriesValue ends up -1 and every other field is empty or zero.
   */
  public PlotCommand(long index, int mask)
  {
    this(null, null, null, 0, 0, 0, null, 0, 0, 0, 0, 0, 0, index, (-1));
  }

  public PlotCommand(String label, int windowId, int slot, long index, int value)
  {
    this(label, null, null, 0, 0, 0, null, 0, 0, 0, 0, windowId, slot, index, value);
  }

  public PlotCommand
      (String label, String title, String title1, double value, double minimum, double maximum,
       String title2, double offset, double scale, int row, int dummy, int windowId, int slot,
       long index, int seriesValue)
  {
    this.label = label;
    this.title = title;
    this.name = title1;
    this.value = value;
    this.minimum = minimum;
    this.maximum = maximum;
    this.unit = title2;
    this.offset = offset;
    this.scale = scale;
    this.row = row;
    this.windowId = windowId;
    this.slot = slot;
    this.index = index;
    // Values of 0 or less become -1, so the stored value is never 0, which GraphGroup treats as a
    // disabled series.
    this.seriesValue = seriesValue <= 0 ? (-1) : seriesValue;
  }
}
