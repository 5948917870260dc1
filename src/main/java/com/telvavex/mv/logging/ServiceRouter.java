package com.telvavex.mv.logging;

import com.telvavex.mv.gui.GuiTask;
import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.session.HtmlPageWriter;
import com.telvavex.mv.session.WebClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Network-service hub: hands messages and results of worker threads to the UI thread (GuiTask
 * "WSA_ASYNC", decoded by handleMessage), keeps the TCP/IP service table and the services each
 * device monitors, and starts the ping, resolve, UDP-query and service-probe threads.
 * <p>
 * Service table: @data\services.txt, one "name port" per line; port 999999 = ping only, a name
 * containing "UDP" is probed by UDP. Without the file the table holds ping only. A device
 * monitors the services listed (names or table indices) in its SYSSERVICES parameter; per
 * service slot i: cardLevels[i] = table index, cardStates[i] = 0 down / 1 up / 2 unknown,
 * cardValues[i] = response time in ms; pendingFlag = number of slots.
 */
public final class ServiceRouter
{
    /** Cleared when the program exits; probe results are then no longer posted. */
    public static boolean active = true;

    public static int[] ports = new int[0];
    public static String[] serviceNames = new String[0];
    public static int serviceCount = 0;

    /** Queries (NetTask) waiting for their ResolveThread or ReportThread. */
    static Vector pending = new Vector(12, 10);

    // devices with services, and the probes now running
    private static Vector monitored = new Vector(12, 10);
    private static Vector probes = new Vector(12, 10);
    private static boolean tableLoaded = false;
    private static long lastPoll = 0L;

    private static final int PING_ONLY = 999999;
    private static final int POLL_INTERVAL = 60;	// seconds between two checks of a service
    private static final int PROBE_TIMEOUT = 3;	// seconds
    private static final int PROBE_ATTEMPTS = 3;

    // GuiTask codes
    private static final int MESSAGE = 1;
    private static final int ADD_JOB = 2;
    private static final int REMOVE_JOB = 3;
    private static final int REMOVE_ITEM = 4;
    private static final int RECORD = 5;
    private static final int RESULT = 6;
    private static final int SEND_TO_FRAME = 7;
    private static final int SET_FRAME_VALUE = 8;
    private static final int FRAME_REFRESH = 9;
    private static final int CANCEL = 10;
    private static final int DROP_ENTRY = 11;
    private static final int STATE_CHANGE = 12;

    private ServiceRouter() {
    }

    // ---------------------------------------------------------------- posting to the UI thread

    private static void post(int code, CtrlWindow context, long value, Object data) {
        GuiTask task = new GuiTask("WSA_ASYNC", code, context, value, data);
        if (MainMvConf.ui != null) {
            MainMvConf.ui.post(task);
        } else {
            handleMessage(task);
        }
    }

    /** Logs a message as an NMS alarm of the given severity (out-of-range severities log as 4). */
    public static void postMessage(String text, int severity) {
        postMessageMode(text, severity, 0);
    }

    /** Like postMessage; a non-zero audit status (8 = OK, 16 = BAD) also writes the audit log. */
    public static void postMessageMode(String text, int severity, int audit) {
        if (text == null) {
            return;
        }
        if (severity < 0 || severity > 5) {
            severity = 4;
        }
        char[] chars = text.toCharArray();
        post(MESSAGE, null, 0L, new TextChunk(chars, 0, chars.length, (byte) severity, audit));
    }

    /** Registers a TL1Session with its listener, or a WebClient in WebClient.sessions. */
    public static void postAddJob(Object job) {
        post(ADD_JOB, null, 0L, job);
    }

    public static void postRemoveJob(Object job) {
        post(REMOVE_JOB, null, 0L, job);
    }

    /** Closes the windows that were opened for a page writer that is gone. */
    public static void postRemoveItem(HtmlPageWriter writer) {
        post(REMOVE_ITEM, null, 0L, writer);
    }

    /** Appends a registration record to @data\register.txt. */
    public static void postRecord(String line) {
        post(RECORD, null, 0L, line);
    }

    /** Sends the reply prepared for a UDP request. */
    public static void postResult(UdpListener x) {
        post(RESULT, null, 0L, x);
    }

    /** Shows a progress text in the window's title. */
    public static void postSendToFrame(String text, CtrlWindow context) {
        post(SEND_TO_FRAME, context, 0L, text);
    }

    /** Sends a control event (e.g. 32763) with a value to the window. */
    public static void postSetFrameValue(CtrlWindow context, int control, int value) {
        post(SET_FRAME_VALUE, context, value, Integer.valueOf(control));
    }

    public static void postFrameRefresh(CtrlWindow context) {
        post(FRAME_REFRESH, context, 0L, null);
    }

    /** Drops a finished ProbeTask or Transfer from its registry. */
    public static void postCancel(Object item) {
        post(CANCEL, null, 0L, item);
    }

    public static void postDropEntry(NetTask task) {
        post(DROP_ENTRY, null, 0L, task);
    }

    /** Result of a TCP probe: the service is up when the connection (or, for ping only, the ping) succeeded. */
    public static void postStateChange(int ping, String device, int portIndex, byte conn, int ms) {
        postProbeResult(device, portIndex, conn == 1 ? 1 : 0, ms);
    }

    /** Result of a UDP probe: res 1 = answered, 0 = no answer. */
    public static void postBroadcast(String device, int portIndex, byte res, int ms) {
        postProbeResult(device, portIndex, res == 1 ? 1 : 0, ms);
    }

    private static void postProbeResult(String device, int portIndex, int state, int ms) {
        Device2 d = findMonitored(device);
        if (d != null) {
            post(STATE_CHANGE, null, ms, new PendingItem(d, portIndex, (byte) state));
        }
    }

    /** Runs a posted task on the UI thread (MapFrame.handleAppEvent, type "WSA_ASYNC"). */
    public static void handleMessage(GuiTask evt) {
        Object data = evt.data;
        switch (evt.code) {
        case MESSAGE: {
            TextChunk chunk = (TextChunk) data;
            AlarmManager.logAlarmWithSeverity(new String(chunk.chars, chunk.start, chunk.end - chunk.start), chunk.count, chunk.type);
            break;
        }
        case ADD_JOB:
            if (data instanceof TL1Session) {
                ((TL1Session) data).server.sessions.add(data);
            } else if (data instanceof WebClient && !WebClient.sessions.contains(data)) {
                WebClient.sessions.add(data);
            }
            break;
        case REMOVE_JOB:
            if (data instanceof TL1Session) {
                ((TL1Session) data).server.sessions.remove(data);
            } else if (data instanceof WebClient) {
                WebClient.sessions.remove(data);
            }
            break;
        case REMOVE_ITEM:
            if (MainMvConf.manager != null) {
                for (int i = MainMvConf.manager.size() - 1; i >= 0; i--) {
                    if (i >= MainMvConf.manager.size()) {
                        continue;
                    }
                    CtrlWindow w = (CtrlWindow) MainMvConf.manager.elementAt(i);
                    if (w != null && w.threadHandle == data && w.view != null) {
                        w.view.closeWindow();
                    }
                }
            }
            break;
        case RECORD:
            FileUtil.writeLine(FileUtil.resolvePath("register", "txt", "@data"), ((String) data).trim());
            break;
        case RESULT:
            UdpServerManager.sendResponse((UdpListener) data, true);
            break;
        case SEND_TO_FRAME:
            if (isLive(evt.context)) {
                evt.context.view.setCaption((String) data, null);
            }
            break;
        case SET_FRAME_VALUE:
            if (isLive(evt.context)) {
                evt.context.view.sendCommand(((Integer) data).intValue(), (int) evt.value);
            }
            break;
        case FRAME_REFRESH:
            if (isLive(evt.context) && evt.context.frame != null) {
                evt.context.frame.repaint();
            }
            break;
        case CANCEL:
            if (data instanceof ProbeTask) {
                probes.remove(data);
            } else if (data instanceof Transfer && TransferRegistry.transfers != null) {
                TransferRegistry.transfers.remove(data);
            }
            break;
        case DROP_ENTRY:
            pending.remove(data);
            break;
        case STATE_CHANGE: {
            PendingItem item = (PendingItem) data;
            for (int slot = 0; slot < item.node.pendingFlag; slot++) {
                if (item.node.cardLevels[slot] == item.port) {
                    applyState(item.node, slot, item.type, (int) evt.value);
                }
            }
            break;
        }
        default:
            break;
        }
    }

    private static boolean isLive(CtrlWindow w) {
        return w != null && w.view != null
            && (MainMvConf.manager.hasItem(w) || MainMvConf.holder.holds(w));
    }

    // ---------------------------------------------------------------- windows, commands, devices

    /** Reinitialises the router: reloads the service table and forgets running checks. */
    public static void init() {
        active = true;
        tableLoaded = false;
        loadTable();
        probes.removeAllElements();
        lastPoll = 0L;
        for (int i = 0; i < monitored.size(); i++) {
            loadServices((Device2) monitored.elementAt(i));
        }
    }

    /**
     * Puts the own IPv4 address into buf and MainMvConf.nmsAddress, the host name into
     * MainMvConf.hostName and the interface's MAC into MainMvConf.macAddress.
     */
    public static void resolveSelfAddress(StringBuffer buf) {
        InetAddress self = null;
        try {
            self = InetAddress.getLocalHost();
            MainMvConf.hostName = self.getHostName();
            if (self.isLoopbackAddress() || !(self instanceof Inet4Address)) {
                // prefer the address of a real interface
                for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements(); ) {
                    NetworkInterface ni = (NetworkInterface) e.nextElement();
                    for (Enumeration a = ni.getInetAddresses(); a.hasMoreElements(); ) {
                        InetAddress ia = (InetAddress) a.nextElement();
                        if (ia instanceof Inet4Address && !ia.isLoopbackAddress()) {
                            self = ia;
                            break;
                        }
                    }
                    if (!self.isLoopbackAddress() && self instanceof Inet4Address) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            if (self == null) {
                return;
            }
        }
        if (self != null) {
            MainMvConf.nmsAddress = self.getHostAddress();
            buf.setLength(0);
            buf.append(MainMvConf.nmsAddress);
            try {
                NetworkInterface ni = NetworkInterface.getByInetAddress(self);
                byte[] mac = ni == null ? null : ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuffer hex = new StringBuffer();
                    for (int i = 0; i < mac.length; i++) {
                        hex.append(Character.toUpperCase(Character.forDigit((mac[i] >> 4) & 15, 16)));
                        hex.append(Character.toUpperCase(Character.forDigit(mac[i] & 15, 16)));
                    }
                    MainMvConf.macAddress = hex.toString();
                }
            } catch (IOException e) {
            }
        }
    }

    /** A window is being disposed: its queries no longer report to it. */
    public static void detachFrame(CtrlWindow w) {
        synchronized (pending) {
            for (int i = 0; i < pending.size(); i++) {
                NetTask task = (NetTask) pending.elementAt(i);
                if (task.owner == w) {
                    task.owner = null;
                }
            }
        }
    }

    /** A command is released: its queries no longer resume it. */
    public static void detachHost(Command c) {
        synchronized (pending) {
            for (int i = 0; i < pending.size(); i++) {
                NetTask task = (NetTask) pending.elementAt(i);
                if (task.context == c) {
                    task.context = null;
                }
            }
        }
    }

    /** A device got a new name: running probes report under it. */
    public static void notifyRenamed(Device2 d) {
        if (d == null || d.session == null) {
            return;
        }
        synchronized (probes) {
            for (int i = 0; i < probes.size(); i++) {
                ProbeTask p = (ProbeTask) probes.elementAt(i);
                if (p.device == d) {
                    p.name = d.session.sessionName;
                }
            }
        }
    }

    // ---------------------------------------------------------------- service table and monitor

    private static void loadTable() {
        if (tableLoaded) {
            return;
        }
        tableLoaded = true;
        Vector names = new Vector(12, 10);
        Vector numbers = new Vector(12, 10);
        BufferedReader reader = FileUtil.openReader("@data\\services", "txt", "r", false);
        if (reader != null) {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    int sep = Math.max(line.lastIndexOf(' '), line.lastIndexOf('\t'));
                    if (sep <= 0) {
                        continue;
                    }
                    try {
                        numbers.add(Integer.valueOf(line.substring(sep + 1)));
                        names.add(line.substring(0, sep).trim());
                    } catch (NumberFormatException e) {
                    }
                }
            } catch (IOException e) {
            }
            FileUtil.closeQuietly(reader);
        }
        if (names.size() == 0) {
            names.add("PING");
            numbers.add(Integer.valueOf(PING_ONLY));
        }
        String[] n = new String[names.size()];
        int[] p = new int[names.size()];
        for (int i = 0; i < p.length; i++) {
            n[i] = (String) names.elementAt(i);
            p[i] = ((Integer) numbers.elementAt(i)).intValue();
        }
        serviceNames = n;
        ports = p;
        serviceCount = p.length;
    }

    private static int findService(String token) {
        for (int i = 0; i < serviceCount; i++) {
            if (serviceNames[i].equalsIgnoreCase(token)) {
                return i;
            }
        }
        try {
            int i = Integer.parseInt(token);
            if (i >= 0 && i < serviceCount) {
                return i;
            }
        } catch (NumberFormatException e) {
        }
        return -1;
    }

    private static boolean isUdp(int service) {
        return serviceNames[service].indexOf("UDP") != -1;
    }

    /** Reads the services the device monitors (SYSSERVICES) into its service slots. */
    public static void loadServices(Device2 d) {
        loadTable();
        d.pendingFlag = 0;
        String list;
        if (d.session != null && (list = d.session.getParam("SYSSERVICES")) != null) {
            StringTokenizer st = new StringTokenizer(list, ", \t");
            while (st.hasMoreTokens() && d.pendingFlag < d.cardLevels.length) {
                int service = findService(st.nextToken());
                if (service == -1) {
                    continue;
                }
                d.cardLevels[d.pendingFlag] = (byte) service;
                d.cardStates[d.pendingFlag] = 2;
                d.cardValues[d.pendingFlag] = 0;
                d.pendingFlag++;
            }
        }
        monitored.remove(d);
        if (d.pendingFlag != 0) {
            monitored.add(d);
        }
    }

    private static Device2 findMonitored(String name) {
        synchronized (monitored) {
            for (int i = 0; i < monitored.size(); i++) {
                Device2 d = (Device2) monitored.elementAt(i);
                if (d.session != null && d.session.sessionName != null && d.session.sessionName.equalsIgnoreCase(name)) {
                    return d;
                }
            }
        }
        return null;
    }

    /** Called on every tick: starts a probe for each monitored service that is due. */
    public static void poll() {
        if (!active || MainMvConf.spareU || monitored.size() == 0) {
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        if (now - lastPoll < POLL_INTERVAL) {
            return;
        }
        lastPoll = now;
        for (int i = 0; i < monitored.size(); i++) {
            Device2 d = (Device2) monitored.elementAt(i);
            if (d.session == null) {
                monitored.remove(i--);
                continue;
            }
            String host = d.getIp();
            for (int slot = 0; slot < d.pendingFlag; slot++) {
                int service = d.cardLevels[slot];
                if (service >= serviceCount || isProbing(d, service)) {
                    continue;
                }
                ProbeTask probe = new ProbeTask(d, d.session.sessionName, host, service, PROBE_TIMEOUT, PROBE_ATTEMPTS);
                probes.add(probe);
                if (isUdp(service)) {
                    new UdpProbeThread(probe);
                } else {
                    new TcpProbeThread(probe);
                }
            }
        }
    }

    private static boolean isProbing(Device2 d, int service) {
        synchronized (probes) {
            for (int i = 0; i < probes.size(); i++) {
                ProbeTask p = (ProbeTask) probes.elementAt(i);
                if (p.device == d && p.portIndex == service) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Stores a check result in the device's slot; a change of a known state raises an alarm. */
    private static void applyState(Device2 d, int slot, int state, int ms) {
        int old = d.cardStates[slot];
        d.cardStates[slot] = (byte) state;
        d.cardValues[slot] = ms;
        if (old != state && !(old == 2 && state == 1) && d.session != null) {
            String text = "Service " + serviceNames[d.cardLevels[slot]] + (state == 1 ? " is up" : " is down");
            AlarmManager.raiseAlarm(d.session.sessionName, text, -1, state == 1 ? 3 : 0, false, d, null, 0, null, null);
        }
    }

    /** Checks one service of the device now (script sendTCPIPBlocking) and stores the result. */
    public static void sendBlocking(Device2 d, int service) {
        loadTable();
        if (d == null || service < 0 || service >= serviceCount) {
            return;
        }
        String host = d.getIp();
        for (int slot = 0; slot < d.pendingFlag; slot++) {
            if (d.cardLevels[slot] != service) {
                continue;
            }
            long start = System.currentTimeMillis();
            boolean up;
            if (ports[service] == PING_ONLY) {
                up = ping(host, PROBE_TIMEOUT);
            } else if (isUdp(service)) {
                up = sendUdp(host, -1, "CH\t\r\n", (short) 4, ports[service], PROBE_TIMEOUT) != null;
            } else {
                up = checkPort(ports[service], host) == 1;
            }
            applyState(d, slot, up ? 1 : 0, (int) (System.currentTimeMillis() - start));
            return;
        }
    }

    // ---------------------------------------------------------------- network work

    /** true when the host answers an echo request within t seconds. */
    public static boolean ping(String host, int t) {
        if (host == null || host.length() == 0) {
            return false;
        }
        try {
            return InetAddress.getByName(host.trim()).isReachable(Math.max(t, 1) * 1000);
        } catch (IOException e) {
            return false;
        }
    }

    /** Script ping(HostVar [t]): pings in the background and resumes the script. */
    public static void ping(Command c, CtrlWindow w, Variable v, int t) {
        new PingThread(c, w, v, t);
    }

    /** 1 when the host answers a ping, else 0. */
    public static int pingHost(String host) {
        return ping(host, 1) ? 1 : 0;
    }

    /** 1 when a TCP connection to the port of the host can be made, else 0. */
    public static int checkPort(int port, String host) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT * 1000);
            return 1;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Queues a name (mode 0) or address (mode 1) lookup of the variable's text; ResolveThread
     * writes the result back and resumes the script.
     */
    public static void enqueueQuery(Command c, CtrlWindow w, Variable v, int mode) {
        NetTask task = new NetTask(null, null, null, 0, c, w, v, null, (byte) 0, 0, mode + 1, 0);
        pending.add(task);
        new ResolveThread(task);
    }

    /**
     * Sends the request variable to the port of the host ip (the window's device when null) from
     * srcPort and lets ReportThread store the reply; returns -1 (result comes later).
     */
    public static int startQuery(int port, Command c, CtrlWindow w, Variable resp, Variable req, int t, int flags, String ip, int srcPort) {
        if (ip == null && w != null && w.context != null) {
            ip = w.context.getIp();
        }
        NetTask task = new NetTask(ip, null, null, port, c, w, req, resp, (byte) 0, srcPort, flags, t);
        pending.add(task);
        new ReportThread(task);
        return -1;
    }

    /**
     * Sends data (type 4: up to the first NUL) by UDP and returns the reply as one char per
     * byte, or null on error, timeout, or when t is 0 (no reply awaited).
     */
    public static String sendUdp(String host, int srcPort, String data, short type, int port, int t) {
        DatagramSocket socket = null;
        try {
            if (type == 4 && data.indexOf(0) != -1) {
                data = data.substring(0, data.indexOf(0));
            }
            byte[] out = new byte[data.length()];
            for (int i = 0; i < out.length; i++) {
                out[i] = (byte) data.charAt(i);
            }
            socket = srcPort > 0 ? new DatagramSocket(srcPort) : new DatagramSocket();
            socket.send(new DatagramPacket(out, out.length, InetAddress.getByName(host), port));
            if (t <= 0) {
                return null;
            }
            socket.setSoTimeout(t * 1000);
            byte[] in = new byte[4096];
            DatagramPacket reply = new DatagramPacket(in, in.length);
            socket.receive(reply);
            StringBuffer sb = new StringBuffer(reply.getLength());
            for (int i = 0; i < reply.getLength(); i++) {
                sb.append((char) (in[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Finds a queued query: the given task itself, or else the first from index start whose
     * command, window and variable match the non-null arguments. at[0] gets its index.
     */
    static NetTask findEntry(Object command, Object owner, Object var, int[] at, int start, NetTask task) {
        synchronized (pending) {
            for (int i = start; i < pending.size(); i++) {
                NetTask s = (NetTask) pending.elementAt(i);
                boolean match;
                if (task != null) {
                    match = s == task;
                } else {
                    match = (command == null || s.context == command) && (owner == null || s.owner == owner)
                        && (var == null || s.readVar == var);
                }
                if (match) {
                    at[0] = i;
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Resolves in into out (they may be the same buffer): mode 0 a name to its address, mode 1 an
     * address to its name. Returns 1 when resolved, 0 when not.
     */
    public static int resolveHost(StringBuffer in, StringBuffer out, int mode) {
        String text = in.toString().trim();
        if (text.indexOf(0) != -1) {
            text = text.substring(0, text.indexOf(0));
        }
        String result;
        try {
            InetAddress a = InetAddress.getByName(text);
            result = mode == 1 ? a.getCanonicalHostName() : a.getHostAddress();
        } catch (IOException e) {
            return 0;
        }
        if (mode == 1 && result.equals(text)) {
            return 0;
        }
        out.setLength(0);
        out.append(result);
        return 1;
    }
}
