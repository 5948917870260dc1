/*
 * Node of a named tree with optional label, parent, child list and attached data, all starting
 * null.
 */
package com.telvavex.mv.session;

import java.util.Vector;

public final class TreeNode
{
    String name;
    String label;
    TreeNode parent;
    Vector children;
    Object data;
    TreeNode(String name) {
        this.name = name;
        this.label = null;
        this.children = null;
        this.parent = null;
        this.data = null;
    }
}
