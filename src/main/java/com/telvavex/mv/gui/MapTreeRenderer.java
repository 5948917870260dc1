/*
 * Renders map tree nodes for alarm rows, map pages and interface stats as a name beside a tinted
 * icon scaled to 15x15, and keeps map-page colours and sibling order current. updateGroupColors
 * walks every map page in MainMvConf.mapList and stores in page.lineWidth the device value whose
 * severityIndexMap rank is lowest. The renderer later uses that stored value as the severityColors
 * index that tints the submap icon. Both updateGroupColors and sortChildren change the tree
 * through the map frame's tree model, so the JTree is told about each change and repaints the
 * affected rows.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.InterfaceStats;
import com.telvavex.mv.logging.AlarmManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public final class MapTreeRenderer extends DefaultTreeCellRenderer {

    @Override
    public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                        boolean expanded, boolean leaf, int row, boolean hasFocus) {
        java.awt.Image image = null;
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        Object o = null;
        // Called first so the default label state (text, icon, selection look) is set before the
        // colours and icon below override it.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // The renderer component is reused for every row, so the colours are set again on each
        // call rather than once.
        setBackgroundSelectionColor(ColorEntry.skyBlue);
        Color bgColor = ColorEntry.lightGray;
        setBackground(bgColor);
        setForeground(Color.black);
        setBackgroundNonSelectionColor(bgColor);

        // A node without a user object, or with one of another type, leaves image null and keeps
        // the default icon and text from the superclass.
        if ((o = node.getUserObject()) != null) {
            if (o instanceof AlarmRow) {
                AlarmRow alarm = (AlarmRow) o;
                java.awt.Image img = alarm.icon;
                // alarm.severity is used directly as an index, so it must lie within the
                // severityColors array.
                Color color = AlarmManager.severityColors[alarm.severity];
                java.awt.Image image1 = img;
                java.awt.Image image2 = image1;
                // The icon must already be loaded: getWidth(null) and getHeight(null) return -1
                // otherwise, and BufferedImage needs positive dimensions.
                int w = image2.getWidth(null);
                int h = image2.getHeight(null);

                // paint the icon over a background in the severity colour
                java.awt.image.BufferedImage bImg = new java.awt.image.BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                java.awt.image.BufferedImage coloredImage = bImg;
                java.awt.Graphics2D g2D = bImg.createGraphics();
                g2D.setColor(color);
                g2D.fillRect(0, 0, w, h);
                // The icon is drawn over the filled rectangle, so its transparent pixels show the
                // severity colour beneath.
                g2D.drawImage(image2, 0, 0, w, h, null);
                image = coloredImage;
                setText(alarm.name);
            } else if (o instanceof MapPage) {
                MapPage page = (MapPage) o;
                ResourceModule module = ResourceModule.load("@submap\\submap", false);
                java.awt.Image image1 = module.getImage2("SUBMAP", MainMvConf.rootWindow.frame);
                // A negative lineWidth means the page has no computed value yet; 4 is also the
                // starting value updateGroupColors uses for a page without qualifying devices.
                if (page.lineWidth < 0)
                    page.lineWidth = 4;
                // lineWidth holds the severity index computed by updateGroupColors, used here to
                // pick the tint.
                image = ControlCommands.tintImage(image1, AlarmManager.severityColors[page.lineWidth]);
                setText(page.name);
            } else if (o instanceof InterfaceStats) {
                InterfaceStats stats = (InterfaceStats) o;
                java.awt.Image image1 = ResourceModule.extdirModule.getImage2("BMP_CARD", MainMvConf.rootWindow.frame);
                // A state of -1 is drawn light gray, 0 red, and any other value lime.
                if (stats.state == -1)
                    image = ControlCommands.tintImage(image1, ColorEntry.lightGray);
                else if (stats.state == 0)
                    image = ControlCommands.tintImage(image1, Color.red);
                else
                    image = ControlCommands.tintImage(image1, ColorEntry.lime);
                if (stats.name != null)
                    setText(stats.name);
                else
                    setText("unknown");
            }
            // Every icon is scaled to 15x15 whatever its source size, so rows keep a uniform
            // height.
            if (image != null) {
                java.awt.Image img2 = image.getScaledInstance(15, 15, java.awt.Image.SCALE_SMOOTH);
                setIcon(new ImageIcon(img2));
            }
        }
        return this;
    }

    /**
     * Recomputes each map page's severity from its shapes and notifies the tree only for pages
     * whose value changed.
     */
    static final void updateGroupColors() {
        MapFrame mapFrame = (MapFrame) MainMvConf.context.owner.frame;
        for (int i = 0; i < MainMvConf.mapList.size(); i++) {
            MapPage page = (MapPage) MainMvConf.mapList.elementAt(i);
            // Starting at 4 means a page whose shapes have no device, or only devices with a
            // negative pollInterval, settles on 4.
            int minSeverity = 4;
            for (int j = 0; j < page.shapes.size(); j++) {
                AlarmRow alarmRow;
                alarmRow = (AlarmRow) page.shapes.elementAt(j);
                // pollInterval is used as an index into severityIndexMap, so negative values are
                // skipped and non-negative values must be in range.
                if (alarmRow.device != null && alarmRow.device.pollInterval >= 0) {
                    // Values are compared by their severityIndexMap rank rather than numerically,
                    // and the value with the lowest rank is kept.
                    if (AlarmManager.severityIndexMap[alarmRow.device.pollInterval] < AlarmManager.severityIndexMap[minSeverity])
                        minSeverity = alarmRow.device.pollInterval;
                }
            }
            // Only pages shown in the tree with a changed value are updated, which avoids a
            // nodeChanged event for every page on each call.
            if (page.treeNode != null && minSeverity != page.lineWidth) {
                page.lineWidth = minSeverity;
                if (page.treeNode != null)
                    mapFrame.mapPanel.treeModel.nodeChanged(page.treeNode);
            }
        }
    }

    /**
     * Sorts the node's children in place by case-insensitive name and returns the same node. It
     * works like a selection sort: for each position i, every later child j whose name sorts
     * before the current one is swapped into i. Names come from the alarm row name, the map page
     * name or the interface address string. For example, children "b", "A", "c": at i=0 "b" is
     * compared with "A" and the two swap; "b" is then compared with "c" and nothing moves, giving
     * A, b, c.
     */
    public static DefaultMutableTreeNode sortChildren(DefaultMutableTreeNode treeModel) {
        Object h = null;
        String prevName = "";
        String nextName = "";
        MapFrame mapFrame = (MapFrame) MainMvConf.context.owner.frame;
        // The last child needs no outer pass, because the inner loop has already compared it with
        // every earlier position.
        for (int i = 0; i < treeModel.getChildCount() - 1; i++) {
            DefaultMutableTreeNode tmpTree = (DefaultMutableTreeNode) treeModel.getChildAt(i);
            if ((h = tmpTree.getUserObject()) instanceof AlarmRow) {
                AlarmRow alarmRow = (AlarmRow) h;
                prevName = alarmRow.name;
            } else if (h instanceof MapPage) {
                prevName = ((MapPage) h).name;
            } else if (h instanceof InterfaceStats) {
                InterfaceStats interfaceStats = (InterfaceStats) h;
                prevName = interfaceStats.getAddressString();
            }
            for (int j = i + 1; j < treeModel.getChildCount(); j++) {
                DefaultMutableTreeNode tmpTree2 = (DefaultMutableTreeNode) treeModel.getChildAt(j);
                if ((h = tmpTree2.getUserObject()) instanceof AlarmRow) {
                    AlarmRow alarmRow = (AlarmRow) h;
                    nextName = alarmRow.name;
                } else if (h instanceof MapPage) {
                    nextName = ((MapPage) h).name;
                } else if (h instanceof InterfaceStats) {
                    InterfaceStats interfaceStats = (InterfaceStats) h;
                    nextName = interfaceStats.getAddressString();
                }
                // A child that sorts before the one now at position i is swapped into i.
                if (prevName.compareToIgnoreCase(nextName) > 0) {
                    // Removing the child at i and inserting it at j, then removing the other child
                    // (now at j-1) and inserting it at i, swaps the two while the children between
                    // them keep their places.
                    mapFrame.mapPanel.treeModel.removeNodeFromParent(tmpTree);
                    mapFrame.mapPanel.treeModel.insertNodeInto(tmpTree, treeModel, j);
                    mapFrame.mapPanel.treeModel.removeNodeFromParent(tmpTree2);
                    mapFrame.mapPanel.treeModel.insertNodeInto(tmpTree2, treeModel, i);
                    // After the swap the smaller name and node are at position i, so the remaining
                    // comparisons in this pass use them.
                    String tmp = prevName;
                    prevName = nextName;
                    nextName = tmp;
                    tmpTree = tmpTree2;
                }
            }
        }
        return treeModel;
    }
}
