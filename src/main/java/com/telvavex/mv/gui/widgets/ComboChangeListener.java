/*
 * Reacts to selection actions from a SelectComboBox. It remembers the last selected item, and
 * sends event 1 for the combo's id to the controller, but only when the combo is marked dirty and
 * the action event carries modifier flags.
 */
package com.telvavex.mv.gui.widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ComboChangeListener implements ActionListener
{
    private Object lastSelected;

    public final void actionPerformed(ActionEvent e)
    {
        Object newSelected;
        SelectComboBox combo;
        
        // The event source must be a SelectComboBox, because the cast is unchecked.
        combo = (SelectComboBox)e.getSource();

        newSelected = combo.getSelectedItem();
        
        if (newSelected.equals(lastSelected))
        {
        }
        
        lastSelected = newSelected;
        
        if (combo.dirty)
        {
            // An event with no modifier flags, such as one with value 0, sends nothing.
            if (e.getModifiers() != 0)
            {
                combo.listener.ctrl.dispatchEvent(combo.config.id, 1, 0);
            }
        }
        
    }    
}
