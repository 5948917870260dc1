/*
 * Builds a tree of the network beside a MapPanel detail view inside split panes, and turns mouse
 * gestures on the tree into actions. Clicks open device windows, switch maps or show popup menus,
 * depending on the node's user object. Dragging an interface or device stores it in
 * detailPanel.userData, and mouseReleased reads and clears that field to work out the destination
 * and show a link description. Expanding a device node can start an interface update.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.InterfaceStats;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.UserAuthManager;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class NetworkPanel extends JPanel implements MouseListener, MouseMotionListener, TreeSelectionListener, TreeWillExpandListener {

    /**
     * Besides the map view, its userData field carries the dragged object from mouseDragged to
     * mouseReleased, and its popup menus are reused for tree nodes.
     */
    public final MapPanel detailPanel;
    public JScrollPane scrollPane;
    public JSplitPane mainSplit;
    final JScrollPane detailScroll;
    final JTree tree;
    final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Network");
    public final DefaultTreeModel treeModel = new DefaultTreeModel(this.rootNode);

    public NetworkPanel(MapFrame _map) {
        super(new GridLayout(1, 0));

        // Create a tree that allows one selection at a time.
        this.tree = new JTree(this.treeModel);
        this.tree.setBackground(ColorEntry.silver);
        this.tree.setForeground(ColorEntry.black);

        this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // A count this high means double clicks reach mouseClicked as actions instead of toggling
        // the node.
        this.tree.setToggleClickCount(100); // disable expansion/collapse on click

        final MapTreeRenderer renderer = new MapTreeRenderer();
        this.tree.setCellRenderer(renderer);
        this.tree.addMouseListener(this);
        this.tree.addMouseMotionListener(this);
        this.tree.setRowHeight(16);

        // Listen for when the selection changes.
        this.tree.addTreeSelectionListener(this);
        this.tree.addTreeWillExpandListener(this);

        // Create the scroll pane and add the tree to it.
        final JScrollPane treeView = new JScrollPane(this.tree);

        // Create the map panel.
        this.detailPanel = new MapPanel(_map);
        this.detailScroll = new JScrollPane(this.detailPanel);
        this.detailPanel.setBackground(ColorEntry.lightGray);

        // Add the scroll panes to a split pane.
        final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setLeftComponent(treeView);
        splitPane.setRightComponent(this.detailScroll);
        // Key presses on the tree go to the MapFrame passed in.
        this.tree.addKeyListener(_map);

        // The detail panel prefers 1030 by 600 pixels, so its scroll pane scrolls when the right
        // side is smaller.
        splitPane.setDividerLocation(170);
        this.detailPanel.setPreferredSize(new Dimension(1030, 600));
        this.mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // mainSplit holds the horizontal split as its top component.
        this.mainSplit.setTopComponent(splitPane);
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        this.tree.getRowForLocation(e.getX(), e.getY());
        // Outside any row the path is null and the drag is ignored.
        final TreePath pth = this.tree.getPathForLocation(e.getX(), e.getY());
        if (pth == null) return;
        if (this.detailPanel.userData != null) {
            // something being dragged - ensure row is under mouse cursor
            this.tree.setSelectionPath(pth);
            return;
        }
        // This point is reached only before a drag source is set. Only interface and device nodes
        // start a link drag, and the drop cursor signals that one has begun.
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) pth.getLastPathComponent();
        final Object obj = node.getUserObject();
        if (obj == null) return;
        if (obj instanceof InterfaceStats) {
            this.detailPanel.userData = obj;
            this.detailPanel.window.setCursor(MapPanel.dropCursor);
            return;
        }
        if (obj instanceof AlarmRow) {
            this.detailPanel.userData = obj;
            this.detailPanel.window.setCursor(MapPanel.dropCursor);
        }
    }

    /*
     * The following are mouseListener methods.
     */
    @Override
	public final void mouseMoved(MouseEvent e) {
    }

    @Override
	public final void mouseClicked(MouseEvent e) {
        this.tree.getRowForLocation(e.getX(), e.getY());
        // The action depends on the node type: device, map or interface. Any other node is
        // ignored.
        final TreePath pth = this.tree.getPathForLocation(e.getX(), e.getY());
        if (pth == null) return;
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) pth.getLastPathComponent();
        final Object obj = node.getUserObject();
        if (obj == null) return;
        if (obj instanceof AlarmRow) {
            final AlarmRow device = (AlarmRow) obj;
            if (e.getClickCount() >= 2) {
                // double click on device - open its window
                device.openWindow(null);
                return;
            }
            // Button 3 is MouseEvent.BUTTON3. The clicked device becomes the window's selected
            // icon before its menu opens.
            if (e.getClickCount() == 1 && e.getButton() == 3) {
                // right-click on device in tree view - open popup menu
                this.detailPanel.window.selectedIcon = device;
                this.detailPanel.showNodeMenu(device, e.getPoint(), this);
                return;
            }
            return;
        }
        if (obj instanceof MapPage) {
            final MapPage map = (MapPage) obj;
            if (e.getClickCount() >= 2) {
                // double click on map - switch to that map
                MapFrame.enterMap(MainMvConf.rootWindow, map);
                return;
            }
            if (e.getClickCount() == 1 && e.getButton() == 3) {
                // right-click on map in tree view - open popup menu
                this.detailPanel.window.mapToDelete = map;
                final Point p = e.getPoint();
                this.detailPanel.mapMenu.show(this, p.x, p.y);
                return;
            }
            return;
        }
        if (obj instanceof InterfaceStats) {
            // click on interface name/address
            final InterfaceStats iface = (InterfaceStats) obj;
            // Interfaces need exactly two clicks, whereas devices and maps accept two or more. The
            // address table opens only when the owner's networkType is 0.
            if (e.getClickCount() == 2) {
                // double click on interface - open address table
                if (iface.owner != null && iface.owner.networkType == 0) {
                    final MapFrame _map = MainMvConf.mainWindow;
                    // A one-variable table carrying the interface's first address is registered
                    // with addHandle, and the dialog receives it as the parameter "^" followed by
                    // the handle.
                    final VariableTable vt = new VariableTable();
                    final Variable var = vt.createVariableAt(0);
                    var.setLong(iface.address[0]);
                    final String param = "^" + MainMvConf.addHandle(vt);
                    new CtrlWindow("DLG_IFTABED", "@local\\iftabed", MainMvConf.rootWindow, iface.owner, null, 0, param, null, 0, null, null);
                }
                return;
            }
            if (e.getClickCount() == 1 && e.getButton() == 3) {
                final Point p = e.getPoint();
                // right-click on interface in tree view - open popup menu
                this.detailPanel.pendingLinkA = iface;
                final Object ev_source = e.getSource();
                this.detailPanel.interfaceMenu.show((Component) ev_source, p.x, p.y);
                return;
            }
            return;
        }
    }

    @Override
	public final void mouseEntered(MouseEvent e) {
    }

    @Override
	public final void mouseExited(MouseEvent e) {
    }

    @Override
	public final void mousePressed(MouseEvent e) {
    }

    @Override
	public final void mouseReleased(MouseEvent e) {
        // Finishes a drag begun in mouseDragged. The source gives name1 and, for an interface,
        // addr1; the node under the cursor gives name2 and addr2; the pair then goes to
        // MapPanel.showLinkDescription.
        if (this.detailPanel.userData == null) return; // not dragging from tree view
        MainMvConf.mainWindow.setCursor(0);
        // Only a user whose slot is 1 may add links; other users get a message and nothing else
        // happens.
        if (UserAuthManager.currentUser.slot != 1) {
            MainMvConf.rootWindow.view.showMessage("You need to be SUPERVISOR to add links");
            return;
        }
        // If name2 still equals "-" after a drop off the tree, the gesture is cancelled. Addresses
        // stay "-" for device ends.
        String name1 = "-";
        String addr1 = "-";
        String addr2 = "-";
        String name2 = name1;
        // obtain source (selection) info
        InterfaceStats iface1 = null;
        AlarmRow ico1 = null;
        if (this.detailPanel.userData instanceof InterfaceStats) {
            iface1 = (InterfaceStats) this.detailPanel.userData;
            name1 = iface1.owner.baseName;
            addr1 = iface1.getAddressString();
            // An interface with address A and name N gives addr1 "A,N".
            if (iface1.name != null) addr1 = addr1 + "," + iface1.name;
            // Clearing userData on each branch means the next drag begins with no source.
            this.detailPanel.userData = null;
        } else if (this.detailPanel.userData instanceof AlarmRow) {
            ico1 = (AlarmRow) this.detailPanel.userData;
            name1 = ico1.name;
            this.detailPanel.userData = null;
        } else {
            this.detailPanel.userData = null;
            return;
        }
        Object obj2 = null;
        // obtain destination info
        Point pt = null;
        InterfaceStats iface2 = null;
        AlarmRow ico2 = null;
        final TreePath pth = this.tree.getPathForLocation(e.getX(), e.getY());
        if (pth != null) {
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode) pth.getLastPathComponent();
            obj2 = node.getUserObject();
        }
        if (obj2 == null) {
            // actual drop between items was not possible -- let user draw lines in
            // arbitrary place
            try {
                // Through reflection the screen location comes from the event itself; if that call
                // fails, it is rebuilt from the tree's screen position plus the event offset.
                pt = (Point) e.getClass().getMethod("getLocationOnScreen", new Class[0]).invoke(e, new Object[0]);
            } catch (Exception ee) {
                // compute the screen location from the tree's position
                final Point rel = new Point(e.getX(), e.getY());
                // The fallback adds the event offset to the tree's screen origin; for example, a
                // tree at (40,80) and an event at (10,5) give (50,85).
                pt = this.tree.getLocationOnScreen();
                pt.setLocation(pt.x + rel.x, pt.y + rel.y);
            }
            // A non-null window from findDropTarget ends the gesture here.
            final CtrlWindow w = MapPanel.findDropTarget(pt, 32761, name1, addr1);
            if (w != null) return;
            this.detailPanel.getBounds();
            final Point loc = this.detailPanel.getLocationOnScreen();
            // Converts screen coordinates to panel coordinates: a drop at screen (500,300) over a
            // panel at (200,100) becomes (300,200) for nodeAt.
            pt.setLocation(pt.x - loc.x, pt.y - loc.y);
            ico2 = this.detailPanel.nodeAt(pt);
            if (ico2 != null) name2 = ico2.name;
            if (name2.equals("-")) return;
        } else if (obj2 instanceof InterfaceStats) {
            iface2 = (InterfaceStats) obj2;
            name2 = iface2.owner.baseName;
            addr2 = iface2.getAddressString();
            if (iface2.name != null) addr2 = addr2 + "," + iface2.name;
        } else if (obj2 instanceof AlarmRow) {
            ico2 = (AlarmRow) obj2;
            name2 = ico2.name;
        } else return;
        MapPanel.showLinkDescription(name1, name2, addr1, addr2);
    }

    /*
     * The following are treeSelectionListener methods.
     */
    @Override
    @SuppressWarnings({ "unused" })
    public final void valueChanged(final TreeSelectionEvent e) {
        // Selection changes only log the selected node's user object, and only at debug level.
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) this.tree.getLastSelectedPathComponent();
        if (node == null) return;
        final Object nodeInfo = node.getUserObject();
        if (AlarmRow.log.isDebugEnabled()) AlarmRow.log.debug(nodeInfo);
    }

    @Override
    @SuppressWarnings({ "unused" })
    public final void treeWillExpand(final TreeExpansionEvent event) {
        final TreePath path = event.getPath();
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        final Object nodeInfo = node.getUserObject();
        if (nodeInfo == null) return;
        // Only device nodes trigger work here; other nodes expand normally, and nothing in this
        // method vetoes expansion.
        if (!(nodeInfo instanceof AlarmRow)) return;
        final AlarmRow ico = (AlarmRow) nodeInfo;
        if (ico != null && ico.device != null) {
            // expanding icon tree node in left panel - update interface list
            if (ico.device.networkType == 0 && ico.device.copyFlag == 0) {
                new CtrlWindow(null, "@local\\updtifs", MainMvConf.rootWindow, ico.device, null, 0, null, null, 0, null, null);
            }
        }
    }

    @Override
    @SuppressWarnings({ "unused" })
    public final void treeWillCollapse(final TreeExpansionEvent event) {
    }
}
