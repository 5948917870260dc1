/*
 * Holds an integer id and a label, both set by the package-private constructor.
 */
package com.telvavex.mv.gui;

public final class LabelItem{

  int id;
  String label;

  LabelItem(int id, String label) {
    this.id = id;
    this.label = label;
  }


}
