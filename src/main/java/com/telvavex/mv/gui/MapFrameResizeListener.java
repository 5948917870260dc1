package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.PlatformMode;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**   receive events of the main frame */


final class MapFrameResizeListener extends ComponentAdapter
{
  private MapFrame owner;


  MapFrameResizeListener(MapFrame t)
  {
  	owner=t;
  }

/**   Detects resizes of the frame window and lays it out again. */

  @Override
  public final void componentResized(ComponentEvent e)
  {
	// Layout is redone only after initialization, in unlicensed mode with no platform mode.
	if( MainMvConf.runMode==PlatformMode.NONE && !MainMvConf.licensed &&
	    MainMvConf.initDone)
	{
	  owner.doLayout();
	  owner.setVisible(true);
	}
  }

}
