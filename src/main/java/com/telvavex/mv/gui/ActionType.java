/*
 * Lists the kinds of action an ActionContext can carry, with the trailing comments giving each
 * constant's ordinal; ten local actions, from OPEN to LOGOUT, are each followed by a REMOTE_
 * variant.
 */
package com.telvavex.mv.gui;

public enum ActionType {
    ADD,            //  0 
    OPEN,           //  1 
    REMOTE_OPEN,    //  2 
    CLOSE,          //  3 
    REMOTE_CLOSE,   //  4 
    CLICK,          //  5 
    REMOTE_CLICK,   //  6 
    DCLICK,         //  7 
    REMOTE_DCLICK,  //  8 
    MENU,           //  9 
    REMOTE_MENU,    // 10 
    RCLICK,         // 11 
    REMOTE_RCLICK,  // 12 
    SELECT,         // 13 
    REMOTE_SELECT,  // 14 
    DELETE,         // 15 
    REMOTE_DELETE,  // 16 
    MAINMENU,       // 17 
    REMOTE_MAINMENU,// 18 
    LOGOUT,         // 19 
    REMOTE_LOGOUT,  // 20 
    UDP_REQUEST,    // 21 
    TL1SNMP,        // 22 
    XMLSNMP,        // 23 
    REMOTE_TBLED,   // 24 
    MCCCONFIG,      // 25 
    MCCAPPCOMMAND;  // 26 
    
    /**
     * Returns a copy of all constants in declaration order, which callers may change without
     * affecting the enum.
     */
    public static ActionType[] copyValues() {
        return values().clone();
    }
}
