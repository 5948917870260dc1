package com.telvavex.mv.kernel;

import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.ServerManager;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.mv.graph.GraphGroup;
import com.telvavex.mv.gui.AlarmRow;
import com.telvavex.mv.gui.BackgroundMonitor;
import com.telvavex.mv.gui.ColorEntry;
import com.telvavex.mv.gui.ColorTable;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.EventQueueRunner;
import com.telvavex.mv.gui.LookAndFeel;
import com.telvavex.mv.gui.MapFrame;
import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.gui.NamedVector;
import com.telvavex.mv.gui.ResourceModule;
import com.telvavex.mv.gui.SnmpRequestThread;
import com.telvavex.mv.gui.SqlManager;
import com.telvavex.mv.gui.SqlType;
import com.telvavex.mv.gui.WebNmsConnection;
import com.telvavex.mv.gui.widgets.HelpViewerFrame;
import com.telvavex.mv.gui.widgets.SheetFrame;
import com.telvavex.mv.gui.widgets.WindowCommands;
import com.telvavex.mv.kernel.alarm.AlarmStore;
import com.telvavex.mv.kernel.alarm.AlarmTable;
import com.telvavex.mv.kernel.snmp.SnmpManager;
import com.telvavex.mv.kernel.snmp.TrapSender;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.mv.session.SessionThread;
import com.telvavex.mv.web.WebStartSetup;
import com.telvavex.util.AddressUtils;
import com.text.format.Formatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Oversees program execution, and contains many global static components
 */
public class MainMvConf
{
    /**
     * Shared logger for this class. Every static method here writes its traces to it.
     */
    static final Logger log = Logger.getLogger( MainMvConf.class );

    /** Denotes the type of operating system running the program */
    public static final OsType platform = OsType.detect();

    /** Prefix for commands run in a terminal (empty on Windows) */
    public static String execPrefix;
    /** Denotes the Java version */
    public static int javaVersion;
    /** Spare flag */
    public static boolean flagD = true;
    /** True unless started with a Pro:, Srv: or Trial: argument */
    public static boolean licensed = true;
    /** True when started in embedded or web mode */
    public static boolean embedded;
    /** True when started in web mode */
    public static boolean webMode;
    /** Web port number */
    public static int webPort = 0;
    /** Name given after the embed/webnm prefix */
    public static String embedName = "";
    /** True for LANJ data */
    public static boolean lanjData;
    /** True for "debug print" */
    public static boolean showDebug = true;
    /** If true, the program is in server mode */
    public static boolean serverMode;
    /** If true, the program was started with the "stop" argument in server mode */
    public static boolean stopRequested;
    /** Denotes which platform, shortcut for several conditions */
    public static PlatformMode runMode = PlatformMode.NONE;
    /** Data directory */
    public static String dataDir = ".";
    /** Flags for simulation mode */
    public static int simFlags = 0;
    /** PlaceHolder */
    public static String placeholder = "";
    /** Resource holder for embedded mode */
    public static ValueHolder2 resources = new ValueHolder2();
    /** Spare variable */
    public static int spareS = 0;
    /** Spare variable */
    public static int spareT = 0;
    /** Spare variable */
    public static boolean spareU;
    /** Default command for an "edit" action */
    public static String editorCommand = "notepad";
    /** Default command for an "browse" action */
    public static String browserCommand = "iexplore";
    /** Default command for an "telnet" action */
    public static String telnetCommand = "telnet";
    /** Default command for an "ssh" action */
    public static String sshCommand = "putty";
    /** Spare variable */
    public static boolean spareZ = true;
    /** Application Name */
    public static String appName = "MegaVision";
    /** Application Title */
    public static String title;
    /** Reference to main Frame */
    public static MapFrame mainWindow;
    /** Root Frame */
    public static JFrame rootFrame;
    /** Reference to Root Window */
    public static CtrlWindow rootWindow;
    /** Reference to auxiliary Root Window */
    public static CtrlWindow auxWindow;
    /** Primary settings */
    public static Device2 primarySettings;
    /** Additional product-specific settings */
    public static Device2 settings;
    /** Loaded flag */
    public static boolean loaded;
    /** Tick counter */
    public static long tickCount = 0;
    /** Tick position */
    public static int tickIndex = 0;
    /** Label text */
    public static String label = "";
    /** Kernel context object contains most global properties and objects */
    public static KernelContext context;
    /** Reference to alarm list */
    public static AlarmList manager;
    /** list of pending alarms */
    public static PendingList holder;
    /** Spare variable */
    public static boolean spareP;
    /** List of maps */
    public static NamedVector mapList;
    /** NMS IPv4 address */
    public static String nmsAddress = "1.2.3.4";
    /** MAC address */
    public static String macAddress = "000000000000";
    /** Host (NMS) name */
    public static String hostName = "myhostname";
    /** Serial number (licence key) */
    public static String serialNumber = "WRONG";
    /** Build name */
    private static String oemKind;
    /** OEM level read from the oem file */
    private static int oemLevel = 0;
    /** Default map name */
    private static String defaultMapName = "main";
    /** Status var */
    public static int statusV = 0;
    /** Status var */
    public static int statusW = 0;
    /** Spare variable */
    public static Vector spareVector;
    /** Spare variable */
    public static ColorTable spareWindow;
    /** true if map system is ready to be used */
    public static boolean mapsReady;
    /** Spare list */
    public static Vector listAa = new Vector(12,10);
    /** Spare list */
    public static Vector listAb = new Vector(12,10);
    /** Spare list */
    public static Vector listAc = new Vector(12,10);
    /** Spare list */
    public static Vector listAd = new Vector(12,10);
    /** Spare list */
    public static Vector listAe = new Vector(12,10);
    /** Spare list */
    public static Vector listAf = new Vector(12,10);
    /** Spare list */
    public static Vector listAg = new Vector(12,10);
    /** Spare list */
    public static Vector listAh = new Vector(12,10);
    /** Spare variable */
    public static int spareAi = 0;
    /** Listen port */
    public static int listenPort = 0;
    /** Spare variable */
    public static int spareAk = 0;
    /** Trap Address */
    public static String trapAddress;
    /** From E-mail Address */
    public static String fromAddress;
    /** Admin E-mail Address */
    public static String adminEmail;
    /** Owner flags */
    public static int ownerFlags = 0;
    /** Application role */
    public static String appRole = "NMS";
    /** SMTP authorization */
    public static int smtpAuth = 0;
    /** SMTP username */
    public static String smtpUser = "";
    /** SMTP password */
    public static String smtpPassword = "";
    /** SMTP Port */
    public static int smtpPort = 25;
    /** SMTP Security */
    public static int smtpSecurity = 0;

    /** Protocol version */
    public static int protoVersion = 37;
    /** Record format of the bridge file */
    private static String recordFormat = "%s %d %s %s %s %d %d %d %s %s %s %s %s %s %d %d %d %d %s %s %d %d %d %d";
    /** Syslog destination port */
    public static int syslogPort = 514;
    /** Trap port */
    public static int trapPort = 3082;
    /** Alarm port */
    public static int alarmPort = 3082;
    /** Listen address */
    public static String listenAddress = "0.0.0.0";
    /** Serial port name */
    public static String serialPort = "COM1";
    /** Test users */
    public static String [] userNames = new String[] { "user1", "user2", "user3", };
    /** Test user passwords */
    public static String [] testPasswords = new String[] { "aaa", "bbb", "ccc" };
    /** Test Profiles */
    public static String [] loginProfiles = new String[] { "lp1", "lp2", "lp3" };
    /** Version label */
    public static String versionLabel = "v2.37";
    /** If true, the main windows are opened during startup */
    public static boolean guiStarted;
    /** true if startup is complete */
    public static boolean initDone;
    /** Logo dialog */
    public static CtrlWindow logoDialog;
    /** Program Version */
    public static String versionName = "unknown version";
    /** Program build date */
    public static String buildDate = "unknown date";
    /** Spare variable */
    public static Vector spareList;
    /** SQL connection mode */
    public static SqlType sqlMode = SqlType.SQL_NONE;
    /** Spare variable */
    public static CtrlWindow spareWindowA;
    /** Spare variable */
    public static CtrlWindow spareWindowB;
    /** Start time (debug) */
    public static long startTime = 0;
    /** bit masks */
    public static int [] bitMasks32 =
        new int [] { 1, 2, 4, 8,  16, 32, 64, 128,
                     256, 512, 1024, 2048,  4096, 8192, 16384, 32768 };
    /** 32 bit masks as long values */
    public static long bitMasks64[] =
        new long [] { 1, 2, 4, 8,  16, 32, 64, 128,
                      256, 512, 1024, 2048,  4096, 8192, 16384, 32768,
                      65536, 65536*2, 65536*4, 65536*8,  65536*16, 65536*32, 65536*64, 65536*128,
                      65536*256, 65536*512, 65536*1024, 65536*2048,  65536*4096, 65536*8192, 65536*16384, 65536L*32768
        };
    /** Spare Variable */
    public static int spareAR = 0;
    /** Copy of javaVersion */
    public static int javaVersionCopy = 0;
    /** Number of groups */
    public static int groupCount = 0;
    /** Graph Groups */
    public static GraphGroup groups [] = new GraphGroup [ 50];
    /** 1 if the map is frozen */
    public static int mapFrozen = 0;
    /** Spare variable */
    public static int spareAW = 0;
    /** Spare variable */
    public static int spareAX = 0;
    /** Spare variable */
    public static int spareAY = 0;
    /** Spare variable */
    public static int spareAZ = 0;
    /** Spare variable */
    public static int spareBa = 0;
    /** Spare variable */
    public static int spareBb = 0;
    /** Spare variable */
    public static int spareBc = 0;

    /**
     * Registry of objects handed out by integer id. Slot 0 is never filled, so an id of 0 can mean
     * "no object".
     */
    private static Vector objectTable = new Vector(12,10);

    /** Idle timer */
    public static Timer idleTimer;
    /** The UI Queue Runner */
    public static EventQueueRunner ui;
    /** If true, the idle timer is restarted by the question dialogs */
    public static boolean timerEnabled;
    
    /**
     * The single non-modal message dialog. It is null whenever no message is showing.
     */
    private static JDialog messageDialog;
    /** Message Owner */
    public static CtrlWindow messageOwner;
    /** Message text. */
    public static String messageText;
    /** Message title */
    public static String messageTitle;
    /** Message is error */
    public static boolean messageIsError;
    /** Spare */
    public static String spareText = "";
    /** The current language */
    public static String language = "EN";
    /** Idle timeout */
    public static int timeoutSeconds = 300;
    /** Mouse Cursor to indicate dragging */
    public static Cursor dragCursor;
    /** Mouse Cursor to forbid something */
    public static Cursor forbiddenCursor;
    /** The default cursor */
    public static Cursor defaultCursor;
    /** Spare */
    public static boolean spareBq;
    /** login level */
    public static int loginLevel = 1;
    /** Last line written to the debug file */
    private static String lastDebugLine = "";
    /** If true, no login is asked and the supervisor account is used */
    public static boolean guestMode;
    /** If true, the supervisor account is logged in without a password */
    public static boolean autoSupervisorLogin;
    /** If true, child sessions of alarm slots are created */
    public static boolean childSessionsEnabled = true;
    /** If true, script file copy and service file jobs are refused */
    public static boolean fileOpsDisabled;
    /** If true, script file transfers are refused */
    public static boolean fileTransferDisabled;
    /** Set once the program is ending; worker threads stop on it */
    public static boolean shuttingDown;
    /** True once a primary device window is present */
    public static boolean primaryPresent;
    /** True while a window is being opened */
    public static boolean windowOpening;
    /** If true, script commands are echoed to the log */
    public static boolean echoEnabled;
    /** If true, log lines are echoed */
    public static boolean echoLog;
    /** If false, window events are not dispatched to scripts */
    public static boolean eventsEnabled = true;
    /** If true, received traps are processed */
    public static boolean trapsEnabled = true;
    /** True once the SNMP manager is ready */
    public static boolean snmpReady;
    /** True while SNMP requests are suspended */
    public static boolean snmpSuspended;
    /** If true, SNMP requests are relayed through the WebNMS server (gui.SnmpRequestThread): a web client */
    public static boolean simulatorMode;
    /** If true, MIB simulation is traced */
    public static boolean traceSimulation;
    /** Verbose logging of the alarm database thread */
    public static boolean verbose;
    /** Verbose logging of SQL statements */
    public static boolean verboseSql;
    /** True while a script runs from an alarm rule */
    public static boolean scriptMode;
    /** If true, software errors are shown to the user */
    public static boolean reportErrors;
    /** If true, the user may not open tools or change settings */
    public static boolean restrictedMode;
    /** If true, the program ends when the last device window closes */
    public static boolean exitOnLastDevice;
    /** Tooltip delay was changed and must be reset */
    public static boolean tooltipDelayReset;
    /** Cleared by a parser that meets an invalid line */
    public static boolean parseOk;
    /** Debug output on */
    public static boolean debug;
    /** Number of open control windows */
    public static int windowCount;
    /** Number of open dialog frames */
    public static int openDialogCount;
    /** Number of page writers */
    public static int writerCount;
    /** Number of variables, variable pages and variable tables made (statistics) */
    public static int variableCount, variablePageCount, variableTableCount;
    /** Number of devices added since the start */
    public static int newDeviceCount;
    /** Poll mode (-1: no polling of interfaces) */
    public static int pollMode;
    /** Polling is suspended while nonzero */
    public static int pollSuspend;
    /** Script trace flags */
    public static int traceFlags;
    /** Debug flags (lan4.ini debug_flag) */
    public static int debugFlags;
    /** Next SNMP request id */
    public static long nextRequestId = 2;
    /** Id of this program instance */
    public static int instanceId;
    /** Option bits */
    public static int options;
    /** Maximum number of alarms kept */
    public static int alarmLimit = 1000;
    /** Statistics */
    public static int statAlarms, statUsers, statZones, statSqlOps, statRequests;
    /** Alarm list status */
    public static int alarmListStatus;
    /** HTTPS port */
    public static int securePort;
    /** Directory of the MIB files */
    public static String mibDirectory = "mibs";
    /** Web login page */
    public static String webLoginPage = "login.htm";
    /** Web start parameter */
    public static String webStartParam = "";
    /** Audit line waiting to be logged */
    public static String pendingAuditLine;
    /** Name lists read by "&n" and "%n" references */
    public static Vector ampersandList = new Vector(12,10), percentList = new Vector(12,10);
    /** Device names whose alarms are e-mailed */
    public static Vector emailFilterList = new Vector(12,10);
    /** Names of the simulation types */
    public static Vector simTypeNames = new Vector(12,10);
    /** Window of the status line */
    public static CtrlWindow statusContext;
    /** Debug console window; while null no debug lines are shown */
    public static Object debugConsole;
    /** Filter of the script trace */
    public static TraceFilter traceFilter = new TraceFilter();
    /** SMTP timeout in seconds */
    public static int smtpTimeout = 30;
    /** If true, scripts send no alarms */
    public static boolean alarmsDisabled;
    /** Addresses of the remote installations that reported */
    public static Vector registeredHosts = new Vector(12,10);

    /**
     * Pattern for the GMT timestamps built by formatTimestamp.
     */
    private static String dateFormat = "EEE, dd MMM yyyy HH:mm:ss zzz";

    /**
     * The timestamp pattern prints its zone name, so the formatter is pinned to GMT for output
     * that does not depend on the host's zone.
     */
    private static TimeZone gmtZone = TimeZone.getTimeZone( "GMT");

    /**
     * Entry point called reflectively by gui.Lanj through its PluginLoader
     */
    public static void u( String [] args, int [] first, int [] second)
    {
        startTime = System.currentTimeMillis();
        parseCommandLine( args, first, second);
    }

    /**
     * Resets the login state before the accounts are read
     */
    public static void prepareLogin()
    {
        UserAuthManager.currentUser = null;
        if( embedded)
            guestMode = true;
    }

    /**
     * Called when a user has logged in; the first login starts the program
     */
    public static void loginCompleted()
    {
        if( ! initDone && ! loaded)
        {
            loaded = true;
            // The start builds and closes windows, so it runs on the event thread.
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    start();
                }
            });
        }
    }

    /**
     * Today's date without blanks, e.g. 01_Jan_2008
     */
    public static String getDateStamp()
    {
        return new SimpleDateFormat( "dd_MMM_yyyy").format( new Date());
    }

    /**
     * One line telling the program, its version, mode and user
     */
    public static String getStatusText()
    {
        return appName + " " + versionName + " " + runMode + (serverMode ? " server" : "") +
            (initDone ? " running" : " starting") + ", user " +
            (UserAuthManager.currentUser != null ? UserAuthManager.currentUser.userName : "-");
    }

    /**
     * Stops the FTP server and SQL before an exit
     */
    public static void prepareExit()
    {
        shuttingDown = true;
        closeFtpServer();
        if( ! licensed)
            SqlManager.stopSql();
    }

    /**
     * Records the address of a remote installation that reported to this one
     */
    public static void registerHost( String ip)
    {
        if( ip != null && ! registeredHosts.contains( ip))
            registeredHosts.add( ip);
        log.info( "host " + ip + " registered");
    }

    /**
     * Stops the services on a stop request
     */
    public static void stopServices()
    {
        if( idleTimer != null)
            idleTimer.stop();
        prepareExit();
    }

    /**
     * Tells the FTP server process, if any, to quit
     */
    public static void closeFtpServer()
    {
        // The FTP server thread is found through a handle stored as a decimal string in the
        // session values. That handle is an id from registerObject.
        String s;
        int serverHandle;
        SessionThread t;
        // Before the start has made the settings (the login dialog) no FTP server runs.
        if( settings != null && (s = settings.session.getValue( "SYSFTPSERVERHANDLE")) != null)
        {
            // The stored handle must parse as an int, or parseInt throws NumberFormatException.
            serverHandle = Integer.parseInt( s);
            // If the id is 0, out of range, or already released, this gives null and nothing is
            // sent.
            t = (SessionThread) getHandle( serverHandle);
            // stop that thread!
            if( t != null)
            {
                try
                {
                    // The server reads commands from its stdin, so a quit line with CRLF asks it
                    // to stop.
                    t.stdin.write( "quit\r\n".getBytes());
                    t.stdin.flush();
                    log.info( "Closing FTP Server");
                }
                catch( IOException e) { log.info( "Error closing FTP server"); }
            }
            // The handle is dropped even when the write failed, so a second call does nothing.
            settings.session.removeParam( "SYSFTPSERVERHANDLE", true);
        }
    }

    /**
     * Copies the values read from the bridge file to the global static variables
     * @return number of values read
     */
    private static int applyBridgeValues( Vector items)
    {
        // Item positions must match the order in which saveBridgeFile writes them. A short vector
        // only sets the leading fields, so a partially read file still applies whatever it holds.
        if( items.size() > 0)
            serialNumber = (String) items.elementAt( 0);

        // Numeric positions must hold Integer objects, or the cast throws ClassCastException.
        if( items.size() >= 2)
            listenPort = ((Integer) items.elementAt( 1)).intValue();

        if( items.size() >= 3)
            trapAddress = (String) items.elementAt( 2);

        if( items.size() >= 4)
            fromAddress = (String) items.elementAt( 3);

        if( items.size() >= 5)
            adminEmail = (String) items.elementAt( 4);

        // flags
        if( items.size() >= 6)
            ownerFlags = ((Integer) items.elementAt( 5)).intValue();

        // bridge part
        if( items.size() >= 7)
            TrapSender.agentPort = ((Integer) items.elementAt( 6)).intValue();

        if( items.size() >= 8)
            TrapSender.trapPort = ((Integer) items.elementAt( 7)).intValue();

        if( items.size() >= 9)
            TrapSender.readCommunity = (String) items.elementAt( 8);

        if( items.size() >= 10)
            TrapSender.writeCommunity = (String) items.elementAt( 9);

        if( items.size() >= 11)
            TrapSender.bridgeNames[ 0] = (String) items.elementAt( 10);

        if( items.size() >= 12)
            TrapSender.bridgeNames[ 1] = (String) items.elementAt( 11);

        if( items.size() >= 13)
            TrapSender.bridgeNames[ 2] = (String) items.elementAt( 12);

        if( items.size() >= 14)
            TrapSender.bridgeNames[ 3] = (String) items.elementAt( 13);

        // Positions 14 and 15 are written by saveBridgeFile but are never read back.
        if( items.size() >= 17)
            trapPort = ((Integer) items.elementAt( 16)).intValue();

        if( items.size() >= 18)
            alarmPort = ((Integer) items.elementAt( 17)).intValue();

        if( items.size() >= 19)
            listenAddress = (String) items.elementAt( 18);

        if( items.size() >= 20)
            serialPort = (String) items.elementAt( 19);

        // Positions 20 and 21 are also skipped on read. The checks test the size only, not which
        // positions are filled.
        if( items.size() >= 23)
            AlarmManager.errorCount = ((Integer) items.elementAt( 22)).intValue();

        if( items.size() >= 24)
            SqlManager.idleTimeout = ((Integer) items.elementAt( 23)).intValue();

        // The caller uses this count to decide whether a failed read still produced enough values.
        return items.size();
    }

    /**
     * Loads the maps, the alarm list and the bridge settings, then opens the main windows
     */
    public static void start()
    {
        // Startup order matters: maps and alarms are loaded first, then the bridge settings, and
        // the windows open last, after guiStarted is known.
        BufferedReader f;
        Vector v;
        int count;

        // The owner frame is always a MapFrame, because parseCommandLine sets the root window's
        // frame to mainWindow.
        MapFrame frame = (MapFrame) context.owner.frame;

        // clean up application name
        appName = appName.replace( '_', ' ');

        // The logo window is only shown with a GUI. In server mode it stays null, and the later
        // close step skips it.
        if( ! serverMode)
            logoDialog = context.owner.openChild( "@DLG_NHLOGO", "@local\\nhlogo", null);

        if( ! licensed && logoDialog != null)
        {
            Graphics g;

            // The wait text is painted straight onto the logo's content pane. It is not a
            // component, so a repaint wipes it.
            g = logoDialog.frame.getContentPane().getGraphics();
            g.drawString( "Please wait while maps are being loaded...", 180, 200);
        }

        AlarmManager.setAlarmFlag();
        SnmpManager.reset();
        // Set before any map access below, because later code checks it to see whether maps can be
        // used.
        mapsReady = true;

        context.config = new DeviceList2();
        // All configuration-driven setup is skipped when the config has no lines. The program then
        // exits just below.
        if( context.config.lines != null && context.config.lines.size() != 0)
        {
            context.devices = new DeviceList();

            context.settings = null;

            // context.settings is cleared on both sides of this block, so nothing selected during
            // loading survives into the running state.
            // the one command without a script: requester of polls and console of script errors
            context.handler = context.helper = Command.createEmpty();

            context.mibHandle = MibRegistry.getInstance().addMib( "@mib2", true);
            context.operStatusOid = MibRegistry.getInstance().getMib( context.mibHandle).findObjectIndex( "ifOperStatus", 0);
            context.descrOid = MibRegistry.getInstance().getMib( context.mibHandle).findObjectIndex( "ifDescr", 0);

            // rebuild menus
            WindowCommands wc = context.owner.view;
            MenuRegistry.getInstance();
            wc.buildMenus( MenuRegistry.getMenu( "@main", false));

            // reconstruct the alarm list
            context.store = new AlarmTable( null, context.mibHandle, null);
            // the generic rules raise a session's state changes for every device model without its own
            context.requestSender = context.store;

            AlarmStore.load();

            context.settings = null;
        }

        AlarmManager.shutdown();

        // An empty configuration ends the process. The return only matters if exit were ever
        // intercepted.
        if( context.config.lines.size() == 0)
        {
            System.exit( 0);
            return;
        }

        debugLine( "START " + versionName);

        // SQL is started only for Pro, Srv and Trial runs, and never for a "stop" run in server
        // mode.
        if( ! licensed && ! stopRequested)
            SqlManager.startSql();

        int eSave   = 0;

        // In those runs the error count is forced to 1 just for the startup alarm and then
        // restored. Only this one alarm sees the changed value.
        if( ! licensed)
        {
            eSave = AlarmManager.errorCount;
            AlarmManager.errorCount = 1;
        }

        String s2 = "*** " + appName + " started by "
                                   + UserAuthManager.currentUser.userName
                                   + " ***";

        // A "stop" run does not log the startup alarm.
        if( ! stopRequested)
            AlarmManager.raiseAlarm( null, s2, 2,
                        2, false, null, null,
                         8, null, null);

        if( ! licensed)
            AlarmManager.errorCount = eSave;


        // set up test alarm(s)
        if( runMode == PlatformMode.NONE && ! stopRequested)
        {
            // Simulation bit 2 raises one alarm per device shape on the current map. Submaps and
            // subnets are skipped.
            int i, which;

            context.devices.loadMaps();
            frame.refreshMaps();

            if( (simFlags & 2) != 0)
            {
                which = 0;
                for( i = 0; i < frame.currentMap.shapes.size(); i++)
                {
                    AlarmRow obj = (AlarmRow) frame.currentMap.shapes.elementAt( i);
                    if( obj.type.equalsIgnoreCase( "SUBMAP") ||
                        obj.type.equalsIgnoreCase( "SUBNET"))
                        continue;
                    AlarmManager.raiseSimpleAlarm( obj.name, obj.slot, "Simulation Alarm", which, which);
                    // The severity index cycles 0, 1, 2, 3, 0, ... across successive shapes. For
                    // example, the fifth device gets 0 again.
                    which++;
                    if( which > 3)
                        which = 0;
                }
            }
        }

        // select the first shape of the current map
        if( frame.currentMap == null || frame.currentMap.shapes == null ||
            frame.currentMap.shapes.size() == 0)
        {
            // With no shapes there is no active device, so the selection state is cleared.
            context.settings = null;
            context.listener = null;
        }
        else
        {
            // Otherwise the first shape becomes the active device. getDefaultMap may load the map
            // list as a side effect.
            AlarmRow shape = (AlarmRow) frame.currentMap.shapes.elementAt( 0);
            context.devices.findActiveDevice( shape.slot, shape.name,
                                                                    getDefaultMap());
        }

        // Defaults are set before the bridge file is read. Values found in the file overwrite them
        // field by field.
        listenPort = 80;
        trapAddress = "0.0.0.0";
        fromAddress = appName + "@" + appName + ".com";
        adminEmail = "mis@company.com";
        ownerFlags = 0;

        if( ! embedded && ! licensed)
        {
            // read optional application files
            f = FileUtil.openReader( "bridge", "def", false, "@data");
            if( f != null)
            {
                s2 = FileUtil.resolvePath( "bridge", "def", "@data");
                v = new Vector();
                try
                {
                    // The record is parsed against recordFormat, the same 24-field layout
                    // saveBridgeFile writes.
                    Formatter.scanReader( f, recordFormat, v);
                    applyBridgeValues( v);
                }
                catch( IOException e)
                {
                    // give up if too few values were read
                    if ( (count = applyBridgeValues( v)) < 6)
                    {
                        s2 = "I/O Exception:" + s2;
                        showAlert( s2, null, null);
                        return;
                    }
                }
                String s3;
                // SMTP and look-and-feel settings come from the session values only when a bridge
                // file exists. Numeric ones must parse as int.
                if( (s3 = settings.session.readValue( "SYSSMTPAUTH")) != null)
                    smtpAuth = Integer.parseInt( s3);
                if( (s3 = settings.session.readValue( "SYSSMTPUSERNAME")) != null)
                    smtpUser = s3;
                if( (s3 = settings.session.readValue( "SYSSMTPPASSWORD")) != null)
                    smtpPassword = s3;
                if( (s3 = settings.session.readValue( "SYSSMTPPORT")) != null)
                    smtpPort = Integer.parseInt( s3);
                if( (s3 = settings.session.readValue( "SYSSMTPSECURITY")) != null)
                    smtpSecurity = Integer.parseInt( s3);
                if( (s3 = settings.session.readValue( "SYSJAVALOOK")) != null)
                {
                    // Only the codes 0, 1 and 2 change the look and feel. Any other value leaves
                    // it as it is.
                    if( s3.equals( "0"))
                        LookAndFeel.applyDefault();
                    else if( s3.equals( "1"))
                        LookAndFeel.applySystem();
                    else if( s3.equals( "2"))
                        LookAndFeel.applyCrossPlatform();
                }
                resolveLocalAddress();
                // A matching key turns on guiStarted. Without it, the bridge dialog opens instead
                // of the main windows.
                checkLicense( serialNumber, nmsAddress);   // check the key against the NMS address
                if( f != null)
                    FileUtil.closeReader( f);
            }
            else
                resolveLocalAddress();
        }
        else
            resolveLocalAddress();

        // The web server, and a stop request to a running server, use the listen port just read.
        if( ! embedded && ! licensed)
            WebStartSetup.writeDescriptors();

        // A level of 0 means the oem file has not been read yet. getOemKind reads it once and
        // caches the result.
        if( oemLevel == 0)
            getProductType();

        // Embedded runs and the "NT" build always start the full GUI, whatever the key check gave.
        if( embedded || oemKind.equalsIgnoreCase( "NT"))
            guiStarted = true;

        // Setting the MVsmooth system property also forces the full GUI.
        if( System.getProperty( "MVsmooth") != null)
        {
            log.info( "smooth mode");
            guiStarted = true;
        }

        if( ! guiStarted)
            new CtrlWindow( "DLG_BRIDGE", "@local\\bridge", rootWindow, null, null, 0,
                null, null, 0, null, null);
        else
        {
            // completeStartup must run before the startup windows open, because it shows the main
            // frame and starts the monitor.
            completeStartup();

            openStartupWindows();
        }

        if( logoDialog != null)
        {
            // The logo is closed only after the main windows exist, so it covers the loading
            // phase.
            logoDialog.view.closeWindow();
            logoDialog = null;
        }

        // On Windows the helper executable is copied into the data directory on every start.
        if( platform == OsType.Windows)
            FileUtil.copyFile(
                FileUtil.resolveFile( "@winexe", "exe"),
                FileUtil.resolveFile( "@data\\winexe", "exe"),
                false,
                embedded);

        // Marks startup as finished. It is not set when the bridge file could not be read.
        initDone = true;
    }

    /**
     * Opens the startup windows: the configuration dialog, the startup entries
     * and the main alarm windows
     */
    public static void openStartupWindows()
    {
        // Licensed runs get the configuration dialog. Pro, Srv and Trial runs get the configured
        // launch entries, the startup list and the alarm sheets.
        CtrlWindow dict;
        Component dictText;

        if( licensed)
        {
            if( runMode == PlatformMode.PLATF_CMD_LINE)
            {
                // In web mode the command-line platform opens no configuration window.
                if( ! webMode)
                    new CtrlWindow( null, "@local\\configj",
                                    rootWindow, null, null, 0, null, null, 0, null, null);
            }
            else
            {
                dict = new CtrlWindow( "DLG_CONFIGJ",
                  "@local\\configj", rootWindow, null, null,
                  0, null, null, 0, null, null);
                if( embedded)
                    dict.view.setText( 11, embedName);
                // Component 17 of the configuration dialog is switched to the monospaced font.
                if( (dictText = dict.view.findComponent( 17)) != null)
                    dictText.setFont( FontSettings.getInstance().monoFont);
            }
        }
        else
        {
            String ss;

            for( int i = 0; i < context.config.lines.size(); i++)
            {
                Device d = context.config.lineAt( i);
                // A config line is launched only if it has a launch entry and its device already
                // exists. It is then added again before its windows open.
                if( d == null || d.startupFile == null)
                    continue;

                if( context.config.findDevice( d.typeId, d.title) == null)
                    continue;

                context.config.addDevice( d.typeId, d.title);
                openWindows( d.startupFile);
            }

            int numberOfStartups = 0;
            // SYSN_STARTUPS gives the count of SYSSTARTUP0, SYSSTARTUP1, ... entries. Each one is
            // a comma list handed to openWindows.
            if( (ss = settings.session.readValue(
                        "SYSN_STARTUPS")) != null &&
                !ss.equals( "0"))
                numberOfStartups = Integer.parseInt( ss);
            for( int i = 0; i < numberOfStartups; i++)
            {
                ss = "SYSSTARTUP" + i;
                if( (ss = settings.session.readValue( ss)) != null)
                    openWindows( ss);
            }
        }

        // Flag value 1 opens the mcc dialog once. Setting it to 2 stops the dialog from opening
        // again.
        if( UserAuthManager.sysUclpFlag == 1)
        {
            UserAuthManager.sysUclpFlag = 2;
            new CtrlWindow( null, "@mcc\\mccini",
                        rootWindow, null, null, 0, null, null, 0, null, null);
        }

        if( runMode == PlatformMode.NONE)
            AppServiceRegistry.loadServices();

        // the main alarm windows
        if( runMode == PlatformMode.NONE && ! licensed && ! serverMode)
        {
            // All alarm dialogs below are created as sheets of this frame, so the frame must exist
            // before them.
            mainWindow.mainWindow = new SheetFrame( rootWindow, 0);

            // start the main alarm frame
            final CtrlWindow w = new CtrlWindow( "DLG_ALARMLOGS",
                        "@local\\alarmlog",
                        rootWindow, null, null, 0, null, null, 0, mainWindow.mainWindow, null);

            // start the main alarm history frame
            new CtrlWindow( "DLG_ALARMHISS",
                        "@extdir\\alarmhis",
                        rootWindow, null, null, 0, null, null, 0, mainWindow.mainWindow, null);

            new CtrlWindow( "DLG_DEVLIST",
                        "@local\\devlist",
                        rootWindow, null, null, 0, null, null, 0, mainWindow.mainWindow, null);

            new CtrlWindow( "DLG_LINKSINV",
                        "@extdir\\linksinv",
                        rootWindow, null, null, 0, null, null, 0, mainWindow.mainWindow, null);

            new CtrlWindow( "DLG_APPSERVS",
                        "@extdir\\appservs",
                        rootWindow, null, null, 0, null, null, 0, mainWindow.mainWindow, null);

            // Top10 stuff
            String s1;
            VariableTable vt = new VariableTable();
            // The top-ten dialog gets its input as a registered object. The dialog argument is "^"
            // followed by the object's id.
            Variable needEntry = vt.createVariableAt( 0);
            needEntry.data.setString( "main", (short) 4);
            s1 = "^" + addHandle( vt);

            new CtrlWindow( "DLG_TOPTEN",
                "@extdir\\topten", rootWindow, null, null,
                0, s1, null, 0, mainWindow.mainWindow, null);

            // This one is TFTP
            new CtrlWindow( "DLG_TFTP", "@local\\tftp", rootWindow,
                                null, null, 0, null, null, 0, mainWindow.mainWindow, null);

            // Only the alarm log sheet is added to the tabs explicitly here.
            mainWindow.mainWindow.addSheet( (DialogFrame) w.frame);

            // The tabs go into the bottom half of the split pane, with the divider 500 pixels from
            // the top.
            mainWindow.mapPanel.scrollPane = new JScrollPane( mainWindow.mainWindow.tabs);
            mainWindow.mapPanel.mainSplit.setBottomComponent( mainWindow.mapPanel.scrollPane);
            mainWindow.mapPanel.mainSplit.setDividerLocation( 500);
            mainWindow.mapPanel.add( mainWindow.mapPanel.mainSplit);

            mainWindow.setMaximizedBounds( new Rectangle( 0, 0, 1500, 1000));

            mainWindow.setSize( new Dimension( 1030, 800));
            mainWindow.setVisible( true);
        }

        if( serverMode)
        {
            String s1;

            VariableTable vt = new VariableTable();
            Variable needEntry = vt.createVariableAt( 0);
            needEntry.data.setString( "main", (short) 4);
            s1 = "^" + addHandle( vt);

            new CtrlWindow( null,
                "@extdir\\topten", rootWindow, null, null,
                0, s1, null, 0, null, null);
        }

    }

    /**
     * Stops SQL (if not licensed) and calls exit()
     */
    public static void exitProgram()
    {
        if( ! licensed)
            SqlManager.stopSql();
        System.exit( 0);
    }

    /**
     * Fills in the local address. debug output is turned on only on one specific lanj-data host.
     */
    private static void resolveLocalAddress()
    {
        StringBuffer iaddr = new StringBuffer( "");
        ServiceRouter.resolveSelfAddress( iaddr);
        if( nmsAddress.equals( "192.168.1.7") && lanjData)
            showDebug = true;
    }

    /**
     * Completes the local environment (including GUI)
     */
    public static void completeStartup()
    {
        // The SSL factory is set up for web mode even when no GUI is started.
        if( webMode)
            SnmpRequestThread.initSslFactory();
        if( ! guiStarted)
            return;
        MapFrame frame = (MapFrame) context.owner.frame;

        // The frozen state is read from SYSFREEZE. Only the value "1" freezes the map.
        if( runMode == PlatformMode.NONE && ! licensed && ! serverMode)
        {
            mapFrozen = 0;
            String s;
            if( (s = settings.session.readValue( "SYSFREEZE")) != null)
                if( s.equals( "1"))
                    mapFrozen = 1;

            updateTitle();
            frame.setIconImage( ResourceModule.localModule.getImage2(
                            "BMP_" + getProductType(), null));
            frame.setVisible( true);
        }

        // The NMS servers (TL1/telnet, time, syslog) and its SNMP agent run in the NMS only.
        if( ! licensed)
            ServerManager.init();
        if( TrapSender.agentPort != 0 && ! licensed && ! webMode)
            TrapSender.startAgent();
        BackgroundMonitor.startMonitor();
    }

    /**
     * Sets the title bar of the main frame
     */
    public static void updateTitle()
    {
        MapFrame frame = (MapFrame) context.owner.frame;
        // The title shows the map, the NMS address and host, the frozen state and the version. It
        // needs a current map.
        String s = appName + " :map=" + frame.currentMap.name + " :    " +
                      "/NMS IPv4=" + nmsAddress + "/";
        if( true)
            s += " /Host=" + hostName +  "/";
        if( mapFrozen != 0)
            s += "  : map is frozen";
        else
            s += "  : map is not frozen";

        s += "        " +
           "*** 'Pro' Version " + versionName + " ***";

        if( embedded)
            s += "/embedded/";

        frame.setTitle( s);
    }

    /**
     * Sets guiStarted when the key matches the encoded address
     */
    public static void checkLicense( String target, String address)
    {
        // The key only matches a fixed encoding of the address, so any change to encode makes
        // every stored key invalid.
        if( target.equals( encode( address)))
            guiStarted = true;
    }

    /**
     * Encodes an IPv4 address (blanks removed) into a key string
     */
    public static String encode( String address)
    {
        StringBuffer targ = new StringBuffer("");
        int len = 0;

        // drop the blanks
        for( int ii = 0; ii < address.length(); ii++)
            if( address.charAt( ii) != ' ')
            {
                // The buffer is grown one character at a time so setCharAt stays in range.
                targ.setLength( len + 1);
                targ.setCharAt( len++, address.charAt( ii));
            }
        String stripped = targ.toString();

        // Lookup string for the key characters. Indexes into it are always reduced to the range
        // 0..254.
        String target = "ETonesluchainosgtyoj567&%$G$ABKjmnfgretovamnehuhGtrwsaWertoxvostkaqoiyBGERman54+uytre@ngaemklPOerNopTietomnichehonepoluchaetsianhjkQWRENBBVFSLKJHWERghjkIUYTRmnASTROVAINOVkhgqwasder4391k6g7&$hjotelosbinoneklgluPOIUYWghkwhjQWEfVBGHdsjUYTRbvFERTUKwertogbvVMNBFderTO?MNKGEBASTOR";
        int sum, a5;
        int ii, iii = 0, i5 = 0;
        char c;
        Vector v = new Vector( 4, 1);
        int [] ia = new int[ 4];

        try
        {
            Formatter.scanString( stripped, "%d.%d.%d.%d", v);
        }
        catch( IOException e)
        {
            // An address that does not scan as four dotted numbers gives an empty key.
            return "";
        }
        ia[ 3] = ((Integer) v.elementAt( 0)).intValue();
        ia[ 2] = ((Integer) v.elementAt( 1)).intValue();
        ia[ 1] = ((Integer) v.elementAt( 2)).intValue();
        ia[ 0] = ((Integer) v.elementAt( 3)).intValue();

        sum = ia[ 0] + ia[ 1] + ia[ 2] + ia[ 3];
        for( i5 = ii = 0; ii < stripped.length(); ii++)
        {
            c = stripped.charAt( ii);
            // Each character is shifted by the octet that rotates with its position, plus the
            // octet sum. For example, '1' (49) + 4 + 10 = 63 picks character 63.
            a5 = c + ia[ i5] + sum;
            // This brings the index below 255. For example, 300 becomes 45.
            while( a5 >= 255)
                 a5 -= 255;
            // The result overwrites the stripped copy in place, so the key has the same length as
            // the address without blanks.
            targ.setCharAt( iii++, target.charAt( a5));

            // keep track of the next char to alter
            if( ++i5 > 3)
                i5 = 0;
        }
        return targ.toString();
    }

    /**
     * Saves the settings to the bridge file in the data directory
     */
    public static void saveBridgeSettings( String owner, int owner2)
    {
        try
        {
            Writer f;
            if( (f = FileUtil.openWriter( "bridge", "def", "w", false,
                        "@data")) == null)
            {
                log.info( "Error: cannot write to root directory");
                return;
            }

            // Field order must match recordFormat and applyBridgeValues. owner2 fills positions 1,
            // 14, 15 and 20, and 0 fills position 21.
            Vector v = new Vector( 30, 10);
            v.add( owner);
            v.add( new Integer( owner2));
            v.add( trapAddress);
            v.add( fromAddress);
            v.add( adminEmail);
            v.add( new Integer( ownerFlags));

            v.add( new Integer( TrapSender.agentPort));
            v.add( new Integer( TrapSender.trapPort));
            v.add( TrapSender.readCommunity);
            v.add( TrapSender.writeCommunity);
            v.add( TrapSender.bridgeNames[ 0]);
            v.add( TrapSender.bridgeNames[ 1]);
            v.add( TrapSender.bridgeNames[ 2]);
            v.add( TrapSender.bridgeNames[ 3]);

            v.add( new Integer( owner2));
            v.add( new Integer( owner2));

            v.add( new Integer( trapPort));
            v.add( new Integer( alarmPort));
            v.add( listenAddress);
            v.add( serialPort);
            v.add( new Integer( owner2));
            v.add( new Integer( 0));
            v.add( new Integer( AlarmManager.errorCount));
            v.add( new Integer( SqlManager.idleTimeout));

            // Lines end in CRLF whatever the platform.
            Formatter.printVector( f, recordFormat + "\r\n", v);
            FileUtil.closeWriter( f);
        }
        catch( IOException e)
        {
            log.info( "Error: I/O cannot write to root directory");
        }

        return;
    }

    /** Appends a dated line to the debug file, skipping repeats. */
    public static void debugLine( String message)
    {
        // Only a message identical to the one just before it is dropped. A repeat after a
        // different line is written again.
        if( message.equals( lastDebugLine))
            return;
        lastDebugLine = message;
        FileUtil.writeLine( FileUtil.expandPath( "@data\\dbg.txt"), formatDate( null) + " " + message);
    }

    /** 
     * Displays an alert message box 
     * @return always false
     */
    public static boolean showMessage( String message)
    {
        return showAlert( message, (String) null, (CtrlWindow)null);
    }

    /** Displays a yes/no question */
    public static boolean askYesNo( String message)
    {
        boolean result;

        // The idle timer is restarted before the dialog blocks, so waiting on the answer does not
        // count as idle time.
        if( MainMvConf.idleTimer != null && MainMvConf.timerEnabled)
            MainMvConf.idleTimer.restart();

        String [] buttons = { "Yes", "No" };
        result = false;
        // Index 0 is the first button. Closing the dialog returns -1, which counts as "No".
        int ans = JOptionPane.showOptionDialog( MainMvConf.rootFrame, message,
            "Please Answer", JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, buttons, "No");
        if( ans == 0)
            result = true;
        return result;
    }

    /** Displays an OK/Cancel question */
    public static boolean confirm( String message)
    {
        boolean result = false;

        if( MainMvConf.idleTimer != null && MainMvConf.timerEnabled)
            MainMvConf.idleTimer.restart();

        String [] buttons = { "OK", "Cancel" };
        result = false;
        // Same rule as askYesNo: only the first button returns true, and closing the window counts
        // as Cancel.
        int ans = JOptionPane.showOptionDialog( MainMvConf.rootFrame, message,
            "Please Confirm", JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, buttons, "Cancel");
        if( ans == 0)
            result = true;
        return result;
    }

    /**
     * Display a dialog alert
     */
    public static boolean alertWithTitle( String message, String title)
    {
        return showAlert( message, title, (CtrlWindow)null);
    }

    /**
     * Shows an error message
     * @return always false
     */
    public static boolean showAlert( String message, String title, CtrlWindow owner)
    {
        new MessageDialogThread( message, title, owner, true);
        return false;
    }

    /** Display a notice */
    public static void showNotice( String message, String title)
    {
        showNoticeOwned( message, title, null);
    }

    /**
     * Display a notice owned by a window
     */
    public static void showNoticeOwned( String message, String title, CtrlWindow owner)
    {
        // The title and the message are passed in the reverse order from showAlert.
        new MessageDialogThread( title, message, owner, false);
    }

    /**
     * Shows a non-modal message dialog
     * @return always false
     */
    public static boolean showMessageDialog( final String message, String title, boolean isError, CtrlWindow owner)
    {
        // Only one message dialog exists at a time. A new message replaces the old one.
        if( messageDialog != null)
            closeMessage();
        messageText = message;
        messageTitle = title;
        messageIsError = isError;

        if( title == null || title.equals( ""))
            if( isError)
                title = "Error";
            else
                title = "Message";

        // debug trace
        log.info( title + ":" + message);

        JFrame parent = null;
        CtrlWindow w = owner;
        // The parent is the first window up the owner chain that has a frame. Without one, the
        // main window is used.
        while( w != null)
        {
            if( w.frame != null)
            {
                parent = w.frame;
                break;
            }
            w = w.parent;
        }
        if( parent == null)
            parent = mainWindow;

        // the dialog is only hidden on close
        messageDialog = new JDialog( parent, title, false);
        messageOwner = owner;

        // The message is split into at most 50 lines, one label per line.
        String [] lines = AddressUtils.splitFields( '\n', message, 50);

        JPanel base = new JPanel( new BorderLayout());
        messageDialog.getContentPane().add( base);

        // line and button panel
        JPanel linePanel = new JPanel( new GridLayout( lines.length, 1, 0, 2));
        for( int i = 0; i < lines.length; i++)
            linePanel.add( new JLabel( lines[ i]));
        base.add( linePanel, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel( true);
        base.add( buttonPanel, BorderLayout.SOUTH);
        JButton closeButton = new JButton( "OK");
        buttonPanel.add( closeButton);

        JPanel iconPanel = new JPanel( true);

        JLabel icon;
        if( isError)
            icon = new JLabel( new ImageIcon( MainMvConf.dataDir + "/grp/bt_qt0.gif"));
        else
            icon = new JLabel( new ImageIcon( MainMvConf.dataDir + "/lan4/describe.gif"));

        base.add( iconPanel, BorderLayout.WEST);
        iconPanel.add( icon);

        ExitAction ea = new ExitAction();
        closeButton.addActionListener( ea);

        // The window close button does nothing by itself. The listener handles closing, just as
        // the OK button's action does.
        messageDialog.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE);
        ExitWindowListener ewl = new ExitWindowListener();
        messageDialog.addWindowListener( ewl);

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // The dialog's top-left corner is placed a quarter of the way across and down the screen.
        messageDialog.setLocation( d.width / 4, d.height / 4);

        base.setBackground( ColorEntry.lightGray);

        messageDialog.setResizable( false);
        messageDialog.pack();
        messageDialog.setVisible( true);
        messageDialog.toFront();

        return false;
    }

    /** Removes the message dialog */
    public static void closeMessage()
    {
        // Safe to call when no dialog is showing.
        if( messageDialog != null)
        {
            messageDialog.setVisible( false);
            messageDialog.dispose();
        }

        // bring the owner window back to front
        if( messageOwner != null && messageOwner.frame != null &&
            manager.hasItem( messageOwner))
            messageOwner.frame.toFront();

        messageOwner = null;
        messageDialog = null;
    }

    /**
     * Parse command line options
     */
    public static void parseCommandLine( String [] args, int [] spare1, int [] spare2)
    {
        // figure out which platform we're launched from
        if( args.length > 0)
        {
            // "Pro:" and "Srv:" are 4 characters long and "Trial:" is 6. The rest of the argument
            // is the data directory.
            if( args [ 0].startsWith( "Pro:") ||
                args [ 0].startsWith( "Srv:"))
            {
                licensed = false;
                dataDir = args [ 0].substring( 4);

                if( args [ 0].startsWith( "Srv:"))
                {
                    serverMode = true;
                    // Only the server mode reads a second argument "stop".
                    if( args.length >= 2)
                        if( args[ 1].equalsIgnoreCase( "stop"))
                            stopRequested = true;
                }
            }
            else if( args [ 0].startsWith( "Trial:"))
            {
                licensed = false;
                dataDir = args [ 0].substring( 6);
            }
            else
                dataDir = args [ 0];
        }

        // The "embed" and "webnm" prefixes are 5 characters. What follows is the embed name, and
        // the data directory becomes empty.
        if( dataDir.startsWith( "embed") ||
            dataDir.startsWith( "webnm"))
        {
            embedName = dataDir.substring( 5);
            if( dataDir.startsWith( "webnm"))
            {
                webMode = true;
                // a web client sends its SNMP requests through its WebNMS server (SnmpRequestThread)
                simulatorMode = true;
                runMode = PlatformMode.PLATF_CMD_LINE;
            }

            dataDir = "";
            embedded = true;
            try
            {
                File f;
                // Embedded runs work in a local "data" tree created here. mkdir does nothing if
                // the directory already exists.
                f = new File( "data"); f.mkdir();
                f = new File( "data/web"); f.mkdir();
                if( ! licensed)
                {
                    f = new File( "data/bitmaps");
                    f.mkdir();
                }
            }
            catch( Exception e)
            {
                log.info( "cannot create dirs");
            }
        }
        else if( dataDir.equals( "."))
            dataDir = System.getProperty( "user.dir");

        // The second argument is always taken as the first bridge name, even in server mode where
        // it may be "stop".
        if( args.length >= 2)
            TrapSender.bridgeNames[ 0] = args [ 1];

        if( args.length >= 3)
        {
            int i;
            // The third argument has colon fields: type:subtype. In web mode it is
            // type:webPort:clientPort:ssl, where ssl "1" turns SSL on.
            String [] flds = AddressUtils.splitFields( ':', args [ 2], 4);

            log.info( args [ 2]);

            TrapSender.agentPort = Integer.parseInt( flds [ 0]);
            if( flds.length >= 2)
            {
                i = Integer.parseInt( flds [ 1]);
                if( webMode)
                {
                    TrapSender.trapPort = 0;
                    webPort = i;
                    if( flds.length >= 3)
                    {
                        WebNmsConnection.clientPort = Integer.parseInt( flds [ 2]);
                        if( flds.length >= 4 && flds [ 3].equals( "1"))
                            WebNmsConnection.useSsl = true;
                        else
                            WebNmsConnection.useSsl = false;
                    }
                }
                else
                    TrapSender.trapPort = i;
            }
            else
                TrapSender.trapPort = 0;
        }

        if( args.length >= 4)
            TrapSender.snmpVersion = Integer.parseInt( args[ 3]);

        // A level below 3 given on the command line is lowered by one, and the next two arguments
        // are the name and alias. Levels of 3 and above read flag and text arguments instead.
        if( TrapSender.snmpVersion < 3)
        {
            if( args.length >= 4)
                TrapSender.snmpVersion = TrapSender.snmpVersion-1;
            if( args.length >= 5)
                TrapSender.readCommunity = args[4];
            if( args.length >= 6)
                TrapSender.writeCommunity = args[5];
        }
        else
        {
            if( args.length >= 5)
                TrapSender.securityLevel = (byte) Integer.parseInt( args[4]);
            if( args.length >= 6)
                TrapSender.contextName = args[5];
            if( args.length >= 7)
                TrapSender.userName = args[6];
            if( args.length >= 8)
                TrapSender.authPassword = args[7];
            if( args.length >= 9)
                TrapSender.privPassword = args[8];
            if( args.length >= 10)
                TrapSender.authProtocol = (byte) Integer.parseInt( args[9]);
            if( args.length >= 11)
                TrapSender.privProtocol = (byte) Integer.parseInt( args[10]);
        }

        if( platform != OsType.Windows)
        {
            editorCommand = "vi";
            sshCommand = "ssh";
        }

        // set L&F
        LookAndFeel.applyDefault();

        // get java version
        String s2 = System.getProperty( "java.version");
        // The first four version characters with dots turned to zeros. For example, "1.4.2"
        // becomes "1040" and gives 1040. The version string needs at least 4 characters.
        String ver = (s2 + ".0.0").substring( 0, 4).replace( '.', '0');
        javaVersion = Integer.parseInt( ver);

        // start info
        s2 = "Start app: Java Version=" + ver + "; OS=" +
            System.getProperty( "os.name") + ", nver=" + javaVersion;
        log.info( s2);

        // adjust font level
        FontSettings.getInstance().applyFonts( javaVersion >= 1040, platform);

        javaVersionCopy = javaVersion;

        FileUtil.loadConfig();

        if( licensed)
        {
            // Licensed runs use the platform mode, or the command-line platform when any extra
            // argument was given.
            runMode = PlatformMode.PLATF;
            if( args.length > 1)
                runMode = PlatformMode.PLATF_CMD_LINE;
        }

        if( dataDir.startsWith( "c:\\lanj\\data"))
            lanjData = true;

        // mainWindow must exist before rootFrame and rootWindow refer to it.
        mainWindow = new MapFrame();
        if( ui == null)
            ui = new EventQueueRunner();

        // font checking
        if( com.telvavex.mv.gui.widgets.AlarmList.measureWidth( "AAAA") != com.telvavex.mv.gui.widgets.AlarmList.measureWidth( "iiii"))
            FontSettings.getInstance().monoFont = new Font( "Courier",
                Font.PLAIN, 11);

        // root frame for dialogs
        if( webMode)
        {
            // In web mode, dialogs hang off a tiny 10x10 frame centred on the screen.
            rootFrame = new JFrame(appName);
            rootFrame.setSize( new Dimension( 10, 10));
            Dimension d = rootFrame.getToolkit().getScreenSize();
            rootFrame.setLocation( (d.width-10)/2, (d.height-10)/2);
        }
        else if( licensed)
            rootFrame = mainWindow;
        else
            rootFrame = null;

        rootWindow = new CtrlWindow( null, null, null, null, null, 0, null,
            null, 0, null, null);
        rootWindow.frame = mainWindow;
        mainWindow.kernel = rootWindow;
        // The context wraps the root window. start and the map helpers read the owner frame
        // through it.
        context = new KernelContext( rootWindow);

        // The local module must load before the icon and cursor images below are fetched from it.
        ResourceModule.loadModule( "local", false);

        // load extension info
        if( runMode == PlatformMode.NONE)
            ResourceModule.loadModule( "@extdir/extdir", false);

        mainWindow.setIconImage( ResourceModule.localModule.getImage2( "BMP_" + getProductType(), null));

        // custom cursors
        Toolkit tk = Toolkit.getDefaultToolkit();

        // Both custom cursors have their hotspot at the top-left pixel.
        forbiddenCursor = tk.createCustomCursor(
            ResourceModule.localModule.getImage2( "BMP_FORB", null), new Point(0,0), "FORB");

        dragCursor = tk.createCustomCursor(
            ResourceModule.localModule.getImage2( "BMP_DRAGDROP", null), new Point(0,0), "DRAGDROP");

        defaultCursor = new Cursor( java.awt.Cursor.DEFAULT_CURSOR);

        Cursor waitCursor = new Cursor( java.awt.Cursor.WAIT_CURSOR);

        // tooltip delays
        ToolTipManager.sharedInstance().setInitialDelay( 0);
        ToolTipManager.sharedInstance().setDismissDelay( 3*1000);
    
        CtrlWindow window = rootWindow;

        UserAuthManager.initLogin();

    }

    /**
     * Gets the current default map name, loading the map list on first use
     */
    public static String getDefaultMap()
    {
        String s2;
        MapFrame frame = (MapFrame) context.owner.frame;

        // Outside the plain platform mode, the fixed default name is returned and no map file is
        // read.
        if( runMode != PlatformMode.NONE)
            return defaultMapName;

        // force init
        if( mapList == null)
        {
            mapList = new NamedVector();

            BufferedReader f = FileUtil.openReader( "maps", "all", false, "@data");
            // A missing map list file is created holding just "main", followed by the END marker.
            if( f == null)
            {
                Writer w = FileUtil.openWriter( "maps", "all", "w", false, "@data");
                try
                {
                    Formatter.printArray( w, "%s\n", new Object [] { "main" });
                    Formatter.printArray( w, "%s", new Object [] { "END" });
                }
                catch( IOException e1) { }
                // close it now
                FileUtil.closeWriter( w);
                f = FileUtil.openReader( "maps", "all", false, "@data");
            }

            BufferedReader [] ff = new BufferedReader[ 1];
            ff [ 0] = f;
            s2 = FileUtil.resolvePath( "maps", "all", "@data");
            Vector vv = new Vector();

            String s3;
            while( (s3 = FileUtil.readContinuedLine( ff, s2)) != null)
            {
                vv.setSize( 0);
                try
                {
                    // Each line is "name description scale". The description and scale may be
                    // missing, giving "NO" and 1.0.
                    Formatter.scanString( s3, "%s %s %lf", vv);
                }
                catch( IOException e3) { }
                // An empty line or END ends the list.
                if( vv.size() <= 0)
                    break;
                String s4= (String) vv.elementAt( 0);
                if( s4.equals( "END"))
                    break;
                String desc;
                if( vv.size() < 2)
                    desc = "NO";
                else
                    desc = (String) vv.elementAt( 1);
                double d;
                if( vv.size() < 3)
                    d = 1.0;
                else
                    d = ((BigDecimal) vv.elementAt( 2)).doubleValue();
                // Descriptions cannot hold blanks in the file, so '?' stands for a blank.
                String s5 = desc.replace( '?', ' ');

                // Duplicate map names keep only the first entry. The first map read becomes the
                // current map.
                if( findMap( s4) == null)
                {
                    MapPage m = new MapPage( s4, s5, d);
                    mapList.add( m);
                    if( frame.currentMap == null)
                        frame.currentMap = m;
                }
            }

            FileUtil.closeReader( f);

            // If no map was read, the file is rewritten with just "main" and that map becomes
            // current.
            if( mapList.size() == 0)
            {
                Writer w = FileUtil.openWriter( "maps", "all", "w", false, "@data");
                try
                {
                    Formatter.printArray( w, "%s\n", new Object [] { "main" });
                    Formatter.printArray( w, "%s", new Object [] { "END" });
                }
                catch( IOException e4) { }
                FileUtil.closeWriter( w);

                MapPage m = new MapPage( "main", "NO", 1);
                mapList.add( m);
                frame.currentMap = m;
            }
        }

        return frame.currentMap.name;
    }

    /**
     * Gets the map with the given name
     */
    public static MapPage findMap( String s1)
    {
        if( s1 == null || mapList == null)
            return null;
        return mapList.findByName( s1);
    }

    /**
     * Always returns 1
     */
    public static int getSchemaVersion()
    {
        return 1;
    }

    /**
     * Gets the name of the map associated with the window
     */
    public static String getMapNameFor( CtrlWindow w)
    {
        String s = "";

        // Without a loaded map list, the fixed default name is returned.
        if( mapList == null || mapList.size() == 0)
            return defaultMapName;

        if( w != null && w.linked != null && w.linked.map != null)
            s = w.linked.map.name;
        else
        {
            MapFrame frame = (MapFrame) context.owner.frame;
            s = frame.currentMap.name;
        }
        return s;
    }

    /**
     * Reads the oem file once and returns the build name
     */
    public static String getProductType()
    {
        BufferedReader f = null;
        String s = null, s2 = null;

        // The file is read only once. Later calls return the cached name.
        if( oemKind != null)
            return oemKind;

        s2 = FileUtil.resolveFile( "@local\\oem", "def");

        try
        {
            if( (f = FileUtil.openReader( s2)) == null)
            {
                showMessage( "File not found=" + s2 + "=");
                // A missing oem file gives null, and the cache stays empty, so the next call tries
                // the file again.
                return null;
            }
            Vector vv = new Vector();
            Formatter.scanReader( f, "%s %d %s %s", vv);

            // The file holds "kind level version date". Underscores in the date are shown as
            // blanks.
            oemKind = (String) vv.elementAt( 0);
            oemLevel = ((Integer) vv.elementAt( 1)).intValue();
            versionName = (String) vv.elementAt( 2);

            buildDate = (String) vv.elementAt( 3);
            buildDate = buildDate.replace( '_', ' ');

            if( log.isInfoEnabled())
                log.info( "Program Version: " + versionName + "/" + buildDate);
        }
        catch( IOException e)
        {
            s = "I/O Exception:" + s2;
            showMessage( s);
        }
        finally
        {
            if( f != null)
            {
                try { f.close(); } catch( IOException e) { }
            }
        }

        return oemKind;
    }

    /**
     * Returns a random number between 0 and n-1
     */
    public static long randomBelow( int n)
    {
        return randomUpTo( n - 1);
    }

    /**
     * Returns a random number between 0 and |n|
     */
    public static long randomUpTo( int n)
    {
        long howMany = 0;
        Random rr = new Random();
        // A negative bound is made positive, so the range is 0..|n|.
        if( n <= 0) n = - n;
        // nextInt's bound is exclusive, so n+1 makes n itself possible. For n = 3 the result is 0
        // to 3.
        howMany = rr.nextInt( n+1);
        return howMany;
    }

    public static void noOp()
    {
    }

    /**
     * Same as formatTime and getProductType, under the names the callers use
     */
    public static String formatTimeMillis( long time)
    {
        return formatTime( time);
    }

    public static String getVendorName()
    {
        return getProductType();
    }

    /** Formats a time in milliseconds like formatDate. */
    public static String formatTime( long time)
    {
        return MainMvConf.formatDate( new Date( time));
    }

    /** Formats a date (null for now) as Date.toString() without the time zone. */
    public static String formatDate( Date d)
    {
        if( d == null)
            d = new Date();
        String s = d.toString();
        // Keeps the first 20 characters of Date.toString and everything from index 24 on. This
        // drops the characters in positions 20 to 23, which hold a three-letter zone and its
        // trailing space.
        return s.substring( 0, 20) + s.substring( 24);
    }

    /** 
     * Format GMT timestamp.
     * @param d time to print (null for current time) 
     * @return time in GMT
     */
    private static String formatTimestamp( Date d)
    {
        if( d == null)
            d = new Date();
        // A new formatter is made on each call, so no shared formatter state is used between
        // threads.
        SimpleDateFormat formatter = new SimpleDateFormat( dateFormat);
        formatter.setTimeZone( gmtZone);
        return formatter.format( d);
    }
    
    /**  Format current GMT timestamp. */ 
    public static String timestampNow()
    {
        return formatTimestamp( null);
    }

    /**  Format GMT timestamp. */ 
    public static String timestampOf( long time)
    {
        return formatTimestamp( new Date( time));
    }

    /** 
     * Gets or creates the graph group of a frame
     * @return graph group, null when the table is full 
     */
    public static GraphGroup getGraphGroup( DialogFrame frame)
    {
        GraphGroup g;

        g = findGroup( frame);
        if( g == null)
        {
            // The table holds at most 50 groups. Once it is full, no new group is made and null is
            // returned.
            if( groupCount >= groups.length)
                return null;
            else
            {
                g = new GraphGroup( frame);
                groups[ groupCount] = g;
                groupCount++;
            }
        }

        return g;
    }

    /**
     * Inquires if a Group is in memory
     * @param frame connection object to inquire
     * @return null or the group.
     */
    public static GraphGroup findGroup( DialogFrame frame)
    {
        GraphGroup g = null;

        for( int i = 0; i < groupCount; i++)
            if( groups[ i] != null &&  groups[ i].frame.equals( frame))
            {
                g = groups[ i];
                break;
            }

        return g;
    }

    /** Removes a GraphGroup if it exists */
    public static void removeGroup( DialogFrame frame)
    {
        int k = 0;
        
        // After the match, each later entry moves down one place, so the first groupCount slots
        // stay packed. The old last slot is left beyond the new count.
        for( int i = 0; i < groupCount; i++)
            if( k == 0)
            {
                if( groups[ i] != null && groups[ i].frame.equals( frame))
                {
                    groups[ i] = null;
                    k++;
                }
            }
            else
                groups[i-1] = groups[i];

        if( k != 0)
            groupCount--;
    }

    /** Get an object */
    public static Object getHandle( int objectId)
    {
        // Id 0 and negative ids always give null, as do ids past the end.
        if( objectId > 0 && objectId < objectTable.size())
            return objectTable.elementAt( objectId);
        else
            return null;
    }

    /** Stores an object and returns its id (never 0) */
    public static synchronized int addHandle( Object ob)
    {
        // reuse a free slot
        for( int i = 1; i < objectTable.size(); i++)
            if( objectTable.elementAt( i) == null)
            {
                int index = i;
                objectTable.setElementAt( ob, index);
                return index;
            }

        int index;
        // The first object stored takes id 1, because slot 0 is created empty first.
        if( objectTable.size() == 0)
        {
            index = 1;
            objectTable.setSize( 1);
        }
        else
            index = objectTable.size();

        objectTable.add( ob);
        
        return index;
    }

    /** Erase an object */
    public static synchronized void releaseHandle( int objectId)
    {
        // Ids past the end are ignored. The slot is cleared, not removed, so the other ids stay
        // valid.
        if( objectId >= objectTable.size())
            return;

        objectTable.setElementAt( null, objectId);
    }

    /**
     * Gets the terminal prefix for commands
     * (empty on Windows)
     */
    public static String getExecPrefix()
    {
        Properties props;
        String termApp;

        // Computed once. An empty string counts as a cached result.
        if( execPrefix != null)
            return execPrefix;

        execPrefix = "";
        if( platform == OsType.Windows)
            return execPrefix;

        try
        {
            props = new Properties();
            // On non-Windows systems, the output of "env" is read as properties to find the TERM
            // value. If this fails, the prefix stays empty.
            props.load( Runtime.getRuntime().exec( "env").getInputStream());
            termApp = props.getProperty( "TERM");
            execPrefix = termApp + " -e ";
        }
        catch( Exception e)
        {
        }

        // print a log trace for the discovered prefix
        log.info( "Exec Prefix=" + execPrefix);

        return execPrefix;
    }

    /**
     * Opens a list of local window names (delimited by commas)
     */
    public static void openWindows( String names)
    {
        String s;
        // The names are split on commas, up to 25 entries.
        String [] arr = AddressUtils.splitFields( ',', names, 25);

        for( int i = 0; i < arr.length; i++)
        {
            s = null;
            int pos;
            // Text after a colon becomes the window's name argument. pos++ skips the colon itself,
            // and a name with no colon passes null.
            if( (pos = arr [ i].indexOf( ':')) != -1 && pos++ < arr [ i].length())
                s = arr [ i].substring( pos);
            new CtrlWindow( s, arr [ i], rootWindow, null, null, 0, null, null,
                0, null, null);
        }
    }

    /**
     * Draws a 3D effect
     */
    public static void drawBevel( Graphics g, 
        Rectangle stackRect, boolean isRaised)
    {
        // upper-left edges
        if( ! isRaised)
            g.setColor( Color.white);
        else
            g.setColor( Color.gray);
        // Each edge is two pixels thick. The inner line is one pixel shorter so the corners meet
        // cleanly.
        g.drawLine( stackRect.x, stackRect.y,
            stackRect.x + stackRect.width, stackRect.y);
        g.drawLine( stackRect.x, stackRect.y+1,
            stackRect.x + stackRect.width-1, stackRect.y+1);
        g.drawLine( stackRect.x, stackRect.y,
            stackRect.x, stackRect.y + stackRect.height);
        g.drawLine( stackRect.x+1, stackRect.y,
            stackRect.x+1, stackRect.y + stackRect.height-1);

        // lower-right edges
        if( ! isRaised)
            g.setColor( Color.gray);
        else
            g.setColor( Color.white);
        g.drawLine( stackRect.x + stackRect.width,
            stackRect.y, stackRect.x + stackRect.width,
            stackRect.y + stackRect.height);
        g.drawLine( stackRect.x + stackRect.width-1,
            stackRect.y+1, stackRect.x + stackRect.width-1,
            stackRect.y + stackRect.height);
        g.drawLine( stackRect.x, stackRect.y + stackRect.height,
            stackRect.x + stackRect.width,
            stackRect.y + stackRect.height);
        g.drawLine( stackRect.x + 1,
            stackRect.y + stackRect.height-1,
            stackRect.x + stackRect.width,
            stackRect.y + stackRect.height-1);
    }

    /**
     * Fills a rectangle with a gradient of the color
     */
    public static void fillGradient( Graphics2D g2, Color paintColor, int x, int y,
                            int width, int height)
    {
        Color color1 = paintColor;
        Color color2 = paintColor.brighter();
        // The gradient is cyclic and runs from (x, y) to the point (width, height), from the
        // colour to a brighter shade of it.
        GradientPaint gp = new GradientPaint( x, y, color1,
            width, height, color2, true);
        Paint savePaint;

        // The previous paint is restored, so callers keep their own paint.
        savePaint = g2.getPaint();
        g2.setPaint( gp);
        g2.fillRect( x, y, width, height);
        g2.setPaint( savePaint);
    }

    /**
     * Shows an HTML page by URL
     */
    public static void showHelp( String url)
    {
        HelpViewerFrame hw;
        URL url2 = null;

        try
        {
            if( embedded)
                url2 = MainMvConf.resources.getClass().getResource( FileUtil.expandPath( "@" + url));
            else
                url2 = new File( url).toURI().toURL();
        }
        catch( Exception bb)
        {
            log.info( "showHTML: bad URL=" + "file:///" + url);
        }
        // A bad URL still opens the help window, with a null URL.
        hw = new HelpViewerFrame( appName + " Help", url2);
    }

    /**
     * Tries to set a frame (or window) as always on top of other windows
     */
    public static void setAlwaysOnTop( Object obj, boolean on)
    {
        // a DialogFrame passes on to its window
        if( obj instanceof DialogFrame)
        {
            DialogFrame df = (DialogFrame) obj;
            if( df.window != null)
                obj = df.window;
        }

        try
        {
            Class [] params = new Class[ 1];
            params[ 0] = boolean.class;
            Object [] args = new Object[ 1];
            if( on) // true to turn it on
                args[ 0] = Boolean.TRUE;
            else
                args[ 0] = Boolean.FALSE;

            obj.getClass().getMethod( "setAlwaysOnTop", params).invoke(
                obj, args);
        }
        catch( Exception e)
        {
        }
    }

}
