package com.telvavex.mv.logging;

import com.text.format.Formatter;
import com.telvavex.mv.gui.ActionContext;
import com.telvavex.mv.gui.ActionType;
import com.telvavex.mv.gui.GuiTask;
import com.telvavex.mv.gui.MapFrame;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.UserAccount;
import com.telvavex.mv.kernel.UserAuthManager;
import com.telvavex.mv.kernel.alarm.AlarmInstance;
import com.telvavex.util.AddressUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.Vector;

public final class TL1Session extends Thread 
{
    public TcpListener server;
    private Socket socket;
    public int state;
    public String lastCommand;
    private String lastInput;
    private int skipCount;
    private int escapeState;
    private char[] escapeBuffer = new char[4];
    public Vector pending;
    public boolean enabled;
    private String tl1Id;
    public int authenticated;
    private String[] passwordHolder = new String[1];
    private String[] usernameHolder = new String[1];
    private int sessionState = 0;
    private InputStream input = null;
    private OutputStream output = null;
    private String pendingInput = "";
    
    public final synchronized void closeSocket() 
	{
        if (this.socket != null) 
		{
            try 
			{
                this.socket.close();
            }
            catch (IOException localIOException) 
			{
                System.err.println("TTSession delete TCPServer close socket error:" + localIOException);
            }
            this.socket = null; 
        }
        this.sessionState = 0;
    }
    
    public TL1Session(final TcpListener server, final Socket socket) 
	{
        this.server = server;
        this.socket = socket;
        this.state = 1;
        this.lastInput = "?";
        this.skipCount = 0;
        this.escapeState = 0;
        for (int i = 0; i < 4; ++i) 
		{
            this.escapeBuffer[i] = '\0';
        }
        this.lastCommand = null;
        this.tl1Id = "1";
        this.pending = new Vector(12, 10);
        this.enabled = false;
        this.authenticated = 0;
        this.passwordHolder[0] = "no password";
        this.usernameHolder[0] = "no username";
        this.start();
    }
    
    @Override
    public final void run() 
	{
        final String[] command = new String[1];
        command[0] = "justforstart";
        int n = 0;
        String msg = null;
        try 
		{
            this.input = this.socket.getInputStream();
            this.output = this.socket.getOutputStream();
            if (this.server.port == MainMvConf.trapPort) 
			{
                ServiceRouter.postAddJob(this);
                this.sessionState = this.handleAuth(command, usernameHolder, passwordHolder, this.sessionState);
                command[0].length();
                this.sendResponse(command);
                this.state = this.sessionState;
            }
            while (this.sessionState != 0) 
			{
                if (this.server.port == MainMvConf.trapPort) 
				{
                    if (this.sessionState == 2) 
					{
                        int mode = 0;
                        if (this.passwordHolder[0].equals("Pending...")) 
						{
                            mode = 1;
                        }
                        n = this.readTelnetLine(command, 1000000, mode);
                    }
                    else 
					{
                        n = this.readTl1Line(command, 1000);
                    }
                    if (n < 0) 
					{
                        break;	// the client left: end of stream
                    }
                }
                if (this.server.port == MainMvConf.protoVersion) 
				{
                    this.sessionState = 0;
                    // seconds since 1900-01-01
                    command[0] = ServerManager.encodeTime((long)(int)((System.currentTimeMillis() + 500L) / 1000L + 2208988800L));
                    command[0].length();
                }
                else if (this.server.port == MainMvConf.trapPort) 
				{
                    if (MainMvConf.spareZ) 
					{
                        String shown = command[0];
                        // do not write passwords to the log
                        if (this.passwordHolder[0].equals("Pending...") || shown.regionMatches(true, 0, "ACT-USER", 0, 8)) 
						{
                            shown = "<hidden>";
                        }
                        msg = "Received TL1/Telnet " + n + " bytes:" + shown;
                        ServiceRouter.postMessage(msg, 4);
                    }
                    this.sessionState = this.handleAuth(command, usernameHolder, passwordHolder, this.sessionState);
                    command[0].length();
                    this.state = this.sessionState;
                }
                else {
                    this.sessionState = 0;
                    command[0] = "OK\r\n";
                    command[0].length();
                }
                if (this.sessionState == -1) 
				{
                    this.sessionState = 1;
                    this.state = 1;
                }
                else {
                    if (this.server.port != MainMvConf.trapPort) 
					{
                        continue;
                    }
                    this.sendResponse(command);
                }
            }
        }
        catch (IOException ex) 
		{
            if (MainMvConf.spareZ) 
			{
                command[0] = "TCPServer port=" + this.server.port + " Blocking Socket Exeption error";
                ServiceRouter.postMessage(command[0], 1);
            }
        }
        this.closeSocket();
        ServiceRouter.postRemoveJob(this);
    }
    
    private int handleAuth(final String[] command, final String[] userName, final String[] password, final int sessionState) 
	{
        final String[] parts = AddressUtils.splitFields(':', command[0], 7);
        if (parts.length >= 4 && !parts[3].equals("")) 
		{
            this.tl1Id = parts[3];
        }
        else {
            this.tl1Id = "1";
        }
        if (parts.length < 6 || !parts[0].equalsIgnoreCase("ACT-USER") || parts[2].length() >= 50 || parts[5].length() >= 50) 
		{
            if (userName[0].equals("no username")) 
			{
                userName[0] = "Pending...";
                command[0] = "Welcome to " + MainMvConf.appName + " Remote CLI! Please Login\r\n\nEnter User Name>";
                if (this.server.port == 23) 
				{
                    return 2;
                }
                return 1;
            }
            else if (userName[0].equals("Pending...")) 
			{
                if (command[0].length() > 49) 
				{
                    command[0] = command[0].substring(0, 49);
                }
                if (command[0].equals("\r\n")) 
				{
                    command[0] = "";
                    return 2;
                }
                final int hashIndex = command[0].indexOf(35);
                if (hashIndex == 26) 
				{
                    userName[0] = command[0].substring(hashIndex + 1);
                }
                // skip a telnet IAC DO option sequence in front of the name
                else if (command[0].length() > 24 && command[0].charAt(21) == '\u00ff' && command[0].charAt(22) == '\u00fd' && command[0].charAt(23) == '\u0005') 
				{
                    userName[0] = command[0].substring(24);
                }
                else {
                    userName[0] = command[0];
                }
                final int lineEnd = AddressUtils.indexOfAnyChar(userName[0], "\r\n");
                if (lineEnd != -1) 
				{
                    userName[0] = userName[0].substring(0, lineEnd);
                }
                password[0] = "Pending...";
                command[0] = "Enter password>";
                return 2;
            }
            else if (password[0].equals("Pending...")) 
			{
                if (command[0].length() > 49) 
				{
                    command[0] = command[0].substring(0, 49);
                }
                password[0] = command[0];
                final int lineEnd = AddressUtils.indexOfAnyChar(password[0], "\r\n");
                if (lineEnd != -1L) 
				{
                    password[0] = password[0].substring(0, lineEnd);
                }
                final UserAccount account = UserAuthManager.authenticate(password[0], userName[0], null, null, null);
                if (account == null) 
				{
                    userName[0] = "no username";
                    password[0] = "no password";
                    command[0] = "Bad login, Good-bye!";
                    this.authenticated = 0;
                    return 0;
                }
                userName[0] = account.userName;
                this.authenticated = 1;
                ServiceRouter.postMessageMode("*** Remote CLI session opened by " + userName[0] + " ***", 2, 8);
                command[0] = "  \nSuccessfull login\r\n\n  Use '?' to see the list of commands\r\n\n" + MainMvConf.appName + ">";
                return 2;
            }
            else if (sessionState == 1) 
			{
                return this.handleTl1Command(command, parts);
            }
            return this.handleCliCommand(command, userName);
        }
        userName[0] = parts[2];
        password[0] = parts[5];
        int m;
        // strip trailing ';', '\n' and '\r' in any order
        while ((m = password[0].length()) > 0) 
		{
            final char last = password[0].charAt(m - 1);
            if (last != ';' && last != '\n' && last != '\r') 
			{
                break;
            }
            password[0] = password[0].substring(0, m - 1);
        }
        final UserAccount account = UserAuthManager.authenticate(password[0], userName[0], null, null, null);
        if (account == null) 
		{
            userName[0] = "no username";
            password[0] = "no password";
            this.sendDenyResponse(command);
            this.authenticated = 0;
            return 0;
        }
        userName[0] = account.userName;
        this.authenticated = 1;
        ServiceRouter.postMessageMode("*** Remote TL1 session opened by " + userName[0] + " ***", 2, 8);
        this.handleTl1Command(command, parts);
        return 1;
    }
    
    private int handleTl1Command(final String[] command, final String[] parts) 
	{
        int returnVal = 1;
        ActionContext actContext = null;
        GuiTask task = null;
        if (parts.length > 0) 
		{
            parts[0] = parts[0].toUpperCase();
            int m = parts[0].length();
            if (command[0].length() > m) 
			{
                command[0] = parts[0] + command[0].substring(m);
            }
            else {
                command[0] = parts[0];
            }
            if (parts[0].equals("CANC-USER")) 
			{
                ServiceRouter.postMessageMode("*** Remote TL1 session closed ***", 2, 8);
                returnVal = 0;
            }
            if (this.authenticated != 0 && (parts[0].equalsIgnoreCase("RTRV-EQPT-GET") || parts[0].equalsIgnoreCase("RTRV-EQPT-NEXT") || parts[0].equalsIgnoreCase("SET-ATTR-EQPT"))) 
			{
                actContext = new ActionContext(ActionType.TL1SNMP);
                this.lastCommand = command[0];
                actContext.payload = this;
                final MapFrame frame = MainMvConf.mainWindow;
                task = new GuiTask("WM_MVPOST", 1234567, null, 0L, actContext);
                MainMvConf.mainWindow.postTask(task);
                return -1;
            }
        }
        command[0] = "\r\n\n   " + MainMvConf.appName + " ";
        Calendar calendar = Calendar.getInstance();
        final int hourOfDay = calendar.get(11);
        final int second = calendar.get(13);
        final int minute = calendar.get(12);
        final int year = calendar.get(1);
        final int date = calendar.get(5);
        final int month = calendar.get(2) + 1;
        try 
		{
            command[0] += Formatter.sprintf("%02d-%02d-%02d %02d:%02d:%02d\r\n", year - 2000, month, date, hourOfDay, minute, second);
        }
        catch (IOException ex) {}
        command[0] = command[0] + "M  " + this.tl1Id + " COMPLD\r\n;";

        return returnVal;
    }
    
    private int sendDenyResponse(final String[] command) 
	{
        command[0] = "\r\n\n   " + MainMvConf.appName + " ";
        Calendar calendar = Calendar.getInstance();
        final int hourOfDay = calendar.get(11);
        final int second = calendar.get(13);
        final int minute = calendar.get(12);
        final int year = calendar.get(1);
        final int date = calendar.get(5);
        final int month = calendar.get(2) + 1;
        try 
		{
            command[0] += Formatter.sprintf("%02d-%02d-%02d %02d:%02d:%02d\r\n", year - 2000, month, date, hourOfDay, minute, second);
        }
        catch (IOException ex) {}
        command[0] = command[0] + "M  " + this.tl1Id + " DENY\r\n   PIUC\r\n   \"BAD TL1 login\"\r\n;";
        return 1;
    }
    
    private int handleCliCommand(final String[] command, final String[] userName) {
        int m = command[0].length();
        if (m == 1 && command[0].charAt(0) == '\u0003') {
            ServiceRouter.postMessageMode("*** Remote CLI session aborted ***", 2, 16);
            command[0] = "\r\nAborted!";
            return 0;
        }
        final int lineEnd = AddressUtils.indexOfAnyChar(command[0], "\r\n");
        if (lineEnd != -1) {
            command[0] = command[0].substring(0, lineEnd);
        }
        this.lastInput = command[0];
        if (command[0].length() > 0 && (command[0].charAt(0) == '?' || command[0].startsWith("help"))) {
            command[0] = " \nAvailable shell commands:\r\n\n   help | ?                     - shows this screen\r\n   logout|exit|quit             - ends session\r\n   get-status <device name>     - shows device status\r\n   get-services <device name>   - shows device services (if any)\r\n   get-alarms <device name>     - shows device latest alarms\r\n   get-alarms NMS               - shows latest global alarms\r\n   mcc-app-command <command>    - sends MCC App command\r\n   set-MCC-config <fname>       - sets  MCC configuration fname\r\n\n";
        }
        else if (command[0].startsWith("exit") || command[0].startsWith("logout") || command[0].startsWith("quit")) {
            ServiceRouter.postMessageMode("*** Remote CLI session closed ***", 2, 8);
            command[0] = "Good-Bye!";
            return 0;
        }
        else if (command[0].startsWith("get-status ")) {
            final String aid = command[0].substring(11);
            final Device2 dev = MainMvConf.context.devices.findDeviceByName(null, -1, aid, null);
            if (dev == null) {
                command[0] = "   \nget-status: No such device!\r\n\n";
            }
            else {
                command[0] = "   \n" + dev.session.sessionName + ": status is " + AlarmManager.alarmSeverityLabels[dev.pollInterval] + "\r\n\n";
            }
        }
        else if (command[0].startsWith("get-services ")) {
            final String aid = command[0].substring(13);
            final Device2 dev2 = MainMvConf.context.devices.findDeviceByName(null, -1, aid, null);
            if (dev2 != null) {
                final String[] stateNames = { "Down", "Up", "Unknown" };
                command[0] = "\n";
                String serviceLine = "";
                for (int i = 0; i < dev2.pendingFlag; ++i) {
                    final byte[] cardLevels = dev2.cardLevels;
                    final String[] serviceNames = ServiceRouter.serviceNames;
                    final String serviceName = serviceNames[cardLevels[i]];
                    try {
                        serviceLine = Formatter.sprintf("%40s is %4s ; response time=%d ms", serviceName, stateNames[dev2.cardStates[i]], dev2.cardValues[i]);
                    }
                    catch (IOException ex2) {}
                    if (command[0].length() + serviceLine.length() >= 1500) {
                        break;
                    }
                    command[0] = command[0] + serviceLine + "\r\n";
                }
                command[0] = command[0] + "   \n" + dev2.pendingFlag + " services found\r\n\n";
            }
            else {
                command[0] = "   \nget-services: No such device!\r\n\n";
            }
        }
        else if (command[0].startsWith("get-alarms ")) {
            int count = 0;
            final String url = command[0].substring(11);
            command[0] = "\n";
            m = MainMvConf.spareVector.size();
            for (int i = 0; i < m; ++i) {
                final AlarmInstance alarm = (AlarmInstance) MainMvConf.spareVector.elementAt(m - i - 1);
                final String msg = alarm.content;
                final int size = msg.indexOf(url);
                if (size == -1) {
                    continue;
                }
                if (msg.length() > size + url.length() && msg.charAt(size + url.length()) != ':') {
                    continue;
                }
                int cut = msg.length();
                if (cut > 150) {
                    cut = 150;
                }
                String s2 = msg.substring(0, cut);
                if (command[0].length() + s2.length() >= 1500) {
                    break;
                }
                ++count;
                command[0] = command[0] + s2 + "\r\n";
            }
            if (count > 0) {
                command[0] += "\n";
            }
            else {
                command[0] = "   \nno alarms found for " + url + "\r\n\n";
            }
        }
        else if (command[0].startsWith("set-MCC-config ")) {
            final String url = command[0].substring(15) + ":" + userName[0];
            ActionContext actContext;
            actContext = new ActionContext(ActionType.MCCCONFIG);
            actContext.url = url;
            final MapFrame frame = MainMvConf.mainWindow;
            final GuiTask task = new GuiTask("WM_MVPOST", 1234567, null, 0L, actContext);
            MainMvConf.mainWindow.postTask(task);
        }
        else if (command[0].startsWith("mcc-app-command ")) {
            final String msg = command[0].substring(16) + ":" + userName[0];
            ActionContext actContext2;
            actContext2 = new ActionContext(ActionType.MCCAPPCOMMAND);
            actContext2.url = msg;
            final MapFrame frame = MainMvConf.mainWindow;
            final GuiTask task2 = new GuiTask("WM_MVPOST", 1234567, null, 0L, actContext2);
            MainMvConf.mainWindow.postTask(task2);
        }
        else {
            command[0] = "   \ninvalid command:" + this.lastInput + "\r\n\n";
        }
        command[0] = command[0] + MainMvConf.appName + ">";
        return 2;
    }
    
    public final int sendResponse(final String[] command) 
	{
        try 
		{
            this.output.write(command[0].getBytes());
            this.output.flush();
        }
        catch (IOException ex) 
		{
            ServerManager.LOG.info("TL1send: io error ");
        }
        return command[0].length();
    }
    
    private int readTl1Line(final String[] command, final int timeout) 
	{
        final byte[] buffer = new byte[1000];
        boolean terminated = false;
        boolean insideQuotes = false;
        int avail = this.pendingInput.length();
        int length = 0;
        String line = "";
        int index = 0;
        char previous = '\0';
        int charCount = 0;
        while (true) {
            int j = 0;
            while (j < avail) {
                final char c = this.pendingInput.charAt(index + j);
                // a leading 0x03 starts a 4-byte escape; its last two bytes are kept
                if (++charCount == 1) {
                    if (c == '\u0003') {
                        this.escapeState = 3;
                        ++j;
                        continue;
                    }
                    this.escapeState = 0;
                }
                if (charCount == 2 && this.escapeState == 3) {
                    ++j;
                }
                else if (charCount >= 3 && charCount <= 4 && this.escapeState == 3) {
                    this.escapeBuffer[4 - charCount] = c;
                    ++j;
                }
                else {
                    switch (c) {
                        case '\n': {
                            if (!terminated && !insideQuotes) {
                                terminated = true;
                                break;
                            }
                            break;
                        }
                        case '\r': {
                            if (!terminated && !insideQuotes) {
                                terminated = true;
                                break;
                            }
                            break;
                        }
                        case ' ': {
                            if (!terminated && insideQuotes) {
                                line = line + c;
                                ++length;
                            }
                            break;
                        }
                        case '\u0018': {
                            terminated = true;
                            line += ";";
                            ++length;
                            break;
                        }
                        case '\"': {
                            if (!terminated) {
                                if (!insideQuotes) {
                                    insideQuotes = true;
                                }
                                else if (previous != '\\') {
                                    insideQuotes = false;
                                }
                                line = line + c;
                                ++length;
                                break;
                            }
                            break;
                        }
                        case ';': {
                            if (!terminated) {
                                if (!insideQuotes) {
                                    terminated = true;
                                }
                                line += ";";
                                ++length;
                                break;
                            }
                            break;
                        }
                        default: {
                            if (!terminated && c > '\b' && (c < '\u000e' || c > '\u0017') && (c < '\u0019' || c > '\u001f') && c < '\u007f') {
                                line = line + c;
                                ++length;
                            }
                            break;
                        }
                    }
                    if (terminated && c != '\n' && c != '\r') {
                        if (c != ';') {
                            break;
                        }
                    }
                    previous = c;
                    ++j;
                }
            }
            if (terminated) {
                this.pendingInput = this.pendingInput.substring(index + j);
                break;
            }
            index += avail;
            try {
                avail = this.input.read(buffer);
            }
            catch (IOException ex) {
                command[0] = line;
                return -1;
            }
            if (avail <= 0) {
                command[0] = line;
                return -1;
            }
            final String chunk = new String(buffer, 0, avail);
            this.pendingInput = this.pendingInput + chunk;
            if (this.sessionState == 0) {
                break;
            }
        }
        command[0] = line;
        return length;
    }
    
    private int readTelnetLine(final String[] command, final int timeout, final int promptCmd) 
	{
        final ByteArrayOutputStream bas = new ByteArrayOutputStream();
        int j = 0;
        int ieByte = 0;
        int m = 0;
        try 
		{
            this.socket.setSoTimeout(1000000000);
            while ((ieByte = this.input.read()) != -1) 
			{
                if (this.skipCount != 0) 
				{
                    --this.skipCount;
                }
                else {
                    ++j;
                    bas.write(ieByte);
                    if (promptCmd != 0) 
					{
                        this.output.write("\b*\b".getBytes());
                        this.output.flush();
                    }
                    switch (ieByte) {
                        case 0:
                        case 3: {
                            if (j == 1) {
                                command[0] = bas.toString();
                                return j;
                            }
                            break;
                        }
                        case 27: {
                            // ESC as first key recalls the previous input
                            if (j == 1) {
                                j = this.lastInput.length();
                                this.output.write(this.lastInput.getBytes());
                                this.output.flush();
                                bas.reset();
                                bas.write(this.lastInput.getBytes());
                                this.skipCount = 2;
                                break;
                            }
                            break;
                        }
                        case 8: {
                            j -= 2;
                            if (j >= 0) {
                                this.output.write(" \b".getBytes());
                            }
                            else {
                                this.output.write(">".getBytes());
                                j = 0;
                                bas.reset();
                            }
                            this.output.flush();
                            command[0] = bas.toString().substring(0, j);
                            bas.reset();
                            bas.write(command[0].getBytes());
                            break;
                        }
                    }
                    if (j >= 2 && m == 13 && ieByte == 10) {
                        break;
                    }
                    m = ieByte;
                }
            }
        }
        catch (IOException ex) {
            ServerManager.LOG.info("TELNEreceive: io error " + ex);
            ieByte = -1;
        }
        command[0] = bas.toString();
        return ieByte == -1 ? -1 : j;
    }
}
