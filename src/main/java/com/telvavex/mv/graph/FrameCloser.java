/*
 * A window listener that hides and disposes its BaseFrame when the user closes the frame's window.
 */
package com.telvavex.mv.graph;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class FrameCloser extends WindowAdapter {
  private BaseFrame frame;
  FrameCloser(BaseFrame xframe) {
    super();
    frame = xframe;
  }
  @Override
  public final void windowClosing(WindowEvent e) {
    frame.hide();
    frame.dispose();
  }
}
