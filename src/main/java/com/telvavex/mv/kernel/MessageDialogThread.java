/*
 * Shows an error or information message with JOptionPane on its own thread, so the caller does not
 * wait for the user. A shared static counter tracks open dialogs. In web mode the root frame is
 * brought on top while the dialog shows and hidden afterwards. Once a dialog closes, a pending
 * close request shuts the program down.
 */
package com.telvavex.mv.kernel;

import javax.swing.JOptionPane;

import com.telvavex.mv.gui.MapFrame;

public final class MessageDialogThread extends Thread 
{
    public static int activeCount = 0;
    private String message;
    private String title;

    private boolean isError;

/**
 * The constructor starts the thread itself. When two dialogs are already active, it returns
 * without starting, and the message is dropped.
 */
public MessageDialogThread(String s, String s1, CtrlWindow window, boolean isError)
{
	// at most two message dialogs at a time
	if (activeCount >= 2) return;

	activeCount++;

  this.message= s;
  this.title = s1;
  this.isError = isError;
  start();
}

public final void run()
{
	if (MainMvConf.webMode) 
  {
    MainMvConf.setAlwaysOnTop(MainMvConf.rootFrame, true);

    MainMvConf.rootFrame.setVisible(true);
	}

	// A null or empty title becomes "Error!" or "Info!". Types 0 and 1 are JOptionPane's error and
	// information message types.
	if (this.isError) {
		if ((this.title == null) || (this.title.equals("")))
      this.title = "Error!";
    JOptionPane.showMessageDialog(MainMvConf.rootFrame, this.message, this.title, 0);

    } 
	else {
    if ((this.title == null) || (this.title.equals(""))) {
      this.title = "Info!";
    }
    JOptionPane.showMessageDialog(
			MainMvConf.rootFrame, this.message, this.title, 1);
    }

	if (MainMvConf.webMode) 
  {
    MainMvConf.setAlwaysOnTop(MainMvConf.rootFrame, false);

    MainMvConf.rootFrame.setVisible(false);
	}

	activeCount--;

	// A close requested while the dialog was open is carried out here: the FTP server is closed,
	// the main window disposed and the JVM exits.
	if(MapFrame.closeRequested) {
		MainMvConf.log.info(new StringBuilder().append("Closing ").append(MainMvConf.appName).toString());
		MainMvConf.closeFtpServer();
		MainMvConf.mainWindow.setVisible(false);
    MainMvConf.mainWindow.dispose();
		System.exit(0);
  }
}
}
