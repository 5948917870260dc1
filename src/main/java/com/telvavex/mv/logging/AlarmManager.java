/*
 * Turns alarm and event reports into map-state changes, fixed-format log lines, audit and email
 * file entries, and stored alarm records. raiseAlarm is the main path. It resolves the device and
 * updates matching map shapes. It then normalizes the message into a colon-separated line and,
 * when a SQL mode is set, hands an AlarmRecord to the lazily created AlarmDbThread; otherwise it
 * adds the line straight to AlarmStore. AlarmRecord.insertAlarm feeds stored lines back through
 * queueSqlAlarm, which posts an AlarmRequest to the UI queue for sendQueuedAlarm. dispatchAlarm
 * separately routes SNMP request errors to a script line, a window or the owner view, and all
 * state is static and shared across calls.
 */
package com.telvavex.mv.logging;

import com.telvavex.mv.gui.AlarmRow;
import com.telvavex.mv.gui.ColorEntry;
import com.telvavex.mv.gui.DbConnection;
import com.telvavex.mv.gui.GuiTask;
import com.telvavex.mv.gui.MapFrame;
import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.gui.SqlManager;
import com.telvavex.mv.gui.SqlType;
import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.RequestProcessor;
import com.telvavex.mv.kernel.Session2;
import com.telvavex.mv.kernel.SnmpUtil;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.kernel.alarm.AlarmRule;
import com.telvavex.mv.kernel.alarm.AlarmStore;
import com.telvavex.mv.session.WebClient;
import com.text.format.Formatter;

import java.awt.Color;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

public class AlarmManager {
    static final Logger LOGGER = Logger.getLogger(AlarmManager.class);
    /**
     * Indexed by severity 0 to 5; raiseAlarm maps any value outside that range to 4 (UNKNOWN)
     * before indexing, while logAlarmWithSeverity indexes without a check.
     */
    public static String[] alarmSeverityNames = {"CRITICAL", "WARNING", "INFO", "NORMAL", "UNKNOWN", "MAJOR"};
    public static String[] alarmSeverityLabels = {"Critical", "Warning", "Info", "Normal", "Unknown", "Major"};

    /**
     * Same index order as alarmSeverityNames, so severity 0 is red and 5 (MAJOR) is orange.
     */
    public static Color[] severityColors = {ColorEntry.red, ColorEntry.yellow, ColorEntry.magenta, ColorEntry.green,
            ColorEntry.lightGray, ColorEntry.orange};
    /**
     * Lists severity indices from most to least severe: Critical, Major, Warning, Info, Normal,
     * Unknown; severityIndexMap is its inverse, e.g. severityIndexMap[5] is 1 and
     * severityRankOrder[1] is 5.
     */
    public static int[] severityRankOrder = {0, 5, 1, 2, 3, 4};
    public static int[] severityIndexMap = {0, 2, 3, 4, 5, 1};
    public static int errorCount = 0;

    /**
     * Numbers alarms stored directly in AlarmStore in unlicensed non-SQL mode; incremented before
     * use, so the first is identity=1.
     */
    public static long identityCounter = 0;

    /**
     * Created on the first SQL-mode alarm that gets a live connection; while it stays null,
     * records are not queued.
     */
    public static AlarmDbThread alarmQueue;
    static DbConnection dbConnection;
    /**
     * Epoch seconds of the last flood warning, limiting that warning to one per hour.
     */
    private static long lastFloodWarningTime = 0;
    /**
     * Set when the history cleanup window is launched, so raiseAlarm does not launch it again
     * while it stays true.
     */
    public static boolean cleanupStarted = false;
    /**
     * AlarmRecord objects created but not yet released by AlarmRecord.decrementPending; at 10000
     * or more, raiseAlarm drops new SQL alarms.
     */
    static int pendingAlarms;
    private static String auditFilePath;
    /**
     * Set after the first writeAuditLog resolves auditFilePath, so the path is resolved only once.
     */
    private static boolean auditFileReady = false;

    public static void initialize() {
    }

    public static void setAlarmFlag() {
        if (MainMvConf.licensed) {
            MainMvConf.guiStarted = true;
        }
    }

    public static void shutdown() {
    }

    public static void startup() {
    }

    public static void refresh() {
    }

    /**
     * When licensed and a listener session exists, writes its name and model type id into slot 0
     * of the caller's arrays; both arrays need at least one element, and the result is 1 in every
     * case.
     */
    public static int fillDeviceInfo(String[] names, int[] numbers) {
        if (MainMvConf.licensed && MainMvConf.context.listener != null && MainMvConf.context.listener.session != null) {
            names[0] = MainMvConf.context.listener.session.sessionName;
            numbers[0] = MainMvConf.context.listener.model.config.typeId;
        }
        return 1;
    }

    /**
     * Acts only when the session has no active index (-1): it flags the map frame for a pending
     * placement and shows a window icon for the session's device.
     */
    public static void acknowledgeAlarm(int mode, Session2 session) {
        if (session.activeIndex == -1) {
            ((MapFrame) MainMvConf.context.owner.frame).pendingPlacement = true;
            MainMvConf.context.owner.view.showWindowIcon(session.device, session.sessionName, mode);
        }
    }

    /**
     * A state of -1 leaves map shapes and pollInterval unchanged; a null message stops after the
     * map update, so nothing is logged or stored.
     */
    public static void raiseAlarm(String deviceName, String message, int state, int severity, boolean sendEmail, Device2 device, String details, int auditStatus, VariableTable data, AlarmRule rule) {
        // Empty and "dummyOne" names count as no name, which routes the alarm to "NMS" below.
        if (deviceName != null && (deviceName.equals("") || deviceName.equals("dummyOne"))) {
            deviceName = null;
        }

        // A device passed by the caller takes priority; the lookup by name only fills it in when
        // it is missing.
        if (device == null && MainMvConf.context != null && MainMvConf.context.devices != null && deviceName != null) {
            device = MainMvConf.context.devices.lookupDevice(-1, deviceName);
        }

        MapFrame frame = (MapFrame) MainMvConf.context.owner.frame;
        // Alarms for the settings device, or with no name, skip map updates and are logged under
        // "NMS".
        if (device != MainMvConf.settings && deviceName != null) {
            if (frame != null && state != -1) {
                int mapCount = 0;
                if (MainMvConf.mapList != null) {
                    mapCount = MainMvConf.mapList.size();
                }

                // On each page only the first shape whose name matches, ignoring case, is
                // considered; the inner loop breaks there whether or not its device agrees.
                for (int mapIndex = 0; mapIndex < mapCount; ++mapIndex) {
                    MapPage page;
                    if ((page = (MapPage) MainMvConf.mapList.elementAt(mapIndex)).shapes != null) {
                        for (int shapeIndex = 0; shapeIndex < page.shapes.size(); ++shapeIndex) {
                            AlarmRow row;
                            if ((row = (AlarmRow) page.shapes.elementAt(shapeIndex)).name.equalsIgnoreCase(deviceName)) {
                                // A shape bound to a different non-null device is left alone;
                                // known is false when no device was resolved.
                                if (device == null || row.device == null || device == row.device) {
                                    boolean known = true;
                                    if (device == null) {
                                        known = false;
                                    }

                                    row.setState(state, known);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
            }

            if (device != null && state != -1) {
                device.pollInterval = state;
            }
        } else {
            deviceName = "NMS";
        }

        if (message == null) {
            return;
        } else {
            // Caps the text at 330 characters; the replacements below keep the length unchanged.
            if (message.length() > 330) {
                message = message.substring(0, 330);
            }

            // Quote and backslash become '/', and line breaks and tabs become spaces, so the
            // message stays on one line and can sit inside a quoted SQL string.
            message = message.replace('\'', '/');
            message = message.replace('\\', '/');
            message = message.replace('\n', ' ');
            message = message.replace('\t', ' ');
            message = message.replace('\r', ' ');
            Date now = new Date();
            long seconds = now.getTime() / 1000L;
            String timeText;
            // Keeps the first 19 characters of the formatted date; formatDate must return at least
            // that many or substring throws.
            timeText = MainMvConf.formatDate(now);
            timeText = timeText.substring(0, 19);
            if (severity < 0 || severity > 5) {
                severity = 4;
            }

            String mapName = "Not Apply";
            if (device != null && device.name != null) {
                mapName = device.name;
            }

            // Stays as the line text if Formatter.format throws IOException.
            String line = "strlogerror";

            try {
                // Right-aligns map and device names in 18 columns and the severity name in 8, e.g.
                // device "r1" becomes 16 spaces then "r1".
                line = Formatter.format("%s:%18s:%18s:%8s:%s", new Object[]{timeText, mapName, deviceName, alarmSeverityNames[severity], message});
            } catch (IOException e) {
            }

            if (!MainMvConf.licensed) {
                if (auditStatus != 0) {
                    writeAuditLog(line, auditStatus);
                }
            }

            if (sendEmail) {
                boolean matched = true;
                // With a non-empty filter list, the device name must match one entry, ignoring
                // case; an empty list or a null name lets the alarm through.
                if (deviceName != null && MainMvConf.emailFilterList.size() > 0) {
                    matched = false;

                    for (int i = 0; i < MainMvConf.emailFilterList.size(); ++i) {
                        String listed;
                        if ((listed = (String) MainMvConf.emailFilterList.elementAt(i)).equalsIgnoreCase(deviceName)) {
                            matched = true;
                            break;
                        }
                    }
                }

                if (matched) {
                    boolean perDevice = false;
                    String entry;
                    String emailFile;
                    // A device session whose SYSEMAIL parameter is set and not "Not Configured"
                    // gets its own eml file and idleCount counter; anything else goes to the
                    // shared email log and MainMvConf.spareAi.
                    if (device != null && device.session != null && device.session.sessionName != null && (entry = device.session.getParam("SYSEMAIL")) != null && !entry.equalsIgnoreCase("Not Configured")) {
                        perDevice = true;
                        ++device.idleCount;
                        emailFile = FileUtil.resolvePath(device.session.sessionName, "eml", "@data");
                    } else {
                        ++MainMvConf.spareAi;
                        emailFile = FileUtil.resolvePath("email", "log", "@data");
                    }

                    // Substring check: a name already contained anywhere in appRole is not
                    // appended again.
                    if (!perDevice && MainMvConf.appRole.indexOf(deviceName) == -1) {
                        MainMvConf.appRole += ("," + deviceName);
                    }

                    entry = line;
                    // Details are appended on a new line unless null or "NO", and each such entry
                    // bumps the same counter a second time.
                    if (details != null && !details.equalsIgnoreCase("NO")) {
                        if (perDevice) {
                            ++device.idleCount;
                        } else {
                            ++MainMvConf.spareAi;
                        }

                        entry = line + "\n" + details;
                    }

                    FileUtil.writeLine(emailFile, entry);
                }
            }

            if (MainMvConf.sqlMode != SqlType.SQL_NONE) {
                // Flood guard: with 10000 or more records pending, the alarm is dropped, and the
                // user is warned at most once per 3600 seconds.
                if (pendingAlarms >= 10000) {
                    long nowSeconds = (new Date()).getTime() / 1000L;
                    if (nowSeconds - lastFloodWarningTime >= 3600L) {
                        LOGGER.info("Alarms are coming too often for this PC to handle!");
                        lastFloodWarningTime = nowSeconds;
                        MainMvConf.showMessage("Alarms are coming too often for this PC to handle!\nSome alarms are skipped!");
                    }
                } else {
                    ++SqlManager.alarmCount;
                    // After initialization, once alarmCount passes SqlManager.idleTimeout, the
                    // counter resets and the hisclean control window opens.
                    if (MainMvConf.initDone && SqlManager.alarmCount > SqlManager.idleTimeout && !cleanupStarted) {
                        cleanupStarted = true;
                        SqlManager.alarmCount = 0;
                        new CtrlWindow(null, "@extdir\\hisclean", MainMvConf.context.owner, null, null, 0, null, null, 0, null, null);
                    }

                    // The record gets a new table filled by copyFrom instead of the caller's
                    // instance, since the queue handles it later.
                    VariableTable dataCopy = null;
                    if (data != null) {
                        dataCopy = new VariableTable();
                        dataCopy.copyFrom(data);
                    }

                    // Constructing the record increments pendingAlarms; sourceName receives the
                    // formatted line.
                    AlarmRecord record = new AlarmRecord(seconds, severity, mapName, deviceName, message, timeText, line, 0, device, dataCopy, rule, false);
                    // Any earlier connection is released and poolExhausted cleared before a new
                    // connection is opened; the queue is built only if that connection has a live
                    // JDBC connection.
                    if (alarmQueue == null) {
                        if (dbConnection != null) {
                            SqlManager.releaseConnection(dbConnection, true);
                        }

                        SqlManager.poolExhausted = false;
                        dbConnection = SqlManager.openAdditionalConnection();
                        // openAdditionalConnection may return null, so dbConnection is checked
                        // before use in PGSQL mode.
                        if (MainMvConf.sqlMode == SqlType.SQL_PGSQL && dbConnection != null && dbConnection.getConnection("nmssql") == null) {
                            LOGGER.info("PGSQL: cannot connect to nmssql database");
                        }

                        if (dbConnection != null && dbConnection.connection != null) {
                            alarmQueue = new AlarmDbThread(dbConnection);
                        }
                    }

                    if (alarmQueue != null) {
                        alarmQueue.enqueue(record);
                    }
                }
            } else {
                // Licensed mode stores the line without an identity and passes the caller's table;
                // unlicensed mode numbers each alarm and stores a copy.
                if (MainMvConf.licensed) {
                    AlarmStore.addAlarm(line, null, device, data, rule, severity);
                } else {
                    ++identityCounter;
                    String identity = "identity=" + identityCounter;
                    VariableTable dataCopy = null;
                    if (data != null) {
                        dataCopy = new VariableTable();
                        dataCopy.copyFrom(data);
                    }

                    AlarmStore.addAlarm(line, identity, device, dataCopy, rule, severity);
                }
            }

            // Runs after whichever path stored the alarm: it marks the device dirty and refreshes
            // its view.
            if (device != null) {
                device.dirty = 1;
                if (device.view != null) {
                    device.view.updateView();
                }
            }

        }
    }

    /**
     * Forwards with no device, email, details, data or rule, and audit status 0.
     */
    public static void raiseSimpleAlarm(String deviceName, int unused, String message, int state, int severity) {
        raiseAlarm(deviceName, message, state, severity, false, null, null, 0, null, null);
    }

    /** Same as raiseSimpleAlarm. */
    public static void logEvent(String deviceName, int unused, String message, int state, int severity) {
        raiseSimpleAlarm(deviceName, unused, message, state, severity);
    }

    /**
     * Selects the named shape on a map page: the client's map for web clients, otherwise the
     * frame's current map; it returns early if either is null.
     */
    public static void clearAlarm(String name, WebClient client, Device2 device) {
        MapFrame frame;
        if ((frame = (MapFrame) MainMvConf.context.owner.frame) == null) {
            return;
        }

        MapPage page;
        if (client == null) {
            page = frame.currentMap;
        } else {
            page = client.map;
        }

        if (page == null) {
            return;
        }

        AlarmRow row;
        // Fast path: the device's own view row is selected when it points back to this device and
        // has the same name.
        if (device != null && device.view != null && (row = device.view).device == device && row.name.equalsIgnoreCase(name)) {
            page.select(row, client);
            return;
        }

        // Otherwise selects the first shape with the name, ignoring case, whose device matches; a
        // null device matches any shape.
        for (int i = 0; i < page.shapes.size(); ++i) {
            AlarmRow shape;
            if ((shape = (AlarmRow) page.shapes.elementAt(i)).device == device || device == null) {
                if (shape.name.equalsIgnoreCase(name)) {
                    page.select(shape, client);
                    return;
                }
            }
        }

    }

    public static void clearAlarms() {
    }

    /**
     * Uses audit status 0, so no audit entry is written, and severity 2 (INFO).
     */
    public static void logAlarm(String text) {
        logAlarmWithSeverity(text, 0, 2);
    }

    /**
     * Builds raiseAlarm's line format with fixed "Not Apply" and "NMS" fields and stores it
     * straight in AlarmStore even in SQL mode; severity must be 0 to 5.
     */
    public static void logAlarmWithSeverity(String text, int auditStatus, int severity) {
        Date now = new Date();
        String timeText;
        timeText = MainMvConf.formatDate(now);
        timeText = timeText.substring(0, 19);

        String line = "strlogerror";

        try {
            line = Formatter.format("%s:%18s:%18s:%8s:%s", new Object[]{timeText, "Not Apply", "NMS", alarmSeverityNames[severity], text});
        } catch (IOException e) {
        }

        AlarmStore.addAlarm(line, null, null, null, null, severity);
        if (!MainMvConf.licensed && auditStatus != 0) {
            writeAuditLog(line, auditStatus);
        }
    }

    /**
     * Appends the prefixed line to the audit file and pushes it to each open window named
     * "auditlog", other than auxWindow.
     */
    private static void writeAuditLog(String line, int status) {
        if (!auditFileReady) {
            auditFilePath = FileUtil.resolveFile("@data\\audit", "txt");
            auditFileReady = true;
        }

        String prefix;
        // Both prefixes are three characters wide, so the lines stay aligned; status 8 gives "OK "
        // and any other value gives "BAD".
        if (status == 8) {
            prefix = "OK ";
        } else {
            prefix = "BAD";
        }

        CtrlWindow window = null;
        line = prefix + " " + line;
        FileUtil.writeLine(auditFilePath, line);

        // The bound is inclusive, so lastIndex must be the index of the last element; null entries
        // fail the check below.
        for (int i = 0; i <= MainMvConf.manager.lastIndex(); ++i) {
            window = (CtrlWindow) MainMvConf.manager.elementAt(i);
            if (window != MainMvConf.auxWindow && window != null && window.description != null && window.description.getName().equalsIgnoreCase("auditlog")) {
                // A linked window gets the line directly, otherwise it goes into
                // MainMvConf.pendingAuditLine; either way command 999 is sent to the view.
                if (window.linked != null) {
                    window.linked.lastLine = line;
                } else {
                    MainMvConf.pendingAuditLine = line;
                }

                window.view.sendCommand(999, 1);
            }
        }

    }

    /**
     * Posts the arguments as a "WM_SQLALARM" UI task, then calls UdpServerManager.awaitHandled
     * before returning; line lands in the request's deviceName field and identity in its message
     * field.
     */
    public static void queueSqlAlarm(String line, String identity, Device2 device, VariableTable data, AlarmRule rule, int severity) {
        AlarmRequest request = new AlarmRequest(line, identity, device, data, rule, severity);
        GuiTask task = new GuiTask("WM_SQLALARM", 1234567, null, 0L, request);
        MainMvConf.ui.post(task);
        UdpServerManager.awaitHandled();
    }

    /**
     * deviceName holds the line and message holds the identity, so AlarmStore.addAlarm gets them
     * in the order raiseAlarm uses.
     */
    public static void sendQueuedAlarm(AlarmRequest request) {
        AlarmStore.addAlarm(request.deviceName, request.message, request.device, request.data, request.context, request.severity);
    }

    /**
     * results is a one-element holder whose table is disposed and cleared on most exits, except
     * tables whose count is 3.
     */
    public static void dispatchAlarm(int errorStatus, int errorIndex, String text, Command command, CtrlWindow window, VariableTable[] results) {
        Variable variable = null;
        int position = 1;
        // A table with count 3 raises the fixed bad-device alarm (state 2, severity 2) for the
        // window's host when its model config exists, then returns without disposing.
        if (results[0] != null && results[0].count == 3) {
            if (window != null && window.context != null && window.context.session.sessionName != null && window.context.model != null) {
                if (window.context.model.config != null) {
                    String host = window.context.session.sessionName;
                    int number = window.context.model.config.typeId;
                    raiseAlarm(host, "Bad SNMP Device: does not support sysUpTime!!!", 2, 2, false, window.context, null, 0, null, null);
                }
            }
            return;
        }

        if (command == MainMvConf.context.helper) {
            return;
        }

        if (errorStatus != 0) {
            if (results[0] == null) {
                return;
            }

            // With count 1, the text is written to the SNMP log only when simFlags bit 64 is set,
            // and the table is then disposed.
            if (results[0].count == 1) {
                if ((MainMvConf.simFlags & 64) != 0) {
                    results[0].getVariable(0);
                    SnmpUtil.isEnabled();
                    SnmpUtil.writeLog(text);
                }

                results[0].dispose();
                results[0] = null;
                return;
            }

            if (window != null && window.description != null) {
                // Clamps errorIndex to 1..size, e.g. 0 becomes 1, and 7 with five variables
                // becomes 5.
                if (errorIndex <= 0) {
                    errorIndex = 1;
                }

                if (errorIndex > results[0].size()) {
                    errorIndex = results[0].size();
                }

                if (command != null) {
                    if (command.icall == 196) {
                        window.backupVars.setSize(0);
                    }

                    if (command.icall == 22) {
                        window.blockVars.setSize(0);
                    }

                    Command next;
                    // A deeper-nested next line takes the error: status goes to retries, index to
                    // lastStatus, and execution jumps there.
                    if ((next = window.description.getCommand(command.lineNo + 1)) != null && next.depth > command.depth) {
                        window.retries = errorStatus;
                        window.lastStatus = errorIndex;
                        window.view.gotoLine(command.lineNo + 1);
                        if (results[0].count != 3) {
                            results[0].dispose();
                            results[0] = null;
                        }

                        return;
                    }

                    // Otherwise, a command whose params start with 'S' and whose branchChar is
                    // nonzero jumps to that line.
                    if (command.params != null && !command.params.equals("") && command.params.charAt(0) == 'S' && command.branchChar != 0) {
                        window.view.gotoLine(command.branchChar);
                        if (results[0].count != 3) {
                            results[0].dispose();
                            results[0] = null;
                        }

                        return;
                    }
                }

                // Finds the errorIndex-th variable with status 0, e.g. errorIndex 2 with statuses
                // 0,1,0 stops at the third entry; if none matches, variable keeps the last entry
                // read.
                for (int i = 0; i < results[0].size(); ++i) {
                    if ((variable = results[0].getVariable(i)) != null && variable.status == 0) {
                        if (errorIndex == position) {
                            break;
                        }

                        ++position;
                    }
                }

                if (variable != null) {
                    text = RequestProcessor.buildErrorText(window, errorStatus, variable, command);
                }

                // Clearing window routes the built text to the owner view below.
                window = null;
            }
        }

        if (window == null) {
            if (results[0] != null && results[0].count != 3) {
                results[0].dispose();
                results[0] = null;
            }

            if (MainMvConf.context != null && MainMvConf.context.owner != null && text != null) {
                MainMvConf.context.owner.view.showMessage(text);
            }

        } else {
            if ((MainMvConf.simFlags & 8) != 0) {
                if (command != null) {
                    command.logCommand(window);
                } else {
                    SnmpUtil.writeLog("\r\n");
                }

                SnmpUtil.writeLog(text);
            }

            // Commands report the error themselves unless the table count is 4; otherwise the
            // window view shows it.
            if (command != null && (results[0] == null || results[0].count != 4)) {
                command.reportError(window, text);
            } else {
                window.view.showMessage(text);
            }

            if (results[0] != null && results[0].count != 3) {
                results[0].dispose();
                results[0] = null;
            }

        }
    }

    public static int getPendingAlarms() {
        return pendingAlarms;
    }
}
