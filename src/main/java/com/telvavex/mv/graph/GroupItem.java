/*
 * Holds one item's settings, all filled in by the constructor. Only owner is final; every other
 * field is public and can be changed after construction.
 */
package com.telvavex.mv.graph;

import com.telvavex.mv.gui.ControlKind;

public final class GroupItem
{
  public final ControlKind owner;
  public int sequence;
  /**
   * The constructor takes label after channelIndex, so its argument order differs from this field
   * order.
   */
  public String label;
  public int minValue;
  public int maxValue;
  public int sampleCount;
  public int channelIndex;

  // the last argument is accepted but not stored
  public GroupItem(ControlKind owner, int sequence, int minValue, int maxValue, int sampleCount, int channelIndex, String label, int reserved)
  {
    this.owner = owner;
    this.sequence = sequence;
    this.label = label;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.sampleCount = sampleCount;
    this.channelIndex = channelIndex;
  }
}
