/*
 * Keeps a static in-memory table of aliases, each with a text value and a key of up to six
 * characters parsed from that value two characters at a time. getAliasTable fills the table and
 * the file path from the alias file. The five alias methods below call it first whenever
 * aliasCount is zero. nbs_getals looks an entry up by key prefix, nbs_getmac by alias name and
 * nbs_getline by index. nbs_addals and nbs_delline change the table, then rewrite the whole file
 * from it as one "alias value" line per entry. Callers pass StringBuffers and one-element long
 * arrays in args, and results come back through them.
 */
package com.telvavex.mv.switcher;

import com.text.format.Formatter;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.util.AddressUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import javax.swing.JFrame;

public class NbsSwitch {
	/**
	 * Set by getAliasTable even when the file cannot be opened; nbs_addals and nbs_delline write
	 * back to this path.
	 */
	private static String aliasFilePath = null;

	/**
	 * Fixed capacity of 1000; slots 0 to aliasCount-1 are in use, in file order after loading.
	 */
	private static AliasEntry[] aliasTable = new AliasEntry[1000];
	/**
	 * Zero means the table is treated as not yet loaded.
	 */
	private static int aliasCount = 0;

	public static void nbs_colbars(JFrame frame,
			StringBuffer buffer, long[] values,
			Object[] args) {
	}

	public static void nbs_prfbars(JFrame frame,
			StringBuffer buffer, long[] values,
			Object[] args, Object[] extraArgs,
			long[] results) {
	}

	public static void nbs_getisvlan(JFrame frame, Object[] args) {
	}

	public static void nbs_addisvlan(JFrame frame,
			Object[] args) {
	}

	public static void nbs_delisvlan(JFrame frame,
			Object[] args) {
	}

	public static void nbs_getswvers(JFrame frame,
			Object[] args) {
	}

	/**
	 * args are alias out, key in, value in, result out; the first entry whose stored key
	 * characters all equal the leading characters of keyBuffer wins, and result[0] gets its
	 * keyLength, or 0 when nothing matches.
	 */
	public static void nbs_getals(JFrame frame, Object[] args) {
		StringBuffer aliasBuffer = (StringBuffer) args[0];
		StringBuffer keyBuffer = (StringBuffer) args[1];
		StringBuffer valueBuffer = (StringBuffer) args[2];
		long[] result = (long[]) args[3];
		boolean matched = false;
		if (aliasCount == 0)
			getAliasTable();
		for (int i = 0; i < aliasCount; i++) {
			matched = true;

			// setLength pads with '\0' so charAt stays in range; the padding remains in the
			// caller's buffer.
			if (keyBuffer.length() < aliasTable[i].keyLength)
				keyBuffer.setLength(aliasTable[i].keyLength);

			for (int j = 0; j < aliasTable[i].keyLength; j++) {
				if (aliasTable[i].key[j] == keyBuffer.charAt(j))
					continue;
				matched = false;
				break;
			}

			if (!matched)
				continue;
			long length = aliasTable[i].keyLength;
			aliasBuffer.setLength(0);
			aliasBuffer.append(aliasTable[i].alias);
			// Each key character came from two value characters, so the offset is keyLength*2:
			// keyLength 3 and value "0A1B2C3D" give offset 6, appending "3D" after the alias.
			if (length < 6L) {
				// append the part of the hex string not covered by the stored key
				String value = valueBuffer.toString();
				int offset;
				if ((offset = (int) length << 1) < value.length())
					aliasBuffer.append(value.substring(offset));
			}

			result[0] = length;
			break;
		}

		// Also reached with an empty table, where the loop never runs.
		if (!matched)
			result[0] = 0L;
	}

	/**
	 * Reverse lookup by exact alias name; it fills value, exactly keyLength key characters and
	 * result[0], or sets result[0] to 0.
	 */
	public static void nbs_getmac(JFrame frame, Object[] args) {
		StringBuffer aliasBuffer = (StringBuffer) args[0];
		StringBuffer keyBuffer = (StringBuffer) args[1];
		StringBuffer valueBuffer = (StringBuffer) args[2];
		long[] result = (long[]) args[3];
		boolean matched = false;
		if (aliasCount == 0)
			getAliasTable();
		for (int i = 0; i < aliasCount; i++) {
			if (aliasTable[i].alias.equals(aliasBuffer.toString())) {
				matched = true;
				long length = aliasTable[i].keyLength;
				valueBuffer.setLength(0);
				valueBuffer.append(aliasTable[i].value);
				keyBuffer.setLength(0);
				keyBuffer.insert(0, aliasTable[i].key, 0,
						aliasTable[i].keyLength);
				result[0] = length;
				break;
			}
		}

		if (!matched)
			result[0] = 0L;
	}

	public static void nbs_addals(JFrame frame, Object[] args) {
		StringBuffer aliasBuffer = (StringBuffer) args[0];
		StringBuffer keyBuffer = (StringBuffer) args[1];
		StringBuffer valueBuffer = (StringBuffer) args[2];
		int i;
		// Alias and value are cut at their first space, because each file line holds one
		// space-separated pair.
		for (i = 0; i < aliasBuffer.length(); i++) {
			if (aliasBuffer.charAt(i) == ' ') {
				aliasBuffer.setLength(i);
				break;
			}
		}
		for (i = 0; i < valueBuffer.length(); i++) {
			if (valueBuffer.charAt(i) == ' ') {
				valueBuffer.setLength(i);
				break;
			}
		}
		int j;
		if ((aliasBuffer == null)
				|| (aliasBuffer.toString().equals(""))
				|| (aliasBuffer.charAt(0) == ' '))
			return;
		// Key length is half the value length, capped at 6: a 12-character value gives 6, a
		// 7-character value gives 3; keyBuffer must hold at least that many characters.
		j = Math.min(valueBuffer.length() / 2, 6);
		if (aliasCount == 0)
			getAliasTable();
		// The file is opened before the table changes, so a failed open leaves the table as it
		// was.
		Writer writer = FileUtil.openWriter(aliasFilePath, null, "w",
				true);
		if (writer == null) {
			MainMvConf.showMessage(new StringBuilder("Cannot open ").append(
					aliasFilePath).toString());
			return;
		}

		int k = 0;
		boolean matched = false;
		int m;
		// An entry is updated in place only when its first j key characters and its alias both
		// match.
		for (k = 0; k < aliasCount; k++) {
			matched = true;
			for (i = 0; i < j; i++) {
				if (aliasTable[k].key[i] == keyBuffer.charAt(i))
					continue;
				matched = false;
				break;
			}

			if ((matched)
					&& (!aliasTable[k].alias.equals(aliasBuffer
							.toString())))
				matched = false;

			if (!matched)
				continue;
			aliasTable[k].alias = aliasBuffer.toString();
			aliasTable[k].value = valueBuffer.toString();
			for (i = 0; i < j; i++)
				aliasTable[k].key[i] = keyBuffer.charAt(i);
			aliasTable[k].keyLength = j;
			break;
		}

		// k equals aliasCount only when the loop ended without a match.
		if (k == aliasCount) {
			// no existing entry: insert a new one at the front
			for (m = aliasCount - 1; m >= 0; m--)
				aliasTable[(m + 1)] = aliasTable[m];
			aliasTable[0] = new AliasEntry();
			aliasTable[0].alias = aliasBuffer.toString();
			aliasTable[0].value = valueBuffer.toString();
			for (i = 0; i < j; i++)
				aliasTable[0].key[i] = keyBuffer.charAt(i);
			aliasTable[0].keyLength = j;
			aliasCount += 1;
		}
		// The whole table is rewritten in table order, so a newly inserted entry becomes the first
		// line of the file.
		for (k = 0; k < aliasCount; k++) {
			String value = aliasTable[k].value;
			// entries with an incomplete key are marked with a trailing '*'
			if (aliasTable[k].keyLength < 6)
				value = new StringBuilder().append(value).append("*").toString();
			try {
				Formatter.fprintf(writer, "%s %s\n",
						new Object[] { aliasTable[k].alias, value });
			} catch (IOException e) {
			}
		}

		FileUtil.closeWriter(writer);
	}

	/**
	 * args are alias out, value out, index in, status out; status becomes 1 when the index is past
	 * the last entry.
	 */
	public static void nbs_getline(JFrame frame, Object[] args) {
		StringBuffer aliasBuffer = (StringBuffer) args[0];
		StringBuffer valueBuffer = (StringBuffer) args[1];
		long[] index = (long[]) args[2];
		long[] status = (long[]) args[3];
		if (aliasCount == 0)
			getAliasTable();
		status[0] = 0L;
		// With an empty table, aliasCount-1 is -1, so any index of 0 or more gives status 1.
		if (index[0] > aliasCount - 1) {
			status[0] = 1L;
			return;
		}
		aliasBuffer.setLength(0);
		aliasBuffer.append(aliasTable[((int) index[0])].alias
				.toString());
		valueBuffer.setLength(0);
		valueBuffer.append(aliasTable[((int) index[0])].value
				.toString());
	}

	public static void nbs_delline(JFrame frame, Object[] args) {
		// Only args[2] and args[3] are read; the entry at index[0] is removed and the file
		// rewritten.
		long[] index = (long[]) args[2];
		long[] status = (long[]) args[3];
		if (aliasCount == 0)
			getAliasTable();
		status[0] = 0L;
		if (index[0] > aliasCount - 1) {
			status[0] = 1L;
			return;
		}

		// Opened before the entries shift, so a failed open leaves the table unchanged.
		Writer writer = FileUtil.openWriter(aliasFilePath,
				null, "w", true);
		if (writer == null) {
			MainMvConf.showMessage(new StringBuilder("Cannot open ").append(
					aliasFilePath).toString());
			return;
		}

		for (int i = (int) index[0]; i < aliasCount - 1; i++)
			aliasTable[i] = aliasTable[(i + 1)];
		aliasCount -= 1;

		for (int i = 0; i < aliasCount; i++) {
			String value = aliasTable[i].value;
			if (aliasTable[i].keyLength < 6)
				value = new StringBuilder().append(value).append("*").toString();
			try {
				Formatter.fprintf(
						writer,
						"%s %s\n",
						new Object[] { aliasTable[i].alias,
								value });
			} catch (IOException e) {
			}
		}
		FileUtil.closeWriter(writer);
	}

	/**
	 * Appends entries from slot aliasCount onward without resetting it, which relies on callers
	 * loading only when aliasCount is zero.
	 */
	public static void getAliasTable() {
		BufferedReader reader = null;

		StringBuffer hexBuffer = new StringBuffer("");

		Vector scanned = new Vector();

		String line = "";

		aliasFilePath = FileUtil.resolvePath("@data\\master", "als");

		reader = FileUtil.openReader("@data\\master", "als", "r",
				false);

		if (reader == null) {
			MainMvConf.showMessage(new StringBuilder("Cannot open ").append(
					aliasFilePath).toString());
			return;
		}

		BufferedReader[] readers = new BufferedReader[1];
		readers[0] = reader;
		while ((line = FileUtil.readContinuedLine(readers,
				aliasFilePath)) != null) {
			int byteValue = 0;
			if (line.equals(""))
				continue;
			String[] fields = AddressUtils.splitFields(' ', line, 2);
			aliasTable[aliasCount] = new AliasEntry();
			aliasTable[aliasCount].alias = fields[0];
			aliasTable[aliasCount].value = fields[1];

			int m = 0;
			int j = 0;
			hexBuffer.setLength(0);
			// parse up to six hex byte pairs; a '*' ends a partial key
			while ((j < 6)
					&& (m < aliasTable[aliasCount].value.length())
					&& (aliasTable[aliasCount].value.charAt(m) != '*')) {
				hexBuffer.setLength(0);
				// With an odd-length value the second charAt throws and is ignored, so hexPair
				// then holds a single character.
				try {
					hexBuffer.append(aliasTable[aliasCount].value
							.charAt(m));
					hexBuffer.append(
							aliasTable[aliasCount].value.charAt(m + 1)).append(
							' ');
				} catch (Exception e) {
				}
				String hexPair = hexBuffer.toString();
				scanned.setSize(0);
				try {
					// The "%X" conversion turns the pair into one Integer, which is stored as one
					// key character.
					Formatter.sscanf(hexPair, "%X", scanned);
				} catch (IOException e) {
				}
				byteValue = ((Integer) scanned.elementAt(0)).intValue();
				aliasTable[aliasCount].key[(j++)] = (char) byteValue;
				m += 2;
			}
			// A partial key cuts the value to 2*j characters, dropping the '*': "0A1B*" gives two
			// key characters, keyLength 2 and value "0A1B".
			aliasTable[aliasCount].keyLength = j;
			if (j < 6)
				aliasTable[aliasCount].value = aliasTable[aliasCount].value
						.substring(0, Math.min(j << 1, aliasTable[aliasCount].value.length()));

			aliasCount += 1;
		}

		// The reader is taken back from the array after the loop and closed.
		if ((reader = readers[0]) != null) {
			FileUtil.closeReader(reader);
			readers[0] = null;
		}
	}
}
