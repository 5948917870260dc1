/*
 * Runs the request's SQL text on a background thread over the DbConnection passed in request.data.
 * If the window is still open or held, the resulting statement is stored, window.count is set to 3
 * on success or 2 on null, and the script resumes at the command's line. Otherwise the statement
 * is closed and the connection released.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.ScriptState;

import java.sql.Statement;

public final class StatementOpener extends Thread
{
    private ScriptState request;

    public StatementOpener(ScriptState request)
    {
        this.request = request;
        start();
    }

    @Override
    public final void run()
    {
	 if(MainMvConf.spareU) return;
 
        Statement statement = null;
        DbConnection panel = (DbConnection)request.data;
        CtrlWindow window = request.context;
        Command command = request.command;
        String s = request.primaryText;
        statement = SqlManager.execute2(s, false, panel, window);
        if(MainMvConf.manager.isOpen(window) || MainMvConf.holder.contains(window))
        {

            window.statement = statement;
            window.count = (window.statement == null ? 0 : 1) + 1 + 1;
            window.view.gotoLine(command.lineNo);
        } else
        {
            if(statement != null)
                SqlManager.closeStatement(statement);
            if(panel != null)
                SqlManager.releaseConnection(panel, false);
        }
    }
}
