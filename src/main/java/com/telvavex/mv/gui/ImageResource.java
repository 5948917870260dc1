package com.telvavex.mv.gui;

import java.awt.Image;
import java.util.List;
import java.util.Vector;

/**
 * An image loaded from a resource module, kept so later requests for the same name reuse it.
 * A requestor (ButtonImage) keeps the ones it loaded in its pending list; the others go to the
 * global list.
 */
public final class ImageResource {
    static final Vector loaded = new Vector();

    public final String name;
    public final boolean isIcon;
    public final String path;
    private final Image image;

    public ImageResource(String name, Image image, boolean isIcon, String path) {
        this.name = name;
        this.image = image;
        this.isIcon = isIcon;
        this.path = path;
    }

    public final Image getImage() {
        return this.image;
    }

    /** The image file, for sending it to a web client. */
    public final String getPath() {
        return this.path;
    }

    public static ImageResource lookup(String name, List list, boolean isIcon) {
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                Object o = list.get(i);
                if (o instanceof ImageResource) {
                    ImageResource r = (ImageResource) o;
                    if (r.isIcon == isIcon && r.name.equalsIgnoreCase(name))
                        return r;
                }
            }
        }
        return null;
    }

    public static ImageResource lookup(String name, boolean isIcon) {
        return lookup(name, loaded, isIcon);
    }
}
