/*
 * Label for a dialog control that can also serve as a drawing surface. paint delegates to a host
 * frame if one is set; otherwise it fills the control's background colour and lets the first
 * present painter draw, falling back to normal label painting. setText wraps the text in HTML when
 * it is wider than the label but two lines fit.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.ButtonImage;
import com.telvavex.mv.gui.CellTable;
import com.telvavex.mv.gui.Control;
import com.telvavex.mv.gui.ControlCommands;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.PictureView;
import com.telvavex.mv.graph.BaseFrame;
import com.telvavex.mv.graph.GraphFrame;
import com.telvavex.mv.kernel.FontSettings;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

final public class StyledLabel extends JLabel {
	public ButtonImage 	renderer         = null;
	public CellTable 	shapePainter 	 = null;
    public PictureView 	graphicPainter   = null;
    private DialogFrame listener 		 = null;
    public Control 	    config 			 = null;
    public Frame 		host 			 = null;
             
    public StyledLabel(DialogFrame dialogframe, Control ctrl){
	   super(ctrl.text);
	   listener = dialogframe;
       config = ctrl;
       // Style 1 and unknown styles align left, 2 right, 3 center.
       switch (config.style) {
      	case 1:
      		setHorizontalAlignment(LEFT);
      		break;
      	case 2:
      		setHorizontalAlignment(RIGHT);
      		break;
      	case 3:
      		setHorizontalAlignment(CENTER);
      		break;
      	default:
      		setHorizontalAlignment(LEFT);
      		break;
       }
	   if (config.resizable){
	    	  setBorder(BorderFactory.createEtchedBorder());
	   }
	   addMouseListener(listener);
	   addMouseMotionListener(listener);
	   addKeyListener(listener);
	   addFocusListener(listener);
    }

    /**
     * Painters are tried in the order renderer, shapePainter, graphicPainter, and only one of them
     * draws. With a host that is neither a GraphFrame nor a BaseFrame, nothing is painted.
     */
    public final void paint(Graphics g)
    {
       if (host != null){
          if (host instanceof GraphFrame){
             ((GraphFrame)host).paintContent(g);
             return;
          }
          if (host instanceof BaseFrame){
             ((BaseFrame)host).paintContent(g);
             return;
          }
       } else{
          ControlCommands 			controlstyle;
          // The background is filled only when the dialog has a style for this control id; the
          // colour comes from the spare window's palette.
          if ((controlstyle = listener.findBitmap(config.id)) != null){
             Rectangle rectangle = getBounds();
             g.setColor(MainMvConf.spareWindow.colorAt(controlstyle.background).getColor());
             g.fillRect(0, 0, rectangle.width, rectangle.height);
          }
          if (renderer != null){
             renderer.paint(g);
             return;
          }
          if (shapePainter != null){
             shapePainter.paint(g);
             return;
          }
          if (graphicPainter != null){
             graphicPainter.paint(g);
             return;
          }
          super.paint(g);
      }
    }

    /**
     * Also runs from the JLabel constructor, when width and height are still 0, so the initial
     * text is never wrapped. Width is measured with the plain font, which need not be the label's
     * own. Example: width 100, text 140 px wide, line height 15: a height of 30 wraps, a height of
     * 20 keeps one line.
     */
    public final void setText(String text){
      FontMetrics fontMetrics = getFontMetrics(FontSettings.getInstance().plainFont);
      int labelWidth 		  = fontMetrics.stringWidth(text);
      int labelHeight 		  = fontMetrics.getHeight();
      int componentWidth 	  = getWidth();
      int componentHeight 	  = getHeight();
      // wrap as HTML so that text too wide for one line can break onto a second one
      if (((componentWidth != 0) && (componentHeight != 0)) && (labelWidth > componentWidth)){
         if (componentHeight >= 2 * labelHeight)
            text = new StringBuilder("<HTML>").append(text).append("</HTML>").toString();
      }
      super.setText(text);
    }
}
