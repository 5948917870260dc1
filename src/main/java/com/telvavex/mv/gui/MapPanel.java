/*
 * Draws one network map page, with its device icons, the link lines and their labels, a toolbar
 * strip of buttons and a severity legend, and turns mouse input into selection, dragging, dropping
 * into submaps, moving link labels, context menus and toolbar commands. renderMap does the drawing
 * in two modes: onto a Swing Graphics for the current map of the owning frame, or into a new image
 * for a WebClient's map. Links live in each MapPage's links list. findLink locates a link by
 * device names and by interface names cut at the first comma, and createLink, removeLink and
 * updateLinkStatus change links, mark the page dirty and repaint when it is the current map.
 * mousePressed, mouseDragged and mouseReleased pass state through the current map's selected icon
 * (dragState, hoverState) and selectedLink (moving, dragging), so they rely on the press, drag,
 * release order. The static getLinkData and setLinkData expose links to script commands.
 */
package com.telvavex.mv.gui;

import com.text.format.Formatter;
import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.FontSettings;
import com.telvavex.mv.kernel.InterfaceStats;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.UserAuthManager;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.session.HtmlPageWriter;
import com.telvavex.mv.session.WebClient;
import com.telvavex.util.AddressUtils;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.dnd.DragSource;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Listens to its own mouse and motion events and, once renderMap has seen a scroll pane, to that
 * pane's two scroll bars; each panel is tied to the MapFrame given to the constructor.
 */
public final class MapPanel extends JPanel
        implements AdjustmentListener, MouseListener, MouseMotionListener {

    /**
     * Owning frame; the panel reads its currentMap, pendingPlacement, selectedIcon, kernel and the
     * scroll pane on its mapPanel.
     */
    public final MapFrame window;
    /**
     * Drawn over the top-left of an icon's inner box when its device has a nonzero dirty flag, and
     * only when painting to the screen.
     */
    private final Image blinkIcon;
    /**
     * Index-aligned with buttonNames and menuCommandIds: the index from buttonAt picks the tooltip
     * in mouseMoved and the command in mouseReleased, so all three arrays must keep the same order
     * and the same length of 17.
     */
    private static final String[] tooltips = {
            "Add a new device to the map",
            "Remove device from the map",
            "Add link line between two devices",
            "Remove current link line",
            "Copy device to buffer (for paste)",
            "Cut (remove and store for paste)",
            "Paste previously cut/copied device",
            "Describe device",
            "Identify device (info from the device)",
            "ARP Table",
            "Devices List (Inventory)",
            "Current Alarms Log",
            "History Alarms Log",
            "Zoom In",
            "Zoom Out",
            "Open upper map",
            "Help"
    };
    /**
     * Command ids sent through the kernel view when a toolbar button is released over, one per
     * entry of buttonNames; buttonCount comes from buttonNames, so a shorter array here would fail
     * at the last buttons.
     */
    private static final int[] menuCommandIds = {
            105, 140, 160, 170,
            120, 110, 130,
            38, 30,
            545, 370,
            330, 332,
            9989, 9988, 611,
            610
    };
    /**
     * Index of the toolbar button under the last press, or -1; renderMap draws that button with a
     * sunken bevel until mouseReleased resets it.
     */
    private int pressedButton = -1;
    private ContextPopupMenu deviceMenu;
    private ContextPopupMenu backgroundMenu;
    /**
     * Interface menu; its paste item 9970 starts disabled in the constructor.
     */
    ContextPopupMenu interfaceMenu;
    private ContextPopupMenu linkMenu;
    ContextPopupMenu mapMenu;
    InterfaceStats pendingLinkA;
    InterfaceStats pendingLinkB;
    /**
     * Nineteen bold fonts of growing size, chosen per icon in renderMap from the combined icon and
     * map scale.
     */
    static final Font[] fonts = new Font[19];
    private static final String[] buttonNames = {
            "BMP_ADD",
            "BMP_DELETE",
            "BMP_ADDLINK",
            "BMP_DELLINK",
            "BMP_COPY",
            "BMP_CUT",
            "BMP_PASTE",
            "BMP_DESCRIBE",
            "BMP_IDENTIFY",
            "BMP_ARPTAB",
            "BMP_ALMAN",
            "BMP_ALARMLOG",
            "BMP_ALARMHIS",
            "BMP_ZOOMIN",
            "BMP_ZOOMOUT",
            "BMP_OPENPREV",
            "BMP_HELP"
    };
    /**
     * Number of toolbar buttons; buttonAt, renderMap and the image array all depend on this count.
     */
    private static final int buttonCount = buttonNames.length;
    private Image[] buttonImages = new Image[buttonCount];
    /**
     * Set once the scroll bars carry this panel as an adjustment listener, so renderMap registers
     * it only once.
     */
    private boolean scrollListenerAdded;
    final static Cursor dropCursor = DragSource.DefaultCopyDrop;
    Object userData;
    /**
     * Built from the tinted BMP_MOVELINK image and shown while a link label is being dragged.
     */
    private final Cursor moveLinkCursor;

    static {
        // Font size is (int)(10 * scale) with scale stepping by 0.1, so entry 0 is about 1 point
        // and each later entry about one point larger, up to about 19 points at entry 18.
        double scale = 0.1;
        for (int i = 0; i < 19; i++) {
            fonts[i] = new Font("Dialog", 1, (int) (10.0 * scale));
            scale += 0.1;
        }
    }

    public MapPanel(MapFrame window) {
        // Asks JPanel for double buffering.
        super(true);

        this.window = window;

        // Button images are loaded in buttonNames order, so buttonImages[i] lines up with
        // tooltips[i] and menuCommandIds[i].
        ResourceModule rm = ResourceModule.loadModule("@lan4/lan4", false);
        int counter = 0;
        for (String s : buttonNames) {
            buttonImages[counter++] = rm.getImage2(s, this);
        }
        Image image = rm.getImage2("BMP_MOVELINK", this);
        // The tinted image becomes a custom cursor whose hotspot is its top-left corner.
        image = ControlCommands.tintImage(image, null);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        moveLinkCursor = toolkit.createCustomCursor(image, new Point(0, 0), "MOVELINK");

        blinkIcon = (new ImageIcon(FileUtil.resolvePath("@web/myblink.gif"))).getImage();

        addMouseMotionListener(this);
        addMouseListener(this);

        // Context menu for a device icon, shown by showNodeMenu; each item pairs a command id with
        // its label and an optional icon name.
        deviceMenu = new ContextPopupMenu(this);
        deviceMenu.addItem(9964, "&Open", null);
        deviceMenu.addItem(38, "&Describe", "BMP_MDESCRIBE");
        deviceMenu.addItem(120, "Copy", null);
        deviceMenu.addItem(110, "C&ut", "BMP_MCUT");
        deviceMenu.addItem(140, "De&lete", "BMP_MDEL");
        deviceMenu.addSeparator();
        deviceMenu.addItem(331, "Device Current &Alarms Log", "BMP_MALARM");
        deviceMenu.addItem(333, "Device &History Alarms Log", "BMP_MHALARM");
        deviceMenu.addItem(9991, "Ac&knowledge Device Alarms, Stop Icon Blinking", null);
        deviceMenu.addItem(340, "&Clear (and acknowledge) Device Alarms", "BMP_CLEARA");
        deviceMenu.addSeparator();
        deviceMenu.addItem(335, "Device Availability S&tatistics/Health/SLA", null);
        deviceMenu.addItem(337, "Inter&faces Availability Statistics/Health/SLA", null);
        deviceMenu.addItem(339, "Accelerate Interfaces Discovery/to appear in TREE/", null);
        deviceMenu.addSeparator();
        deviceMenu.addItem(547, "Interfaces &Table", null);
        deviceMenu.addItem(383, "Interfaces &Utilization", null);
        deviceMenu.addSeparator();
        deviceMenu.addItem(450, "Alar&ms Config", "BMP_MYBLINK_2");
        deviceMenu.addItem(451, "Alarm&s Actions/Sounds Config", null);
        deviceMenu.addItem(9978, "&Alternative E-mail Receivers", "BMP_MSMTP");
        deviceMenu.addSeparator();
        // For product type VSC the TCP/IP services items 391 and 392 are not added, which is why
        // showNodeMenu disables them through the null-checked disableDeviceItem.
        if (!MainMvConf.getProductType().equalsIgnoreCase("VSC")) {
            deviceMenu.addItem(391, "TCP/IP &Services Monitor...", null);
            deviceMenu.addItem(392, "TCP/IP S&ervices Config...", null);
        }
        deviceMenu.addItem(30, "&Identify...", null);
        deviceMenu.addSeparator();
        // Items of the "Connect via..." submenu are added to the submenu and also to
        // deviceMenu.items; showNodeMenu later looks up ids such as 542, 543 and 564 through
        // deviceMenu.findItem.
        deviceMenu.primaryMenu = new JMenu("Connect via...");
        JMenuItem tempMenuItem = ContextPopupMenu.createItem(542, "&Telnet shell...", null);
        deviceMenu.primaryMenu.add(tempMenuItem);
        deviceMenu.items.add(tempMenuItem);
        tempMenuItem = ContextPopupMenu.createItem(5420, "Telnet&SSL shell...", null);
        deviceMenu.primaryMenu.add(tempMenuItem);
        deviceMenu.items.add(tempMenuItem);
        tempMenuItem = ContextPopupMenu.createItem(543, "SS&H shell...", null);
        deviceMenu.primaryMenu.add(tempMenuItem);
        deviceMenu.items.add(tempMenuItem);
        // Item 571 exists only for product type Nbase, so showNodeMenu disables it through
        // disableDeviceItem.
        if (MainMvConf.getProductType().equalsIgnoreCase("Nbase")) {
            tempMenuItem = ContextPopupMenu.createItem(571, "&IP/SNMP/Users/Groups GUI via SSH...", null);
            deviceMenu.primaryMenu.add(tempMenuItem);
            deviceMenu.items.add(tempMenuItem);
        }
        tempMenuItem = ContextPopupMenu.createItem(553, "&Microsoft Remote Desktop...", null);
        deviceMenu.primaryMenu.add(tempMenuItem);
        deviceMenu.items.add(tempMenuItem);
        tempMenuItem = ContextPopupMenu.createItem(564, "&WEB Browser/http/...", null);
        deviceMenu.primaryMenu.add(tempMenuItem);
        deviceMenu.items.add(tempMenuItem);
        tempMenuItem = ContextPopupMenu.createItem(570, "WEB Browser/http&s/...", null);
        deviceMenu.primaryMenu.add(tempMenuItem);
        deviceMenu.items.add(tempMenuItem);
        deviceMenu.add(deviceMenu.primaryMenu);
        deviceMenu.addItem(544, "&Ping...", null);
        deviceMenu.addItem(5440, "Tracero&ute...", null);
        // TFTP item 560 is left out for VSC and is therefore disabled through the null-checked
        // helper.
        if (!MainMvConf.getProductType().equalsIgnoreCase("VSC")) {
            deviceMenu.addItem(560, "T&FTP...", null);
        }
        deviceMenu.addSeparator();
        if (!MainMvConf.getProductType().equalsIgnoreCase("VSC")) {
            deviceMenu.addItem(540, "SNMP MI&B Browser", null);
            deviceMenu.addItem(551, "Bui&ld Custom MIB Monitoring App", null);
            deviceMenu.addItem(552, "Results of Custom MIB Monitoring App", null);
        }
        deviceMenu.addSeparator();
        // Icon size submenu, registered in items the same way as the connect submenu.
        deviceMenu.secondaryMenu = new JMenu("Icon...");
        tempMenuItem = ContextPopupMenu.createItem(9975, "Use &Another Icon", null);
        deviceMenu.secondaryMenu.add(tempMenuItem);
        deviceMenu.items.add(tempMenuItem);
        tempMenuItem = ContextPopupMenu.createItem(9986, "Increase Icon Si&ze", null);
        deviceMenu.secondaryMenu.add(tempMenuItem);
        deviceMenu.items.add(tempMenuItem);
        tempMenuItem = ContextPopupMenu.createItem(9985, "Decrease Ico&n Size", null);
        deviceMenu.secondaryMenu.add(tempMenuItem);
        deviceMenu.items.add(tempMenuItem);
        tempMenuItem = ContextPopupMenu.createItem(9984, "Defa&ult Icon Size", null);
        deviceMenu.secondaryMenu.add(tempMenuItem);
        deviceMenu.items.add(tempMenuItem);
        deviceMenu.add(deviceMenu.secondaryMenu);
        deviceMenu.addSeparator();
        deviceMenu.addItem(452, "Device Actions Scheduler", "BMP_CLOCK");
        deviceMenu.addItem(9979, "Double-Click Action", null);


        // Shown on a right press over empty map space.
        backgroundMenu = new ContextPopupMenu(this);
        backgroundMenu.addItem(130, "&Paste", null);
        backgroundMenu.addItem(105, "&Add Device or Submap...", null);
        backgroundMenu.addItem(160, "Add &Link...", null);
        deviceMenu.addSeparator();
        backgroundMenu.addItem(702, "&Set Map Background Image...", null);
        backgroundMenu.addItem(703, "Set &Map Devices Polling (Group Operation)...", null);
        backgroundMenu.addItem(9990, "Acknowledge All Alarms, Stop &Blinking and Sounds", null);
        backgroundMenu.addItem(9974, "&Clear (and acknowledge) All Alarms", "BMP_CLEARA");
        deviceMenu.addSeparator();
        backgroundMenu.addItem(9989, "&Zoom In", null);
        backgroundMenu.addItem(9988, "Zoom Ou&t", null);
        backgroundMenu.addItem(9987, "De&fault Size", null);

        // Menu for a single interface; paste stays disabled until something enables it.
        interfaceMenu = new ContextPopupMenu(this);
        interfaceMenu.addItem(9971, "Copy interface /to paste it later for creating link with another one/", null);
        interfaceMenu.addItem(9970, "Paste inteface /link this interface with previousely copied one/", null);
        JMenuItem temp = interfaceMenu.findItem(9970);
        temp.setEnabled(false);

        // Shown on a right press over a link label found by findLinkAt.
        linkMenu = new ContextPopupMenu(this);
        linkMenu.addItem(9969, "Describe &Link", "BMP_MDESCRIBE");
        linkMenu.addItem(170, "&Delete Link", "BMP_MDEL");
        linkMenu.addItem(9966, "Link Current Alarms Log", "BMP_MALARM");
        linkMenu.addItem(9967, "Link History Alarms", "BMP_MHALARM");

        mapMenu = new ContextPopupMenu(this);
        mapMenu.addItem(9001, "&Sort Map Devices", null);
        mapMenu.addItem(9002, "&Delete Map", "BMP_MDEL");
    }

    /**
     * Hit-tests the toolbar strip, which renderMap draws at the viewport's view position so that
     * it stays in view while scrolling. Starting from that position plus one pixel down, each
     * button adds 2 pixels, takes a 19 by 19 box and then adds 20 more, a pitch of 22. With the
     * view at (0,0), button 0 covers x 2 to 20 and y 1 to 19, and button 1 starts at x 24. On a
     * hit, rectArr[0] receives the box so the caller can repaint just that button; the result is
     * the index or -1.
     */
    private byte buttonAt(Point point, Rectangle[] rectArr) {
        Point point2 = window.mapPanel.scrollPane.getViewport().getViewPosition();
        Rectangle rect = new Rectangle();
        point2.y++;
        for (byte b = 0; b < buttonCount; b++) {
            point2.x += 2;
            rect.setBounds(point2.x, point2.y, 19, 19);
            if (rect.contains(point)) {
                if (rectArr != null) {
                    rectArr[0] = rect;
                }
                return b;
            }
            point2.x += 20;
        }
        return -1;
    }

    /**
     * Returns the first icon in the current map's shape order whose bounds contain the point, or
     * null; where icons overlap, the earlier one in the list wins.
     */
    public final AlarmRow nodeAt(Point point) {
        for (int counter = 0; counter < window.currentMap.shapes.size(); counter++) {
            AlarmRow row;
            row = (AlarmRow) window.currentMap.shapes.elementAt(counter);
            if (row.bounds.contains(point)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Removes one link and returns 1, or returns 0 when findLink finds none. With a null source
     * findLink searches every map and reports back the page it found, which is then used here. If
     * the removed link was the selected one, the first remaining link becomes selected, or none
     * when the list is empty. The page is marked dirty but not saved here, so callers such as
     * setLinkData save it afterwards.
     */
    public final int removeLink(String name1, String name2, String if1, String if2, MapPage source) {
        MapPage[] pageArr = new MapPage[1];
        pageArr[0] = source;
        int[] indexArr = new int[1];
        indexArr[0] = -1;
        Link link = findLink(name1, name2, if1, if2, pageArr, indexArr, null);
        int indexOfLink = indexArr[0];
        MapPage mapPage = pageArr[0];
        if (link == null) {
            return 0;
        }
        mapPage.links.remove(indexOfLink);
        mapPage.dirty = true;
        if (link == mapPage.selectedLink) {
            if (mapPage.links.size() != 0) {
                mapPage.selectedLink = (Link) mapPage.links.elementAt(0);
            } else {
                mapPage.selectedLink = null;
            }
        }
        if (mapPage == window.currentMap) {
            repaint();
        }
        return 1;
    }

    /**
     * Creates or updates the link between two devices named deviceA and deviceB and returns 1, or
     * 0 after an error message. Both names must resolve through the device table. The page
     * searched is the map named by device B's name field; an existing link matched in either
     * direction is updated in place, otherwise a new Link is appended there. A priority of -1
     * keeps the link's priority, and dirty false saves the page at once.
     */
    public final int createLink(String str, String deviceA, String deviceB, int colorIndex,
                                int widthFactor, String ifaceA, String ifaceB, String mapName,
                                String description, int priority, boolean dirty,
                                String extraA, String extraB) {
        MapPage targetMap = null;
        boolean flag = false;
        boolean flag2 = false;
        Device2 devA;
        // The result of this findMap call is not kept; mapName is cleared here and then replaced
        // by device B's name when B is found.
        if ((devA = MainMvConf.context.devices.findDevice(null, -1, deviceA, null)) != null) {
            flag = true;
            MainMvConf.findMap(devA.name);
            mapName = null;
        }
        Device2 devB;
        if ((devB = MainMvConf.context.devices.findDevice(null, -1, deviceB, null)) != null) {
            flag2 = true;
            // A device's name field is also set to its map's name when the device is dropped into
            // a submap, so this picks the page that holds device B.
            targetMap = MainMvConf.findMap(devB.name);
            mapName = devB.name;
        }
        if (flag && flag2) {
            boolean flag3 = false;
            int[] swapArr2 = new int[1];
            swapArr2[0] = 0;
            MapPage[] pages = new MapPage[1];
            pages[0] = targetMap;
            // Limited to targetMap when it is not null; swapArr2 reports whether the stored link
            // runs from B to A.
            Link link = findLink(deviceA, deviceB, ifaceA, ifaceB, pages, null, swapArr2);
            boolean swapped = swapArr2[0] != 0;
            MapPage mapPage = pages[0];
            if (link != null) {
                flag3 = true;
                // A null, empty or space-led label leaves the stored label as it is, whereas the
                // interface, description and extra fields below are cleared to "" in that case.
                if (str != null && !str.equals("") && str.charAt(0) != ' ') {
                    link.label = str;
                }
                link.colorIndex = colorIndex;
                link.widthFactor = widthFactor;
                // When the match was reversed, the caller's interfaces are swapped so that ifaceA
                // still belongs to the link's own deviceA side.
                if (swapped) {
                    String text = ifaceA;
                    ifaceA = ifaceB;
                    ifaceB = text;
                }
                if (ifaceA != null && !ifaceA.equals("") && ifaceA.charAt(0) != ' ') {
                    link.ifaceA = ifaceA;
                } else {
                    link.ifaceA = "";
                }
                if (ifaceB != null && !ifaceB.equals("") && ifaceB.charAt(0) != ' ') {
                    link.ifaceB = ifaceB;
                } else {
                    link.ifaceB = "";
                }
                if (description != null && !description.equals("") && description.charAt(0) != ' ') {
                    link.description = description;
                } else {
                    link.description = "";
                }
                if (extraA != null && !extraA.equals("") && extraA.charAt(0) != ' ') {
                    link.extraA = extraA;
                } else {
                    link.extraA = "";
                }
                if (extraB != null && !extraB.equals("") && extraB.charAt(0) != ' ') {
                    link.extraB = extraB;
                } else {
                    link.extraB = "";
                }
            }
            if (!flag3) {
                link = new Link(str, deviceA, deviceB, colorIndex, widthFactor,
                        ifaceA, ifaceB, mapName, -1, -1, description, 0,
                        extraA, extraB);
                mapPage.links.add(link);
                mapPage.dirty = true;
            }
            // -1 means keep the existing priority, or the 0 a new Link was given.
            if (priority != -1) {
                link.priority = priority;
            }
            InterfaceStats endpointA;
            // Each end's interface entry is looked up on its device; passing -1 rather than -2
            // lets updateLinkStatus send a status message if the colour text changes.
            if ((endpointA = devA.findEntry(link.getEndpointA())) != null) {
                updateLinkStatus(endpointA, -1);
            }
            InterfaceStats endpointB;
            if ((endpointB = devB.findEntry(link.getEndpointB())) != null) {
                updateLinkStatus(endpointB, -1);
            }
            if (mapPage == window.currentMap) {
                repaint();
            }
            // dirty true means the caller will save the page later, for example after a batch.
            if (!dirty) {
                MapFrame.saveMap(mapPage);
            }
            return 1;
        } else {
            // Reached when either device is unknown. A label starting with a digit ('0' to '9',
            // codes 48 to 57) is treated as a quiet success with 1, a null label also ends with 1,
            // and any other label shows an error and returns 0.
            char ch;
            if (str != null && (ch = str.charAt(0)) != 0) {
                if (ch >= 48 && ch <= 57) {
                    return 1;
                }
                String string = "Error creating link between " + deviceA + " and " + deviceB;
                MainMvConf.context.owner.view.showMessage(string);
                return 0;
            }
        }
        return 1;
    }

    /**
     * Finds the link of the named map whose label lies under the point, selects it on that page
     * and returns its index, or -1. Links whose two devices are not both on the page are skipped.
     * The hit box is 140 by 20 around labelPos, so a label at (200,100) accepts x 130 to 270 and y
     * 90 to 110. Every link checked before the hit has its moving and dragging flags cleared.
     */
    private static int findLinkAt(Point point, String name) {
        Point point2 = new Point(0, 0);
        Point point3 = new Point(0, 0);
        MapPage mapPage = MainMvConf.findMap(name);
        for (int counter = 0; counter < mapPage.links.size(); counter++) {
            boolean flagA = false;
            boolean flagB = false;
            Link link = (Link) mapPage.links.elementAt(counter);
            link.moving = 0;
            link.dragging = 0;
            for (int innerCounter = 0; innerCounter < mapPage.shapes.size() &&
                    (flagA == false || flagB == false); innerCounter++) {
                AlarmRow row = (AlarmRow) mapPage.shapes.elementAt(innerCounter);
                if (row.name.equals(link.deviceA)) {
                    flagA = true;
                    point2.x = row.bounds.x + row.size / 2;
                    point2.y = row.bounds.y + row.size / 2;
                }
                if (row.name.equals(link.deviceB)) {
                    flagB = true;
                    point3.x = row.bounds.x + row.size / 2;
                    point3.y = row.bounds.y + row.size / 2;
                }
            }
            if (flagA == true && flagB == true) {
                // The endpoint centres only serve to confirm that both devices are present; the
                // test itself uses the label position.
                point2.x = link.labelPos.x;
                point2.y = link.labelPos.y;
                if (point.x >= point2.x - 70 && point.x <= point2.x + 70 &&
                        point.y >= point2.y - 10 && point.y <= point2.y + 10) {
                    mapPage.selectedLink = link;
                    return counter;
                }
            }
        }
        return -1;
    }

    /**
     * Updates the toolbar tooltip, then, for a user of level 1 while the frame waits for a
     * placement, shows the pressed icon's cursor and marks it as hovering so renderMap hides it at
     * its old place.
     */
    @Override
    public final void mouseMoved(MouseEvent e) {
        byte b;
        AlarmRow selected;
        if ((b = buttonAt(e.getPoint(), (Rectangle[]) null)) != -1) {
            setToolTipText(tooltips[b]);
        } else {
            setToolTipText(null);
        }


        if (UserAuthManager.currentUser.level == 1 &&
                window.pendingPlacement == true) {
            if ((selected = window.currentMap.selected) != null &&
                    selected.dragState != 0) {
                window.setCursor(selected.cursor);
                if (selected.hoverState == 0) {
                    selected.hoverState = 1;
                }
            }
        }
    }

    /**
     * Only a level 1 user may drag, and only while the map is not frozen or a placement is
     * pending. On the first drag inside the pressed icon (hoverState 0) the cursor changes and the
     * pointer is moved by Robot to a quarter of the way into the icon; mouseReleased later
     * subtracts the same quarter offset. If Robot cannot be created the pointer is left in place
     * but the state still changes.
     */
    @Override
    public final void mouseDragged(MouseEvent e) {
        AlarmRow row;
        Point p;
        p = e.getPoint();
        boolean flag = false;
        if (UserAuthManager.currentUser.level == 1 &&
                (MainMvConf.mapFrozen == 0 || window.pendingPlacement == true)) {
            if ((row = window.currentMap.selected) != null &&
                    row.dragState != 0 &&
                    row.bounds.contains(p)) {
                if (row.hoverState == 0) {
                    window.setCursor(row.cursor);
                    p.setLocation(row.bounds.x + (row.bounds.width / 4),
                            row.bounds.y + (row.bounds.height / 4));
                    Point p2 = getLocationOnScreen();
                    try {
                        Robot rb = new Robot();
                        rb.mouseMove(p.x + p2.x, p.y + p2.y);
                    } catch (AWTException ex) {
                    }
                    row.hoverState = 1;
                    flag = true;
                }
            }
            Link link;
            Rectangle rect;
            // A link label can be dragged only after mousePressed set moving on it, and only when
            // the drag is within 30 pixels of the label; dragging is set once and then read by
            // mouseReleased.
            if (flag == false && (link = window.currentMap.selectedLink) != null) {
                rect = new Rectangle(link.labelPos.x - 30, link.labelPos.y - 30, 60, 60);
                if (link != null &&
                        link.moving != 0 && rect.contains(p) &&
                        link.dragging == 0) {
                    window.setCursor(moveLinkCursor);
                    link.dragging = 1;
                }
            }
        }
    }

    /**
     * Ends a press: fires a toolbar command, drops a dragged icon onto a submap or a new position,
     * or drops a dragged link label. Releases left of or above the panel are ignored entirely, so
     * the pressed state and the cursor are not reset by them.
     */
    @Override
    public final void mouseReleased(MouseEvent e) {
        Rectangle[] rectArr;
        Point p;
        AlarmRow sourceIcon;
        if ((p = e.getPoint()).x < 0 || p.y < 0) {
            return;
        }
        pressedButton = -1;
        rectArr = new Rectangle[1];
        byte b = buttonAt(p, rectArr);
        window.setCursor(MainMvConf.defaultCursor);
        if (b != -1) {
            repaint(rectArr[0]);
            // The argument 1 goes with every toolbar command; the id comes from menuCommandIds at
            // the same index as the button.
            window.kernel.view.sendCommand(menuCommandIds[b], 1);
        }
        boolean flag = false;
        // An icon counts as dragged only when mousePressed set dragState and mouseDragged or
        // mouseMoved set hoverState.
        if ((sourceIcon = window.currentMap.selected) != null &&
                sourceIcon.dragState != 0 &&
                sourceIcon.hoverState != 0) {
            AlarmRow targetIcon;
            // Dropping onto another icon of type SUBMAP is offered only when the current map has
            // at least two icons and at least two maps exist.
            if (window.currentMap.shapes.size() >= 2 &&
                    MainMvConf.mapList.size() >= 2 &&
                    (targetIcon = nodeAt(p)) != null &&
                    sourceIcon != targetIcon &&
                    targetIcon.type.equalsIgnoreCase("SUBMAP")) {
                // Dropping a device onto a submap icon moves it into that submap
                AlarmRow submapIcon = targetIcon;
                AlarmRow icon = sourceIcon;
                MapPanel panel = this;
                String message = "Do you really want to drop \n" + icon.name +
                        " into the submap " + submapIcon.name + "?";
                if (MainMvConf.context.owner.view.confirm(message)) {
                    // counter starts at the shape count, so when the icon has no device or the
                    // submap's page is missing, the check below sees counter equal to the size and
                    // nothing moves.
                    int counter = panel.window.currentMap.shapes.size();
                    AlarmRow previousIcon = null;
                    MapPage mapPage;
                    if ((mapPage = MainMvConf.findMap(submapIcon.name)) != null) {
                        if (icon.device != null) {
                            AlarmRow candidate = null;
                            // Finds the icon's index and remembers the icon just before it, which
                            // becomes the selection if the moved icon was selected.
                            for (counter = 0; counter < panel.window.currentMap.shapes.size() &&
                                    (candidate = (AlarmRow) panel.window.currentMap.shapes.elementAt(
                                            counter)) != icon; counter++) {
                                previousIcon = candidate;
                            }
                        }
                    }
                    if (mapPage == null ||
                            counter == panel.window.currentMap.shapes.size()) {
                        flag = false;
                    } else {
                        if (panel.window.currentMap.selected == icon) {
                            panel.window.currentMap.selected = previousIcon;
                        }
                        // The icon leaves this page and joins the submap page; both pages are
                        // marked dirty, and its tree node is rebuilt under the submap's node
                        // together with one child per interface.
                        panel.window.currentMap.shapes.remove(counter);
                        panel.window.currentMap.dirty = true;
                        if (icon.treeNode != null) {
                            panel.window.mapPanel.treeModel.removeNodeFromParent(icon.treeNode);
                        }
                        icon.owner = mapPage;
                        // The device's name field is set to the page name, which createLink and
                        // updateLinkStatus later use to find the device's map.
                        icon.device.name = mapPage.name;
                        mapPage.shapes.add(icon);
                        mapPage.dirty = true;
                        icon.treeNode = new DefaultMutableTreeNode(icon.name);
                        icon.treeNode.setUserObject(icon);
                        panel.window.mapPanel.treeModel.insertNodeInto(icon.treeNode,
                                icon.owner.treeNode, icon.owner.treeNode.getChildCount());
                        if (icon.device.interfaces != null) {
                            for (int ifCounter = 0; ifCounter < icon.device.interfaces.size(); ifCounter++) {
                                InterfaceStats stats;
                                if ((stats = (InterfaceStats) icon.device.interfaces.elementAt(
                                        ifCounter)) != null) {
                                    String name = stats.name;
                                    if (name == null) {
                                        // Interfaces without a name get the tree label "unknown".
                                        name = "unknown";
                                    }
                                    stats.node = new DefaultMutableTreeNode(name);
                                    stats.node.setUserObject(stats);
                                    panel.window.mapPanel.treeModel.insertNodeInto(stats.node,
                                            icon.treeNode, icon.treeNode.getChildCount());
                                }
                            }
                        }
                        flag = true;
                    }
                } else {
                    // A declined or failed move falls through to an ordinary drop at the pointer
                    // position.
                    flag = false;
                }
                if (flag) {
                    repaint();
                    return;
                }
            }
            if (window.pendingPlacement) {
                window.pendingPlacement = false;
            }
            int xOffset;
            // The icon is placed so that the pointer sits a quarter of its scaled size in,
            // matching the grab point set in mouseDragged. With size 64 and scale 1.0 the offset
            // is 16, so a release at (300,200) sets bounds (284,184,64,64).
            if ((xOffset = (int) (sourceIcon.size * sourceIcon.scale / 4.0)) != 0) {
                p.x -= xOffset;
            }
            int yOffset;
            if ((yOffset = (int) (sourceIcon.size * sourceIcon.scale / 4.0)) != 0) {
                p.y -= yOffset;
            }
            sourceIcon.bounds.setBounds(p.x, p.y, sourceIcon.size, sourceIcon.size);
            repaint();
            // The pointer is then moved to the icon's centre, (316,216) in that example, using
            // unscaled size.
            p.setLocation(p.x + sourceIcon.size / 2, p.y + sourceIcon.size / 2);
            Point screenLocation = getLocationOnScreen();
            try {
                Robot rb = new Robot();
                rb.mouseMove(p.x + screenLocation.x, p.y + screenLocation.y);
            } catch (AWTException ex) {
            }
            sourceIcon.dragState = 0;
            sourceIcon.hoverState = 0;
            flag = true;
        }
        Link currentLink;
        // With no icon drop, a link label that was being dragged moves to the release point.
        if (flag == false && (currentLink = window.currentMap.selectedLink) != null && currentLink.moving != 0 && currentLink.dragging != 0) {
            currentLink.labelPos.x = p.x;
            currentLink.labelPos.y = p.y;
            repaint();
            currentLink.moving = 0;
            currentLink.dragging = 0;
            return;
        }
    }


    /**
     * Marks a toolbar button as pressed, then selects an icon under the point or else a link
     * label. A button press is not exclusive, so the icon and link checks still run for the same
     * point.
     */
    @Override
    public final void mousePressed(MouseEvent e) {
        Point p = e.getPoint();
        Rectangle[] rectArr = new Rectangle[1];
        byte b;
        if ((b = buttonAt(p, rectArr)) != -1) {
            pressedButton = b;
            repaint(rectArr[0]);
        }
        AlarmRow row;
        // Pressing an icon selects it, marks it for dragging, clears the frame's selectedIcon and,
        // on button 3 (the right button), opens the device menu.
        if ((row = nodeAt(p)) != null) {
            window.currentMap.selected = row;
            window.currentMap.selected.select();
            row.dragState = 1;
            repaint();
            window.selectedIcon = null;
            if (e.getButton() == 3) {
                showNodeMenu(row, p, this);
            }
            return;
        }
        ContextPopupMenu popup = backgroundMenu;
        // findLinkAt also sets the page's selectedLink, so that link's moving flag can be set here
        // for a later drag.
        if (findLinkAt(p, window.currentMap.name) >= 0) {
            window.currentMap.selectedLink.moving = 1;
            repaint();
            popup = linkMenu;
        }
        // A right press shows the link menu over a label and the background menu elsewhere.
        if (e.getButton() == 3) {
            popup.show(this, p.x, p.y);
            return;
        }
    }

    /**
     * Moves the page's selected link label or selected icon to the point and clears the page's
     * visible flag, which renderMap uses to show the "click on the new location" banner. A locked
     * page is unlocked and its selected link's label placed at the point. Otherwise the selected
     * icon is centred on it: size 64 at (300,200) gives bounds (268,168,64,64). Only the icon
     * branch repaints.
     */
    public final void placeLinkPoint(MapPage mapPage, Point point) {
        mapPage.visible = false;
        if (mapPage.locked) {
            mapPage.locked = false;
            if (mapPage.selectedLink != null) {
                mapPage.selectedLink.labelPos.x = point.x;
                mapPage.selectedLink.labelPos.y = point.y;
                return;
            }
        } else if (mapPage.selected != null) {
            AlarmRow row;
            row = mapPage.selected;
            point.setLocation(point.x - row.size / 2, point.y - row.size / 2);
            row.bounds.setBounds(point.x, point.y, row.size, row.size);
            repaint();
            return;
        }
    }

    /**
     * Acts only on double clicks. A click reported at exactly (32767, 32767) opens the openprev
     * submap dialog. Otherwise the first icon under the point runs its showAction, and drag and
     * hover states are cleared for every icon checked up to it. With no icon hit, a link label hit
     * opens the link description dialog.
     */
    @Override
    public final void mouseClicked(MouseEvent e) {
        Point p;
        if (e.getClickCount() < 2) {
            return;
        }
        p = e.getPoint();
        if (p.x == 32767 && p.y == 32767) {
            MainMvConf.context.owner.openChild("DLG_SUBMAP", "@extdir\\openprev", null);
            return;
        }
        MapPage mapPage = window.currentMap;
        for (int counter = 0; counter < mapPage.shapes.size(); counter++) {
            AlarmRow alarmRowObj = (AlarmRow) mapPage.shapes.elementAt(counter);
            alarmRowObj.dragState = 0;
            alarmRowObj.hoverState = 0;
            if (alarmRowObj.bounds.contains(p)) {
                mapPage.selected = alarmRowObj;
                mapPage.selected.showAction(null);
                return;
            }
        }
        if (findLinkAt(p, mapPage.name) >= 0) {
            repaint();
            MainMvConf.context.owner.openChild("DLG_DESCLINK", "@extdir\\desclink", null, null, null);
            return;
        }
    }

    @Override
    public final void mouseExited(MouseEvent e) {
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    /**
     * Scrolling moves the viewport, and the toolbar strip is drawn at the view position, so the
     * whole panel must be repainted.
     */
    @Override
    public final void adjustmentValueChanged(AdjustmentEvent e) {
        repaint();
    }

    @Override
    public final void paint(Graphics g) {
        // Lets JPanel paint first, then draws the map over it.
        super.paint(g);
        renderMap(g);
    }

    /**
     * Draws a map and returns the image drawn into, or null. Given a Graphics it draws the frame's
     * current map onto it and returns null. Any other argument is cast to WebClient: its map's
     * computeBounds gives the size, a new ARGB image is created and drawn into and then returned,
     * and a null client or map yields null. Only the Graphics mode draws the toolbar, legend and
     * blink icons; the image mode draws a one-line status banner instead.
     */
    public final Image renderMap(Object obj) {
        Graphics g;
        Rectangle rect = new Rectangle();
        Point point = new Point();
        MapPage map;
        BufferedImage img = null;
        int[] arr = new int[1];
        int[] arr2 = new int[1];
        int width;
        int height;
        if (obj instanceof Graphics) {
            Insets insets = getInsets();
            width = getWidth() - (insets.right - insets.left);
            height = getHeight() - (insets.bottom - insets.top);
            g = (Graphics) obj;
            map = window.currentMap;
        } else {
            WebClient webClient = (WebClient) obj;
            if (webClient == null || webClient.map == null) {
                return null;
            }
            webClient.map.computeBounds(arr, arr2);
            width = arr[0];
            height = arr2[0];
            img = new BufferedImage(arr[0], arr2[0], 2);
            g = img.createGraphics();
            map = webClient.map;
            g.setColor(ColorEntry.lightGray);
        }
        if (map == null) {
            return img;
        }
        // Palette for link colorIndex; updateLinkStatus uses 1 (white, unknown), 6 (red, down) and
        // 3 (dark green, up).
        Color[] colors = new Color[7];
        colors[0] = Color.black;
        colors[1] = Color.white;
        colors[2] = Color.blue;
        colors[3] = ColorEntry.darkGreen;
        colors[4] = ColorEntry.magenta;
        colors[5] = Color.yellow;
        colors[6] = Color.red;
        Point point0 = new Point(0, 0);
        Point point1 = new Point(0, 0);
        Graphics2D g2D;
        g2D = (Graphics2D) g;
        MainMvConf.fillGradient(g2D, ColorEntry.lightGray, 0, 0, width, height);
        // The listeners are added lazily on the first paint that finds a scroll pane, since it may
        // not yet exist when the constructor runs.
        if (!scrollListenerAdded &&
                window.mapPanel.scrollPane != null) {
            window.mapPanel.scrollPane.getVerticalScrollBar().addAdjustmentListener(this);
            window.mapPanel.scrollPane.getHorizontalScrollBar().addAdjustmentListener(this);
            scrollListenerAdded = true;
        }
        Rectangle clipBounds = new Rectangle(0, 0, width, height);
        point.x = 0;
        point.y = 0;
        // Without a background image a bevelled frame is drawn from y 28; with one the image is
        // drawn at y 23, below the 22 pixel toolbar strip.
        if (map.icon == null) {
            rect.setBounds(6, 28, width - 12, height - 20 - 14);
            MainMvConf.drawBevel(g, rect, false);
        } else {
            g.drawImage(map.icon, 0, 23, this);
        }
        g.setFont(FontSettings.getInstance().buttonFont);
        for (int counter = 0; counter < map.links.size(); counter++) {
            boolean flagA = false;
            boolean flagB = false;
            Link link = (Link) map.links.elementAt(counter);
            // A link from a device to itself is never drawn.
            if (link.deviceA.equals(link.deviceB)) {
                continue;
            }
            // Both endpoint centres are looked up by icon name; if either device is not on this
            // page the link is not drawn.
            for (int innerCounter = 0; innerCounter < map.shapes.size() &&
                    (flagA == false || flagB == false); innerCounter++) {
                AlarmRow alarmRow0 = (AlarmRow) map.shapes.elementAt(innerCounter);
                if (alarmRow0.name.equals(link.deviceA)) {
                    flagA = true;
                    point0.x = alarmRow0.bounds.x + alarmRow0.size / 2;
                    point0.y = alarmRow0.bounds.y + alarmRow0.size / 2;
                }
                if (alarmRow0.name.equals(link.deviceB)) {
                    flagB = true;
                    point1.x = alarmRow0.bounds.x + alarmRow0.size / 2;
                    point1.y = alarmRow0.bounds.y + alarmRow0.size / 2;
                }
            }
            if (flagA == true && flagB == true) {
                g.setColor(colors[link.colorIndex]);
                // Line width is (int)(widthFactor * map scale) + 1, so widthFactor 2 at scale 1.5
                // draws 4 pixels wide.
                int len = (int) (link.widthFactor * map.scale) + 1;
                // A label position of -1 means not yet placed: the link is drawn straight and the
                // midpoint stored as its label position, so later paints draw two segments through
                // it. Centres (100,100) and (300,200) give (200,150).
                if (link.labelPos.x == -1 ||
                        link.labelPos.y == -1) {
                    g2D.setStroke(new BasicStroke(len));
                    g2D.drawLine(point0.x, point0.y, point1.x, point1.y);
                    g2D.setStroke(new BasicStroke(1.0f));
                    point0.x = point0.x + (point1.x - point0.x) / 2;
                    point0.y = point0.y + (point1.y - point0.y) / 2;
                    link.labelPos.x = point0.x;
                    link.labelPos.y = point0.y;
                } else {
                    g2D.setStroke(new BasicStroke(len));
                    g2D.drawLine(point0.x, point0.y, link.labelPos.x, link.labelPos.y);
                    g2D.drawLine(link.labelPos.x, link.labelPos.y, point1.x, point1.y);
                    g2D.setStroke(new BasicStroke(1.0f));
                    point0.x = link.labelPos.x;
                    point0.y = link.labelPos.y;
                }
                // The label is centred on point0 over a filled box; the selected link is drawn
                // white on dark green.
                int stringWidth = g.getFontMetrics().stringWidth(link.label);
                int stringHeight = g.getFontMetrics().getHeight();
                Color color0;
                Color color1;
                if (link == map.selectedLink) {
                    color0 = Color.white;
                    color1 = ColorEntry.darkGreen;
                } else {
                    color0 = Color.black;
                    color1 = ColorEntry.lightGray;
                }
                int i3 = point0.x - stringWidth / 2;
                int i4 = point0.y - stringHeight / 2;
                g.setColor(color1);
                g.fillRect(i3 - 1, i4, stringWidth + 1, stringHeight + 1);
                g.setColor(color0);
                g.drawString(link.label, i3, point0.y + stringHeight / 2);
            }
        }
        for (int counter = 0; counter < map.shapes.size(); counter++) {
            AlarmRow icon = (AlarmRow) map.shapes.elementAt(counter);
            // The icon being carried during a pending placement is hidden from its old place.
            if (icon.hoverState != 0 &&
                    icon.dragState != 0 && window.pendingPlacement) {
                continue;
            }
            // The coloured box is inset by a fifth of the icon size; size 60 with 60 by 60 bounds
            // gives margin 12 and a 31 by 30 box.
            int margin = icon.size / 5;
            int innerWidth = icon.bounds.width - margin * 2 - 5;
            int innerHeight = icon.bounds.height - margin * 2 - 6;
            rect.setBounds(icon.bounds.x + margin, icon.bounds.y + margin, innerWidth, innerHeight);
            // The box takes the icon's severity colour, but severityColors[4] when its device is
            // under maintenance.
            if (icon.device == null ||
                    icon.device.isMaintained() == false) {
                g.setColor(AlarmManager.severityColors[icon.colorIndex]);
            } else {
                g.setColor(AlarmManager.severityColors[4]);
            }
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
            if (icon == map.selected) {
                MainMvConf.drawBevel(g, rect, true);
            } else {
                MainMvConf.drawBevel(g, rect, false);
            }
            int iconX = icon.bounds.x;
            int iconY = icon.bounds.y;
            Image iconImage = icon.image;
            int iconSize = icon.size;
            double scaleFactor = map.scale * icon.scale;
            Rectangle clipRect = rect;
            double effectiveScale = scaleFactor;
            int scaledSize = iconSize;
            Image imgToDraw = iconImage;
            int topY = iconY;
            int leftX = iconX;
            Graphics gfx = g;
            MapPanel panel = this;
            // Effective scale is map scale times icon scale: between 0.9 and 1.1 the image is
            // drawn at its own size, from 1.1 up at half the icon size, and below 0.9 at size /
            // 2.5, so size 64 gives 32 or 25 pixels.
            if (effectiveScale > 0.9 && effectiveScale < 1.1) {
                gfx.drawImage(imgToDraw, leftX + scaledSize / 4, topY + scaledSize / 4, panel);
            } else if (effectiveScale >= 1.1) {
                gfx.drawImage(imgToDraw, leftX + scaledSize / 4, topY + scaledSize / 4,
                        scaledSize / 2, scaledSize / 2, panel);
            } else {
                gfx.drawImage(imgToDraw, leftX + scaledSize / 4, topY + scaledSize / 4,
                        (int) (scaledSize / 2.5), (int) (scaledSize / 2.5), panel);
            }
            g.setColor(Color.black);
            g.drawRect(clipRect.x - 1, clipRect.y - 1, clipRect.width + 2, clipRect.height + 2);
            // The blink marker is left out of images rendered for web clients.
            if (icon.device != null &&
                    icon.device.dirty != 0 && obj instanceof Graphics) {
                point.x = rect.x;
                point.y = rect.y;
                g.drawImage(blinkIcon, point.x, point.y, this);
            }
            // Devices under maintenance are crossed out with two diagonals.
            if (icon.device != null &&
                    icon.device.isMaintained()) {
                g2D.setStroke(new BasicStroke(2.0f));
                g2D.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
                g2D.drawLine(rect.x + rect.width, rect.y, rect.x, rect.y + rect.height);
                g2D.setStroke(new BasicStroke(1.0f));
            }
            Color color0;
            Color color1;
            if (icon == map.selected) {
                color0 = Color.white;
                color1 = Color.blue;
            } else {
                color0 = Color.black;
                color1 = ColorEntry.lightGray;
            }
            // Font index is (int)(combined scale * 10) - 1, clamped to 0 to 18; scale 1.0 gives
            // fonts[9] and 2.5 gives 24, clamped to 18.
            int fontIndex = (int) (icon.scale * map.scale * 10.0) - 1;
            if (fontIndex < 0) {
                fontIndex = 0;
            }
            if (fontIndex > 18) {
                fontIndex = 18;
            }
            g.setFont(fonts[fontIndex]);
            int nameLength = icon.name.length();
            String nameStr = icon.name;
            int stringCounter = 0;
            // Device names are drawn in lines of at most 16 characters
            while (nameLength > 0) {
                int y;
                int chunkLen;
                stringCounter++;
                // Each pass takes up to 16 characters starting at 16 times the line number so far;
                // a 20 character name draws characters 0 to 15 and then 16 to 19, one font height
                // lower, centred under the icon.
                chunkLen = nameLength;
                if (nameLength > 16) {
                    chunkLen = 16;
                }
                nameLength -= chunkLen;
                int substringStart = 16 * (stringCounter - 1);
                String substr = nameStr.substring(substringStart, substringStart + chunkLen);
                int substrWidth = g.getFontMetrics().stringWidth(substr);
                int substrHeight = g.getFontMetrics().getHeight();
                y = icon.bounds.y + icon.bounds.height - 6 + (stringCounter - 1) * substrHeight;
                int x = icon.bounds.x + (icon.size - substrWidth) / 2;
                g.setColor(color1);
                g.fillRect(x - 1, y - substrHeight + 4, substrWidth + 1, substrHeight);
                g.setColor(color0);
                g.drawString(substr, x, y + 1);
            }

        }

        // The toolbar and legend are drawn at the viewport's view position with the same geometry
        // as buttonAt (2 pixel gap, 19 pixel box, 20 pixel image, 22 pixel pitch), so hit tests
        // stay in line with what is drawn.
        if (obj instanceof Graphics) {
            point0 = window.mapPanel.scrollPane.getViewport().getViewPosition();
            g.drawRect(point0.x, point0.y, width, 22);
            g.setColor(ColorEntry.lightGray);
            g.fillRect(point0.x, point0.y, width, 22);
            point0.y++;
            for (int counter = 0; counter < buttonCount; counter++) {
                point0.x += 2;
                g.drawImage(buttonImages[counter], point0.x, point0.y, 20, 20, null);
                rect.setBounds(point0.x, point0.y, 19, 19);
                if (counter == pressedButton) {
                    MainMvConf.drawBevel(g, rect, true);
                } else {
                    MainMvConf.drawBevel(g, rect, false);
                }
                g.setColor(Color.black);
                g.drawRect(rect.x - 1, rect.y - 1, rect.width + 2, rect.height + 2);
                point0.x += 20;
            }
            g.setFont(FontSettings.getInstance().buttonFont);
            // The legend shows six severities in severityRankOrder, after a "Legend:" caption
            // placed 30 pixels past the last button, each box 15 pixels after the previous one.
            for (int counter = 0; counter < 6; counter++) {
                if (counter == 0) {
                    point0.x += 30;
                    String text = "Legend:";
                    int w = g.getFontMetrics().stringWidth(text);
                    int h = g.getFontMetrics().getHeight();
                    rect.setBounds(point0.x, point0.y + 3, w + 4, h + 3);
                    point0.x = rect.x + rect.width;
                    g.setColor(Color.black);
                    g.drawString(text, rect.x + 2, rect.y + h - 2);
                }
                point0.x += 15;
                g.setColor(AlarmManager.severityColors[AlarmManager.severityRankOrder[counter]]);
                String sevLabel = AlarmManager.alarmSeverityLabels[AlarmManager.severityRankOrder[counter]];
                int labelWidth = g.getFontMetrics().stringWidth(sevLabel);
                int labelHeight = g.getFontMetrics().getHeight();

                rect.setBounds(point0.x, point0.y + 3 - 2, labelWidth + 4, labelHeight + 3);
                point0.x = rect.x + rect.width;
                g.setColor(Color.black);
                g.drawRect(rect.x, rect.y, rect.width, rect.height);
                g.setColor(AlarmManager.severityColors[AlarmManager.severityRankOrder[counter]]);
                g.fillRect(rect.x + 1, rect.y + 1, rect.width - 1, rect.height - 1);
                g.setColor(Color.black);
                g.drawString(sevLabel, rect.x + 2, rect.y + labelHeight - 1);
            }

        } else {
            point.x = 0;
            point.y = 0;
            String healthStr;
            try {
                // The health figure uses the %.3f pattern; an IOException leaves it as an empty
                // string.
                healthStr = Formatter.format("%.3f", HtmlPageWriter.computeHealth(map));
            } catch (IOException e) {
                healthStr = "";
            }
            String statusStr;
            // visible is cleared by placeLinkPoint; while it is set the banner asks for a click on
            // the new location.
            if (map.visible) {
                statusStr = "******************** CLICK ON THE NEW LOCATION *********************";
                g.setFont(FontSettings.getInstance().buttonFont);
                g.setColor(Color.red);
            } else {
                statusStr = (MainMvConf.appName +
                        " : map='" + map.name + "'" +
                        " : map health/SLA=" + healthStr + "%" +
                        " : NMS  IP=" + MainMvConf.nmsAddress +
                        " : CLICK ON A DEVICE ICON TO OPEN THE DEVICE WINDOW");
                g.setFont(FontSettings.getInstance().buttonFont);
                g.setColor(Color.black);
            }
            g.drawString(statusStr, 2, 14);
        }
        return img;
    }

    /**
     * Recomputes the state of an entry that stands for a map: the map whose name equals the
     * entry's session name is scanned, and the most severe value found in its devices'
     * pollInterval fields becomes the entry's own, with 4 as the start. Values are compared
     * through AlarmManager.severityIndexMap, and a lower mapped rank wins; negative values are
     * ignored. The entry's dirty flag is cleared and set again if any device there is dirty. On a
     * change the entry's view icon is updated, or, without a view, the first icon of that name on
     * every map.
     */
    public static void updateDeviceState(Device2 deviceData) {
        MapPage mapPage = null;
        int minSeverity = 4;
        // Cleared first so a page with no dirty device leaves the entry not blinking.
        deviceData.dirty = 0;
        mapPage = MainMvConf.findMap(deviceData.session.sessionName);
        if (mapPage == null) {
            return;
        }
        for (int counter = 0; counter < mapPage.shapes.size(); counter++) {
            AlarmRow alarmRowObj;
            alarmRowObj = (AlarmRow) mapPage.shapes.elementAt(counter);
            if (alarmRowObj.device != null) {
                if (alarmRowObj.device.pollInterval >= 0 &&
                        minSeverity >= 0 &&
                        AlarmManager.severityIndexMap[alarmRowObj.device.pollInterval] <
                                AlarmManager.severityIndexMap[minSeverity]) {
                    minSeverity = alarmRowObj.device.pollInterval;
                }
                if (alarmRowObj.device.dirty != 0) {
                    deviceData.dirty = 1;
                }
            }
        }
        // Nothing is redrawn when the severity stays the same, even if the dirty flag changed.
        if (deviceData.pollInterval != minSeverity) {
            deviceData.pollInterval = minSeverity;
            if (deviceData.view != null) {
                AlarmRow alarmRowObj = deviceData.view;
                alarmRowObj.setSeverity(minSeverity, false);
                return;
            }
            for (int mapCounter = 0; mapCounter < MainMvConf.mapList.size(); mapCounter++) {
                MapPage currentMap = (MapPage) MainMvConf.mapList.elementAt(mapCounter);
                for (int shapeCounter = 0; shapeCounter < currentMap.shapes.size(); shapeCounter++) {
                    AlarmRow candidate = (AlarmRow) currentMap.shapes.elementAt(shapeCounter);
                    if (candidate.name.equalsIgnoreCase(deviceData.session.sessionName)) {
                        candidate.setSeverity(minSeverity, false);
                        break;
                    }
                }
            }

        }
    }

    /**
     * Disables device menu items that do not fit the icon's device and then shows the menu at the
     * point. tcpMode 0 disables the services monitor, a nonzero networkType disables the MIB and
     * interface items, and format 0 disables the connection tools, adding alarm and action items
     * for SUBMAP icons. With a null icon or device the menu is shown as it stands.
     */
    public final void showNodeMenu(AlarmRow sourceIcon, Point point, Component component) {
        if (sourceIcon != null && sourceIcon.device != null) {
            if (sourceIcon.device.tcpMode == 0) {
                disableDeviceItem(391);
            }
            if (sourceIcon.device.networkType != 0) {
                disableDeviceItem(540);
                disableDeviceItem(551);
                disableDeviceItem(552);
                deviceMenu.findItem(337).setEnabled(false);
                deviceMenu.findItem(339).setEnabled(false);
                deviceMenu.findItem(547).setEnabled(false);
                deviceMenu.findItem(383).setEnabled(false);
            }

            if (sourceIcon.device.format == 0) {
                deviceMenu.findItem(542).setEnabled(false);
                deviceMenu.findItem(5420).setEnabled(false);
                deviceMenu.findItem(543).setEnabled(false);
                deviceMenu.findItem(553).setEnabled(false);
                deviceMenu.findItem(544).setEnabled(false);
                deviceMenu.findItem(5440).setEnabled(false);
                disableDeviceItem(560);
                deviceMenu.findItem(564).setEnabled(false);
                deviceMenu.findItem(570).setEnabled(false);
                disableDeviceItem(571);
                if (sourceIcon.type.equals("SUBMAP")) {
                    deviceMenu.findItem(450).setEnabled(false);
                    deviceMenu.findItem(451).setEnabled(false);
                    deviceMenu.findItem(452).setEnabled(false);
                    deviceMenu.findItem(30).setEnabled(false);
                    deviceMenu.findItem(9979).setEnabled(false);
                    deviceMenu.findItem(9978).setEnabled(false);
                }
                disableDeviceItem(392);
            }

        }
        deviceMenu.show(component, point.x, point.y);
    }

    /**
     * Null-checked because ids such as 391, 392, 540, 551, 552, 560 and 571 are added only for
     * some product types.
     */
    private void disableDeviceItem(int id) {
        JMenuItem item = deviceMenu.findItem(id);
        if (item != null) {
            item.setEnabled(false);
        }
    }

    public static Link findLink(String name1, String name2, String ifaceA, String ifaceB,
                                MapPage[] pages, int[] indices, int[] swapped) {
        int commaIndex;
        String ifB = null;
        String ifA = null;
        String ifAn = ifaceA;
        String ifBn = ifaceB;
        MapPage page = null;
        Link link = null;
        commaIndex = ifAn.indexOf(',');
        if (commaIndex != -1) {
            ifAn = ifAn.substring(0, commaIndex);
        }
        commaIndex = ifBn.indexOf(',');
        if (commaIndex != -1) {
            ifBn = ifBn.substring(0, commaIndex);
        }
        for (int pageCounter = 0; pageCounter < MainMvConf.mapList.size(); pageCounter++) {
            if (pages != null && pages[0] != null) {
                page = pages[0];
                // Forces the outer loop to stop after this single page.
                pageCounter = MainMvConf.mapList.size();
            } else {
                page = (MapPage) MainMvConf.mapList.elementAt(pageCounter);
            }
            for (int linkCounter = 0; linkCounter < page.links.size(); linkCounter++) {
                link = (Link) page.links.elementAt(linkCounter);
                ifA = link.ifaceA;
                if ((commaIndex = ifA.indexOf(',')) != -1) {
                    ifA = ifA.substring(0, commaIndex);
                }
                ifB = link.ifaceB;
                if ((commaIndex = ifB.indexOf(',')) != -1) {
                    ifB = ifB.substring(0, commaIndex);
                }
                boolean linkMatch = false;
                boolean swapMatch = false;
                if (name1.equals(link.deviceA) && name2.equals(link.deviceB) &&
                        ifA.equals(ifAn) && ifB.equals(ifBn)) {
                    linkMatch = true;
                } else if (name2.equals(link.deviceA) && name1.equals(link.deviceB) &&
                        ifA.equals(ifBn) && ifB.equals(ifAn)) {
                    swapMatch = true;
                } else {
                    continue;
                }
                if (pages != null) {
                    pages[0] = page;
                }
                if (indices != null) {
                    indices[0] = linkCounter;
                }
                if (swapped != null) {
                    if (swapMatch) {
                        swapped[0] = 1;
                    } else {
                        swapped[0] = 0;
                    }
                }
                return link;
            }
        }

        return null;
    }

    /**
     * Recolours the links that end at the given interface and reports status changes. Only links
     * of priority 0 are considered, and one end must name the interface's device by baseName and
     * give its address string as endpoint. State -1 gives white and code 46, 0 gives red and 45, 1
     * gives dark green and 47; other states keep the colour and use empty text with code 46. A
     * message is sent only when the status text changes, and not when i is -2.
     */
    public final void updateLinkStatus(InterfaceStats interfaceStats, int i) {
        MapFrame mapFrame = (MapFrame) MainMvConf.context.owner.frame;
        // The device's name field holds the name of the map it sits on.
        MapPage mapPage = MainMvConf.findMap(interfaceStats.owner.name);
        if (mapPage == null) {
            return;
        }
        String entry = interfaceStats.getAddressString();
        boolean matched = false;
        for (int j = 0; j < mapPage.links.size(); j++) {
            Link link = (Link) mapPage.links.elementAt(j);
            if (link.priority != 0 ||
                    !(link.deviceA.equals(interfaceStats.owner.baseName) && link.getEndpointA().equals(entry) ||
                            link.deviceB.equals(interfaceStats.owner.baseName) && link.getEndpointB().equals(entry))) {
                continue;
            }
            int codeA = 46;
            String text = "";
            int severity = interfaceStats.state;
            if (severity == -1) {
                link.colorIndex = 1;
                text = "Connection Link is UNKNOWN";
                codeA = 46;
            } else if (severity == 0) {
                link.colorIndex = 6;
                text = "Connection Link is DOWN";
                codeA = 45;
            } else if (severity == 1) {
                link.colorIndex = 3;
                text = "Connection Link is UP";
                codeA = 47;
            }
            if (link.statusText == null ||
                    !link.statusText.equals(text)) {
                matched = true;
                link.statusText = text;
                if (i != -2) {
                    String msgText = text + " " +
                            link.label + ": " +
                            link.description + " " +
                            link.deviceA + ":" +
                            link.ifaceA + " <-> " +
                            link.deviceB + ":" +
                            link.ifaceB;
                    // The message carries five variables: the full text in slot 0, then device A,
                    // interface A, device B and interface B in slots 1 to 4.
                    VariableTable varTable = new VariableTable();
                    Variable var = varTable.addNewVariable(0);
                    var.data.setString(msgText, (short) 4);
                    var = varTable.addNewVariable(1);
                    var.data.setString(link.deviceA, (short) 4);
                    var = varTable.addNewVariable(2);
                    var.data.setString(link.ifaceA, (short) 4);
                    var = varTable.addNewVariable(3);
                    var.data.setString(link.deviceB, (short) 4);
                    var = varTable.addNewVariable(4);
                    var.data.setString(link.ifaceB, (short) 4);
                    MainMvConf.context.requestSender.send(MainMvConf.settings, varTable, 0, 0, codeA);
                    varTable.dispose();

                }
            }
        }
        // The repaint check uses the frame held by the context owner, not this panel's window.
        if (matched == true) {
            if (mapPage == mapFrame.currentMap) {
                repaint();
            }
        }
    }

    /**
     * Script command getLinkData (^n=getLinkData([number])): fills ^n.0 label, ^n.1 device A, ^n.2
     * device B, ^n.3 interface A, ^n.4 interface B and ^n.5 description from the selected link of
     * the current map, or from its link of that 1-based number. Returns 0 when there is none.
     */
    public static int getLinkData(CtrlWindow ctx, Command cmd) {
        long[] number = new long[1];
        // The target must be a ^ variable; the number is optional, but when given it must parse.
        if (cmd.targetVar == null || cmd.targetVar.charAt(0) != '^'
                || cmd.params != null && !ctx.parseNumber(cmd.params, number))
            return cmd.reportError(ctx, "should be : ^var=getLinkData([number])");
        MapPage map;
        Link link;
        if (MainMvConf.mainWindow == null || (map = MainMvConf.mainWindow.currentMap) == null)
            return 0;
        if (cmd.params == null)
            link = map.selectedLink;
        else
            link = number[0] >= 1 && number[0] <= map.links.size() ? (Link) map.links.elementAt((int) number[0] - 1) : null;
        if (link == null)
            return 0;
        String[] fields = { link.label, link.deviceA, link.deviceB, link.ifaceA, link.ifaceB, link.description };
        for (int i = 0; i < fields.length; i++)
            ctx.resolveValue(cmd.resultIndex, i, true).setString(fields[i] == null ? "" : fields[i]);
        return 1;
    }

    /**
     * Script command setLinkData(^n [DELETE]): creates or updates the link between the devices
     * named in ^n.1 and ^n.2 (fields as getLinkData) and saves its map; with DELETE it removes
     * that link. Returns 1 on success, 0 otherwise.
     */
    public static int setLinkData(CtrlWindow ctx, Command cmd) {
        String[] args;
        // The argument must start with ^ and is split on spaces into at most two fields: the
        // variable and an optional DELETE.
        if (cmd.params == null || cmd.params.charAt(0) != '^'
                || (args = AddressUtils.splitFields(' ', cmd.params, 2)).length == 0)
            return cmd.reportError(ctx, "should be : setLinkData(^var [DELETE])");
        int n = (int) AddressUtils.parseNumberAt(args[0], null, 1);
        String[] f = new String[6];
        for (int i = 0; i < f.length; i++) {
            Variable v = ctx.variableTable.getVariable(n, i);
            // Slots 0 to 5 are read from that variable; missing ones become "" and all are
            // trimmed.
            f[i] = v == null || v.data.getString() == null ? "" : v.data.getString().trim();
        }
        MapPanel panel = MainMvConf.mainWindow.mapPanel.detailPanel;
        if (args.length > 1 && args[1].equalsIgnoreCase("DELETE")) {
            MapPage[] page = new MapPage[1];
            // findLink is run first to learn which page holds the link, so removeLink is limited
            // to that page, which is then saved.
            if (findLink(f[1], f[2], f[3], f[4], page, null, null) == null
                    || panel.removeLink(f[1], f[2], f[3], f[4], page[0]) == 0)
                return 0;
            MapFrame.saveMap(page[0]);
            return 1;
        }
        // Both device names are needed to create or update a link.
        if (f[1].length() == 0 || f[2].length() == 0)
            return 0;
        // An empty label becomes "-", which then replaces any existing label; colour 0 and width 1
        // are set, priority -1 keeps the stored one, and dirty false makes createLink save the
        // page.
        return panel.createLink(f[0].length() == 0 ? "-" : f[0], f[1], f[2], 0, 1, f[3], f[4], null,
                f[5], -1, false, "", "");
    }

    /**
     * Opens the link description dialog: a new variable table gets the number 98 in slot 0 and the
     * four strings in slots 1 to 4, is registered with MainMvConf.addHandle, and the dialog
     * receives "^" followed by that handle.
     */
    public static void showLinkDescription(String s1,
                                           String s2, String s3, String s4) {
        VariableTable variable;
        Variable var;
        variable = new VariableTable();
        var = variable.createVariableAt(0);
        var.setLong(98L);
        var = variable.createVariableAt(1);
        var.data.setString(s1, (short) 4);
        var = variable.createVariableAt(2);
        var.data.setString(s2, (short) 4);
        var = variable.createVariableAt(3);
        var.data.setString(s3, (short) 4);
        var = variable.createVariableAt(4);
        var.data.setString(s4, (short) 4);
        String hdl = "^";
        hdl += MainMvConf.addHandle(variable);
        new CtrlWindow("DLG_DESCLINK", "@extdir\\desclink", MainMvConf.context.owner,
                null, null, 0, hdl, null, 0, null, null);
    }

    /**
     * Finds the dialog window whose visible view panel lies under a screen point and returns it,
     * or null. The frame owned by the context owner, the auxiliary window, linked windows and
     * windows without a frame are skipped. If several windows contain the point, the last one in
     * manager order is returned. Unless strHash is "-", the point is turned into panel coordinates
     * and hit-tested on the dialog layout; a positive id stores ip, hash and id joined by tabs in
     * MainMvConf.spareText and dispatches event 32761 to that window.
     */
    static CtrlWindow findDropTarget(Point point,
                                     int codeType2,
                                     String ipaddr,
                                     String strHash) {
        int capacity;
        CtrlWindow obj;
        DialogFrame frame;
        Component comp;
        Point point2 = new Point();
        CtrlWindow found = null;

        // The loop runs up to and including lastIndex.
        for (capacity = 0; capacity <= MainMvConf.manager.lastIndex(); capacity++) {
            if ((obj =
                    (CtrlWindow) MainMvConf.manager.elementAt(capacity)) == MainMvConf.auxWindow ||
                    obj.linked != null || obj.frame == null ||
                    obj.frame == MainMvConf.context.owner.frame) {
                continue;
            }
            int droppedId = 0;
            frame = (DialogFrame) obj.frame;
            if ((comp = frame.viewPanel).isVisible()) {
                Point screenLocation = comp.getLocationOnScreen();
                Rectangle rect = comp.getBounds();
                // getBounds is relative to the parent, so the rectangle is moved to the panel's
                // screen position before testing the screen point.
                rect.setBounds(screenLocation.x, screenLocation.y, rect.width, rect.height);
                if (rect.contains(point.x, point.y)) {
                    found = obj;
                    if (!strHash.equals("-")) {
                        point2.setLocation(point.x - screenLocation.x, point.y - screenLocation.y);
                        droppedId = ((DialogFrame) obj.frame).layout.hitTest(point2);
                        if (droppedId > 0) {
                            MainMvConf.spareText = ipaddr + "\t" + strHash + "\t" + droppedId;
                            obj.dispatchEvent(32761, 1, 0);
                        }
                    }
                    if (AlarmRow.log.isInfoEnabled()) {
                        AlarmRow.log.info("spp=(" + point.x + "," + point.y + ") rect=(" +
                                screenLocation.x + "," + screenLocation.y + " " + rect.width + "," + rect.height + ") " +
                                "dropppedid=" + droppedId + ":" + obj.dialogName + ":" + ipaddr + ":" + strHash);
                    }
                }
            }

        }

        return found;
    }
}
