/*
 * Sends a newly registered task entry as soon as it is constructed, running the loop on the
 * caller's thread. It keeps calling SnmpManager.sendRequest until the status is something other
 * than -1 or the entry has left the EntryRegistry. A positive status raises a "comm_send failed"
 * alarm, disposes the session unless its count is 3, and unregisters the entry.
 */
package com.telvavex.mv.kernel.snmp;

import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.TaskEntry;
import com.telvavex.mv.logging.EntryRegistry;
import com.telvavex.mv.logging.TrapLogReader;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.VariableTable;

final class CommSender {
	private final TaskEntry request;

	public CommSender(final TaskEntry request) {
		this.request = request;
		sendLoop();
	}

	private void sendLoop() {
		int send_req_status = 0;
		while (true) {
			// sendRequest removes the entry itself on several paths, and that also ends the loop
			// here.
			if (EntryRegistry.getInstance().indexOfEntry(request) == -1) {
				break;
			}

			if ((send_req_status = SnmpManager.sendRequest(request)) <= 0) {
				if (send_req_status != -1) {
					break;
				}
			} else {
				final VariableTable[] errortable = new VariableTable[1];
				errortable[0] = request.session;
				AlarmManager.dispatchAlarm(0, 0, "comm_send failed", request.server,
						request.terminal, errortable);
				request.session = errortable[0];
				if ((MainMvConf.debugFlags & 0x10) != 0) {
					TrapLogReader.logLine("comm_send failed");
				}
				// AlarmManager.dispatchAlarm may have replaced or cleared the session through the
				// one-slot array, so the check reads the updated field.
				if (request.session != null && request.session.count != 3) {
					request.session.dispose();
					request.session = null;
				}
				final EntryRegistry mgr = EntryRegistry.getInstance();
				mgr.removeEntry(request);
				break;
			}
		}
	}
}
