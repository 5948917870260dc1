/*
 * Builds a popup menu whose items are identified by a numeric action command, each with an
 * optional mnemonic taken from an '&' marker and an optional icon. Every item's actions go to the
 * owning panel's window. Items are kept in a list so they can be found by number, and all are
 * re-enabled each time the menu hides. While the menu is shown, the main window is flagged as
 * having a menu open.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class ContextPopupMenu extends JPopupMenu implements PopupMenuListener {
	JMenu primaryMenu;
	JMenu secondaryMenu;
	/**
	 * This field is static, so the owner of the most recently constructed menu supplies the action
	 * listener for every item created afterwards, including items made by the static createItem.
	 */
	private static MapPanel handler;

	public ContextPopupMenu(MapPanel owner) {
		primaryMenu = null;
		secondaryMenu = null;
		items = new ArrayList();
		handler = owner;
		addPopupMenuListener(this);
	}

	public final void addItem(int i, String s, String s1) {
		JMenuItem jmenuitem = createItem(i, s, s1);
		add(jmenuitem);
		items.add(jmenuitem);
	}

	public static JMenuItem createItem(int i, String s, String s1) {
		char c = '\0';
		int j = -1;
		// Example: "Sa&ve" gives mnemonic 'v' and label "Save"; only the first '&' is handled.
		if ((j = s.indexOf('&')) != -1) {
			c = s.charAt(j + 1);
			s = s.substring(0, j) + s.substring(j + 1);
		}
		ImageIcon imageicon = null;
		Image image;
		if ((s1 != null) && ((image = ResourceModule.lan4Module.getImage2(s1,
				null)) != null))
			imageicon = new ImageIcon(image);

		JMenuItem jmenuitem;
		(jmenuitem = new JMenuItem(s)).addActionListener(handler.window);
		if (imageicon != null)
			jmenuitem.setIcon(imageicon);
		if (c != 0)
			jmenuitem.setMnemonic(c);
		// The id is stored as its decimal string, which is what findItem compares against.
		jmenuitem.setActionCommand((new StringBuilder()).append(i).toString());
		return jmenuitem;
	}

	public final JMenuItem findControl(int i) {
		return findItem(i);
	}

	public final JMenuItem findItem(int i) {
		for (JMenuItem jmenuitem : (List<JMenuItem>) items) {
			if (Integer.toString(i).equals(jmenuitem.getActionCommand())) {
				return jmenuitem;
			}
		}

		return null;
	}

	@Override
	public final void popupMenuCanceled(PopupMenuEvent popupmenuevent) {
	}

	@Override
	public final void popupMenuWillBecomeVisible(PopupMenuEvent popupmenuevent) {
		MainMvConf.mainWindow.menuOpen = true;
	}

	@Override
	public final void popupMenuWillBecomeInvisible(PopupMenuEvent popupmenuevent) {
		// Re-enabling on hide means items disabled for one showing start out enabled the next
		// time.
		for (JMenuItem jmenuitem : (List<JMenuItem>) items)
			jmenuitem.setEnabled(true);

	}

	final List items;

}
