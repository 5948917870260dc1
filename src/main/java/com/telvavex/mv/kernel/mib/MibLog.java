/*
 * Provides one shared log4j logger, named after this class, for the package.
 */
package com.telvavex.mv.kernel.mib;

import org.apache.log4j.Logger;

public class MibLog {
    static final Logger log = Logger.getLogger(MibLog.class.getName());
}
