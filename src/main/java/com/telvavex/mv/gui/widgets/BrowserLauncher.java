/*
 * Opens a URL by starting an external browser process. It tries up to five command lines in a
 * fixed order chosen by platform, and stops at the first one that starts. A command counts as
 * working as soon as Runtime.exec returns without an IOException; the browser's exit status is not
 * checked.
 */
package com.telvavex.mv.gui.widgets;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.OsType;

import java.io.IOException;

import org.apache.log4j.Logger;

public class BrowserLauncher
{

    private static Logger log = Logger.getLogger(BrowserLauncher.class);

    /**
     * Returns false only when all five attempts threw IOException. The url is appended after a
     * space and the whole line is handed to exec, which splits it on whitespace.
     */
    public static boolean openInBrowser(String url) 
    {
        boolean ok = true; 
        String cmd = "";
        // ok and cmd are reset on each pass. After the loop, cmd holds the last command tried.
        for (int i = 0; i < 5; i++)
        {
            cmd = null;
            ok = true; 
            
            try
            {
                // On Windows the URL handler registered with the shell is tried first, then the
                // named browsers.
                if (MainMvConf.platform == OsType.Windows)
                {
                    switch (i)
                    {
                    case 0: cmd = "rundll32 url.dll,FileProtocolHandler " + url;
                            Runtime.getRuntime().exec(cmd);
                            break;
                            
                    case 1: cmd = "iexplore " + url;
                            Runtime.getRuntime().exec(cmd);
                            break;
                            
                    case 2: cmd = "netscape " + url;
                            Runtime.getRuntime().exec(cmd);
                            break;
                            
                    case 3: cmd = "mozilla " + url;
                        Runtime.getRuntime().exec(cmd);
                        break;
                        
                    case 4: cmd = "firefox " + url;
                        Runtime.getRuntime().exec(cmd);
                        break;
                    }
                }
                else if (MainMvConf.platform != OsType.Windows)
                {
                    // Every platform other than Windows lands here, trying netscape, mozilla,
                    // htmlview, firefox and opera in that order.
                    switch (i)
                    {
                    case 0: cmd = "netscape " + url;
                            Runtime.getRuntime().exec(cmd);
                            break;
                            
                    case 1: cmd = "mozilla " + url;
                            Runtime.getRuntime().exec(cmd);
                            break;
                    case 2: cmd = "htmlview " + url;
                        Runtime.getRuntime().exec(cmd);
                        break;
                    case 3: cmd = "firefox " + url;
                        Runtime.getRuntime().exec(cmd);
                        break;
                        
                    case 4: cmd = "opera " + url;
                        Runtime.getRuntime().exec(cmd);
                        break;    
                    }
                    
                }
                else 
                {
                    switch (i)
                    {
					case 0:
						cmd = "netscape -remote openURL(" + url + ")";
                        Process p = Runtime.getRuntime().exec(cmd);
                        // wait for exit code - if it's 0, command worked,
                        // otherwise we need to start the browser up.
                        try 
                        {
                            // The exit status of the remote call decides whether a new netscape
                            // process is started with the URL.
                            if (p.waitFor() != 0) {
                                // Command failed, start up the browser
                                cmd = "netscape " + url;
                                p = Runtime.getRuntime().exec(cmd);
                            }
                        } 
                        catch(InterruptedException x) 
                        {
                            System.err.println("Error bringing up browser, cmd='" +
                                               cmd + "'");
                            ok=false;
                        }
                        break;

					case 1: cmd = "mozilla " + url;
                        Runtime.getRuntime().exec(cmd);
                        break;
					
					case 2: cmd = "htmlview " + url;
                        Runtime.getRuntime().exec(cmd);
                        break;
                        
                    case 3: cmd = "netscape " + url;
                        Runtime.getRuntime().exec(cmd);
                        break;
                    
					case 4: cmd = "firefox " + url;
                        Runtime.getRuntime().exec(cmd);
                        break;	
                        
                    }
                }
            }
            catch (IOException x) 
            {
                // couldn't exec browser
                System.err.println("Could not invoke browser, command=" + cmd);
                // Only an exec failure moves the loop on to the next candidate.
                ok = false;
            }
            
            // The first command that starts ends the search, so later candidates are never
            // launched.
            if (ok)
            {
                break;
            }
        }
            
        if (log.isInfoEnabled())
        {
            log.info("browser called OK cmd=" + cmd);
        }
        return ok;
    }
}
