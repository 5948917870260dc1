/*
 * Keeps a static list of loaded menu definitions that are read from their files on demand. The
 * singleton's constructor loads the "main" menu with the cache bypassed.
 */
package com.telvavex.mv.kernel;

import java.io.FileNotFoundException;
import java.util.Vector;

import org.apache.log4j.Logger;

import com.telvavex.util.AddressUtils;

public class MenuRegistry {
  private static Logger logger = Logger.getLogger(MenuRegistry.class);
  /**
   * menus must be initialized before instance, because the constructor that instance runs adds to
   * this list.
   */
  private static final Vector menus = new Vector(12, 10);
  private static final MenuRegistry instance = new MenuRegistry();
  
  public static MenuRegistry getInstance() {
	return instance;
  }
  
  private MenuRegistry() {
	  // prime the registry by loading the main menu
	  MenuRegistry.getMenu("main", false);
  }
  
  /**
   * Drops the loaded menus, so the next lookup reads the menu files again.
   */
  public static void reload() {
    menus.setSize(0);
  }

  /**
   * With cache set, returns the first loaded menu whose file key equals the base name, ignoring
   * case. Otherwise it reads the file again and appends the result, even if that key is already
   * loaded. A missing file is logged and gives null.
   */
  public static MenuDefinition getMenu(String str, boolean cache) {
	String key = AddressUtils.baseName(str);

    if(cache) {
      for(MenuDefinition menu : (Vector<MenuDefinition>)menus) {
    	if(key.equalsIgnoreCase(menu.fileKey))
    	  return menu;
      }
    } 
      
    if(logger.isTraceEnabled()) {
      logger.trace("adding menu " + str);
    }
    
    MenuDefinition retval = null;
    try {
      retval = new MenuDefinition(str);
    } catch(FileNotFoundException e) {
      logger.warn("Failed to create menu: " + str, e);
      return null;
    }
      
    menus.add(retval);
    return retval;
  }
}
