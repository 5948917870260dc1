/*
 * Keeps the package's SNMP settings as static fields and uses them on three paths. startAgent
 * takes overrides from the session parameters, binds the agent server on agentPort and fills a
 * local target through fillSession, which both the agent and v3 traps use to copy the credentials
 * into a target and attach one shared DefaultSession. sendTrap builds a v1 or v3 trap carrying
 * uptime, a trap OID and one binding per table variable, with OIDs resolved through MibRegistry
 * and values made by createValue. sendReply turns a proxy response into a VariableTable and passes
 * its handle to a CtrlWindow for the matching device.
 */
package com.telvavex.mv.kernel.snmp;

import b.a.a.a.e.G;
import b.a.a.a.e.I;
import b.a.a.a.e.J;
import b.a.a.a.e.Q;
import b.a.a.a.e.S;
import b.a.a.a.e.aa;
import b.a.a.a.e.ab;
import b.a.a.a.e.ad;
import b.a.a.a.e.k;
import b.a.a.a.e.l;
import b.a.a.a.e.n;
import b.a.a.a.e.o;
import b.a.a.a.e.p;
import b.a.a.a.e.v;
import b.a.a.a.e.w;

import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.UdpListener;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.util.AddressUtils;

import java.io.IOException;

import org.apache.log4j.Logger;

public class TrapSender 
{
	final static Logger logger = Logger.getLogger(TrapSender.class.getName());
	public static String readCommunity = "public";
	public static String writeCommunity = "private";
	public static int agentPort = 161;
	public static int trapPort  = 162;
	public static String [] ipAddresses = { "0.0.0.0","0.0.0.0","0.0.0.0","0.0.0.0" };
	/** The scripts, the alarm table and the bridge file name the trap target addresses so (the same array) */
	public static final String[] trapHosts = ipAddresses, targets = ipAddresses, bridgeNames = ipAddresses;
	public static int snmpVersion = 0;
	public static String userName   = "SNMPV3USER";
	public static String contextName = "";
	public static String authPassword = "AUTHPASSWORD";
	public static String privPassword = "PRIVPASSWORD";
	public static byte securityLevel         = 1;
	public static byte authProtocol          = 0; // no authentication
	public static byte privProtocol          = 0; // no privacy
	// SNMP (RFC 3411) and SNMP4J need an engine id of 5 to 32 octets; "001122" was 3
	public static String engineId = new org.snmp4j.smi.OctetString(org.snmp4j.mp.MPv3.createLocalEngineID()).toString(16);
	/**
	 * Built on first use by fillSession and shared by every target afterwards; it copies engineId
	 * when built, so later changes to engineId do not reach it.
	 */
	private static ab defaultSession = null;
	
	public static String lastError = "No Error";
	/** System values of the agent, read by the scripts (getSNMPAgentConfig); agentEnabled is 1 once the agent runs */
	public static String contact = "", location = "", sysName = "", sysDescr = "";
	public static int agentEnabled = 0;
	public static String[] productNames = { MainMvConf.appName };

	/**
	 * Ten arcs copied into a variable's OID when the MIB has no entry for its row and column.
	 */
	private static long[] fallbackOid={1, 3, 6, 1, 4, 1, 629, 300, 1, 1};

	// ---------------------------------------------------------------------
	public static void encodeValue(Variable vbl, n val) 
	{
		// For the five scalar classes the value is stored with the tag from g() as its type; an
		// OID is copied arc by arc along with its length, and any other class leaves the Variable
		// unchanged.
		byte tag = val.g();
		
		if(val instanceof k) {
			vbl.value.set( ((k) val).a(), (short) tag);
		} else if (val instanceof v) {
			vbl.value.set( ((v) val).a(), (short) tag);
		} else if (val instanceof p) {
			vbl.value.set( ((p) val).i(), (short) tag);
		} else if (val instanceof w) {
			vbl.value.set( ((w) val).a(), (short) tag);
		} else if (val instanceof l) {
			vbl.value.set( ((l) val).a(), (short) tag);
		} else if (val instanceof o) {
			o a = (o) val;
			long oid[] = new long[a.j()];
			for (int i = 0; i < oid.length; i++)
				oid[i] = a.b(i);
			vbl.value.setOid(oid);
			vbl.value.setLength(oid.length);
		}
	}
	
	// ----------------------------------------------------------------------
	public static n createValue(Variable var, int type) {
		// Maps the type code to a value class; an unlisted code yields null, which sendTrap
		// reports by alarm. Code 2 casts the long to int, so only its low 32 bits survive.
		n val;
		switch (type) 
		{
			case 2:
				val = new k((int) var.value.getLong());
				break;
				
			case 3:
			case 4:
			case 64:
				val = new p(var.value.getBytes());
				break;
				
			case 6:
				long oid[] = var.value.getOid();
				long newOid[]=new long[oid.length];
				System.arraycopy(oid, 0, newOid, 0, oid.length);
				val = new o(newOid);
				break;
				
			case 65:
			case 66:
			case 67:
				val = new v(var.value.getLong());
				break;
				
			case 70:
				val = new w(var.value.getLong());
				break;
				
			case 74:
				val = new l(var.value.getLong());
				break;
				
			default:
				val = null;
		}
		return val;
	}
	
	// ----------------------------------------------------------------------
	public static boolean startAgent() 
	{
		// A setting missing from the session keeps its static default; these are read before the
		// server starts because fillSession below uses them, and the byte casts keep only the low
		// 8 bits.
		String param = null;
		
		// if null use the class static values .
		if ((param = MainMvConf.settings.session.getParam("SYSSNMPVERS")) != null)
			snmpVersion = Integer.parseInt(param);
		
		if ((param = MainMvConf.settings.session.getParam("SYSSECLEVEL")) != null)
			securityLevel = (byte) Integer.parseInt(param);
		
		if ((param = MainMvConf.settings.session.getParam("SYSAUTHPRO")) != null)
			authProtocol =  (byte) Integer.parseInt(param);
		
		if ((param = MainMvConf.settings.session.getParam("SYSPRIVPRO")) != null)
			privProtocol =  (byte) Integer.parseInt(param);
		
		if ((param = MainMvConf.settings.session.getParam("SYSUSRNAME")) != null)
			userName = param;
		
		if ((param = MainMvConf.settings.session.getParam("SYSAUTHPAS")) != null)
			authPassword = param;
		
		if ((param = MainMvConf.settings.session.getParam("SYSPRIVPAS")) != null)
			privPassword = param;
		
		if ((param = MainMvConf.settings.session.getParam("SYSCONNAME")) != null)
			contextName = param;
		
		try 
		{
			G h = new G(agentPort);
			h.a(SnmpAgent.INSTANCE);
			// v3 requests pass the USM only for a user it knows: register the agent's user now
			fillSession(new S("127.0.0.1", agentPort, "Standard"));
			// agentEnabled becomes 1 only after the server is bound and the local target filled; a
			// bind failure leaves it 0 and returns false.
			agentEnabled = 1;
			AlarmManager.raiseSimpleAlarm(
					null, 0,
					"SNMP agent server started on UDP port " + agentPort,
					2, 2);
		} 
		catch (IOException e) 
		{
			// the port may already be held by another SNMP agent
			String msg = "Could not start NMS SNMP Agent on UDP port " 
				+ agentPort 
				+ ", (probably another SNMP agent is running)";
			logger.error(msg);
			AlarmManager.raiseSimpleAlarm(
					null, 0,
					msg,
					1, 1);
			return false;
		}
		return true;
	}

	//-------------------------------------------------------------------------
	public static void fillSession(S rowVbl) 
	{
		rowVbl.i = 0;
		rowVbl.j = 0;
		if (contextName != null)
			rowVbl.d(contextName);
		
		if (userName != null)
			rowVbl.a(userName);
		
		// Auth protocol 1 selects c(0) and 2 selects c(1); any other nonzero value turns
		// authentication on with the password but calls neither.
		if (authProtocol == 0) 
			{
				rowVbl.a(false);
			} 
		else 
			{
			rowVbl.a(true);
			rowVbl.b(authPassword);
			if (authProtocol == 1) 
				{
					rowVbl.c( 0);
				}
			else if(authProtocol == 2) 
					{
						rowVbl.c(1);
					}
			}
		
		if (privProtocol == 0) 
			{
				rowVbl.b(false);
			} 
		else 
			{
				rowVbl.b(true);
				rowVbl.c( privPassword);
                // Protocol 1 selects d(2) and 2 selects d(3); any other value logs a warning and
                // switches privacy back off, although the password has already been set.
                if (privProtocol == 1) 
                	{
                		rowVbl.d(2);
                	} 
                else if(privProtocol == 2) 
                		{
                			rowVbl.d(3);
                		}
                else 
                	{
                		logger.warn("snmpv3FillTrapSession error: wrong Privacy Protocol");
                		rowVbl.b(false);
                		
                	}
			}
		if(defaultSession == null)
			defaultSession = new DefaultSession();
		rowVbl.a(defaultSession);
		
	}
	// -------------------------------------------------------------------------
	public static void sendTrap(VariableTable table, String ipAddress, int oid, String community) {
		if (!MainMvConf.trapsEnabled)
			return;
		// callers without a community of their own (an alarm raised by a device's rule) send with the read community
		if (community == null)
			community = readCommunity;
		
		Variable var=null;
		
		I trapSession = null;
		
		try 
		{
			// Version 3 sends through a target filled by fillSession and ignores community; every
			// other version sends v1-style with the community.
			if (snmpVersion == 3) { // SnmpV3
				S rowVbl= new S(ipAddress, trapPort, "Standard");
				fillSession( rowVbl);
				
				trapSession = (aa) new aa(rowVbl);
				((aa)trapSession).a( "1.3.6.1.2.1.1.3.0", new v(((System.currentTimeMillis() - MainMvConf.startTime) / 1000)*100) );
				// The uptime binding counts whole seconds times 100 (12,345 ms elapsed gives
				// 1200); the last arc becomes oid, so oid 7 gives 1.3.6.1.4.1.629.300.3.0.7.
				long traphOid[] = { 1,3,6,1,4,1,629,300,3,0,0};
				traphOid[traphOid.length -1] = oid;
				((aa)trapSession).a( "1.3.6.1.6.3.1.1.4.1.0", new o(traphOid));
			} else { // snmpV1
				Q rowVbl = new Q(ipAddress, trapPort, "Standard");
				
				rowVbl.a(community);
				trapSession = (aa) new aa(rowVbl);
				((aa)trapSession).a( "1.3.6.1.2.1.1.3.0", new v(((System.currentTimeMillis() - MainMvConf.startTime) / 1000)*100) );
				long traphOid[] = { 1,3,6,1,4,1,629,300,3,0,0};
				traphOid[traphOid.length -1] = oid;
				((aa)trapSession).a( "1.3.6.1.6.3.1.1.4.1.0", new o(traphOid));
			}
			
			// A null variable or an unknown value type stops adding bindings, but the trap is
			// still sent at the end with the bindings already added.
			for (int i=0; i<table.size(); i++) 
			{
				int sub[] = new int[1];
				// sub[0] is read below as the OID length and pmsIndex as its arcs, with -1 marking
				// index positions; pmsIndex has room for 100 arcs.
				long[] pmsIndex = new long[100];
				var = table.getVariable(i);
				if (var == null) 
				{
					AlarmManager.raiseSimpleAlarm(null, 0, "SNMPAgent:No Var for Trap!", 1, 1);
					break;
				}
				int pmsType = MibRegistry.getInstance().lookupOidInstance(var.row,
					var.col, sub, pmsIndex, null, false);
				if (pmsType == 0) { // OID not found. set defaults and send the oid out
					pmsType = var.value.getType();
					sub[0] = 10; // use a default oid
					for (int k = 0; k < 10; k++) pmsIndex[k] = fallbackOid[k];
				}

				// now replace the -1 in the oid with the values from the actual index
				long pms[] = new long[sub[0]];
				int pnt = 0;
				// Each -1 takes the next entry of var.values in order: a template 1.3.-1.4.-1 with
				// values {7, 9} gives 1.3.7.4.9.
				for (int k = 0; k < sub[0]; k++) {
					if (pmsIndex[k] == -1) {
						pms[k] = var.values[pnt];
						pnt++;
					} else {
						pms[k] = pmsIndex[k];
					}
				}
				// now create a variable object for encoding
				n val = createValue(var,pmsType);
				
				if (val == null) 
					{
					AlarmManager.raiseSimpleAlarm(null, 0,
						"SNMPMAgent (trap): unknown value syntax=" + pmsType,
						1, 1);
					break;
					} 
				// The type byte is overwritten with the looked-up type, which in the fallback case
				// is the stored value's own type.
				val.a = (byte) pmsType;
					
				trapSession.a(new o(pms), val);
			} // for i
		
			// Send and library failures are only logged; the caller is not told.
			trapSession.a();
		} catch (IOException e) {
			logger.warn("TrapIOException",e);
		} catch (J e) {
			logger.warn("TrapPduException",e);
		}
	} // sendTrap

	// -------------------------------------------------------------------------
	public static void reset() {
	}

	// -------------------------------------------------------------------------
	public static void stop() {
	}

	// -------------------------------------------------------------------------
	/** The proxied request got no answer in time (script command snmpProxyTimeout): it stays unanswered. */
	public static void handleTimeout() {
		lastError = "SNMP proxy request timed out";
		logger.warn(lastError);
	}

	// -------------------------------------------------------------------------
	public static void sendReply(VariableTable ptr[],ad rsp, int id, I session, UdpListener replyTo) 
	{
		Device2 device = null;
		char ip[] = new char[16];
		int port[] = new int[1];
		String hostName= ((p) rsp.b()).a();
		int ok = AddressUtils.parseAddressBytes(ip, hostName);

		// Address lookup runs only when parsing succeeds (nonzero); otherwise, or when no device
		// has that address, the string is tried as a name, and a response from an unknown device
		// is dropped.
		if (ok != 0) 
			device = MainMvConf.context.devices.findByAddress(ip, port, -1, ok);
		if (device == null) 
			device = MainMvConf.context.devices.findByName(null, -1, hostName, null);

		if (device == null) 
			return;

		// Slots 0 to 3 hold the column count, the id, a zero and session.h; slots from 4 hold one
		// variable per column of ptr[0].
		VariableTable tbl = new VariableTable();
		Variable p = tbl.createVariableAt(0);
		p.setInt(ptr[0].size());

		p = tbl.createVariableAt(1);
		p.setInt(id);

		p = tbl.createVariableAt(2);
		p.setLong(0L);
		
		p = tbl.createVariableAt(3);
		p.setString(session.h);
		
		for (int j = 0; j < ptr[0].size(); j++) // for each column
		{
			ad r = session.f()[j];
			// Each column copies its template variable from ptr[0], then takes the value and the
			// OID arcs of the matching binding from session.f(); the arcs are cast to int, and col
			// and row are set to 999999.
			p = tbl.setVariable(ptr[0].getVariable(j), j + 4);
			encodeValue(p, r.b());
			p.length = r.a().j();

			long[] x = r.a().k();
			for (int l = 0; l < p.length; l++) 
				p.values[l] = (int) x[l];
			
			p.col = 999999;
			p.row = 999999;
			p.status = 0;
		}
		ptr[0] = null; // free up this table

		// The table is registered to get a handle, and that handle with a leading ^ is the message
		// given to the CtrlWindow.
		int handle = MainMvConf.addHandle(tbl);

		String msg = "^" + handle;

		new CtrlWindow(null,
				"@local\\snmpsnmp",
				MainMvConf.context.owner,
				device,
				null, 0, msg, null, 0, replyTo, null);
	}
}
