/*
 * Holds one package-visible log4j logger shared by classes in this package.
 */
package com.telvavex.mv.logging;

import org.apache.log4j.Logger;

public class LoggerHolder {
	final static Logger log = Logger.getLogger(LoggerHolder.class);
}
