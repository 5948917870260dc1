package com.telvavex.mv.gui;

import java.awt.Image;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import com.telvavex.mv.session.RequestDispatcher;

/**
 * A node of a TreeView.
 */

public final class MvTreeNode extends DefaultMutableTreeNode {

	String tooltip;
	String iconKey;
	String text;
	String sortKey = null;

	/** Unique identifier. */
	int id;

	/** Icon for this node, null for default. */
	Image icon = null;

	/** Container Tree. @see com.telvavex.mv.gui.TreeView. */
	private TreeView tree;

	/**
	 * Parent node, or the TreeView itself for a top-level node.
	 */
	private Object parentObject;

	/**
	 * Children nodes (inferiors) of this node.
	 */
	Vector children = null;

	/**
	 * Siblings nodes of this node.
	 */
	Vector siblings;

	/**
	 * MvTreeNode class constructor.
	 * 
	 * @param nodeId Unique id of the node
	 * @param tree Tree which holds the node
	 * @param parentObject Parent node, or the tree for a top-level node
	 * @param lab
	 *            Text on the label of the node
	 * @param img
	 *            Image key of the node
	 * @param depth
	 *            Position among the siblings; out of range appends the node
	 */
	public MvTreeNode(int nodeId, TreeView tree, Object parentObject,
			String lab, String img, int depth) {
		super(lab);
		children = null;
		this.tree = tree;
		this.parentObject = parentObject;
		id = nodeId;
		text = lab;
		iconKey = img;

		// An empty or null key falls back to the default node image key.
		if (iconKey == null || iconKey.equals(""))
			iconKey = "@BMP_BLUENODE";
		tooltip = null;
		tree.nodes.add(this);

		MvTreeNode parent = null;
		DefaultMutableTreeNode gParent;
		// A TreeView parent makes this a top-level node under the hidden root.
		if (parentObject instanceof TreeView) {
			siblings = tree.rootChildren;
			gParent = tree.rootNode;
		} else {
			gParent = (DefaultMutableTreeNode) parentObject;
			parent = (MvTreeNode) gParent;
			if (parent.children == null)
				parent.children = new Vector(10, 10);
			siblings = parent.children;
		}

		// A depth inside the sibling range inserts at that position; any other depth, such as -1,
		// appends.
		if (depth >= 0 && depth < siblings.size())
			siblings.insertElementAt(this, depth);
		else
			siblings.add(this);

		if (tree.context.linked == null) {
			if (depth >= 0 && depth < gParent.getChildCount())
				((DefaultTreeModel) tree.getModel()).insertNodeInto(this,
						gParent, depth);
			else
				((DefaultTreeModel) tree.getModel()).insertNodeInto(this,
						gParent, gParent.getChildCount());

			this.icon = DialogFrame.loadImage(tree.context, iconKey, tree);

			// The first child expands the root row so top-level nodes become visible.
			if (siblings.size() <= 1)
				tree.expandRow(0);
		} else {
			int pId = 0;
			if (parent != null)
				pId = parent.id;
			// Linked trees send the node as tab separated fields, with parent id 0 for a top-level
			// node.
			String message = "treeSetNode\t" + tree.treeId + "\t" + id + "\t"
					+ pId + "\t" + text + "\t" + iconKey + "\t" + depth
					+ "\t\r\n";
			RequestDispatcher.sendCommand(tree.context, message,
					tree.context.linked, tree.context.linkedId, null, false);
		}
	}

	final void refresh() {
		((DefaultTreeModel) tree.getModel()).nodeChanged(this);
		return;
	}

	final synchronized void removeNode() {
		MvTreeNode cTreeNode;

		// The list is scanned in order because siblings has no id lookup.
		for (int i = 0; i < siblings.size(); i++)
			if ((cTreeNode = (MvTreeNode) siblings.elementAt(i)) == this) {
				siblings.remove(i);
				break;
			}

		boolean foundNode = true;
		// The scan restarts after every removal because removal shifts the indexes. Child nodes
		// are removed recursively, so a whole subtree leaves tree.nodes.
		while (foundNode) {
			foundNode = false;
			for (int i = 0; i < tree.nodes.size(); i++) {
				if ((cTreeNode = (MvTreeNode) tree.nodes.elementAt(i)) == this) {
					tree.nodes.remove(i);
					foundNode = true;
					break;
				}
				if (cTreeNode.parentObject == this) {
					tree.nodes.remove(i);
					cTreeNode.removeNode();
					foundNode = true;
					break;
				}
			}
		}
		return;
	}

}
