/*
 * Follows activated links inside the help viewer by loading the target URL into the owning frame's
 * editor pane. Hover events are ignored, and a page that fails to load prints a stack trace and
 * leaves the current page shown.
 */
package com.telvavex.mv.gui.widgets;

import java.io.IOException;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

final class HelpHyperlinkListener implements HyperlinkListener 
{
    
    private HelpViewerFrame owner;

    HelpHyperlinkListener(HelpViewerFrame _owner) 
    {
        owner = _owner;
    }

    public final void hyperlinkUpdate(HyperlinkEvent event) 
    {
        try 
        {
	
            // Only clicks load a page. ENTERED and EXITED events fall through without effect.
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) 
            {
	      //Set the page to the URL pointed to by the hyperlink
            
                owner.editorPane.setPage(event.getURL());
            }
        } 
        catch (IOException exception) 
        {
            exception.printStackTrace();
        }
        
        return;
    }
}
