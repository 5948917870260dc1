/*
 * A layout manager that places no children and instead sizes a BaseFrame to its content width and
 * height plus the frame's insets. Preferred and minimum sizes report the same figure, and
 * layoutContainer applies it with setSize.
 */
package com.telvavex.mv.graph;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

// Layout manager for mini graph window
final class BaseLayout implements LayoutManager {
  BaseLayout() {}

  @Override
  public final void addLayoutComponent(String name, Component comp) {}

  @Override
  public final void removeLayoutComponent(Component comp) {}

  @Override
  public final Dimension preferredLayoutSize(Container target) {
    Insets insets;
    // The cast throws ClassCastException for any container that is not a BaseFrame.
    BaseFrame graph_frame = (BaseFrame) target;
    insets = graph_frame.getInsets();
    return new Dimension(
                graph_frame.contentWidth + insets.left + insets.right,
                graph_frame.contentHeight + insets.top + insets.bottom);
  }

  @Override
  public final Dimension minimumLayoutSize(Container target) {
    Insets insets;
    BaseFrame graph_frame = (BaseFrame) target;
    insets = graph_frame.getInsets();
    return new Dimension(
                graph_frame.contentWidth + insets.left + insets.right,
                graph_frame.contentHeight + insets.top + insets.bottom);
  }

  @Override
  public final void layoutContainer(Container target) {
    Insets insets;
    BaseFrame graph_frame;
    if ((graph_frame = (BaseFrame) target) == null) return;
    // Returns early when insets are null, which can happen in nonzero mode before fallbackInsets
    // is set.
    if ((insets = graph_frame.getInsets()) == null) return;
    // For example, contentWidth 245 with left and right insets of 4 gives a width of 253.
    graph_frame.setSize(
                graph_frame.contentWidth + insets.left + insets.right,
                graph_frame.contentHeight + insets.top + insets.bottom);
  }

}
