/*
 * Runs a self-starting worker that writes queued AlarmRecord objects to the database. enqueue
 * appends a record and wakes the worker if it is waiting. run takes one record at a time and calls
 * insertAlarm for flags 0, checkConnection for flags 1 and updateAlarm otherwise. A false result
 * or an exception makes it pause one second and open a new additional connection, which it shares
 * through AlarmManager.dbConnection. Once MainMvConf.shuttingDown is seen, run disposes its
 * VariableTable and clears AlarmManager.alarmQueue.
 */
package com.telvavex.mv.logging;

import com.telvavex.mv.gui.DbConnection;
import com.telvavex.mv.gui.SqlManager;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.VariableTable;

import java.util.Vector;

public final class AlarmDbThread extends Thread {

    /**
     * Set by run under the lock just before it waits; enqueue clears it after notify.
     */
    private boolean waiting;
    private DbConnection connection;
    public Vector queue = new Vector(10, 12);

    public AlarmDbThread(DbConnection conn) {
      waiting = false;
      connection = conn;
      start();
    }

    public final void enqueue(AlarmRecord rec) {
      queue.add(rec);
      if (waiting) {
        synchronized (this) {
          notify();
          waiting = false;
        }
      }
    }

    public final void run() {
      VariableTable varTable = new VariableTable();
      while (!MainMvConf.shuttingDown) {
        while (true) {
          // a record with flags 0 is taken first, otherwise the oldest one
          AlarmRecord sel = null;
          int idx = -1;
          for (int j = 0; j < queue.size(); j++) {
            AlarmRecord rec = (AlarmRecord)queue.elementAt(j);
            if (j == 0) {
              sel = rec;
              idx = 0;
            }
            if (rec.flags == 0) {
              // For example, with a queue of [flags 2, flags 0], j=0 selects the first record at
              // idx 0. Then j=1 removes the second record and resets idx to -1, so the first
              // record stays queued.
              queue.remove(j);
              sel = rec;
              idx = -1;
              break;
            }
          }

          if (idx != -1) {
            queue.remove(idx);
          }

          if (sel == null) {
            // queue is empty, wait
            synchronized (this) {
              waiting = true;
              try {
                // Re-checked under the lock so the worker does not wait when a record was added
                // after the scan.
                if (queue.isEmpty()) wait();
              } catch (InterruptedException e) {}
            }
            // Leaves the inner loop so the outer loop tests shuttingDown again.
            break;

          } else {
            try {
              boolean res = false;
              try {
                if (sel.flags == 0) {
                  res = sel.insertAlarm(connection);
                } else if (sel.flags == 1) {
                  res = sel.checkConnection(connection);
                } else {
                  res = sel.updateAlarm(connection, varTable);
                }
              } catch (Exception ex) {
                AlarmManager.LOGGER.info("exception in AlarmToDbThreadProcReal " + ex.getMessage());
              }
              --AlarmManager.pendingAlarms;
              // res stays false after an exception, so both a failed call and an exception lead to
              // the reconnect below; the record that failed is not queued again.
              if (!res && !MainMvConf.shuttingDown) {
                AlarmManager.LOGGER.info("AlarmToDbThreadProcReal sleep 1 sec...");
                try {
                  synchronized (this) {
                    wait(1000L);
                  }
                } catch (Exception ex) {}

                if (AlarmManager.dbConnection != null) {
                  SqlManager.releaseConnection(AlarmManager.dbConnection, true);
                }
                SqlManager.poolExhausted = false;
                AlarmManager.dbConnection = SqlManager.openAdditionalConnection();
                connection = AlarmManager.dbConnection;
              }
            } catch (Exception ex) {
              if (MainMvConf.verbose) {
                AlarmManager.LOGGER.info("exception in AlarmToDbThreadProcReal " + ex.getMessage());
              }
            }
          }
        }
      }

      varTable.dispose();
      AlarmManager.alarmQueue = null;
    }
}
