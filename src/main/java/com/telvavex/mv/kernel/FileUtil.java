package com.telvavex.mv.kernel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import com.telvavex.util.AddressUtils;

/**
 * It shipps a set of static methods used to handle files on the filesystem.
 */
public class FileUtil {

	private static final Logger log =
		Logger.getLogger(FileUtil.class.getName());

	/**
	 * It opens an output file.
	 * 
	 * @param name
	 *                Name of file.
	 * @param ext
	 *                Extension of file.
	 * @param mode
	 *                "append" or "write": whether to append to file or create
	 *                new.
	 * @param prt
	 *                Whether to warn user in case of error.
	 * 
	 * @see Writer
	 */
	public static Writer openWriter(String name, String ext, String mode,
			boolean prt) {
		Writer fileWriter = (Writer) openOutput(name, ext, mode, prt, null);
		return fileWriter;
	}

	/**
	 * It opens an output file.
	 * 
	 * @param name
	 *                Name of file.
	 * @param ext
	 *                Extension of file.
	 * @param mode
	 *                "append" or "write": whether to append to file or create
	 *                new.
	 * @param prt
	 *                Whether to warn user in case of error.
	 * @param dir
	 *                Directory of the file. If it is not specified it is taken
	 *                from default value unless <code>name</code> begins with
	 *                '@' or contains '\'|'/'.
	 * 
	 * @see Writer
	 */
	public static Writer openWriter(String name, String ext, String mode,
			boolean prt, String dir) {
		Writer fileWriter = (Writer) openOutput(name, ext, mode, prt, dir);
		return fileWriter;
	}

	/**
	 * It opens a binary output file.
	 * 
	 * @param name
	 *                Name of file.
	 * @param ext
	 *                Not used.
	 * @param mode
	 *                "append" or "write": whether to append to file or create
	 *                new.
	 * @param prt
	 *                Not used; a missing directory is always created.
	 * @param dir
	 *                Not used.
	 */
	static FileOutputStream openOutputStream(String name, String ext,
			String mode, boolean prt, String dir) {
		// ext, prt and dir are ignored. prt is always passed as true, so a missing parent
		// directory is always attempted and a failure is always logged.
		FileOutputStream fileWriter = (FileOutputStream) openOutput(name, null,
				mode, true, null);
		return fileWriter;
	}
		
	/**
	 * Returns a BufferedWriter, or a FileOutputStream when mode contains 'b'; callers cast to the
	 * type they asked for. Returns null in web mode and on any failure that the retry does not
	 * cure.
	 */
	private static Object openOutput( String name, String ext,
									 String mode, boolean prt, String dir)
	{
		if (MainMvConf.webMode) {
			return null;
		}
		String path = FileUtil.resolvePath(name, ext, dir);
		Object outputStream = null;
		boolean failed = false;
		boolean append = false;
		// Any 'a' in mode appends; every other mode truncates, so "w", "wb" and even "x" all
		// create a new file.
		if (mode.indexOf('a') != -1) {
			append = true;
		}
		try {
			if (mode.indexOf('b') != -1) {
				outputStream = new FileOutputStream(new File(path),
						append);
			} else {
				outputStream = new BufferedWriter(
						new FileWriter(path, append));
			}
		} catch (AccessControlException e) {
			failed = true;
		} catch (IOException e) {
			failed = true;
		}

		// Without prt a failure returns at once: no directory is created and no message is shown.
		if (failed && !prt) {
			return null;
		}

		// The retry assumes the parent directory is missing. Only one level is created with mkdir,
		// so a path whose grandparent is also missing still fails.
		if (failed) {
			int i;
			// The platform separator is tried first, then '/' and '\\', because resolvePath may
			// leave either kind in the path.
			i = path.lastIndexOf(java.io.File.separatorChar);
			if (i == -1) {
				i = path.lastIndexOf('/');
			}
			if (i == -1) {
				i = path.lastIndexOf('\\');
			}

			if (i != -1) {
				failed = false;
				String str;
				File inputFile;
				str = path.substring(0, i);
				inputFile = new File(str);
				try {
					// mkdir returns false when the directory already exists, so a failure with an
					// existing parent (no permission, disk full) is not retried and is reported.
					if (!inputFile.mkdir()) {
						failed = true;
					} else if (mode.indexOf('b') != -1) {
						outputStream = new FileOutputStream(new File(
									path), append);
					} else {
						outputStream = new BufferedWriter(
								new FileWriter(path, append));
					}
				} catch (AccessControlException e) {
					failed = true;
				} catch (IOException e) {
					failed = true;
				}
			}
		}

		if (failed) {
			log.warn("cannot open output file:" + path);
			MainMvConf.spareP = false;
			// The dialog appears only for mode exactly "w"; "a", "wb" and the rest only log the
			// warning and clear spareP.
			if (mode.equals("w")) {
				MainMvConf
						.showMessage("Cannot write to file: "
								+ path
								+ "\nYou may not have write access or\n"
								+ "there is not enough free disk space.\n\n"
								+ "if this the case, expect more errors");
			}
			return null;
		}
		return outputStream;
	}

	/** Same as closeQuietly, under the names the callers use. */
	public static void close(Closeable c) { closeQuietly(c); }

	public static void closeReader(BufferedReader r) { closeQuietly(r); }

	public static void closeWriter(Writer w) { closeQuietly(w); }

	public static void closeQuietly(final Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (final IOException ioe) {
			// ignore
		}
	}

	public static BufferedReader openReader(String name, String ext,
			String dir, boolean prt) {
		// dir is not used here
		return openReader(name, ext, prt, null);
	}

	/**
	 * Opens a text input file.
	 * 
	 * @param name
	 *                File name.
	 * @param ext
	 *                File extension.
	 * @param prt
	 *                Whether to warn user in case of error.
	 * @param dir
	 *                directory componet of file name
	 * 
	 */
	public static BufferedReader openReader(String name, String ext,
			boolean prt, String dir) {

		// The dir argument is applied here; the overload that takes dir before prt passes null, so
		// its dir never reaches this point.
		String path = FileUtil.resolvePath(name, ext, dir);
		BufferedReader fileReader = null;
		boolean failed = false;
		fileReader = FileUtil.openReader(path);
		if (fileReader == null) {
			failed = true;
		}

		// A failure with prt false is silent: it only returns null and leaves spareP unchanged.
		if (failed) {
			if (prt) {
				log.warn("cannot open input file:" + path);
				MainMvConf.spareP = false;
			}
			return null;
		}

		return fileReader;
	}

	/**
	 * Checks if a file exists in filesystem.
	 * 
	 * @param path
	 *                Path of the file.
	 * 
	 * @return true if file found; false otherwise.
	 */
	public static boolean fileExists(String path) {
		File myFile;
		boolean fileFound = false;
		// When embedded, the classpath resource is checked first under a leading-slash name; the
		// file system is consulted only when no resource matches.
		if (!MainMvConf.embedded) {
			myFile = new File(path);
			if (myFile.exists() == true) {
				fileFound = true;
			}
		} else { // the application is embedded
			URL url = MainMvConf.resources.getClass().getResource(
					FileUtil.withLeadingSlash(path));
			if (url == null) { // file not found
				myFile = new File(path);
				try {
					if (myFile.exists() == true) {
						fileFound = true;
					}
				} catch (SecurityException e) {
				}
			} else { // file found
				fileFound = true;
			}
		}
		return fileFound;
	}

	public static String resolvePath(String path, String ext, String dir) {
		DeviceDesc bbb = null;
		if (MainMvConf.context == null)
			return resolvePath(path, ext, dir, bbb);
		else
			return resolvePath(path, ext, dir, MainMvConf.context.settings);
	}

	/**
	 * Resolves 'logical path' in 'physical path'.
	 */
	public static String resolvePath(String path, String ext, String dir,
			DeviceDesc context) {
		// A name that parses as a full 16-character address, or an "@data\\" path containing ':',
		// has its ':' replaced by '_' because ':' cannot appear in a Windows file name.
		char[] macA = new char[16];
		int i = AddressUtils.parseAddressBytes(macA, path);
		if (i == 16
				|| path.indexOf(':') != -1 && path.startsWith("@data\\") == true) {
			path = path.replace(':', '_');
		}
		// "@local" with extension "mio" and no dir becomes "@local\\local", so the file resolves
		// to local/local.mio under the data directory.
		if (path.equalsIgnoreCase("@local") && ext.equalsIgnoreCase("mio")
				&& (dir == null || dir.length() == 0)) {
			path = "@local\\local";
		}

		// A bare "local" becomes "@local" with dir "local", so it resolves to dataDir/local/local.
		if (path.equalsIgnoreCase("local") && (dir == null || dir.length() == 0)) {
			path = "@" + path;
			dir = "local";
		}

		// A plain name with no '@', no dir and no separator is placed under the device's
		// configured directory. Example: "cfg" with dirName "dev1" becomes "@dev1\\cfg", and later
		// dataDir/dev1/cfg.
		if (path.indexOf('@') == -1
				&& (dir == null || dir.length() == 0) && // non e' invocata
															// con directory
															// specificata...
				path.indexOf('\\') == -1 && // non ci sono backslash
				path.indexOf('/') == -1 && // ne' slash
				MainMvConf.context != null && // context globale non nullo
				context != null && context.config != null) { // context.config
																// non nullo
			path = "@" + context.config.path + '\\' + path;
		}

		if (ext != null) {
			path = path + "." + ext;
		}
		String pathA = path;
		// A leading '@' means relative to MainMvConf.dataDir. This fails with
		// StringIndexOutOfBoundsException on an empty path with null ext.
		if (path.charAt(0) == '@') {
			if (dir == null) {
				pathA = MainMvConf.dataDir + "/" + pathA.substring(1);
			} else {
				pathA = MainMvConf.dataDir + "/" + dir + "/"
						+ pathA.substring(1);
			}
		} else {
			if (dir != null) {
				pathA = dir + "/" + pathA;
				// A dir that starts with '@' is also resolved against dataDir.
				if (pathA.charAt(0) == '@') {
					pathA = MainMvConf.dataDir + "/" + pathA.substring(1);
				}
			}
		}

		String pathB;
		// Separators are normalised for the platform. Embedded mode always uses '/' because the
		// path may name a classpath resource.
		if (MainMvConf.platform == OsType.Windows && !MainMvConf.embedded) {
			pathB = pathA.replace('/', '\\');
		} else {
			pathB = pathA.replace('\\', '/');
		}
		if (MainMvConf.embedded
				&& (pathB.charAt(0) == '/' || pathB.charAt(0) == '\\')) {
			pathB = pathB.substring(1);
		}
		// The result is always lower case, so on case-sensitive file systems the files on disk
		// must have lower-case names.
		return pathB.toLowerCase();
	}

	/**
	 * Resolves 'logical path' in 'physical path'.
	 */
	public static String resolvePath(String path, String ext) {
		return resolvePath(path, ext, null);
	}

	/**
	 * Resolves 'logical path' in 'physical path'.
	 */
	public static String resolvePath(String path) {
		return resolvePath(path, null, null);
	}

	/** Same as resolvePath, under the names the callers use. */
	public static String expandPath(String path) { return resolvePath(path); }

	public static String resolveFile(String path, String ext) { return resolvePath(path, ext); }

	/** The resolved path of an existing file, null when there is none. */
	public static String dataFilePath(String path, String ext, String dir) {
		String p = resolvePath(path, ext, dir);
		return new File(p).exists() ? p : null;
	}

	public static String resolveExecutable(String path, String ext) { return resolvePath(path, ext); }

	public static String locateFile(String path, String ext, String dir) { return resolvePath(path, ext, dir); }

	public static BufferedReader openReaderWithMode(String name, String ext, String dir, boolean prt) { return openReader(name, ext, dir, prt); }

	/**
	 * It reads configuration parameters from file.
	 */
	public static void loadConfig() {
		try {
			MainMvConf.simFlags = 0;
			MainMvConf.spareZ = true;
			MainMvConf.appName = "LANorama";
			String tipo = "ini";
			String nome = "@lan4";
			String pathC = resolvePath(nome, tipo, null);
			tipo = "ini";
			nome = "@data\\lan4";
			String pathD = resolvePath(nome, tipo, null);
			BufferedReader fileIn = null;
			if (MainMvConf.embedded && !MainMvConf.webMode) {
				fileIn = FileUtil.openReader(pathD);
			}
			if (fileIn == null) {
				fileIn = FileUtil.openReader(pathC);
			}
			String str;
			if (fileIn == null) {
				throw new RuntimeException("file not found:" + pathC);
			}
			StringTokenizer st;
			while ((str = fileIn.readLine()) != null) {
				str = AddressUtils.stripComment(str);
				st = new StringTokenizer(str, " =");
				// Lines are split on spaces and '=', so values cannot contain spaces; the
				// application and company names use '_' for a space instead. A key with no value
				// is ignored.
				if (st.countTokens() >= 2) {
					str = st.nextToken();
					if (str.equalsIgnoreCase("debug_flag")) {
						str = st.nextToken();
						// A non-numeric value throws NumberFormatException, which is not caught
						// here.
						MainMvConf.simFlags = Integer.parseInt(str);
					} else if (str.equalsIgnoreCase("path")) {
						str = st.nextToken();
						if (str.equals("-")) {
							continue;
						}
						char c;
						// One trailing separator is removed from path, because later code adds its
						// own '/'. "-" keeps the current data directory.
						int len = str.length() - 1;
						if (((c = str.charAt(len)) == '\\') || (c == '/')) {
							str = str.substring(0, len);
						}
						if (MainMvConf.platform != OsType.Windows) {
							str = str.replace('\\', '/');
						}
						// dataDir affects every later resolvePath call, including the log_file
						// line below, so key order in the file matters.
						MainMvConf.dataDir = str;
					} else if (str.equalsIgnoreCase("log_file")) {
						SnmpUtil.logFile = st.nextToken();
						if (SnmpUtil.logFile.equals("-")) {
							SnmpUtil.logFile = "@lan4.log";
						}
						SnmpUtil.logFile = FileUtil
								.resolvePath(SnmpUtil.logFile);
					} else if (str.equalsIgnoreCase("show_software_errors")) {
						str = st.nextToken();
						if (str.equalsIgnoreCase("yes")) {
							MainMvConf.spareZ = true;
						} else {
							MainMvConf.spareZ = false;
						}
					} else if (str.equalsIgnoreCase("application_name")) {
						MainMvConf.appName = st.nextToken();
						MainMvConf.appName = MainMvConf.appName.replace('_',
								' ');
					} else if (str.equalsIgnoreCase("company_name")) {
						MainMvConf.title = st.nextToken();
						MainMvConf.title = MainMvConf.title
								.replace('_', ' ');
					} else if (str.equalsIgnoreCase("back_requests")) {
						str = st.nextToken();
						MainMvConf.loginLevel = Integer.parseInt(str);
						if (log.isTraceEnabled()) {
							log
									.trace("back_requests is set to "
											+ MainMvConf.loginLevel);
						}
					}
				}
			}
			if (fileIn != null) {
				fileIn.close();
			}
		} catch (IOException x) {
			// read errors reach the caller unchecked
			throw FileUtil.<RuntimeException>rethrowUnchecked(x);
		}
	}

	public static void writeLine(String name, String str) {
		Writer fileOut;
		PrintWriter fileOut1 = null;
		// Each call opens the file, appends one line and closes it. A failure to open is reported
		// through openOutput and the line is dropped.
		if ((fileOut = FileUtil.openWriter(name, null, "a", true)) != null) {
			fileOut1 = new PrintWriter(fileOut, false);
			fileOut1.println(str);
		}
		if (fileOut1 != null) {
			fileOut1.close();
		}
		if (fileOut != null) {
			closeQuietly(fileOut);
		}
	}

	/**
	 * It tries to read a line from file
	 * 
	 * @param bufferedReaderAr
	 *                Holder of the open reader; filled when empty.
	 * @param mex
	 *                Path of the file, opened when no reader is held.
	 * 
	 * @return Textual line found.
	 */
	public static String readContinuedLine(BufferedReader[] bufferedReaderAr,
			String mex) {
		return readContinuedLine(bufferedReaderAr, mex, true);
	}

	/**
	 * It tries to read a line from file
	 * 
	 * @param bufferedReaderAr
	 *                Holder of the open reader; filled when empty.
	 * @param mex
	 *                Path of the file, opened when no reader is held.
	 * @param trim
	 *                Remove comments e trailing spaces.
	 * 
	 * @return Textual line found.
	 */
	public static String readContinuedLine(BufferedReader[] bufferedReaderAr,
			String mex, boolean trim) {
		// Lines ending in '&' are joined with the next line, and the '&' is dropped. Example: "a
		// &" followed by "b" gives "a b". A blank line stops the read and returns what has been
		// collected so far.
		BufferedReader myReader;
		String myStr0 = "";
		String riga;
		boolean flag = false;
		boolean failed = false;
		// The reader is cached in bufferedReaderAr[0] across calls. It is closed and cleared only
		// when end of file is reached with nothing collected; that call returns null.
		if ((myReader = bufferedReaderAr[0]) == null) {
			if ((myReader = FileUtil.openReader(mex)) == null) {
				failed = true;
				MainMvConf.showMessage("file not found:" + mex);
			}
			if (failed) {
				return null;
			}
			bufferedReaderAr[0] = myReader;
		}
		try {
			while ((riga = myReader.readLine()) != null) {
				if (trim) {
					riga = AddressUtils.stripComment(riga);
				}
				int i;
				if ((i = AddressUtils.skipBlanks(riga, 0)) == -1) {
					break;
				}
				riga = riga.substring(i);
				if ((i = AddressUtils.lastNonBlank(riga)) != -1) {
					if (riga.charAt(i) == '&') {
						flag = true;
						if (i > 0) {
							myStr0 += riga.substring(0, i);
						}
						continue;
					}
				}
				myStr0 += riga;
				flag = false;
				break;
			}
			if (riga == null) {
				if (myStr0.equals("")) {
					myReader.close();
					bufferedReaderAr[0] = null;
					myStr0 = null;
				}
				// End of file after a trailing '&' returns null, even if text was collected, and
				// the reader stays open in the holder.
				if (flag) {
					MainMvConf
							.showMessage("No continuation line in file:"
									+ mex);
					return null;
				}
			}
		} catch (IOException e) {
			failed = true;
			MainMvConf.showMessage("I/O Exception:" + mex);
		}
		if (failed) {
			return null;
		}
		return myStr0;
	}

	/**
	 * It opens a text input file.
	 * 
	 * @return File descriptor.
	 * 
	 * @see BufferedReader
	 */
	public static BufferedReader openReader(String path) {
		if (log.isTraceEnabled()) {
			log.trace("getBufferedReader: path=" + path);
		}
		BufferedReader in = null;
		// File-system reads decode Cp1252. Resource reads and the embedded fallback use the
		// platform default charset.
		if (!MainMvConf.embedded) {
			// wrap the file input stream in a Cp1252 reader
			try {
				InputStreamReader fis = new InputStreamReader(
						new FileInputStream(path), "Cp1252");
				in = new BufferedReader(fis);
			} catch (FileNotFoundException e) {
				return null;
			} catch (UnsupportedEncodingException e) {
				log.error("Error reading file " + path, e);
				return null;
			}
		} else {
			try {
				URL url = MainMvConf.resources.getClass().getResource(
						FileUtil.withLeadingSlash(path));
				if (url != null) {
					URLConnection urlConnection = url.openConnection();
					in = new BufferedReader(new InputStreamReader(
							urlConnection.getInputStream()));
				}
			} catch (IOException e) {
				in = null;
			} catch (AccessControlException x) {
				in = null;
			}
			if (in == null) {
				// fall back to the file system
				try {
					in = new BufferedReader(new FileReader(path));
				} catch (FileNotFoundException e) {
					return null;
				} catch (AccessControlException x) {
					return null;
				}
			}
		}
		return in;
	}

	/**
	 * Copies files either from local directory (i.e. file system) or from
	 * 'resource' directory. The copy is done buffer by buffer.
	 * 
	 * @param inputFilename
	 *                Filename to read from.
	 * @param outputFilename
	 *                Filename to write to.
	 * @param failIfExists
	 *                If set to true, nothing is copied when the output file
	 *                already exists.
	 * @param isResourceFlag -
	 *                Specifies if the input file is located in resources directory.
	 * @return <code>true</code> if process of copying the input file
	 *         succeeded, otherwise <code>false</code>
	 */
	public static boolean copyFile(String inputFilename,
			String outputFilename, boolean failIfExists, boolean isResourceFlag) {
		InputStream inputStream = null;
		if (isResourceFlag) {
			try {
				URL url = MainMvConf.resources.getClass().getResource(inputFilename);
				if (url != null) {
					URLConnection urlConnection = url.openConnection();
					inputStream = urlConnection.getInputStream();
				}
			} catch (IOException e) {
				inputStream = null;
			}
			if (inputStream == null) 
				return false;
		} else {
			try {
				inputStream = new FileInputStream(inputFilename);
			} catch (FileNotFoundException e) {
				return false;
			}
		}
		File outputFileEx = new File(outputFilename);
		// The existence check comes after the input is opened, so an early return closes that
		// input stream first.
		if (outputFileEx.exists() && failIfExists) { // fail if file exists and failIfExists is set
			closeQuietly(inputStream);
			return false;
		}

		OutputStream outputStream;
		try {
			outputStream = new FileOutputStream(outputFilename);
		} catch (IOException e) {
			closeQuietly(inputStream);
			return false;
		}

		try {
			int bytesRead;
			byte[] buffer = new byte[1024];
			// The loop stops on a read of 0 or less. An exception drops out of the loop, closes
			// both streams and returns false.
			while ((bytesRead = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, bytesRead);
			}
			inputStream.close();
			outputStream.close();
		} catch (Exception e) {
			closeQuietly(inputStream);
			closeQuietly(outputStream);
			return false;
		}
		return true;
	}

    /**
	 * Copies files from source to destination. Same as UNIX command 'cp -R'.
	 * 
	 * @param sourceFile
	 *                Filename to read from.
	 * @param destinationFile
	 *                Filename to write to.
	 * @param overwrite
	 *                Overwrite files.
	 * @param exclude
	 *                Comma separated wildcards of destination paths to skip.
	 */
	public static boolean copyFiles(String sourceFile, String destinationFile,
			boolean overwrite, String exclude) {
		File srcPath = new File(sourceFile);
		File dstPath = new File(destinationFile);
		String[] excludeExpressions = null;
		if (exclude != null) {
			// At most 50 exclude patterns are taken from the list.
			excludeExpressions = AddressUtils.splitFields(',', exclude, 50);
		}
		try {
			copyRecursive(srcPath, dstPath, overwrite, excludeExpressions);
		} catch (IOException ioe) {
			return false;
		}
		return true;
	}

	/**
	 * Copies source to destination recursively.
	 */
	private static void copyRecursive(File sourceDir, File destinationDir,
			boolean overwrite, String[] exclude) throws IOException {
		// Check if source directory exists and is readable.
		if (!sourceDir.exists()) {
			throw new IOException("copyFiles: Can not find source: "
					+ sourceDir.getAbsolutePath() + ".");
		} else if (!sourceDir.canRead()) {
			throw new IOException("copyFiles: No right to source: "
					+ sourceDir.getAbsolutePath() + ".");
		}
		if (sourceDir.isDirectory()) {
			if (!destinationDir.exists()) {
				if (!destinationDir.mkdirs()) {
					throw new IOException(
							"copyFiles: Could not create direcotry: "
									+ destinationDir.getAbsolutePath() + ".");
				}
			}
			String fileNames[] = sourceDir.list();

			for (int i = 0; i < fileNames.length; i++) {
				File destinationFile = new File(destinationDir, fileNames[i]);
				File sourceFile = new File(sourceDir, fileNames[i]);
				// Without overwrite, existing destination files are skipped, but directories are
				// still entered so that new files inside them are copied.
				if (!overwrite && destinationFile.exists() && destinationFile.isFile()) {
					continue;
				}
				boolean skiping = false;
				if (exclude != null) {
					for (int j = 0; j < exclude.length; j++) {
						// Exclude patterns are matched against the absolute destination path, not
						// the source path.
						if (AddressUtils.wildcardMatch(destinationFile.getAbsolutePath(), exclude[j])) {
							skiping = true;
							break;
						}
					}
				}
				if (!skiping) {
					copyRecursive(sourceFile, destinationFile, overwrite, exclude);
				}
			}
		} else {
			// This is a file, copy its bytes to the destination file.
			// Buffer size 4k.
			byte[] buff = new byte[4096];
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				in = new FileInputStream(sourceDir);
				out = new FileOutputStream(destinationDir);
				int bytesRead = 0;
				while ((bytesRead = in.read(buff)) >= 0) {
					out.write(buff, 0, bytesRead);
				}
			} catch (IOException e) {
				IOException ioe = new IOException(
						"copyFiles: Unable to copy file: "
								+ sourceDir.getAbsolutePath() + "to"
								+ destinationDir.getAbsolutePath() + ".");
				// The stack trace of the cause is copied, so the wrapper points at the failing
				// read or write.
				ioe.initCause(e);
				ioe.setStackTrace(e.getStackTrace());
				throw ioe;
			} finally {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
		}
	}

    /**
     * Reads a text file and returns its whole content.
     * @param filePath
     *                Path of the file to read.
     * @return Content of the file.
     * @throws IOException
     *                If the file cannot be opened or read.
     */
    public static String readFile(String filePath) throws IOException {
        StringBuffer fileBuffer = new StringBuffer(1000);
        BufferedReader in = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = in.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileBuffer.append(readData);
            buf = new char[1024];
        }
        in.close();
        return fileBuffer.toString();
    }

    /**
	 * It forces a leading '/' on file name.
	 */
	public static String withLeadingSlash(String path) {
		if (!path.startsWith("/")) {
			return "/" + path;
		} else {
			return path;
		}
	}

	/**
	 * Throws a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			Throwable thrown) throws T {
		// The cast is unchecked and erased, so a checked exception is thrown without being
		// wrapped; the RuntimeException return type only lets callers write "throw".
		throw (T) thrown;
	}
}
