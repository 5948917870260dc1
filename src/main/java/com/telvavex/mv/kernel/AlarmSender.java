/*
 * Sends a window's alarm on its own thread, which the constructor starts. If the window is still
 * managed or held afterwards, its dataSource is cleared and its view resumes after the source
 * command's line.
 */
package com.telvavex.mv.kernel;

import org.apache.log4j.Logger;

class AlarmSender extends Thread {
	private static final Logger logger = Logger.getLogger(AlarmSender.class.getName());
	private CtrlWindow item;
	
	public AlarmSender(CtrlWindow item) {
		this.item = item;
	    start();
	}
	
	public void run() {
		// In showDebug mode, exceptions escape run unlogged. Otherwise they are logged at info
		// level.
		if(MainMvConf.showDebug) {
		    this.deliver();
		    return;
		} 
		try {
		    this.deliver();
		} catch (Exception e1) {
			logger.info(" exception in asynch sendAlarm", e1);
		}
	}
	
	private void deliver() {
      if(MainMvConf.spareU)
        return;
      Command source = item.dataSource;
      ScriptCommands3.sendAlarm(item, source);
      if(MainMvConf.manager.hasItem(item) || MainMvConf.holder.holds(item)) {
        item.dataSource = null;
        item.view.gotoLine(source.lineNo + 1);
      }
	}
}
