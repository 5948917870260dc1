/*
 * Lets a button act as a draggable splitter between panes of a DialogFrame, or forwards the
 * splitter definition to a linked session when there is one. Locally it listens to the button's
 * mouse events. The dialog's hovered and dragged fields record which splitter is active, the
 * cursor switches to a resize shape, and each drag position is passed to moveSplitter in frame
 * coordinates.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.Control;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.session.RequestDispatcher;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class SplitControlMouseHandler implements MouseListener, MouseMotionListener
{
  private DialogFrame gui;
  private CtrlWindow context;
  
  public int splitId;
  /**
   * 'H' selects the horizontal resize cursor. Any other value uses the vertical one.
   */
  public char orientation;
  public char splitSide;
  
  public FrameListener splitButton;
  public Control targetControl = null;

  public SplitControlMouseHandler(CtrlWindow _context, int _splitId, char _orientation, char _splitSide, Control _targetControl)
  {
    String cmd;
    
    context = _context;
    gui = (DialogFrame)context.frame;
    
    splitId = _splitId;
    orientation = _orientation;
    splitSide = _splitSide;
    targetControl = _targetControl;
    
    // Local handling needs no linked context and a FrameListener as the target's component.
    // Otherwise the definition is sent on as a command.
    if ((context.linked == null) && 
            (targetControl.component instanceof FrameListener))
    {
        // Set mouse listeners for splitter button 
      
        splitButton = (FrameListener)targetControl.component;
        splitButton.splitHandler = this;
        // Disabling the button stops clicks firing actions while mouse events still reach this
        // handler. It also makes the label paint gray.
        splitButton.setEnabled(false);
        splitButton.addMouseListener(this);
        splitButton.addMouseMotionListener(this);
    }
    else
    {
	    // The chars are sent as their integer codes. For example, id 3, 'H' and 'L' give
	    // "setSplitControl\t3\t72\t76\t\r\n".
	    cmd = "setSplitControl\t" + String.valueOf(splitId) + "\t" + 
	          (int)orientation + "\t" + (int)splitSide + "\t\r\n";
	    
	    RequestDispatcher.sendCommand(context, cmd, 
	              context.linked, context.linkedId, null, false);
    }
    
  }

  public final void mouseMoved (MouseEvent me) { }
  
  public final void mouseDragged(MouseEvent me) 
  {
      Point pt;
      
      // Marks this splitter as dragged, which keeps mouseExited from resetting the cursor
      // mid-drag.
      gui.dragged = this;
      if (orientation == 'H')
      {
          gui.applyCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
      }
      else
      {
          gui.applyCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
      }
      // Obtain mouse location relative to target control frame
      pt = me.getPoint();
      // Event points are relative to the button, so the control's layout offset converts them to
      // dialog coordinates before moveSplitter.
      pt.translate(gui.layout.offsetX(targetControl), gui.layout.offsetY(targetControl));
      gui.moveSplitter(this, pt);  
  }
  
  public final void mouseReleased (MouseEvent me) 
  {
    // Ends the drag and restores the default cursor. hovered is left as it is.
    if (gui.dragged != null)
    {
        gui.applyCursor(MainMvConf.defaultCursor);
        gui.dragged = null;
    }
  }

  public final void mousePressed (MouseEvent me)  { }
  
  public final void mouseClicked ( MouseEvent me)  { }


  public final void mouseEntered (MouseEvent me)
  {
      gui.hovered = this;
      if (orientation == 'H')
      {
          gui.applyCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
      }
      else
      {
          gui.applyCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
      }
  }


  public final void mouseExited (MouseEvent me)  
  { 
      // The cursor is reset only when this splitter is the hovered one and no drag is in progress.
      if ((gui.hovered != null) && (gui.hovered == this) && 
              (gui.dragged == null))
      {
          gui.hovered = null;
          gui.applyCursor(MainMvConf.defaultCursor);
      }
  }

}
