/*
 * Panel that holds a dialog's controls and carries its ResizeListener. layoutAll, called after a
 * resize, lays the panel out again. It then refreshes each kind of control the frame tracks, so
 * stored sizes match the new geometry: tables, bitmaps, lists, picture views, and the graph
 * windows of the group found for this frame.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.graph.GraphFrame;
import com.telvavex.mv.graph.GraphGroup;
import com.telvavex.mv.gui.widgets.ListScrollPane;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Rectangle;

import javax.swing.JPanel;

public class ViewPanel extends JPanel {
    DialogFrame window;

    public ViewPanel(DialogFrame frame) {
        this.window = frame;
        addComponentListener(new ResizeListener(this));
    }

    /**
     * Each control list may be null and may hold null entries; both are skipped.
     */
    static void layoutAll(DialogFrame frame) {
        frame.viewPanel.doLayout();
        int i;
        CellTable table;
        if (frame.panelControls != null) {
            for (i = 0; i < frame.panelControls.size(); i++) {
                if ((table = (CellTable) frame.panelControls.elementAt(i)) != null) {
                    table.endEdit(false);
                    // The table stores its component's size with the origin moved to 0,0, and
                    // width and height copy it before updateThumb runs.
                    table.bounds = table.component.getBounds();
                    table.bounds = new Rectangle(0, 0, table.bounds.width, table.bounds.height);
                    table.width = table.bounds.width;
                    table.height = table.bounds.height;
                    table.updateThumb();
                    table.component.repaint();
                }
            }
        }
        if (frame.bitmapControls != null) {
            for (i = 0; i < frame.bitmapControls.size(); i++) {
                ButtonImage bitmap;
                if ((bitmap = (ButtonImage) frame.bitmapControls.elementAt(i)) != null) {
                    bitmap.buffer = null;
                    bitmap.component.repaint();
                }
            }
        }
        if (frame.listControls != null) {
            for (i = 0; i < frame.listControls.size(); i++) {
                ListScrollPane scrollList;
                int[] selected;
                if ((scrollList = (ListScrollPane) frame.listControls.elementAt(i)) != null) {
                    // setListData installs a new model, and JList clears the selection when its
                    // model changes, so the selected indices are saved first and restored
                    // afterwards.
                    selected = scrollList.list.getSelectedIndices();
                    scrollList.list.setListData(scrollList.items);
                    scrollList.list.setSelectedIndices(selected);
                }
            }
        }
        if (frame.frameControls != null) {
            for (i = 0; i < frame.frameControls.size(); i++) {
                PictureView frameControl;
                if ((frameControl = (PictureView) frame.frameControls.elementAt(i)) != null) {
                    frameControl.bounds = frameControl.component.getBounds();
                    frameControl.bounds = new Rectangle(0, 0, frameControl.bounds.width, frameControl.bounds.height);
                    frameControl.width = frameControl.bounds.width;
                    frameControl.height = frameControl.bounds.height;
                    // Picture views have both scroll positions set back to 15 after every resize.
                    frameControl.scrollY = 15;
                    frameControl.scrollX = 15;
                    frameControl.component.repaint();
                }
            }
        }
        GraphGroup group;
        if ((group = MainMvConf.findGroup(frame)) != null) {
            // Walks all 48 slots of the speed, line and bar graph arrays. Only graphs with a
            // nonzero window id are laid out and repainted, and those with a nonzero mode also
            // update their settings frame and content.
            for (int j = 0; j < 48; j++) {
                for (int k = 0; k < 3; k++) {
                    GraphFrame graph;
                    if (k == 0) {
                        graph = group.speedDialogs[j];
                    } else {
                        if (k == 1) {
                            graph = group.lineDialogs[j];
                        } else {
                            graph = group.barDialogs[j];
                        }
                    }
                    if (graph != null && graph.windowId != 0) {
                        graph.relayout();
                        graph.canvas.repaint();
                        if (graph.mode != 0) {
                            graph.settingsFrame.updateLayout();
                            graph.content.repaint();
                        }
                    }
                }
            }
        }
    }
}
