package com.telvavex.mv.gui;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and files with one of the added extensions.
 */
public final class ExtensionFileFilter extends FileFilter {
    private final Vector extensions = new Vector();
    private String description = "";

    public final void addExtension(String ext) {
        this.extensions.add(ext.toLowerCase());
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory())
            return true;
        String name = f.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        return dot != -1 && this.extensions.contains(name.substring(dot + 1));
    }

    @Override
    public String getDescription() {
        return this.description;
    }
}
