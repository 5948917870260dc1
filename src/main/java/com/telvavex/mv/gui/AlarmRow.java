package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.session.WebClient;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

/**
 * A device icon on a map page (an element of MapPage.shapes) and its node in the map tree.
 * Its place, scale and icon file come from the page's .coo entry of the same name; without one
 * it takes the page's free cell.
 */
public final class AlarmRow {
    public static final Logger log = Logger.getLogger(AlarmRow.class.getName());

    public MapFrame frame;
    public MapPage owner;
    public Device2 device;
    public String name;
    /** Device type name, e.g. "SUBMAP". */
    public String type;
    public int slot;
    public Image image;
    /** Image shown in the map tree. */
    public Image icon;
    public String iconPath = "";
    public Rectangle bounds;
    public int size;
    public double scale = 1.0;
    /** The severity of the icon (AlarmManager.severityColors), under the names its readers use: the map paints colorIndex, the tree severity */
    public int state;
    public int severity;
    public int colorIndex;
    public int dragState;
    public int hoverState;
    public int pinnedX;
    public int pinnedY;
    public Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    public DefaultMutableTreeNode treeNode;
    public Link link;

    public AlarmRow(MapFrame frame, String name, Image image, int slot, String type, Device2 device) {
        this.frame = frame;
        this.name = name;
        this.image = image;
        this.icon = image != null ? image : new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        this.slot = slot;
        this.type = type;
        this.device = device;
        this.owner = MainMvConf.findMap(device.name);
        // the icon starts from its device's state (a submap's -1 shows as unknown, as updateIconStates sets it)
        this.state = this.severity = this.colorIndex = device.pollInterval >= 0 ? device.pollInterval : 4;
        int x = 0;
        int y = 0;
        int fontSize = 32;
        if (this.owner != null) {
            x = this.owner.cellWidth;
            y = this.owner.cellHeight;
            fontSize = this.owner.fontSize;
            if (this.owner.labels != null) {
                for (int i = 0; i < this.owner.labels.size(); i++) {
                    MapNote note = (MapNote) this.owner.labels.elementAt(i);
                    if (note.iconName.equals(name)) {
                        x = note.x;
                        y = note.y;
                        this.scale = note.scale;
                        this.iconPath = note.face;
                        break;
                    }
                }
            }
        }
        this.size = (int) (fontSize * this.scale);
        this.bounds = new Rectangle(x, y, this.size, this.size);
        device.view = this;
        if (this.owner != null && this.owner.treeNode != null && frame.mapPanel != null) {
            this.treeNode = new DefaultMutableTreeNode(name);
            this.treeNode.setUserObject(this);
            frame.mapPanel.treeModel.insertNodeInto(this.treeNode, this.owner.treeNode,
                    this.owner.treeNode.getChildCount());
        }
    }

    /** Makes the device current and opens its window. */
    public final void activate(WebClient client) {
        select();
        openWindow(client);
    }

    /** Opens the device window for the client (null: this desktop), or brings it forward. */
    public final void openWindow(WebClient client) {
        if (this.device != null)
            this.device.open(null, client);
    }

    /** Makes the icon's device the current device. */
    public final void select() {
        if (this.device != null)
            this.device.activate();
    }

    /** Double click: a submap icon enters its map, any other icon opens its device. */
    public final void showAction(WebClient client) {
        MapPage m;
        if (this.type != null && this.type.equalsIgnoreCase("SUBMAP")
                && (m = MainMvConf.findMap(this.name)) != null) {
            if (client != null)
                client.enterMap(m.name);
            else
                MapFrame.enterMap(MainMvConf.rootWindow, m);
            return;
        }
        activate(client);
    }

    /** Sets the severity colour of the icon and its tree node; repaints the map when asked. */
    public final void setSeverity(int severity, boolean repaint) {
        this.state = this.severity = this.colorIndex = severity;
        updateView();
        if (repaint && this.frame != null && this.frame.mapPanel != null
                && this.frame.currentMap == this.owner)
            this.frame.mapPanel.detailPanel.repaint();
    }

    public final void setState(int severity, boolean repaint) {
        setSeverity(severity, repaint);
    }

    /** Redraws the icon and its tree node. */
    public final void updateView() {
        if (this.frame == null || this.frame.mapPanel == null)
            return;
        if (this.treeNode != null)
            this.frame.mapPanel.treeModel.nodeChanged(this.treeNode);
        if (this.frame.currentMap == this.owner)
            this.frame.mapPanel.detailPanel.repaint(this.bounds);
    }

    /** Removes the icon from the map tree and detaches it from its device. */
    public final void dispose() {
        if (this.treeNode != null && this.treeNode.getParent() != null && this.frame.mapPanel != null)
            this.frame.mapPanel.treeModel.removeNodeFromParent(this.treeNode);
        this.treeNode = null;
        if (this.device != null && this.device.view == this)
            this.device.view = null;
    }
}
