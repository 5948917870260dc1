/*
 * Holds one map: its shapes, links and labels, a font size derived from its scale, the current
 * selection and, in NONE run mode, a node in the main window's map tree. The constructor registers
 * that node. dispose, called directly or from finalize, does its work once: it detaches the map
 * from each WebClient session that points at it and removes the tree node. computeBounds sizes the
 * drawing area from element positions, and select records the chosen element and updates the
 * shared context.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.PlatformMode;
import com.telvavex.mv.session.WebClient;

import java.awt.Font;
import java.awt.Image;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public final class MapPage {
    /**
     * shapes holds AlarmRow and links holds Link, as the casts in computeBounds require; both
     * lists are null outside NONE mode.
     */
    public Vector shapes;
    public Vector links;
    int cellWidth;
    int cellHeight;
    public Link selectedLink;
    public AlarmRow selected;
    Vector labels;
    Image icon = null;
    double scale = 1;
    public int fontSize;
    public String name;
    String mode = "NO";
    DefaultMutableTreeNode treeNode = null;
    int lineWidth = 4;
    boolean dirty = false;
    public boolean visible = false;
    public boolean locked = false;
    private boolean disposed = false;

    @Override
    protected final void finalize()
            throws Throwable
    {
        dispose();
        super.finalize();
    }

    /**
     * Synchronized together with the disposed flag, so a second call, whether from finalize or
     * another thread, returns at once.
     */
    final synchronized void dispose()
    {
        if (disposed) {
            return;
        }
        disposed = true;
        for (WebClient session : (Vector<WebClient>) WebClient.sessions) {
            if (session.map == this) {
                session.map = null;
            }
        }
        if (treeNode != null) {
            // Reached only when a tree node exists, which happens only in NONE mode; the main
            // window must then be a MapFrame.
            MapFrame canvas = (MapFrame) MainMvConf.mainWindow;
            canvas.mapPanel.treeModel.removeNodeFromParent(treeNode);
        }
    }

    public MapPage(String name, String mapMode, double mapScale) {
        this.cellWidth = 24;
        this.cellHeight = 36;
        this.selected = null;
        this.selectedLink = null;
        // Only NONE mode gives the map element lists and a tree node appended as the root's last
        // child; computeBounds depends on those lists.
        if (MainMvConf.runMode == PlatformMode.NONE) {
            this.shapes = new Vector(10, 12);
            this.links = new Vector(10, 12);
            this.labels = new Vector(10, 12);
            this.treeNode = new DefaultMutableTreeNode(this.name);
            this.treeNode.setUserObject(this);
            MapFrame canvas = (MapFrame) MainMvConf.mainWindow;
            canvas.mapPanel.treeModel.insertNodeInto(this.treeNode, canvas.mapPanel.rootNode, canvas.mapPanel.rootNode.getChildCount());
            Font[] fonts = MapPanel.fonts;
        } else {
            this.shapes = null;
            this.links = null;
            this.labels = null;
            this.treeNode = null;
        }
        this.name = name;
        this.mode = mapMode;
        this.icon = null;
        this.scale = mapScale;
        setScale(this.scale);
    }

    final void setScale(double f) {
        this.scale = f;
        // Font size is 72 times the scale, truncated: 0.5 gives 36 and 1.33 gives 95 (from 95.76).
        this.fontSize = (int) (72.0d * this.scale);
        double scaleTransform = this.scale;
        Font[] fonts = MapPanel.fonts;
    }

    /**
     * Results come back in element 0 of each one-element array, starting from 800 by 100; with no
     * shapes those values are returned unpadded. Otherwise the largest shape origin and link label
     * position are taken and 100 is added to each, so a farthest point at (500, 300) gives 900 by
     * 400.
     */
    public final void computeBounds(int[] maxX, int[] maxY) {
        maxX[0] = 800;
        maxY[0] = 100;
        if (this.shapes.size() <= 0) {
            return;
        }
        for (int i = 0; i < this.shapes.size(); i++) {
            AlarmRow row;
            if ((row = (AlarmRow) this.shapes.elementAt(i)).bounds.x > maxX[0]) {
                maxX[0] = row.bounds.x;
            }
            if (row.bounds.y > maxY[0]) {
                maxY[0] = row.bounds.y;
            }
        }
        if (this.links != null) {
            for (int i2 = 0; i2 < this.links.size(); i2++) {
                Link link;
                if ((link = (Link) this.links.elementAt(i2)).labelPos.x > maxX[0]) {
                    maxX[0] = link.labelPos.x;
                }
                if (link.labelPos.y > maxY[0]) {
                    maxY[0] = link.labelPos.y;
                }
            }
        }
        maxX[0] = maxX[0] + 100;
        maxY[0] = maxY[0] + 100;
        if (maxX[0] < 800) {
            maxX[0] = 800;
        }
    }

    public final void select(AlarmRow elem, WebClient cl) {
        MapFrame canvas = (MapFrame) MainMvConf.mainWindow;
        this.selected = elem;
        // Only an element whose link names a map updates the shared current link and map; a null
        // element still clears the selection.
        if (elem != null && elem.link != null && elem.link.mapName != null) {
            MainMvConf.context.currentLink = elem.link;
            MainMvConf.context.currentMap = elem.link.mapName;
        }
        // A null client means a local selection, so the detail panel is repainted; for a client
        // nothing is repainted here.
        if (cl == null) {
            canvas.mapPanel.detailPanel.repaint();
        }
    }
}
