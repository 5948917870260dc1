/*
 * Draws TreeView rows with the default Swing label, then overrides the background, text, icon and
 * tooltip from MvTreeNode fields. Other nodes, such as the root, keep the default text.
 */
package com.telvavex.mv.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A tree cell renderer.
 */

public final class TreeNodeRenderer extends DefaultTreeCellRenderer {

	public TreeNodeRenderer() {
	}

	public final Component getTreeCellRendererComponent(JTree tree,
			Object value, boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		// The superclass runs first, so the overrides below replace its defaults.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
				row, hasFocus);
		// The cast assumes this renderer is installed only on a TreeView.
		TreeView treeView = (TreeView) tree;
		setBackgroundNonSelectionColor(new Color(treeView.background));

		if (node instanceof MvTreeNode) {
			MvTreeNode treeNode = (MvTreeNode) node;
			setText(treeNode.text);
			// With no loaded image, the default icon set by the superclass stays.
			if (treeNode.icon != null)
				setIcon(new ImageIcon(treeNode.icon));
			// The tooltip is reset for each row because one renderer instance serves every row.
			if (treeNode.tooltip != null && !treeNode.tooltip.equals(""))
				setToolTipText(treeNode.tooltip);
			else
				setToolTipText(null);
		} else

			setToolTipText(null);
		return this;
	}
}
