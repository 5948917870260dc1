/*
 * Keeps a GraphFrame in step with user resizing: on each resize event it repaints the frame, runs
 * its layout, which snaps the size to the aspect and limits, and makes it visible.
 */
package com.telvavex.mv.graph;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ResizeListener extends ComponentAdapter
{
    ResizeListener( GraphFrame a )
    {
        this.owner = a;
    }

    @Override
    public final void componentResized( ComponentEvent e )
    {
        this.owner.repaint();
        this.owner.doLayout();
        this.owner.setVisible( true );
    }

// private members

    private GraphFrame owner;
}
