/*
 * Parses one MIB object line into a name, numeric OID values, a type and a writable flag, and
 * keeps per-device values for it. The name ends at the first blank, and an optional suffix follows
 * '$'. The remaining numbers are parsed; bad lines are logged and clear MainMvConf.spareP instead
 * of throwing.
 */
package com.telvavex.mv.kernel.mib;

import com.telvavex.mv.kernel.DeviceDesc;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.util.AddressUtils;

public final class MibObject {

	public String name;
	public long[] values;
	public byte valueCount;
	public byte wildcardCount;
	public char type;
	public char length;
	public boolean writable;

	public SessionValues sessionValues = null;
	public String suffix;
	/** Description of the object; .mio lines carry none, so it stays null */
	public String description;
	private MibFile owner = null;

	/**
	 * @param line
	 *            the object line
	 * @param offset
	 *            subtracted from the first number to give the length
	 * @param lineNumber
	 *            line number
	 */
	public MibObject(String line, int offset, int lineNumber, MibFile owner) {
		long[] tokens = new long[100];
		this.owner = owner;
		sessionValues = null;
		suffix = null;
		int nameEnd = line.indexOf(' ');
		if (nameEnd == -1) {
			MibRegistry.logMessage("error in mib object line " + lineNumber + "\n  "
					+ line + "\n  " + this.owner.path);
			MainMvConf.spareP = false;
			return;
		}
		int suffixStart = line.indexOf('$', nameEnd);
		if (suffixStart != -1) {
			suffix = line.substring(AddressUtils.skipBlanks(line, suffixStart + 1));
			line = line.substring(0, suffixStart);
		}
		int tokenCount = AddressUtils.parseTokens(' ', line.substring(nameEnd + 1), tokens,
				50);
		length = (char) (tokens[0] - offset);
		// The line must hold one length number, the values, a type and an access number, so count
		// is length plus three; e.g. offset 0 and "3 1 -1 5 2 2" give six tokens.
		if (length != tokenCount - 3 || length <= 0) {
			MibRegistry.logMessage("error in mib object line " + lineNumber + "\n  "
					+ line);
			MainMvConf.spareP = false;
		} else {
			name = line.substring(0, nameEnd);
			valueCount = 0;
			values = new long[length];
			wildcardCount = 0;
			for (int i = 0; i < length; i++) {
				int value = (int) tokens[i + 1];
				values[i] = value;
				valueCount++;
				// Each -1 value is counted in wildcardCount.
				if (value == -1)
					wildcardCount++;
			}
			type = (char) tokens[length + 1];
			// Access numbers of 2 or more mark the object writable.
			writable = (tokens[length + 2] >= 2);
		}
	}

	final void setSessionValue(DeviceDesc device, String value, boolean inherit) {
		// Value storage is created only on the first set.
		if (sessionValues == null)
			sessionValues = new SessionValues();
		sessionValues.setValue(device, value, inherit);

	}
}
