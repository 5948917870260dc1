package com.telvavex.mv.graph;

/**
 * One drawn line of a LineGraph; the graph compares new segments against the drawn ones to shift
 * coinciding lines.
 */
public final class LineSegment {
  public int x1;
  public int y1;
  public int x2;
  public int y2;
  public LineSegment(int x1, int y1, int x2, int y2) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }
}
