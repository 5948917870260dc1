/*
 * Parses one '-' menu line of up to seven comma fields into a key, an item id (type), flags, a
 * hint, the text and an optional device type mask. Field 5 is ignored.
 */
package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;

public final class MenuItem {
	  
	public String key = null;
	String text = null;
	String hint = null;
	public long type = 0L;
	public long flags = 0L;
	int[] mask = null;

	/**
	 * Fields missing from the end keep their defaults. A hint starting with '-' stays null.
	 */
	MenuItem(String line, long extraFlags) {
	    boolean inverse = false;
	    String[] strings = null;
	    long[] dTypes = new long[50];
	    
	    strings = AddressUtils.splitFields(',', line, 7);

	    int len = strings.length;
	    
	    for(int i = 0; i < len; ++i) {
	      switch(i) {
	      case 0:
	        this.key = strings[0];
	        break;
	      case 1:
	        this.type = (long)AddressUtils.parseNumberDefault(strings[1]);
	        break;
	      case 2:
	        this.flags = (long)AddressUtils.parseNumberDefault(strings[2]) | extraFlags;
	        break;
	      case 3:
	        if(strings[3].length() > 0 && strings[3].charAt(0) == 45)
	          break;
	        this.hint = strings[3];
	        break;
	      case 4:
	        this.text = strings[4];
	        break;
	      case 6:
	        // A leading '~' inverts the mask. The mask layout is [inverted, count, types...], so
	        // "~3 9" gives {1,2,3,9}. At most 50 types are read.
	        if(strings[6].length() > 0 && strings[6].charAt(0) == 126) {
	          inverse = true;
	          strings[6] = strings[6].substring(1);
	        }
	        int z = AddressUtils.parseTokens(' ', strings[6], dTypes, 50);
	        this.mask = new int[z + 2];
	        if(inverse) 
	          this.mask[0] = 1;
	        else
	          this.mask[0] = 0;
	        this.mask[1] = z;
	        
	        for(int i2 = 0; i2 < z; i2++) {
	          this.mask[i2 + 2] = (int)dTypes[i2];
	        }
	      }
	    }
	}
}
