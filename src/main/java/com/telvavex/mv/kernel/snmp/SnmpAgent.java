/*
 * Answers SNMP requests arriving on the agent port. The callback a only stores the raw request in
 * a UdpListener and posts it to UdpServerManager; handleRequest reads it back from
 * listener.response, decodes it, and checks the error status, PDU type and community. It then
 * turns each element of the PDU into a Variable for NmsVarOps, or hands two vendor OID prefixes to
 * TrapSender. sendReply builds a response of the peer's version from the resulting VariableTable,
 * rebuilding each OID through MibRegistry. INSTANCE is the single shared instance.
 */
package com.telvavex.mv.kernel.snmp;

import b.a.a.a.b.a_2;
import b.a.a.a.b.b_2;
import b.a.a.a.e.I;
import b.a.a.a.e.J;
import b.a.a.a.e.K;
import b.a.a.a.e.M;
import b.a.a.a.e.N;
import b.a.a.a.e.O;
import b.a.a.a.e.Q;
import b.a.a.a.e.R;
import b.a.a.a.e.S;
import b.a.a.a.e.V;
import b.a.a.a.e.ad;
import b.a.a.a.e.n;
import b.a.a.a.e.o;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.kernel.alarm.NmsVarOps;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.UdpListener;
import com.telvavex.mv.logging.UdpServerManager;

import java.io.IOException;

public final class SnmpAgent implements b_2
{
  public static final SnmpAgent INSTANCE = new SnmpAgent();

  private SnmpAgent() {}

  /**
   * After request.e(), the request is wrapped with the agent port and queued; handleRequest
   * expects to find it in listener.response.
   */
  @Override
  public void a(a_2 request)  {
    request.e();
    UdpListener listener = new UdpListener(TrapSender.agentPort, 0, 0, null, null, null, null, null, 0);
    listener.response = request;
    UdpServerManager.postRequest(listener);
  }

  // flags the PDU and releases the context
  private static void closeContext(Object context, I pdu)
  {
    // A null PDU, as passed on decode failures, skips the flag; a context that is not an M, Q or S
    // is left untouched.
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
   * Versions below 3 get their context from createContext; version 3 builds an S on the agent
   * port, set up by TrapSender.fillSession. A decode failure closes the context without a PDU. The
   * decoded PDU is kept in listener.info, and the context is closed before any check runs.
   */
  public void handleRequest(UdpListener listener)
  {
    a_2 request = listener.response;
    int snmpVersion = request.a();
    String address = request.b();
    I pdu;
    b.a.a.a.e.a_2 context;
    if (snmpVersion < 3) {
      M context1 = (M)createContext(address, snmpVersion);
      context = context1;
      try {
        pdu = context1.a(request.c());
      } catch (Exception e) {
        TrapSender.logger.warn("Agent Error: decoding v1,v2 message", e);
        closeContext(context, null);
        return;
      }
    }
    else {
      S context3;
      try {
        context3 = new S(address, TrapSender.agentPort, "Standard");
      } catch (Exception e2) {
        TrapSender.logger.warn("bad v3 context not created", e2);
        return;
      }
      TrapSender.fillSession(context3);
      context = context3;
      try {
        pdu = context3.a(request.c());
      } catch (Exception e) {
        TrapSender.logger.warn("snmp_agent Error: decoding v3 message", e);
        closeContext(context, null);
        return;
      }
    }
    listener.info = pdu;
    closeContext(context, pdu);
    int errorStatus;
    // A nonzero error status drops the request without a reply; the alarm is raised only when
    // MainMvConf.spareZ is set.
    if (0 != (errorStatus = pdu.j)) {
      if (MainMvConf.spareZ) {
          AlarmManager.raiseSimpleAlarm(null, 0, "SNMPAgent:SNMP error " + errorStatus + " at variable " + pdu.k + ", from " + address, 1, 1);
      }
      return;
    }
    int reqType;
    // The three accepted PDU type codes become request types 1, 2 and 4 for NmsVarOps and
    // sendReply; any other code raises an alarm and drops the request.
    switch (pdu.m()) {
    case -96:
      reqType = 1;
      break;
    case -95:
      reqType = 2;
      break;
    case -93:
      reqType = 4;
      break;
    default:
      AlarmManager.raiseSimpleAlarm(null, 0, "SNMPAgent: error in pduType=" + pdu.m(), 1, 1);
      return;
    }
    // Only versions below 3 check the community: type 4 needs the write community, while types 1
    // and 2 accept either the read or the write community. Version 3 skips this check.
    if (snmpVersion < 3) {
      if (reqType == 4) {
        if (!(TrapSender.writeCommunity).equals(pdu.p())) {
          AlarmManager.raiseSimpleAlarm(null, 0, "SNMPAgent:Wrong Community for SET request from:" + address, 1, 1);
          return;
        }
      }
      else if ((!(TrapSender.readCommunity).equals(pdu.p())) && (!(TrapSender.writeCommunity).equals(pdu.p()))) {
        AlarmManager.raiseSimpleAlarm(null, 0, "SNMPAgent:Wrong Community for GET/GET-NEXT/INFORM request from:" + address, 1, 1);
        return;
      }
    }
    VariableTable varTable = new VariableTable();
    // The one-element array lets TrapSender.sendReply replace the table; varTable is reread from
    // it, and a null left there skips the final reply.
    VariableTable[] varTables = new VariableTable[1];
    varTables[0] = varTable;
    int numVars = pdu.c.size();
    for (int i = 0; i < numVars; i++) {
      ad vb = (ad)pdu.c.elementAt(i);
      o oid = vb.a();
      // vendor-specific OIDs are handled apart from ordinary variables
      if ((i == numVars - 1) && (oid.j() == 11) && (oid.i().startsWith("1.3.6.1.4.1.629.300.4.2.0"))) {
        // This prefix counts only on the last element, and only when oid.j() is 11; the second
        // prefix acts only for request type 4, at any position.
        TrapSender.sendReply(varTables, vb, reqType, pdu, listener);
        varTable = varTables[0];
      }
      else if ((oid.j() == 11) && (reqType == 4) && (oid.i().startsWith("1.3.6.1.4.1.629.300.4.3.0"))) {
        TrapSender.reset();
        varTable = varTables[0];
      }
      else {
        // Table order follows request order, and sendReply relies on that to pair each Variable
        // with its request element by index.
        Variable var = varTable.addNewVariable(0);
        TrapSender.encodeValue(var, vb.b());
        NmsVarOps.processOidRequest(var, reqType, oid.k(), address);
      }
    }
    if (varTable != null)
      sendReply(reqType, varTable, pdu, request, listener);
  }

  /**
   * Version 0 gives an M, versions 1 and 2 a Q, and version 3 an S set from the global TrapSender
   * settings; an IOException is logged and gives null.
   */
  private static Object createContext(String address, int snmpVersion) {
    try {
      Object snmpContext;
      if (snmpVersion < 3) {
        if (snmpVersion == 0)
          snmpContext = new M(address, TrapSender.trapPort, "Standard");
        else {
          snmpContext = new Q(address, TrapSender.trapPort, "Standard");
        }
        return snmpContext;
      }
      S context = new S(address, TrapSender.trapPort, "Standard");

      String strConnID = TrapSender.contextName;
      String strUser = TrapSender.userName;
      byte privacyType = TrapSender.privProtocol;
      byte authType = TrapSender.authProtocol;
      String strAuthPassword = TrapSender.authPassword;
      String strPrivacyPassword = TrapSender.privPassword;

      if (strConnID != null)
        context.d(strConnID);
      if (strUser != null)
        context.a(strUser);
      // Auth 0 turns authentication off, 1 and 2 select c(0) and c(1), and any other value turns
      // it on with the password but calls no c. An unknown privacy type is logged and switched
      // off.
      if (authType == 0) {
        context.a(false);
      } else {
        context.a(true);
        context.b(strAuthPassword);
        if (authType == 1)
          context.c(0);
        else if (authType == 2)
          context.c(1);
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
          TrapSender.logger.warn("getAgentContext error: wrong Privacy Protocol");
          context.b(false);
        }
      }

      return context;
    }
    catch (IOException e) {
      TrapSender.logger.warn("Error", e);
    }
    return null;
  }

  /**
   * Each Variable in entries answers the request element at the same index. One with no row or
   * column, or the one flagged through listener.owner, becomes an error entry; the rest get an OID
   * and a value.
   */
  public void sendReply(int reqType, VariableTable entries, I pdu, a_2 request, UdpListener listener)
  {
    // zero-based index of the varbind the owner flagged with an error, or -1
    int badvar = listener.owner != null ? listener.owner.lastStatus : 1;
    // Example: lastStatus 3 with retries 2 gives badvar 2, so the third variable is answered as an
    // error with status 2. With no owner, or with retries 0, no variable is flagged.
    if ((listener.owner == null) || (listener.owner.retries == 0))
      badvar = -1;
    else {
      badvar--;
    }
    try
    {
      // no call below declares IOException; this keeps its handler legal
      if (false) {
        throw (IOException) null;
      }
      int port = request.d();
      N pduReq = pdu.c();

      // The response follows the decoding context's version: 1 gives an R, 3 a V passed to the S,
      // and anything else an O, all aimed at the port from request.d().
      int userSnmpVersion = pduReq.a_();
      String address = pduReq.b();
      String peerUserName = pduReq.g();

      N pduRsp = null;

      if (userSnmpVersion == 1) {
        Q pduReq1 = (Q)pduReq;
        pduRsp = new R(address, port, pduReq1.k(), peerUserName);
      } else if (userSnmpVersion == 3) {
        S pduReq3 = (S)pduReq;

        pduRsp = new V(address, port, peerUserName);
        pduReq3.a((V)pduRsp);
      } else {
        M pduReq2 = (M)pduReq;

        pduRsp = new O(address, port, pduReq2.k(), peerUserName);
      }

      I rsp = new K(pduRsp, pdu);

      long[] tempOid = new long[128];
      int[] oidLen = new int[1];
      for (int i = 0; (i < entries.size()) && (reqType != 7); i++) {
        Variable var = entries.getVariable(i);
        if (var == null) {
          AlarmManager.raiseSimpleAlarm(null, 0, "SNMPAgent:No Var for Response!", 1, 1);
          rsp.a = true;
          pduRsp.i();
          return;
        }
        // Only the first error sets rsp.j and the one-based rsp.k, e.g. a failure at i = 2 gives k
        // = 3; every error entry still echoes its request element from pdu.f().
        if ((var.row == -1) || (var.col == -1) || (badvar == i)) {
          int status = var.status;
          if (badvar == i) {
            status = listener.owner.retries;
          }
          var.status = 1;
          if (rsp.j == 0) {
            rsp.j = status;
            rsp.k = (i + 1);
          }
          rsp.a(pdu.f()[i]);
        }
        else {
          n vb;
          int type;
          long[] value;
          // Row 999999 marks a variable that carries its whole OID in its first var.length values,
          // with the syntax taken from var.data.
          if (var.row == 999999) {
            type = var.data.a();
            oidLen[0] = var.length;
            value = new long[oidLen[0]];
            for (int j = 0; j < oidLen[0]; j++)
              value[j] = var.values[j];
          }
          else {
            type = MibRegistry.getInstance().lookupOid(var.row, var.col, oidLen, tempOid);
            // A syntax of 0 from MibRegistry discards any template. The syntax then comes from the
            // request element, with 5 giving way to a nonzero var.data type. The request's own OID
            // is reused, except for type 2, where oidLen stays 0 and the OID is empty.
            if (type == 0) {
              oidLen[0] = 0;
              ad vb1 = pdu.f()[i];
              type = vb1.b().a;
              if ((type == 5) && (var.data.a() != 0)) {
                type = var.data.a();
              }
              if (reqType != 2) {
                long[] requestOid = vb1.a().k();
                oidLen[0] = requestOid.length;
                for (int j = 0; j < oidLen[0]; j++)
                  tempOid[j] = requestOid[j];
              }
            }
            // -1 entries in the OID template are filled from the variable's index values
            value = new long[oidLen[0]];
            // Example: template {1,3,6,1,2,-1,-1} with values {5,7} gives {1,3,6,1,2,5,7} and
            // leaves k at 2.
            int k = 0;
            for (int j = 0; j < oidLen[0]; j++) {
              if (tempOid[j] == -1L) {
                value[j] = var.values[k];
                k++;
              } else {
                value[j] = tempOid[j];
              }
            }
            if ((k > var.length) && (reqType == 2)) {
              oidLen[0] -= k - var.length;
              var.length = k;
            }
          }

          vb = TrapSender.createValue(var, type);
          if (vb == null) {
            AlarmManager.raiseSimpleAlarm(null, 0, "SNMPMAgent: value syntax=" + type + " reqType=" + reqType, 1, 1);

            rsp.a = true;
            pduRsp.i();
            return;
          }
          vb.a = ((byte)type);

          rsp.a(new o(value), vb);
        }
      }

      // The community is checked again, against the response's version; a mismatch abandons the
      // reply with the same cleanup as the other failures.
      if (pduRsp.a_() < 3)
        if (reqType == 4)
        {
          if (!(TrapSender.writeCommunity).equals(pdu.p())) {
            AlarmManager.raiseSimpleAlarm(null, 0, "SNMPAgent:Wrong Community for SET request from:" + listener.response.b(), 1, 1);
            rsp.a = true;
            pduRsp.i();
            return;
          }
        }
        else if ((!(TrapSender.readCommunity).equals(pdu.p())) && (!(TrapSender.writeCommunity).equals(pdu.p()))) {
          AlarmManager.raiseSimpleAlarm(null, 0, "SNMPAgent:Wrong Community for GET/GET-NEXT/INFORM request from:" + listener.response.b(), 1, 1);

          rsp.a = true;
          pduRsp.i();
          return;
        }

      rsp.a();
    }
    catch (J pduException) {
      TrapSender.logger.warn("Agent.tryToReply(): PduException", pduException);
      pduException.printStackTrace(System.out);
    }
    catch (IOException e) {
      TrapSender.logger.warn("Agent.tryToReply(): IOException", e);
      e.printStackTrace(System.out);
    }
  }
}
