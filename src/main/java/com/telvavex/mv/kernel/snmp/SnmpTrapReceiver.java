/*
 * Receives SNMP traps on the trap port and forwards them as internal trap events. The callback a
 * only wraps the raw request in a UdpListener and posts it to UdpServerManager. processTrap
 * decodes a trap with a context from createContext, whose version-3 settings come from the sending
 * device's session when the device is known. It then derives an enterprise OID, a trap id and a
 * generic flag, with adjustTrapType remapping the id by enterprise prefix, and collects the
 * remaining varbinds into a VariableTable through processVarBind. Finally it hands everything to
 * the kernel TrapSender.processTrap, disposes of the table and closes the context.
 */
package com.telvavex.mv.kernel.snmp;

import b.a.a.a.b.a_2;
import b.a.a.a.b.b_2;
import b.a.a.a.e.I;
import b.a.a.a.e.M;
import b.a.a.a.e.Q;
import b.a.a.a.e.S;
import b.a.a.a.e.Z;
import b.a.a.a.e.aa;
import b.a.a.a.e.ad;
import b.a.a.a.e.o;

import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.Session2;
import com.telvavex.mv.kernel.TrapSender;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.UdpListener;
import com.telvavex.mv.logging.UdpServerManager;
import com.telvavex.util.AddressUtils;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SnmpTrapReceiver implements b_2
{
  private static Logger logger = Logger.getLogger(SnmpTrapReceiver.class);

  /**
   * Each processVarBind call overwrites these with the values at the last two positions of the
   * varbind's OID, so they end up describing the last varbind; processTrap's local specificTrapId
   * array shadows this field.
   */
  public int specificTrapId = 0;
  public int genericTrapId = 0;
  public static SnmpTrapReceiver instance;

  /**
   * After request.e(), the raw trap is wrapped with the snmp-package trap port and queued with
   * UdpServerManager.
   */
  @Override
  public void a(a_2 request) { request.e();
    UdpListener listener = new UdpListener(com.telvavex.mv.kernel.snmp.TrapSender.trapPort, 0, 0, null, null, null, null, null, 0);
    listener.response = request;
    UdpServerManager.postRequest(listener);
  }

  /**
   * A decode failure is logged and raised as an alarm, and the context is closed without a PDU.
   * Version 0 and all other versions take separate paths to the trap id and the enterprise.
   */
  public void processTrap(a_2 request) {
    int snmpVersion = request.a();
    String address = request.b();
    b.a.a.a.e.a_2 context;
    I pdu;
    if (snmpVersion < 3) {
      M context1 = (M)createContext(address, snmpVersion);
      context = context1;
      try
      {
        pdu = context1.a(request.c());
      }
      catch (Exception e) {
        logger.warn("Error decoding v1,v2 trap ", e);
        closeContext(context, null);
        AlarmManager.raiseSimpleAlarm(null, 0, "Error decoding v1,v2 trap " + e.toString(), 1, 1);
        return;
      }
    }
    else {
      S context3 = (S)createContext(address, snmpVersion);
      context = context3;
      try
      {
        pdu = context3.a(request.c());
      }
      catch (Exception e) {
        logger.warn("Error: decoding v3 trap", e);
        String errorMsg = "Error: decodibg v3 trap " + e.toString();
        closeContext(context, null);
        AlarmManager.raiseSimpleAlarm(null, 0, errorMsg, 1, 1);
        return;
      }
    }

    // Unlike the agent, a nonzero error status always raises an alarm here.
    if (0 != pdu.j) {
      AlarmManager.raiseSimpleAlarm(null, 0, "SNMPManager(trap):SNMP error " + pdu.j + " at variable " + pdu.k + ", from " + address, 1, 1);
      closeContext(context, pdu);
      return;
    }
    VariableTable varTable = new VariableTable();
    int i = 0;
    int enterpriseOidLen = 0;
    int[] specificTrapId = new int[1];
    boolean[] genericFlag = new boolean[1];
    String enterprise = null;
    long[] enterpriseOid = new long[100];
    String agent = null;
    if (snmpVersion == 0) {
      Z pdu_1 = (Z)pdu;
      enterprise = pdu_1.q();
      enterpriseOidLen = AddressUtils.parseOid(enterpriseOid, enterprise);
      // Version 0: the flag starts true. A nonzero pdu_1.t() is remapped by adjustTrapType;
      // otherwise a pdu_1.s() of 5 or less becomes the id with the flag cleared, and 5 is mapped
      // to 41. Above 5, the id stays 0 and the flag stays set.
      genericFlag[0] = true;
      specificTrapId[0] = pdu_1.t();
      byte[] agentBytes = pdu_1.r();
      if (agentBytes != null) {
        agent = AddressUtils.formatAddress(agentBytes);
      }
      if (specificTrapId[0] != 0) {
        adjustTrapType(specificTrapId, genericFlag, enterpriseOid, snmpVersion, enterprise);
      }
      else if (pdu_1.s() <= 5) {
        genericFlag[0] = false;
        specificTrapId[0] = pdu_1.s();
        if (specificTrapId[0] == 5)
          specificTrapId[0] = 41;
      }
      for (; i < pdu_1.c.size(); i++) {
        processVarBind(varTable, (ad)pdu_1.c.elementAt(i));
      }
    }
    else {
      aa pdu_2 = (aa)pdu;
      // the first varbind is skipped, the second holds the trap OID, a trailing OID value is the enterprise
      while (i < pdu_2.c.size()) {
        ad vb_1 = (ad)pdu_2.c.elementAt(i);
        // ++i makes i one-based, so the element at position 1 is dropped.
        if (++i != 1) {
          // This needs at least three elements. With four, element 2 is the trap OID, element 3 a
          // variable, and element 4, if its value is an o, overrides the enterprise taken from the
          // trap OID.
          if ((i == pdu_2.c.size()) && (i > 2) && ((vb_1.b() instanceof o))) {
            o oid = (o)vb_1.b();
            enterprise = oid.toString();
            enterpriseOidLen = AddressUtils.parseOid(enterpriseOid, enterprise);
            continue;
          }
          // The value at the trap OID's last position becomes the id; after two oid.a() calls, its
          // text is parsed as the enterprise, and both go through adjustTrapType.
          if (i == 2) {
            o oid = (o)vb_1.b();
            int oidNumEl = oid.j() - 1;
            specificTrapId[0] = (int)oid.b(oidNumEl);
            oid.a();
            oid.a();
            enterprise = oid.toString();
            enterpriseOidLen = AddressUtils.parseOid(enterpriseOid, enterprise);
            adjustTrapType(specificTrapId, genericFlag, enterpriseOid, snmpVersion, enterprise);
            continue;
          }
          processVarBind(varTable, vb_1);
        }
      }
      // i now equals the element count, so fewer than two means no trap OID was present; the table
      // is disposed of and nothing is forwarded.
      if (i < 2) {
        AlarmManager.raiseSimpleAlarm(null, 0, "SNMPManager(trap):Error in TrapPDU nvars=" + i + "<2 from " + address, 1, 1);
        varTable.dispose();
        closeContext(context, pdu);
        return;
      }
    }
  
    // This is the kernel TrapSender imported above, not the snmp-package class used for ports and
    // credentials; agent stays null except in version 0.
    TrapSender.processTrap(
		    specificTrapId[0], genericFlag[0], address, 
		    enterpriseOidLen, enterpriseOid, varTable, 
		    true, enterprise, agent, pdu.p());
    varTable.dispose();
    closeContext(context, pdu);
  }

  // flags the PDU and releases the context
  private static void closeContext(Object context, I pdu)
  {
    if (pdu != null)
      pdu.a = true;
    if (context == null)
      return;
    if ((context instanceof M))
      ((M)context).i();
    else if ((context instanceof Q))
      ((Q)context).i();
    else if ((context instanceof S))
      ((S)context).i();
  }

  /**
   * The sender's device, if found, supplies the version-3 credentials. Versions below 3 ignore it
   * and get an M for version 0 or a Q otherwise. An IOException is logged and gives null.
   */
  private static Object createContext(String address, int snmpVersion) {
	int[] devIndex = new int[1];
    char[] bAddr = new char[16];
    int addrLen = AddressUtils.parseAddressBytes(bAddr, address);
    Device2 device = MainMvConf.context.devices.findDevice(bAddr, devIndex, -1, addrLen);
    Session2 dynSession = null;
    if (device != null) {
      dynSession = device.session;
    }
    try
    {
      Object snmpContext;
      if (snmpVersion < 3) {
        if (0 == snmpVersion)
          snmpContext = new M(address, com.telvavex.mv.kernel.snmp.TrapSender.trapPort, "Standard");
        else
          snmpContext = new Q(address, com.telvavex.mv.kernel.snmp.TrapSender.trapPort, "Standard");
        return snmpContext;
      }
      S context = new S(address, com.telvavex.mv.kernel.snmp.TrapSender.trapPort, "Standard");
      String strConnID = null;
      String strUser = null;
      byte privacyType = 0;
      byte authType = 0;
      String strAuthPassword = null;
      String strPrivacyPassword = null;
      strConnID = com.telvavex.mv.kernel.snmp.TrapSender.contextName;
      strUser = com.telvavex.mv.kernel.snmp.TrapSender.userName;
      privacyType = com.telvavex.mv.kernel.snmp.TrapSender.privProtocol;
      authType = com.telvavex.mv.kernel.snmp.TrapSender.authProtocol;
      strAuthPassword = com.telvavex.mv.kernel.snmp.TrapSender.authPassword;
      strPrivacyPassword = com.telvavex.mv.kernel.snmp.TrapSender.privPassword;
      byte authUseEnc = 0;
      byte privUseEnc = 0;
      // settings of a known device override the global ones
      if (dynSession != null) {
        // The override is all or nothing: null or zero session fields replace the globals rather
        // than falling back to them. Without a session, context.i and context.j are set to 0.
        strConnID = dynSession.connName;
        strUser = dynSession.userName;
        privacyType = dynSession.privProtocol;
        authType = dynSession.authProtocol;
        strAuthPassword = dynSession.authPassword;
        strPrivacyPassword = dynSession.privPassword;
        authUseEnc = dynSession.sysAuthNoEnc;
        privUseEnc = dynSession.sysPrivNoEnc;
      }
      context.i = authUseEnc;
      context.j = privUseEnc;

      if (strConnID != null)
        context.d(strConnID);
      if (strUser != null)
        context.a(strUser);
      if (authType == 0)
        context.a(false);
      else {
        context.a(true);
        context.b(strAuthPassword);
        if (authType == 1)
          context.c(0);
        else if (authType == 2) {
          context.c(1);
        }
      }

      if (privacyType == 0)
        context.b(false);
      else {
        context.b(true);
        context.c(strPrivacyPassword);
        if (privacyType == 1)
          context.d(2);
        else if (privacyType == 2)
          context.d(3);
        else {
          logger.warn("getTrapContext error: wrong Privacy Protocol");
          context.b(false);
        }

      }

      return context;
    }
    catch (IOException e) {
      logger.error("Error:", e);
    }

    return null;
  }

  // maps the enterprise OID of a trap onto an internal trap id
  private static void adjustTrapType(int[] specificTrapId, boolean[] genericFlag, long[] enterpriseOid, int snmpVersion, String stringEnterpriseOid)
  {
    // Prefixes are tried in order as text. The first seven add an offset and clear the flag, e.g.
    // id 2 under the first becomes 8; the next three replace the id with 42, 43 or 44.
    if (stringEnterpriseOid.startsWith("1.3.6.1.2.1.17")) {
      genericFlag[0] = false;
      specificTrapId[0] += 6;
    } else if (stringEnterpriseOid.startsWith("1.3.6.1.2.1.16")) {
      genericFlag[0] = false;
      specificTrapId[0] += 8;
    } else if (stringEnterpriseOid.startsWith("1.3.6.1.2.1.22")) {
      genericFlag[0] = false;
      specificTrapId[0] += 10;
    } else if (stringEnterpriseOid.startsWith("1.3.6.1.2.1.14")) {
      genericFlag[0] = false;
      specificTrapId[0] += 13;
    } else if (stringEnterpriseOid.startsWith("1.3.6.1.2.1.15")) {
      genericFlag[0] = false;
      specificTrapId[0] += 32;
    } else if (stringEnterpriseOid.startsWith("1.3.6.1.2.1.68")) {
      genericFlag[0] = false;
      specificTrapId[0] += 34;
    } else if (stringEnterpriseOid.startsWith("1.3.6.1.2.1.80")) {
      genericFlag[0] = false;
      specificTrapId[0] += 36;
    } else if (stringEnterpriseOid.startsWith("1.3.111.2.802.1.1.8")) {
      genericFlag[0] = false;
      specificTrapId[0] = 42;
    } else if (stringEnterpriseOid.startsWith("1.0.8802.1.1.2.0")) {
      genericFlag[0] = false;
      specificTrapId[0] = 43;
    } else if (stringEnterpriseOid.startsWith("1.3.6.1.2.1.47")) {
      genericFlag[0] = false;
      specificTrapId[0] = 44;
    } else if (enterpriseOid[4] == 4L) {
      if (snmpVersion > 0)
        genericFlag[0] = true;
    } else if (snmpVersion > 0) {
      genericFlag[0] = false;
      specificTrapId[0] -= 1;
    }

    // XOR with 0xFFFFFFFF gives -1 only for a false flag, so a non-generic 5 becomes 41. For
    // example, a version-2 id of 6 under an unmatched enterprise becomes 6 - 1 = 5, then 41.
    if ((((genericFlag[0] ? 1 : 0) ^ 0xFFFFFFFF) == -1) && (specificTrapId[0] == 5))
      specificTrapId[0] = 41;
  }

  /**
   * A findObject result of 0 zeroes row, col and length. The type read right after encodeValue is
   * written back after the lookup, so the variable keeps that type.
   */
  private void processVarBind(VariableTable varTable, ad vb)
  {
    Variable var = varTable.addNewVariable(0);
    com.telvavex.mv.kernel.snmp.TrapSender.encodeValue(var, vb.b());
    int vblen = vb.a().j();
    this.specificTrapId = (int)vb.a().b(vblen - 1);
    this.genericTrapId = (int)vb.a().b(vblen - 2);
    short type = var.data.a();
    long[] oid = new long[vblen];
    for (int j = 0; j < vblen; j++)
      oid[j] = vb.a().b(j);
    if (MibRegistry.getInstance().findObject(oid.length, oid, var, false) == 0) {
      var.row = 0;
      var.col = 0;
      var.length = 0;
    }
    var.data.a(type);
  }
}
