/*
 * A settings dialog for a LineGraph. The constructor builds labels, text fields, checkboxes, OK
 * and Cancel buttons and a radio group, fills each from the graph's current fields, and shows
 * itself. On OK, validateInput copies the entries back into the graph, swaps reversed bounds,
 * sends a changed poll interval to the view and resets scrolling. dispose clears the graph's
 * button state and its reference, then repaints that button.
 */
package com.telvavex.mv.graph;

import com.telvavex.mv.gui.ControlKind;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Label;
import java.awt.TextField;

public final class GraphSettingsDialog extends FormDialog {
  public GraphSettingsDialog(String title, GraphFrame graphFrame) {
    super(title, graphFrame);
    int index;
    Label label;
    TextField textField;
    Checkbox checkBox;
    Button button;
    CheckboxGroup group;
    // Static labels take sequence -1, so sequence lookups never match them. Entries must be added
    // in the same order as their components, because FormDialog maps controls[i] to
    // getComponent(i).
    controls[0] = new GroupItem(ControlKind.STATIC, -1, 4, 9, 80, 11, "Poll Interval(sec)", 0);
    controls[1] = new GroupItem(ControlKind.STATIC, -1, 57, 28, 27, 10, "Y", 0);
    controls[2] = new GroupItem(ControlKind.STATIC, -1, 122, 28, 27, 10, "t(sec)", 0);
    controls[3] = new GroupItem(ControlKind.STATIC, -1, 4, 40, 26, 10, "Min", 0);
    controls[4] = new GroupItem(ControlKind.STATIC, -1, 4, 60, 26, 10, "Max", 0);
    controls[5] = new GroupItem(ControlKind.STATIC, -1, 36, 81, 105, 10, "Automatic change of ranges", 0);
    controls[6] = new GroupItem(ControlKind.STATIC, -1, 4, 113, 105, 10, "Show in the graph:", 0);
    for (index = 0; index <= 6; index++) {
      add(label = new Label(controls[index].label));
    }
    controls[7] = new GroupItem(ControlKind.EDIT, 101, 30, 38, 70, 12, " ", 0);
    controls[8] = new GroupItem(ControlKind.EDIT, 102, 105, 38, 70, 12, " ", 0);
    controls[9] = new GroupItem(ControlKind.EDIT, 103, 30, 58, 70, 12, " ", 0);
    controls[10] = new GroupItem(ControlKind.EDIT, 104, 105, 58, 70, 12, " ", 0);
    controls[11] = new GroupItem(ControlKind.EDIT, 100, 87, 7, 88, 12, " ", 0);
    LineGraph graph = (LineGraph) owner;
    for (index = 7; index <= 11; index++) {
      add(textField = new TextField());
      textField.setEditable(true);
      // Y-range fields 101 and 103 show rangeBottom and rangeTop in actual mode, and perSecBottom
      // and perSecTop in relative mode. The long cast truncates each value, so 12.7 shows as 12.
      if (graph.relativeMode == 0) {
        if (controls[index].sequence == 101)
          textField.setText("" + (long) graph.rangeBottom);
        else if (controls[index].sequence == 103)
          textField.setText("" + (long) graph.rangeTop);
      } else {
        if (controls[index].sequence == 101)
          textField.setText("" + (long) graph.perSecBottom);
        else if (controls[index].sequence == 103)
          textField.setText("" + (long) graph.perSecTop);
      }
      if (controls[index].sequence == 102)
        textField.setText("" + (long) graph.minValue);
      else if (controls[index].sequence == 104)
        textField.setText("" + (long) graph.maxValue);
      else if (controls[index].sequence == 100)
        textField.setText(graph.data.scratch + "");
    }
    // Checkbox 105 mirrors autoRange and 106 mirrors autoExpand; any nonzero value counts as
    // checked.
    controls[12] = new GroupItem(ControlKind.CHECKBOX, 105, 30, 92, 20, 10, " ", 0);
    controls[13] = new GroupItem(ControlKind.CHECKBOX, 106, 106, 92, 20, 10, " ", 0);
    for (index = 12; index <= 13; index++) {
      add(checkBox = new Checkbox(controls[index].label));
      if (controls[index].sequence == 105) {
        if (graph.autoRange != 0)
          checkBox.setState(true);
        else
          checkBox.setState(false);
      } else if (controls[index].sequence == 106) {
        if (graph.autoExpand != 0)
          checkBox.setState(true);
        else
          checkBox.setState(false);
      }
    }
    // Sequence 1 is the OK button that FormDialog validates before closing; Cancel (2) simply
    // closes.
    controls[14] = new GroupItem(ControlKind.BUTTON, 1, 40, 172, 40, 16, "OK", 0);
    controls[15] = new GroupItem(ControlKind.BUTTON, 2, 123, 172, 40, 16, "Cancel", 0);
    for (index = 14; index <= 15; index++) {
      add(button = new Button(controls[index].label));
      button.addActionListener(this);
    }
    controls[16] = new GroupItem(ControlKind.RADIOBUTTON, 707, 15, 125, 130, 10, "Actual value", 0);
    controls[17] = new GroupItem(ControlKind.RADIOBUTTON, 708, 15, 137, 130, 10, "Relative to X (e.g:packets/sec)", 0);
    controls[18] = new GroupItem(ControlKind.RADIOBUTTON, 709, 15, 149, 130, 10, "Value in percents (%)", 0);
    // A shared CheckboxGroup makes the three display modes 707 to 709 mutually exclusive.
    group = new CheckboxGroup();
    for (index = 16; index <= 18; index++) {
      checkBox = new Checkbox(controls[index].label);
      checkBox.setCheckboxGroup(group);
      add(checkBox);
      if (controls[index].sequence == 707) {
        if (graph.actualMode != 0)
          checkBox.setState(true);
        else
          checkBox.setState(false);
      } else if (controls[index].sequence == 708) {
        if (graph.relativeMode != 0)
          checkBox.setState(true);
        else
          checkBox.setState(false);
      }
      if (controls[index].sequence == 709) {
        if (graph.percentMode != 0)
          checkBox.setState(true);
        else
          checkBox.setState(false);
      }
    }
    // Must cover all 19 entries so that sequence lookups reach the radio buttons at indices 16 to
    // 18.
    controlCount = 19;
    dialogWidth = 278;
    dialogHeight = 290;
    showCentered();
  }
  @Override
  public final synchronized void dispose() {
    if (this.owner != null) {
      LineGraph lineGraph;
      (lineGraph = (LineGraph) this.owner).buttonStates[2] = 0;
      lineGraph.valueFrame = null;
      lineGraph.canvas.repaint(
          lineGraph.buttonBounds[2].x
          ,(lineGraph.buttonBounds[2].y)
          ,lineGraph.buttonBounds[2].width
          ,lineGraph.buttonBounds[2].height);
    }
    super.dispose();
  }
  @Override
  public final boolean validateInput() {
    double[] array = new double[1];
    double tmp2;
    int[] array2 = new int[1];
    LineGraph lineGraph = (LineGraph) owner;
    // Each value is written into the graph as soon as it parses, so a later failure leaves the
    // earlier fields already changed.
    if (! readDouble(101, array, "Error in min")) return false;
    lineGraph.rangeBottom = array[0];
    if (! readDouble(102, array, "Error in minx")) return false;
    lineGraph.minValue = array[0];
    if (! readDouble(103, array, "Error in max")) return false;
    lineGraph.rangeTop = array[0];
    if (! readDouble(104, array, "Error in maxx")) return false;
    lineGraph.maxValue = array[0];
    if (! readInt(100, array2, "Error in polling interval")) return false;
    // Intervals under 5 seconds are rejected before any mode or range flag is written.
    if (array2[0] < 5) {
      MainMvConf.showMessage("Polling interval should be not less than 5 sec!");
      return false;
    }
    lineGraph.pollInterval = array2[0];
    // The view is sent a command only when the interval differs from data.scratch, which records
    // the last value sent.
    if (lineGraph.data.scratch != lineGraph.pollInterval) {
      lineGraph.data.scratch = lineGraph.pollInterval;
      lineGraph.app.ctrl.view.sendCommand(32764, lineGraph.pollInterval);
    }
    lineGraph.actualMode = isChecked(707);
    lineGraph.relativeMode = isChecked(708);
    lineGraph.percentMode = isChecked(709);
    lineGraph.autoRange = isChecked(105);
    lineGraph.autoExpand = isChecked(106);
    // Reversed bounds are swapped; for example, min 100 and max 20 become 20 and 100.
    if (lineGraph.rangeBottom > lineGraph.rangeTop) {
      tmp2 = lineGraph.rangeBottom; lineGraph.rangeBottom = lineGraph.rangeTop; lineGraph.rangeTop = tmp2;
    }
    if (lineGraph.minValue > lineGraph.maxValue) {
      tmp2 = lineGraph.minValue; lineGraph.minValue = lineGraph.maxValue; lineGraph.maxValue = tmp2;
    }
    // For the time format, the X range keeps its entered width but starts at the oldest sample
    // time. For example, an entered 0..60 with oldestTime 1000 becomes 1000..1060.
    if (lineGraph.displayFormat.charAt(0) == 't') {
      double tmp;
      tmp = lineGraph.maxValue - lineGraph.minValue;
      lineGraph.minValue = lineGraph.data.oldestTime;
      lineGraph.maxValue = lineGraph.minValue + tmp;
    }
    // In relative mode the entered Y range is stored as the per-second range and the absolute
    // range is restored from the saved copy. In actual mode the entered range becomes the new
    // saved copy.
    if (lineGraph.relativeMode != 0) {
      lineGraph.perSecBottom = lineGraph.rangeBottom; lineGraph.perSecTop = lineGraph.rangeTop;
      lineGraph.rangeBottom = lineGraph.savedBottom; lineGraph.rangeTop = lineGraph.savedTop;
    } else {
      lineGraph.savedBottom = lineGraph.rangeBottom; lineGraph.savedTop = lineGraph.rangeTop;
    }
    lineGraph.scrollX = 0;
    lineGraph.scrollY = 0;
    lineGraph.pendingFlag = 1;
    return true;
  }
  // Determines the state of Checkbox
  private int isChecked(int sequence) {
    int index;
    Checkbox cb;
    // Returns 1 when the box is checked and 0 otherwise, including when the sequence is not found,
    // matching the graph's int flag fields.
    if ((index = indexOfControl(sequence)) == -1) return 0;
    if ((cb = (Checkbox) getComponent(index)) == null) return 0;
    if (cb.getState()) return 1;
    return 0;
  }
}
