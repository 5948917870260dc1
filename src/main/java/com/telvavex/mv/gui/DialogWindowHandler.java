/*
 * Window listener for a dialog frame: closing is ignored until the frame reports ready, and
 * activation makes the frame's device the globally current one and clears its alarms.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.logging.AlarmManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogWindowHandler extends WindowAdapter{
  private DialogFrame owner;

  DialogWindowHandler(DialogFrame owner) {
    this.owner=owner;

  }

  @Override
            public final void windowClosing(WindowEvent e) {
      if (owner.isReady()) {

        // The shared aux window keeps its frame reference; other controllers are detached before
        // closing.
        if(owner.ctrl!=null && owner.ctrl!=MainMvConf.auxWindow)
          owner.ctrl.frame=null;
        owner.close();
      }
    }
  @Override
            public final void windowActivated(WindowEvent we) {
    // Setting skipNextActivate suppresses exactly one activation; the flag is consumed here.
    if (owner.skipNextActivate) {
      owner.skipNextActivate = false;
      return;
    }

    // we set the context to the window context
    Device2 cc;
    if (owner.ctrl != null && (cc = owner.ctrl.context) != null) {
      MainMvConf.context.listener = cc;
      MainMvConf.context.settings = cc.model;

      int status = cc.model.config.flags;
      AlarmManager.clearAlarm(cc.session.sessionName, owner.ctrl.linked, cc);

    }

  }


}
