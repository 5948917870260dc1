/*
 * Builds a control window for an Alarm, linking the two both ways and, when the alarm's descriptor
 * has a bitmap cache, dispatching it once for this window.
 */
package com.telvavex.mv.kernel;

import com.telvavex.mv.session.WebClient;

public final class ChildSession extends CtrlWindow 
{
	public int index2;
    
    public ChildSession(String secAddr, Alarm desc, CtrlWindow parent, WebClient listener) 
    {				
		super(secAddr, null, parent, desc.owner, null, 0, null, null, 0, null, null);
        
		// With child sessions disabled the window stays unlinked from any alarm.
		if(!MainMvConf.childSessionsEnabled)
            return;            
       		
       	owner     = desc;
		owner.execution = this;
		
		description = owner.descriptor.bitmapCache;
		
		baseIndex = owner.first;

		if (description != null)
			description.dispatch(this, 0, 0, 0);
    }
}
