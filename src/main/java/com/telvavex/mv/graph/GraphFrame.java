/*
 * Base AWT frame for one graph window of a GraphGroup. The constructor fixes a height-to-width
 * aspect and derives minimum and maximum sizes from the screen. GraphLayout and ResizeListener
 * then use those public fields to keep the content proportional whenever the frame is resized. The
 * frame listens to its own focus, mouse, motion and window events and forwards mouse positions as
 * IntPair values to hooks that, like relayout, do nothing here. showAtTopRight sizes and shows the
 * frame; closing it clears its slot in the group, sends a command with its index and disposes any
 * child value or settings frame.
 */
package com.telvavex.mv.graph;

import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageObserver;

public class GraphFrame extends Frame implements FocusListener, MouseListener, MouseMotionListener, WindowListener, ImageObserver
{
    public GraphFrame( DialogFrame a, GraphGroup b )
    {
        super( "TGraph" );

        this.app = a;
        this.data = b;

        // GraphLayout reads currentWidth, minWidth, aspect and the other public size fields of
        // this frame, so they must hold values before any layout pass; the byte argument is not
        // used by GraphLayout.
        this.setLayout( new GraphLayout( ( byte )0 ) );

        Dimension ss = this.getToolkit().getScreenSize();
        int w = ss.width, h = ss.height;
        double cx;

// 1. aspect ratio

        cx = 0.48;

        this.margin = 1.00 - 0.98;

        // Example: with cx = 0.48 and margin about 0.02, the numerator is 0.48 * (1 + sin(about
        // pi/4) ≈ 1.7071) + 0.04 ≈ 0.8594. The denominator is 2 * 0.50 = 1.0, so the content
        // height is about 0.859 times its width.
        this.aspect = ( cx * ( 1.0 + Math.sin( 0.785398163375 ) ) + 2.0 * this.margin ) / ( 2.0 * ( cx + this.margin ) );

// 2. minimal sizes

        this.minWidth = w/3;
        // The minimum outer width is a third of the screen; removing the left inset gives the
        // content width, and the aspect gives the height. At construction windowId is 0, so these
        // are the frame's platform insets at this moment. Example: a 1920-pixel screen gives
        // minWidth 640, and with zero insets innerMinHeight is (int)(640 * 0.8594) = 550.
        this.innerMinWidth = this.minWidth - this.getInsets().left;
        this.innerMinHeight = ( int )( this.innerMinWidth * this.aspect );
        this.minHeight = this.innerMinHeight + this.getInsets().top;

// 3. maximal sizes

        this.maxHeight = h;
        // The maximum is bound by the screen height, and the width is that height divided by the
        // aspect. For example, 1080 / 0.8594 ≈ 1256 with zero insets, so a maximal frame keeps the
        // same proportion.
        this.innerMaxHeight = this.maxHeight - this.getInsets().top;
        this.innerMaxWidth = ( int )( ( double )this.innerMaxHeight / this.aspect );
        this.maxWidth = this.innerMaxWidth + this.getInsets().left;
        w = this.maxWidth;

// 4. enable events for sink

        this.addFocusListener( this );
        this.addMouseListener( this );
        this.addMouseMotionListener( this );
        this.addWindowListener( this );

// 5. frame background

        this.setBackground( com.telvavex.mv.gui.ColorEntry.lightGray );
        // On each resize the listener repaints, re-runs GraphLayout and makes the frame visible.
        this.addComponentListener( new ResizeListener( this ) );
    }

    /**
     * Sizes the content to half the screen width, with the height taken from the aspect. It places
     * the frame at the top of the screen, with its left edge that half-width from the right edge.
     */
    public final void showAtTopRight()
    {
        Dimension ss = this.getToolkit().getScreenSize();
        int w = ss.width;

        this.currentWidth = w / 2;
        this.currentHeight = ( int )( ( double )this.currentWidth * this.aspect );

        this.shownWidth = this.currentWidth;
        this.shownHeight = this.currentHeight;

        // While layoutActive is false, GraphLayout applies shownWidth and shownHeight instead of
        // measuring the frame, so this first layout uses the chosen size. It is switched back on
        // only after show, so later resizes are measured from the real frame.
        this.layoutActive = false;

        this.setLocation( w - this.shownWidth, 0 );
        this.doLayout();

        this.show();

        this.layoutActive = true;   // enable layout updates
    }

    @Override
    public Insets getInsets()
    {
        // windowId 0 keeps the platform insets. Any other value returns frameInsets, which starts
        // as null; GraphLayout skips the layout when the insets are null.
        if( this.windowId == 0 ) return super.getInsets();
        else return this.frameInsets;
    }

    /**
     * Converts a content x coordinate to frame coordinates by adding the left inset; offsetY does
     * the same with the top inset, and the drawing helpers pass every coordinate through both.
     */
    public final int offsetX( int a )
    {
        return this.getInsets().left + a;
    }

    public final int offsetY( int a )
    {
        return this.getInsets().top + a;
    }

    /**
     * Does nothing here; GraphLayout calls it at the end of every layout pass that sets the frame
     * size.
     */
    public void relayout()
    {
    }


    /**
     * Receives the press position from mousePressed in frame coordinates, with the insets
     * included; empty here.
     */
    public void onMouseDown( IntPair a )
    {
    }

    public void onMouseUp( IntPair a )
    {
    }

    public void onMouseMove( IntPair a )
    {
    }

    public void paintContent( Graphics g )
    {
    }


// MouseMotionListener

    @Override
    public void mouseDragged( MouseEvent e )
    {
    }

    @Override
    public void mouseMoved( MouseEvent e )
    {
        // Each move restores the default cursor before the hook runs, so a hook may set its own
        // cursor for the current position.
        this.setCursor( MainMvConf.defaultCursor );
        this.onMouseMove( new IntPair( e.getX(), e.getY() ) );
    }

    public DialogFrame app;

    public GraphGroup data;

// other members

    public int           shownWidth;
    public int           shownHeight;

    public FormDialog valueFrame = null;
    public BaseFrame settingsFrame = null;

    /**
     * Slot of this window in the group's dialog arrays. It is also the value sent with the close
     * command and the line marked active on focus.
     */
    public int         windowIndex;
    public int         currentWidth;
    public int         currentHeight;

    /**
     * When false, GraphLayout sizes the frame from shownWidth and shownHeight instead of its
     * actual size.
     */
    public boolean layoutActive;

    private double margin;
    public double  aspect;

    private int innerMinWidth;
    int innerMinHeight;

    public int     minWidth;
    public int     minHeight;

    private int innerMaxWidth;
    private int innerMaxHeight;
    public int maxWidth;
    public int maxHeight;

    public int         tickSize;
    public int         spareInt2;
    public int         spareInt3;

    public String pathOne;
    public String pathTwo;
    public String title;
    public String name;

    public String                 kind;
    public int               windowId;
    public int               mode;                         // 0 normal device GUI widget framee mode; otherwise - slave other primary frame label

    public Component canvas = null;
    public Component content = null;

    public Insets frameInsets = null;

    public int maxSpan;

    // size of the plot inside the insets, set by relayout
    public int width;
    public int height;

// ... pixel-to value conversion parameters

    double rangeTop;
    double rangeBottom;
    double criticalLimit;
    int percentMode;
    int actualMode;
    int relativeMode;
    int autoExpand;
    int autoRange;
    int showBaseline;
    int scrollX;
    int scrollY;

    double     savedBottom;
    double     savedTop;
    double     perSecBottom;
    double     perSecTop;

    int       pollInterval;

    double dataMin, dataMax;

    boolean rangeInit;


// FocusListener

    @Override
    public void focusGained( FocusEvent e )
    {
        // A window of kind "TSP" leaves the group's active line unchanged; any other kind makes
        // this window's index the active one.
        if( !this.kind.equals( "TSP" ) ) this.data.activeLine = this.windowIndex;
    }

    @Override
    public void focusLost( FocusEvent e )
    {
    }


// MouseListener

    @Override
    public void mousePressed( MouseEvent e )
    {
        this.onMouseDown( new IntPair( e.getX(), e.getY() ) );
    }

    @Override
    public void mouseReleased( MouseEvent e )
    {
        this.onMouseUp( new IntPair( e.getX(), e.getY() ) );
    }

    @Override
    public void mouseEntered( MouseEvent e )
    {
    }

    @Override
    public void mouseExited( MouseEvent e )
    {
    }

    @Override
    public void mouseClicked( MouseEvent e )
    {
    }

// WindowListener

    @Override
    public void windowClosing( WindowEvent e )
    {
        // The command code stays 0 when the frame is none of the three subclasses tested below. A
        // matching subclass clears its slot in the group's dialog array before the command is
        // sent.
        int h = 0;

        if( this instanceof SpdmGauge )
        {
            h = 32766;
            this.data.speedDialogs[ this.windowIndex ] = null;
        }
        else if( this instanceof LineGraph )
        {
            h = 32767;
            this.data.lineDialogs[ this.windowIndex ] = null;
        }
        else if( this instanceof BarGraphFrame )
        {
            h = 32765;
            this.data.barDialogs[ this.windowIndex ] = null;
        }

         // The command carries the type code and this window's index; hide and dispose follow, and
         // dispose also closes any child value or settings frame.
         this.app.ctrl.view.sendCommand( h, this.windowIndex );

         this.hide();
         this.dispose();
    }

    @Override
    public void windowActivated( WindowEvent e )
    {
    }

    @Override
    public void windowClosed( WindowEvent e )
    {
    }

    @Override
    public void windowDeactivated( WindowEvent e )
    {
    }

    @Override
    public void windowDeiconified( WindowEvent e )
    {
    }

    @Override
    public void windowIconified( WindowEvent e )
    {
    }

    @Override
    public void windowOpened( WindowEvent e )
    {
    }

// helpers

    public final void drawBevel( Graphics g, Rectangle r )
    {
        // The bevel is drawn one pixel outside r, dark on the left and top and white on the right
        // and bottom. Example: r = (10, 10, 20, 5) gives r0 = (9, 9, 22, 7). The dark lines run
        // along x = 9 and y = 9 and the white ones along x = 31 and y = 16, all shifted by the
        // insets.
        Rectangle r0 = new Rectangle( r.x, r.y, r.width, r.height );

        r0.setBounds( r.x - 1, r.y - 1, r.width + 2, r.height + 2 );

        g.setColor( Color.darkGray );

        g.drawLine( this.offsetX( r0.x ), this.offsetY( r0.y + r0.height - 1 ), this.offsetX( r0.x ), this.offsetY( r0.y ) );
        g.drawLine( this.offsetX( r0.x ), this.offsetY( r0.y ), this.offsetX( r0.x + r0.width ), this.offsetY( r0.y ) );

        g.setColor( Color.white );

        g.drawLine( this.offsetX( r0.x + r0.width ), this.offsetY( r0.y ), this.offsetX( r0.x + r0.width ), this.offsetY( r0.y + r0.height ) );
        g.drawLine( this.offsetX( r0.x + r0.width ), this.offsetY( r0.y + r0.height ), this.offsetX( r0.x - 1 ), this.offsetY( r0.y + r0.height ) );
    }


    public final void drawAlignedText( Graphics g, Rectangle bb, String s, int alignment )
    {
        // The font's point size stands in for the text height, and the baseline is drawn at y0
        // plus that height.
        double width = g.getFontMetrics().stringWidth( s );
        double height = ( double )g.getFontMetrics().getFont().getSize();
        double x0 = 0, y0 = 0;
        double remainX = bb.width - width;
        double remainY = bb.height - height;

        // Alignment -1 places the text at the box's top-left, 0 centres it both ways and 1
        // right-aligns it at the top; any other value leaves x0 and y0 at 0. Example: box (0, 0,
        // 100, 20), a 40-pixel string and a 12-point font centre at x0 = 30, y0 = 4, with the
        // baseline at 16 before insets.
        switch( alignment )
        {
        case -1:    // left
            x0 = bb.x;
            y0 = bb.y;
            break;

        case 0:     // centered
            x0 = bb.x + remainX / 2;
            y0 = bb.y + remainY / 2;
            break;

        case 1:     // right
            x0 = bb.x + remainX;
            y0 = bb.y;
            break;
        }

        g.drawString( s, this.offsetX( ( int )x0 ), this.offsetY( ( int )( y0 + height ) ) );
    }


    static public final double truncateToMillis( double a )
    {
        long w1;

        // The cast drops the fraction toward zero: 1.23456 becomes 1234 and then 1.234, and
        // -1.2349 becomes -1.234. Products beyond the long range saturate at Long.MIN_VALUE or
        // Long.MAX_VALUE.
        w1 = ( long )( a * 1.00E3 );

        return( double )w1 / 1.00E3;
    }


// java.awt.Window

    @Override
    public synchronized void dispose()
    {
       // Child frames are hidden and disposed before this frame; their references are not cleared
       // here.
       if( this.valueFrame != null )
       {
           this.valueFrame.hide();
           this.valueFrame.dispose();
       }

       if( this.settingsFrame != null )
       {
           this.settingsFrame.hide();
           this.settingsFrame.dispose();
       }

       super.dispose();
    }


// java.awt.image.ImageObserver

    @Override
    public boolean imageUpdate( Image img, int a, int b, int c, int d, int e )
    {
        // Each image update repaints the canvas when one is set; returning true tells AWT to keep
        // sending updates for the image.
        if( this.canvas != null ) this.canvas.repaint();

        return true;
    }
}
