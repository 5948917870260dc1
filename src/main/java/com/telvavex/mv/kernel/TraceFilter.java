package com.telvavex.mv.kernel;

/**
 * Limits the script trace (MainMvConf.traceFlags) to one device, state, range of lines and call level; a
 * field left 0/null does not filter. savedFlags keeps the trace flags a rejected command muted until the
 * next command restores them.
 */
public final class TraceFilter 
{
	public int savedFlags;
	public String deviceName;
	public int mode;
	public int state;
	public int level;
	public int[] lineRange = new int[2];
}
