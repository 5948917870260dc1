/*
 * Holds one menu group from a '!' header line along with its items, and finds the first item that
 * applies to a given item id and device type.
 */
package com.telvavex.mv.kernel;

import java.util.Vector;

import org.apache.log4j.Logger;

import com.telvavex.util.AddressUtils;

public class MenuGroup {

  private static final Logger logger = Logger.getLogger(MenuGroup.class.getName());
  public String name;
  public long groupFlags;
  public Vector entries;

  public MenuGroup(String s, long l) {
    this.entries = new Vector(10, 12);
    // A header needs at least four comma fields: name, a number that is parsed but not kept,
    // flags, and a fourth field not read here. Fewer fields clear spareP, which makes
    // MenuDefinition discard the group.
    String[] strs = AddressUtils.splitFields(',', s, 4);
    if(strs.length < 4) {
      logger.warn("syntax error in line : " + s + "\n");
      MainMvConf.spareP = false;
    } else {
    		this.name = strs[0];
        AddressUtils.parseNumberDefault(strs[1]); // parsed but not stored
        this.groupFlags = (long) AddressUtils.parseNumberDefault(strs[2]) | l;
    }
  }

  public final void addItem(String line, long extraFlags) {
    MenuItem item = new MenuItem(line, extraFlags);
    this.entries.add(item);
  }

  /**
   * Returns the first item, in insertion order, whose id matches and whose mask admits the device
   * type. An item without a mask admits every type. Example: with mask {1,2,5,7}, type 5 is
   * rejected and type 3 is admitted.
   */
  public final MenuItem matchItem(int itemId, int deviceType) {

    MenuItem item = null;
    
    for(int i = 0; i < this.entries.size(); ++i) {
      boolean matched = false;
      item = (MenuItem)this.entries.elementAt(i);
      matched = false;
      if(itemId == item.type) {
        if(item.mask != null) {
          int j = 0;
          // mask[1] holds the count of listed types, which start at index 2.
          while(j < item.mask[1]) {
            if(deviceType == item.mask[j + 2]) {
              matched = true;
              break;
            }

            j++;
          }

          // An inverted mask admits every type that it does not list.
          if(item.mask[0] != 0) {
            matched = !matched;
          }

          if(!matched) {
            matched = false;
          } else {
            matched = true;
          }
        } else {
          matched = true;
        }
      }

      if(matched) {
        return item;
      }
    }

    return null;
  }
}
