/*
 * Turns prefixed numeric references and bracketed lists in text into names through the control
 * window and MIB registry. It also mirrors debug messages to a window and a line-capped log file,
 * reloads an agent's MIB while clearing listener counters, and parses caret references into
 * resolved Variables. The log path and the running line count are shared static state.
 */
package com.telvavex.mv.kernel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import com.telvavex.util.AddressUtils;
import com.telvavex.mv.kernel.mib.MibFile;
import com.telvavex.mv.kernel.mib.MibRegistry;

public final class SnmpUtil 
{
	public static String[] typeNames = { "undef", "integer", "string", "objid", "ipaddr", "counter", "gauge", "timeticks",
			"opaque", "counter64", "float", "double", "integer64", "unsigned64" };
	static String logFile;
	/**
	 * Newlines written so far; while it is 0 the next write truncates the file instead of
	 * appending.
	 */
	static int lineCount = 0;

	/**
	 * Returns s unchanged unless a context exists and the window's describer mode is above 0. Any
	 * exception, such as a backslash ending the text inside quotes, makes it return null.
	 */
	public static String expandVariables(String s, CtrlWindow ctrlWindow)
	{
		String saved;
		char c;
		StringBuilder expandedVar;
		boolean quote;
		int[] txtLen;
		int idx;

		txtLen = new int[1];
		quote = false;
		if (MainMvConf.context != null && ctrlWindow != null && ctrlWindow.description != null && ctrlWindow.description.getMode() > 0)
		{
    		expandedVar = new StringBuilder();
    		try
    		{
    			while (s != null && s.length() != 0)
    			{
    				c = s.charAt(0);
    				s = s.substring(1);
    				// inside quotes only an escaped character reaches the switch
    				if (quote)
    				{
    					if (c == '\\')
    					{
    						expandedVar.append(c);
    						c = s.charAt(0);
    						s = s.substring(1);
    					}
    					else
    					{
    						expandedVar.append(c);
    						continue;
    					}
    				}
    				switch (c)
    				{
    				// Flips quote; the quote character itself is copied by the append after the
    				// switch.
    				case '"': // '"'
    					if (quote)
    						quote = false;
    					else
    						quote = true;
    					break;

    				// A prefix followed by a positive number, e.g. $12, becomes formatVarName(12,
    				// '$'). Otherwise the prefix is copied and scanning resumes right after it.
    				case '$': // '$'
    				case '%': // '%'
    				case '&': // '&'
    				case '@': // '@'
    				case '^': // '^'
    					saved = s;
    					idx = (int) AddressUtils.parseNumber(s, txtLen);
    					s = s.substring(txtLen[0]);
    					if (idx <= 0)
    					{
    						s = saved;
    						expandedVar.append(c);
    						continue;
    					}
    					expandedVar.append(ctrlWindow.formatVarName(idx, c));
    					continue;

    				// A null return from expandArray ends the loop, and the expansion so far is
    				// returned.
    				case '[': // '['
    					s = expandArray(s, expandedVar, ctrlWindow);
    					continue;

    				default:
    					break;
    				}
    				expandedVar.append(c);
    			}
    			s = expandedVar.toString();
    		}
    		catch (Exception exception)
    		{
    		    s = null;
    		}
		}
		return s;
	}

	/**
	 * Each comma field such as "2.5" is read as card 2, mapped through the describer's getTarget,
	 * then object 5 after one separator character. The MIB name is appended, or the raw field when
	 * none exists. Returns the text after ']', or null on any exception.
	 */
	private static String expandArray(String s, StringBuilder strPlusIds, CtrlWindow ctrlWindow)
	{
    		String[] txtArray;
    		Describer theDescriber;

    		int idx;
    		int targetCardIdx;
    		String tail;
    		int[] txtLen;

		txtLen = new int[1];
		try
		{
			strPlusIds.append('[');
		}
		catch (Exception _ex)
		{
		}
		if ((idx = s.indexOf(']')) != -1)
		{
			tail = s.substring(idx + 1);
			s = s.substring(0, idx);
		}
		else
		{
			tail = "";
		}
		txtArray = AddressUtils.splitFields(',', s, 20);
		// Nested windows with a saved description resolve targets against the parent window's
		// describer.
		if (ctrlWindow.nestLevel != 0 && ctrlWindow.savedDescription != null)
            theDescriber = ctrlWindow.parent.description;
    		else
    		    theDescriber = ctrlWindow.description;
		try
		{
			for (int i = 0; i < txtArray.length; i++)
			{
				targetCardIdx = (int) AddressUtils.parseNumber(txtArray[i], txtLen);
				targetCardIdx = theDescriber.getTarget(targetCardIdx);
				String field = txtArray[i].substring(txtLen[0] + 1);
				idx = (int) AddressUtils.parseNumber(field, txtLen);
				String name;
				if ((name = MibRegistry.getInstance().getObjectName(targetCardIdx, idx)) == null)
					name = txtArray[i];
				strPlusIds.append(name);
				strPlusIds.append(i != txtArray.length - 1 ? "," : "]");
			}
		}
		catch (Exception _ex)
		{
			return null;
		}
		return tail;
	}

	/**
	 * Writes only when there is no root context or the root's context is the listener. The message
	 * goes to the deblog window, then to logFile until 15000 counted lines; at exactly 15000 a
	 * notice replaces it.
	 */
	public static void writeLog(String msg)
	{
		boolean append = true;
		
		if (lineCount == 0)
			append = false;
		if (MainMvConf.context.root != null && MainMvConf.context.root.context != MainMvConf.context.listener)
			return;
		CtrlWindow ctrlWindow;
        String windowName = "deblog";
        String message = msg;
		if (MainMvConf.manager != null && (ctrlWindow = MainMvConf.manager.findItem(windowName, null)) != null)
		{
			int lines;
			if ((lines = ctrlWindow.view.getLineCount(10)) > 100)
				ctrlWindow.view.removeLine(10, lines - 1);
			// The leading newline is dropped only for the window; the file gets msg unchanged.
			if (message.charAt(0) == '\n')
				message = message.substring(1);
			ctrlWindow.view.addLine(10, message, 0, true);
		}
		if (lineCount > 15000)
			return;
		if (lineCount == 15000)
			msg = "\n\n!!! number of messages cannot excceed 15000 lines\n";
		int g = 0;
		for (int i = 0; (i = msg.indexOf('\n', i)) != -1; i++)
			g++;

		lineCount += g;
        // The count rises before writing, so a failed write still counts toward the cap; I/O
        // errors are swallowed.
        java.io.FileOutputStream fs = null;
        try {
            fs = new java.io.FileOutputStream(logFile, append);
            PrintWriter printWriter = null;
            try {
                printWriter = new PrintWriter(fs, false);
                printWriter.println(msg);
            } finally {
                if (printWriter != null) {
                    printWriter.close();
                }
            }
        } catch (IOException ex) {
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {}
            }
        }
	}

	public static boolean isEnabled()
	{
		return true;
	}

	/**
	 * Only a positive id from addMib leads to dropping the MIB's tables, reloading scopes and
	 * zeroing the listener's counters.
	 */
	private static void resetAgent(String s)
	{
	    	int i;
	    	MibFile mibFile;

	    	if ((i = MibRegistry.getInstance().addMib(s, true)) > 0)
	    	{
	    		mibFile = MibRegistry.getInstance().getMib(i);
	    		if (mibFile.tables != null)
	    			mibFile.tables = null;
	    		mibFile.loadScopes(true);
	    		if (MainMvConf.context.listener != null && MainMvConf.context.listener.session != null && MainMvConf.context.listener.session.values != null)
	    		{
	    			MainMvConf.context.listener.session.values[0] = 0L;
	    			MainMvConf.context.listener.hitCount = 0;
	    			MainMvConf.context.listener.tally = 0;
	    			MainMvConf.context.listener.session.position = 0;
	    		}
		}
	}

	/**
	 * A null v or null string does nothing; context.settings is saved first and written back after
	 * resetAgent returns.
	 */
	public static void resetFor(TypedValue v)
	{
		String targetAgent;
		DeviceDesc d;

		targetAgent = null;
		d = MainMvConf.context.settings;
		if (v != null)
			targetAgent = v.getString();
		if (targetAgent != null)
		{
			resetAgent(targetAgent);
			MainMvConf.context.settings = d;
		}
	}

	/**
	 * Parses a number with an optional leading '^', then optionally '.' and either a number or a
	 * name converted by the window's parseNumber. Returns null on empty input, a missing window or
	 * table, index 0, or an unparsable name.
	 */
	public static Variable parseObjectRef(String refText, int[] pos, CtrlWindow ctrlWindow, StringBuffer nameBuffer)
	{
		if (refText == null || refText.length() == 0 || ctrlWindow == null || ctrlWindow.variableTable == null)
			return null;
		if (pos == null)
			pos = new int[1];
		int refIndex;
		int nameSuffix;
		int nameStart, nameEnd;
		String nameText;

		nameStart = 0;
		if (refText.charAt(0) == '^')
			nameStart++;
		nameSuffix = 0;

		if ((refIndex = (int) AddressUtils.parseNumberAt(refText, pos, nameStart)) == 0)
			return null;

		if (pos[0] < refText.length() && refText.charAt(pos[0]) == '.')
		{
			nameStart = pos[0] + 1;
			char c1;
			if ((c1 = refText.charAt(nameStart)) >= '0' && c1 <= '9')
			{
				nameSuffix = (int) AddressUtils.parseNumberAt(refText, pos, nameStart);
			}
			else
			{
				pos[0] = nameStart;
				// A name runs to the next '.' or the end, and pos[0] is left at its start.
				if ((nameEnd = refText.indexOf('.', nameStart)) != -1) {
					nameStart = nameEnd;
					nameText = refText.substring(pos[0], nameStart);
				}
				else
				{
					nameText = refText.substring(pos[0]);
				}
				long numberValue[] = new long[1];
				if (!ctrlWindow.parseNumber(nameText, numberValue))
		   			return null;
				nameSuffix = (int)numberValue[0];
			}
		}
		// A null expansion appends the text "null".
		nameBuffer.setLength(0);
		nameBuffer.append(expandVariables("^" + refIndex + "." + nameSuffix, ctrlWindow));
		return ctrlWindow.resolveValue(refIndex, nameSuffix, false, false);
	}
	
 }
