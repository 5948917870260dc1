/*
 * Forwards a window-closing event to MainMvConf.closeMessage; other window events are ignored.
 */
package com.telvavex.mv.kernel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitWindowListener extends WindowAdapter
{
public ExitWindowListener() {
  }

public final void windowClosing(WindowEvent windowevent)
{
    MainMvConf.closeMessage();
}
}
