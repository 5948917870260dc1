package com.telvavex.mv.kernel.snmp;

import b.a.a.a.e.I;
import b.a.a.a.e.S;
import b.a.a.a.e.ad;
import b.a.a.a.e.n;

import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.logging.UdpListener;

/**
 * TrapSender as the agent and the trap receiver name it: the same settings, and its methods under
 * the names they call.
 */
final class SnmpConfig extends TrapSender
{
	static void registerContext(S context) { fillSession(context); }

	static void handleSpecialVarBind(VariableTable ptr[], ad rsp, int id, I session, UdpListener replyTo) { sendReply(ptr, rsp, id, session, replyTo); }

	static void handleResetOid() { reset(); }

	static void copyValue(Variable vbl, n val) { encodeValue(vbl, val); }
}
