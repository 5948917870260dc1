/*
 * Shows the values at one sample index for each active series of a BarGraphFrame, as a column of
 * labelled boxes. In mode 0 it becomes the frame's content window over the canvas; otherwise it
 * links to an existing component found by the mode id. updateLayout derives row and content
 * heights from the group count. setIndex picks the sample column and repaints, and paintContent
 * draws one block per active series. dispose resets the frame's toggle 1 and repaints that button.
 */
package com.telvavex.mv.graph;

import com.telvavex.mv.gui.widgets.FrameListener;
import com.telvavex.mv.gui.widgets.StyledLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

public final class ValueWindow extends BaseFrame
{
    public ValueWindow( String a, GraphFrame b )
    {
        super( a, b );
        BarGraphFrame c;

        c = ( BarGraphFrame )this.owner;
        this.lineSpacing = c.groupCount;
        // The index starts at the newest sample, maxSpan - 1.
        this.index = c.maxSpan - 1;

        if( c.mode == 0 )
        {
            c.content = this;

            this.setTitle( a );

            Rectangle r = this.owner.canvas.getBounds();

            this.setLocation( r.x, r.y );

            this.show();
        }
        else
        {
            this.fallbackInsets = new Insets( 0, 0, 0, 0 );

            // In a non-zero mode the mode value is the id used to find the host component, which
            // is given a reference back to this window.
            c.content = c.app.ctrl.view.findComponent( c.mode );

// link content with 'this'

            if( c.content instanceof StyledLabel )
                ( ( StyledLabel )c.content ).host = this;
            else

            if( c.content instanceof FrameListener )
                    ( ( FrameListener )c.content ).descr = this;
        }

        this.updateLayout();
    }

    @Override
    public final synchronized void dispose()
    {
        if( this.owner != null )
        {
            BarGraphFrame w = ( BarGraphFrame )this.owner;

            w.toggles[ 1 ] = 0;

            w.settingsFrame = null;

            w.canvas.repaint( w.buttonBounds[ 1 ].x, w.buttonBounds[ 1 ].y, w.buttonBounds[ 1 ].width, w.buttonBounds[ 1 ].height );
        }

        super.dispose();
    }

    @Override
    public final void setIndex( int a )
    {
        BarGraphFrame c;

        c = ( BarGraphFrame )this.owner;
        this.lineSpacing = c.groupCount;

        this.index = a;

        c.content.repaint();
    }

    @Override
    public final void updateLayout()
    {
        BarGraphFrame c;

        c = ( BarGraphFrame )this.owner;
        this.lineSpacing = c.groupCount;

        this.valueWidth = 72;

        if( c.optionString.charAt( 0 ) == 't' )
            this.rowHeight = 13;
        else
            this.rowHeight = 26;

        // Content height grows by rowHeight + 4 per group, less one rowHeight. With 3 groups this
        // is 55 + 17 * 3 - 13 = 93 on a time axis, otherwise 55 + 30 * 3 - 26 = 119.
        this.contentHeight = 55 + ( this.rowHeight + 4 ) * this.lineSpacing - this.rowHeight;

        if( this.owner.mode == 0 )
            this.doLayout();

        // Every layout update jumps back to the newest sample and repaints.
        setIndex( this.owner.maxSpan-1 );
    }

    @Override
    public final void paint( Graphics g )
    {
        paintContent( g );
    }

    @Override
    public final void paintContent( Graphics g )
    {
        BarGraphFrame b = ( BarGraphFrame )this.owner;
        Object t = null;
        String x = "AAA", y = null;
        int i;
        Rectangle a0 = new Rectangle( 0,0,0,0 );
        int ho = offsetY(10), h = this.rowHeight, liness=0, v=0, w;
        Dimension d;
        int leading;
        Color colors[];
        Color color2=new Color(0,128,0);

        // Nine base colours repeat to fill 48 entries, so entry i equals entry i mod 9; for
        // example, entry 10 is blue.
        colors=new Color[48];
        colors[0]=Color.red;
        colors[1]=Color.blue;
        colors[2]=Color.darkGray;
        colors[3]=Color.white;
        colors[4]=Color.green;
        colors[5]=Color.yellow;
        colors[6]=color2;
        colors[7]=Color.magenta;
        colors[8]=Color.cyan;
        for ( i = 9; i < 48; i++) colors[i]=colors[i-9];


        d = owner.content.getSize();

        d.width = d.width - getInsets().left - getInsets().right;
        d.height = d.height - getInsets().top - getInsets().bottom;

        g.setColor( com.telvavex.mv.gui.ColorEntry.lightGray );

        g.fillRect( offsetX( 0 ),offsetY( 0 ),d.width,d.height );

        g.setFont( font );
        // The value column starts 35 pixels right of the content's centre and has the fixed width
        // valueWidth.
        a0.x = offsetX( d.width/2 + 35 );

        v = this.valueWidth;
        leading = g.getFontMetrics( font ).getHeight();

        a0.width = v;

        for( liness = 0, i = 0; i < 48; i++ )
            if( b.seriesActive[ i ] != 0 )
            {
                // On a time axis only the first active series builds the header, from the three
                // parts splitTime returns for its column 1 value at the index. The parts are
                // printed last first, and a negative index uses 0.
                if( b.optionString.charAt( 0 ) == 't' )                // time
                {
                    if( liness == 0 )
                    {
                        int[] g1;
                        long u=0;

                        if( this.index >= 0 ) u = ( long )b.samples[i][index][1];

                        g1 = b.data.splitTime( u );

                        if( b.relativeMode != 0 ) x="t="+g1[2]+":"+g1[1]+":"+g1[0]+" /per sec";
                        else x="t="+g1[2]+":"+g1[1]+":"+g1[0];

                    }
                }

                else {
                    // Without a time axis the label is the column 1 value at the index, or 0 when
                    // the index is negative.
                    double d1=0;
                    if( this.index >= 0 ) d1 = b.samples[i][index][1];
                    x=b.formatValue(d1);
                }

                // Relative mode shows the change in column 0 divided by the change in column 1
                // since the previous sample; for example, (1600 - 1000) / (20 - 10) = 60. Until
                // the index exceeds 1 it shows a waiting text. Absolute mode shows column 0 as is,
                // or "???" for a negative index.
                if( b.relativeMode != 0 )
                    if( this.index > 1 )
                    {
                    double d1 = ((b.samples[i][index][0]-b.samples[i][index-1][0]) /(b.samples[i][index][1]-b.samples[i][index-1][1]));
                    y = b.formatValue(d1);
                }
                    else y ="waiting...";

                else // absolute mode 
                    if( this.index >= 0) {
                        y = b.formatValue(b.samples[i][index][0]);
                    }
                else y = "???";

// draw block for values

                a0.y = ho + 4 ;
                a0.height = h;

                // Each block starts 4 pixels below the previous one's bottom, so blocks are
                // rowHeight + 4 apart; the first starts 14 pixels below the top inset.
                ho = a0.y + a0.height;

                drawBorder( g, new Rectangle( a0.x - 1 - getInsets().left, a0.y + 2 - getInsets().top, a0.width, a0.height ) );

// draw text and value

                w = a0.y;

                if( b.optionString.charAt( 0 ) == 't' )                // time
                {
                    if( liness == 0 )
                    {
                        g.setColor( Color.black );
                        // liness stays 1 for the rest of the pass, so the time header is drawn
                        // only once, at the top-left.
                        liness = 1;

                        g.drawString( x, offsetX( 2 ), offsetY( 2 ) + leading );
                    }
                }
                else {
                    // Without a time axis each block holds two lines: the column 1 label, then the
                    // value one leading lower.
                    g.setColor( Color.black );
                    g.drawString( x, a0.x, w + leading );
                    w += leading + 1;
                }

                g.setColor( Color.black );
                g.drawString( y, a0.x + 1, w + leading );

                x = b.labels[ i ];

                // When seriesActive is -1 the series name takes its colour from seriesColor;
                // otherwise seriesActive - 1 is the palette index.
                if( b.seriesActive[i]==-1)  g.setColor( colors[b.seriesColor[i]] );
                else g.setColor( colors[b.seriesActive[i]-1] );
                g.drawString( x, offsetX( 2 ), w + leading );
            }

    }
}
