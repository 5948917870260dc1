package com.telvavex.mv.gui;

import java.awt.Point;

/**
 * A link drawn between two device icons of a map page, saved in the page's .lnk file.
 * A label position of -1,-1 means none has been placed yet.
 */
public final class Link {

    public String label;
    public String deviceA;
    public String deviceB;
    public int colorIndex;
    public int widthFactor;
    public String ifaceA;
    public String ifaceB;
    public String mapName;
    public Point labelPos;
    public String description;
    public int priority;
    public String extraA;
    public String extraB;
    /** Last status text shown for the link's interfaces. */
    public String statusText;
    public int dragging;
    public int moving;

    public Link(String label, String deviceA, String deviceB, int colorIndex, int widthFactor,
            String ifaceA, String ifaceB, String mapName, int x, int y, String description,
            int priority, String extraA, String extraB) {
        this.label = label;
        this.deviceA = deviceA;
        this.deviceB = deviceB;
        this.colorIndex = colorIndex;
        this.widthFactor = widthFactor;
        this.ifaceA = ifaceA;
        this.ifaceB = ifaceB;
        this.mapName = mapName;
        this.labelPos = new Point(x, y);
        this.description = description;
        this.priority = priority;
        this.extraA = extraA;
        this.extraB = extraB;
    }

    /** Interface name at end A, the key of its InterfaceStats entry. */
    public final String getEndpointA() {
        return this.ifaceA;
    }

    public final String getEndpointB() {
        return this.ifaceB;
    }
}
