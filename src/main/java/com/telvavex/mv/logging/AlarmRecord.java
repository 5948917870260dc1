/*
 * Carries one alarm into the alarmslog table and edits stored rows' text. insertAlarm binds the
 * row and reads the generated uniqueid, falling back to SELECT MAX(uniqueid) when the driver
 * rejects generated-key requests. It then posts the alarm line back through
 * AlarmManager.queueSqlAlarm with that identity, and it does so on every path. updateAlarm treats
 * time as a uniqueid: it reads the stored text, pads it to 430 characters, edits its whenAck= or
 * identity= region and writes it back. Each construction increments AlarmManager.pendingAlarms,
 * which decrementPending lowers.
 */
package com.telvavex.mv.logging;

import com.telvavex.mv.gui.DbConnection;
import com.telvavex.mv.gui.SqlManager;
import com.telvavex.mv.gui.SqlType;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.kernel.alarm.AlarmRule;
import com.telvavex.util.AddressUtils;
import com.text.format.Formatter;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class AlarmRecord {
    private final long time;
    private final int severity;
    private final String mapName;
    private final String devName;
    private final String alarmText;
    private final String timeText;
    private final String sourceName;
    final int flags;
    private final Device2 device;
    private final VariableTable data;
    private final AlarmRule context;
    /**
     * In updateAlarm, true writes identity and sourceName into the text; false blanks the whenAck=
     * region.
     */
    private final boolean identityMode;

    public AlarmRecord(long time, int severity, String mapName, String devName, String alarmText, String timeText, String sourceName, int flags, Device2 device, VariableTable data, AlarmRule context, boolean identityMode) {
        this.time = time;
        this.severity = severity;
        this.flags = flags;
        this.mapName = mapName;
        this.devName = devName;
        this.alarmText = alarmText;
        this.timeText = timeText;
        this.sourceName = sourceName;
        ++AlarmManager.pendingAlarms;
        this.device = device;
        this.data = data;
        this.context = context;
        this.identityMode = identityMode;
    }

    /**
     * Lowers the counter the constructor raised; raiseAlarm's flood guard reads it.
     */
    public static void decrementPending() {
        --AlarmManager.pendingAlarms;
    }

    // Replaces characters that would break out of a quoted SQL string literal.
    private static String sqlSafe(String value) {
        return value == null ? null : value.replace('\'', '/').replace('\\', '/');
    }

    /**
     * mapName and devName pass through sqlSafe; alarmText is bound as given, and raiseAlarm has
     * already replaced those characters in its messages.
     */
    private void bindInsert(PreparedStatement insert) throws SQLException {
        insert.setLong(1, this.time);
        insert.setInt(2, this.severity);
        insert.setString(3, sqlSafe(this.mapName));
        insert.setString(4, sqlSafe(this.devName));
        insert.setString(5, this.alarmText);
    }

    final boolean insertAlarm(DbConnection connection) {
        String sql;
        sql = "";
        String identity = null;
        boolean ok = true;
        ResultSet keys = null;
        // The default form qualifies the table with nmsSQL and omits INTO; PGSQL mode swaps in the
        // INTO form.
        String insertFormat = "INSERT nmsSQL.alarmslog (ctime,sever,mapname,devname,alrstr) VALUES (?,?,?,?,?) ";
        String pgsqlFormat = "INSERT INTO alarmslog (ctime,sever,mapname,devname,alrstr) VALUES (?,?,?,?,?) ";
        if (MainMvConf.sqlMode == SqlType.SQL_PGSQL) {
            insertFormat = pgsqlFormat;
        }

        sql = insertFormat;

        Statement statement = null;

        try {
            // The 1 is Statement.RETURN_GENERATED_KEYS, which asks the driver for the new
            // uniqueid.
            PreparedStatement insert = connection.connection.prepareStatement(sql, 1);
            statement = insert;
            bindInsert(insert);
            insert.executeUpdate();
        } catch (Exception e) {
            String errorText;
            if ((errorText = e.getLocalizedMessage()) == null || errorText.indexOf("utogenerated keys") == -1) {
                AlarmManager.LOGGER.info("puttodb alam request failed " + e.getLocalizedMessage() + " " + connection.connection);
                statement = null;
            } else {
                try {
                    if (statement != null) {
                        statement.close();
                    }

                    PreparedStatement insert = connection.connection.prepareStatement(sql);
                    bindInsert(insert);
                    insert.executeUpdate();
                    insert.close();
                    statement = connection.connection.createStatement();
                    keys = statement.executeQuery("SELECT MAX(uniqueid) FROM alarmslog");
                } catch (Exception retryError) {
                    statement = null;
                    AlarmManager.LOGGER.info("puttodb failed" + retryError.getLocalizedMessage() + "\n" + sql);
                }
            }
        }

        // A null statement means no insert succeeded, so a severity 1 (WARNING) error line is
        // queued and the result is false.
        if (statement == null) {
            try {
                sql = Formatter.format("%s:%18s:%18s:%8s:%s", new Object[]{this.timeText, "Not Apply", "NMS", AlarmManager.alarmSeverityNames[1], "Insert: SQL request error!"});
            } catch (IOException e) {
            }

            AlarmManager.queueSqlAlarm(sql, null, null, null, null, 1);
            ok = false;
        } else {
            int id = -1;

            try {
                // keys is already set on the retry path; otherwise the insert's generated keys are
                // read.
                if (keys == null) {
                    keys = statement.getGeneratedKeys();
                }

                if (keys.next()) {
                    id = keys.getInt(1);
                } else {
                    AlarmManager.LOGGER.info("error getting autoincrement");
                }

                keys.close();
            } catch (SQLException e) {
                AlarmManager.LOGGER.info("error getting autoincrement " + e);
            }

            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                }
            }

            // Without an id the alarm is queued with a null identity; verboseSql also queues an
            // error line.
            if (id != -1) {
                identity = "identity=" + id;
            } else if (MainMvConf.verboseSql) {
                try {
                    sql = Formatter.format("%s:%18s:%18s:%8s:%s", new Object[]{this.timeText, "Not Apply", "NMS", AlarmManager.alarmSeverityNames[1], "SQL request error 3 (no identity var)!"});
                } catch (IOException e) {
                }

                AlarmManager.queueSqlAlarm(sql, null, null, null, null, 1);
            }
        }

        // Runs whether or not the insert worked, so the alarm line still reaches AlarmStore
        // through the UI queue.
        AlarmManager.queueSqlAlarm(this.sourceName, identity, this.device, this.data, this.context, this.severity);
        return ok;
    }

    /**
     * Runs sourceName as SQL and returns whether execute2 produced a statement, closing it when it
     * does.
     */
    final boolean checkConnection(DbConnection connection) {
        String sql = this.sourceName;
        Statement statement;
        if ((statement = SqlManager.execute2(sql, false, connection, null)) != null) {
            SqlManager.closeStatement(statement);
            return true;
        } else {
            return false;
        }
    }

    final boolean updateAlarm(DbConnection connection, VariableTable results) {
        boolean ok = true;
        boolean withIdentity = this.identityMode;
        StringBuffer buffer = null;
        // Here time holds the row's uniqueid, used both in the queries and in the identity= text.
        long id = this.time;
        String identity = "identity=" + id;
        String selectFormat = "SELECT alrstr FROM nmsSQL.alarmslog WHERE uniqueid=%lu";
        String updateFormat = "UPDATE nmsSQL.alarmslog SET alrstr='%s' WHERE uniqueid=%lu";
        String sql = "";

        try {
            sql = Formatter.format(selectFormat, BigInteger.valueOf(id));
        } catch (IOException e) {
        }

        Statement statement;
        // A failed select makes the result false and skips the update; a select that yields no
        // variable also skips the update but keeps true.
        if ((statement = SqlManager.execute2(sql, false, connection, null)) != null) {
            SqlManager.fillResults(statement, results, false);
            SqlManager.closeStatement(statement);
            Variable variable;
            if ((variable = results.getVariable(0)) != null) {
                buffer = variable.data.getBuffer();
                short length = variable.data.getLength();
                // Forces the length to 430, filling any shortfall with spaces, e.g. stored length
                // 400 gets 30 spaces.
                variable.data.setLength(430);
                // pad the stored alarm text to its fixed width of 430 characters
                if (430 > length) {
                    String padding = AddressUtils.repeatChar(' ', 430 - length);
                    buffer.replace(length, 430, padding);
                }

                int identityIndex = buffer.indexOf("identity=");
                if (!withIdentity) {
                    // The text from whenAck= up to identity=, or to 430 if there is none, becomes
                    // spaces of the same width, e.g. 300 to 380 blanks 80 characters.
                    int ackIndex = buffer.indexOf("whenAck=");
                    if (identityIndex == -1) {
                        identityIndex = 430;
                    }

                    if (ackIndex != -1) {
                        String blank = AddressUtils.repeatChar(' ', identityIndex - ackIndex);
                        buffer.replace(ackIndex, identityIndex, blank);
                    }
                } else {
                    // A missing marker is written to end at column 430, e.g. id 42 gives
                    // "identity=42" across 419 to 430.
                    if (identityIndex == -1) {
                        buffer.replace(430 - identity.length(), 430, identity);
                        identityIndex = 430 - identity.length();
                    }

                    // sourceName replaces the sourceName.length()+1 characters ending right before
                    // identity=.
                    if (identityIndex != -1 && this.sourceName != null) {
                        buffer.replace(identityIndex - this.sourceName.length() - 1, identityIndex, this.sourceName);
                    }
                }
            }
        } else {
            ok = false;
        }

        if (buffer != null) {
            try {
                // The edited text passes through sqlSafe before it is put into the quoted UPDATE;
                // a failed update makes the result false.
                sql = Formatter.format(updateFormat, new Object[]{sqlSafe(buffer.toString()), BigInteger.valueOf(id)});
            } catch (IOException e) {
            }

            if ((statement = SqlManager.execute2(sql, false, connection, null)) != null) {
                SqlManager.closeStatement(statement);
            } else {
                ok = false;
            }
        }

        return ok;
    }
}
