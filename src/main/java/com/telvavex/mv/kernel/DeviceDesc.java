/*
 * Builds the description of one device model from its configuration entry. For each resource, the
 * entry's flags decide whether it is loaded for this model or taken from the parent description.
 * The constructor loads, in a fixed order, the modules, describer, MIB id, tables, crossings,
 * alarm tables, alternate name and menu. It makes itself the context's current settings and clears
 * MainMvConf.spareP while loading. findEntry and getCache search this description first, then its
 * parent chain. reloadFiles rebuilds the alarm tables and hands the new tables to every other
 * device that shared the old ones.
 */
package com.telvavex.mv.kernel;

import java.io.BufferedReader;
import java.io.File;
import java.util.Vector;

import org.apache.log4j.Logger;

import com.telvavex.mv.gui.ColorTable;
import com.telvavex.mv.gui.NamedVector;
import com.telvavex.mv.gui.ResourceModule;
import com.telvavex.mv.kernel.alarm.AlarmTable;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.util.AddressUtils;

public class DeviceDesc {
	private static final Logger log = Logger.getLogger(DeviceDesc.class);
	public String name;
	public Device config;
	public DeviceDesc parent;
	public Describer data;
	public ResourceModule module;
	public String altName;
	public String groupName;
	public Vector crossings;
	public AlarmTable sharedState;
	public MenuDefinition resource;
	private final DescriberRegistry nameTag;
	private EntryList cache;
	public KernelTable store;
	public int loadId;
	public int mode;
	public EntryRegistry index;
	public NamedVector view;
	public Vector extraModules;
	public AlarmTable genericState;
	public int baseX, baseY, baseZ;
	public int indexCount, height, depth;
	public int channels;
	/** Dialog of the device window, its extra slot name and its title */
	public String windowName, extraName, extraView;
	/** ifOperStatus values counted as up (upStateMin..upStateMax) and as unknown (besides 4) */
	public int upStateMin = 1, upStateMax = 1, unknownState = 0;
	/** Sender of interface-switch requests for devices of this model, if one is installed */
	public RequestSender requestSender;

	/**
	 * A config titled Station, in any case, stops after the describer registry is made, so parent,
	 * indices and every loaded resource stay unset and mode stays 1.
	 */
	public DeviceDesc(Device config, DeviceDesc parent) {
		this.mode = 1;

		this.config = config;
		this.name = this.config.title;
		// The registry is named from toString, e.g. name "dip30" gives "DeviceDescList[Device:
		// dip30]"; name is assigned on the line before so the label is complete.
		this.nameTag = new DescriberRegistry(
				new StringBuilder("DeviceDescList[").append(this).append("]").toString());

		if (this.name.equalsIgnoreCase("Station")) {
			return;
		}
		this.indexCount = 1;
		this.baseX = MainMvConf.context.mibHandle;
		this.baseY = MainMvConf.context.operStatusOid;
		this.baseZ = MainMvConf.context.descrOid;
		this.height = 1;
		this.depth = 1;
		this.channels = 3;
		// From here this description is the context's current settings, even when loading stops
		// early at the missing-module return below.
		MainMvConf.context.settings = this;

		this.parent = parent;

		this.extraModules = null;

		// With flag3 the main module is loaded from "@<path>\<name>"; otherwise the main and
		// additional modules are shared with the parent.
		if (this.config.flag3) {
			String moduleName;
			this.module = ResourceModule.load(
					new StringBuilder("@").append(this.config.path).append("\\")
							.append(this.name).toString());
			if (this.module != null)
				ExternalFunction.REGISTRY.getOrCreate(this.name, this.module, true);
			if (this.config.additionalModules != null) {
				String[] moduleNames = AddressUtils.splitFields(',',
						this.config.additionalModules, 25);
				this.extraModules = new Vector(12, 10);
				for (int i = 0; i < moduleNames.length; i++) {
					ResourceModule additional;
					if ((additional = ResourceModule.load(moduleName = new StringBuilder("@")
							.append(this.config.path).append("\\")
							.append(moduleNames[i]).toString())) == null)
						log.warn(new StringBuilder("no additional DLL ").append(moduleName)
								.append(" for device ").append(this.name).toString());
					// A module that fails to load is logged and still added as null, so element i
					// always matches the i-th comma-separated name.
					this.extraModules.add(additional);
				}
			}

		} else if (this.parent != null) {
			this.module = this.parent.module;
			this.extraModules = this.parent.extraModules;
		}

		// Without a module the description ends here: data, loadId, tables and alarm tables stay
		// unset and spareP is not cleared.
		if (this.module == null) {
			log.warn(new StringBuilder("no module (DLL) for device ")
					.append(this.name).toString());
			return;
		}
		// The parent's mode is taken first and then overridden by modeChar I, X or B (1, 2, 3);
		// any other character keeps the inherited value or the default 1.
		if (this.parent != null)
			this.mode = this.parent.mode;
		if (this.config.flag4)
			this.groupName = this.name;
		else if (this.parent != null)
			this.groupName = this.parent.groupName;

		// spareP stays false while the rest loads and is set true again only at the end of this
		// constructor.
		MainMvConf.spareP = false;
		if (this.config.flag5)
			this.data = this.nameTag
					.getDescriber(this.name, new StringBuilder("@")
							.append(this.config.path).toString(), this);
		else if (this.parent != null)
			this.data = this.parent.data;

		if (this.config.modeChar == 'I')
			this.mode = 1;
		else if (this.config.modeChar == 'X')
			this.mode = 2;
		else if (this.config.modeChar == 'B')
			this.mode = 3;

		if (this.config.flag6)
			this.loadId = MibRegistry.getInstance().addMib(this.name, true);
		else if (this.parent != null)
			this.loadId = this.parent.loadId;

		if (this.config.flag7)
			this.cache = new EntryList(this);

		if (this.config.flag8)
			this.store = new KernelTable(this.name, this.config.path);
		else if (this.parent != null)
			this.store = this.parent.store;

		if (this.config.flag7)
			loadCrossings(this.name, this.config.path);

		if (this.config.flag9) {
			this.sharedState = new AlarmTable(this, this.loadId, null);
			this.genericState = null;
			String genericPath;
			BufferedReader reader;

			// The generic table is built only when "@<path>\generic" with extension alo can be
			// opened; the reader only tests that, and is closed at once.
			if ((reader = FileUtil.openReaderWithMode(
					(genericPath = new StringBuilder("@").append(this.config.path)
							.append("\\generic").toString()),
					"alo", "r", false)) != null) {
				this.genericState = new AlarmTable(this, this.loadId,
						genericPath);
				FileUtil.closeQuietly(reader);
			}
		} else if (this.parent != null) {
			this.sharedState = this.parent.sharedState;
			this.genericState = this.parent.genericState;
		}
		// the model's generic rules raise its devices' state changes (none: the program's generic rules)
		this.requestSender = this.genericState;

		if (this.config.flag10)
			this.altName = this.name;
		else if (this.parent != null)
			this.altName = this.parent.altName;

		// Only when no alternate name was set or inherited: a name beginning with "dip" in any
		// case gets "nh" plus the rest, e.g. "DIP30" becomes "nh30".
		if ((this.altName == null) && (this.name.length() >= 3)
				&& (this.name.substring(0, 3).equalsIgnoreCase("dip")))
			this.altName = new StringBuilder("nh").append(this.name.substring(3))
					.toString();

		if (this.config.flag11) {
			MenuRegistry.getInstance();
			this.resource = MenuRegistry.getMenu(new StringBuilder("@")
					.append(this.config.path).append("\\").append(this.name).toString(), true);

		} else if (this.parent != null) {
			this.resource = this.parent.resource;
		}
		ColorTable.resolveInherited(this);

		MainMvConf.spareP = true;
	}

	private void loadCrossings(String path, String config) {
		BufferedReader reader;

		String filename = path;
		if ((filename.charAt(0) != '@') && (config != null)) {
			if (config.charAt(0) != '@')
				config = new StringBuilder("@").append(config).toString();
			filename = new StringBuilder(config).append("/").append(path).toString();
		}

		if ((reader = FileUtil.openReaderWithMode(filename, "cro",
				"r", true)) == null)
			return;

		BufferedReader[] readers = { reader };

		filename = FileUtil.resolvePath(filename, "cro");
		String line;
		int lineNo = 0;

		this.crossings = new Vector(12, 10);

		while ((line = FileUtil.readContinuedLine(readers, filename)) != null) {
			lineNo++;
			if (line.equals(""))
				continue;

			// spareP is set true before each line so that the check after CardSpec reflects that
			// line alone. A line that leaves it false is logged with its number and not kept.
			MainMvConf.spareP = true;

			CardSpec curEntry = new CardSpec(line);

			if (MainMvConf.spareP)
				this.crossings.add(curEntry);
			if (!MainMvConf.spareP)
				log.warn(
						new StringBuilder("error in file \"").append(path)
								.append(".cro\" line ").append(lineNo)
								.append("\nnot enough parameters\n").toString());
		}

		if ((reader = readers[0]) != null) {
			FileUtil.closeQuietly(reader);
			readers[0] = null;
		}
	}

	/**
	 * Searches this description and then each ancestor, returning the entry for the first crossing
	 * whose slotCount matches, or null. The index is created lazily on the description that owns
	 * the crossing, sized by its crossing count.
	 */
	public final ScriptCommands3 findEntry(int slotCount) {
		DeviceDesc adp = this;
		do {
			int crossingCount = 0;
			if (adp.crossings != null)
				crossingCount = adp.crossings.size();
			for (int i = 0; i < crossingCount; i++) {
				CardSpec cross;

				if ((cross = (CardSpec) adp.crossings.elementAt(i)).slotCount == slotCount) {
					ScriptCommands3 entry;

					if (adp.index == null) {
						adp.index = new EntryRegistry(
								adp.crossings.size(), adp.config.path, adp);
					}
					entry = adp.index.findOrCreate(cross);

					return entry;
				}
			}
		} while ((adp = adp.parent) != null);
		return null;
	}

	public final void reloadFiles(int flag) {
		File file;

		if ((this.parent != null) && (flag != 0)) {
			MainMvConf.context.settings = this.parent;
			this.parent.reloadFiles(1);
			MainMvConf.context.settings = this;
		}

		String alarmFilePath;
		if (flag == 0)
			alarmFilePath = "@generic";
		else
			alarmFilePath = this.name;
		String alarmFileName;

		alarmFileName = FileUtil.resolvePath(alarmFilePath, "alo");
		if ((file = new File(alarmFileName)).exists()) {
			if (!file.canRead()) {
				return;
			}

			if (flag == 0) {
				MainMvConf.context.store = null;
				MainMvConf.context.settings = null;
				MainMvConf.context.store = new AlarmTable(null, 0, null);
				MainMvConf.context.settings = this;
			} else {
				AlarmTable table = new AlarmTable(this, this.loadId, null);

				// Other devices are matched by identity with the old table, so this must run
				// before this.sharedState is replaced; devices that shared it receive the new
				// table too.
				if (this.sharedState != null)
					for (int i = 0; i < MainMvConf.context.config.size(); i++) {
						DeviceDesc dev = MainMvConf.context.config.deviceAt(i);
						if ((dev != null) && (dev != this) && (dev.sharedState == this.sharedState)) {
							dev.sharedState = table;
						}
					}
				this.sharedState = table;

				if (this.genericState != null) {
					String name = this.genericState.fileName;
					// The generic table is rebuilt from the same file name as the old one and
					// handed on in the same way.
					table = new AlarmTable(this, this.loadId, name);

					for (int i = 0; i < MainMvConf.context.config.size(); i++) {
						DeviceDesc dev = MainMvConf.context.config.deviceAt(i);
						if ((dev != null) && (dev != this) && (dev.genericState == this.genericState)) {
							dev.genericState = table;
						}
					}
					this.genericState = table;
				}
			}
		}
	}

	/**
	 * Creates the entry list lazily and asks it first. If no table is found, each ancestor is
	 * asked in turn, and each ancestor searches its own parents too. A table found there gets
	 * sourceName set to the resolved "<tableName>.leo" path and is added to this list, so later
	 * lookups find it here.
	 */
	public final KernelTable getCache(String tableName, boolean create) {
		if (this.cache == null)
			this.cache = new EntryList(this);

		KernelTable table;
		if ((table = this.cache.findOrCreateTable(tableName, create, this)) != null) {
			return table;
		}

		DeviceDesc curDev;
		for (curDev = this.parent; (table == null) && (curDev != null); curDev = curDev.parent) {
			if ((table = curDev.getCache(tableName, create)) == null)
				;
		}
		if (table != null) {
			table.sourceName = FileUtil.resolvePath(tableName, "leo");
			this.cache.add(table);
		}
		return table;
	}

	@Override
    public String toString() {
		return new StringBuilder("Device: ").append(this.name).toString();
	}

	public final Describer getData(String path, String data, DeviceDesc dev) {
		return this.nameTag.getDescriber(path, data, dev);
	}

	public final Describer getDataFor(String path, String data) {
		return getData(path, data, this);
	}
}
