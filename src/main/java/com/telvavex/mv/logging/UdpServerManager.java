/*
 * Runs UDP servers and routes each received datagram. startServer binds a socket, stores a
 * UdpListener for it in servers and starts that thread. postRequest wraps each packet in a
 * UDP_REQUEST GuiTask for MainMvConf.ui. handleRequest dispatches one packet: it runs the attached
 * script, passes SNMP agent and trap traffic to their handlers, answers on the time port or
 * processes syslog. stopServer closes and removes a listener by port, and sendResponse replies
 * from the listener's own socket.
 */
package com.telvavex.mv.logging;

import com.telvavex.mv.gui.ActionContext;
import com.telvavex.mv.gui.ActionType;
import com.telvavex.mv.gui.GuiTask;
import com.telvavex.mv.gui.MapFrame;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.snmp.SnmpAgent;
import com.telvavex.mv.kernel.snmp.SnmpTrapReceiver;
import com.telvavex.mv.kernel.snmp.TrapSender;
import com.telvavex.util.AddressUtils;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

public final class UdpServerManager
{
    /**
     * Listeners started by startServer; the vector is created on first use, and stopServer removes
     * entries from it.
     */
    public static Vector servers = null;

    /**
     * The checks run in order, so a request with a file name runs its script whatever its port.
     */
    public static void handleRequest(UdpListener x)
    {
        if (MainMvConf.spareU) {
            return;
        }
        if (x.fileName != null) {
            // run the script file attached to the listener
            char[] addr = new char[16];
            int[] port = new int[1];
            Device2 device = null;
            // The sender's address text is parsed into addr, addrLen characters long, to look up a
            // matching device. device stays null when there are no devices.
            int addrLen = AddressUtils.parseAddressBytes(addr, x.address.getHostAddress());
            //get a ip-connection
            if (MainMvConf.context.devices.size() != 0) {
                device = MainMvConf.context.devices.matchDevice(addr, port, -1, addrLen);
            }
            new CtrlWindow(null, x.fileName, MainMvConf.context.owner, device, null, 0, null, null, 0, x, null);

        }
        else if (x.port == TrapSender.agentPort) {
            SnmpAgent.INSTANCE.handleRequest(x);
        }
        else if (x.port == TrapSender.trapPort) {
            // The trap handler is given x.response, not the raw payload.
            SnmpTrapReceiver.instance.processTrap(x.response);
        }
        else if (x.port == MainMvConf.protoVersion) {
            // setTimestamp returns the reply length, and sendResponse uses it as the number of
            // bytes to send.
            x.length = ServerManager.setTimestamp(x);
            sendResponse(x, true);
        }
        else {
            if (x.port == MainMvConf.syslogPort) {
                ServerManager.processSyslog(x);
            }
            // sendResponse sends only when its flag is true, so nothing is sent from this branch.
            sendResponse(x, false);
        }
    }

    /**
     * Always returns true; the packet is only queued here, not handled.
     */
    public static boolean postRequest(UdpListener request) {
        ActionContext context = new ActionContext(ActionType.UDP_REQUEST);
        context.listener = request;
        MapFrame mapFrame = MainMvConf.mainWindow;
        GuiTask task = new GuiTask("WM_MVPOST", 1234567, null, 0L, context);
        MainMvConf.ui.post(task);
        return true;
    }

    /**
     * Waits until the event thread has run what was posted to it so far. A thread that hands alarms on one by one
     * calls it after each, so that what an alarm left queued there (the history sheet reads the newest alarm on
     * its next turn) runs before the next alarm is raised.
     */
    static void awaitHandled() {
        if (EventQueue.isDispatchThread()) {
            return;
        }
        try {
            EventQueue.invokeAndWait(() -> { });
        }
        catch (InterruptedException | InvocationTargetException e) {
        }
    }

    /**
     * Returns the bound port, or 0 if the socket could not be opened. A negative port asks the
     * system for any free port and returns its number. A command of STOP stops the server on port
     * instead, which is checked only when port is 0 or more.
     */
    public static int startServer(int port, String command, String name) {
        final String suffix = "";
        String message = null;
        DatagramSocket socket = null;
        int localPort = port;

        if (port < 0) {
            localPort = 0;
        }
        else if (command != null && command.equals("STOP")) {
            return stopServer(port, name);
        }

        try {
            if (localPort == 0) {
                socket = new DatagramSocket();
            }
            else {
                socket = new DatagramSocket(port);
            }
            // With a command set, the socket allows broadcast and address reuse.
            if (command != null) {
                socket.setBroadcast(true);
                socket.setReuseAddress(true);
            }
            localPort = socket.getLocalPort();
            // The command becomes the listener's fileName, so handleRequest runs that script for
            // each packet the socket receives.
            final UdpListener listener = new UdpListener(localPort, 10, 0, command, null, socket, null, null, 0);
            if (UdpServerManager.servers == null) {
                UdpServerManager.servers = new Vector(12, 10);
            }
            // The listener is added to servers before it starts, so stopServer can find it as soon
            // as it runs.
            UdpServerManager.servers.add(listener);
            listener.start();

            if (name != null) {
                message = name + "Server started on UDP port " + localPort + suffix;
            }
            else {
                message = "UDP Server started on port " + localPort + suffix;
            }

            // Later assignments win: a command overrides the time and syslog messages, and those
            // override the default message.
            if (port == MainMvConf.protoVersion) {
                message = "Time Protocol Server started on UDP port " + localPort + suffix;
            }
            else if (port == MainMvConf.syslogPort) {
                message = "BSD sysLog Protocol Server started on UDP port " + MainMvConf.syslogPort + suffix;
            }

            if (command != null) {
                if (name != null) {
                    message = name + " Server started on UDP port " + localPort + suffix;
                }
                else {
                    message = "Server started on UDP port " + localPort + suffix;
                }
            }

            ServiceRouter.postMessage(message, 2);
        }
        catch (Exception e) {
            if (name != null) {
                message = "Could not start " + name + " Server on UDP port " + localPort + suffix + "!";
            }
            else {
                message = "Could not start UDP Server on port " + localPort + suffix + "!";
            }
            if (port == MainMvConf.protoVersion) {
                message = "Could not start Time Protocol Server UDP port " + localPort + suffix + "!";
            }
            else if (port == MainMvConf.syslogPort) {
                message = "Could not start BSD sysLog Protocol Server UDP port " + MainMvConf.syslogPort + suffix + "!";
            }
            // A failure raises an alarm instead of posting a message, and closes the socket if it
            // was already opened.
            AlarmManager.raiseSimpleAlarm(null, 0, message, 1, 1);
            localPort = 0;
            if (socket != null) {
                socket.close();
            }
        }
        return localPort;
    }

    /**
     * Closes and removes the first listener whose port matches and whose socket is still open.
     * Returns that port, or 0 if none matched.
     */
    private static int stopServer(int port, String name) {
        int stopped = 0;
        boolean error = false;
        if (UdpServerManager.servers == null) {
            return 0;
        }
        for (int i = 0; i < UdpServerManager.servers.size(); ++i) {
            final UdpListener x = (UdpListener)UdpServerManager.servers.elementAt(i);
            if (x != null && x.socket != null && x.port == port) {
                try {
                    x.socket.close();
                    // Clearing socket also ends that listener's run loop.
                    x.socket = null;
                }
                catch (Exception e) {
                    error = true;
                    String err;
                    if (name != null) {
                        err = "Error stopping " + name + "Server on UDP port " + port;
                    }
                    else {
                        err = "Error stopping Server on UDP port " + port;
                    }
                    AlarmManager.raiseSimpleAlarm(null, 0, err, 1, 1);
                }
                // The entry is removed even if close failed. The loop stops right after, so the
                // shift in indexes does not matter.
                UdpServerManager.servers.remove(i);
                stopped = port;
                // The stopped alarm is raised only when a name is given and close did not fail.
                if (!error && name != null) {
                    AlarmManager.raiseSimpleAlarm(null, 0, name + "Server stopped on UDP port " + port, 2, 2);
                    break;
                }
                break;
            }
        }
        return stopped;
    }

    /**
     * Sends only when time is true. The reply goes to hostName at alternatePort when hostName is
     * set, otherwise back to the sender. It carries the first length bytes of data, or of payload
     * when data is null.
     */
    public static void sendResponse(UdpListener x, boolean time) {
        if (time) {
            try {
                InetAddress address;
                int rport;
                if (x.hostName != null) {
                    address = InetAddress.getByName(x.hostName);
                    rport = x.alternatePort;
                }
                else {
                    address = x.address;
                    rport = x.remotePort;
                }
                byte[] bytes;
                if (x.data != null) {
                    bytes = x.data;
                }
                else {
                    bytes = x.payload.getBytes("ISO-8859-1");	// one octet per char, as UdpListener reads them
                }

                // A length larger than the byte array makes the DatagramPacket constructor throw,
                // and that is handled like a send error.
                final DatagramPacket packet = new DatagramPacket(bytes, x.length, address, rport);
                x.socket.send(packet);
            }
            catch (Exception e) {
                // Send errors raise an alarm only when spareZ is set; otherwise they are dropped.
                if (MainMvConf.spareZ) {
                    AlarmManager.raiseSimpleAlarm(null, 0, "UDP Server sending response error", 1, 1);
                }
            }
        }
    }
}
