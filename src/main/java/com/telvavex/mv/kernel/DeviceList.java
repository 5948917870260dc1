/*
 * Holds the monitor's list of device instances, each built on a model description from
 * MainMvConf.context.config.addDevice. loadMaps reads map files whose lines give a session name
 * and a nonzero type id, and adds each pair not already active; saveMap writes such pairs back.
 * Lookups scan the list in order and return the first device that matches. The current device
 * lives in MainMvConf.context.listener, with its model in context.settings. The placeholder device
 * made by the constructor, MainMvConf.settings, is used as fallback. The short methods at the end
 * forward to the main ones.
 */
package com.telvavex.mv.kernel;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import com.text.format.Formatter;
import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.kernel.alarm.AlarmInstance;
import com.telvavex.util.AddressUtils;

public class DeviceList implements Iterable<Device2> {
	private static final Logger log = Logger.getLogger(DeviceList.class);
	private boolean disposed;
	private final List devices = new ArrayList();

	/**
	 * The placeholder "dummyOne" is built from model 0 and is never added to the list. If model 0
	 * is unavailable, MainMvConf.settings keeps its previous value, and that value still becomes
	 * the listener.
	 */
	public DeviceList() {
		DeviceDesc driver;

		if ((driver = MainMvConf.context.config.addDevice(0, null)) != null) {
			MainMvConf.settings = new Device2(driver, "dummyOne", null,
					null);
		}

		MainMvConf.context.listener = MainMvConf.settings;
	}

	/**
	 * Writes "<session> <typeId>\r\n" for each device whose name equals the map name, whose type
	 * id is nonzero and whose status is 0. For example, session "abc" of type 5 gives "abc 5". A
	 * write error ends the loop and is logged; the writer is closed in both cases.
	 */
	public final void saveMap(String filename) {
		Writer writer;

		if ((writer = FileUtil.openWriter(filename, "map", "w", true,
				"@data")) == null)
			return;

		try {
			for (int i = 0; i < size(); i++) {
				Device2 record;

				if ((record = getDevice(i)) == null)
					continue;
				if (!filename.equals(record.name))
					continue;
				if (record.model.config.typeId == 0)
					continue;
				if (record.status != 0)
					continue;
				Formatter.write(writer, "%s %d\r\n", record.session.sessionName,
						Integer.valueOf(record.model.config.typeId));
			}
		} catch (IOException e) {
			log.error(new StringBuilder("cannot write map file ").append(filename).toString(), e);
		}

		FileUtil.closeQuietly(writer);
	}

	/**
	 * Returns null when model i is unavailable or the device fails to load; only devices that load
	 * are appended. In run mode NONE, every interface offset of a new device starts at 1.
	 */
	public final Device2 addDevice(int i, String sessionName,
			String elmname, Session2 session2) {
		DeviceDesc driver;

		if ((driver = MainMvConf.context.config.addDevice(i, null)) == null)
			return null;

		// The Device2 constructor can clear spareP to report a failed load, so it is set true
		// first and checked right after.
		MainMvConf.spareP = true;

		Device2 record = new Device2(driver, sessionName, elmname,
				session2);
		if (!MainMvConf.spareP)
			record = null;

		// if data succesfully loaded, save it
		else {
			if (log.isTraceEnabled())
				log.trace(new StringBuilder("adding - total=").append(size()).toString());
			devices.add(record);
		}

		if (record != null) {
			if (MainMvConf.runMode == PlatformMode.NONE) {
				for (int index = 0; index < record.session.interfaceCount; index++)
					record.session.interfaces[index].offset = 1;
			}
		} else
			return null;
		return record;
	}

	/**
	 * Applies the same tests as findActiveDevice, but does not skip the primary settings, does not
	 * check session for null and does not tick the match. Its list index, or -1 when nothing
	 * matches, goes into matchIndexOut[0].
	 */
	public final Device2 findDeviceByName(int[] matchIndexOut,
			int expected, String name, String elmname) {
		for (int i = 0; i < size(); i++) {
			Device2 record;
			int linkId;

			if ((record = getDevice(i)) == null)
				continue;
			if (record.model == null)
				continue;
			if (record.model.config == null)
				continue;
			if ((linkId = record.model.config.typeId) == 0)
				continue;
			if (linkId != expected && expected != -1)
				continue;
			if (record.session.activeIndex < 0)
				continue;
			if (!record.session.sessionName.equalsIgnoreCase(name))
				continue;
			if (elmname != null)
				if (!elmname.equals(record.name))
					continue;
			if (matchIndexOut != null)
				matchIndexOut[0] = i;
			return record;
		}
		if (matchIndexOut != null)
			matchIndexOut[0] = -1;
		return null;
	}

	public final Device2 lookupDevice(int i, String name) {
		return findActiveDevice(i, name, null);
	}

	/**
	 * An expected value of -1 accepts any nonzero type id; a null elmname accepts any map. Devices
	 * with a negative activeIndex and the primary settings are skipped, and the match is ticked
	 * before it is returned.
	 */
	public final Device2 findActiveDevice(int expected, String name,
			String elmname) {
		for (int i = 0; i < size(); i++) {
			Device2 record;
			int linkId;

			if ((record = getDevice(i)) == null)
				continue;
			if (record == MainMvConf.primarySettings)
				continue;
			if (record.model == null)
				continue;
			if (record.model.config == null)
				continue;
			if (record.session == null)
				continue;
			if (record.session.sessionName == null)
				continue;
			if ((linkId = record.model.config.typeId) == 0)
				continue;
			if (linkId != expected && expected != -1)
				continue;
			if (record.session.activeIndex < 0)
				continue;
			if (!record.session.sessionName.equalsIgnoreCase(name))
				continue;
			if (elmname != null)
				if (!elmname.equals(record.name))
					continue;
			record.tick();
			return record;
		}
		return null;
	}

	/**
	 * The current listener is tried first, then the list in order. interfaceOut[0] is overwritten
	 * by each device's findByAddress, and only a positive result counts. After a null return it
	 * therefore holds the result of the last device tried.
	 */
	public final Device2 matchDevice(char[] downcallAdr,
			int[] interfaceOut, int mode, int skipMask) {
		if (MainMvConf.context.listener != null
				&& MainMvConf.context.listener.format != 0
				&& MainMvConf.context.listener.session != null
				&& (interfaceOut[0] = MainMvConf.context.listener.session
						.findByAddress(downcallAdr, skipMask)) > 0) {
			if (mode == -1
					|| MainMvConf.context.listener.model.config.typeId == mode)
				return MainMvConf.context.listener;
		}

		for (int index = 0; index < size(); index++) {
			Device2 record;

			if ((record = getDevice(index)) == null)
				continue;
			if (record.format == 0)
				continue;
			if (record.session == null)
				continue;
			if ((interfaceOut[0] = record.session.findByAddress(downcallAdr,
					skipMask)) <= 0)
				continue;
			if (mode == -1 || record.model.config.typeId == mode)
				return record;
		}
		return null;
	}

	public final Device2 getDevice(int index) {
		Device2 record;

		// An out-of-range index gives null; getDeviceAt and removeDevice have no such check and
		// throw instead.
		if ((index < 0) || (index >= size()))
			return null;

		record = (Device2) devices.get(index);
		return record;
	}

	public final int indexOfDevice(Device2 record) {
		return devices.indexOf(record);
	}

	/**
	 * Keeps context.settings in step with the current device's model, or null when there is no
	 * current device.
	 */
	public static Device2 getCurrent() {
		Device2 current;

		if ((current = MainMvConf.context.listener) != null)
			MainMvConf.context.settings = current.model;
		else
			MainMvConf.context.settings = null;
		return current;
	}

	/**
	 * An index out of range makes the placeholder current, so MainMvConf.settings must not be null
	 * for that case.
	 */
	public final Device2 selectDevice(int index) {
		MainMvConf.context.listener = getDevice(index);

		if (MainMvConf.context.listener == null)
			MainMvConf.context.listener = MainMvConf.settings;

		MainMvConf.context.settings = MainMvConf.context.listener.model;
		return MainMvConf.context.listener;
	}

	/**
	 * The default map is read first and stops at the first device that cannot be added; failed
	 * adds from other maps are only skipped. A line needs at least two space-separated fields with
	 * a nonzero type id, e.g. "node7 12" gives session node7 of type 12. Pairs already active
	 * under that map are not added again.
	 */
	public final void loadMaps() {
		BufferedReader reader;

		if ((reader = FileUtil.openReader(MainMvConf.getDefaultMap(), "map",
				false, "@data")) == null)
			return;

		BufferedReader[] readers = { reader };

		String filename = FileUtil.resolvePath(MainMvConf.getDefaultMap(),
				"map", "@data");
		String line;
		int linkId;
		Device2 record;
		String[] strings;

		while ((line = FileUtil.readContinuedLine(readers, filename)) != null) {
			if ((line == null) || line.equals(""))
				continue;

			strings = AddressUtils.splitFields(' ', line, 3);

			if (strings.length < 2)
				continue;

			if ((linkId = (int) AddressUtils.parseNumberDefault(strings[1])) == 0)
				continue;

			if (findActiveDevice(linkId, strings[0], MainMvConf.getDefaultMap()) != null)
				continue;

			if ((record = addDevice(linkId, strings[0],
					MainMvConf.getDefaultMap(), null)) != null)
				continue;
			// stop reading the default map once a device cannot be created
			break;
		}

		if ((reader = readers[0]) != null) {
			FileUtil.closeQuietly(reader);
			readers[0] = null;
		}

		MapPage defaultMap = MainMvConf.findMap(MainMvConf.getDefaultMap());

		for (int mapIdx = 0; mapIdx < MainMvConf.mapList.size(); mapIdx++) {

			MapPage mapName;

			// The default map was read above; it is recognised by identity with the page findMap
			// returns.
			if ((mapName = (MapPage) MainMvConf.mapList.elementAt(mapIdx)) == defaultMap)
				continue;

			if ((reader = FileUtil.openReader(mapName.name, "map", false,
					"@data")) == null)
				continue;

			// Set up indirect reference to above reader
			readers[0] = reader;
			filename = FileUtil.resolvePath(mapName.name, "map",
					"@data");
			// Progress text is drawn straight onto the logo dialog's content pane, which is
			// cleared first.
			if (MainMvConf.logoDialog != null) {
				Dimension size = MainMvConf.logoDialog.frame.getContentPane()
						.getSize();
				MainMvConf.logoDialog.frame.getContentPane().getGraphics()
						.clearRect(0, 0, size.width, size.height);
				MainMvConf.logoDialog.frame
						.getContentPane()
						.getGraphics()
						.drawString(
								new StringBuilder("Loading map=")
										.append(mapName.name).append(", ")
										.append(mapIdx).append("/")
										.append(MainMvConf.mapList.size())
										.append(", total loaded devices=")
										.append(MainMvConf.context.devices.size())
										.append(" ...").toString(), 150, 200);
			}

			while ((line = FileUtil.readContinuedLine(readers, filename)) != null) {

				if ((line == null) || line.equals(""))
					continue;
				strings = AddressUtils.splitFields(' ', line, 3);
				if (strings.length < 2)
					continue;
				if ((linkId = (int) AddressUtils.parseNumberDefault(strings[1])) == 0)
					continue;
				if (findActiveDevice(linkId, strings[0], mapName.name) != null)
					continue;
				addDevice(linkId, strings[0], mapName.name, null);
			}

			if ((reader = readers[0]) != null) {
				FileUtil.closeQuietly(reader);
				readers[0] = null;
			}
		}

		// Each device whose model is not SUBMAP gets its list position as pendingCount once every
		// map is loaded.
		for (int i = 0; i < size(); i++) {
			Device2 settings;

			if ((settings = getDevice(i)) != null && settings.model != null
					&& !settings.model.name.equalsIgnoreCase("SUBMAP")) {
				settings.pendingCount = i;
			}
		}
	}

	/**
	 * Runs the global schedules on the placeholder and zeroes spareAR, then ticks every listed
	 * device except the primary settings.
	 */
	public final void resetAll() {
		MainMvConf.settings.runSchedules();
		MainMvConf.spareAR = 0;
		for (int i = 0; i < size(); i++) {
			Device2 record;
			if ((record = getDevice(i)) == null)
				continue;
			if (record == MainMvConf.primarySettings)
				continue;
			record.tick();
		}
	}

	/**
	 * One-based position found by identity, e.g. the third entry gives 3, or 0 when the device is
	 * absent.
	 */
	public final int deviceNumber(Device2 record) {
		for (int i = 0; i < size(); i++) {
			if (record == getDevice(i))
				return ++i;
		}
		return 0;
	}

	/**
	 * A linkId of 0 resets every device; otherwise only devices of that type id. Each gets its
	 * first marker, pendingCount and startOffset zeroed.
	 */
	final void resetDevices(int linkId) {
		for (int i = 0; i < size(); i++) {
			Device2 record;

			if ((record = getDevice(i)) == null)
				continue;

			if (linkId != 0 && record.model.config.typeId != linkId)
				continue;

			record.markers[0] = 0;
			record.pendingCount = record.startOffset = 0;
		}
	}

	/**
	 * Clears the trapTarget of every alarm instance in spareVector that points at this device,
	 * scanning from the last element to the first.
	 */
	static void clearReferences(Device2 record) {
		for (int index = 0; index < MainMvConf.spareVector.size(); index++) {
			AlarmInstance alarmRecord = (AlarmInstance) MainMvConf.spareVector
					.elementAt(MainMvConf.spareVector.size() - index - 1);
			if (alarmRecord.trapTarget == record)
				alarmRecord.trapTarget = null;
		}
	}

	public final int size() {
		return devices.size();
	}

	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	/**
	 * The disposed flag makes this run once, whether it is reached from finalize or elsewhere. It
	 * releases the placeholder device and sets the owner's open flag.
	 */
	private synchronized void dispose() {
		if (disposed)
			return;

		disposed = true;
		if (MainMvConf.settings != null) {
			MainMvConf.settings.release();
			MainMvConf.settings = null;
		}
		MainMvConf.context.owner.open = true;
	}

	public final void removeDevice(int idx) {
		devices.remove(idx);
		if (log.isTraceEnabled())
			log.trace(new StringBuilder("removing - total=").append(size()).toString());
	}

	public final void appendDevice(Device2 record) {
		devices.add(record);
		if (log.isTraceEnabled())
			log.trace(new StringBuilder("adding - total=").append(size()).toString());
	}

	public final Device2 getDeviceAt(int idx) {
		return (Device2) devices.get(idx);
	}

	@Override
	public Iterator<Device2> iterator() {
		return devices.iterator();
	}

	/** Same as size, getDevice, removeDevice, deviceNumber, addDevice, findActiveDevice, findDeviceByName,
	 * matchDevice and lookupDevice, under the names the callers use (indexOf is one-based, 0 = absent). */
	public final int count() { return size(); }

	public final Device2 get(int index) { return getDevice(index); }

	public final Device2 deviceAt(int index) { return getDevice(index); }

	public final void removeAt(int idx) { removeDevice(idx); }

	public final int indexOf(Device2 record) { return deviceNumber(record); }

	public final Device2 add(int i, String sessionName, String elmname, Session2 from) { return addDevice(i, sessionName, elmname, from); }

	public final Device2 find(int expected, String name, String elmname) { return findActiveDevice(expected, name, elmname); }

	public final Device2 findDevice(int expected, String name, String elmname) { return findActiveDevice(expected, name, elmname); }

	public final Device2 findDevice(int[] matchIndexOut, int expected, String name, String elmname) { return findDeviceByName(matchIndexOut, expected, name, elmname); }

	public final Device2 findDevice(char[] address, int[] interfaceOut, int mode, int skipMask) { return matchDevice(address, interfaceOut, mode, skipMask); }

	public final Device2 findByAddress(char[] address, int[] interfaceOut, int mode, int skipMask) { return matchDevice(address, interfaceOut, mode, skipMask); }

	public final Device2 findByName(int i, String name) { return lookupDevice(i, name); }

	public final Device2 createDevice(int i, String sessionName, String elmname, Session2 from) { return addDevice(i, sessionName, elmname, from); }

	public final Device2 getRecord(int index) { return getDevice(index); }

	/** Writes the device list of the map before its icons are saved (= saveMap). */
	public final void removeName(String map) { saveMap(map); }

	public final Device2 findByName(int[] matchIndexOut, int expected, String name, String elmname) { return findDeviceByName(matchIndexOut, expected, name, elmname); }

	/**
	 * The monitor's per-second refresh (= resetAll): the global schedules, then the tick of every device.
	 */
	public final void refresh() {
		resetAll();
	}
}
