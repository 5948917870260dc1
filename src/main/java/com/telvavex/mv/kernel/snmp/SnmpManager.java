/*
 * Builds SNMP requests for TaskEntry objects and routes what comes back. submitRequest registers
 * an entry with the next id and hands it to CommSender, whose loop calls sendRequest. sendRequest
 * resolves an interface, turns the session's pending variables into OIDs, and then either starts a
 * simulator thread or passes everything to SnmpRequest. Outcomes arrive through dispatch
 * (varbinds, timeout or error status), while pollRequests feeds every entry to checkTimeout, which
 * can resend through processResponse on the interface chosen by attempts. A finished request is
 * removed from EntryRegistry, and dispatch then ignores any late response for it.
 */
package com.telvavex.mv.kernel.snmp;

import b.a.a.a.d.a_2;
import b.a.a.a.e.E;
import b.a.a.a.e.M;
import b.a.a.a.e.Q;
import b.a.a.a.e.S;
import b.a.a.a.e.W;
import b.a.a.a.e.ad;
import b.a.a.a.e.n;
import b.a.a.a.e.o;
import b.a.a.a.e.p;

import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.TaskEntry;
import com.telvavex.mv.logging.EntryRegistry;
import com.telvavex.mv.logging.TrapLogReader;
import com.telvavex.mv.gui.CharsetTable;
import com.telvavex.mv.gui.SnmpRequestThread;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.Session2;
import com.telvavex.mv.kernel.RecordHeader;
import com.telvavex.mv.kernel.ItemInfo;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.util.AddressUtils;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SnmpManager {

	private static final Logger log = Logger.getLogger(SnmpManager.class);

	/**
	 * The shared receiver is assigned before the attempt. Even after an IOException the instance
	 * stays non-null, so submitRequest does not try to initialize traps again.
	 */
	public static void initTraps() {
		SnmpTrapReceiver.instance = new SnmpTrapReceiver();
		try {
			E operator = new E(TrapSender.trapPort);
			operator.a(SnmpTrapReceiver.instance);
			AlarmManager.raiseSimpleAlarm(null, 0, "Traps initialized, listening on port=" + TrapSender.trapPort, 2, 2);
		} catch (IOException e) {
			String msg = "*** " + MainMvConf.appName + " Traps init failed for port=" + TrapSender.trapPort
					+ " : IOException " + e.getMessage();
			log.warn(msg);
			AlarmManager.raiseSimpleAlarm(null, 0, msg, 1, 1);
		}
	}

	public static void reset() {
		// With debug bit 2 set, SNMP stays suspended and nothing else changes. Otherwise
		// suspension is cleared, the trap log is reinitialized and request ids restart at 2, with
		// snmpReady false while that happens.
		if ((MainMvConf.debugFlags & 2) != 0) {
			MainMvConf.snmpSuspended = true;
			return;
		}
		MainMvConf.snmpSuspended = false;
		MainMvConf.snmpReady = false;
		TrapLogReader.initLog();
		MainMvConf.nextRequestId = 2;
		MainMvConf.snmpReady = true;
	}

	/**
	 * Returns 0 when the request was sent, was handed to the simulator, or was finished here
	 * because no interface or no pending variable exists. Returns 1 when the request could not be
	 * built.
	 */
	static int sendRequest(final TaskEntry request) {
		long[] idValues = new long[128];
		M snmp_context = null;
		S snmp_context_v3 = null;
		a_2 snmp_request = null;
		SnmpRequestThread requestThread = null;
		final StringBuffer strBuf = new StringBuffer();
		if (request == null || request.session == null) {
			return 0;
		}
		final VariableTable sess = request.session;
		final int type = request.priority;
		int request_type = 0;
		// generateId is 1 unless the session count is 3, and it is passed as the strict flag to
		// resolve and createContext.
		final int generateId = sess.count != 3 ? 1 : 0;
		final Session2 profile = request.profile;
		final ItemInfo[] info = new ItemInfo[1];
		// resolve picks the interface for the current attempt. Its flags become the new attempts
		// value, which checkTimeout later uses to index profile.interfaces.
		info[0] = profile.resolve(request.limit, request.attempts, generateId != 0, request.terminal);
		if (info[0] == null) {
			if ((MainMvConf.debugFlags & 0x10) != 0) {
				TrapLogReader.logLine("Send Msg Failed for all interfaces,ReqID=" + request.sequence);
			}
			final EntryRegistry mgr = EntryRegistry.getInstance();
			mgr.removeEntry(request);
			return 0;
		}
		request.attempts = info[0].flags;
		int elements = 0;
		// Priorities 1 and 2 count only variables with status 0, while other priorities count
		// every variable. The OID loop below still skips nonzero status for all priorities.
		if (type == 1 || type == 2) {
			for (int index = 0; index < sess.size(); ++index) {
				final Variable variable = sess.getVariable(index);
				if (variable.status == 0) {
					++elements;
				}
			}
		} else {
			elements = sess.size();
		}
		// With nothing to ask, the session goes straight to the server's dispatch and the entry is
		// dropped, so the 0 returned means the work is done.
		if (elements == 0) {
			if (request.server != null) {
				request.server.dispatch(request.terminal, request.session);
			}
			final EntryRegistry mgr = EntryRegistry.getInstance();
			mgr.removeEntry(request);
			return 0;
		}
		if (MainMvConf.simulatorMode) {
			requestThread = new SnmpRequestThread(request.priority, info[0].label.render(), elements, request);
		} else {
			// Priorities 1, 2 and 4 map to request codes 0, 2 and 1. Any other priority is logged
			// and returns 1 before a context is made.
			switch (request.priority) {
			case 1: {
				request_type = 0;
				break;
			}
			case 2: {
				request_type = 2;
				break;
			}
			case 4: {
				request_type = 1;
				break;
			}
			default: {
				TrapLogReader.logLine("SNMPManager Error!!! Unknown request type");
				return 1;
			}
			}
			// createContext returns a different object type for version 3 than for lower versions,
			// so the cast and the error text follow the version. Every null it returns has already
			// been logged.
			if (request.profile.snmpVersion < 3) {
				snmp_context = (M) createContext(info, request, generateId != 0);
				if (snmp_context == null) {
					TrapLogReader.logLine("Cannot create SnmpContext");
					return 1;
				}
				snmp_request = new a_2(snmp_context);
			} else {
				snmp_context_v3 = (S) createContext(info, request, generateId != 0);
				if (snmp_context_v3 == null) {
					TrapLogReader.logLine("Cannot create SnmpContextv3");
					return 1;
				}
				snmp_request = new a_2(snmp_context_v3);
			}
			snmp_request.a(request_type);
		}
		// idValues and refOids hold up to 128 sub-identifiers, and min_length is the OID length
		// built for the current variable.
		int min_length = 0;
		long[] refOids = new long[128];
		final int count = sess.size();
		for (int index = 0; index < count; ++index) {
			final Variable variable2 = sess.getVariable(index);
			if (variable2.status != 0) {
				continue;
			}
			int varType = 0;
			// Row 999999 marks a variable whose values already hold the full OID, which is copied
			// as is. Other rows get the column's base OID from MibRegistry.
			if (variable2.row == 999999) {
				varType = variable2.data.getType();
				min_length = variable2.length;
				for (int xx = 0; xx < min_length; ++xx) {
					idValues[xx] = variable2.values[xx];
				}
			} else {
				int[] getLen = new int[1];
				getLen[0] = 0;
				int[] leaveLen = new int[1];
				leaveLen[0] = 0;
				varType = MibRegistry.getInstance().lookupOidInstance(variable2.row, variable2.col, getLen, refOids,
						leaveLen, true);
				min_length = getLen[0];
				// leaveLen counts the -1 placeholders that lookupOidInstance left in refOids. When
				// the variable holds more values than that, extra -1 slots are appended. Example:
				// getLen 12, leaveLen 1 and variable.length 3 give min_length 14, with positions
				// 12 and 13 set to -1.
				if ((leaveLen[0] != 0) && (variable2.length > leaveLen[0])) {
					min_length += variable2.length - leaveLen[0];
					for (int xx = getLen[0]; xx < min_length; ++xx) {
						refOids[xx] = -1;
					}
				}
				int valuesIndex = 0;
				// Each -1 placeholder takes the next value from variable.values in order, and
				// every other position copies the base OID.
				for (int xx = 0; xx < min_length; ++xx) {
					if (refOids[xx] == -1) {
						idValues[xx] = variable2.values[valuesIndex];
						++valuesIndex;
					} else {
						idValues[xx] = refOids[xx];
					}
				}
				// For priority 2, consuming more values than variable.length shortens the OID by
				// the excess and raises length to the number consumed. Example: length 2 with 3
				// values consumed removes 1 from min_length and sets length to 3.
				if (valuesIndex > variable2.length && type == 2) {
					min_length -= valuesIndex - variable2.length;
					variable2.length = valuesIndex;
				}
			}
			strBuf.setLength(0);
			// The simulator receives a leading dot, such as ".1.3.6" where the real request gets
			// "1.3.6".
			if (MainMvConf.simulatorMode) {
				strBuf.append('.');
			}
			for (int xx2 = 0; xx2 < min_length; ++xx2) {
				if (xx2 != 0) {
					strBuf.append('.');
				}
				strBuf.append(idValues[xx2]);
			}

			if (MainMvConf.simulatorMode) {
				requestThread.oids.add(strBuf.toString());
				if (request.priority == 4) {
					requestThread.values.add(variable2);
					requestThread.types.add(varType);
				}
			} else if (request.priority == 4) {
				final n varbind;
				// One value type that createValue cannot encode aborts the whole request. The
				// built request's field is set and cleanup is called on any context before 1 is
				// returned.
				if ((varbind = TrapSender.createValue(variable2, varType)) == null) {
					AlarmManager.raiseSimpleAlarm(null, 0, "SNMPManager: var unknown SET value type!", 1, 1);
					if (snmp_request != null && snmp_request.a != null) {
						snmp_request.a.a = true;
					}
					if (snmp_context != null) {
						snmp_context.i();
					}
					if (snmp_context_v3 != null) {
						snmp_context_v3.i();
					}
					return 1;
				}
				// The varbind is tagged with the type code from the MIB lookup or, for full-OID
				// variables, the variable's data type.
				varbind.a = (byte) varType;
				snmp_request.a(strBuf.toString(), varbind);
			} else {
				String oid = strBuf.toString();
				final ad var_bind = new ad(oid);
				snmp_request.a(var_bind);
			}
		}
		// When the task has a node, one extra varbind with the fixed OID carries the name of the
		// channel session's first interface.
		if (request.node != null && snmp_request != null) {
			final String intStr = request.channel.session.interfaces[0].name.render();
			final p ip = new p(intStr);
			ip.a = 4;
			snmp_request.a("1.3.6.1.4.1.629.300.4.2.0", ip);
		}
		final long now = System.currentTimeMillis();
		// elapsed stores the send time in seconds, and checkTimeout compares it plus the interface
		// timeout against now in seconds.
		request.elapsed = now / 1000L;
		if (request.profile.device != null) {
			// A zero requestStart means no send has been timed yet, so the device statistics are
			// reset before the first one.
			if (request.profile.device.requestStart == 0) {
				request.profile.device.resetStats();
			}
			request.profile.device.requestStart = now;
			request.profile.device.requestCount++;
		}

		if (MainMvConf.simulatorMode) {
			requestThread.start();
		} else {
			// SnmpRequest receives the built objects together with the resolved interface's
			// subtype and type, and no reference to it is kept here.
			new SnmpRequest(request, snmp_request, snmp_context, snmp_context_v3, info[0].subtype, info[0].type);
		}
		return 0;
	}

	public static void submitRequest(final Command server, final CtrlWindow terminal, final int type,
			final VariableTable session, final Session2 profile) {
		// Trap listening starts lazily on a submit when a trap port is set, traps are enabled and
		// simulation is off. While suspended, a submit only calls reset and the request is
		// dropped.
		if (TrapSender.trapPort != 0 && SnmpTrapReceiver.instance == null && MainMvConf.trapsEnabled
				&& !MainMvConf.simulatorMode) {
			initTraps();
		}
		if (MainMvConf.snmpSuspended) {
			reset();
			return;
		}
		if (MainMvConf.nextRequestId < 2L) {
			MainMvConf.nextRequestId = 2L;
		}
		// The entry must be registered before CommSender runs, because its send loop stops as soon
		// as the entry is missing from the registry.
		final TaskEntry request = new TaskEntry(MainMvConf.nextRequestId++, type, server, terminal, session, profile);
		EntryRegistry.getInstance().addEntry(request);
		new CommSender(request);
	}

	/**
	 * Synchronized with the other handlers so that responses update entries one at a time. Status
	 * 0 processes the returned varbinds, 1 forces the timeout path, 2 goes to handleResponse, and
	 * any other value does nothing.
	 */
	public synchronized static void dispatch(final SnmpRequest response) {
		if (EntryRegistry.getInstance().indexOfEntry(response.task) == -1) {
			return;
		}
		switch (response.status) {
		case 0: {
			processVarBinds(response.responses, response.task);
			return;
		}
		case 1: {
			checkTimeout(response.task, 0L, true);
			return;
		}
		case 2: {
			handleResponse(response.task, response.state, response.index, response.responses);
			break;
		}
		}
	}

	private static void handleTimeout(final long requestId, final TaskEntry request) {
		if ((MainMvConf.debugFlags & 0x10) != 0) {
			TrapLogReader.logLine("Received Time-Out ReqID=" + requestId);
		}
		// A null request raises an alarm only when spareZ is set.
		if (request == null) {
			if (MainMvConf.spareZ) {
				AlarmManager.raiseSimpleAlarm(null, 0, "SNMPManager:Undefined Timeout ReqID=" + requestId, 1, 1);
			}
			return;
		}
		if (request.server == null | request.session == null | request.terminal == null | request.profile == null) {
			if (request.session != null && request.session.count != 3) {
				request.session.dispose();
				request.session = null;
			}
			final EntryRegistry mgr = EntryRegistry.getInstance();
			mgr.removeEntry(request);
			return;
		}
		if (((request.server == null) | (request.server.branchChar == '\uFFFF' && request.server.resultIndex == 0))) {
			if (request.session != null && request.session.count != 3) {
				request.session.dispose();
				request.session = null;
			}
			final EntryRegistry mgr = EntryRegistry.getInstance();
			mgr.removeEntry(request);
			return;
		}
		// Otherwise processResponse decides whether to resend on another interface.
		processResponse(request);
	}

	public static void pollRequests() {
		ServiceRouter.poll();
		// A negative loginLevel skips the timeout scan, but ServiceRouter.poll has already run.
		if (MainMvConf.loginLevel < 0) {
			return;
		}
		final long now = System.currentTimeMillis() / 1000L;
		EntryRegistry pmanager = EntryRegistry.getInstance();
		final int count1 = pmanager.getPrimaryCount();
		// Each count is read once before its loop, null slots are skipped, and every entry is
		// compared against the same current time in seconds.
		for (int index = 0; index < count1; ++index) {
			TaskEntry entry = null;
			if ((entry = pmanager.getPrimaryEntry(index)) == null) {
				continue;
			}
			checkTimeout(entry, now, false);
		}
		final int count2 = pmanager.getSecondaryCount();
		for (int index2 = 0; index2 < count2; ++index2) {
			TaskEntry entry2 = null;
			if ((entry2 = pmanager.getSecondaryEntry(index2)) == null) {
				continue;
			}
			checkTimeout(entry2, now, false);
		}
	}

	public static synchronized void checkTimeout(final TaskEntry request, final long now, final boolean forced) {
		if (request == null) {
			return;
		}
		if (request.profile == null || request.session == null || request.terminal == null) {
			handleTimeout(request.sequence, request);
			return;
		}
		// The request is dropped once attempts reaches the number of configured interfaces, or
		// when none are configured.
		if (request.profile.interfaceCount == 0 || request.attempts >= request.profile.interfaceCount) {
			if (request.session != null && request.session.count != 3) {
				request.session.dispose();
				request.session = null;
			}
			final EntryRegistry mgr = EntryRegistry.getInstance();
			mgr.removeEntry(request);
			return;
		}
		final RecordHeader data = request.profile.interfaces[request.attempts];
		// An interface with height 0 has no timeout, so the request simply waits.
		if (data == null || data.height == 0) {
			return;
		}
		// height is the timeout in seconds and is tripled when the session count is 1. Example:
		// height 5 with a send at 100 times out once now exceeds 115 for count 1, or 105
		// otherwise. forced skips the time test.
		int timeout = data.height;
		if (request.session != null && request.session.count == 1) {
			timeout *= 3;
		}
		if (forced || request.elapsed + timeout < now) {
			handleTimeout(request.sequence, request);
		}
	}

	public static synchronized void handleResponse(final TaskEntry request, int error_status,
			int error_index, ad[] alarms) {
		// A varbind exception (noSuchObject -128, noSuchInstance -127, endOfMibView -126) comes as
		// the state with its 0-based varbind: it is the noSuchName status (2) of varbind index + 1.
		if (error_status < 0) {
			error_status = 2;
			error_index++;
		}
		// Any priority other than 2 reports the error through AlarmManager, which may replace the
		// session, and ends the request. Priority 2 instead marks the terminal with maxItems -1
		// and still processes the varbinds, using an empty array when none came back.
		if (request.priority != 2) {
			final VariableTable[] errortable = new VariableTable[1];
			errortable[0] = request.session;
			AlarmManager.dispatchAlarm(error_status, error_index, null, request.server, request.terminal, errortable);
			request.session = errortable[0];
			final EntryRegistry mgr = EntryRegistry.getInstance();
			mgr.removeEntry(request);
			return;
		}
		if (request.terminal != null) {
			request.terminal.maxItems = -1;
		}
		if (alarms == null) {
			alarms = new ad[0];
		}
		processVarBinds(alarms, request);
	}

	/**
	 * Copies each varbind value into its session variable, hands the session to the server's
	 * dispatch, and unregisters the entry.
	 */
	public static synchronized void processVarBinds(final ad[] alarms, final TaskEntry request) {
		long[] refOids = new long[128];
		int[] respOid = new int[128];
		int index = 0;
		int resp_index = 0;
		int length = 0;
		int ref_length = 0;
		final Command terminal = request.server;
		final CtrlWindow node = request.terminal;
		final Session2 profile = request.profile;
		final VariableTable session = request.session;
		final int type = request.priority;
		// With a missing part the request is dropped. A session whose count is not 3 is disposed,
		// so activate runs only when a count-3 session survived.
		if (terminal == null || session == null || node == null || profile == null) {
			if (request.session != null && request.session.count != 3) {
				session.dispose();
				request.session = null;
			}
			if (request.profile != null && request.session != null) {
				request.profile.activate(request.attempts);
			}
			final EntryRegistry mgr = EntryRegistry.getInstance();
			mgr.removeEntry(request);
			return;
		}
		if (request.profile.device != null) {
			request.profile.device.recordPoll(1);
		}
		if (session.count == 0) {
			request.terminal.flags = request.port;
		}
		// resp_index walks the varbinds while index walks the variables. A variable with nonzero
		// status was never sent, so resp_index is pulled back one and the shared increment leaves
		// it unchanged.
		while (index < session.size()) {
			final Variable variable = session.getVariable(index);
			if (variable == null) {
				break;
			}
			if (variable.status != 0) {
				--resp_index;
			} else {
				// Fewer varbinds than pending variables stops the copy. The log line is skipped
				// when the terminal is already marked maxItems -1.
				if (resp_index >= alarms.length) {
					if (node == null || node.maxItems != -1) {
						String session_name = "unknown";
						if (request != null && request.profile != null) {
							session_name = profile.sessionName;
						}
						TrapLogReader.logLine(
								"SNMPManager Not Enough Vars for dev=" + session_name + " index=" + resp_index
										+ " resp.length=" + alarms.length);
					}
					break;
				}

				final ad var_bind = alarms[resp_index];
				final n var_bind_data = var_bind.b();
				TrapSender.encodeValue(variable, var_bind_data);
				// Priority 2 also writes the returned OID back into the variable, and any mismatch
				// or overflow sets maxItems -1 on the terminal instead.
				if (type == 2) {
					final int[] getLen = new int[1];
					getLen[0] = 0;
					final int[] leaveLen = new int[1];
					leaveLen[0] = 0;
					// A full-OID variable takes the whole returned OID if it fits in values.
					if (variable.row == 999999) {
						final o obj = var_bind.a();
						if (obj.j() > variable.values.length) {
							node.maxItems = -1;
						} else {
							variable.length = obj.j();
							for (int xx = 0; xx < variable.length; ++xx) {
								variable.values[xx] = (int) obj.b(xx);
							}
						}
					} else {
						// length and ref_length are passed in and read back, so each lookup starts
						// from the previous variable's results.
						getLen[0] = length;
						leaveLen[0] = ref_length;
						MibRegistry.getInstance().lookupOidInstance(variable.row, variable.col, getLen, refOids,
								leaveLen, true);
						length = getLen[0];
						ref_length = leaveLen[0];
						final o tableObj = var_bind.a();
						final boolean inRange = tableObj.j() <= respOid.length;
						if (inRange) {
							for (int xx2 = 0; xx2 < tableObj.j(); ++xx2) {
								respOid[xx2] = (int) tableObj.b(xx2);
							}
						}
						// what will happen in case that ref_length != 0, but
						// variable.length <= ref_length??
						if (!inRange) {
							node.maxItems = -1;
						} else if ((ref_length != 0) && (variable.length > ref_length)) {
							boolean isEqual = true;
							for (int i = 0; i < (length - ref_length); i++) {
								if (refOids[i] != respOid[i]) {
									isEqual = false;
									break;
								}
							}
							if (!isEqual || tableObj.j() - (length - ref_length) > variable.values.length) {
								node.maxItems = -1;
							} else {
								int offset = 0;
								for (int i = (length - ref_length); i < tableObj.j(); i++) {
									variable.values[offset] = respOid[i];
									offset++;
								}
								variable.length = offset;
							}
						} else {
							// Otherwise the returned OID must have exactly length elements and
							// match the first length - variable.length positions. Values at the
							// refOids -1 placeholders are then copied into the instance in order.
							boolean isEqual = true;
							if (tableObj.j() != length) {
								isEqual = false;
							}
							if (isEqual) {
								for (int i = 0; i < (length - variable.length); i++) {
									if (refOids[i] != respOid[i]) {
										isEqual = false;
										break;
									}
								}
							}
							if (!isEqual) {
								node.maxItems = -1;
							} else {
								int offset = 0;
								for (int i = 0; i < length; i++) {
									if (refOids[i] == -1) {
										variable.values[offset] = respOid[i];
										offset++;
									}
								}
							}
						}
					}
				}
			}
			++index;
			++resp_index;
		}
		// The profile is activated with the attempts index of the interface that was used.
		request.profile.activate(request.attempts);
		if (terminal != null) {
			// Count 0 binds the terminal's context to the profile's device, and a priority 4 reply
			// then increments that device's backupVars.
			if (session.count == 0) {
				node.context = profile.device;
			}
			if (type == 4 && node.context != null) {
				++node.context.backupVars;
			}
			terminal.dispatch(node, session);
		}
		// The session was handed to the server's dispatch, so it is cleared here without being
		// disposed.
		request.session = null;
		final EntryRegistry mgr2 = EntryRegistry.getInstance();
		mgr2.removeEntry(request);
	}

	private static void processResponse(final TaskEntry request) {
		final EntryRegistry mgr = EntryRegistry.getInstance();
		// A paused profile ends the request, and a priority 4 request also lifts the pause.
		if (request.profile.paused) {
			if (request.priority == 4) {
				request.profile.paused = false;
			}
			mgr.removeEntry(request);
			return;
		}
		if (request.server == null || (request.server.branchChar == '\uffff' && request.server.resultIndex == 0)) {
			if (request.session != null && request.session.count != 3) {
				request.session.dispose();
				request.session = null;
			}
			mgr.removeEntry(request);
			return;
		}
		final int index = request.attempts;
		final RecordHeader data = request.profile.interfaces[index];
		// When the interface's timestamp is older than the send time, or for priority 4, a count-1
		// session is dropped. Otherwise updateStatus runs for this terminal and interface index
		// before the resend.
		if (data.timestamp < request.elapsed || request.priority == 4) {
			if (request.session.count == 1) {
				if (request.session != null) {
					request.session.dispose();
					request.session = null;
				}
				mgr.removeEntry(request);
				return;
			}
			request.profile.updateStatus(request.terminal, index);
			if (request.server == null) {
				if (request.session != null && request.session.count != 3) {
					request.session.dispose();
					request.session = null;
				}
				mgr.removeEntry(request);
				return;
			}
		}
		int send_req_status;
		// A count-3 session advances attempts before each send. A status of 0 ends the loop and -1
		// repeats it, while a positive status raises "interface failed", disposes a session whose
		// count is not 3 and drops the entry.
		do {
			if (request.session.count == 3) {
				final TaskEntry request2 = request;
				++request2.attempts;
			}
			send_req_status = sendRequest(request);
			if (send_req_status <= 0) {
				continue;
			}
			final VariableTable[] errortable = new VariableTable[1];
			errortable[0] = request.session;
			AlarmManager.dispatchAlarm(0, 0, "interface failed", request.server, request.terminal,
					errortable);
			request.session = errortable[0];
			if ((MainMvConf.debugFlags & 0x10) != 0) {
				TrapLogReader.logLine("interface failed");
			}
			if (request.session != null && request.session.count != 3) {
				request.session.dispose();
				request.session = null;
			}
			mgr.removeEntry(request);
			return;
		} while (send_req_status == -1);
	}

	public static void shutdown() {
	}

	/**
	 * Builds the context for the resolved interface, or returns null after logging. When the
	 * device has a clone source with a session, that profile and a fresh resolve are used instead,
	 * and info[0] is replaced so the caller sees the new target.
	 */
	private static Object createContext(ItemInfo[] info, TaskEntry request, boolean strict) {
		Object snmp_context = null;
		Session2 profile = request.profile;
		if (profile.device != null && profile.device.cloneSource != null && profile.device.cloneSource.session != null) {
			profile = profile.device.cloneSource.session;
			info[0] = profile.resolve(request.limit, request.attempts, strict, request.terminal);
			if (info[0] == null) {
				log.error("Error:cannot get PROXY target session values");
				return null;
			}
		}
		final StringBuffer strBuf = new StringBuffer("");
		// The label's characters are formatted with the CharsetTable format selected by the label
		// length.
		AddressUtils.formatBinaryAddress(info[0].label.chars, strBuf,
				CharsetTable.formats[info[0].label.length]);
		final String addr = strBuf.toString();
		int port = profile.snmpPort;
		// A nonzero inheritLevel on the terminal overrides the profile's SNMP port.
		if (request.terminal != null && request.terminal.inheritLevel != 0) {
			port = request.terminal.inheritLevel;
		}
		if (profile.snmpVersion < 3) {
			String community = null;
			// Priority 4 uses the interface's path as the community, and every other priority uses
			// its title.
			if (request.priority == 4) {
				community = info[0].path;
			} else {
				community = info[0].title;
			}

			try {
				// Version 0 and versions 1 and 2 construct different classes.
				if (profile.snmpVersion == 0) {
					snmp_context = new M(addr, port, "Standard");
				} else {
					snmp_context = new Q(addr, port, "Standard");
				}
				((M) snmp_context).a(community);
				return snmp_context;

			} catch (IOException e) {
				log.error("Error", e);
				return null;
			}
		}
		// A dirty profile has its handle passed to W.a().b and set to null, and its dirty flag is
		// cleared, before the version 3 context is built.
		if (profile.isDirty()) {
			if (profile.handle != null) {
				W.a().b(profile.handle);
				profile.handle = null;
			}
			profile.clearDirty();
		}

		try {
			snmp_context = new S(addr, port, "Standard");
			((S) snmp_context).i = profile.sysAuthNoEnc;
			((S) snmp_context).j = profile.sysPrivNoEnc;
			if (profile.connName != null) {
				((S) snmp_context).d(profile.connName);
			}
			if (profile.userName != null) {
				((S) snmp_context).a(profile.userName);
			}
			// authProtocol 0 passes false. Otherwise true and the password are set, with 1 and 2
			// mapped to codes 0 and 1 and any other value setting no code.
			if (profile.authProtocol == 0) {
				((S) snmp_context).a(false);
			} else {
				((S) snmp_context).a(true);
				((S) snmp_context).b(profile.authPassword);
				if (profile.authProtocol == 1) {
					((S) snmp_context).c(0);
				} else if (profile.authProtocol == 2) {
					((S) snmp_context).c(1);
				}
			}

			// privProtocol 0 passes false and sets no password.
			if (profile.privProtocol == 0) {
				((S) snmp_context).b(false);
			} else {
				((S) snmp_context).b(true);
				((S) snmp_context).c(profile.privPassword);
				// Privacy protocol 1 or 2 selects a cipher code; any other nonzero value makes
				// the context unusable.
				if (profile.privProtocol == 1) {
					((S) snmp_context).d(2);
				} else if (profile.privProtocol == 2) {
					((S) snmp_context).d(3);
				} else {
					log.error("snmpFillSession error: wrong Privacy Protocol");
					((S) snmp_context).i();
					return null;
				}
			}
			return snmp_context;
		} catch (IOException e2) {
			log.warn("Error", e2);
			return null;
		}
	}

}
