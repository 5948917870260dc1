/*
 * Loads the color list from the @colors file, one ColorEntry per non-empty line in file order, and
 * looks entries up by position or by packed RGB value. init stores a new table in
 * MainMvConf.spareWindow.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.DeviceDesc;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ColorTable {

    private final static Logger LOG = Logger.getLogger(ColorTable.class);

	private final List colors = new ArrayList();

	ColorTable() {
		LOG.trace("Creating AllColors");
		final BufferedReader[] ftmp = new BufferedReader[1];
		final String path = FileUtil.resolvePath("@colors", "h");
		// Outside embedded mode the file must exist and be readable on disk; otherwise the table
		// stays empty.
		if (! MainMvConf.embedded) {
			final File file = new File(path);
			if (! file.exists() || ! file.canRead()) {
				LOG.error("no file" + path);
				return;
			}
		}
		ftmp[0] = FileUtil.openReader("@colors", "h", "r", true);
		if (ftmp[0] == null) {
			LOG.warn("No file @colors");
			return;
		}
		String buf;
		// The reader travels in a one-element array so the helper receives it by reference, and
		// the null check before closing allows for the holder having been cleared.
		while ((buf = FileUtil.readContinuedLine(ftmp, path, false)) != null) {
			if (!buf.equals("")) {
				final ColorEntry color = new ColorEntry(buf);
				this.colors.add(color);
			}
		}
		if (ftmp[0] != null) {
			FileUtil.closeQuietly(ftmp[0]);
			ftmp[0] = null;
		}
	}

	/**
	 * A linear scan that returns the first index whose rgb matches, so duplicates resolve to the
	 * earliest line; it returns -1 when nothing matches.
	 */
	final int indexOfColor(final int rgb) {
		final int nColors = this.colors.size();
		for (int i = 0; i < nColors; i++) {
			final ColorEntry entry = colorAt(i);
			if (entry != null && entry.rgb == rgb) return i;
		}
		return -1;
	}

	public final ColorEntry colorAt(final int which) {
		if (which >= 0 && which < this.colors.size()) return (ColorEntry) this.colors.get(which);
		return null;
	}

	public static void init() {
		MainMvConf.spareWindow = new ColorTable();
	}

	public static void resolveInherited(final DeviceDesc desc) {
		if (desc == null) return;
		if (desc.parent != null) desc.view = desc.parent.view;
	}
}
