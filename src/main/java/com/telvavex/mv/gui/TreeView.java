/*
 * A JTree for a script window that keeps its own flat list of nodes and a list of root children
 * alongside the Swing model. MvTreeNode adds itself to both lists, and findNode searches the flat
 * list by id. For an unlinked window the constructor builds the local tree with a scroll pane,
 * renderer, tooltips and mouse listener. For a linked window it only sends treeCreate to the peer,
 * leaving rootNode and scrollPane null.
 */
package com.telvavex.mv.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.session.RequestDispatcher;

/**
 * This class represents a tree view and provides methods to manipulate it.
 */

public final class TreeView extends JTree implements ComponentListener {

	/** Associated ctrl window */
	public CtrlWindow context;

	/** All nodes are stored here */
	Vector nodes = new Vector(10, 5);

	/**
	 * Root of the Swing model, set only for an unlinked window; MvTreeNode uses it as the parent
	 * of top-level nodes.
	 */
	DefaultMutableTreeNode rootNode;

	/** Children of the root node. */
	Vector rootChildren = new Vector(10, 5);

	/** Scrollpane that contains the tree */
	JScrollPane scrollPane;

	/**
	 * Desired tree background color. This value is used by TreeNodeRenderer to
	 * paint a tree.
	 */
	int background;

	/**
	 * Id of the last pressed node, set by TreeMouseListener; -1 until a node is pressed.
	 */
	int selectedId = -1;

	/** The tree identifier. */
	int treeId;

	int depth = 1;

	/** Owner DialogFrame reference. @see DialogFrame. */
	private DialogFrame owner;

	public TreeView(CtrlWindow ctrlWindow, int id, int background) {
		super(new DefaultMutableTreeNode(""));
		this.context = ctrlWindow;
		// The window's frame must be a DialogFrame, otherwise the cast throws.
		this.owner = (DialogFrame) context.frame;
		treeId = id;
		this.background = background;
		if (this.context.linked == null) {
			rootNode = (DefaultMutableTreeNode) ((DefaultTreeModel) getModel()).getRoot();
			getSelectionModel().setSelectionMode(
					TreeSelectionModel.SINGLE_TREE_SELECTION);
			scrollPane = new JScrollPane(this);
			setBackground(new Color(background));
			scrollPane.setBackground(new Color(background));
			// A toggle count of 100 keeps double-clicks from expanding or collapsing nodes;
			// TreeMouseListener turns them into event code 2 instead.
			setToggleClickCount(100);
			setCellRenderer(new TreeNodeRenderer());
			ToolTipManager.sharedInstance().registerComponent(this);
			// The delay is set on the shared ToolTipManager, so it applies to every registered
			// component.
			ToolTipManager.sharedInstance().setInitialDelay(100);
			Component comp;
			// A component in the window's view that already carries this tree id is hidden.
			if ((comp = owner.ctrl.view.findComponent(treeId)) != null)
				comp.setVisible(false);
			addMouseListener(new TreeMouseListener(this));
		} else {
			String message = "treeCreate\t" + treeId + "\t" + background
					+ "\t\r\n";
			RequestDispatcher.sendCommand(context, message, context.linked,
					context.linkedId, null, false);
		}
		return;
	}

	public final void componentHidden(ComponentEvent componentevent) {
	}

	public final void componentMoved(ComponentEvent componentevent) {
	}

	/**
	 * The tree takes the bounds of whichever component reported the resize.
	 */
	public final void componentResized(ComponentEvent event) {
		Component component = event.getComponent();
		reshape(component.getX(), component.getY(), component.getWidth(),
				component.getHeight());
	}

	public final void componentShown(ComponentEvent componentevent) {
	}

	/**
	 * Linear search; with duplicate ids the first node added wins, and an unknown id gives null.
	 */
	final MvTreeNode findNode(int nodeId) {
		for (int i = 0; i < nodes.size(); i++) {
			MvTreeNode node;
			if ((node = (MvTreeNode) nodes.elementAt(i)).id == nodeId)
				return node;
		}

		return null;
	}

}
