/*
 * Writes a trap log and loads traps from a file into an AlarmTable. initLog sets the log path and
 * must run before logLine so the file write has a target. logLine always writes to log4j, but
 * writes to the file only while MainMvConf.simFlags is nonzero. readTraps keeps only the lines
 * marked ***TRAP***.
 */
package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.alarm.AlarmTable;
import com.telvavex.util.AddressUtils;

import java.io.BufferedReader;

import org.apache.log4j.Logger;

public class TrapLogReader {

	private static final Logger log = Logger.getLogger(TrapLogReader.class);
	private static String logPath;

	public static void logLine(String strLine) {
		if (MainMvConf.simFlags != 0) {
			com.telvavex.mv.kernel.FileUtil.writeLine(logPath, strLine);
		}
		log.info(strLine);
	}

	public static void initLog() {
		logPath = com.telvavex.mv.kernel.FileUtil.resolvePath("@data\\commsnmp.log");
		if (MainMvConf.simFlags != 0) {
			com.telvavex.mv.kernel.FileUtil.writeLine(logPath, "");
		}
	}
	
    /**
     * Returns 1 when the file cannot be opened and 0 otherwise. trapCount, if given, is reset and
     * ends with the number of trap lines read.
     */
    public static int readTraps(String fileName, AlarmTable parsedTrapTable, int[] trapCount) {

    	if (fileName.charAt(0) == '@') {
    		fileName = com.telvavex.mv.kernel.FileUtil.resolvePath(fileName);
       	}
        if (trapCount != null) trapCount[0] = 0;

    	BufferedReader reader;
        if ((reader = com.telvavex.mv.kernel.FileUtil.openReader(fileName, null, "", false)) == null) return 1;
        BufferedReader[] reader_array = new BufferedReader[1];
        reader_array[0] = reader;
        String line;
        // The reader sits in a one-element array passed to readContinuedLine; the close below runs
        // only if that slot is still set.
        while ((line = com.telvavex.mv.kernel.FileUtil.readContinuedLine(reader_array, fileName)) != null) {
      		if (line.startsWith("***TRAP***")) {
      			if (trapCount != null) trapCount[0]++;
        		// Fields are tab-separated: fields[1] is parsed into the number passed to
        		// addConfTrap, fields[2] and fields[4] go in as StringBuffers, and fields[3] goes
        		// in as a string.
        		String[] fields = AddressUtils.splitFields('\t', line, 5);
        		StringBuffer msg = new StringBuffer(fields[2]);
                StringBuffer variable = new StringBuffer(fields[4]);
                AlarmTable.addConfTrap(parsedTrapTable, 1, (int)AddressUtils.parseNumberDefault(fields[1]), msg, fields[3], -1, variable, null, true);
      		}
        }
        if (reader_array[0] != null) {
            com.telvavex.mv.kernel.FileUtil.closeQuietly(reader_array[0]);
            reader_array[0] = null;
        }
        return 0;
    }
}
