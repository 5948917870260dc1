/*
 * Positions each child of a FormDialog from grid units in its controls array, and sizes the dialog
 * to dialogWidth and dialogHeight plus the border insets, which is also its preferred and minimum
 * size. Child i takes its bounds from controls[i], so the two must stay in the same order, and
 * controls must have at least as many entries as there are children.
 */
package com.telvavex.mv.graph;

import com.telvavex.mv.gui.ControlKind;
import com.telvavex.mv.kernel.FontSettings;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.OsType;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

public final class ComponentLayout implements java.awt.LayoutManager
{
    int cellHeight;
    int cellWidth;

    public final void addLayoutComponent(String name, Component comp)
    {
    }
    public final void removeLayoutComponent(Component comp)
    {
    }
    public final Dimension preferredLayoutSize(Container parent)
    {
        FormDialog form = (FormDialog)parent;
        Insets insets = form.getInsets();
        return new Dimension(
            form.dialogWidth + insets.left + insets.right,
            form.dialogHeight + insets.top + insets.bottom);
    }
    public final Dimension minimumLayoutSize(Container parent)
    {
        FormDialog form = (FormDialog)parent;
        Insets insets = form.getInsets();
        return new Dimension(
            form.dialogWidth + insets.left + insets.right,
            form.dialogHeight + insets.top + insets.bottom);
    }
    public final void layoutContainer(Container parent)
    {
        FormDialog form = (FormDialog)parent;
        // A null parent passes the cast, so this check is where the method stops for it.
        if ( null == form )
            return;

        Insets insets = form.getInsets();
        if ( null == insets )
            return;

        if ( null == form.controls )
            return;

        form.setSize(form.dialogWidth + insets.left + insets.right, form.dialogHeight + insets.top + insets.bottom);

        for ( int i=0; i<form.getComponentCount(); i++ )
        {
            Component comp = form.getComponent(i);

            // Off Windows an edit field gets 10 extra pixels, while a combo box on any platform
            // drops the grid height and takes two font lines.
            int H = this.toPixelY(form.controls[i].channelIndex);

            // combo heigth is 2 lines
            if ( MainMvConf.platform != OsType.Windows
              && form.controls[i].owner == ControlKind.EDIT )
            {
                H = H + 10;
            }
            else if ( form.controls[i].owner == ControlKind.COMBO )
            {
                H = 2 * FontSettings.getInstance().fontSize;
            }

            comp.setBounds(
                this.toPixelX(form.controls[i].minValue) + insets.left,
                this.toPixelY(form.controls[i].maxValue) + insets.top,
                this.toPixelX(form.controls[i].sampleCount),
                H);
        }
    }

    private int toPixelX(int X)
    {
        // Horizontal units are quarters of cellWidth, truncated: cellWidth 6 and X = 7 give 42 / 4
        // = 10 pixels.
        return (X * this.cellWidth) / 4;
    }
    private int toPixelY(int Y)
    {
        // Vertical units are eighths of cellHeight.
        return (Y * this.cellHeight) / 8;
    }
}
