/*
 * Loads a device session profile into memory, lets callers read and change it, writes it back, and
 * tracks the up and down state of the session's interfaces. The constructor calls loadConfig,
 * which parses the first profile it can open into header fields, the interfaces table, the params
 * list and a trailing rawConfig text; save later writes the same layout back. Each interface
 * record keeps its group number in count, its poll interval in flags and its state in offset: 0
 * active, 1 marked down by updateStatus, -1 not yet active. findInterface searches that table for
 * the polling and status methods. activate and updateStatus change offset and the session state,
 * call broadcastStatus to push link-kind text to the windows registered through addPending, and
 * call sendRequest to send the change through the model's request sender or the global one.
 */
package com.telvavex.mv.kernel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import com.text.format.Formatter;
import com.telvavex.mv.gui.MapFrame;
import com.telvavex.mv.gui.MapPanel;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.EntryRegistry;
import com.telvavex.util.AddressUtils;


public class Session2 {

	private static int seed = 45;

	// Address lengths by address type: 0=IPV6, 1=IP(IPv4), 2=IPX, 3=MAC
	public final static int addrLengths[] = { 16, 4, 10, 6 };
	private final static Logger log = Logger.getLogger(Session2.class);

	private static int sessionCount;
	/**
	 * Taken from the static counter, which destroy decrements, so an id can repeat after another
	 * session is destroyed.
	 */
	public final int sessionId;
	private boolean destroyed = false;

	public String handle;
	/**
	 * -1 for an unnamed session and 0 for a named one; isDue also uses it as a group number and
	 * sets it temporarily while it loops over groups.
	 */
	public int activeIndex = -1;
	public String sessionName;
	public String label;
	public String rawConfig;
	public String getCommand;
	public String setCommand;
	public int interfaceCount;
	/**
	 * Eleven fixed slots; name.length holds the address type as an index into addrLengths, not a
	 * character count.
	 */
	public RecordHeader interfaces[] = new RecordHeader[11];
	public Device2 device;
	/**
	 * -1 after construction; activate sets 1, and sendRequest sets it to its first argument on the
	 * group-wide path.
	 */
	public int state = 0;
	public boolean paused = false;
	public Vector params = new Vector();
	public Vector extraParams = new Vector();
	/**
	 * Holds at most five item references; slots past pendingCount are null or left for addPending
	 * to reuse.
	 */
	private ItemRef pending[] = new ItemRef[5];
	private int pendingCount = 0;
	public byte snmpVersion = 0;
	public byte authProtocol = 0;
	public byte privProtocol = 0;
	boolean dirty;
	public int snmpPort = 161;
	public String userName;
	public String authPassword;
	public String connName;
	public String privPassword;
	public byte sysAuthNoEnc;
	public byte sysPrivNoEnc;
	/**
	 * One instance is reused by every resolve call, so a returned result is overwritten by the
	 * next call.
	 */
	private ItemInfo pollResult = new ItemInfo();
	/** Session options and flags, copied to clones */
	public int options, flags;
	/** Address, SNMP mode and communities of a session made from a trap */
	public String address, readCommunity, writeCommunity;
	public int mode;
	/** Simulation counters and position, reset when simulation is switched */
	public long[] values;
	public int position;

	public Session2(String sessionName, Device2 device) {
		// Counts live sessions, since destroy decrements the same static counter.
		sessionId = sessionCount++;

		pollResult = new ItemInfo();

		for (int i = 0; i < 11; ++i) {
			interfaces[i] = new RecordHeader();
			interfaces[i].offset = -1;
			// Type index 1 selects the 4-byte IP length in addrLengths, so an unloaded slot reads
			// as an IPv4 address.
			interfaces[i].name.length = 1;
		}

		state = -1;
		dirty = true;
		snmpVersion = 0;
		authProtocol = 0;
		privProtocol = 0;
		this.device = device;
		if (sessionName == null || sessionName.length() == 0) {
			this.sessionName = "";
			activeIndex = -1;
		} else {
			this.sessionName = sessionName;
			activeIndex = 0;
		}

		if (Session2.log.isTraceEnabled()) {
			Session2.log.trace((new StringBuilder("Creating Session ")).append(this.sessionName).append("/")
					.append(sessionId).append(", total=").append(sessionCount).toString());
		}
		// Runs last so that loadConfig can read device.model and the session name set above.
		loadConfig();
	}

	// Reads the session profile, falling back to the model's profile and then to the generic device profile
	private void loadConfig() {
		String filename = null;
		BufferedReader ins[] = new BufferedReader[1];
		boolean sessionIsDefaultType = false;
		BufferedReader reader = null;

		int sessionResult = 0;
		// Tries the session's own "dev" profile, then the model title's "def" profile, then the
		// generic "device" profile; the first step is skipped for an unnamed session.
		for (sessionResult = 0; sessionResult < 3; sessionResult++) {
			String sessionWord;
			String profileSuffix;
			if (sessionResult == 0) {
				if (sessionName.length() == 0) {
					continue;
				}
				sessionWord = sessionName;
				profileSuffix = "dev";
			} else if (sessionResult == 1) {
				sessionWord = device.model.config.title;
				profileSuffix = "def";
			} else {
				sessionWord = "device";
				sessionIsDefaultType = true;
				profileSuffix = "def";
			}

			reader = FileUtil.openReader(sessionWord, profileSuffix, sessionIsDefaultType, "@data");
			if (reader != null) {
				ins[0] = reader;
				filename = FileUtil.resolvePath(sessionWord, profileSuffix, "@data");
				break;
			}
		}

		// Only reached when no profile could be opened, which leaves every field at its default.
		if (sessionResult == 3) {
			return;
		}

		int headerInt = 0;
		rawConfig = "";
		device.baseName = sessionName;

		int nparams = 0;

		String s3 = null;
		String s4 = null;
		String s5 = null;
		int interfaceNumber = -1;
		int paramLineNumber = -1;

		Vector tokens = new Vector();
		// Each line is read in one phase: header lines, then interfaceCount interface lines, then
		// a parameter count line, then that many parameters, then raw text.
		for (String line; (line = FileUtil.readContinuedLine(ins, filename)) != null;) {
			int tmpIndex;
			if (line == null || line.equals("")) {
				continue;
			}

			tmpIndex = 0;
			// interfaceNumber stays -1 until the n_interfaces header is read, so header lines
			// never enter this branch.
			if (interfaceNumber >= interfaceCount) {
				if (paramLineNumber < 0) {
					// the first line after the interfaces holds the parameter count
					if ((tmpIndex = line.indexOf('=')) == -1) {
						paramLineNumber = 0;
						nparams = 0;
					} else {
						paramLineNumber = 0;
						// A count line without '=' means zero parameters, so every later line goes
						// into rawConfig.
						nparams = (int) AddressUtils.parseNumberAt(line, null, tmpIndex + 1);
					}
				} else if (paramLineNumber < nparams) {
					if ((tmpIndex = line.indexOf('=')) == -1) {
						// A parameter line without '=' lowers the expected count instead of being
						// stored.
						nparams--;
					} else {
						// Assumes the "key = value" spacing that save writes: for "SNMPPORT = 161"
						// the key drops the character before '=' to give "SNMPPORT", and the value
						// starts two characters after '=' to give "161".
						KeyValue entry = new KeyValue(line.substring(0, tmpIndex - 1), null);
						params.add(entry);
						int j;
						if ((j = line.indexOf('\r')) != -1) {
							entry.value = line.substring(tmpIndex + 2, j);
						} else {
							entry.value = line.substring(tmpIndex + 2);
						}
						// Schedules are registered with the part of the key after the 8-character
						// prefix, so "SYSSCHED1" adds schedule "1".
						if (entry.key.startsWith("SYSSCHED")) {
							device.addSchedule(entry.key.substring(8), entry.value);
						}
						paramLineNumber++;
					}
				} else {
					line.length();
					// Lines after the parameters are appended in order and written back as one
					// block by save.
					rawConfig = rawConfig + line;
				}
				continue;
			}

			// Header and interface lines without '=' are ignored and do not advance headerInt or
			// interfaceNumber.
			if ((tmpIndex = line.indexOf('=')) == -1)
				continue;

			tmpIndex++;
			String value;
			// Only the three text header lines are cut at an embedded newline, with a preceding
			// carriage return also dropped.
			if (headerInt <= 2) {
				int end;
				if ((end = line.indexOf('\n', tmpIndex)) != -1) {
					if (line.charAt(end - 1) == '\r') {
						end--;
					}
					value = line.substring(tmpIndex, end);
				} else {
					value = line.substring(tmpIndex);
				}
			} else {
				value = line.substring(tmpIndex);
			}
			// Header values are taken by position, not by key: the first line is the label, then
			// get, then set, then the interface count.
			if (interfaceNumber < 0) {
				switch (headerInt++) {
				case 0:
					label = value;
					break;

				case 1:
					getCommand = value;
					break;

				case 2:
					setCommand = value;
					break;

				case 3:
					// Setting interfaceNumber to 0 switches later lines into the interface table
					// phase.
					interfaceCount = (int) AddressUtils.parseNumberDefault(value);
					interfaceNumber = 0;
					break;
				}
				continue;
			}

			// Clears the record first so that fields missing from a short interface line do not
			// keep values from an earlier load.
			interfaces[interfaceNumber].count = 0;
			interfaces[interfaceNumber].flags = 0;
			interfaces[interfaceNumber].offset = 0;
			char b[] = interfaces[interfaceNumber].name.chars;
			for (int j = 0; j < 16; j++) {
				b[j] = '\0';
			}

			s3 = "";
			s4 = "";
			s5 = "";
			tokens.setSize(0);
			try {
				// Scan failures are ignored; only the tokens collected so far are used, and the
				// checks below treat any missing trailing token as empty or zero.
				Formatter.scan(value, "%s %s %s %d %d %d %d", tokens);
			} catch (IOException e) {
			}

			if (tokens.size() > 0) {
				s3 = (String) tokens.elementAt(0);
			}
			if (tokens.size() >= 2) {
				s4 = (String) tokens.elementAt(1);
			}
			if (tokens.size() >= 3) {
				s5 = (String) tokens.elementAt(2);
			}
			if (tokens.size() >= 4) {
				interfaces[interfaceNumber].flags = ((Integer) tokens.elementAt(3)).shortValue();
			}
			if (tokens.size() >= 5) {
				interfaces[interfaceNumber].height = ((Integer) tokens.elementAt(4)).shortValue();
			}
			if (tokens.size() >= 6) {
				interfaces[interfaceNumber].width = ((Integer) tokens.elementAt(5)).shortValue();
			}
			if (tokens.size() >= 7) {
				interfaces[interfaceNumber].count = ((Integer) tokens.elementAt(6)).shortValue();
			}

			// The address type comes from its position in the list; indices 0 and 1 go through
			// parseAddressBytes, 2 through parseIpv6, and any other result through parseMac.
			if ((tmpIndex = AddressUtils.matchTemplate(s3, "IPV6,IP,IPX,MAC", 0)) == 1 || tmpIndex == 0) {
				AddressUtils.parseAddressBytes(interfaces[interfaceNumber].name.chars, s4);
			} else if (tmpIndex == 2) {
				AddressUtils.parseIpv6(interfaces[interfaceNumber].name.chars, s4);
			} else {
				AddressUtils.parseMac(interfaces[interfaceNumber].name.chars, s4);
			}
			// Stores the type index that addrLengths, resolve and save later rely on.
			interfaces[interfaceNumber].name.length = tmpIndex;
			// A link kind the list does not contain gives the value save treats as "no link kind"
			// when it is 0.
			interfaces[interfaceNumber].kind = (short) AddressUtils.matchTemplate(s5, "TokenRing,Serial,Ethernet", 1);
			interfaceNumber++;
		}

		if ((reader = ins[0]) != null) {
			FileUtil.closeQuietly(reader);
			ins[0] = null;
		}

		// Truncates the list, or pads it with null entries, to the declared count; the lookups
		// skip nulls.
		params.setSize(nparams);

		String param;
		if ((param = getParam("SNMPPORT")) != null) {
			snmpPort = (int) AddressUtils.parseNumberDefault(param);
		}
		if ((param = getParam("SNMPVERS")) != null) {
			snmpVersion = (byte) (int) AddressUtils.parseNumberDefault(param);
		}
		if ((param = getParam("SECLEVEL")) != null) {
			AddressUtils.parseNumberDefault(param);
		}
		if ((param = getParam("CONNAME")) != null) {
			connName = param;
		} else {
			// Makes sure a CONNAME entry exists in params, so a later save writes it.
			setParam("CONNAME", "", false);
			if ((param = getParam("CONNAME")) != null) {
				connName = param;
			}
		}

		if ((param = getParam("USRNAME")) != null) {
			userName = param;
		}
		if ((param = getParam("AUTHPAS")) != null) {
			authPassword = param;
		}
		if ((param = getParam("PRIVPAS")) != null) {
			privPassword = param;
		}
		if ((param = getParam("AUTHPRO")) != null) {
			authProtocol = (byte) (int) AddressUtils.parseNumberDefault(param);
		}
		if ((param = getParam("PRIVPRO")) != null) {
			privProtocol = (byte) (int) AddressUtils.parseNumberDefault(param);
		}
		if ((param = getParam("SYSAUTHNOTENC")) != null) {
			sysAuthNoEnc = (byte) (int) AddressUtils.parseNumberDefault(param);
		}
		if ((param = getParam("SYSPRIVNOTENC")) != null) {
			sysPrivNoEnc = (byte) (int) AddressUtils.parseNumberDefault(param);
		}
	}

	/**
	 * Writes the session configuration to a file.
	 *
	 * @param filename the filename to write to, if empty uses the model's default profile
	 * @param updateUI if true, notifies the alarm manager after saving
	 */
	public final void save(String filename, boolean updateUI) {
		StringBuffer addrStr = new StringBuffer();
		StringBuffer kindStr = new StringBuffer();
		StringBuffer tmpStr = new StringBuffer();
		String suffix = "dev";

		if (filename == null) {
			return;
		}

		// An empty name writes the model's shared "def" profile instead of this session's "dev"
		// profile.
		if (filename.length() == 0) {
			filename = device.model.config.title;
			suffix = "def";
		}

		Writer out = FileUtil.openWriter(filename, suffix, "w", true, "@data");
		if (out == null) {
			return;
		}

		// Set only after the writer opened; a failed open returns without touching the session.
		dirty = true;
		paused = false;

		// drop interfaces without a link kind
		for (int i = 0; i < interfaceCount; i++) {
			if (interfaces[i].kind == 0) {
				for (int j = i + 1; j < interfaceCount; j++) {
					interfaces[j - 1] = interfaces[j];
				}
				// Steps back so the shifted slot is checked again; kinds 3,0,0,2 with count 4 end
				// as 3,2 with count 2.
				i--;
				interfaceCount--;
			}
		}

		try {
			Formatter.print(out, "label=%s\r\n", new Object[] { label });
			Formatter.print(out, "get=%s\r\n", new Object[] { getCommand });
			Formatter.print(out, "set=%s\r\n", new Object[] { setCommand });
			// Written as its own line because loadConfig reads the interface count from the fourth
			// header line.
			out.write((new StringBuilder("n_interfaces=")).append(interfaceCount).append("\r\n").toString());
			Vector v = new Vector();
			for (int i = 0; i < interfaceCount; i++) {
				int addrType = interfaces[i].name.length;
				AddressUtils.formatBinaryAddress(interfaces[i].name.chars, addrStr, addrLengths[addrType]);
				AddressUtils.formatSelection(addrType, "IPV6,IP,IPX,MAC", tmpStr, 0);
				AddressUtils.formatSelection(interfaces[i].kind, "TokenRing,Serial,Ethernet", kindStr, 1);
				v.setSize(0);
				// Interfaces are numbered from 1 in the file; loadConfig ignores that number and
				// reads them in order.
				v.addElement(Integer.valueOf(i + 1));
				v.addElement(tmpStr.toString());
				v.addElement(addrStr.toString());
				v.addElement(kindStr.toString());
				v.addElement(Short.valueOf(interfaces[i].flags));
				v.addElement(Short.valueOf(interfaces[i].height));
				v.addElement(Short.valueOf(interfaces[i].width));
				v.addElement(Short.valueOf((short) interfaces[i].count));
				Formatter.print(out, "interface %d = %s %s %s %d %d %d %d\r\n", v);
			}

			// The count line comes before the entries because loadConfig uses it to know where
			// parameters end.
			out.write((new StringBuilder("n_params = ")).append(params.size()).append("\r\n").toString());
			Iterator iterator = params.iterator();

			KeyValue entry;
			while (iterator.hasNext()) {
				if ((entry = (KeyValue) iterator.next()) != null && entry.key != null
						&& entry.value != null) {
					Formatter.print(out, "%s = %s\r\n", entry.key, entry.value);
				}
			}

			if (rawConfig == null) {
				rawConfig = "";
			}
			Formatter.print(out, "%s", new Object[] { rawConfig });
		} catch (IOException e) {
		}

		FileUtil.closeQuietly(out);
		// Alarm acknowledgement only happens for a named session and only when not licensed.
		if (updateUI && sessionName != null && sessionName.length() != 0 && device != null) {
			if (!MainMvConf.licensed) {
				AlarmManager.acknowledgeAlarm(device.model.config.typeId, this);
			}
		}

		// An unnamed session becomes active once it has been saved.
		if (activeIndex < 0) {
			activeIndex = 0;
			if (!MainMvConf.licensed) {
				MainMvConf.manager.deviceList.add(device.name);
			}
		}

		device.baseName = sessionName;
		if (device.primaryWindow.variables != null) {
			device.primaryWindow.variables[0] = 0L;
		}

		if (device.window != null) {
			broadcastStatus();
		}
	}

	/**
	 * A negative index only pauses the session; otherwise the given interface is made active and
	 * timestamped in seconds.
	 */
	public final void activate(int i) {
		if (i < 0) {
			paused = true;
			return;
		}

		paused = false;
		interfaces[i].timestamp = System.currentTimeMillis() / 1000L;
		boolean changed = false;
		// Activating an interface marks every later one as not yet active, so their state must be
		// found again.
		if (state == -1 || interfaces[i].offset != 0) {
			changed = true;
			interfaces[i].offset = 0;
			for (int j = i + 1; j < interfaceCount; j++) {
				interfaces[j].offset = -1;
			}
		} else if (state == 1) {
			return;
		}

		broadcastStatus();
		device.pendingCount = 0;
		device.startOffset = 0;
		if (state == 1 && !changed) {
			return;
		}

		// sendRequest reads state before it is set to 1 here, so the first activation after
		// construction takes its group-wide path.
		sendRequest(1, i);
		state = 1;
	}

	/**
	 * Returns the poll interval of the first active interface in group 0, or -1 when group 0 has
	 * none.
	 */
	final int getInterval() {
		int result = 0;
		if ((result = findInterface(0, 0, true)) == 0) {
			return -1;
		}
		return interfaces[result - 1].flags;
	}

	/**
	 * Compares only the first i characters of each address and returns a 1-based index or 0; with
	 * i of 0 the first interface matches whenever one exists.
	 */
	final int findByAddress(char address[], int i) {
		for (int j = 0; j < interfaceCount; j++) {
			boolean match = true;
			for (int k = 0; k < i; k++) {
				if (interfaces[j].name.chars[k] != address[k]) {
					match = false;
					break;
				}
			}

			if (match) {
				return j + 1;
			}
		}

		return 0;
	}

	/**
	 * Finds an interface in the group from start on, copies its group data into the shared
	 * pollResult, and returns null after marking start down when none is found or its address is
	 * all zero bytes.
	 */
	public final ItemInfo resolve(int group, int start, boolean activeOnly, CtrlWindow item) {
		pollResult.title = getCommand;
		pollResult.path = setCommand;
		StringBuffer tmp = null;
		int result;
		result = findInterface(start, group, activeOnly);
		if (result == 0) {
			updateStatus(item, start);
			return null;
		}

		// flags receives the 0-based slot index, while findInterface returns it 1-based.
		pollResult.flags = result - 1;
		pollResult.subtype = interfaces[result - 1].height;
		pollResult.type = interfaces[result - 1].width;
		pollResult.label = interfaces[result - 1].name;

		tmp = new StringBuffer();
		// The number of address bytes depends on the type index, for example 4 for IP and 6 for
		// MAC.
		int j = addrLengths[interfaces[result - 1].name.length];
		if ((MainMvConf.simFlags & 0x80) != 0 && device == MainMvConf.context.traceDevice) {
			AddressUtils.formatBinaryAddress(interfaces[result - 1].name.chars, tmp, j);
			SnmpUtil.writeLog((new StringBuilder(" : ")).append((Object) tmp).append(" [").append(result - 1)
					.append("] ").append(pollResult.title).append(" ").append(pollResult.path).toString());
		}

		// An address whose bytes are all '\0' counts as unset, so an IP interface never given an
		// address reaches updateStatus here.
		boolean empty = true;
		for (int l = 0; l < j; l++) {
			if (pollResult.label.chars[l] != '\0') {
				empty = false;
				break;
			}
		}

		if (empty) {
			updateStatus(item, start);
			return null;
		} else {
			return pollResult;
		}
	}

	/**
	 * Answers whether a poll is due at tick interval; a group with interval p is due when
	 * (interval - 1) is a multiple of p, so p = 3 is due at ticks 1, 4, 7 and so on.
	 */
	final boolean isDue(int interval) {
		int index = 0;
		boolean active = false;
		int originalActiveIndex = this.activeIndex;

		if (device.dirty != 0) {
			// Clear state when dirty flag is set
			MapFrame.clearState();
		}

		if ((MainMvConf.simFlags & 2) != 0) {
			hasActiveInterface();
			active = true;
		}

		if (!active) {

			// If session is paused, don't process
			if (paused) {
				return false;
			}

			if (this.activeIndex < 0) {
				return false;
			}

			if (this.interfaceCount == 0) {
				return false;
			}

			// Check device type
			if (device.networkType != 0) {
				if (sessionName != null && device.model.config.title.equalsIgnoreCase("SUBMAP")) {
					MapPanel.updateDeviceState(device);
				}

				int pollInterval = interfaces[0].flags;
				// Devices with a nonzero networkType use only the first interface's interval and
				// skip the per-group work below.
				if (pollInterval > 0 && (interval - 1) % pollInterval == 0) {
					return true;
				}
				return false;
			}

			// This loop processes each interface group in turn
			int interfaceIndex;
			// Groups are visited as 0, 1, 2 and so on; the loop stops at the first group number
			// with no interface.
			for (; (interfaceIndex = findInterface(0, index, false)) != 0; index++) {

				this.activeIndex = index;
				int pollInterval = interfaces[interfaceIndex - 1].flags;

				if (pollInterval > 0 && (interval - 1) % pollInterval == 0) {
					// Only process if we're not in simulation mode
					if ((MainMvConf.simFlags & 2) == 0) {
						device.primaryWindow.flags = -2;
						if (MainMvConf.pollMode == -1) {
							// The continue skips the policy window dispatch for this group as well
							// as the request.
							if (MainMvConf.webMode && MainMvConf.licensed && device.window == null) {
								continue;
							}
							RequestProcessor.processRequest(MainMvConf.context.handler, device.primaryWindow, 2,
									device.counterSet, this);
						}
					}

					if (device.policyWindow != null) {
						device.policyWindow.description.dispatch(device.policyWindow, -2, 1,
								device.policyWindow.description.getMode());
					}
				}
			}

			// Restores the index changed by the loop, so the final check below uses the session's
			// own group.
			this.activeIndex = originalActiveIndex;
		}

		// Only an active interface in the session's group can make the answer true; the group loop
		// above only issues requests.
		int interfaceIndex = findInterface(0, this.activeIndex, true);
		if (interfaceIndex != 0) {
			int pollInterval = interfaces[interfaceIndex - 1].flags;
			if (pollInterval > 0 && (interval - 1) % pollInterval == 0) {
				return true;
			}
		}

		return false;
	}

	final void broadcastStatus() {
		StringBuffer kindStr = new StringBuffer("");
		int linkKind = 0;

		for (int l = 0; l < pendingCount; l++) {
			linkKind = 0;
			// The length field of each pending entry holds the group number passed as j to
			// addPending.
			int k = findInterface(0, ((ItemRef) pending[l]).length, true);
			if (k == 0 || (linkKind = interfaces[k - 1].kind) <= 0 || linkKind > 3) {
				linkKind = 0;
			}

			kindStr.setLength(0);
			if (linkKind == 0) {
				kindStr.append("NoComm");
			} else {
				AddressUtils.formatSelection(linkKind, "TokenRing,Serial,Ethernet", kindStr, 1);
			}

			// Built once per entry so the same text goes to every window at the entry's start
			// position.
			String s = (new StringBuilder("@")).append(kindStr.toString()).toString();
			((ItemRef) pending[l]).item.view.setText(((ItemRef) pending[l]).start, s);
			Device2 d;
            if (device.parent != null)
                d = device.parent;
            else
                d = device;

			// The parent's window is updated only when the parent is a different device from this
			// one.
			if (d != null && d != device && d.window != null) {
				d.window.view.setText(((ItemRef) pending[l]).start, s);
			}

			if (d != null && d.clones != null) {
				for (int i = 0; i < d.clones.size(); i++) {
					Device2 dc;
					if ((dc = (Device2) d.clones.elementAt(i)) != null && dc != device && dc.window != null) {
						dc.window.view.setText(((ItemRef) pending[l]).start, s);
					}
				}
			}
		}
	}

	/**
	 * Marks interfaceNumber down, closes or releases item, and may report the whole session down
	 * through sendRequest.
	 */
	public final void updateStatus(CtrlWindow item, int interfaceNumber) {
		// Nothing changes for devices with a nonzero networkType or without a model title.
		if (device == null || device.model == null || device.model.config.title == null || device.networkType != 0) {
			return;
		}

		if (device != null) {
			device.recordPoll(0);
		}

		int nStatePollInterval = 0;
		// A nonzero extra value in the item's description keeps its window open below.
		if (item != null && item.description != null && item.description.getExtra() != 0) {
			nStatePollInterval = item.description.getExtra();
		}
		if (item != null) {
			if (item.flags == 0 && item != device.window && item.frame != null && nStatePollInterval == 0)
				item.view.closeWindow();
			item.state = 0;
			EntryRegistry.getInstance().unlinkServer(item);
		}
		// Counts interfaces not yet marked down, taken before the given interface is marked below.
		int k = 0;
		for (int i = 0; i < interfaceCount; i++) {
			if (interfaces[i].offset != 1) {
				k++;
			}
		}

		if (item != null && item != MainMvConf.auxWindow) {
			item.onClose(false);
		}
		// The group-wide down request goes out only for an interface already down, while the
		// session is running, no interface is up and the index is the last one.
		if (interfaces[interfaceNumber].offset == 1) {
			if (state == 1 && k == 0 && interfaceNumber >= interfaceCount - 1) {
				if (device != null) {
					broadcastStatus();
					device.pendingCount = 0;
					device.startOffset = 0;
				}
				sendRequest(0, interfaceNumber);
				state = 0;
				dirty = true;
			}
		} else {
			// Marks the interface down and broadcasts before deciding whether the whole session is
			// down.
			interfaces[interfaceNumber].offset = 1;
			broadcastStatus();
			if (device != null) {
				device.pendingCount = 0;
				device.startOffset = 0;
			}
			if (state != 0 && k == 0 && interfaceNumber >= interfaceCount - 1) {
				sendRequest(0, interfaceNumber);
				state = 0;
				dirty = true;
			}
		}
	}

	/**
	 * Replaces any earlier entry for the same item, so each item appears once; when all five slots
	 * are used the new entry is dropped, but status is still broadcast.
	 */
	final void addPending(CtrlWindow item, int i, int j) {
		removePending(item);
		if (pendingCount < 5) {
			if (pending[pendingCount] == null) {
				pending[pendingCount] = new ItemRef();
			}
			pending[pendingCount].item = item;
			pending[pendingCount].start = i;
			pending[pendingCount].length = j;
			pendingCount++;
		}

		broadcastStatus();
	}

	/**
	 * Shifts later entries down and clears the freed last slot; stepping i back checks the entry
	 * moved into the current slot.
	 */
	final void removePending(CtrlWindow item) {
		for (int i = 0; i < pendingCount; i++) {
			if (pending[i].item == item) {
				for (int j = i + 1; j < pendingCount; j++) {
					pending[j - 1] = pending[j];
				}
				pending[pendingCount - 1] = null;

				i--;
				pendingCount--;
			}
		}
	}

	/**
	 * Sends a state change; the first argument is the new state on the group-wide path, and j is
	 * the interface whose address and link kind are sent otherwise.
	 */
	private void sendRequest(int i, int j) {
		if (MainMvConf.context.requestSender == null) {
			return;
		}
		// Going down resets each interface's statistics and zeroes the first two counter variables
		// over the model's index count.
		if (i == 0 && device.interfaces != null) {
			for (int k = 0; k < device.interfaces.size(); k++) {
				InterfaceStats stats;
				if ((stats = (InterfaceStats) device.interfaces.elementAt(k)) != null) {
					stats.index = 0;
					stats.resetCounters();
				}
			}

			Variable first;
			Variable second;
			if (device.counterSet != null && (first = device.counterSet.getVariable(0)) != null) {
				second = device.counterSet.getVariable(1);
				for (int l = 0; l < device.model.indexCount; l++) {
					first.values[l] = 0;
					if (second != null) {
						second.values[l] = 0;
					}
				}

				// Adds the second counter variable when the model defines a base and it is still
				// missing.
				if (device.model.baseZ != -1 && second == null) {
					device.counterSet.addVariable(device.model.baseX, device.model.baseZ,
							device.model.indexCount, first.values, true);
				}
			}
		}
		int k;
		VariableTable vt;
		// Request code 5 carries only the state and is used for any down request or for interface
		// 0 while not running; other cases send code 6 with one interface's address.
		if (j == 0 && state != 1 || i == 0) {
			k = 5;
			vt = new VariableTable();
			vt.addNewVariable(i);
			state = i;
		} else {
			// With a single interface there is nothing per interface to send, so the request is
			// dropped.
			if (interfaceCount <= 1) {
				return;
			}
			k = 6;
			vt = new VariableTable();
			Variable v = vt.createVariableAt(0);
			v.data.setChars(interfaces[j].name.chars, addrLengths[interfaces[j].name.length]);
			v.data.setType((short) 64);
			vt.addNewVariable(interfaces[j].kind);
		}
		// The model's own sender takes precedence over the global one checked at the top.
		if (device != null && device.model != null && device.model.requestSender != null) {

			device.model.requestSender.send(device, vt, 0, 0, k);
		} else {
			MainMvConf.context.requestSender.send(device, vt, 0, 0, k);
		}
		vt.dispose();
	}

	/**
	 * The port of the first active interface, or -1 when none is active.
	 */
	public final int selectedPort() {
		int i = findInterface(0, 0, true);
		return i > 0 ? interfaces[i - 1].port : -1;
	}

	/** Same as findInterface. */
	public final int groupAt(int start, int group, boolean activeOnly) {
		return findInterface(start, group, activeOnly);
	}

	/**
	 * Returns the 1-based index of the first interface at or after start in the given group, also
	 * active when activeOnly is set, or 0 when none matches; for groups 0,1,1 with start 0 and
	 * group 1 it returns 2.
	 */
	public final int findInterface(int start, int group, boolean activeOnly) {
		for (int interfaceIndex = start; interfaceIndex < interfaceCount; interfaceIndex++) {
			if (interfaces[interfaceIndex].count == group && (!activeOnly || interfaces[interfaceIndex].offset == 0)) {
				return interfaceIndex + 1;
			}
		}

		return 0;
	}

	/**
	 * Updates the first entry whose key matches case-insensitively or appends a new one; the
	 * result is always 1.
	 */
	final int setExtra(String key, String value) {
		Iterator iterator = extraParams.iterator();
		while (iterator.hasNext()) {
			KeyValue keyValue = (KeyValue) iterator.next();
			if (keyValue != null && keyValue.key != null && keyValue.key.equalsIgnoreCase(key)) {
				keyValue.value = value;
				return 1;
			}
		}

		KeyValue keyValue1 = new KeyValue(key, value);
		extraParams.add(keyValue1);

		return 1;
	}

	/**
	 * A trailing '*' removes every entry whose key starts with the text before it, ignoring case;
	 * otherwise only the first exact match goes, and the name must not be empty.
	 */
	public final int removeExtra(String s) {

		// check if s ends with *, if it is then we have a wildcard
		boolean wildcard = false;
		int last = s.length() - 1;
		if (s.charAt(last) == '*') {
			wildcard = true;
		}

		// iterate through paramList and remove matching param(s)
		boolean removed = false;
		for (int i = 0; i < extraParams.size(); i++) {
			KeyValue keyValue;
			if ((keyValue = (KeyValue) extraParams.elementAt(i)) != null && keyValue.key != null) {
				boolean ok = (!wildcard && keyValue.key.equalsIgnoreCase(s))
						|| (wildcard && keyValue.key.regionMatches(true, 0, s, 0, last));
				if (ok) {
					extraParams.remove(i);
					removed = true;
					if (!wildcard)
						break;
						// Go back since the next element is now at the same index
					else
						i--;
				}
			}
		}

		if (removed)
			return 1;

		return 0;
	}

	/**
	 * Returns the value of the first case-insensitive key match, or null.
	 */
	public final String getExtra(String s) {
		for (Iterator iterator = extraParams.iterator(); iterator.hasNext();) {
			KeyValue keyValue;
			if ((keyValue = (KeyValue) iterator.next()) != null && keyValue.key != null
					&& keyValue.key.equalsIgnoreCase(s)) {
				return keyValue.value;
			}
		}

		return null;
	}

	/** Same as getParam, getExtra and setParam, under the names the callers use. */
	public final String readValue(String s) { return getParam(s); }

	public final String getValue(String s) { return getParam(s); }

	public final String getSetting(String s) { return getParam(s); }

	public final String findSetting(String s) { return getExtra(s); }

	public final int putSetting(String key, String value, boolean save) { return setParam(key, value, save); }

	/**
	 * Returns the value of the first case-insensitive key match in params, or null; padded null
	 * entries are skipped.
	 */
	public final String getParam(String s) {
		Iterator iterator = params.iterator();
		while (iterator.hasNext()) {
			KeyValue keyValue;
			if ((keyValue = (KeyValue) iterator.next()) != null && keyValue.key != null
					&& keyValue.key.equalsIgnoreCase(s)) {
				return keyValue.value;
			}
		}

		return null;
	}

	/**
	 * Uses the same matching as removeExtra, and saves the session only when something was removed
	 * and save is set.
	 */
	final int removeParam(String s, boolean save) {

		// check if s ends with *, if it is then we have a wildcard
		boolean wildcard = false;
		int last = s.length() - 1;
		if (s.charAt(last) == '*') {
			wildcard = true;
		}

		// Special case for "Maintained"
		if (s.equalsIgnoreCase("SYSMAINTAIN")) {
			// The maintained flag is cleared even when no SYSMAINTAIN entry exists.
			device.setMaintained(false);
			if (!MainMvConf.licensed && MainMvConf.mainWindow != null
					&& MainMvConf.mainWindow.mapPanel != null) {
				MainMvConf.mainWindow.mapPanel.detailPanel.repaint();
			}
		}

		// iterate through paramList and remove matching param(s)
		boolean removed = false;

		for (int i = 0; i < params.size(); i++) {
			KeyValue keyValue;
			if ((keyValue = (KeyValue) params.elementAt(i)) != null && keyValue.key != null) {
				boolean ok = (!wildcard && keyValue.key.equalsIgnoreCase(s))
						|| (wildcard && keyValue.key.regionMatches(true, 0, s, 0, last));
				// Schedules are removed by the part of each matched key after its 8-character
				// prefix.
				if (ok) {
					if (s.startsWith("SYSSCHED"))
						device.removeSchedule(keyValue.key.substring(8));
					params.remove(i);
					removed = true;
					if (!wildcard)
						break;
						// Go back since the next element is now at the same index
					else
						i--;
				}
			}
		}

		if (removed && save) {
			save(sessionName, false);
		}

		return removed ? 1 : 0;
	}

	/**
	 * Updates or appends a parameter, optionally saves, then copies known keys into session and
	 * device fields; returns 0 when the value was already set.
	 */
	public final int setParam(String key, String value, boolean save) {
		KeyValue current = null;
		boolean added = false;

		for (int i = 0; i < params.size(); i++) {
			if ((current = (KeyValue) params.elementAt(i)) == null || current.key == null
					|| !current.key.equalsIgnoreCase(key))
				continue;
			// An unchanged value still saves when asked but skips all the side effects below.
			if (current.value.equals(value)) {
				if (save)
					save(sessionName, false);
				return 0;
			}
			current.value = value;
			added = true;
			break;
		}

		// Keys are matched ignoring case when searching, but the side effects below compare keys
		// exactly, so "snmpport" is stored without updating snmpPort.
		if (!added) {
			current = new KeyValue(key, value);
			params.add(current);
		}

		if (save) {
			save(sessionName, false);
		}

		if (key.equals("log")) {
			device.logLevel = (int) AddressUtils.parseNumberDefault(value);
		}

		if (key.equals("tcp")) {
			device.tcpMode = (byte) (int) AddressUtils.parseNumberDefault(value);
		}

		if (key.equals("SYSMAINTAIN")) {
			device.setMaintained(value.equals("1"));
			if (!MainMvConf.licensed && MainMvConf.mainWindow != null
					&& MainMvConf.mainWindow.mapPanel != null) {
				MainMvConf.mainWindow.mapPanel.detailPanel.repaint();
			}
		}

		if (key.equals("SNMPPORT")) {
			snmpPort = (int) AddressUtils.parseNumberDefault(current.value);
			dirty = true;
		}

		if (key.equals("SNMPVERS")) {
			snmpVersion = (byte) (int) AddressUtils.parseNumberDefault(current.value);
			dirty = true;
		}

		if (key.equals("SECLEVEL")) {
			AddressUtils.parseNumberDefault(current.value);
			dirty = true;
		}

		if (key.equals("CONNAME")) {
			connName = current.value;
			dirty = true;
		}

		if (key.equals("USRNAME")) {
			userName = current.value;
			dirty = true;
		}

		if (key.equals("AUTHPAS")) {
			authPassword = current.value;
			dirty = true;
		}

		if (key.equals("PRIVPAS")) {
			privPassword = current.value;
			dirty = true;
		}

		if (key.equals("AUTHPRO")) {
			authProtocol = (byte) (int) AddressUtils.parseNumberDefault(current.value);
			dirty = true;
		}

		if (key.equals("PRIVPRO")) {
			privProtocol = (byte) (int) AddressUtils.parseNumberDefault(current.value);
			dirty = true;
		}

		if (key.equals("SYSAUTHNOTENC")) {
			sysAuthNoEnc = (byte) (int) AddressUtils.parseNumberDefault(current.value);
			dirty = true;
		}

		if (key.equals("SYSPRIVNOTENC")) {
			sysPrivNoEnc = (byte) (int) AddressUtils.parseNumberDefault(current.value);
			dirty = true;
		}

		// For schedule keys the result comes from addSchedule instead of 1.
		if (key.startsWith("SYSSCHED")) {
			return device.addSchedule(key.substring(8), value);
		}

		return 1;
	}

	final boolean hasActiveInterface() {
		// Activates the first interface with a nonzero height; the interfaces before it are marked down
		for (int i = 0; i < interfaceCount; ++i) {
			if (interfaces[i].height != 0) {
				activate(i);
				return true;
			}
			updateStatus((CtrlWindow) null, i);
		}
		return false;
	}

	public final boolean isDirty() {
		return dirty;
	}

	public final void markDirty() {
		dirty = true;
	}

	public final void clearDirty() {
		dirty = false;
	}

	/**
	 * Calls the same cleanup as an explicit destroy; the guard there keeps the counter from being
	 * decremented twice.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.finalize();
	}

	/**
	 * Runs at most once per session, releasing the handle and the profile registration.
	 */
	synchronized final void destroy() {
		if (destroyed) {
			return;
		}

		// Set before the cleanup so that a second call returns at once.
		destroyed = true;
		sessionCount--;

		if (Session2.log.isTraceEnabled()) {
			Session2.log.trace((new StringBuilder("Deleting Session ")).append(sessionName).append("/")
					.append(sessionId).append(", total=").append(sessionCount).toString());
		}

		if (handle != null) {
			b.a.a.a.e.W.a().b(handle);
			handle = null;
		}

		// The registry entry is only cleared once maps are ready.
		if (MainMvConf.mapsReady) {
			EntryRegistry.getInstance().clearProfile(this);
		}
	}
}
