/*
 * A window listener that hides and disposes its FormDialog when the user closes the dialog's
 * window.
 */
package com.telvavex.mv.graph;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogCloser extends WindowAdapter {
  private FormDialog dialog;
  DialogCloser(FormDialog dialog) {
    super();
    this.dialog = dialog;
  }
  @Override
  public final void windowClosing(WindowEvent e) {
    dialog.setVisible(false);
    dialog.dispose();
  }
}
