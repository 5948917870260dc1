/*
 * Handles close and activation events of the main map frame, reading global flags from MainMvConf.
 * Closing may ask for confirmation, save maps and log, stop SQL and save alarms, or defer the
 * close while message dialogs are active; otherwise it closes the FTP server, disposes the frame
 * and exits the JVM.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.MessageDialogThread;
import com.telvavex.mv.kernel.OsType;
import com.telvavex.mv.kernel.PlatformMode;
import com.telvavex.mv.kernel.alarm.AlarmStore;
import com.telvavex.mv.logging.AlarmManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**   receive events of the main frame */


final class MainWindowListener extends WindowAdapter
{
	private MapFrame owner;

  MainWindowListener(MapFrame t)
  {
  	owner=t;
  }

  @Override
  public final void windowClosing(WindowEvent e)
  {
	// Only in NONE run mode, unlicensed and without spareU is the user asked to confirm; declining
	// returns and leaves the window open.
	if(MainMvConf.runMode==PlatformMode.NONE && !MainMvConf.licensed && !MainMvConf.spareU)
	{
	  if( !MainMvConf.context.owner.view.confirm("Are you sure you want to close "+MainMvConf.appName+" server?"))
	    return;
	  owner.saveAllMaps();
	  AlarmManager.logAlarmWithSeverity("*** "+MainMvConf.appName+" ends ***",8, 2);
	}
	if( ! MainMvConf.licensed)
	{
	  SqlManager.stopSql();
	  AlarmStore.save(true);
	}
	else
	{
	  // When licensed and a message dialog thread is still active, the close is recorded in
	  // closeRequested and the method returns before exiting.
	  if( MessageDialogThread.activeCount>0 )
	  {
		MapFrame.closeRequested=true;	// close later
		return;
	  }
	}

	MainMvConf.closeFtpServer();

	if(MapFrame.LOG.isInfoEnabled())
		MapFrame.LOG.info("main Window User requested to close "+MainMvConf.appName);
	owner.setVisible(false);
	owner.dispose();
	System.exit(0);
  }


  @Override
  public final void windowActivated(WindowEvent e)
  {
  	CtrlWindow t;
  	DialogFrame df;
  	int i;

  	if(MainMvConf.platform!=OsType.Windows)
  		return;

	if(MainMvConf.runMode==PlatformMode.NONE && !MainMvConf.licensed)
  	{
  		if(e.getID()==WindowEvent.WINDOW_ACTIVATED)
		{
			// An activation flagged by menuOpen is consumed once, without raising any dialogs.
			if(owner.menuOpen)
			{
				owner.menuOpen=false;
				return;
			}
			for(i=0;i<=MainMvConf.manager.lastIndex();i++)
			{
			  t=(CtrlWindow)( MainMvConf.manager.elementAt(i));
			  if(t!=null && t!=MainMvConf.auxWindow && t!=MainMvConf.context.owner )
			  {							// bring modeless dialogs to the front
			    if(t.frame!=null && t.frame instanceof DialogFrame)
			    {
				df=(DialogFrame)t.frame;
				// Dialogs whose controller shows the context owner's dialog view are left alone.
				// Others are raised only when neither focused nor active, and skipNextActivate is
				// set on them first.
				if(df.ctrl==null || (df.ctrl!=null && df.ctrl.dialogModel!=MainMvConf.context.owner.dialogView) )
				    if(!t.frame.isFocused() && !t.frame.isActive())
				    {
					df.skipNextActivate=true;
					t.frame.toFront();
				    }
			    }
			  }
			}
		  }
	    }
  }
}
