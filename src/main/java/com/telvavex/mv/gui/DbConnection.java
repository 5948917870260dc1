/*
 * Wraps one JDBC connection together with the database name it was opened for. getConnection
 * reuses the open connection when the name matches; otherwise it closes the connection and
 * reconnects through DriverManager, using the URL and user of SqlManager.dbType. The constructor
 * connects at once unless MainMvConf.sqlMode is SQL_PGSQL, in which case the first getConnection
 * call opens the connection.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.UserAuthManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/*
 Handles single DB connection
 */

public final class DbConnection 
{

    public Connection connection;
    String dbName;

    public DbConnection(String dbName)
    {
        connection = null;
        // dbName is set only at the end of a successful connect. When the constructor skips
        // connecting, connection stays null, so getConnection connects.
        this.dbName = "";
        if(MainMvConf.sqlMode != SqlType.SQL_PGSQL)
            connect(dbName);
    }

    public final synchronized void disconnect()
    {
        close();
    }

    public final void close()
    {
        if(connection != null)
        {
            SqlManager.log.info("Closing DB Conn");
            try
            {
                connection.close();
            }
            catch(SQLException sqlexception) { }
        }
        // Clearing both fields makes the next getConnection reconnect. Close errors are ignored,
        // so the state is reset either way.
        connection = null;
        dbName = "";
    }

	private Connection connect(String dbName) {
		if (connection != null)
			close();
		SqlType sqlType;
		if ((sqlType = MainMvConf.sqlMode) == SqlType.SQL_NONE)
			sqlType = SqlManager.dbType;
		String dbNameCud = dbName;
		// For SQL_MYSQL the database name is not appended to the URL.
		if (sqlType == SqlType.SQL_MYSQL)
			dbNameCud = "";
		// There are two attempts. The first passes UserAuthManager.getSqlUsername(sqlType) as the
		// password and the retry passes an empty one. After the second failure, an alarm is logged
		// through AlarmManager, the error is logged and null is returned.
		for (int retries = 0; retries < 2; retries++)
			try {
				String pwd;
				if (retries == 0)
					pwd = UserAuthManager.getSqlUsername(sqlType);
				else
					pwd = "";
				if (SqlManager.log.isInfoEnabled())
					SqlManager.log.info((new StringBuilder("Connecting to DB "))
							.append(SqlManager.dbType.getUrl()).append(dbNameCud)
							.append(" ").append(SqlManager.dbType.getUser())
							.toString());
				connection = DriverManager.getConnection((new StringBuilder(
						String.valueOf(SqlManager.dbType.getUrl()))).append(
						dbNameCud).toString(), SqlManager.dbType.getUser(), pwd);
				break;
			} catch (Exception e) {
				if (retries == 0) {
					SqlManager.log.warn("DBConnection failed, retrying...");
				} else {
					String errMsg = (new StringBuilder(
							"Cannot connect to the NMS database ")).append(
							SqlManager.dbType.getUrl()).append(dbNameCud)
							.append(", ").append(SqlManager.dbType.getUser())
							.append("!!!").toString();
					AlarmManager.logAlarmWithSeverity(errMsg, 0, 1);
					SqlManager.log.error(errMsg, e);
					this.dbName = "";
					return connection = null;
				}
			}
		if (SqlManager.log.isInfoEnabled())
			if (connection != null) {
				if (SqlManager.log.isInfoEnabled())
					SqlManager.log.info((new StringBuilder("Connected to DB OK, connections="))
							.append(SqlManager.poolSize).toString());
			} else {
				SqlManager.log.error("Could not connect to DB");
			}
		// Reached only after success. It records the requested name, not the possibly emptied URL
		// suffix, for later reuse checks in getConnection.
		this.dbName = dbName;
		return connection;
	}

   public final Connection getConnection(String dbName)
    {
        if(connection != null && this.dbName.equals(dbName))
            return connection;
        return connect(dbName);
    }
}
