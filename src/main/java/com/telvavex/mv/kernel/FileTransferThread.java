/*
 * Loads or saves the variable tables named in a script task on a thread that starts as soon as the
 * object is built. The task's primary text lists comma-separated table names, its secondary text
 * the file, and its start value the mode: 2 writes each table to the file in order, and any other
 * value reads them back in that order. If the task's window is still registered with the manager
 * or holder afterwards, the result goes into the window's count and its view moves to the
 * command's line.
 */
package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads or writes variable tables from or to a binary file in a separate thread.
 */
final class FileTransferThread extends Thread
{
  private ScriptState task;

  public FileTransferThread(ScriptState task)
  {
    this.task = task;
    // Because start is called here, the task's fields must already be set when the constructor
    // runs.
    start();
  }

  @Override
  public final void run()
  {
    // When transfers are disabled, run returns without touching the window, so its count keeps its
    // previous value.
    if (MainMvConf.fileTransferDisabled)
      return;
    String varName = task.primaryText;
    String fileName = task.secondaryText;
    int pos = (int)task.startValue;
    CtrlWindow ctrlWindow = task.context;
    Command code = task.command;
    boolean ok = true;
    VariableTable vtable = null;
    Object dataStream = null;

    // Open stream
    if (pos == 2)
    {
      try
      {
        dataStream = new DataOutputStream(FileUtil.openOutputStream(fileName, null, "wb", true, null));
      }
      catch (Exception e)
      {
        dataStream = null;
      }
    }
    else
    {
      // Only the read path resolves the name here; the write path passes the raw name to FileUtil.
      fileName = FileUtil.resolvePath(fileName);
      // Assume this is a binary file, if pos is 0 or 1.
      try
      {
        dataStream = new DataInputStream(new FileInputStream(fileName));
      }
      catch (Exception e)
      {
        dataStream = null;
      }
    }

    if (dataStream != null)
    {
      String varNames[] = AddressUtils.splitFields(',',
                  varName, 100);

      // Load all var tables parameters
      for (int i = 0; i < varNames.length; i++)
      {
        // Writes pass false and reads pass true as the second argument. A missing table stops the
        // loop and fails the whole transfer, but tables handled before it stay read or written.
        if ((vtable = ctrlWindow.getVarTable(varNames[i], pos == 2 ? false : true)) == null)
        {
          ok = false;
          break;
        }
        else
          if (pos != 2)
          {
            // The table is emptied first, so a file with fewer entries does not leave old
            // variables behind.
            vtable.truncateFrom(0);
            ok = vtable.readFrom(dataStream) != 0;
          }
          else
            ok = vtable.writeTo(dataStream) != 0;

        if (!ok)
          break;
      }

      // Close stream
      if (dataStream instanceof DataInputStream)
      {
        try
        {
          ((DataInputStream)dataStream).close();
        }
        catch (IOException e)
        {
        }
      }
      else if (dataStream instanceof DataOutputStream)
      {
        try
        {
          ((DataOutputStream)dataStream).close();
        }
        catch (IOException e)
        {
        }
      }

    }
    else
      ok = false;

// Update view
    if (MainMvConf.manager.hasWindow(ctrlWindow) || MainMvConf.holder.hasWindow(ctrlWindow))
    {
      // Stores 3 on success and 2 on failure.
      ctrlWindow.count = (ok ? 1 : 0) + 2;
      ctrlWindow.view.gotoLine(code.lineNo);
    }
  }
}
