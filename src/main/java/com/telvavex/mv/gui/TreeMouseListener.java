/*
 * Turns mouse presses on a TreeView into selection and script events for the tree's id. A single
 * press dispatches code 1, and a press with a click count above one dispatches code 2.
 */
package com.telvavex.mv.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/**
 * Trapping Mouse Events for Tree.
 * 
 */
final class TreeMouseListener extends MouseAdapter {

	private TreeView tree;

	TreeMouseListener(TreeView tree) {
		super();
		this.tree = tree;
		return;
	}

	public final void mousePressed(MouseEvent event) {
		int row = tree.getRowForLocation(event.getX(), event.getY());

		TreePath path = tree.getPathForLocation(event.getX(), event.getY());
		// Row 0 (the root) and -1 (no row) are ignored, so pressing the root or empty space
		// selects nothing.
		if (row > 0) {
			MvTreeNode node = (MvTreeNode) path.getLastPathComponent();
			// The node id is stored both as the selected id and as the window's scrollPos before
			// dispatching.
			tree.selectedId = node.id;
			tree.context.scrollPos = node.id;
			if (event.getClickCount() > 1) {
				tree.context.dispatchEvent(tree.treeId, 2, 0);
				return;
			}
			tree.context.dispatchEvent(tree.treeId, 1, 0);
		}
		return;
	}
}
