/*
 * A JButton that paints itself. The owning DialogFrame receives all of its action, mouse, key and
 * focus events. paint delegates to an attached frame descriptor, an image, a cell table or a
 * picture view when one is set. Otherwise it draws a themed background, a centred label and a
 * one-pixel border whose light and dark edges swap with the raised flag. Colours come from the
 * dialog title's first letter, then from a bitmap entry for the control id.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.ButtonImage;
import com.telvavex.mv.gui.CellTable;
import com.telvavex.mv.gui.ColorEntry;
import com.telvavex.mv.gui.Control;
import com.telvavex.mv.gui.ControlCommands;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.PictureView;
import com.telvavex.mv.graph.BaseFrame;
import com.telvavex.mv.graph.GraphFrame;
import com.telvavex.mv.kernel.FontSettings;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JButton;

public final class FrameListener  extends JButton 
{

    /**
     * item, handler and altHandler are checked in that order. The first non-null one paints the
     * button content after the background has been filled.
     */
    public ButtonImage item = null;
    public CellTable handler = null;
    public PictureView altHandler = null;
    
    private DialogFrame gui = null;
    public  Control model = null;
    
    public boolean raised = false;
    public boolean marked = false;
    
    public int  clickCount = 0;
    
    /**
     * When set, paint hands all drawing to it and skips everything else.
     */
    public Frame descr = null;
    
    /**
     * Set by SplitControlMouseHandler when this button acts as a splitter.
     */
    public SplitControlMouseHandler splitHandler;

    public FrameListener(DialogFrame _gui, Control _model)
    { 
        super(_model.text);
        
        model = _model;
         
        gui = _gui;
        
        this.addActionListener(gui);
        this.addMouseListener(gui);
        this.addMouseMotionListener(gui);
        
        this.addKeyListener(gui);
        this.addFocusListener(gui);
        
        if (model.mnemonic != '\0')
        {
            this.setMnemonic(model.mnemonic);            
        }

        // Ids 1 and 2 get a fixed dark green or red label colour. A bitmap entry for the id
        // overrides it at paint time.
        if (model.id == 1)
        {
            this.setForeground(Color.green.darker());
        }
        else if (model.id == 2)
        {
            this.setForeground(Color.red);            
        }
        
    }
    
    
    public final void paint(Graphics g)
    {
        Rectangle b;
        Color background;
        Color foreground;
        Color bound;
        Color bound2;
        int textHeight;
        int textWidth;
        int startX;
        int startY;
        Font fontUse;
        FontMetrics metrics;
        String label;
        ControlCommands bmp;
        BaseFrame baseDescr;
        GraphFrame graphDescr;
        
        if (descr != null)
        {
            // GraphFrame is tested first, so a descriptor matching both types is painted as a
            // GraphFrame. A descriptor of neither type draws nothing.
            if (descr instanceof GraphFrame)
            {
                graphDescr = (GraphFrame)descr;
                graphDescr.paintContent(g);
            }
            else if (descr instanceof BaseFrame)
            {
                baseDescr = (BaseFrame)descr;
                baseDescr.paintContent(g);
            }
            
            return;
        }
        
        
        b = this.getBounds();
    
        // Nothing is painted until the dialog has a controller.
        if (gui == null || gui.ctrl == null)
        {
            return;
        }
                

        // A title starting with 'w' gives a white theme and one starting with 'b' a black theme.
        // Anything else gives light gray, with the border colours changing to match.
        if (gui.title.charAt(0) == 'w')
        {
            background = Color.white;
            bound = ColorEntry.lightGray;
            bound2 = Color.gray;
        }
   
        else if (gui.title.startsWith("b"))
        {
            background = Color.black;
            bound = Color.white;
            bound2 = Color.gray;
        }
        else
        {
            background = ColorEntry.lightGray;
            bound = Color.white;
            bound2 = Color.black;
        } 
        
        foreground = this.getForeground();
        
        if ((bmp = gui.findBitmap(model.id)) != null)
        {
            background = MainMvConf.spareWindow.colorAt(bmp.background).getColor();
            foreground = MainMvConf.spareWindow.colorAt(bmp.foreground).getColor();
        }
         
        g.setColor(background);
        
        // The gradient is used only for plain label buttons. Delegated content gets a flat fill
        // underneath it.
        if ((item == null) && (handler == null) && (altHandler == null))
        {
            // First draw primary button background
            MainMvConf.fillGradient((Graphics2D)g, background, 0, 0, b.width, b.height);
        }
        else
        {
            g.fillRect(0,0,b.width,b.height);
        }
        
        if (item != null)
        {
            item.paint(g);
            
            if (marked)
            {
                g.setColor(Color.darkGray);
                // For an image, the focus-style rectangle is drawn only when the image state is
                // -1.
                if (item.state == -1)
                {
                    g.drawRect(2,2,b.width-4,b.height-4);
                }
            }
            
            return;
        }
        else if (handler != null)
        {
            handler.paint(g);
            return;
        }
        else if (altHandler != null)
        {
            altHandler.paint(g);
            return;
        }
        
        // Otherwise draw button class label text
        
        startX = 0;
        startY = 0;
        
        if ((bmp != null) && (bmp.font != null))
        {
            fontUse = bmp.font;
            // Half the bitmap's font offset lifts the baseline. With height 24, text height 16 and
            // offset 4, startY = 22 - (2 + 4) = 16, instead of 18 with no offset.
            startY = bmp.fontOffset/2;
        }
        else
        {
        	fontUse = FontSettings.getInstance().buttonFont;
        }
        
        g.setFont(fontUse);
        metrics = g.getFontMetrics();
        label = this.getText();
        
        textWidth = metrics.stringWidth(label);
        textHeight = metrics.getHeight();
    
        // Centres the label horizontally. With width 100 and text width 40, startX is 30.
        startX = (b.width-textWidth)/2;
        startY = ((b.height-2) - (startY + (b.height-textHeight)/2));

        if (this.isEnabled())
        {
            g.setColor(foreground);
        }
        else
        {
            g.setColor(Color.gray);
        }
    
        // Finally draw this sucker
        
        g.drawString(label, startX, startY);
        
        if (marked)
        {
            g.setColor(Color.darkGray);
            // Frames the label text itself rather than the whole button.
            g.drawRect(startX-1, startY-textHeight+3, textWidth+1, textHeight-2);
        }
       
        // Raised draws the dark colour along the top and left edges and the light colour along the
        // bottom and right. Otherwise the two are swapped.
        if (raised)
        {
            // Draw button outer bounds
        
            g.setColor(bound2);
            g.fillRect(0, 0, b.width, 1);
            g.fillRect(0, 0, 1, b.height);
            g.setColor(bound);
            g.drawLine(1, b.height-1, b.width-1, b.height-1);
            g.drawLine(b.width-1, 1, b.width-1, b.height-1);
        }
        else
        {
            // Draw button outer bounds
        
            g.setColor(bound);
            g.fillRect(0, 0, b.width, 1);
            g.fillRect(0, 0, 1, b.height);
            g.setColor(bound2);
            g.drawLine(1, b.height-1, b.width-1, b.height-1);
            g.drawLine(b.width-1, 1, b.width-1, b.height-1);
        }
        
    }
}
