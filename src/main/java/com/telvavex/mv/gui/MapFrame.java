/*
 * Runs the main network-map window: it holds the map page being shown and the panel that draws it,
 * turns queued GUI tasks and numbered menu commands into map and dialog actions, and edits map
 * icons, labels and links. Most state is shared through static MainMvConf fields (mapList,
 * rootWindow, context, settings), so the static helpers and the instance methods work on the same
 * maps and devices. Task and menu handlers call into the icon editors (resizeIcon, resizeMapIcons,
 * arrangeIcons), and those check rights through canEdit. saveMap writes each map to its .coo, .lnk
 * and shared maps.all files under @data, and addIcon reads the .coo and .lnk files back the first
 * time an icon is added to a map whose label list is empty.
 */
package com.telvavex.mv.gui;

import com.text.format.Formatter;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.MenuDefinition;
import com.telvavex.mv.kernel.PlatformMode;
import com.telvavex.mv.kernel.UserAuthManager;
import com.telvavex.mv.kernel.UserAccount;
import com.telvavex.mv.kernel.AppServiceRegistry;
import com.telvavex.mv.kernel.alarm.AlarmStore;
import com.telvavex.mv.kernel.snmp.SnmpManager;
import com.telvavex.mv.kernel.snmp.SnmpRequest;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.AlarmRequest;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.mv.session.WebClient;
import com.telvavex.mv.gui.widgets.SheetFrame;
import com.telvavex.util.AddressUtils;

import java.awt.AWTEvent;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.log4j.Logger;

/**
 * Serves as its own action, key and menu listener; menuSelected sets menuOpen and no handler in
 * this class ever clears it.
 */
public class MapFrame extends JFrame implements ActionListener,
		KeyListener, MenuListener {

	/**
	 * Window whose menu page takes any menu command below 9900 in actionPerformed; its view also
	 * shows that page's status text.
	 */
	public CtrlWindow kernel;
	/**
	 * Page the local user sees; requests from a web client use client.map instead, and saveMap
	 * lists this page first in maps.all.
	 */
	public MapPage currentMap;
	/**
	 * Stays null unless the constructor builds the panel, yet most editing and repaint paths
	 * dereference it and its detailPanel.
	 */
	public NetworkPanel mapPanel;

	public SheetFrame mainWindow;
	/**
	 * addIcon pins the new icon and keeps this flag set while the context owner has no linked
	 * window; otherwise addIcon clears it.
	 */
	public boolean pendingPlacement;
	/**
	 * Icon chosen for the next menu command; actionPerformed uses it once, clears it, and prefers
	 * it over currentMap.selected.
	 */
	public AlarmRow selectedIcon;
	public AlarmRow pendingIcon;

	/**
	 * Target of menu ops 9001 (sort its tree node) and 9002 (delete it); both ops reset it to
	 * null.
	 */
	public MapPage mapToDelete;

	static final Logger LOG = Logger.getLogger(MapFrame.class.getName());

	@Override
	public void menuSelected(MenuEvent e) {
		menuOpen = true;
	}

	@Override
	public void menuDeselected(MenuEvent e) {
	}

	@Override
	public void menuCanceled(MenuEvent e) {
	}

	public boolean menuOpen;

	public MapFrame() {

		// Registers the frame globally before the listeners and panel exist, so code that reads
		// MainMvConf.mainWindow during construction already finds this frame.
		MainMvConf.mainWindow = this;

		addWindowListener(new MainWindowListener(this));

		addComponentListener(new MapFrameResizeListener(this));

		// Content pane
		if (MainMvConf.runMode == PlatformMode.NONE && MainMvConf.licensed == false) {
			// Only in run mode NONE without a licence does the frame get a map panel and ignore
			// the close button; in every other case mapPanel is null.
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			mapPanel = new NetworkPanel(this);
			mapPanel.setOpaque(true);
			setContentPane(mapPanel);
		} else
			mapPanel = null;

		this.pack();
	}

	/**
	 * Saves each dirty map other than the current one, then saves the current map by name whether
	 * or not it is dirty. Outside mode NONE, or with no maps, nothing is written. currentMap must
	 * be set whenever mapList is non-empty.
	 */
	public final void saveAllMaps()

	{
		if (MainMvConf.runMode == PlatformMode.NONE && MainMvConf.mapList != null
				&& MainMvConf.mapList.size() != 0) {
			MapFrame me = this;
			if (MainMvConf.mapList != null)
				for (int i = 0; i < MainMvConf.mapList.size(); i++) {
					MapPage m = (MapPage) MainMvConf.mapList.elementAt(i);
					if (m.dirty == true && m != me.currentMap)
						me.saveMap(m);
				}
			// always save current map last
			saveMapByName(currentMap.name);
		}
		// These two flags are set on every call, even when no map was written.
		ServiceRouter.active = false;
		MainMvConf.spareU = true;
	}

	public static boolean busyDevices;
	public static boolean closeRequested;

	@Override
	public void processEvent(AWTEvent evt) {
		super.processEvent(evt);
	}

	/** Queues a task for the UI thread (handleAppEvent). */
	public final void postTask(GuiTask task) {
		MainMvConf.ui.post(task);
	}

	/**
	 * Picks one branch by the exact task type string, and each branch returns; a type that matches
	 * no branch is ignored.
	 */
	public final void handleAppEvent(GuiTask evt) {
		if (evt.type.equals("contev")) {
			GuiTask gui = evt;
			// Worked example: value 24600 gives origin 24, delta -4 and eventIx 2. Only a positive
			// origin is dispatched, and delta is the negated last decimal digit, from 0 to -9.
			int origin = (int) evt.value - 1024 * 24;
			int delta = -(origin % 10);
			int variable = 0;
			int eventIx;
			CtrlWindow cntext;
			if (origin > 0) {
				cntext = gui.context;
				// Skips the auxiliary window and any context that neither the manager nor the
				// holder tracks; the event then goes only to a window that is not open and has a
				// non-empty description.
				if (cntext != MainMvConf.auxWindow
						&& (MainMvConf.manager.hasItem(cntext)
								|| MainMvConf.holder.holds(cntext))) {
					if (!cntext.open) {
						if (cntext.description != null
								&& cntext.description.getText() != null
								&& !cntext.description.getText().equals("")) {
							eventIx = origin / 10;
							cntext.dispatchEvent(delta, variable, eventIx);
						}
					}
				}
			}
			return;
		}

		if (evt.type.equals("snmp")) {
			SnmpRequest task = (SnmpRequest)evt.data;
			SnmpManager.dispatch(task);
			return;
		}

		if (evt.type.equals("contclick")) {
			int control = evt.code;
			CtrlWindow m = evt.context;
			// This control only records the description size and dispatches nothing.
			if (control == 32764) {
				m.descSize = (int) evt.value;
				return;
			}
			// These four controls store the value in variables[0] and dispatch with option 1 and
			// index 0, not with the value itself.
			if (control == 32766
					|| control == 32767
					|| control == 32765
					|| control == 32763) {
				int v = (int) evt.value;
				int opt = 1;
				m.variables[0] = v;
				m.dispatchEvent(control, opt, 0);
				return;
			}
			// A click in the root window is replayed as a menu action whose command is the control
			// number, so actionPerformed parses it back into the same op.
			if (m == MainMvConf.rootWindow) {
				ActionEvent ae = new ActionEvent(new JMenuItem("" + control),
						control, "" + control);
				actionPerformed(ae);
				return;
			}
			m.dispatchEvent(control, (int) evt.value, 0);
			return;
		}

		if (evt.type.equals("WSA_ASYNC")) {
			ServiceRouter.handleMessage(evt);
			return;
		}

		if (evt.type.equals("DO_LAYOUT")) {
			DialogFrame df = (DialogFrame) evt.data;
			df.doLayout();
			df.closeOnLoad(false);
			df.pack();
			return;
		}

		if (evt.type.equals("WM_MVPOST")) {
			ActionContext ac = (ActionContext) evt.data;
			ControlCommands.dispatchAction(ac);
			return;
		}

		if (evt.type.equals("WM_SQLALARM")) {
			AlarmRequest ar = (AlarmRequest) evt.data;
			AlarmManager.sendQueuedAlarm(ar);
			return;
		}

		if (evt.type.equals("WM_TDEDW")) {
			CellTable m = (CellTable) evt.data;
			m.endEdit(true);
			return;
		}
		if (evt.type.equals("MVASYNCH_DELDEVICE")) {
			Device2 d = (Device2) evt.data;
			// The device number is treated as one-based: 0 or less means the device is not in the
			// list, and the removal index is one less.
			int ixDelete = MainMvConf.context.devices.deviceNumber(d);
			if (ixDelete > 0) {
				MainMvConf.context.devices.removeDevice(ixDelete - 1);
				d.release();
			}
			return;
		}

		if (evt.type.equals("WM_TOFRONT")) {
			CtrlWindow m = (CtrlWindow) evt.data;
			JFrame sourceFrame = m.frame;
			DialogFrame d;
			if (sourceFrame != null && sourceFrame instanceof DialogFrame) {
				d = (DialogFrame) sourceFrame;
				// Only dialogs whose window field is null are raised. Always-on-top is switched on
				// and then off so the dialog comes to the front and then returns to normal
				// stacking.
				if (d.window == null) {
					d.setVisible(true);
					int state = d.getExtendedState();
					// Clearing only the ICONIFIED bit restores a minimised dialog and keeps any
					// other state bits, such as maximised.
					d.setExtendedState(state & ~java.awt.Frame.ICONIFIED);
					MainMvConf.setAlwaysOnTop(d, true);
					d.toFront();
					d.requestFocus();
					MainMvConf.setAlwaysOnTop(d, false);
				}
			}
			return;
		}

		if (evt.type.equals("MVASYNCH_WEBSTARTAPP")) {
			WebClient client = (WebClient) evt.data;
			// Opens the web main page for this client; the new window object is not stored by this
			// code.
			new CtrlWindow("WEBMAIN", "@extdir" + "\\"
					+ "webmain", null, null, client, 0,
					null, null, 0, null, null);
			return;
		}
	}

	/**
	 * Flips MainMvConf.mapFrozen: any non-zero value becomes 0, and 0 becomes 1. Only a user in
	 * slot 1 may do this. Messages go to the web client when one is given, otherwise to the root
	 * view. The new value is saved as the SYSFREEZE setting, and the method returns false only
	 * when the request is refused.
	 */
	public static boolean toggleFreeze(WebClient client) {
		UserAccount user;
		String msg = null;
		if (client != null)
			user = client.user;
		else
			user = UserAuthManager.currentUser;
		// The user is dereferenced without a null check, unlike in canEdit.
		if (user.slot != 1)
			msg = "This operation is allowed to SUPERVISOR only";
		if (msg != null) {
			if (client != null)
				client.sendError(msg);
			else
				MainMvConf.rootWindow.view.showMessage(msg);
			return false;
		}
		if (MainMvConf.mapFrozen != 0) {
			MainMvConf.mapFrozen = 0;
			String s = "Map is NOT frozen. Please, click OK.";
			if (client != null)
				client.showMessage(s);
			else
				MainMvConf.rootWindow.view.showMessage("Done", s);
		} else {
			MainMvConf.mapFrozen = 1;
			String s = "Map IS frozen. Please, click OK.";
			if (client != null)
				client.showMessage(s);
			else
				MainMvConf.rootWindow.view.showMessage("Done", s);

		}
		MainMvConf.updateTitle();
		MainMvConf.settings.session.putSetting("SYSFREEZE",
				"" + MainMvConf.mapFrozen, true);
		return true;
	}

	/**
	 * Returns false without a message when the user, map, panel or detail panel is missing. The
	 * role is checked before the freeze, so a user outside slot 1 gets the role message even on a
	 * frozen map.
	 */
	private boolean canEdit(UserAccount user, MapPage map, WebClient client) {
		if (user == null || map == null || mapPanel == null
				|| mapPanel.detailPanel == null)
			return false;

		String msg = null;
		if (user.slot != 1)
			msg = "This operation is allowed to SUPERVISOR only";
		else if (MainMvConf.mapFrozen != 0)
			msg = "Map is frozen. Unfreeze first";
		if (msg != null) {
			if (client != null)
				client.sendError(msg);
			else
				MainMvConf.rootWindow.view.showMessage(msg);
			return false;
		}
		return true;
	}

	/**
	 * Op 9984 resets the icon scale to 1.0, 9985 lowers it by 0.10 and 9986 raises it by 0.10,
	 * with no limit either way; any other op only recomputes the size. The size always comes from
	 * currentMap.fontSize, e.g. 32 * 1.1 = 35.2, truncated to 35.
	 */
	public final void resizeIcon(AlarmRow m, int op, WebClient client) {
		UserAccount user;
		MapPage map;
		if (client != null) {
			user = client.user;
			map = client.map;
		} else {
			user = UserAuthManager.currentUser;
			map = currentMap;
		}

		if (!canEdit(user, map, client))
			return;

		switch (op) {
		case 9984:
			m.scale = 1.0;
			break;
		case 9985:
			m.scale -= 0.10;
			break;
		case 9986:
			m.scale += 0.10;
			break;
		}

		m.size = (int) (currentMap.fontSize * m.scale);
		// Keeps the top-left corner and makes the bounds a square of the new size.
		m.bounds.setBounds(m.bounds.x, m.bounds.y, m.size, m.size);

		repaint();
	}

	/**
	 * Op 9987 resets the map scale to 1.0. Op 9988 is refused once the scale is below 0.5, and op
	 * 9989 once it is above 0.9, so stepping keeps the scale roughly within 0.4 to 1.0; e.g. 0.5
	 * may still shrink to 0.4, but 0.4 may not.
	 */
	public final void resizeMapIcons(WebClient client, int op) {
		UserAccount user;
		MapPage map;
		if (client != null) {
			user = client.user;
			map = client.map;
		} else {
			user = UserAuthManager.currentUser;
			map = currentMap;
		}

		if (!canEdit(user, map, client))
			return;

		switch (op) {
		case 9987:
			map.scale = 1.0;
			break;
		case 9988:
			if (map.scale < 0.5)
				return;
			map.scale -= 0.10;
			break;
		case 9989:
			if (map.scale > 0.9)
				return;
			map.scale += 0.10;
			break;
		}

		// Each icon size is then recomputed from map.fontSize, read after setScale, times the
		// icon's own scale, and the top-left corner is kept.
		map.setScale(map.scale);
		for (int i = 0; i < map.shapes.size(); i++) {
			AlarmRow m1 = (AlarmRow) map.shapes.elementAt(i);
			m1.size = (int) (map.fontSize * m1.scale);
			m1.bounds.setBounds(m1.bounds.x, m1.bounds.y, m1.size, m1.size);
		}
		mapPanel.detailPanel.repaint();
		return;
	}

	/**
	 * Lays the icons out in rows from (24,24), using map.cellWidth and map.cellHeight as the
	 * cursor. A new row starts when the cursor plus the icon size reaches the panel width, and the
	 * row drops by the size of the icon that wrapped. Op 10000 also makes room for labels wider
	 * than their icon.
	 */
	public final void arrangeIcons(WebClient client, int op) {
		UserAccount user;
		MapPage map;
		if (client != null) {
			user = client.user;
			map = client.map;
		} else {
			user = UserAuthManager.currentUser;
			map = currentMap;
		}

		if (!canEdit(user, map, client))
			return;

		// A Graphics object and the old font are taken only for op 10000, and the old font is put
		// back after the loop.
		Graphics g = null;
		Font oldFont = null;
		int fn = 0;
		if (op == 10000) {
			g = mapPanel.detailPanel.getGraphics();
			oldFont = g.getFont();
		}
		map.cellWidth = 24;
		map.cellHeight = 24;
		Rectangle mapRect = mapPanel.detailPanel.getBounds();
		for (int i = 0; i < map.shapes.size(); i++) {
			int width;
			AlarmRow m = (AlarmRow) map.shapes.elementAt(i);
			m.bounds.setBounds(
					map.cellWidth, 
					map.cellHeight,
					m.size, 
					m.size);
			map.cellWidth += m.size;
			if (op == 10000) {
				// Font index: icon scale 1.0 on map scale 1.0 gives 10 - 1 = 9, clamped to the
				// range 0 to 18 of MapPanel.fonts.
				fn = (int) (m.scale * map.scale * 10.0);
				fn--;
				if (fn < 0)
					fn = 0;
				if (fn > 18)
					fn = 18;
				g.setFont(MapPanel.fonts[fn]);
				width = g.getFontMetrics().stringWidth(m.name);
				// Example: a label 60 wide on a 32-wide icon shifts the icon right by 15 and moves
				// the cursor a further 60 - 32 + 15 = 43.
				if (width > m.size) {
					m.bounds.setLocation(m.bounds.x + width / 4, m.bounds.y);
					map.cellWidth += width - m.size + width / 4;
				}
			}
			if (map.cellWidth + m.size >= mapRect.width) {
				map.cellWidth = 24;
				map.cellHeight += m.size;
			}
		}
		if (g != null)
			g.setFont(oldFont);
		mapPanel.detailPanel.repaint();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Timer ticks run the periodic tasks with timerEnabled true only while they run. Any
		// source other than a JMenuItem is ignored, and the op is the number parsed from the
		// item's action command.
		Object source = e.getSource();
		if (source instanceof Timer) {
			MainMvConf.timerEnabled = true;
			BackgroundMonitor.runPeriodicTasks();
			MainMvConf.timerEnabled = false;
			return;
		}
		int op;
		if (!(source instanceof JMenuItem))
			return;

		JMenuItem item = (JMenuItem) source;
		String name = item.getActionCommand();
		MenuDefinition arr;
		op = (int) AddressUtils.parseNumberDefault(name);

		// Dialog-opening ops return at once, before the selected icon or the device context is
		// touched.
		if (op == 330) {
			MainMvConf.rootWindow.openChild("alarmlog", "@local" + "\\"
					+ "alarmlog", null);
			return;
		}
		if (op == 332) {
			MainMvConf.rootWindow.openChild("DLG_ALARMHIS", "@extdir" + "\\"
					+ "alarmhis", null);
			return;
		}
		if (op == 370) {
			MainMvConf.rootWindow.openChild("DLG_DEVLIST", "@local" + "\\"
					+ "devlist", null);
			return;
		}
		if (op == 373) {
			MainMvConf.rootWindow.openChild("DLG_LINKSINV", "@extdir" + "\\"
					+ "linksinv", null);
			return;
		}
		if (op == 374) {
			MainMvConf.rootWindow.openChild("DLG_APPSERVS", "@extdir" + "\\"
					+ "appservs", null);
			return;
		}
		if (op == 713) {
			MainMvConf.rootWindow.openChild("DLG_TOPTEN", "@extdir" + "\\"
					+ "topten", null);
			return;
		}
		if (op == 560) {
			MainMvConf.rootWindow.openChild("DLG_TFTP", "@local" + "\\"
					+ "tftp", null);
			return;
		}

		if (op == 9999
				|| op == 10000) {
			arrangeIcons(null, op);
			return;
		}
		// While a discovery window is open, these map-changing ops are refused with a message.
		if (findDiscoverySession() != null
				&& (op == 105
						|| op == 110
						|| op == 120
						|| op == 130 || op == 38
						|| op == 9997)) {
			MainMvConf.rootWindow.view.showMessage("You cannot perform the operation while discovery is working");
			return;
		}
		// These ops only schedule a repaint here and then fall through to the later checks.
		if (op == 105
				|| op == 110
				|| op == 120
				|| op == 140
				|| op == 130
				|| op == 170
				|| op == 542
				|| op == 543
				|| op == 571
				|| op == 570
				|| op == 553
				|| op == 544
				|| op == 564
				|| op == 340
				|| op == 9991) {
			mapPanel.detailPanel.repaint();
		}
		// Saves only the current map, and only in mode NONE with at least one map loaded.
		if (op == 9993) {
			if (MainMvConf.runMode == PlatformMode.NONE
					&& MainMvConf.mapList.size() > 0) {
				saveMap(currentMap);
				MainMvConf.rootWindow.view.showMessage("Please, click OK",
						"Maps information saved");
			}
			return;
		}

		if (op == 9976) {
			toggleFreeze(null);
			return;
		}

		if (op == 9977) {
			MainMvConf.rootWindow.openChild("DLG_TL1", "@extdir" + "\\"
					+ "tl1", null);
			return;
		}

		if (op == 9992) {
			MainMvConf.rootWindow.openChild("DLG_SNMP", "@extdir" + "\\"
					+ "snmp", null);
			return;
		}

		if (op == 9994) {
			MainMvConf.rootWindow.openChild("DLG_SMTP", "@extdir" + "\\"
					+ "smtp", null);
			return;
		}

		if (op == 9995) {
			MainMvConf.rootWindow.openChild("DLG_HTTP", "@extdir" + "\\"
					+ "http", null);
			return;
		}

		if (op == 9996) {
			MainMvConf.rootWindow.openChild("DLG_IMAGE", "@extdir" + "\\"
					+ "image", null);
			return;
		}

		if (op == 9997) {
			MainMvConf.rootWindow.openChild("DLG_OPENMAP", "@extdir" + "\\"
					+ "openmap", null);
			return;
		}

		if (op == 9998) {
			if (findDiscoverySession() != null)
				return;
			MainMvConf.rootWindow.openChild("DLG_DISCNEW", "@extdir" + "\\"
					+ "discnew", null);
			return;
		}

		// Any command below this point is dropped while the root window is open.
		if (MainMvConf.rootWindow.open)
			return;

		// A pending selectedIcon wins over the map selection. The device context then points at
		// the chosen icon's device, or at the global settings when there is no icon or device.
		AlarmRow m;
		if (selectedIcon != null) {
			m = selectedIcon;
			selectedIcon = null;
			if (MainMvConf.context.listener == null
					|| MainMvConf.context.listener == MainMvConf.settings)
				MainMvConf.context.listener = m.device;
		} else {
			m = currentMap.selected;
		}
		if (MainMvConf.context != null && MainMvConf.context.devices != null) {
			if (m == null || m.device == null) {
				MainMvConf.context.listener = MainMvConf.settings;
				MainMvConf.context.settings = MainMvConf.settings.model;
			} else {
				MainMvConf.context.listener = m.device;
				MainMvConf.context.settings = m.device.model;
			}
		}

		if (op == 9964 && m != null && m.device != null) {
			m.activate(null);
			return;
		}

		if (op == 9001 && mapToDelete != null) {
			MapTreeRenderer.sortChildren(mapToDelete.treeNode);
			mapToDelete = null;
			return;
		}

		// Finds the index of mapToDelete, refuses to delete the current map, asks for
		// confirmation, and passes the index to removeMap, which removes the list entry by that
		// index.
		if (op == 9002 && mapToDelete != null) {
			MapPage m2;
			int ini = 0;
			for (int ix = 0; ix < MainMvConf.mapList.size(); ix++) {
				m2 = (MapPage) MainMvConf.mapList.elementAt(ix);
				if (m2 != mapToDelete)
					continue;
				ini = ix;
				if (m2 == currentMap) {
					MainMvConf.rootWindow.view.showMessage("You cannot delete current map");
					mapToDelete = null;
					return;
				}
				if (MainMvConf.rootWindow.view.askYesNo("Are you sure you want delete map '"
								+ mapToDelete.name + "' ?"))
						removeMap(mapToDelete, ini);
				break;
			}
			mapToDelete = null;
			return;
		}

		// The kernel's menu page handles any op below 9900 and may return status text to show; the
		// map is repainted afterwards.
		if ((arr = kernel.page) != null && op < 9900) {
			String lastStatus;
			if ((lastStatus = arr.runItem(op, kernel)) != null) {
				kernel.view.showMessage(lastStatus);
			}
			mapPanel.detailPanel.repaint();
		}
		// Both ops stop a looping sound, clear the device's dirty mark and repaint only the icon's
		// area; 9991 also opens the alarm acknowledge page for that device.
		if (op == 340 || op == 9991) {
			if (m != null && m.device != null) {
				if (WavePlayer.current != null)
					WavePlayer.current.looping = false;
				if (op == 9991)
					MainMvConf.rootWindow.openChild(null, "@local" + "\\"
							+ "alrackdv", m.device);
				m.device.dirty = 0;
				mapPanel.detailPanel.repaint(m.bounds.x, m.bounds.y,
						m.bounds.width, m.bounds.height);
			}
		}
		// The icon path is stored relative to dataDir with an '@' prefix and spaces turned into
		// '?', because .coo fields are space-separated and addIcon turns '?' back into spaces.
		// Example: dataDir "D:\data" and file "D:\data\icons\my pc.png" give "@\icons\my?pc.png".
		// The repaint runs even when no image was chosen.
		if (m != null && op == 9975) {
			String imageFile;
			Image img;
			if ((imageFile = ControlCommands.chooseImage(MainMvConf.rootWindow, FileUtil.expandPath("@data"
					+ "\\" + "icons"))) != null) {
				if ((img = ImageUtil.loadImage(imageFile)) != null) {
					m.image = img;
					m.iconPath = "@"
							+ imageFile.substring(MainMvConf.dataDir
									.length());
					m.iconPath = m.iconPath.replace(' ', '?');
				}
			}
			MainMvConf.mainWindow.mapPanel.detailPanel.repaint(m.bounds);
		}

		// resizeIcon checks the user's rights again before changing anything.
		if (m != null
				&& (op == 9986
						|| op == 9985 || op == 9984)) {
			resizeIcon(m, op, null);
		}
		if (op == 9979 && m != null && m.device != null) {
			MainMvConf.rootWindow.openChild("DLG_ACTION", "@extdir" + "\\"
					+ "action", m.device);
		}
		if (op == 9978 && m != null && m.device != null) {
			MainMvConf.rootWindow.openChild("DLG_ALTEMAIL", "@extdir" + "\\"
					+ "altemail", m.device);
		}

		// Both alarm pages open only after the user confirms, and alarm views are refreshed first.
		if (op == 9990
				&& MainMvConf.rootWindow.view
						.askYesNo("This may take some time depending on number of unacknowledged alarms.\nClick 'OK' to confirm")) {
			AlarmStore.refreshViews();
			MainMvConf.rootWindow.openChild(null, "@local" + "\\"
					+ "alrackal", null);
		}
		if (op == 9974
				&& MainMvConf.rootWindow.view
						.askYesNo("This will delete all alarms form the current alarms log and \nclear all icons. Click 'OK' to confirm")) {
			AlarmStore.refreshViews();
			MainMvConf.rootWindow.openChild(null, "@local" + "\\"
					+ "alrclrlg", null);
		}

		if (op == 9989
				|| op == 9988
				|| op == 9987) {
			resizeMapIcons(null, op);
		}
		// These ops have no further handling and end here.
		if (op == 9983 || op == 9982 || op == 9981 || op == 9980 || op == 9973) {
			return;
		}

		if (op == 9972) {
			MapTreeRenderer.sortChildren(mapPanel.rootNode);
			return;
		}

		// Op 9971 copies the picked interface from pendingLinkA into pendingLinkB and enables op
		// 9970. Op 9970 needs both, builds "address,name" descriptions for the link dialog, then
		// clears B and disables itself again.
		if (op == 9971) {
			mapPanel.detailPanel.pendingLinkB = mapPanel.detailPanel.pendingLinkA;
			mapPanel.detailPanel.interfaceMenu.findControl(9970).setEnabled(true);
			return;
		}
		if (op == 9970) {
			if (mapPanel.detailPanel.pendingLinkB == null
					|| mapPanel.detailPanel.pendingLinkA == null) {
				MainMvConf.rootWindow.view.showMessage("No Interface previousely copied!");
				return;
			}
			String descA = mapPanel.detailPanel.pendingLinkB.getAddressString();
			if (mapPanel.detailPanel.pendingLinkB.name != null)
				descA += "," + mapPanel.detailPanel.pendingLinkB.name;
			String descB = mapPanel.detailPanel.pendingLinkA.getAddressString();
			if (mapPanel.detailPanel.pendingLinkA.name != null)
				descB += "," + mapPanel.detailPanel.pendingLinkA.name;
			mapPanel.detailPanel.showLinkDescription(
					mapPanel.detailPanel.pendingLinkB.owner.baseName,
					mapPanel.detailPanel.pendingLinkA.owner.baseName, descA,
					descB);
			mapPanel.detailPanel.pendingLinkB = null;
			mapPanel.detailPanel.interfaceMenu.findControl(9970).setEnabled(false);

			return;
		}

		if (op == 9969) {
			MainMvConf.rootWindow.openChild("DLG_DESCLINK", "@extdir" + "\\"
					+ "desclink", null);
			return;
		}
		// The link alarm pages open only when the current map has a selected link.
		if (op == 9967) {
			if (currentMap.selectedLink != null)
				MainMvConf.rootWindow.openChild(null, "@extdir" + "\\"
						+ "alhislnk", null);
			return;
		}
		if (op == 9966) {
			if (currentMap.selectedLink != null)
				MainMvConf.rootWindow.openChild(null, "@extdir" + "\\"
						+ "alcurlnk", null);
			return;
		}

	}

	/**
	 * Scans manager slots 0 through lastIndex inclusive and returns the first window, other than
	 * the root, whose description text equals "discnew" ignoring case; it returns null when there
	 * is none.
	 */
	private static CtrlWindow findDiscoverySession() {
		CtrlWindow c;
		for (int ixt = 0; ixt <= MainMvConf.manager.lastIndex(); ixt++) {
			c = (CtrlWindow) MainMvConf.manager.elementAt(ixt);
			if (c == null)
				continue;
			if (c == MainMvConf.rootWindow)
				continue;
			if (c.description == null || c.description.getText() == null)
				continue;
			if (!c.description.getText().equalsIgnoreCase("discnew"))
				continue;
			return c;
		}
		return null;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// The typed character is compared with the Delete key code; on a match the root view is
		// sent command 140, and the menu is marked open first.
		if (e.getKeyChar() == KeyEvent.VK_DELETE) {
			MainMvConf.mainWindow.menuOpen = true;
			MainMvConf.rootWindow.view.sendCommand(140, 1);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * For each map, this reapplies the scale and reloads the background image from mode unless
	 * mode is "NO". A map with no icons gets one icon for each device that is named after it and
	 * has a primary window and a session name. The status line reports each map in turn, and the
	 * tree's root row is expanded at the end.
	 */
	public final void refreshMaps() {
		if (MainMvConf.mapList == null)
			return;
		for (int i = 0; i < MainMvConf.mapList.size(); i++) {
			MapPage m1 = (MapPage) MainMvConf.mapList.elementAt(i);
			MapPage me=m1;
			m1.setScale(m1.scale);

			m1.icon = null;
			if (!m1.mode.equalsIgnoreCase("NO")) {
				String path = FileUtil.expandPath(m1.mode);
				m1.icon = (new ImageIcon(path)).getImage();
			}
			if (m1.shapes.size() == 0) {
				for (Device2 d : MainMvConf.context.devices) {
					if (d == null)
						continue;
					if (d == MainMvConf.settings)
						continue;
					if (d.primaryWindow == null)
						continue;
					if (d.session.sessionName == null)
						continue;
					if (d.name == null)
						continue;
					if (!d.name.equals(me.name))
						continue;
					MainMvConf.rootWindow.view.showWindowIcon(d, d.session.sessionName,
									d.model.config.typeId);
				}

			}
			if (MainMvConf.statusContext != null)
				MainMvConf.statusContext.view.setText(11,"Wait, map '"
								+ me.name + "' contains "+ me.shapes.size() + " icons...");
		}
		mapPanel.tree.expandRow(0);
	}

	public static void removeDevice(Device2 d) {
		removeDevice(d, false);
	}

	/**
	 * Removes the icons of device d from the maps, together with the first label named after each
	 * icon and every link whose endpoint is that name. With holdName, a device that still has a
	 * window and a session name keeps its icon, renamed to the session name. Each map pass removes
	 * at most one icon, and the outer loop repeats while the last map visited removed one.
	 */
	public static void removeDevice(Device2 d, boolean holdName) {

		if (MainMvConf.mapList == null || MainMvConf.mapList.size() == 0)
			return;

		String name = "";
		MapPage m;
		AlarmRow previous;
		AlarmRow sh;
		boolean found = true;
		while (found) {
			for (int i = 0; i < MainMvConf.mapList.size(); i++) {
				m = (MapPage) MainMvConf.mapList.elementAt(i);
				previous = null;
				found = false;
				for (int j = 0; j < m.shapes.size(); j++) {
					sh = (AlarmRow) m.shapes.elementAt(j);
					if (sh == null || sh.device != d) {
						previous = sh;
						continue;
					}
					name = sh.name;
					if (!holdName || d.window == null || d.session.sessionName == null) {
						for (int j1 = 0; j1 < m.labels.size(); j1++) {
							MapNote mn = (MapNote) m.labels.elementAt(j1);
							if (!mn.iconName.equals(sh.name))
								continue;
							m.labels.remove(j1);
							break;
						}
						m.shapes.remove(j);
						if(d!=null && sh==d.view)
							d.view = null;
						sh.dispose();
						m.dirty = true;
						// The selection moves to the icon just before the removed one in the list,
						// or to null when the removed icon was first.
						if (sh == m.selected)
							m.select(previous, null);
					} else {
						// keep the icon, but show it under the device's current name
						sh.name = d.session.sessionName;
						m.select((AlarmRow) null, (WebClient) null);
						previous = sh;
						continue;
					}
					found = true;
					break;
				}
				Link mi2;
				boolean found1 = true;
				// Each scan removes one link that names the removed icon and rescans, because
				// removal shifts the indexes. A removed selected link passes the selection to the
				// first remaining link, or to null.
				while (found && found1 && m.links.size() != 0) {
					found1 = false;
					for (int j2 = 0; j2 < m.links.size(); j2++) {
						mi2 = (Link) m.links.elementAt(j2);
						if (!mi2.deviceA.equals(name)
								&& !mi2.deviceB.equals(name))
							continue;
						found1 = true;
						m.links.remove(j2);
						if (mi2 != m.selectedLink)
							break;
						if (m.links.size() != 0)
							m.selectedLink = (Link) m.links.elementAt(0);
						else
							m.selectedLink = null;
						break;
					}

				}

			}
		}
	}

	public static void clearState() {
	}

	/**
	 * Applies only to users limited to a list of maps that does not include the current map. Such
	 * a user is moved to the map named by their description, or to the first map in their list,
	 * and other users keep their current map.
	 */
	public final void selectDefaultMap() {
		MapFrame mf = (MapFrame) MainMvConf.rootWindow.frame;
		if (mf.currentMap == null
				|| UserAuthManager.currentUser.components == null
				|| UserAuthManager.currentUser.components.size() == 0
				|| UserAuthManager.currentUser.findComponent(mf.currentMap.name) != null)
			return;
		MapPage mc;
		if ((mc = UserAuthManager.currentUser
				.findComponent(UserAuthManager.currentUser.description)) == null)
			mc = (MapPage) UserAuthManager.currentUser.components.elementAt(0);
		mf = (MapFrame) MainMvConf.rootWindow.frame;
		mf.currentMap = mc;
		MainMvConf.updateTitle();
		mf.mapPanel.detailPanel.repaint();
	}

	/**
	 * Copies the position of the first icon with this exact name on map opt into x[0] and y[0];
	 * the arrays are left unchanged when no icon matches, and the map must exist.
	 */
	public static void getIconPosition(int x[], int y[], String name, String opt) {
		AlarmRow m1 = null;
		MapPage mc = MainMvConf.findMap(opt);
		for (int i = 0; i < mc.shapes.size(); i++) {
			m1 = (AlarmRow) mc.shapes.elementAt(i);
			if (!m1.name.equals(name))
				continue;
			x[0] = m1.bounds.x;
			y[0] = m1.bounds.y;
			break;
		}

	}

	/**
	 * Moves the first matching icon, keeps its square size and marks the map dirty so it is
	 * written on the next save.
	 */
	public static void setIconPosition(int x[], int y[], String name, String opt) {
		AlarmRow m1 = null;
		MapPage mc = MainMvConf.findMap(opt);
		for (int i = 0; i < mc.shapes.size(); i++) {
			m1 = (AlarmRow) mc.shapes.elementAt(i);
			if (!m1.name.equals(name))
				continue;
			m1.bounds.setBounds(x[0], y[0], m1.size, m1.size);
			mc.dirty = true;
			break;
		}

	}

	public static void saveMapByName(String name) {
		if (MainMvConf.context == null || MainMvConf.context.devices == null)
			return;

		MapPage mapc = MainMvConf.findMap(name);
		if (mapc != null)
			saveMap(mapc);
	}

	public static void saveMap(MapPage mapc) {
		if (MainMvConf.context == null || MainMvConf.context.devices == null)
			return;
		mapc.dirty = false;
		MainMvConf.context.devices.removeName(mapc.name);
		Writer oStream;
		try {
			oStream = FileUtil.openWriter(mapc.name, "coo", "w", true, "@data");
			for (Object item : mapc.shapes) {
				AlarmRow icon = (AlarmRow) item;
				// Example line: an icon named R1 at (120,48) with scale 1.1 and path @\r.png is
				// written as "R1 120 48 1.10 @\r.png".
				Formatter.format(oStream, "%s %d %d %.2lf %s\r\n", icon.name,
						Integer.valueOf(icon.bounds.x), Integer.valueOf(icon.bounds.y),
						new BigDecimal(icon.scale), icon.iconPath);
			}
			Formatter.format(oStream, "%s", "END");
			FileUtil.closeQuietly(oStream);
		} catch (IOException e) {
			MainMvConf.showMessage("cannot write to " + mapc.name + "coo");
		}

		// Save links into file
		try {
			Vector fields = new Vector(10, 12);
			oStream = FileUtil.openWriter(mapc.name, "lnk", "w", true, "@data");
			for (Object item : mapc.links) {
				Link m1 = (Link) item;
				String s;
				// Empty text fields, or fields that begin with a space, become "-" so every line
				// keeps 13 space-separated tokens; addIcon turns "-" back into an empty string.
				if ((s = m1.label) == null || s.equals(""))
					s = "-";
				String aux0, aux1, aux2, aux3, aux4;
				if ((aux0 = m1.ifaceA) == null || aux0.equals("")
						|| aux0.charAt(0) == ' ')
					aux0 = "-";
				if ((aux1 = m1.ifaceB) == null || aux1.equals("")
						|| aux1.charAt(0) == ' ')
					aux1 = "-";
				if ((aux2 = m1.description) == null || aux2.equals("")
						|| aux2.charAt(0) == ' ')
					aux2 = "-";
				if ((aux3 = m1.extraA) == null || aux3.equals("")
						|| aux3.charAt(0) == ' ')
					aux3 = "-";
				if ((aux4 = m1.extraB) == null || aux4.equals("")
						|| aux4.charAt(0) == ' ')
					aux4 = "-";
				// The vector is reused for each link, so it is emptied first. The field order here
				// must match the parse pattern and the Link constructor order in addIcon.
				fields.setSize(0);
				fields.add(s);
				fields.add(m1.deviceA);
				fields.add(m1.deviceB);
				fields.add(Integer.valueOf(m1.colorIndex));
				fields.add(Integer.valueOf(m1.widthFactor));
				fields.add(aux0);
				fields.add(aux1);
				fields.add(Integer.valueOf(m1.labelPos.x));
				fields.add(Integer.valueOf(m1.labelPos.y));
				fields.add(aux2);
				fields.add(Integer.valueOf(m1.priority));
				fields.add(aux3);
				fields.add(aux4);
				Formatter.format(oStream,"%s %s %s %d %d %s %s %d %d %s %d %s %s\r\n",
						 fields);
			}
			Formatter.format(oStream, "%s", "END");
			FileUtil.closeQuietly(oStream);
		} catch (IOException e) {
			MainMvConf.showMessage("cannot write to " + mapc.name + "lnk");
		}

		MapFrame mf = 
			(MapFrame) MainMvConf.rootWindow.frame;
		try {
			// maps.all lists the current map first, then the others, each as "name mode scale"
			// with spaces in mode written as '?'.
			oStream = FileUtil.openWriter("maps", "all", "w", true, "@data");
			String s = mf.currentMap.mode;
			s = s.replace(' ', '?');
			Formatter.format(oStream, "%s %s %.2lf\r\n",
					mf.currentMap.name, s, new BigDecimal(mf.currentMap.scale));
			for (int i = 0; i < MainMvConf.mapList.size(); i++) {
				MapPage m1 = (MapPage) MainMvConf.mapList.elementAt(i);
				if (m1 == mf.currentMap)
					continue;
				s = m1.mode;
				s = s.replace(' ', '?');
				Formatter.format(oStream, "%s %s %.2lf\r\n",
						m1.name, s, new BigDecimal(m1.scale));
			}
			Formatter.format(oStream, "%s", "END");
			FileUtil.closeQuietly(oStream);
		} catch (IOException e) {
			MainMvConf.showMessage("cannot write to maps.all");
		}
	}

	/**
	 * Starts from (sz/3, sz/3), or from the last icon in the same slot, and probes the point
	 * offset by sz/div. When that point lies inside any icon, the search steps right by 1.5*sz and
	 * wraps to the next row once p.x + 2*sz reaches the panel width. Past the bottom it enlarges
	 * sz by half, increments div and restarts; e.g. sz 30 and div 2 probe 15 in and step 45. The
	 * result is left in cellWidth and cellHeight.
	 */
	private void findFreePosition(int slot, MapPage m) {
		Point p = new Point();
		Point p1 = new Point();
		AlarmRow sh = null;
		int sz = currentMap.fontSize;
		int div = 2;
		Rectangle r = mapPanel.detailPanel.getBounds();

		boolean overlap = true;
		while (overlap) {
			overlap = false;
			p.x = sz/3;
			p.y = sz/3;
			for (int j1 = m.shapes.size() - 1; j1 >= 0; j1--) {
				sh = (AlarmRow) m.shapes.elementAt(j1);
				if (sh.slot != slot)
					continue;
				p.x = sh.bounds.x;
				p.y = sh.bounds.y;
				break;
			}

			while (true) {
				p1.x = p.x + sz / div;
				p1.y = p.y + sz / div;
				int i = 0;
				for (; i < m.shapes.size(); i++) {
					sh = (AlarmRow) m.shapes.elementAt(i);
					if (sh.bounds.contains(p1))
						break;
				}
				if (i >= m.shapes.size())
					break;
				p.x += sz * 3 / 2;
				if (p.x + sz * 2 >= r.width) {
					p.x = sz/3;
					p.y += sz;
					// no free place left: enlarge the spacing and start over
					if (p.y + sz >= r.height) {
						sz = sz * 3 / 2;
						div++;
						overlap = true;
						break;
					}
				}
			}
		}
		m.cellWidth = p.x;
		m.cellHeight = p.y;
	}

	/**
	 * Replaces the icon in d's map that matches slot and oldName with a new icon built under
	 * newName. The old icon's state, bounds and selection carry over, the old one is disposed, and
	 * the new one goes to the end of the list. Link endpoints and the first matching label are
	 * then renamed, and the map is saved.
	 */
	public final void renameIcon(int slot, String oldName, int oldClass, String newName,
			Device2 d) {
		MapPage mc = MainMvConf.findMap(d.name);
		if (mc == null || mc.shapes == null)
			return;

		AlarmRow sh = null;
		Link ln;
		for (int j = 0; j < mc.shapes.size(); j++) {
			sh = (AlarmRow) mc.shapes.elementAt(j);
			if (sh.slot != slot || !sh.name.equals(oldName))
				continue;
			AlarmRow[] shh = new AlarmRow[1];
			MainMvConf.rootWindow.view.showWindowIconWithImages(d, newName, oldClass, shh);
			AlarmRow me = shh[0];
			me.setState(sh.state, false);
			me.bounds = sh.bounds;
			if (sh == mc.selected)
				mc.selected = me;
			mc.shapes.remove(j);
			sh.dispose();
			mc.shapes.add(me);
			break;
		}

		for (int j = 0; j < mc.links.size(); j++) {
			ln = (Link) mc.links.elementAt(j);
			if (ln.deviceA.equals(oldName))
				ln.deviceA = newName;
			if (ln.deviceB.equals(oldName))
				ln.deviceB = newName;
		}

		for (int j = 0; j < mc.labels.size(); j++) {
			MapNote mn = (MapNote) mc.labels.elementAt(j);
			if (!mn.iconName.equals(oldName))
				continue;
			mn.iconName = newName;
			break;
		}

		if (mc == currentMap)
			this.mapPanel.detailPanel.repaint();
		saveMap(mc);
	}

	/**
	 * Brings the device's map icon in line with its session name after a rename: the icon, its
	 * links and its .coo entry take the new name (renameIcon, which saves the map); without a
	 * rename the icon is only redrawn.
	 */
	public static void refreshDevice(Device2 d, boolean renamed) {
		AlarmRow icon;
		if ((icon = d.view) == null || MainMvConf.mainWindow == null)
			return;
		if (renamed && d.session != null && !icon.name.equals(d.session.sessionName))
			MainMvConf.mainWindow.renameIcon(icon.slot, icon.name, icon.slot, d.session.sessionName, d);
		else
			icon.updateView();
	}

	/**
	 * Searches only the current map, with an exact case-sensitive match, and returns the first
	 * icon found.
	 */
	public final AlarmRow findIconByName(String s) {
		for (int i = 0; i < currentMap.shapes.size(); i++) {
			AlarmRow m = (AlarmRow) currentMap.shapes.elementAt(i);
			if (m.name.equals(s))
				return m;
		}
		return null;
	}

	/**
	 * Stops any looping sound and clears the dirty mark on every device in the context before one
	 * repaint.
	 */
	public final void clearAlarmFlags() {
		if (WavePlayer.current != null)
			WavePlayer.current.looping = false;
		for (Device2 d : MainMvConf.context.devices) {
			if (d == null)
				continue;
			if (d.dirty == 0)
				continue;
			d.dirty = 0;
		}
		mapPanel.detailPanel.repaint();
	}

	/**
	 * For each icon, a networked device that is not in TCP mode gets state 4 and poll interval -1
	 * if its model is SUBMAP, and is left unchanged otherwise. A local device with an interface
	 * found, or a networked device in mode 1, gets state 3 and poll 3. Any other device gets state
	 * 0 and poll 0. An icon without a device ends the whole method, so the final repaint is
	 * skipped.
	 */
	public final void updateIconStates() {
		if (MainMvConf.mapList == null || MainMvConf.mapList.size() == 0)
			return;

		MapFrame me = this;
		for (int i = 0; i < MainMvConf.mapList.size(); i++) {
			MapPage m = (MapPage) MainMvConf.mapList.elementAt(i);
			AlarmRow m1 = null;

			for (int j = 0; j < m.shapes.size(); j++) {
				m1 = (AlarmRow) m.shapes.elementAt(j);
				if (m1.device == null)
					return;
				if (m1.device.networkType != 0 && m1.device.tcpMode == 0) {
					if (m1.device.model.name.equalsIgnoreCase("SUBMAP")) {
						m1.setState(4, false);
						m1.device.pollInterval = -1;
					} else
						m1 = null;
				} else if ((m1.device.networkType == 0 && m1.device.session.findInterface(0, 0, true) != 0)
						|| (m1.device.networkType != 0 && m1.device.mode == 1)) {
					m1.setState(3, false);
					m1.device.pollInterval = 3;
				} else {
					m1.setState(0, false);
					m1.device.pollInterval = 0;
				}
				// m1 is null only for networked non-TCP devices other than SUBMAP, so their tree
				// nodes are not refreshed.
				if (m1 != null && m1.treeNode != null && m1.device != null)
					me.mapPanel.treeModel.nodeChanged(m1.treeNode);

				if (m1 != null) {
					Device2 device = m1.device;
				}
			}
		}
		me.mapPanel.detailPanel.repaint();
	}

	/**
	 * With shh given, this only builds the icon into shh[0] and adds nothing to a map; renameIcon
	 * uses that. Otherwise the new icon is placed, appended to the map, selected and the map
	 * marked dirty, after the map's labels and links are loaded.
	 */
	public final void addIcon(Device2 d, String name, String alertName,
			int slot, Image img, AlarmRow shh[]) {
		// A device without a name that is the context owner's context takes the owner's map name.
		if (d.name == null && MainMvConf.context.owner != null
				&& MainMvConf.context.owner.context == d)
			d.name = MainMvConf.getMapNameFor(MainMvConf.context.owner);

		MapPage mc = MainMvConf.findMap(d.name);
		if (shh != null) {
			shh[0] = new AlarmRow(this, name, img, slot,
					alertName, d);
			return;
		}

		// labels and links of the map are loaded on first use
		if (mc.labels.size() == 0) {
			// The .coo lines that saveMap writes one per icon are read back here as MapNote labels
			// (name, x, y, scale, icon path), not as icons.
			MapPage mc1 = mc;
			MapFrame mf = (MapFrame) MainMvConf.rootWindow.frame;
			BufferedReader br = FileUtil.openReader(mc1.name, "coo",
					false, "@data");
			// A missing file is created holding only END, so the reader that follows finds the end
			// marker at once.
			if (br == null) {
				Writer oStream = FileUtil.openWriter(mc1.name, "coo",
						"w", true, "@data");
				try {
					Formatter.format(oStream, "%s", "END");
				} catch (IOException e) {
				}
				FileUtil.closeQuietly(oStream);
				br = FileUtil.openReader(mc1.name, "coo",
						false, "@data");
			}

			BufferedReader[] readers = new BufferedReader[1];
			readers[0] = br;
			String fpath = FileUtil.resolvePath(mc1.name, "coo",
					"@data");

			String aux = null, lastToken;
			Vector pxAr = new Vector();
			mc1.labels.setSize(0);
			while ((aux = FileUtil.readContinuedLine(readers, fpath)) != null) {
				pxAr.setSize(0);
				try {
					Formatter.parse(aux, "%s %d %d %lf %s",
							pxAr);
				} catch (IOException e) {
				}
				// Reading stops at the first line that parses to nothing, has fewer than three
				// tokens or starts with END. A missing scale defaults to 1.0 and a missing path to
				// "".
				if (pxAr.size() <= 0)
					break;
				lastToken = (String) pxAr.elementAt(0);
				if (pxAr.size() < 3 || lastToken.equals("END"))
					break;
				int x = ((Integer) pxAr.elementAt(1)).intValue();
				int y = ((Integer) pxAr.elementAt(2)).intValue();
				double v = 1.0;
				if (pxAr.size() >= 4)
					v = ((BigDecimal) pxAr.elementAt(3)).doubleValue();
				String face = "";
				if (pxAr.size() >= 5) {
					face = (String) pxAr.elementAt(4);
					face = face.replace('?', ' ');
				}
				MapNote mn = new MapNote(
						lastToken, x, y, v, face);
				mc1.labels.add(mn);
			}
			FileUtil.closeQuietly(br);
			br = FileUtil.openReader(mc1.name, "lnk", false,
					"@data");
			if (br == null) {
				Writer oStream = FileUtil.openWriter(mc1.name, "lnk",
						"w", true, "@data");
				try {
					Formatter.format(oStream, "%s", "END");
				} catch (IOException e) {
				}
				FileUtil.closeQuietly(oStream);
				br = FileUtil.openReader(mc1.name, "lnk", false,
						"@data");
			}
			BufferedReader[] readers1 = new BufferedReader[1];
			readers1[0] = br;
			String fpath1 = FileUtil.resolvePath("map_name",
					"lnk", "@data");
			mc1.links.setSize(0);
			String aaAux = "", avAux = "", akey = "";
			String sa, sb, n1, n2;
			String metrix;
			int ssci1 = 0, 
			ssml = 0;
			int style;
			String link = null;
			int portA = 0, 
			portB = 0;
			while ((link = FileUtil.readContinuedLine(readers1, fpath1)) != null) {
				pxAr.setSize(0);
				try {
					Formatter.parse(link,
							"%s %s %s %d %d %s %s %d %d %s %d %s %s", pxAr);
				} catch (IOException e) {
				}
				// Absent trailing tokens get defaults: e.g. an 8-token line gives -1 for both
				// fields at indexes 7 and 8, an empty metric, style 0 and empty extras, and keeps
				// the ports and interface names.
				if (pxAr.size() < 9) {
					ssci1 = -1;
					ssml = -1;
				} else {
					ssci1 = ((Integer) pxAr.elementAt(7)).intValue();
					ssml = ((Integer) pxAr.elementAt(8)).intValue();
				}
				if (pxAr.size() < 6) {
					n1 = "";
					n2 = "";
				} else {
					n1 = (String) pxAr.elementAt(5);
					n2 = (String) pxAr.elementAt(6);
				}
				if (pxAr.size() < 4) {
					portA = 0;
					portB = 0;
				} else {
					portA = ((Integer) pxAr.elementAt(3)).intValue();
					portB = ((Integer) pxAr.elementAt(4)).intValue();
				}
				if (pxAr.size() < 10)
					metrix = "";
				else
					metrix = (String) pxAr.elementAt(9);
				if (pxAr.size() < 11)
					style = 0;
				else
					style = ((Integer) pxAr.elementAt(10)).intValue();
				if (pxAr.size() < 12) {
					sa = "";
					sb = "";
				} else {
					sa = (String) pxAr.elementAt(11);
					sb = (String) pxAr.elementAt(12);
				}

				if (pxAr.size() >= 3) {
					aaAux = (String) pxAr.elementAt(0);
					avAux = (String) pxAr.elementAt(1);
					akey = (String) pxAr.elementAt(2);
				}
				// END, or a line with fewer than three tokens, ends the link list; a "-" written
				// by saveMap is turned back into an empty string.
				if (pxAr.size() < 3 || aaAux.equals("END"))
					break;
				if (aaAux.equals("-"))
					aaAux = "";
				if (n1.equals("-"))
					n1 = "";
				if (n2.equals("-"))
					n2 = "";
				if (metrix.equals("-"))
					metrix = "";
				if (sa.equals("-"))
					sa = "";
				if (sb.equals("-"))
					sb = "";

				MapPage[] pages = new MapPage[1];

				pages[0] = mc1;
				MapFrame mf1 = mf;
				// When findLink already returns a link on this page for the same endpoints and
				// interfaces, the line is skipped, so a repeated line adds no second link.
				Link seg = mf1.mapPanel.detailPanel.findLink(avAux, akey,
						n1, n2, pages, null, null);
				if (seg != null)
					continue;
				seg = new Link(aaAux, avAux,
						akey, portA, portB, n1, n2, mc1.name,
						ssci1, ssml, metrix, style, sa, sb);
				mc1.links.add(seg);
			}
			FileUtil.closeQuietly(br);

		}
		// If the .coo file held no entries, a label for this icon is made at the current cursor.
		if (mc.labels.size() == 0) {
			MapNote mn = new MapNote(name, mc.cellWidth,
					mc.cellHeight, 1.0, "");
			mc.labels.add(mn);
		}
		// While discovery runs, the free-position search is skipped and the cursor is used as it
		// stands.
		if (findDiscoverySession() == null)
			findFreePosition(slot, mc);
		AlarmRow m = new AlarmRow(this, name, img, slot,
				alertName, d);
		mc.shapes.add(m);
		mc.dirty = true;
		Rectangle r = mapPanel.detailPanel.getBounds();
		// Moves the cursor right by the icon size and wraps it to x = 24 on the next row once it
		// would reach the panel width.
		mc.cellWidth += m.size;
		if (mc.cellWidth + m.size >= r.getWidth()) {
			mc.cellWidth = 24;
			mc.cellHeight += m.size;
		}
		mc.selected = m;
		if (pendingPlacement && MainMvConf.context.owner.linked == null) {
			m.pinnedX = m.pinnedY = 1;
			return;
		}
		pendingPlacement = false;
		mapPanel.detailPanel.repaint();
	}

	/**
	 * Removes each device that belongs to the map, meaning its name equals the map's or it is a
	 * SUBMAP whose base name equals it. One device is removed per scan and the scan restarts,
	 * because removal shifts the indexes. The listener and owner context are pointed back to the
	 * settings, and each device's .dev file is deleted. The map's dev, coo, def and lnk files are
	 * then deleted, and ix must be the map's index in mapList.
	 */
	public static void removeMap(MapPage mc, int ix) {
		boolean rmIc = true;
		Device2 dc;

		UserAuthManager.detachMenu(mc);
		while (rmIc) {
			rmIc = false;
			for (int j = 0; j < MainMvConf.context.devices.size(); j++) {
				dc = MainMvConf.context.devices.getDeviceAt(j);
				if (dc == null)
					continue;
				if (dc.name == null)
					continue;
				if (!dc.name.equals(mc.name)
						&& !(dc.baseName.equals(mc.name) && dc.model.name
								.equalsIgnoreCase("SUBMAP")))
					continue;
				MainMvConf.manager.remove(dc);
				if (MainMvConf.context.listener == dc)
					MainMvConf.context.listener = MainMvConf.settings;
				if (MainMvConf.context.owner != null
						&& MainMvConf.context.owner.context == dc)
					MainMvConf.context.owner.context = MainMvConf.settings;
				MainMvConf.context.devices.removeDevice(j);
				File f;
				if ((f = new File(FileUtil.resolvePath(dc.baseName, "dev",
						"@data"))).exists())
					f.delete();
				dc.release();
				rmIc = true;
				break;
			}

		}
		File f;
		if ((f = new File(FileUtil.resolvePath(mc.name, "dev", "@data")))
				.exists())
			f.delete();

		if ((f = new File(FileUtil.resolvePath(mc.name, "coo", "@data")))
				.exists())
			f.delete();

		if ((f = new File(FileUtil.resolvePath(mc.name, "def", "@data")))
				.exists())
			f.delete();

		if ((f = new File(FileUtil.resolvePath(mc.name, "lnk", "@data")))
				.exists())
			f.delete();

		MainMvConf.mapList.remove(ix);
		mc.dispose();
		MapFrame mf = 
			(MapFrame) MainMvConf.rootWindow.frame;
		mf.mapPanel.detailPanel.repaint();
	}

	/**
	 * Only a slot-1 user named SUPERVISOR may reset, and only while no web session has a non-zero
	 * state. Every map, device file and service entry is removed, and a fresh "main" map with mode
	 * "NO" and scale 1.0 becomes current and the user's default map. Returns true only when the
	 * reset runs.
	 */
	public final boolean resetAll(CtrlWindow m) {
		boolean r = false;
		UserAccount user = UserAuthManager.resolveUser(m);
		if (user.slot != 1 || !user.userName.equals("SUPERVISOR")) {
			MainMvConf.rootWindow.view
					.showMessage("Only 'SUPERVISOR' with a name 'SUPERVISOR' is allowed to do this operation.");
			return r;
		}
		for(WebClient client : (java.util.Vector<WebClient>) WebClient.sessions)
		{
			if(client.state==0)
				continue;
			MainMvConf.rootWindow.view.showMessage("You cannot perform this operation because there\n"
					+ "are other users currently logged in remotely");
			return r;
		}
		
		MapFrame me = (MapFrame) MainMvConf.rootWindow.frame;
		MapPage mc;
		while (MainMvConf.mapList.size() != 0) {
			mc = (MapPage) MainMvConf.mapList.elementAt(0);
			removeMap(mc, 0);
		}
		File f;
		if ((f = new File(FileUtil.resolvePath("@data" + "\\"
				+ "appservices", "txt"))).exists())
			f.delete();
		AppServiceRegistry.services = new Vector(10, 2);
		for (int i = 0; i < MainMvConf.context.devices.size(); i++) {
			Device2 dc = MainMvConf.context.devices.getDeviceAt(i);
			if (dc == null)
				continue;
			if (dc.baseName == null)
				continue;
			String path = FileUtil.resolvePath(dc.baseName, "dev",
					"@data");
			File f1;
			if ((f1 = new File(path)).exists())
				f1.delete();
			MainMvConf.manager.remove(dc);
			MainMvConf.context.devices.removeDevice(i);
			dc.release();
			// Removal moves the next device into index i, so the index steps back to visit it.
			i--;
		}
		MainMvConf.context.listener = null;
		MainMvConf.context.settings = null;
		MapPage m1 = new MapPage("main", "NO", 1.0);
		me.mapPanel.treeModel.nodeStructureChanged(me.mapPanel.rootNode);
		MainMvConf.mapList.add(m1);
		me.currentMap = m1;
		user.description = m1.name;
		MainMvConf.updateTitle();
		mapPanel.detailPanel.repaint();
		r = true;
		return r;
	}

	/**
	 * Maps a session name, compared ignoring case, to the map name of a device whose model title
	 * is SUBMAP; returns the input unchanged when no device matches.
	 */
	public static String resolveSubmapName(String name) {
		for (Device2 d : MainMvConf.context.devices) {
			if (d == null || d == MainMvConf.settings)
				continue;
			if (d.window == null || d.session.sessionName == null)
				continue;
			if (d.model == null || d.model.config == null
					|| d.model.config.title == null || d.name == null)
				continue;
			if (!d.model.config.title.equalsIgnoreCase("SUBMAP"))
				continue;
			if (!d.session.sessionName.equalsIgnoreCase(name))
				continue;
			return d.name;
		}
		return name;
	}

	/**
	 * A user limited to a list of maps that does not include m gets a message, the window is
	 * closed and -1 is returned. A linked window passes the request on, and otherwise the local
	 * frame switches to m and records it as the user's map; both of these return 1.
	 */
	public static int enterMap(CtrlWindow c, MapPage m) {
		MapFrame mf = 
			(MapFrame) MainMvConf.rootWindow.frame;
		UserAccount user = UserAuthManager.resolveUser(c);
		if (user.components != null
				&& user.components.size() != 0
				&& user.findComponent(m.name) == null) {
			c.view.showMessage(user.userName
					+ " is not allowed to enter map:" + m.name + "!");
			c.view.closeWindow();
			return -1;
		}
		if (c.linked != null) {
			c.linked.enterMap(m.name);
			return 1;
		}
		mf.currentMap = m;
		user.description = m.name;
		MainMvConf.updateTitle();
		mf.mapPanel.detailPanel.repaint();
		return 1;
	}
}
