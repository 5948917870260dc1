/*
 * A plain mutable pair of public int fields.
 */
package com.telvavex.mv.graph;

public final class IntPair {
  public int first;
  public int second;
  public IntPair(int two_packets, int combined) {
    first = two_packets;
    second = combined;
  }
}
