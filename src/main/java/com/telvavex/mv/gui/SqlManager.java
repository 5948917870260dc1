/*
 * Manages JDBC access to MySQL or PostgreSQL: startSql picks the engine from session settings,
 * loads its driver, opens a main connection, counts the rows of alarmslog and rebuilds the nmsSQL
 * and master schema when that count cannot be read. Callers run SQL Server style requests through
 * execute2, which rewrites them into the active dialect (TOP, IDENTITY, getdate(), dbo prefixes,
 * hex literals) and keeps the sysdatabases and sysobjects catalog tables in step with CREATE and
 * DROP statements; fillResults then copies the first result row into a VariableTable. Extra
 * connections live in a 250-slot pool made of the parallel pool and inUse arrays, handed out by
 * openAdditionalConnection and acquireFreeConnection and returned through releaseConnection.
 * MainMvConf.sqlMode is the shared switch: stopSql sets it to SQL_NONE, after which most entry
 * points return at once. reconnect replaces closed connections and repoints mainConnection,
 * alarmsConnection or a window's panel to the replacement.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.util.AddressUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class SqlManager {
   static final Logger log = Logger.getLogger(SqlManager.class);

   private static DbConnection mainConnection = null;
   /**
    * Row count of alarmslog read by startSql and shown in its startup alarm; it keeps its previous
    * value when the count cannot be read.
    */
   public static int alarmCount = 0;
   public static int idleTimeout = 300000;

   /**
    * inUse[i] tells whether pool[i] is currently handed out; both arrays share indexes and only
    * the first poolSize slots are ever scanned.
    */
   private static boolean[] inUse = new boolean[250];
   private static DbConnection[] pool = new DbConnection[250];
   /**
    * High-water mark of used slots, not the number of live connections: released slots below it
    * can hold null and are reused by openAdditionalConnection before the pool grows.
    */
   public static int poolSize = 0;
   /**
    * Cleared by releaseConnection and replaced by reconnect when the connection passed to them is
    * this one.
    */
   private static DbConnection alarmsConnection = null;

   /**
    * Set when a new non-PostgreSQL connection fails to open; while true, openAdditionalConnection
    * only hands out free pooled connections and tries no new ones.
    */
   public static boolean poolExhausted = false;
   private static boolean closing = false;
   public static boolean enabled = false;
   /**
    * Defaults to MySQL; startSql overrides it from the SYSSQLENGINE setting.
    */
   public static SqlType dbType = SqlType.SQL_MYSQL;

   public static void startSql() {
      // Returns without connecting when bit 2 of simFlags is set or licensed is true, so sqlMode
      // is not set here in those cases.
      if ((MainMvConf.simFlags & 2) != 0 || MainMvConf.licensed) {
         return;
      } else {
         String SQLTypeString = null;
         // SYSSQLENGINE holds a SqlType ordinal; a non-numeric value makes Integer.parseInt throw
         // NumberFormatException out of startSql.
         if ((SQLTypeString = MainMvConf.settings.session.getValue("SYSSQLENGINE")) != null) {
            dbType = SqlType.fromOrdinal(Integer.parseInt(SQLTypeString));
         }

         try {
            // Loading the driver class by name registers it with DriverManager; if that fails the
            // method returns and sqlMode is left as it was, so SQL stays off.
            Class.forName(dbType.getDriverClass());
         } catch (Exception ex) {
            log.warn("Problems with MySQL Driver", ex);
            return;
         }

         mainConnection = new DbConnection(dbType.getPassword());
         boolean needDb = false;

         try {
            // For PostgreSQL the connection is pointed at the nmssql database explicitly, while
            // the MySQL query below names the table as nmsSQL.alarmslog instead.
            if (dbType == SqlType.SQL_PGSQL) {
               mainConnection.getConnection("nmssql");
            }

            // A null connection means nothing usable was opened, so the schema build is attempted.
            if (mainConnection.connection == null) {
               needDb = true;
            } else {
               Statement tmpStatement = mainConnection.connection.createStatement();
               tmpStatement = mainConnection.connection.createStatement();
               ResultSet rs = null;
               if (dbType == SqlType.SQL_PGSQL) {
                  rs = tmpStatement.executeQuery("SELECT Count(devname) FROM alarmslog");
               } else {
                  rs = tmpStatement.executeQuery("SELECT Count(devname) FROM nmsSQL.alarmslog \n");
               }

               // A Count query always yields one row, so the else branch only covers an empty
               // result set.
               if (rs.next()) {
                  alarmCount = rs.getInt(1);
               } else {
                  needDb = true;
               }
            }
         } catch (SQLException ex) {
            String state = ex.getSQLState();
            // Connection-type failures (transient, recoverable, or SQLState class 08, connection
            // exception) only log a warning, because the database may exist but be unreachable;
            // any other SQL error, such as a missing table, leads to a rebuild.
            if (ex instanceof SQLTransientException || ex instanceof SQLRecoverableException || (state != null && state.startsWith("08"))) {
               log.warn("Cannot count alarms in History Alarms DB", ex);
            } else {
               needDb = true;
            }
         } catch (Exception ex) {
            // Non-SQL exceptions, such as a NullPointerException from an unopened connection, also
            // lead to a rebuild.
            needDb = true;
         }

         // A rebuild drops and recreates nmsSQL and master, discarding stored alarm history; if it
         // fails an alarm is logged and sqlMode is not set, so SQL stays disabled.
         if (needDb) {
            if (dbType == SqlType.SQL_MYSQL && createMySqlDatabase(mainConnection) == 0) {
               AlarmManager.logAlarmWithSeverity("Cannot install/create NMS database!!!", 0, 1);
               return;
            }

            if (dbType == SqlType.SQL_PGSQL && createPgDatabase(mainConnection) == 0) {
               AlarmManager.logAlarmWithSeverity("PGSQL: Cannot install/create NMS database!!!", 0, 1);
               return;
            }
         }

         // Also reached after a connection-type count failure, so SQL is enabled even then and
         // alarmCount keeps its earlier value; setting sqlMode is what lets execute2, fillResults
         // and the pool methods work.
         MainMvConf.sqlMode = dbType;
         String temp = "My";
         if (dbType == SqlType.SQL_PGSQL) {
            temp = "PG";
         }

         AlarmManager.logAlarm(temp + "SQL Started/Restarted, number of alarms in History Alarms DB : " + alarmCount);
      }
   }

   public static void stopSql() {
      // sqlMode is switched to SQL_NONE before anything is closed, and a second call returns at
      // once because the old mode is already SQL_NONE.
      SqlType oldType = MainMvConf.sqlMode;
      MainMvConf.sqlMode = SqlType.SQL_NONE;
      if (oldType == SqlType.SQL_NONE) {
         return;
      } else {
         CtrlWindow map;
         if (MainMvConf.manager != null) {
            // lastIndex is inclusive; each window's own connection in panel is closed and the
            // reference cleared.
            for(int n = 0; n <= MainMvConf.manager.lastIndex(); ++n) {
               if ((map = (CtrlWindow)MainMvConf.manager.elementAt(n)) != null && map.panel != null) {
                  releaseConnection(map.panel, true);
                  map.panel = null;
               }
            }
         }

         // closeAlsoInPool true makes releaseConnection disconnect each pooled connection and null
         // its slot; resetting poolSize afterwards makes the next request start filling the pool
         // from slot 0.
         for(int i = 0; i < poolSize; ++i) {
            if (pool[i] != null) {
               releaseConnection(pool[i], true);
            }
         }

         poolSize = 0;
         // mainConnection may already be null after a release or a failed reconnect.
         if (mainConnection != null) {
            if (log.isInfoEnabled()) {
               log.info("Closing DB Connection");
            }

            mainConnection.disconnect();
            mainConnection = null;
         }

      }
   }

   public static void closeStatement(Statement stmt) {
      // Does nothing once SQL is off; errors from close are swallowed.
      if (MainMvConf.sqlMode == SqlType.SQL_NONE) {
         return;
      } else {
         if (stmt != null) {
            try {
               stmt.close();
            } catch (Exception ex) {
               ;
            }
         }

      }
   }

   /**
    * Closes each pooled connection whose dbName matches case-insensitively, so a following DROP
    * DATABASE is not refused because of open sessions on it; slots and inUse flags are left
    * unchanged.
    */
   private static void releaseByName(String dbname) {
      for(int i = 0; i < poolSize; ++i) {
         DbConnection conn;
         if ((conn = pool[i]) != null && conn.dbName != null && conn.dbName.equalsIgnoreCase(dbname)) {
            conn.close();
         }
      }

   }

   // Translates a SQL Server / MySQL style request to PostgreSQL and runs it on the given connection.
   // Database and table creation/removal is mirrored in the sysdatabases and sysobjects tables.
   private static Statement executePgRequest(String request, boolean showErrors, DbConnection conn) {
      Statement s = null;
      int i;
      // Backup and restore requests that contain DISK=' are not handled for PostgreSQL and yield
      // null.
      if ((i = request.indexOf("DISK='")) != -1) {
         return null;
      } else {
         String tablename = "";
         int b = -1;
         int d = -1;
         int m = -1;
         String dbname;
         String sqlExec;
         // Queries starting with SELECT pg_ run unchanged on nmssql, connecting first if needed;
         // any failure closes the statement and returns null.
         if (request.regionMatches(true, 0, "SELECT pg_", 0, 10)) {
            if (conn.connection == null) {
               conn.getConnection("nmssql");
            }

            try {
               s = conn.connection.createStatement();
               s.execute(request);
            } catch (Exception ex) {
               if (s != null) {
                  try {
                     s.close();
                  } catch (Exception closeEx) {
                     ;
                  }
               }

               s = null;
            }

            return s;
         } else {
            int k;
            // The database name is the word before the first dot, found by scanning back to the
            // previous space: in "SELECT * FROM nmsSQL.alarmslog" the dot is at 20, k stops at the
            // space at 13, and dbname is "nmsSQL". No space before the dot means rejection.
            if ((i = request.indexOf('.')) != -1) {
               for(k = i; k > 0 && request.charAt(k) != ' '; --k) {
                  ;
               }

               if (k == 0) {
                  log.warn("no DBNAME in PGSQL request:" + request);
                  return null;
               }

               dbname = request.substring(k + 1, i);
            } else {
               // Without a dot only CREATE DATABASE, DROP DATABASE or USE at position 0 is
               // accepted, and the name is the last space-separated word, so "USE nmsSQL" gives
               // "nmsSQL".
               b = AddressUtils.indexOfIgnoreCase(request, "CREATE DATABASE ", 0);
               d = AddressUtils.indexOfIgnoreCase(request, "DROP DATABASE ", 0);
               m = AddressUtils.indexOfIgnoreCase(request, "USE ", 0);
               k = request.lastIndexOf(32);
               if ((b == 0 || d == 0 || m == 0) && (k = request.lastIndexOf(32)) != -1) {
                  dbname = request.substring(k + 1);
               } else {
                  log.warn("bad PGSQL request:" + request);
                  return null;
               }
            }

            String sendTheRequest;
            if (b == 0) {
               // Creates the lower-cased database from a temporary nmssql session, records the
               // name in its original case in master's sysdatabases, then points conn at the new
               // database and gives it an empty sysobjects table; errors of each statement are
               // ignored and only failed connections return null.
               String lowerName = dbname.toLowerCase();
               DbConnection tempConn;
               if ((tempConn = new DbConnection("")).getConnection("nmssql") == null) {
                  tempConn.disconnect();
                  return null;
               }

               sendTheRequest = "CREATE DATABASE " + lowerName;

               try {
                  s = tempConn.connection.createStatement();
                  s.execute(sendTheRequest);
                  s.close();
               } catch (Exception ex) {
                  ;
               }

               if (tempConn.getConnection("master") == null) {
                  tempConn.disconnect();
                  return null;
               }

               sendTheRequest = "INSERT INTO sysdatabases (name) VALUES ('" + dbname + "') ";

               try {
                  s = tempConn.connection.createStatement();
                  s.execute(sendTheRequest);
                  s.close();
               } catch (Exception ex) {
                  ;
               }

               // conn stays connected to the new database after this, so later requests on it run
               // there.
               if (conn.getConnection(lowerName) == null) {
                  tempConn.disconnect();
                  return null;
               }

               sendTheRequest = "CREATE TABLE sysobjects (name varchar(50) NOT NULL PRIMARY KEY, TYPE varchar(1) default 'U')";

               try {
                  s = conn.connection.createStatement();
                  s.execute(sendTheRequest);
                  s.close();
               } catch (Exception ex) {
                  ;
               }

               tempConn.disconnect();
               return s;
            } else if (d == 0) {
               // Pooled connections to the database are closed first; the drop runs from an nmssql
               // session and its sysdatabases row is then deleted from master.
               sendTheRequest = dbname.toLowerCase();
               releaseByName(dbname);
               DbConnection tempConn;
               if ((tempConn = new DbConnection("")).getConnection("nmssql") == null) {
                  tempConn.disconnect();
                  return null;
               }

               sqlExec = "DROP DATABASE " + sendTheRequest;

               try {
                  s = tempConn.connection.createStatement();
                  s.execute(sqlExec);
                  s.close();
               } catch (Exception ex) {
                  log.warn("error for:" + sqlExec, ex);
               }

               if (tempConn.getConnection("master") == null) {
                  tempConn.disconnect();
                  return null;
               }

               sqlExec = "DELETE FROM sysdatabases WHERE name='" + dbname + "'";

               try {
                  s = tempConn.connection.createStatement();
                  s.execute(sqlExec);
                  s.close();
               } catch (Exception ex) {
                  ;
               }

               tempConn.disconnect();
               return s;
            } else if (conn.getConnection(dbname.toLowerCase()) == null) {
               log.warn("Cannot connect to db=" + dbname + " in PGSQL request=" + request);
               return null;
            } else if (m == 0) {
               try {
                  s = conn.connection.createStatement();
               } catch (Exception ex) {
                  ;
               }

               return s;
            } else {
               // The longer dbname.dbo. prefix is stripped before dbname. so it is removed whole:
               // "nmsSQL.dbo.t" becomes "t".
               request = AddressUtils.replaceOccurrences(request, dbname + ".dbo.", "", true);
               request = AddressUtils.replaceOccurrences(request, dbname + ".", "", true);
               // The datetime default is rewritten before getdate() is replaced, otherwise its
               // getdate() would become CURDATE() and this pattern would no longer match.
               request = AddressUtils.replaceOccurrences(request, "datetime DEFAULT (getdate())", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP", true);
               request = AddressUtils.replaceOccurrences(request, "getdate()", "CURDATE()", true);
               // A bare "INSERT t" becomes "INSERT INTO t"; requests already using INSERT INTO are
               // left alone.
               if ((i = AddressUtils.indexOfIgnoreCase(request, "INSERT ", 0)) == 0 && !request.regionMatches(true, 0, "INSERT INTO ", 0, 12)) {
                  request = AddressUtils.replaceOccurrences(request, "INSERT ", "INSERT INTO ", true);
               }

               int q;
               // TOP n becomes a trailing LIMIT: for "SELECT TOP 5 a FROM t" the space after 5 is
               // at 12, giving "SELECT " + " a FROM t" + " LIMIT 5".
               if (request.regionMatches(true, 0, "SELECT TOP ", 0, 11) && (i = request.indexOf(32, 11)) != -1) {
                  sqlExec = " LIMIT " + request.substring(11, i);
                  request = request.substring(0, 7) + request.substring(i) + sqlExec;
               }

               // HEX() and 0x literals become encode(...,'hex') and decode('...','hex')
               request = AddressUtils.replaceOccurrences(request, "HEX(", "encode(", true);
               i = 0;

               // Each encode( gets ,'hex' before the next closing parenthesis, so "encode(data)"
               // becomes "encode(data,'hex')"; i moves past the name so the same call is not
               // processed twice.
               while((i = AddressUtils.indexOfIgnoreCase(request, "encode(", i)) != -1 && (q = request.indexOf(41, i + 7)) != -1) {
                  request = request.substring(0, q) + ",'hex'" + request.substring(q);
                  i += 7;
               }

               // "k=0x1A2B" becomes "k=decode('1A2B','hex')": the eight-character "decode('"
               // replaces "0x", so the digits start at i+8, the suffix goes before the next
               // delimiter or the end, and the search resumes at q+8, past that suffix.
               for(i = 0; (i = request.indexOf("0x", i)) != -1; i = q + 8) {
                  sqlExec = request.substring(0, i) + "decode('" + request.substring(i + 2);
                  if ((q = AddressUtils.indexOfAnyCharFrom(sqlExec, " ,')(\"\n\t;:=", i + 8)) == -1) {
                     q = sqlExec.length();
                  }

                  request = sqlExec.substring(0, q) + "','hex')" + sqlExec.substring(q);
               }

               request = AddressUtils.replaceOccurrences(request, "CREATE CLUSTERED INDEX", "CREATE INDEX", true);
               int e;
               // Double spaces are collapsed first so the multi-word patterns below match;
               // specific IDENTITY forms are replaced before bare IDENTITY, and varbinary( before
               // binary( so it cannot turn into varbytea(.
               if ((e = AddressUtils.indexOfIgnoreCase(request, "CREATE TABLE ", 0)) == 0) {
                  while(request.indexOf("  ") != -1) {
                     request = AddressUtils.replaceOccurrences(request, "  ", " ", false);
                  }

                  request = AddressUtils.replaceOccurrences(request, "INT IDENTITY NOT NULL", "serial PRIMARY KEY", true);
                  request = AddressUtils.replaceOccurrences(request, "int identity(1,1)", "serial PRIMARY KEY", true);
                  request = AddressUtils.replaceOccurrences(request, "INT NOT NULL IDENTITY(1,1)", "serial", true);
                  request = AddressUtils.replaceOccurrences(request, "INT NOT NULL AUTO_INCREMENT PRIMARY KEY", "serial PRIMARY KEY", true);
                  request = AddressUtils.replaceOccurrences(request, "INT AUTO_INCREMENT", "serial", true);
                  request = AddressUtils.replaceOccurrences(request, "IDENTITY", "PRIMARY KEY", true);
                  request = AddressUtils.replaceOccurrences(request, "tinyint", "smallint", true);
                  request = AddressUtils.replaceOccurrences(request, "datetime", "TIMESTAMP", true);
                  request = AddressUtils.replaceOccurrences(request, "varbinary(", "bytea(", true);
                  request = AddressUtils.replaceOccurrences(request, "binary(", "bytea(", true);

                  // bytea takes no length, so drop the "(n)" part
                  for(i = 0; (i = AddressUtils.indexOfIgnoreCase(request, "bytea(", i)) != -1 && (q = request.indexOf(41, i + 6)) != -1; i += 5) {
                     // "data bytea(16) NULL" becomes "data bytea NULL"; i advances 5 so the next
                     // search starts inside the shortened word and finds the following one.
                     request = request.substring(0, i + 5) + request.substring(q + 1);
                  }

                  // The table name runs from just after "CREATE TABLE " (13 characters) to the
                  // next space, newline or semicolon; it is needed to register the table in
                  // sysobjects.
                  if ((q = AddressUtils.indexOfAnyCharFrom(request, " \n;", e + 13)) == -1) {
                     log.warn("Bad CREATE TABLE request, no end ' '");
                     if (log.isInfoEnabled()) {
                        log.info(request);
                     }

                     return null;
                  }

                  tablename = request.substring(e + 13, q);
                  tablename.trim();
               }

               int f;
               // "DROP TABLE alarmslog" gives tablename "alarmslog"; with no delimiter the name
               // runs to the end of the request.
               if ((f = AddressUtils.indexOfIgnoreCase(request, "DROP TABLE ", 0)) == 0) {
                  if ((q = AddressUtils.indexOfAnyCharFrom(request, " \n;", f + 11)) == -1) {
                     q = request.length();
                  }

                  tablename = request.substring(f + 11, q);
                  tablename = tablename.trim();
               }

               // q now counts attempts: at most two runs, the second only after varchar columns
               // were shortened.
               q = 0;

               while(q < 2) {
                  try {
                     s = conn.connection.createStatement();
                     s.execute(request);
                     // e and f are 0 only when the request starts with CREATE TABLE or DROP TABLE,
                     // so sysobjects changes only after the main statement succeeded; an error in
                     // this bookkeeping is handled as a failure of the whole request.
                     if (e != -1) {
                        Statement aux = conn.connection.createStatement();
                        aux.execute("INSERT INTO sysobjects (name) VALUES ('" + tablename + "') ");
                        aux.close();
                     }

                     if (f != -1) {
                        Statement aux = conn.connection.createStatement();
                        aux.execute("DELETE FROM sysobjects WHERE name='" + tablename + "'");
                        aux.close();
                     }

                     return s;
                  } catch (Exception ex) {
                     // on a failed CREATE TABLE, retry once with varchar columns limited to 255
                     if (e != -1 && q == 0) {
                        k = 0;
                        boolean shortened = false;

                        // "name varchar(1000)" becomes "name VARCHAR(255)"; lower-case is searched
                        // before upper-case, and the loop stops at the first varchar of 255 or
                        // less, so oversized columns after it keep their size.
                        while((i = request.indexOf("varchar(", k)) != -1 || (i = request.indexOf("VARCHAR(", k)) != -1) {
                           int v;
                           if ((v = (int)AddressUtils.parseNumberAt(request, (int[])null, i + 8)) <= 255) {
                              break;
                           }

                           shortened = true;
                           k = request.indexOf(41, i + 8);
                           request = request.substring(0, i) + "VARCHAR(255)" + request.substring(k + 1);
                           if (log.isInfoEnabled()) {
                              log.info("replacing varchar(" + v + ") to VARCHAR(255) in CREATE TABLE request");
                           }
                        }

                        if (shortened) {
                           ++q;
                           continue;
                        }
                     }

                     // showErrors chooses between a message to the user and an info log; the
                     // statement created for the failed attempt is still returned rather than
                     // null.
                     if (showErrors) {
                        MainMvConf.showMessage(ex.toString());
                     } else if (log.isInfoEnabled()) {
                        log.info(ex.getMessage() + "\nSQL=" + request);
                     }

                     return s;
                  }
               }

               return s;
            }
         }
      }
   }

   /**
    * Runs request on conn, or on the main connection when conn is null, and returns the statement
    * whose results fillResults reads; PostgreSQL requests go to executePgRequest and the rest of
    * the method is the MySQL path.
    */
   public static Statement execute2(String request, boolean showErrors, DbConnection conn, CtrlWindow map) {
      int e = -1;
      DbConnection odbcC = mainConnection;
      if (conn != null) {
         odbcC = conn;
      }

      if (MainMvConf.sqlMode == SqlType.SQL_NONE) {
         return null;
      } else if (request.indexOf("EXEC sp_dboption ") != -1) {
         if (log.isInfoEnabled()) {
            log.info("Ignoring SQLrequest:" + request);
         }

         return null;
      } else {
         // Trimmed first because the keyword checks below require the keyword at position 0.
         request = request.trim();
         if (MainMvConf.sqlMode == SqlType.SQL_PGSQL) {
            return executePgRequest(request, showErrors, odbcC);
         } else {
            Statement s = null;
            DbConnection tmpConn = null;
            // reconnect returns the same connection if it is open, otherwise a new one or null,
            // and updates mainConnection or map.panel; a null here makes the createStatement call
            // in the loop throw, which is reported as a failed request.
            tmpConn = reconnect(odbcC, map);
            // MySQL has no dbo schema, so "nmsSQL.dbo.alarmslog" becomes "nmsSQL.alarmslog".
            request = AddressUtils.replaceOccurrences(request, "dbo.", "", true);
            request = AddressUtils.replaceOccurrences(request, "getdate()", "CURDATE()", true);
            int i;
            int k;
            if (request.regionMatches(true, 0, "SELECT TOP ", 0, 11) && (i = request.indexOf(32, 11)) != -1) {
               String sqlExec = " LIMIT " + request.substring(11, i);
               request = request.substring(0, 7) + request.substring(i) + sqlExec;
            }

            String sdb = null;
            String stable = null;
            int b = -1;
            if ((b = AddressUtils.indexOfMaybeIgnoreCase(request, "CREATE DATABASE ", 0, true)) == 0) {
               // Spaces and newlines after the keyword are skipped and the name runs to a
               // delimiter, so "CREATE DATABASE  logs;" gives "logs".
               for(i = b + 16; request.charAt(i) == ' ' || request.charAt(i) == '\n'; ++i) {
                  ;
               }

               if ((k = AddressUtils.indexOfAnyCharFrom(request, " \n;", i)) == -1) {
                  k = request.length();
               }

               sdb = request.substring(i, k);
            }

            // MySQL tables must be named as db.table: "CREATE TABLE nmsSQL.events (" gives sdb
            // "nmsSQL" and stable "events", and a request without a dot is rejected with a
            // message.
            if ((e = AddressUtils.indexOfMaybeIgnoreCase(request, "CREATE TABLE ", 0, true)) == 0) {
               while(request.indexOf("  ") != -1) {
                  request = AddressUtils.replaceOccurrences(request, "  ", " ", false);
               }

               request = AddressUtils.replaceOccurrences(request, "identity(1,1)", "AUTO_INCREMENT PRIMARY KEY", true);
               request = AddressUtils.replaceOccurrences(request, "IDENTITY ", "AUTO_INCREMENT PRIMARY KEY ", true);
               request = AddressUtils.replaceOccurrences(request, "INT DEFAULT (0) NULL", "INT NULL DEFAULT 0", true);
               request = AddressUtils.replaceOccurrences(request, "datetime DEFAULT (getdate())", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP", true);
               if ((i = request.indexOf(46, e + 13)) == -1) {
                  MainMvConf.showMessage("Bad request " + request);
                  return null;
               }

               sdb = request.substring(e + 13, i);
               sdb = sdb.trim();
               if ((k = AddressUtils.indexOfAnyCharFrom(request, " \n;", i)) == -1) {
                  MainMvConf.showMessage("Bad request " + request);
                  return null;
               }

               stable = request.substring(i + 1, k);
            }

            int d = -1;
            // The dropped database name runs from after "DROP DATABASE " (14 characters) to a
            // delimiter or the end.
            if ((d = AddressUtils.indexOfMaybeIgnoreCase(request, "DROP DATABASE ", 0, true)) == 0) {
               if ((k = AddressUtils.indexOfAnyCharFrom(request, " \n;", d + 14)) == -1) {
                  k = request.length();
               }

               sdb = request.substring(d + 14, k);
            }

            int t = -1;
            // DROP TABLE also requires the db.table form so the matching sysobjects row can be
            // deleted.
            if ((t = AddressUtils.indexOfMaybeIgnoreCase(request, "DROP TABLE ", 0, true)) == 0) {
               if ((i = request.indexOf(46, t + 11)) == -1) {
                  MainMvConf.showMessage("Bad request " + request);
                  return null;
               }

               sdb = request.substring(t + 11, i);
               if ((k = AddressUtils.indexOfAnyCharFrom(request, " \n;", i)) == -1) {
                  k = request.length();
               }

               stable = request.substring(i + 1, k);
            }

            if ((i = request.indexOf("DISK='")) != -1) {
               // Removes the five characters "DISK=" but keeps the quote and appends a semicolon:
               // "BACKUP DATABASE x TO DISK='f.bak'" becomes "BACKUP DATABASE x TO 'f.bak';".
               request = request.substring(0, i) + request.substring(i + 5) + ";";
            }

            String substring = "RESTORE";
            request = AddressUtils.replaceSubstring(request, "RESTORE DATABASE", substring);
            request = AddressUtils.replaceSubstring(request, " WITH REPLACE,RECOVERY", " OVERWRITE");

            // k counts attempts; the loop runs at most twice and the second run only follows
            // varchar shortening.
            for(k = 0; k < 2; ++k) {
               try {
                  s = tmpConn.connection.createStatement();
                  s.execute(request);
                  // keep the master.sysdatabases and <db>.sysobjects catalogs in step
                  if (b != -1) {
                     // A new database gets a row in master.sysdatabases and its own sysobjects
                     // table.
                     Statement aux = tmpConn.connection.createStatement();
                     aux.execute("INSERT master.sysdatabases (name) VALUES ('" + sdb + "') ");
                     aux.close();
                     aux = tmpConn.connection.createStatement();
                     aux.execute("CREATE TABLE " + sdb + ".sysobjects (name varchar(50) NOT NULL PRIMARY KEY, TYPE varchar(1) default 'U')");
                     aux.close();
                  }

                  if (e != -1) {
                     Statement aux = tmpConn.connection.createStatement();
                     aux.execute("INSERT " + sdb + ".sysobjects (name) VALUES ('" + stable + "') ");
                     aux.close();
                  }

                  // These bookkeeping statements run only after the main statement succeeded,
                  // mirroring the PostgreSQL path.
                  if (d != -1) {
                     Statement aux = tmpConn.connection.createStatement();
                     aux.execute("DELETE FROM master.sysdatabases WHERE name='" + sdb + "'");
                     aux.close();
                  }

                  if (t != -1) {
                     Statement aux = tmpConn.connection.createStatement();
                     aux.execute("DELETE FROM " + sdb + ".sysobjects WHERE name='" + stable + "'");
                     aux.close();
                  }

                  break;
               } catch (Exception ex) {
                  // on a failed CREATE TABLE, retry once with varchar columns limited to 255
                  if (e != -1 && k == 0) {
                     int start = 0;
                     boolean shortened = false;

                     // Same shortening rule as the PostgreSQL path: stop at the first varchar of
                     // 255 or less, otherwise replace the size with 255.
                     while((i = request.indexOf("varchar(", start)) != -1 || (i = request.indexOf("VARCHAR(", start)) != -1) {
                        int v;
                        if ((v = (int)AddressUtils.parseNumberAt(request, (int[])null, i + 8)) <= 255) {
                           break;
                        }

                        shortened = true;
                        start = request.indexOf(41, i + 8);
                        request = request.substring(0, i) + "VARCHAR(255)" + request.substring(start + 1);
                        if (log.isInfoEnabled()) {
                           log.info("replacing varchar(" + v + ") to VARCHAR(255) in CREATE TABLE request");
                        }
                     }

                     if (shortened) {
                        // Runs the loop again with the shortened request as the second and last
                        // attempt.
                        continue;
                     }
                  }

                  if (showErrors) {
                     log.warn(ex);
                     MainMvConf.showMessage(ex.toString());
                  } else if (log.isInfoEnabled()) {
                     log.info(ex.getMessage() + "\nSQL=" + request);
                  }
                  break;
               }
            }

            // s is the statement from the last attempt, successful or not, or null when no
            // statement could be created.
            return s;
         }
      }
   }

   /**
    * Copies only the first row, column by column into table variables 0, 1 and so on; the column
    * count is found by reading until getString throws for an index past the last column.
    */
   public static int fillResults(Statement statement, VariableTable table, boolean showErrors) {
      if (MainMvConf.sqlMode == SqlType.SQL_NONE) {
         return 0;
      } else {
         int n = 0;
         int i = 0;

         try {
            ResultSet rs = statement.getResultSet();
            if (rs != null && rs.next()) {
               // read the columns of the first row until the driver reports no more
               while(true) {
                  String value;
                  try {
                     value = rs.getString(++i);
                  } catch (SQLException ex) {
                     // The normal exit: returns 1 if at least one column was copied, 0 otherwise.
                     return n == 0 ? 0 : 1;
                  }

                  // SQL NULL is stored as an empty string.
                  if (value == null) {
                     value = "";
                  }

                  ++n;
                  Variable var;
                  // JDBC columns are 1-based, so column i goes to variable i-1; missing variables
                  // are created.
                  if ((var = table.getVariable(i - 1)) == null) {
                     var = table.createVariableAt(i - 1);
                  }

                  var.data.setString(value, (short)4);
               }
            } else {
               return 0;
            }
         } catch (Exception ex) {
            log.warn("SQL error retreiving results", ex);
            return 0;
         }
      }
   }

   /**
    * A pooled connection has its inUse flag cleared; unless closeAlsoInPool is set it stays open
    * in its slot for reuse. Otherwise, or for a connection not in the pool, it is disconnected and
    * any mainConnection or alarmsConnection reference to it is cleared; poolSize is never reduced
    * here.
    */
   public static void releaseConnection(DbConnection connection, boolean closeAlsoInPool) {
      if (connection == null) {
         return;
      } else {
         int i = 0;

         while(i < poolSize) {
            if (pool[i] == connection) {
               inUse[i] = false;
               // a pooled connection stays open unless it is to be closed
               if (!closeAlsoInPool) {
                  return;
               }

               pool[i] = null;
               break;
            }

            ++i;
         }

         connection.disconnect();
         if (connection == mainConnection) {
            mainConnection = null;
         }

         if (connection == alarmsConnection) {
            alarmsConnection = null;
         }

      }
   }

   /**
    * Hands out the first free, non-null slot, marks it used and revives it through reconnect; the
    * slot then holds whatever reconnect returns, which is null when no new connection could be
    * opened.
    */
   public static DbConnection acquireFreeConnection() {
      for(int i = 0; i < poolSize; ++i) {
         if (inUse[i] == false && pool[i] != null) {
            inUse[i] = true;
            pool[i] = reconnect(pool[i], (CtrlWindow)null);
            return pool[i];
         }
      }

      return null;
   }

   /**
    * Runs "select 1" on the main connection and each open pooled connection, ignoring errors; a
    * dead connection is only replaced later, when reconnect finds it closed.
    */
   public static void pingConnections() {
      if (mainConnection != null && mainConnection.connection != null) {
         try {
            Statement st = mainConnection.connection.createStatement();
            st.execute("select 1");
            st.close();
         } catch (Exception ex) {
            ;
         }
      }

      for(int i = 0; i < poolSize; ++i) {
         DbConnection conn;
         if ((conn = pool[i]) != null && conn.connection != null) {
            try {
               Statement st = conn.connection.createStatement();
               st.execute("select 1");
               st.close();
            } catch (Exception ex) {
               ;
            }
         }
      }

   }

   private static DbConnection reconnect(DbConnection oldC, CtrlWindow MapWin) {
      DbConnection newC = null;

      try {
         // An open connection is returned unchanged, so calling this on every use is cheap.
         if (oldC.connection != null && !oldC.connection.isClosed()) {
            return oldC;
         }

         // A PostgreSQL connection with an empty dbName and no JDBC connection is returned as is,
         // since such connections pick their database later through getConnection in
         // executePgRequest.
         if (oldC.dbName.equals("") && oldC.connection == null && MainMvConf.sqlMode == SqlType.SQL_PGSQL) {
            return oldC;
         }

         // A new DbConnection is built from the old one's dbName and the old one is then
         // disconnected.
         newC = new DbConnection(oldC.dbName);
         oldC.disconnect();
      } catch (Exception ex) {
         log.warn("bad sql Reconnect", ex);
         newC = null;
      }

      // A replacement that failed to open is treated as no connection at all.
      if (newC != null && newC.connection == null) {
         newC = null;
      }

      // References held in mainConnection, alarmsConnection or the window's panel are repointed to
      // the replacement, or to null, so later users do not see the dead connection.
      String descr = "unknown";
      if (oldC == mainConnection) {
         descr = "main";
         mainConnection = newC;
      }

      if (oldC == alarmsConnection) {
         descr = "alarms";
         alarmsConnection = newC;
      }

      if (MapWin != null && MapWin.panel == oldC) {
         descr = "descriptor";
         MapWin.panel = newC;
      }

      log.warn("reconnecting timed-out DB connection, type=" + descr);
      return newC;
   }

   /**
    * Order of preference: a free pooled connection, nothing if the pool is marked exhausted, the
    * first null slot below poolSize, and finally a new slot at poolSize, up to 250.
    */
   public static DbConnection openAdditionalConnection() {
      String str = "";
      if (MainMvConf.sqlMode == SqlType.SQL_NONE) {
         return null;
      } else {
         str = "";
         DbConnection temp;
         if ((temp = acquireFreeConnection()) != null) {
            return temp;
         } else if (poolExhausted) {
            return null;
         } else {
            int index = -1;

            for(int i = 0; i < poolSize; ++i) {
               if (pool[i] == null) {
                  index = i;
                  break;
               }
            }

            // No null slot and all 250 slots used: a message is posted and null returned.
            if (index == -1 && poolSize >= pool.length) {
               ServiceRouter.postMessage("Too many SQL connections!!! ***", 11);
               return null;
            } else {
               // Under PostgreSQL a missing JDBC connection is accepted because the database is
               // chosen later; only a failure under another engine marks the pool exhausted.
               if ((temp = new DbConnection(str)).connection == null && MainMvConf.sqlMode != SqlType.SQL_PGSQL) {
                  ServiceRouter.postMessage("Error in Additional SQLConnect", 11);
                  poolExhausted = true;
                  return null;
               } else {
                  if (index == -1) {
                     // Appends at the old poolSize: with poolSize 3 the connection goes to slot 3
                     // and poolSize becomes 4.
                     index = poolSize++;
                  }

                  pool[index] = temp;
                  inUse[index] = true;
                  if (log.isInfoEnabled()) {
                     // The alarm about the new connection is logged only when info logging is
                     // enabled.
                     String alarm = "Opening another SQL connection n_addconnections=" + poolSize;
                     AlarmManager.logAlarm(alarm);
                  }

                  return temp;
               }
            }
         }
      }
   }

   /**
    * Connects to the postgres database so nmssql and master can be dropped and recreated without
    * being in use; drop errors, such as a missing database, are only logged. master gets
    * sysdatabases listing nmssql, and nmssql gets alarmslog plus sysobjects registering it.
    * Returns 1 on success; any other failure returns 0 and disconnects tmpConn.
    */
   private static int createPgDatabase(DbConnection tmpConn) {
      if (tmpConn == null) {
         return 0;
      } else {
         Statement s = null;
         String alarmslog_sql = "CREATE TABLE alarmslog (  uniqueid serial PRIMARY KEY,   ctime int,   sever smallint,   mapname varchar(32),   devname varchar(32),   alrstr text)";
         int rv = 0;

         tmpConn.getConnection("postgres");
         if (tmpConn.connection == null) {
            log.warn("PGSQL: Cannot connect to 'postgres' while creating DB");
            return 0;
         }

         try {
            log.info("PGSQL: Creating database nmsSQL and master");

            try {
               s = tmpConn.connection.createStatement();
               s.execute("DROP DATABASE nmssql");
               s.close();
            } catch (SQLException ex) {
               log.warn("PGSQL:error droping db", ex);
            }

            try {
               s = tmpConn.connection.createStatement();
               s.execute("DROP DATABASE master");
               s.close();
            } catch (SQLException ex) {
               log.warn("PGSQL: error droping db", ex);
            }

            s = tmpConn.connection.createStatement();
            s.execute("CREATE DATABASE nmssql");
            s.close();
            s = tmpConn.connection.createStatement();
            s.execute("CREATE DATABASE master");
            s.close();
            log.info("PGSQL: nmsSQL and master are created OK!");
            // getConnection switches the same DbConnection between databases, so each following
            // statement runs in the database just selected.
            if (tmpConn.getConnection("master") == null) {
               return 0;
            }

            s = tmpConn.connection.createStatement();
            s.execute("CREATE TABLE sysdatabases (name varchar(50) NOT NULL PRIMARY KEY);");
            s.close();
            s = tmpConn.connection.createStatement();
            s.execute("INSERT INTO sysdatabases (name) VALUES ('nmssql');");
            s.close();
            // Table drops below cover leftovers and are only logged on failure, since the database
            // was just created.
            if (tmpConn.getConnection("nmssql") == null) {
               return 0;
            }

            try {
               s = tmpConn.connection.createStatement();
               s.execute("DROP TABLE alarmslog");
               s.close();
            } catch (SQLException ex) {
               log.warn("error droping alarmslog table", ex);
            }

            try {
               s = tmpConn.connection.createStatement();
               s.execute("DROP TABLE sysobjects");
               s.close();
            } catch (SQLException ex) {
               log.warn("error droping sysobjects table", ex);
            }

            s = tmpConn.connection.createStatement();
            s.execute(alarmslog_sql);
            s.close();
            s = tmpConn.connection.createStatement();
            s.execute("CREATE TABLE sysobjects (name varchar(50) NOT NULL PRIMARY KEY, TYPE varchar(1) default 'U')");
            s.close();
            s = tmpConn.connection.createStatement();
            s.execute("INSERT INTO sysobjects (name) VALUES ('alarmslog')");
            s.close();
            rv = 1;
            log.info("PGSQL: Done creating Database, it is OK!");
         } catch (Exception ex) {
            Exception exception = ex;
            exception.printStackTrace();
            tmpConn.disconnect();
         }

         return rv;
      }
   }

   /**
    * Same layout as the PostgreSQL build, but one connection is used throughout and each table is
    * named with its database, such as nmsSQL.alarmslog. A null or unopened connection returns 0 at
    * once; any failure after the drops returns 0 and disconnects tmpConn.
    */
   private static int createMySqlDatabase(DbConnection tmpConn) {
      if (tmpConn != null && tmpConn.connection != null) {
         Statement s = null;
         String alarmslog_sql = "CREATE TABLE nmsSQL.alarmslog (  uniqueid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,   ctime int,   sever tinyint,   mapname varchar(32),   devname varchar(32),   alrstr text)";
         int rv = 0;

         try {
            log.info("Creating database nmsSQL and master");

            try {
               s = tmpConn.connection.createStatement();
               s.execute("DROP DATABASE nmsSQL");
               s.close();
            } catch (SQLException ex) {
               log.warn("error droping db", ex);
            }

            try {
               s = tmpConn.connection.createStatement();
               s.execute("DROP DATABASE master");
               s.close();
            } catch (SQLException ex) {
               log.info("error droping db", ex);
            }

            s = tmpConn.connection.createStatement();
            s.execute("CREATE DATABASE nmsSQL");
            s.close();
            s = tmpConn.connection.createStatement();
            s.execute("CREATE DATABASE master");
            s.close();
            s = tmpConn.connection.createStatement();
            s.execute("CREATE TABLE master.sysdatabases (name varchar(50) NOT NULL PRIMARY KEY)");
            s.close();
            s = tmpConn.connection.createStatement();
            // MySQL accepts INSERT without INTO, so this catalog row is written as is.
            s.execute("INSERT master.sysdatabases (name) VALUES ('nmsSQL') ");
            s.close();

            try {
               s = tmpConn.connection.createStatement();
               s.execute("DROP TABLE nmsSQL.alarmslog");
               s.close();
            } catch (SQLException ex) {
               log.warn("error droping alarmslog table", ex);
            }

            try {
               s = tmpConn.connection.createStatement();
               s.execute("DROP TABLE nmsSQL.sysobjects");
               s.close();
            } catch (SQLException ex) {
               log.warn("error droping sysobjects table", ex);
            }

            s = tmpConn.connection.createStatement();
            s.execute(alarmslog_sql);
            s.close();
            s = tmpConn.connection.createStatement();
            s.execute("CREATE TABLE nmsSQL.sysobjects (name varchar(50) NOT NULL PRIMARY KEY, TYPE varchar(1) default 'U')");
            s.close();
            s = tmpConn.connection.createStatement();
            s.execute("INSERT nmsSQL.sysobjects (name) VALUES ('alarmslog') ");
            s.close();
            // Reached only when every create and insert above succeeded.
            rv = 1;
         } catch (Exception ex) {
            Exception exception = ex;
            exception.printStackTrace();
            tmpConn.disconnect();
         }

         return rv;
      } else {
         return 0;
      }
   }
}
