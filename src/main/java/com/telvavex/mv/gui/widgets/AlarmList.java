/*
 * Holds the string rows of one alarm list together with a selected index, and formats rows into
 * padded columns. Every accessor treats an index of -1 as "use the current selection" and ignores
 * indices outside the vector. The column widths and count set how formatRow pads tab-separated
 * fields, and measureWidth gives pixel widths in the monospaced font for sizing them.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.kernel.FontSettings;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.util.AddressUtils;

import java.awt.FontMetrics;
import java.util.Vector;

public final class AlarmList
{
    public int index;
    
    Vector items;
    /**
     * -1 means no selection. insertAlarm, getAlarm, removeAlarm and setAlarm resolve -1 to this
     * value.
     */
    public int selectedIndex; 
    int columnCount;
    /**
     * Fixed at 20 entries, so formatRow is only valid while columnCount is at most 20.
     */
    int columnOffsets[] = new int[20];
    int columnWidths[] = new int[20];
    int maxLength;;
    
    public AlarmList(DialogFrame _gui, int _index, 
            int _columnCount)
    {
        index = _index;
        columnCount = _columnCount;
        
        items = new Vector<String>(12,10);
        selectedIndex = -1;
    };
    
    
    /**
     * Menu inserts need a selection or an explicit in-range index, and the element is placed
     * before that position. Otherwise, including any out-of-range index, the element is appended
     * at the end.
     */
    final void insertAlarm(String elem, int itemIndex, boolean forMenu)
    {
        if (itemIndex == -1)
        {
            itemIndex = selectedIndex;
        }
        
        if (forMenu && (itemIndex == -1))
        {
            return;
        }
        
        if (forMenu && (itemIndex >= 0) && (itemIndex < items.size()))
        {
            items.insertElementAt(elem, itemIndex);
        }
        else
        {
            items.add(elem);
        }
    }
    
    
    /**
     * Finds the first row whose start matches test, ignoring case. For example, "link" matches
     * "LINK down". Returns -1 when nothing matches or the list is empty.
     */
    final int indexOfPrefix(String test)
    {
        int i;
        String buf;
        
        for (i = 0; i < items.size(); i++)
        {
            buf = (String)items.elementAt(i);
            if ((buf.length() >= test.length()) &&
                    buf.regionMatches(true,0,test,0,test.length()))
            {
                return i;
            }
        }
        
        return -1;
    }
    
    final int getSelectedIndex()
    {
        return selectedIndex;
    }
    
    final boolean getAlarm(int itemIndex, StringBuffer dest)
    {
        String buf;
        
        // dest is emptied first, so a false return always leaves it empty.
        dest.setLength(0);
        
        if (itemIndex == -1)
        {
            itemIndex = selectedIndex;
        }
        
        if (itemIndex == -1)
        {
            return false;
        }
        
        if ((itemIndex >= 0) && (itemIndex < items.size()))
        {
            if ((buf = (String)items.elementAt(itemIndex)) != null)
            {
                dest.append(buf);
            }
            else
            {
                // A null element still counts as found: placeholder text is returned with true.
                dest.append("unknown alarm (lanlist)...");
            }
            
            return true;
        }
        
        return false;
    }
    
    final void removeAlarm(int itemIndex)
    {
        if (itemIndex == -1)
        {
            itemIndex = selectedIndex;
        }
        
        if ((itemIndex >= 0) && (itemIndex < items.size()))
        {
            
            // Later rows shift down by one. The selection is cleared only when the removed row was
            // the selected one.
            items.remove(itemIndex);
            
            if (selectedIndex == itemIndex)
            {
                selectedIndex = -1;
            }
        }
    }
    
    /**
     * Replaces a row in place. Out-of-range indices, and -1 with no selection, change nothing.
     */
    final void setAlarm(String str, int itemIndex)
    {
        String buf;
        
        if (itemIndex == -1)
        {
            itemIndex = selectedIndex;
        }
        
        if ((itemIndex >= 0) && (itemIndex < items.size()))
        {
            buf = new String(str);
            items.setElementAt(buf, itemIndex);
            if (itemIndex == -1)
            {
                selectedIndex = itemIndex;
            }
        }
    }
    
    final int size()
    {
        return items.size();
    }
    
    final void clear()
    {
        // A new vector replaces the old one rather than emptying it, so a caller holding the old
        // vector keeps the old rows.
        items = new Vector<String>(12,10);
        selectedIndex = -1;
    };
    
    private static String spacePadding = "                                                                                                                                                                                                                                                                                                                                                                            ";
    
    
    /**
     * Pads each tab-separated field to its column width plus one space. With width 8 and field
     * "abc", l = 5 and six spaces follow, giving nine characters. Fields at or over their width
     * are appended unpadded. Only the smaller of columnCount and the field count is used.
     */
    final String formatRow(String row)
    {
        int i;
        int j;
        int l;
        String acc;
        String cols[] = AddressUtils.splitFields('\t',row,30);
        
        l = cols.length;
        acc = "";
        j =  columnCount;
        
        if (l < j)
        {
            j = l;
        }
        
        for (i = 0; i < j; i++)
        {
            if ((l = columnWidths[i]-cols[i].length()) > 0)
            {
                acc += cols[i] + spacePadding.substring(0,l+1); 
            }
            else
            {
                acc += cols[i]; 
            }
        }
        
        return acc;
    }
    
    /**
     * Joins the fields split on spaces with no separator between them, so "a b c" becomes "abc".
     */
    static String compact(String row)
    {
        int i;
        String acc;
        String cols[];
        
        cols = AddressUtils.splitFields(' ',row,30);
        
        acc = "";
        
        for (i = 0; i < cols.length; i++)
        {
            acc += cols[i];
        }
        
        return acc;
    }
    
    /**
     * Needs MainMvConf.mainWindow to exist, because the metrics come from that component.
     */
    public static int measureWidth(String test)
    {
    	FontMetrics monoMetrics = MainMvConf.mainWindow.getFontMetrics(
    			FontSettings.getInstance().monoFont);
        return monoMetrics.stringWidth(test);
    }
    
}
