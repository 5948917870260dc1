/*
 * Builds an options form for a SpdmGauge and writes the edited range, critical limit and polling
 * interval back to it. Ten controls are registered in a fixed order: four captions, four edit
 * fields with ids 101, 102, 103 and 100, then OK and Cancel, each backed by an added AWT widget.
 * validateInput parses the fields by id, stores them in the gauge and normalises the range order.
 */
package com.telvavex.mv.graph;

import com.telvavex.mv.gui.ControlKind;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Button;
import java.awt.Color;
import java.awt.Label;
import java.awt.TextField;

final class SpdmOptionsDialog extends FormDialog {

    public SpdmOptionsDialog(String s, GraphFrame graphFrame) {
        super(s, graphFrame);
        int i = 0;
        // Indexes 0-3 are captions, 4-7 edit fields, 8-9 buttons.
        controlCount = 10;
        controls[i] = new GroupItem(
                ControlKind.STATIC,
                -1,
                4,
                9,
                80,
                10 + 1,
                "Poll Interval(sec)", 0
        );
        i++;
        controls[i] = new GroupItem(
                ControlKind.STATIC,
                -1,
                4,
                40,
                36,
                10,
                "Min",
                0
        );
        i++;
        controls[i] = new GroupItem(
                ControlKind.STATIC,
                -1,
                4,
                58,
                36,
                10,
                "Max",
                0
        );
        i++;
        controls[i] = new GroupItem(
                ControlKind.STATIC,
                -1,
                4,
                79,
                36,
                10,
                "Critical",
                0
        );
        i++;
        // One AWT Label per caption; index 3, Critical, is red.
        for (int j = 0; j <= i - 1; j++) {
            Label label = new Label(controls[j].label);
            add(label);
            if (j == 3)
                label.setForeground(Color.red);
        }
        controls[i] = new GroupItem(
                ControlKind.EDIT,
                101,
                60,
                38,
                70,
                12,
                " ",
                0
        );
        i++;
        controls[i] = new GroupItem(
                ControlKind.EDIT,
                102,
                60,
                57,
                70, 12,
                " ",
                0
        );
        i++;
        controls[i] = new GroupItem(
                ControlKind.EDIT,
                103,
                60,
                77,
                70,
                12,
                " ",
                0
        );
        i++;
        controls[i] = new GroupItem(
                ControlKind.EDIT,
                100,
                87,
                7,
                50,
                12,
                " ",
                0
        );
        i++;

        // Fields 4 to 7 hold min, max and critical truncated to whole numbers, then the poll
        // interval from the gauge's data.scratch.
        for (int k = i - 4; k <= i - 1; k++) {
            TextField textField = new TextField();
            add(textField);
            textField.setEditable(true);
            SpdmGauge spdmGauge = (SpdmGauge) owner;
            if (k == 4)
                textField.setText(String.valueOf((long) spdmGauge.rangeBottom));
            else if (k == 5)
                textField.setText(String.valueOf((long) spdmGauge.rangeTop));
            else if (k == 6) {
                textField.setForeground(Color.red);
                textField.setText(String.valueOf((long) spdmGauge.criticalLimit));
            } else {
                textField.setText(String.valueOf(spdmGauge.data.scratch));
            }
        }

        controls[i] = new GroupItem(
                ControlKind.BUTTON,
                1,
                17,
                102,
                40,
                12 + 4,
                "OK", 0
        );
        i++;
        controls[i] = new GroupItem(
                ControlKind.BUTTON,
                2,
                78,
                102,
                40,
                12 + 4,
                "Cancel", 0
        );
        i++;
        // OK and Cancel report to this dialog as action listener.
        for (int l = i - 2; l <= i - 1; l++) {
            Button button = new Button(controls[l].label);
            button.addActionListener(this);
            add(button);
        }

        dialogWidth = 215;
        dialogHeight = 190;
        showCentered();
    }

    @Override
    public final synchronized void dispose() {
        // Clears the gauge's open flag and dialog reference and repaints its icon area so the
        // closed icon shows again.
        if (owner != null) {
            SpdmGauge spdmGauge = (SpdmGauge) owner;
            spdmGauge.optionsOpen = 0;
            spdmGauge.valueFrame = null;
            spdmGauge.canvas.repaint(
                    spdmGauge.offsetX(spdmGauge.optionsBounds.x),
                    spdmGauge.offsetY(spdmGauge.optionsBounds.y),
                    spdmGauge.optionsBounds.width,
                    spdmGauge.optionsBounds.height
            );
        }
        super.dispose();
    }

    @Override
    public final boolean validateInput() {
        // One-element arrays receive each parsed value.
        double doubleValue[] = new double[1];
        int intValue[] = new int[1];
        SpdmGauge spdmGauge = (SpdmGauge) owner;
        // Fields are read as min, max, critical, interval; each is stored in the gauge as soon as
        // it parses, so a later failure returns false with earlier values already applied.
        if (readDouble(101, doubleValue, "Error in min")) {
            spdmGauge.rangeBottom = doubleValue[0];
            if (readDouble(102, doubleValue, "Error in max")) {
                spdmGauge.rangeTop = doubleValue[0];
                if (readDouble(103, doubleValue, "Error in critical")) {
                    spdmGauge.criticalLimit = doubleValue[0];
                    if (readInt(100, intValue, "Error in polling interval")) {
                        // Intervals under 5 seconds are refused.
                        if (intValue[0] < 5) {
                            MainMvConf.showMessage("Polling interval should be not less than 5 sec!");
                            return false;
                        } else {
                            spdmGauge.pollInterval = intValue[0];
                            // A changed interval is stored in data.scratch and passed on through
                            // sendCommand; an unchanged one sends nothing.
                            if (spdmGauge.data.scratch != spdmGauge.pollInterval) {
                                spdmGauge.data.scratch = spdmGauge.pollInterval;
                                spdmGauge.app.ctrl.view.sendCommand
                                        (32764,
                                                spdmGauge.pollInterval);
                            }
                            // Reversed min and max are swapped.
                            if (spdmGauge.rangeBottom > spdmGauge.rangeTop) {
                                double t = spdmGauge.rangeBottom;
                                spdmGauge.rangeBottom = spdmGauge.rangeTop;
                                spdmGauge.rangeTop = t;
                            }
                            // A critical limit above the top swaps with it: min 0, max 100,
                            // critical 120 become top 120 and critical 100.
                            if (spdmGauge.criticalLimit > spdmGauge.rangeTop) {
                                double d1 = spdmGauge.criticalLimit;
                                spdmGauge.criticalLimit = spdmGauge.rangeTop;
                                spdmGauge.rangeTop = d1;
                            }
                            return true;
                        }
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }
}
