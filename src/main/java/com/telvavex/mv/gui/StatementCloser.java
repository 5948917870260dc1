/*
 * On a background thread started by its constructor, fills the request's variable table from the
 * window's open statement through SqlManager.fillResults. If the window is still open or held and
 * the fill returned 0, the statement is closed and cleared. window.count is then set to 2 when
 * finished or 3 when more results remain, and the script resumes at the command's line.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.ScriptState;
import com.telvavex.mv.kernel.VariableTable;

/*

Collects results from the DB
*/

public final class StatementCloser extends Thread
{
    private ScriptState request;

    public StatementCloser(ScriptState request)
    {
        this.request = request;
        start();
    }

    @Override
    public final void run()
    {
    
        if(MainMvConf.spareU) return;

        CtrlWindow window = request.context;
        Command command = request.command;
        VariableTable table = (VariableTable)request.data;
        int i = 0;
        // Without a statement there is nothing to read, and the script is not resumed.
        if(window.statement == null) return;
        
        i = SqlManager.fillResults(window.statement, table, true);
        
        if(MainMvConf.manager.isOpen(window) || MainMvConf.holder.contains(window))
        {           
            if(i == 0 || window.statement == null)
            {
                if(window.statement != null)
                {
                    SqlManager.closeStatement(window.statement);
                    window.statement = null;
                }
                i = 0;
            }
            else
                i = 1;
            window.count = 1 + 1 + i;
            window.view.gotoLine(command.lineNo);
        }
        
    }
}
