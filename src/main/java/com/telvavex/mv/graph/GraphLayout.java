/*
 * Lays out a GraphFrame by sizing the frame itself rather than placing children, so the add and
 * remove hooks are empty. The preferred and minimum sizes are the frame's current and minimum
 * content sizes plus insets. layoutContainer snaps a user resize to the frame's aspect, clamps it
 * between the minimum and maximum, sets the frame size and calls relayout. Every container passed
 * in is cast to GraphFrame.
 */
package com.telvavex.mv.graph;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

final class GraphLayout implements LayoutManager
{
    private GraphLayout()
    {
    }

    GraphLayout( byte a )
    {
        this();
    }

    // LayoutManager

    @Override
    public final void addLayoutComponent( String a, Component b )
    {
    }

    @Override
    public final void removeLayoutComponent( Component a )
    {
    }

    @Override
    public final Dimension preferredLayoutSize( Container a )
    {
        GraphFrame g = ( GraphFrame )a;
        Insets i = g.getInsets();

        return new Dimension( g.currentWidth + i.left + i.right, g.currentHeight + i.top + i.bottom );
    }

    @Override
    public final Dimension minimumLayoutSize( Container a )
    {
        GraphFrame g = ( GraphFrame )a;
        Insets i = g.getInsets();

        return new Dimension( g.minWidth + i.left + i.right, g.minHeight + i.top + i.bottom );
    }

    @Override
    public final void layoutContainer( Container a )
    {
        GraphFrame f;
        Insets i;
        int h;
        int w;

        if( ( f = ( GraphFrame )a ) == null ) return;

        if( ( i = f.getInsets() ) == null ) return;

        // Until showAtTopRight re-enables layout, the stored shown size is applied as is, with no
        // aspect or limit checks.
        if( !f.layoutActive )
        {
            w = f.shownWidth; h = f.shownHeight;
        }
        else
        {
            Dimension d = ( f.getSize() ); w = d.width; h = d.height;
            w -= i.left + i.right; h -= i.top + i.bottom;

            // When the content already matches the stored size, nothing is set. This ends the
            // cycle in which setSize fires a resize, ResizeListener calls doLayout again, and the
            // new size now equals currentWidth and currentHeight.
            if( w != f.currentWidth || h != f.currentHeight )
            {
// check width-height

                f.currentWidth = w;

                // The larger side becomes the width and the height is always recomputed from the
                // aspect. Example: 600 x 800 content becomes width 800 and height (int)(800 *
                // 0.8594) = 687.
                if( h > w ) f.currentWidth = h;

                f.currentHeight = ( int )( ( double )f.currentWidth * f.aspect );

// check minimal widths

                if( f.currentWidth < f.minWidth || f.currentHeight < f.minHeight )
                {
                    // A frame too small in either direction gets both minimum sizes at once; the
                    // maximum check below resets both sides in the same way.
                    f.currentWidth = f.minWidth;
                    f.currentHeight = f.minHeight;
                }

// check maximal widths

                if( f.currentWidth > f.maxWidth || f.currentHeight > f.maxHeight )
                {
                    f.currentWidth = f.maxWidth;
                    f.currentHeight = f.maxHeight;
                }

                w = f.currentWidth;
                h = f.currentHeight;
            }
            else return;
        }

// control widths

        f.setSize( w + i.left + i.right, h + i.top + i.bottom );

// relayout

        f.relayout();
    }
}
