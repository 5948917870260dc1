/*
 * Parses a .mno menu file into MenuGroups that hold MenuItems, and runs the chosen items. runItem
 * resolves the current device, finds the first item matching the id and device type through
 * getMenuItem, and derives the window text, hint and dialog name from it. It then either opens a
 * new CtrlWindow or brings an existing one to the front. User-facing problems are returned as a
 * message string; every other outcome returns null.
 */
package com.telvavex.mv.kernel;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.util.Vector;

import javax.swing.JMenu;

import org.apache.log4j.Logger;

import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.session.WebClient;
import com.telvavex.util.AddressUtils;

public class MenuDefinition {
  private static final Logger logger = Logger.getLogger(MenuDefinition.class.getName());
  public JMenu menu;
  public Vector items;
  String fileKey;
  private String title;
  
  public MenuDefinition(String f) throws FileNotFoundException {
	  long extraFlags = 0;
	  MenuGroup currentGroup = null;
	  int lineNum = 0;
	  String path;
	  BufferedReader[] is = new BufferedReader[1];
	  if ( (is[0] = FileUtil.openReader(f, "mno", "r", false)) == null ) { 
		  throw new FileNotFoundException(f);
	  }
	  path = FileUtil.resolvePath(f, "mno");
	  this.items = new Vector(12, 10);
	  this.fileKey = AddressUtils.baseName(f);
	  this.title = null;
	  this.menu = null;
	  
	  String line;
	  while ((line = FileUtil.readContinuedLine(is, path)) != null) {
	    ++lineNum;
	    if(line.equals("")) continue;
	    
	    int pos = 0;
        String tmp = line;
		char ch = line.charAt(pos);
        // A leading '+' adds bit 32768 to the flags of the group or item on that line. The type
        // character follows it.
        if(ch == '+') {
          extraFlags = 32768L;
          ch = line.charAt(++pos);
        } else {
          extraFlags = 0L;
        }
        
        switch(ch) {

	        // case '!'
	        case 33:
	          // spareP is set before the group is built because the MenuGroup constructor clears
	          // it on a malformed header. Such a group is dropped, and the '-' lines after it are
	          // ignored until the next valid '!' line.
	          MainMvConf.spareP = true;
	          currentGroup = new MenuGroup(line.substring(++pos), extraFlags);
	          if(!MainMvConf.spareP) {
	            currentGroup = null;
	          } else {
	            this.items.add(currentGroup);
	          }
	          break;
	        // case '$'
	        case 36:
	          this.title = line.substring(++pos);
	          break;
	        // case '-'
	        case 45:
	          // Item lines that appear before any valid group are silently ignored.
	          if(currentGroup != null)
	        	  currentGroup.addItem(line.substring(++pos), extraFlags);
	          break;

	        default:
	          logger.warn("syntax error in file " + f + ".mno line " + lineNum + "; " + tmp);
	          break;
        }
	  }
	  
	  if(is[0] != null) {
		FileUtil.closeQuietly(is[0]);
		is[0] = null;
	  }
	}
	
  /**
   * Returns null on success, when itemId is not positive, or for unsupported items. Returns a
   * message string when a required device is missing or not registered.
   */
  public final String runItem(int itemId, CtrlWindow caller) {
    if(itemId <= 0) {
      return null;
    } else if(itemId == 9963 && caller != null && caller.context != null && caller.context.window == caller && caller.description.getOtherIndex() > 0) {
      caller.description.dispatch(caller.context.primaryWindow, -2, 1, caller.description.getOtherIndex());
      return null;
    } else {

      String tmp_deviceName = null;
      Device2 tmp_context = null;
      int tmp_deviceType = 0;
      String tmp_deviceName2 = null;
      int tmp_deviceType2 = 0;
      int tmp_name = 0;
      String[] nameOut = new String[1];
      int[] typeOut = new int[1];
      long[] flagsOut = new long[1];
      String dialogName = null;
      
      // The current listener is reused when there is no platform mode or its session id is -1.
      // Otherwise the device comes from fillDeviceInfo, and a device found that way becomes the
      // listener and its model becomes the settings.
      if(MainMvConf.runMode == PlatformMode.NONE || MainMvConf.context.listener != null && MainMvConf.context.listener.session.sessionId == -1) { 
        tmp_context = MainMvConf.context.listener;
      } else {
        nameOut[0] = null;
        typeOut[0] = 0;
        tmp_name = AlarmManager.fillDeviceInfo(nameOut, typeOut);
        tmp_deviceName2 = nameOut[0];
        tmp_deviceType2 = typeOut[0];
        tmp_context = MainMvConf.context.devices.lookupDevice(tmp_deviceType2, tmp_deviceName2);
        if(tmp_context != null) {
          MainMvConf.context.listener = tmp_context;
          MainMvConf.context.settings = tmp_context.model;
        }
      }

      if(tmp_context != null) {
        tmp_deviceType = tmp_context.model.config.typeId;
      }

      // A device type of 0 means the item is looked up as for no device.
      if(tmp_deviceType == 0) {
        tmp_context = null;
      }

      String itemText = null;
      flagsOut[0] = 0L;
      nameOut[0] = null;
      itemText = this.getMenuItem(itemId, tmp_deviceType, nameOut, flagsOut);
      String hint = nameOut[0];
      // clear the bit added by a leading '+'
      long flags = flagsOut[0] & -32769L;
      if(itemText == null) {
        // raise a warning here...
        if(logger.isInfoEnabled()) {
          logger.info("DEB: menu item=" + itemId + " " + nameOut[0] + " " + flagsOut[0] + " type=" + tmp_deviceType + "win=" + caller.dialogName + " menu=" + this.fileKey + " title=" + this.title);
        }
        logger.warn("menu item is not supported for this device");
        return null;
      } else if(tmp_context == null) {
		// With bit 16 set, a status of 1 from fillDeviceInfo yields the "no device" message.
		// Otherwise the session name is set from the device name.
		if((flags & 16) != 0) {
	  	  if(tmp_name == 1) 
	  	    return "no devices is selected";		
	  	  MainMvConf.settings.session.sessionName = tmp_deviceName2;
	    }
		else {
          // When the low two bits equal 1, the item needs a device and returns a message.
          // Otherwise it falls back to the listener.
          if((flags & 3) == 1) {
            if(tmp_name == 0) {
              return "no devices is selected";
            } else {
              return "device \"" + tmp_deviceName2 + "\" (type=" + tmp_deviceType2 + ") is not registered";
            }
          } else {
            tmp_context = MainMvConf.context.listener;
          }
        }
      } 
      
      if(tmp_context == null)
        tmp_context = MainMvConf.settings;

      Device2 searchContext = null;
      // When the low two bits equal 3, the search for an existing window covers every device (null
      // context).
      if((flags & 3) != 3) {
    	searchContext = tmp_context;
      }

      MainMvConf.spareS = itemId;
      int openParen = -1;
      if(itemText != null)
        openParen = itemText.indexOf('(');
      // Example: "view(dlg)" gives text "view" and dialog name "dlg". A missing ')' takes the
      // rest, so "view(dlg" also gives "dlg".
      if(openParen != -1) {
        String full = itemText;
        itemText = itemText.substring(0, openParen);
        int closeParen;
        if((closeParen = full.indexOf(')', openParen + 1)) == -1)
          closeParen = full.length();
        dialogName = full.substring(openParen + 1, closeParen);
      }

      if(itemText.equals("")) {
        itemText = null;
      } else if(itemText != null && itemText.charAt(0) == 45) {
        itemText = null;
      } else if(hint != null) {
        if(hint.equals("")) {
          hint = null;
        } else if(hint.charAt(0) == 45) {
          hint = null;
        } else if(hint.charAt(0) == 43) {
          int start = 0;
          if((start = itemText.indexOf('\\')) == -1) {
            start = 0;
            if(itemText.charAt(0) == 64)
              ++start;
          } else {
            ++start;
          }
          hint = itemText.substring(start);
        }
      }

      CtrlWindow parentWindow = caller;
      int inheritLevel = 0;
      int options = 0;
      WebClient linked = caller != null ? caller.linked : null;
      
      // Without a hint, the new window hangs off the caller's parent and inherits the caller's
      // inheritLevel.
      if(hint == null && caller != null && caller.parent != null) {
        parentWindow = caller.parent;
        inheritLevel = caller.inheritLevel;
      }

      CtrlWindow existing;
      // A new window is made when a non-main menu runs unlicensed, which skips the lookup. It is
      // also made when no window with the text's base name exists in the search context, or when
      // the existing one has no frame or uses the owner's frame. Otherwise the existing window is
      // brought to the front.
      if(!this.fileKey.equals("main") && !MainMvConf.licensed || (existing = MainMvConf.manager.findItem(AddressUtils.baseName(itemText), searchContext)) == null || existing.frame == null || existing.frame == MainMvConf.context.owner.frame)
        new CtrlWindow(hint, itemText, parentWindow, tmp_context, linked, options, dialogName, null, inheritLevel, null, null);
      else
        existing.view.bringToFront();
      return null;
    }
  }

  /**
   * Groups are searched in file order, and the first matching item wins. The hint and flags
   * outputs are filled only when an item matches; otherwise the method returns null.
   */
  private String getMenuItem(int key, int type, String[] hintOut, long[] flagsOut) {
	int deviceType = type;
	int mnuKey = key;
	String[] hOut = hintOut;
	String rval = null;
	MenuItem tmpItem = null;

	for(int k = 0; k < this.items.size(); k++) {
      MenuGroup mgr = (MenuGroup)this.items.elementAt(k);
      if((tmpItem = mgr.matchItem(mnuKey, deviceType)) != null) {
        break;
      }
    }
	MenuItem item = tmpItem;
    
    if(item != null) {
      flagsOut[0] = item.flags;
      hOut[0] = item.hint;
      rval = item.text;
    }
    return rval;
  }
}
