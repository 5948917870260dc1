/*
 * Opens an additional database connection on a background thread that the constructor starts. If
 * the requesting window is still open or held, it stores the connection in window.panel and
 * resumes the window's script at the line after the command.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.ScriptState;

/*

Opens database connection
*/

public final class ConnectionOpener extends Thread
{
    private ScriptState request;
  
    public ConnectionOpener(ScriptState request)
    {
        this.request = request;
        start();
    }

    @Override
    public final void run()
    {
        if(MainMvConf.spareU) return;
        
        DbConnection connection = null;
        CtrlWindow window = request.context;
        Command command = request.command;

        if(!SqlManager.enabled)
        {
            // SqlManager.enabled is forced on only for the open call and restored afterwards, so a
            // disabled SQL state stays disabled.
            SqlManager.enabled = true;
            connection = SqlManager.openAdditionalConnection();
            SqlManager.enabled = false;
        }
        else
        {
            connection = SqlManager.openAdditionalConnection();
        }
        if(MainMvConf.manager.isOpen(window) || MainMvConf.holder.contains(window))
        {
            window.panel = connection;
            window.view.gotoLine(command.lineNo + 1);
        }
    }
}
