/*
 * Builds the settings form of a BarGraphFrame and shows it centred. The constructor creates
 * labels, text fields for minimum, maximum and poll interval, an automatic-range checkbox, OK and
 * Cancel buttons and three grouped mode buttons, all prefilled from the frame. validateInput reads
 * the fields back into the frame, orders the ranges, sends a command when the poll interval
 * changes and resets the scroll position. dispose clears the frame's toggle 2 and repaints that
 * button. Every method casts the owner to BarGraphFrame.
 */
package com.telvavex.mv.graph;

import com.telvavex.mv.gui.ControlKind;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Label;
import java.awt.TextField;

public final class SettingsWindow extends FormDialog
{
    public SettingsWindow( String a, GraphFrame b )
    {
        super( a, b );
        int i;
        TextField tf;
        Checkbox cb;
        CheckboxGroup g;
        BarGraphFrame bargf;

        // The second GroupItem argument is the id that readDouble, readInt and isChecked look up
        // later; labels use -1.
        controls[ 0 ] = new GroupItem( ControlKind.STATIC, -1, 4, 9, 80, 11, "Poll Interval(sec)", 0 );

        controls[ 1 ] = new GroupItem( ControlKind.STATIC, -1, 57, 28, 27, 10, "Y", 0 );
        controls[ 2 ] = new GroupItem( ControlKind.STATIC, -1, 4, 40, 26, 10, "Min", 0 );
        controls[ 3 ] = new GroupItem( ControlKind.STATIC, -1, 4, 60, 26, 10, "Max", 0 );
        controls[ 4 ] = new GroupItem( ControlKind.STATIC, -1, 36, 81, 105, 10, "Automatic change of ranges", 0 );
        controls[ 5 ] = new GroupItem( ControlKind.STATIC, -1, 4, 113, 105, 10, "Show in the graph:", 0 );

        // Components are added in the same order as the controls array, so component i matches
        // controls[i]. isChecked depends on this, because it passes the index from indexOfControl
        // straight to getComponent.
        for( i = 0; i <= 5; i++ ) this.add( new Label( controls[ i ].label ) );

        controls[ 6 ] = new GroupItem( ControlKind.EDIT, 101, 30, 38, 70, 12, " ", 0 );
        controls[ 7 ] = new GroupItem( ControlKind.EDIT, 103, 30, 58, 70, 12, " ", 0 );
        controls[ 8 ] = new GroupItem( ControlKind.EDIT, 100, 87, 7, 88, 12, " ", 0 );

        bargf = ( BarGraphFrame )this.owner;

        for( i = 6; i <= 8; i++ )
        {
            tf = new TextField();
            this.add( tf );
            tf.setEditable( true );

            // In relative mode the min and max fields show the per-second bounds, otherwise the
            // plain range. The long cast truncates them to whole numbers, so a rangeBottom of 12.7
            // shows as 12.
            if( bargf.relativeMode == 0 )
            {
                if( controls[ i ].sequence == 101 ) tf.setText( "" + ( long )bargf.rangeBottom );
                else

                if( controls[ i ].sequence == 103 ) tf.setText( "" + ( long )bargf.rangeTop );
            }
            else
            {
                if( controls[ i ].sequence == 101 ) tf.setText( "" + ( long )bargf.perSecBottom );
                else

                if( controls[ i ].sequence == 103 ) tf.setText( "" + ( long )bargf.perSecTop );
            }

            // The poll field shows the group's scratch value, which validateInput updates when a
            // new interval is accepted.
            if( controls[ i ].sequence == 100 ) tf.setText( "" + bargf.data.scratch );
        }

        controls[ 9 ] = new GroupItem( ControlKind.CHECKBOX, 105, 30, 92, 20, 10, " ", 0 );

        cb = new Checkbox( controls[ 9 ].label );
        this.add( cb );

        if( bargf.autoRange != 0 ) cb.setState( true );
        else cb.setState( false );

        controls[ 10 ] = new GroupItem( ControlKind.BUTTON, 1, 40, 172, 40, 16, "OK", 0 );
        controls[ 11 ] = new GroupItem( ControlKind.BUTTON, 2, 123, 172, 40, 16, "Cancel", 0 );

        for( i = 10; i <= 11; i++ )
        {
            Button b0 = new Button( controls[ i ].label );

            b0.addActionListener( this );
            this.add( b0 );
        }

        controls[ 12 ] = new GroupItem( ControlKind.RADIOBUTTON, 707, 15, 125, 130, 10, "Actual value", 0 );
        controls[ 13 ] = new GroupItem( ControlKind.RADIOBUTTON, 708, 15, 137, 130, 10, "Relative to X (e.g:packets/sec)", 0 );
        controls[ 14 ] = new GroupItem( ControlKind.RADIOBUTTON, 709, 15, 149, 130, 10, "Value in percents (%)", 0 );

        // The three mode buttons share one CheckboxGroup, so checking one clears the others; each
        // starts checked when its mode flag in the frame is nonzero.
        g = new CheckboxGroup();

        for( i = 12; i <= 14; i++ )
        {
            cb = new Checkbox( controls[ i ].label );
            cb.setCheckboxGroup( g );
            this.add( cb );

            if( controls[ i ].sequence == 707 )
            {
                if( bargf.actualMode != 0 ) cb.setState( true );
                else cb.setState( false );
            }
            else

                if( controls[ i ].sequence == 708 )
            {
                if( bargf.relativeMode != 0 ) cb.setState( true );
                else cb.setState( false );
            }

            if( controls[ i ].sequence == 709 )
            {
                if( bargf.percentMode != 0 ) cb.setState( true );
                else cb.setState( false );
            }
        }

        // Fifteen controls were created, indices 0 to 14.
        this.controlCount = 15;

        this.dialogWidth = 278;
        this.dialogHeight = 290;

        // Called last, so the form appears with its final dialog size and control count.
        this.showCentered();
    }

    @Override
    public final synchronized void dispose()
    {
        // Closing the form resets the frame's toggle 2, drops its valueFrame reference and
        // repaints only that button's area of the canvas.
        if( this.owner != null )
        {
            BarGraphFrame w = ( BarGraphFrame )this.owner;

            w.toggles[ 2 ] = 0;

            w.valueFrame = null;

            w.canvas.repaint( w.buttonBounds[ 2 ].x, w.buttonBounds[ 2 ].y, w.buttonBounds[ 2 ].width, w.buttonBounds[ 2 ].height );
        }

        super.dispose();
    }

    @Override
    public final boolean validateInput()
    {
        double d[] = new double[1];
        int k[] = new int[1];
        BarGraphFrame bf = ( BarGraphFrame )this.owner;
        double m;

        // Each read stores its value in the frame before the next check, so when a later field is
        // rejected the earlier ones stay changed. A poll interval under 5 seconds is refused with
        // a message.
        if( !this.readDouble( 101, d, "Error in min" ) ) return false;
        bf.rangeBottom = d[ 0 ];

        if( !this.readDouble( 103, d, "Error in max" ) ) return false;
        bf.rangeTop = d[ 0 ];

        if( !this.readInt( 100, k, "Error in polling interval" ) ) return false;

        if( k[ 0 ] < 5 )
        {
            MainMvConf.showMessage( "Polling interval should be not less than 5 sec!" );

            return false;
        }

        bf.pollInterval = k[ 0 ];

        // Command 32764 is sent only when the interval differs from the group's stored value.
        // scratch is updated first, so pressing OK again with the same value sends nothing.
        if( bf.data.scratch != bf.pollInterval )
        {
            bf.data.scratch = bf.pollInterval;

            bf.app.ctrl.view.sendCommand( 32764, bf.pollInterval );
        }

        // Each flag becomes 1 or 0 from its control; isChecked yields 0 when an id is not found.
        bf.actualMode = isChecked( 707 );
        bf.relativeMode = isChecked( 708 );
        bf.percentMode = isChecked( 709 );
        bf.autoRange = isChecked( 105 );

        // The vertical bounds are swapped so that bottom is not above top; for example, min 90 and
        // max 10 become 10 and 90. rangeMin and rangeMax are ordered in the same way.
        if( bf.rangeBottom > bf.rangeTop )
        {
            m = bf.rangeBottom;
            bf.rangeBottom = bf.rangeTop;
            bf.rangeTop = m;
        }

        if( bf.rangeMin > bf.rangeMax )
        {
            m = bf.rangeMin;
            bf.rangeMin = bf.rangeMax;
            bf.rangeMax = m;
        }

        // On a time axis, where the option string starts with 't', the horizontal range keeps its
        // span but restarts at the group's oldest time. Example: min 100, max 160 and oldestTime
        // 500 become 500 to 560.
        if( bf.optionString.charAt( 0 ) == 't' )
        {
            m = bf.rangeMax - bf.rangeMin;
            bf.rangeMin = bf.data.oldestTime;
            bf.rangeMax = bf.rangeMin + m;
        }

        // In relative mode the entered bounds become the per-second bounds and the plain range
        // returns to its saved values; otherwise the entered bounds are saved. Example: entering 0
        // to 50 with saved 0 to 1000 gives perSec 0 to 50 and range 0 to 1000.
        if( bf.relativeMode != 0 )
        {
            bf.perSecBottom = bf.rangeBottom;
            bf.perSecTop = bf.rangeTop;
            bf.rangeBottom = bf.savedBottom;
            bf.rangeTop = bf.savedTop;
        }
        else
        {
            bf.savedBottom = bf.rangeBottom;
            bf.savedTop = bf.rangeTop;
        }

        // Scroll positions return to 0 after any accepted change.
        bf.scrollX = 0;
        bf.scrollY = 0;
        bf.refreshFlag = 1;

        return true;
    }

    private int isChecked( int id )
    {
        int i;
        Checkbox cb;

        // Returns 0 when the id is unknown or no component is found, 1 for a checked box and 0 for
        // an unchecked one.
        if( ( i = this.indexOfControl( id ) ) == -1 ) return 0;

        if( ( cb = ( Checkbox )this.getComponent( i ) ) == null ) return 0;

        if( cb.getState() ) return 1;
        else return 0;
    }
}
