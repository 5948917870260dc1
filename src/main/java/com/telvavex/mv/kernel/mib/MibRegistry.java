package com.telvavex.mv.kernel.mib;

import com.telvavex.mv.kernel.DeviceDesc;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.util.AddressUtils;

import java.io.BufferedReader;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Registry of loaded MIB files, addressed by integer IDs that start at 1; slot 0 is never a MIB,
 * so an ID of zero can mean "none" or failure.
 */
public class MibRegistry {

	// Instance fields
	private final Vector<MibFile> objects = new Vector<MibFile>(12, 10);
	/**
	 * ID of the MIB that matched most recently in findObject, tried first on the next search; -1
	 * while none has matched.
	 */
	private int lastIndex = -1;
	/**
	 * Next free ID; valid IDs run from 1 to count - 1, and the reserved slot 0 makes count start
	 * at 1.
	 */
	private int count = 1;

	// Class fields
	private static Logger logger = Logger.getLogger(MibRegistry.class);
	private static final MibRegistry instance = new MibRegistry();

	// Singleton access and constructor
	public static MibRegistry getInstance() {
		return instance;
	}

	public MibRegistry() {
		// Fills slot 0 so that a MIB's ID equals its index in objects.
		objects.add(null);
	}

	// Methods
	/**
	 * Adds a MIB definition to this registry.
	 * 
	 * @param fileName
	 *            the MIB file name
	 * @param reuseExisting
	 *            <code>true</code> if adding is skipped when the MIB file with
	 *            this name is already present, <code>false</code> if doesn't
	 * @return the MIB instance ID
	 */
	public final int addMib(String fileName, boolean reuseExisting) {
		if (logger.isTraceEnabled())
			logger.trace("Adding MIB " + fileName + ", total=" + objects.size());
		if (fileName == null || fileName.equals(""))
			return 0;
		// Paths under the mibs directory get the "@" prefix, so the file check below is skipped
		// for them.
		if (fileName.startsWith("mibs\\")
				|| fileName.startsWith("mibs/")
				|| fileName.startsWith("MIBS\\")
				|| fileName.startsWith("MIBS/"))
			fileName = "@" + fileName;
		// MibObject clears spareP on a malformed object line; it is set here and again just before
		// each MibFile is built, so that any false value afterwards comes from that parse.
		MainMvConf.spareP = true;
		String baseName = AddressUtils.baseName(fileName);
		boolean exists = false;
		int index = 1;
		// Stops at the first name match; index is then that ID, or count when nothing matched.
		while (index < count) {
			MibFile mib = getMib(index);
			if (mib != null && mib.name.equalsIgnoreCase(baseName)) {
				exists = true;
				if (reuseExisting)
					return index;
				else
					break;
			}
			index++;
		}
		// When the file cannot be opened for the current device, the lookup is retried with
		// currentDevice set to its parent, and currentDevice is restored before returning.
		if (fileName.charAt(0) != '@') {
			BufferedReader reader = FileUtil.openReader(fileName, "mio", "r", false);
			if (reader != null)
				FileUtil.closeQuietly(reader);
			else if (MainMvConf.context.settings.parent != null) {
				// not found for this device: retry with its parent
				DeviceDesc saved = MainMvConf.context.settings;
				MainMvConf.context.settings = MainMvConf.context.settings.parent;
				int idx = addMib(fileName, reuseExisting);
				MainMvConf.context.settings = saved;
				return idx;
			}
		}
		// A MIB with the same name is replaced in its existing slot, so the ID stays the same;
		// otherwise the MIB is appended under a new ID.
		if (exists) {
			MainMvConf.spareP = true;
			MibFile mib = new MibFile(fileName);
			if (MainMvConf.spareP) {
				if (index >= objects.size())
					objects.setSize(index + 1);
				objects.setElementAt(mib, index);
			}
		} else {
			MainMvConf.spareP = true;
			MibFile mib = new MibFile(fileName);
			if (MainMvConf.spareP) {
				objects.add(mib);
				count++;
			}
			index = count - 1;
		}
		// Zero tells the caller the MIB failed to parse; the registry is left unchanged in that
		// case.
		if (!MainMvConf.spareP)
			return 0;
		return index;
	}

	/**
	 * Returns an instance of the MIB file by the given ID.
	 */
	public final MibFile getMib(int id) {
		MibFile mib = null;
		// IDs outside 1 to count - 1 return null, so slot 0 is never handed out.
		if (id > 0 && id < count) {
			mib = (MibFile) objects.elementAt(id);
			return mib;
		}
		return null;
	}

	/**
	 * @param mibId
	 *            the MIB id
	 * @param objectId
	 *            the object id
	 */
	public final int lookupOid(int mibId, int objectId, int[] indices, long[] oid) {
		return lookupOidInstance(mibId, objectId, indices, oid, null, true);
	}

	public final int lookupOidInstance(int mibId, int objectId, int[] indices, long[] oid,
			int[] data, boolean verbose) {
		MibFile mib = null;
		if (mibId <= 0)
			return 0;
		// IDs from 1 to count pass this test, but getMib still returns null for an ID equal to
		// count.
		if (mibId > count) {
			if (verbose)
				logMessage("mib# " + mibId + " is not defined\n");
			return 0;
		}
		mib = getMib(mibId);
		if (mib != null)
			return mib.readValueFull(objectId, indices, oid, data, verbose);
		if (verbose)
			logMessage("mib# " + mibId + " is not defined\n");
		return 0;
	}

	/**
	 * @param mibId
	 *            MIB ID
	 * @param objectId
	 *            object ID
	 * @return the name of object <code>objectId</code> in MIB <code>mibId</code>
	 */
	public final String getObjectName(int mibId, int objectId) {
		if (mibId <= 0)
			return null;
		if (mibId > this.count) {
			logMessage("mib# " + mibId + " is not defined\n");
			return null;
		}
		else {
			MibFile mib = getMib(mibId);
			if (mib != null) {
				MibObject object = mib.getObject(objectId);
				if (object != null)
					return object.name;
				else {
					logMessage("iobj# " + objectId + " is not defined");
					return null;
				}
			}
			else {
				logMessage("mib# " + mibId + " is not defined\n");
				return null;
			}
		}
	}

	/**
	 * @param mibId
	 *            MIB file id
	 * @param objectId
	 *            object id
	 * @param type
	 *            receives the object type in its first element
	 * @return the value of object <code>objectId</code> in MIB <code>mibId</code>
	 */
	public final String getObjectValue(int mibId, int objectId, int[] type) {
		if (mibId <= 0)
			return null;
		if (mibId > this.count) {
			logMessage("mib# " + mibId + " is not defined");
			return null;
		} else {
			MibFile mib = getMib(mibId);
			if (mib != null) {
				// loadScopes(false) runs before the object is read.
				mib.loadScopes(false);
				MibObject object = mib.getObject(objectId);
				if (object != null) {
					if (object.sessionValues != null) {
						type[0] = object.type;
						return object.sessionValues.getValue();
					} else
						return null;
				} else {
					logMessage("iobj# " + objectId + " is not defined");
					return null;
				}
			}
			logMessage("mib# " + mibId + " is not defined");
			return null;
		}
	}

	/**
	 * @param mibId
	 *            MIB file id
	 * @param objectId
	 *            object id
	 * @return the suffix of object <code>objectId</code> in MIB <code>mibId</code>
	 */
	public final String getObjectSuffix(int mibId, int objectId) {
		MibFile mib = getMib(mibId);
		if (mib != null) {
			MibObject object = mib.getObject(objectId);
			if (object != null)
				return object.suffix;
			else
				return null;
		} else
			return null;
	}

	public final void setObjectValue(int mibId, int objectId, String value) {
		MibFile mib;
		if (mibId <= this.count && (mib = getMib(mibId)) != null) {
			MibObject object = mib.getObject(objectId);
			if (object != null)
				object.setSessionValue(MainMvConf.context.settings, value, true);
			else
				logMessage("iobj# " + objectId + " is not defined");
		}
		else
			logMessage("mib# " + mibId + " is not defined");
	}

	public final boolean isEnabled(int mibId) {
		MibFile mib = getMib(mibId);
		if (mib != null)
			return mib.hasFreeObjects;
		return false;
	}

	/**
	 * Fills in <code>variable</code> with the MIB, the object column and the
	 * indices of the object matching the given OID. When nothing matches, the
	 * MIBs listed in the MIB index for this OID are loaded and the search is
	 * repeated once.
	 * 
	 * @param oidLength
	 *            the OID length
	 * @param oid
	 *            the OID
	 * @param variable
	 *            the variable to fill in
	 * @return the number of OID parts matched, or zero
	 */
	public final int findObject(int oidLength, long[] oid, Variable variable, boolean verbose) {
		// At most two passes: if the first finds nothing, MIBs listed in the index file for this
		// OID are loaded and the search runs once more.
		int pass = 0;
		while (pass < 2) {
			pass++;
			// Index 0 stands for lastIndex and is checked first; lastIndex itself is then skipped
			// when the loop reaches it.
			for (int index = 0; index <= count; index++) {
				if (index != lastIndex) {
					// the last matching MIB is tried first
					int mibId = (index == 0) ? lastIndex : index;
					MibFile mib = getMib(mibId);
					if (mib != null) {
						int matched = 0;
						// A MIB matches only when its whole prefix (paramValues) equals the start
						// of the OID and at least one OID part follows it.
						if (mib.paramCount < oidLength && mib.paramCount != 0) {
							int i;
							for (i = 0; i < mib.paramCount
									&& mib.paramValues[i] == oid[i]; i++);
							if (i == mib.paramCount) {
								int prefixLength = mib.paramCount;
								int suffixLength = oidLength - prefixLength;
								int col = 1;
								while (col < mib.objectCount) {
									MibObject object = mib.getObject(col);
									if (object != null) {
										long[] suffix = new long[oid.length - prefixLength];
										for (int k = prefixLength; k < oid.length; k++)
											suffix[k - prefixLength] = oid[k];
										int found = 0;
										int common = Math.min(object.length, suffixLength);
										boolean matches = true;
										for (int k = 0; k < common; k++) {
											// -1 in an object's values is a wildcard; the OID part
											// in that place is copied into variable.values as an
											// index.
											if (object.values[k] == -1) {
												variable.values[found++] = (int) suffix[k];
											} else if (object.values[k] != (int) suffix[k]) {
												matches = false;
												break;
											}
										}
										if (matches) {
											// OID parts after the object's own length are also
											// copied as indices, up to the size of
											// variable.values.
											for (int k = common; k < suffixLength; k++) {
												variable.values[found] = (int) suffix[k];
												if (++found >= variable.values.length)
													break;
											}
											variable.length = found;
											variable.data.setType((short) object.type);
											variable.col = col;
											// Example: a prefix of 9 parts and an object of length
											// 2 give a return value of 11.
											matched = mib.paramCount
													+ object.length;
											break;
										}
									}
									col++;
								}
							}
						}
						if (matched > 0) {
							lastIndex = mibId;
							variable.row = mibId;

							return matched;
						}
					}
				}
			}
			boolean added = false;
			// The index file is read only once and kept in MainMvConf.spareList; if it cannot be
			// opened the search stops with 0.
			if (MainMvConf.spareList == null) {
				MainMvConf.spareList = new Vector<>(10, 12);
				String path = FileUtil.resolvePath("@mibs", "all");
				BufferedReader reader = FileUtil.openReader("@mibs", "all",
						"r", true);
				if (reader == null)
					break;
				BufferedReader[] readers = new BufferedReader[1];
				readers[0] = reader;
				String line;
				while ((line = FileUtil.readContinuedLine(readers, path)) != null) {
					if (!line.equals("")) {
						String[] fields = AddressUtils.splitFields('\t',
								line, 4);
						if (fields.length >= 4) {
							// The last character of the fourth field is dropped before it is
							// stored as the OID prefix.
							fields[3] = fields[3]
									.substring(0, fields[3].length() - 1);
							MibIndexEntry entry = new MibIndexEntry(
									fields[1], fields[3], fields[3].length());
							MainMvConf.spareList.add(entry);
						}
					}
				}
				if ((reader = readers[0]) != null) {
					FileUtil.closeQuietly(reader);
					readers[0] = null;
				}
			}
			StringBuffer buffer = new StringBuffer();
			AddressUtils.formatLongs(oid, buffer, oidLength, 100);
			String oidText = buffer.toString();
			for (int i = 0; i < MainMvConf.spareList.size(); i++) {
				MibIndexEntry entry = (MibIndexEntry) MainMvConf.spareList.elementAt(i);
				// Prefixes are compared as text against the formatted OID, so prefix lengths count
				// characters, not OID parts.
				if (entry != null && entry.prefixLength <= oidText.length()) {
					String prefix = oidText.substring(0, entry.prefixLength);
					if (prefix.equals(entry.oidPrefix)) {
						added = true;
						String mibName = "@" + entry.fileName;
						// The file extension is removed, and reuseExisting is true, so a MIB that
						// is already loaded is not loaded again.
						int j = mibName.indexOf('.');
						if (j != -1)
							mibName = mibName.substring(0, j);
						instance.addMib(mibName, true);
					}
				}
			}
			// When no index entry matches, a second pass would find nothing new.
			if (!added)
				break;
		}

		return 0;
	}

	/**
	 * @param oid
	 *            the OID
	 * @return the MIB id found or zero
	 */
	public final int findMibByOid(long[] oid) {
		for (int i = 1; i < count; i++) {
			MibFile mib = getMib(i);
			if (mib != null && mib.paramCount > 0) {
				int j = 0;
				// Each OID part is cast to int before it is compared with the prefix.
				while (j < mib.paramCount && j < oid.length
						&& mib.paramValues[j] == (int) oid[j])
					j++;
				if (j == mib.paramCount)
					return i;
			}
		}
		return 0;
	}

	/**
	 * Prints to the kernel console when one is attached, with the console's prefix cleared while
	 * printing and then restored; otherwise writes a warning to MibLog.
	 */
	static void logMessage(String str) {
		if (MainMvConf.context.handler != null) {
			// the console command only writes the line into the console view
			MainMvConf.context.handler.reportError(MainMvConf.context.owner, str);
		} else
			MibLog.log.warn(str);
	}
}
