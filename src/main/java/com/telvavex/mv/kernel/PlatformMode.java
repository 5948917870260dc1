/*
 * Run modes of a logged-in session, held in KernelContext.runMode.
 */
package com.telvavex.mv.kernel;

public enum PlatformMode {
	NONE, PLATF, PLATF_CMD_LINE
};
