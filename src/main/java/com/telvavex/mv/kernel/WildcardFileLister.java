package com.telvavex.mv.kernel;

import java.io.File;
import java.io.FileFilter;

/**
 * It manages lookups of filenames on filesystem containing wildcards.
 */
final class WildcardFileLister implements FileFilter {

	private String pattern;
	private File dir;
	private int i = 0;
	private java.io.File files[] = null;

	/**
	 * Builds an object used as file search.
	 * 
	 * @param pattern
	 *                Wildcard of filenames to search for
	 */
	public WildcardFileLister(String pattern) {
		scan(pattern);
	}

	/**
	 * Scans a path and search files maching a wildcard pattern.
	 * 
	 * @param pattern
	 *                Wildcard of filenames to search for
	 */
	private void scan(String pattern) {
		this.pattern = pattern;
		String str = pattern;
		int i;
		// The part before the last platform separator is listed as the directory. A pattern with
		// no separator is used as the directory name itself.
		if ((i = this.pattern.lastIndexOf(java.io.File.separatorChar)) != -1) {
			str = this.pattern.substring(0, i);
		}
		// In embedded mode nothing is listed, and nextFile returns the pattern unchanged.
		if (!MainMvConf.embedded == true) {
			dir = new File(str);
			files = dir.listFiles(this);
		}
	}

	/**
	 * Get next matching filename.
	 * 
	 * @return The filename that matches, or <code>null</code> if there is no
	 *         more such filenames.
	 */
	public final String nextFile(String pattern) {
		String returnStr;
		if (MainMvConf.embedded) {
			returnStr = pattern;
		} else {
			// A new pattern causes a rescan and resets the cursor i.
			if (!this.pattern.equals(pattern)) {
				scan(pattern);
				i = 0;
			}
			while (files != null && i < files.length) {
				if (files[i].isFile()) {
					returnStr = files[i].getPath();
					i++;
					return returnStr;
				}
				i++;
			}
			returnStr = null;
		}
		return returnStr;
	}

	/**
	 * Verifies that filename maches wildcard pattern.
	 * 
	 * @param f
	 *                Filename to check.
	 * 
	 * @return True if filename maches wildcard pattern.
	 */
	@Override
	public final boolean accept(File f) {
		String fpath = f.getPath();
		int j = 0;
		for (int k = 0; k < fpath.length(); k++) {
			char c0 = fpath.charAt(k);
			char c1;
			if (j < pattern.length()) {
				c1 = pattern.charAt(j);
			} else {
				c1 = '\0';
			}

			// The match is greedy: '*' consumes characters until the next pattern character
			// appears. Paths that end before the pattern does match only if a lone trailing '*' remains.
			if (c0 == c1 || c1 == '?') {
				j++;
			} else {
				if (c1 == '*') {
					if (j == pattern.length() - 1) {
						return true;
					}
					if (pattern.charAt(j + 1) == c0) {
						j += 2;
					}
				} else {
					return false;
				}
			}
		}
		return j == pattern.length() || (j == pattern.length() - 1 && pattern.charAt(j) == '*');
	}
}
