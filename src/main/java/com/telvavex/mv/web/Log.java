package com.telvavex.mv.web;

import org.apache.log4j.Logger;

/**
* Shared logger for the web server classes.
*/
public class Log {
   /**
    * One log4j logger, named after this class, shared by the package.
    */
   final static Logger LOG=Logger.getLogger(Log.class);
}
