/*
 * Renders one alarm row of a list, picking its colours and drawing the text itself. The list calls
 * getListCellRendererComponent first, which stores the row text, the selection flag and the owning
 * ListScrollPane; paint then reads these back. Colours come from the widget's bitmap entry, then
 * the selection, then, in visible mode, keywords in the row text. The row is drawn either as a
 * single string or as tab-separated fields placed at the owner's column offsets.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.gui.ColorEntry;
import com.telvavex.mv.gui.ControlCommands;
import com.telvavex.mv.kernel.FontSettings;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.util.AddressUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public final class AlarmCellRenderer extends JLabel implements ListCellRenderer
{
    private boolean selected = false;
    /**
     * Reset on every render call from the owner field of the ListWidget passed in; paint
     * dereferences it without a null check, so paint is only valid after
     * getListCellRendererComponent has run.
     */
    private ListScrollPane rowModel = null;
    
    public AlarmCellRenderer()
    {
        super();
    }
    
    /**
     * The list must be a ListWidget, because the cast is unchecked. Only the text, the selection
     * flag and the owner are kept; the focus flag and the index are ignored.
     */
    public final Component getListCellRendererComponent(JList list, Object value, 
                int index, boolean isSelected, boolean cellHasFocus)
    {
        this.setText(value.toString());
        selected = isSelected;
        
        this.rowModel = ((ListWidget)list).owner;
        
        return this;
    }
    
    public final void paint(Graphics g)
    {
        String text[] = new String[1];
        String texts[];
        
        Rectangle b;
        int i;
        int arg;
        
        text[0] = this.getText();
        
        b = this.getBounds();
        
        Color bg = rowModel.list.getBackground();
        Color fg = Color.black;
        
        ControlCommands bmp;
        
        
        // A bitmap entry for the widget id replaces the list background and the default black
        // foreground with palette colours looked up by index.
        if ((bmp = rowModel.listener.findBitmap(rowModel.config.id)) != null)
        {
            bg = MainMvConf.spareWindow.colorAt(bmp.background).getColor();
            fg = MainMvConf.spareWindow.colorAt(bmp.foreground).getColor();
        }
        
        // Selection overrides bitmap colours. In visible mode the white foreground is later
        // replaced by the severity colour, if one matches.
        if (this.selected)
        {
            bg = Color.blue;
            fg = Color.white;
        }
        
        if (rowModel.config.visible)
        {
          fg = Color.white;
          
          // Rows containing ":IN-REACH" first have their severity label masked, and are then
          // coloured from the remaining text.
          if (text[0].indexOf(":IN-REACH") != -1)
          {
              String alarmTexts[] = {":CRITICAL:",": WARNING:",":    INFO:",":   NORMAL:",": UNKNOWN:",":   MAJOR:"}; 
              String alarmXTexts[]= {":CRITICAL  :",":WARNING   :",":INFO      :",":NORMAL     :",":UNKNOWN   :",":MAJOR     :"}; 
              // Labels are tried in array order, the padded form before the wide form for each
              // severity. Only the first hit is masked. For example, ":CRITICAL:" found at index 5
              // has characters 5 to 14 replaced by ":XXXXXXXX:".
              i = 0;
          
              while (i < 6)
              {
                  if ((arg = text[0].indexOf(alarmTexts[i])) != -1)
                  {
                      text[0] = text[0].substring(0,arg) + ":XXXXXXXX:" + text[0].substring(arg+10);
                      break;
                  }
                  else if ((arg = text[0].indexOf(alarmXTexts[i])) != -1)
                  {
                      text[0] = text[0].substring(0,arg) + ":XXXXXXXXXX:" + text[0].substring(arg+12);
                      break;
                  }
                  
                  i++;
              }
              
              // The first match wins, so a row naming both a critical and a cleared state turns
              // red. "MINOR" and "=Info" share green.
              if (text[0].indexOf(AlarmManager.alarmSeverityNames[0]) != -1 || text[0].indexOf("=Critical") != -1)
              {
                  fg = ColorEntry.red;  
              }
              else if (text[0].indexOf(AlarmManager.alarmSeverityNames[5]) != -1 || text[0].indexOf("=Major") != -1)
              {
                  fg = ColorEntry.darkOrange;  
              }	
              else if (text[0].indexOf("MINOR") != -1 || text[0].indexOf("=Minor") != -1 || text[0].indexOf("=Info") != -1)
              {
                  fg = ColorEntry.green;  
              }
              else if (text[0].indexOf(AlarmManager.alarmSeverityNames[1]) != -1 || text[0].indexOf("=Warning") != -1)
              {
                  fg = ColorEntry.yellow;  
              } 
              else if (text[0].indexOf("INDETERMINATE") != -1)
              {
                  fg = ColorEntry.silver;
              } 
              else if (text[0].indexOf("CLEARED") != -1 || text[0].indexOf("=Cleared") != -1)
              {
                  fg = ColorEntry.lime;  
              }
          }
          else if (text[0].indexOf("clearedAt=") != -1)
          {
              fg = ColorEntry.lime;
          }
          else if (text[0].indexOf(AlarmManager.alarmSeverityNames[0]) != -1)
          {
              fg = ColorEntry.red;
          }
          else if (text[0].indexOf(AlarmManager.alarmSeverityNames[5]) != -1)
          {
              fg = ColorEntry.darkOrange;
          }	
          else if (text[0].indexOf(AlarmManager.alarmSeverityNames[1]) != -1)
          {
              fg = ColorEntry.yellow;
          }
          else if (text[0].indexOf(AlarmManager.alarmSeverityNames[2]) != -1)
          {
              fg = ColorEntry.green;
          }
          else if (text[0].indexOf(AlarmManager.alarmSeverityNames[4]) != -1)
          {
              fg = ColorEntry.silver;
          } 
          else if (text[0].indexOf(AlarmManager.alarmSeverityNames[3]) != -1)
          {
              fg = ColorEntry.lime;
          } 
        }
        
        g.setFont(rowModel.font);
        
        g.setColor(bg);
        g.fillRect(0,0,b.width,b.height);
        
        g.setColor(fg);
        
        i = 0;
        
        // The baseline is the monospaced font's point size, not the ascent of the font actually
        // set from rowModel.font.
        arg = FontSettings.getInstance().monoFont.getSize();
    
        // In visible mode, or when the owner defines no columns, the whole string is drawn from x
        // = 0.
        if (rowModel.config.visible || (rowModel.count == 0))
        {
            g.drawString((String)text[0],0,arg);
            
            if (rowModel.config.visible && !MainMvConf.licensed)
            {
                // For acknowledged rows, when the application is not licensed, a white box as wide
                // as "ACK" plus one pixel covers the start of the row, and red "ACK" is drawn over
                // it.
                if (text[0].indexOf("acknowledgedBy=") != -1)
                {
                    i = g.getFontMetrics().stringWidth("ACK");
                    g.setColor(Color.white);
                    g.fillRect(0,0,i+1,b.height);
                    g.setColor(Color.red);
                    g.drawString("ACK",0,arg);
                    return;
                }
            }
        }
        else
        {
            // Otherwise the row is split on tabs, and each field up to rowModel.count is drawn at
            // its column offset. With count 3 and five fields, only the first three appear.
            texts = AddressUtils.splitFields('\t',text[0],30);
            
            for (i = 0; (i < texts.length) && (i<rowModel.count); i++)
            {
                g.drawString(texts[i],rowModel.offsets[i],arg);
            }
         
            return;
        } 
    }
}
