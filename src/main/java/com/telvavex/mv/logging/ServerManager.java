/*
 * Starts the TCP listeners, the time server and the UDP receivers, and formats TL1 alarm and
 * response texts. Texts are queued on the sessions of every listener kept in servers, and a
 * MessageSender drains each queue. Syslog datagrams are parsed, given a "<sysLog:...>" prefix and
 * raised as alarms, and alarms can also be sent out as syslog datagrams. handleCommand passes a
 * TL1 command to a control window.
 */
package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;

import com.text.format.Formatter;
import com.telvavex.util.AddressUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ServerManager
{

    static final Logger LOG = Logger.getLogger(ServerManager.class);

	/**
	 * Starts the TL1/telnet server on trapPort (bridge.def), the RFC 868 time server on TCP and
	 * UDP port protoVersion and the syslog receiver on syslogPort; later calls start nothing.
	 */
	public static void init()
	{
		if(started)
			return;
		started = true;
		startTcpServer(MainMvConf.trapPort);
		startTimeServer(MainMvConf.protoVersion);
		UdpServerManager.startServer(MainMvConf.protoVersion, null, null);
		UdpServerManager.startServer(MainMvConf.syslogPort, null, null);
	}

	private static boolean started = false;

	/**
	 * A negative port becomes 0, so the OS picks a free port; the port actually bound is returned,
	 * or 0 if binding failed. Each started listener is kept in servers, which is created on first
	 * use.
	 */
	public static int startTcpServer(int port)
	{
		int realport = port;
		if(port < 0)
		{
			realport = 0;
		} else
		{
			realport = port;
		}
		ServerSocket ss = null;
		try
		{
			ss = new ServerSocket(realport);
			realport = ss.getLocalPort();
		}
		catch(IOException ex)
		{
			if(port == MainMvConf.trapPort)
			{
				AlarmManager.raiseSimpleAlarm(null, 0, "Could not start TL1/Telnet Server on Port " + port, 1, 1);
			} else
			{
				AlarmManager.raiseSimpleAlarm(null, 0, "Could not start TCP Server on Port " + port, 1, 1);
			}
			return 0;
		}
		TcpListener t = new TcpListener(realport, ss);
		if(servers == null)
		{
			servers = new Vector(12, 10);
		}
		servers.add(t);
		if(port == MainMvConf.protoVersion)
		{
			AlarmManager.raiseSimpleAlarm(null, 0, "Time Protocol Server started on TCP Port " + port, 2, 2);
		} else
		if(port == MainMvConf.trapPort)
		{
			AlarmManager.raiseSimpleAlarm(null, 0, "TL1/Telnet Server started on TCP Port " + port, 2, 2);
		} else
		{
			AlarmManager.raiseSimpleAlarm(null, 0, "TCP Server started on Port " + port, 2, 2);
		}
		return realport;
	}

	public static boolean startTimeServer(int port)
	{
		TimeServer t = new TimeServer(port);
		try
		{
			t.start2();
		}
		catch(IOException ex)
		{
			String msg = "Could not start Time Protocol /RFC 868/ server started on TCP port " + port + ", (probably the port is taken)";
			LOG.info(msg);
			AlarmManager.raiseSimpleAlarm(null, 0, msg, 1, 1);
			return false;
		}
		AlarmManager.raiseSimpleAlarm(null, 0, "Time Protocol /RFC 868/ server started on TCP port " + port, 2, 2);
		return true;
	}

	/**
	 * Writes the low 32 bits of t big-endian into four chars, each 0 to 255; for example
	 * 0x01020304 gives chars 1, 2, 3, 4.
	 */
	public static String encodeTime(long t)
	{
		int len = 4;
		int i3 = 0;
		char ar[] = new char[len];
		int shift = (len - 1) * 8;
		int i = 0;
		while(shift >= 0) 
		{
			byte b;
			int ibuf;
			i3 = i++;
			b = (byte)(int)(t >> shift & 255L);
			// The cast to byte is signed, so values 128 to 255 arrive negative and adding 256
			// restores them.
			if(b < 0)
			{
				ibuf = b + 256;
			} else
			{
				ibuf = b;
			}
			ar[i3] = (char)ibuf;
			shift -= 8;
		}
		return new String(ar, 0, len);
	}

	/**
	 * Replaces the payload with the 4-character time value and returns its length, 4.
	 */
	public static int setTimestamp(UdpListener x)
	{
		long d = System.currentTimeMillis();
		// seconds since 1900-01-01 (RFC 868 epoch)
		long t = (d + 500L) / 1000L + 0x83aa7e80L;
		x.payload = encodeTime(t);
		return x.payload.length();
	}

	/**
	 * Parses a syslog priority "<N>" from the payload, removes it and puts a
	 * "<sysLog:Severity:facility>" tag in front. The alarm goes to the device whose address
	 * matches the sender, or is raised against the sender's IP if none matches.
	 */
	public static void processSyslog(UdpListener x)
	{
		String facName[] = {
			"kernel", "user", "mail", "system daemons", "security/authorization4", "syslogd internal", "line printer", "network news", "UUCP", "cron/at/clock", 
			"security/authorization 10", "FTP daemon", "NTP subsystem", "log audit", "log alert", "clock daemon", "local0", "local1", "local2", "local3", 
			"local4", "local5", "local6", "local7"
		};
		String sevName[] = {
			"Emergency", "Alert", "Crit", "Error", "Warn", "Note", "Inf", "Debug"
		};
		int facility = 0;
		int severity = 0;
		int severityindex = 2;
		String tl1sev = "<sysLog:";
		int firstLt = x.payload.indexOf('<');
		int firstGt = x.payload.indexOf('>');
		if(firstLt != -1 && firstGt != -1 && firstGt > firstLt)
		{
			// A priority is facility times 8 plus severity: "<13>" gives facility 1 (user) and
			// severity 5 (Note), so severityindex becomes 3 and the tag is "<sysLog:Note:user>".
			long ibuf = AddressUtils.parseNumberAt(x.payload, null, firstLt + 1);
			facility = (int)(ibuf / 8L);
			severity = (int)(ibuf - (long)(facility << 3));
			switch(severity)
			{
			case 0: // '\0'
				severityindex = 5;
				break;

			case 1: // '\001'
				severityindex = 5;
				break;

			case 2: // '\002'
				severityindex = 5;
				break;

			case 3: // '\003'
				severityindex = 5;
				break;

			case 4: // '\004'
				severityindex = 1;
				break;

			case 5: // '\005'
				severityindex = 3;
				break;

			case 6: // '\006'
			default:
				severityindex = 2;
				break;

			case 7: // '\007'
				severityindex = 2;
				break;
			}
			if(severity <= 7 && severity >= 0)
			{
				tl1sev = tl1sev + sevName[severity] + ":";
			}
			if(facility <= 23 && facility >= 0)
			{
				tl1sev = tl1sev + facName[facility];
			}
			// The removed "<N>" text is subtracted from the length before the tag's length is
			// added at 294.
			x.length -= (firstGt - firstLt) + 1;
			x.payload = x.payload.substring(0, firstLt) + x.payload.substring(firstGt + 1);
		}
		tl1sev = tl1sev + ">";
		x.payload = tl1sev + x.payload;
		x.length += tl1sev.length();
		// The tagged text is cut to at most 200 characters.
		if(x.length > 200)
		{
			x.payload = x.payload.substring(0, 200);
			x.length = 200;
		}
		String ipa = x.address.getHostAddress();
		char IPBI[] = new char[16];
		int ipbi_len[] = new int[1];
		int ipba_len = 0;
		ipba_len = AddressUtils.parseAddressBytes(IPBI, ipa);
		Device2 router = null;
		if(MainMvConf.context.devices.size() != 0)
		{
			router = MainMvConf.context.devices.findByAddress(IPBI, ipbi_len, -1, ipba_len);
		} else
		{
			router = null;
		}
		if(router == null)
		{
			AlarmManager.raiseSimpleAlarm(ipa, 0, x.payload, severityindex, severityindex);
		} else
		{
			AlarmManager.raiseAlarm(router.baseName, x.payload, severityindex, severityindex, false, router, null, 0, null, null);
		}
	}

	/**
	 * Sends nothing unless a device is given, since host comes only from it, and an IP is known.
	 * The IP comes from ipa or, when ipa is null, from the device's session IP.
	 */
	public static void sendSyslog(String ipa, String msg, int severity, Device2 d, String syslogServer)
	{
		if(msg == null)
		{
			return;
		}
		if(severity < 0 || severity > 5)
		{
			severity = 4;
		}
		String host = null;
		if(d != null)
		{
			host = d.name;
		}
		String ip = ipa;
		if(ipa == null && d != null && d.session != null && d.getIp() != null)
		{
			ip = d.getIp();
		}
		if(ip != null && host != null)
		{
			String data = null;
			int destPort = MainMvConf.syslogPort;
			String ipaa = syslogServer;
			int severity2 = 6;
			switch(severity)
			{
			case 0: // '\0'
				severity2 = 0;
				break;

			case 1: // '\001'
				severity2 = 4;
				break;

			case 2: // '\002'
				severity2 = 6;
				break;

			case 3: // '\003'
				severity2 = 5;
				break;

			case 4: // '\004'
				severity2 = 7;
				break;

			case 5: // '\005'
				severity2 = 1;
				break;

			default:
				severity2 = 6;
				break;
			}
			// A syslog port of 0 falls back to 514, the standard syslog UDP port.
			if(destPort == 0)
			{
				destPort = 514;
			}
			// The priority is 8 plus the syslog severity, which is facility 1 (user); severity 1
			// maps to 4, so the packet starts "<12>".
			data = "<" + (8 + severity2) + ">" + host + " " + ip + " " + msg;
			int dataLen = data.length();
			DatagramSocket ds = null;
			try
			{
				InetAddress ia = InetAddress.getByName(ipaa);
				DatagramPacket dp = new DatagramPacket(data.getBytes(), dataLen, ia, destPort);
				ds = new DatagramSocket();
				ds.send(dp);
			}
			catch(IOException ex)
			{
				return;
			}
			finally
			{
				if(ds != null)
				{
					ds.close();
				}
			}
		}
	}

	/**
	 * Builds a TL1 "REPT ALM" text and queues it on every authenticated session in state 1 or -1.
	 * It does nothing when no listener has been started or b is null.
	 */
	public static void sendAlarm(String clli, int severity, int type, int n, VariableTable varbinds, String b)
	{
		if(servers == null || servers.size() == 0)
		{
			return;
		}
		if(b == null)
		{
			return;
		}
		String id = "";
		if(clli != null)
		{
			id = "\r\n\n   " + clli + " ";
		} else
		{
			id = "\r\n\n   " + MainMvConf.appName + " ";
		}
		String sid = "REPT ALM";
		Calendar c = Calendar.getInstance();
		// The Calendar constants used are HOUR_OF_DAY, SECOND, MINUTE, YEAR, DAY_OF_MONTH and
		// MONTH; MONTH counts from 0, hence the +1.
		int hours = c.get(11);
		int second = c.get(13);
		int min = c.get(12);
		int year = c.get(1);
		int day = c.get(5);
		int month = c.get(2) + 1;
		try
		{
			id = id + Formatter.format("%02d-%02d-%02d %02d:%02d:%02d\r\n", new Object[] {
				Integer.valueOf(year - 2000), Integer.valueOf(month), Integer.valueOf(day), Integer.valueOf(hours), Integer.valueOf(min), Integer.valueOf(second)
			});
		}
		catch(IOException e) { }
		String tid = "";
		if(type != 0)
		{
			tid = "S" + n;
		} else
		{
			tid = "G" + n;
		}
		// Severities outside 0 to 5 become 4, which also keeps the severityString index in range.
		if(severity < 0 || severity > 5)
		{
			severity = 4;
		}
		String severityString[] = {
			"*C", "* ", "A ", "A ", "* ", "**"
		};
		try
		{
			// alarmSeq is raised once per alarm sent, so each alarm text carries its own sequence
			// number.
			id = id + Formatter.format("%s %d %s %s", new Object[] {
				severityString[severity], Integer.valueOf(alarmSeq++), sid, tid
			});
		}
		catch(IOException e) { }
		// Non-null variables are joined with commas inside one quoted line. Values of type 4 are
		// also wrapped in escaped quotes, so two variables a (type 4) and 7 give "\"a\",7".
		if(varbinds != null && varbinds.size() != 0)
		{
			int varindex = 0;
			for(int i = 0; i < varbinds.size(); i++)
			{
				StringBuffer str = new StringBuffer("");
				Variable v = varbinds.getVariable(i);
				if(v == null)
				{
					continue;
				}
				varindex++;
				v.data.appendTo(str, v.data.getType());
				if(varindex != 1)
				{
					id = id + ",";
				} else
				{
					id = id + "\r\n   \"";
				}
				if(v.data.getType() == 4)
				{
					id = id + "\\\"" + str.toString() + "\\\"";
				} else
				{
					id = id + str.toString();
				}
			}

			if(varindex != 0)
			{
				id = id + "\"";
			}
		}
		id = id + "\r\n;";
		for(int j = 0; j < servers.size(); j++)
		{
			TcpListener l = (TcpListener)servers.elementAt(j);
			if(l.sessions == null || l.sessions.size() == 0)
			{
				continue;
			}
			for(int i = 0; i < l.sessions.size(); i++)
			{
				TL1Session s = (TL1Session)l.sessions.elementAt(i);
				if(s.authenticated == 0)
				{
					continue;
				}
				if(s.state == 1 || s.state == -1)
				{
					s.pending.add(new TextFlag(id));
					if(!s.enabled)
					{
						new MessageSender(s);
					}
				}
			}

		}

	}

	/**
	 * Removes sent entries from each idle session's queue and starts a sender if unsent text
	 * remains. Sessions with enabled set are skipped, so nothing is removed while a MessageSender
	 * walks the queue by index.
	 */
	public static void flushPending()
	{
		if(servers == null || servers.size() == 0)
		{
			return;
		}
		for(int i = 0; i < servers.size(); i++)
		{
			TcpListener l = (TcpListener)servers.elementAt(i);
			if(l.sessions == null || l.sessions.size() == 0)
			{
				continue;
			}
			for(int j = 0; j < l.sessions.size(); j++)
			{
				TL1Session s = (TL1Session)l.sessions.elementAt(j);
				if(s.state != 1 && s.state != -1)
				{
					continue;
				}
				if(s.pending.size() == 0)
				{
					continue;
				}
				if(s.enabled)
				{
					continue;
				}
				for(int k = 0; k < s.pending.size(); k++)
				{
					TextFlag fl = (TextFlag)s.pending.elementAt(k);
					if(fl.flag)
					{
						// k is stepped back because remove shifts the next entry into the current
						// index.
						s.pending.remove(k);
						k--;
					}
				}

				if(s.pending.size() != 0)
				{
					new MessageSender(s);
				}
			}

		}

	}

	/**
	 * Sends only if s is still in some listener's sessions. Otherwise the response is dropped.
	 */
	public static void sendResponse(String tid, String as, String tailData, TL1Session s)
	{
		TL1Session ts = s;
		boolean b = false;
		if(servers != null && servers.size() == 0)
		{
			return;
		}
		for(int j = 0; j < servers.size(); j++)
		{
			TcpListener l = (TcpListener)servers.elementAt(j);
			if(l.sessions == null || l.sessions.size() == 0)
			{
				continue;
			}
			for(int i = 0; i < l.sessions.size(); i++)
			{
				TL1Session ss = (TL1Session)l.sessions.elementAt(i);
				if(ss == ts)
				{
					b = true;
					break;
				}
			}

			if(b)
			{
				break;
			}
		}

		if(!b)
		{
			return;
		}
		String id = "";
		id = "\r\n\n   " + tid + " ";
		String tail[] = {
			"COMPLD", "DENY\r\n   EANS"
		};
		Calendar c = Calendar.getInstance();
		int hours = c.get(11);
		int second = c.get(13);
		int min = c.get(12);
		int year = c.get(1);
		int day = c.get(5);
		int month = c.get(2) + 1;
		try
		{
			id = id + Formatter.format("%02d-%02d-%02d %02d:%02d:%02d\r\n", new Object[] {
				Integer.valueOf(year - 2000), Integer.valueOf(month), Integer.valueOf(day), Integer.valueOf(hours), Integer.valueOf(min), Integer.valueOf(second)
			});
		}
		catch(IOException e) { }
		int is_error = 0;
		// tailData must have at least two characters. A value starting with a quote and "error",
		// such as "\"error:SNMP:...\"", gives "rror" after the first two characters and selects
		// DENY; anything else gives COMPLD.
		if(tailData.substring(2).startsWith("rror"))
		{
			is_error = 1;
		}
		id = id + "M  " + as + " " + tail[is_error] + "\r\n   " + tailData + "\r\n;";
		s.pending.add(new TextFlag(id));
		if(!s.enabled)
		{
			new MessageSender(s);
		}
	}

	/**
	 * The last command is split on ':' with a limit of 6 fields. Fewer than 4 fields gets an error
	 * response; field 1 names the device and field 3 is echoed as the response's as value.
	 */
	public static void handleCommand(TL1Session s)
	{
		String command = s.lastCommand;
		String fields[] = null;
		fields = AddressUtils.splitFields(':', command, 6);
		if(fields.length < 4)
		{
			ServerManager.sendResponse("unknown", "unknown", "\"error:SNMP:not enough parameters\"", s);
			return;
		}
		String as = fields[3];
		String deviceName = fields[1];
		Device2 device = null;
		device = MainMvConf.context.devices.findByName(null, -1, deviceName, null);
		if(device == null)
		{
			ServerManager.sendResponse(deviceName, as, "\"error:SNMP:<TID>=" + deviceName + ":No such device!\"", s);
			return;
		}
		// Variable 0 carries the raw command as type 4 and variable 1 the session's handle; the
		// table's own handle, prefixed with '^', becomes the command passed to the control window.
		VariableTable vt = new VariableTable();
		Variable wor = vt.createVariableAt(0);
		wor.data.setValue(command, (short)4);
		wor = vt.createVariableAt(1);
		wor.setString("" + MainMvConf.addHandle(s));
		command = "^" + MainMvConf.addHandle(vt);
		new CtrlWindow(null, "@local\\tl1snmp", MainMvConf.context.owner, device, null, 0, command, null, 0, null, null);
	}

	private static Vector servers = null;
	private static int alarmSeq = 1;

}
