/*
 * Implements script commands for the control-window interpreter. Most methods take the running
 * CtrlWindow and the parsed Command, read the command's params, targetVar and resultIndex, and
 * return an int status to the caller: usually 1, 0 or -1, or whatever reportError returns. State
 * is shared through the window: its variables registers, the variableTable of variable tables, the
 * blockVars and backupVars queues, flags and state. The 'for' commands cooperate: initForLoop
 * seeds the counter register, continueLoop advances it at the loop end or resolves a 'continue',
 * and breakLoop resolves a 'break'. The request commands raise refCount before handing a variable
 * table to RequestProcessor.processRequest, and then return -1.
 */
package com.telvavex.mv.kernel;

import java.util.Vector;

import org.apache.log4j.Logger;

import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.mv.kernel.snmp.SnmpAgent;
import com.telvavex.mv.kernel.snmp.TrapSender;
import com.telvavex.mv.logging.UdpListener;
import com.telvavex.mv.logging.AlarmManager;

public class ScriptCommands {
	/**
	 * Used only for the warning that launchBlueprint logs when no item handles the request.
	 */
	private static final Logger logger = Logger.getLogger(ScriptCommands.class.getName());

	/**
	 * The class holds only static command handlers, so no instance is ever created.
	 */
	private ScriptCommands() {}

	/**
	 * Checks a '+'-joined list of switch letters against the window's state and flags. It returns
	 * the first non-zero testFlag result, 1 for 'L' when flags is -1, the passDialogArgs result
	 * for 'O' when flags is 0, or 0 when no letter decides. For example, with params "C+D /5",
	 * state 2 and flags 3, 'C' fails, 'D' matches, and testFlag("5", 3) decides the result.
	 */
	static int handleSwitch(CtrlWindow window, Command command) {
		// Slot 0 receives the switch list and slot 1, when present, the value to test; any
		// unfilled slot stays null.
		String[] arguments = new String[5];
		String[] oneValue = new String[1];

		if (command.params == null) {
			return (command.reportError(window, "method must have a switch"));
		}

		String delimiter = " ";
		String[] parts = AddressUtils.splitFields(delimiter.charAt(0), command.params, 2);
		int argc = parts.length;

		// With nothing to parse there is no switch to test, so the command simply yields 0.
		if (argc == 0) {
			return (0);
		}
		for (int i = 0; i < argc; i++)
			arguments[i] = parts[i];

		// The first field is split again at '+', so several switches can share one command, as in
		// "C+F".
		parts = AddressUtils.splitFields("+".charAt(0), arguments[0], 5);
		int out = parts.length;

		// The state is read once before the loop, so every letter is compared with the same
		// snapshot.
		int started = window.state;

		for (int i = 0; i < out; i++) {
			char opt = parts[i].charAt(0);

			// Flags are re-read on each pass and decide both whether a value test happens and
			// which flag testFlag checks.
			int flags = window.flags;
			boolean response;

			// C, D, F and I only apply while the window is in their matching state
			switch (opt) {
			case 'C':
				response = started == 1;
				break;
			case 'D':
				response = started == 2;
				break;
			case 'F':
				response = started == 3;
				break;
			case 'I':
				response = started == 4;
				break;
			// 'L' ends the whole command with 1 only when flags is -1; otherwise the loop moves on
			// to the next letter.
			case 'L':
				if (flags == -1) {
					return (1);
				}
				continue;
			// These letters are accepted without any test, so they never end the command or report
			// an error.
			case 'M':
			case 'P':
			case 'T':
				continue;
			// 'O' acts only when flags is 0: it passes the value argument, null when there is
			// none, on to passDialogArgs and returns that result.
			case 'O':
				if (flags == 0) {
					if (argc == 1) {
						arguments[1] = null;
					}
					return (ScriptCommands2.passDialogArgs(window, command, arguments[1]));
				}
				continue;
			default:
				return (command.reportError(window, "undefind switch"));
			}
			// A state letter that does not match is skipped, so a later letter in the list can
			// still decide the result.
			if (!response) {
				continue;
			}
			// The value test runs only with positive flags and a second argument; a matching
			// letter without them lets the loop go on and can end in 0.
			if (flags > 0 && argc > 1) {
				int rc = 0;
				// An '@' value is expanded into text by buildItemText, and any result other than 1
				// from it aborts the command with -1.
				if (arguments[1].charAt(0) == '@') {
					int rv = buildItemText(window, command, oneValue);
					if (rv != 1) {
						return -1;
					}
					rc = window.testFlag(oneValue[0], flags);
				} else {
					String sv = arguments[1];
					// A leading '/' is stripped, so "/5" and "5" are tested the same way.
					if (sv.charAt(0) == '/') {
						sv = sv.substring(1);
					}
					rc = window.testFlag(sv, flags);
				}
				if (rc != 0) {
					// With flags 2, a non-zero result also sets closeMode to -1 before it is
					// returned.
					if (flags == 2) {
						window.closeMode = -1;
					}
					return (rc);
				}
			}
		}
		// Reached when every letter was skipped or tested to 0.
		return (0);
	}

	static int getAlarmStatus(CtrlWindow window, Command command) {
		// The cast requires the window to be a ChildSession; its owner alarm supplies the flag
		// that is tested.
		ChildSession child = (ChildSession) window;
		Alarm unit = child.owner;
		if (unit == null)
			return (-1);
		// The alarm's first field is the flag argument given to testFlag.
		int sub = unit.first;
		String[] parts = AddressUtils.splitFields(' ', command.params, 2);
		int argc = parts.length;
		// With two fields the second one is tested; otherwise the only field is. For example, "N
		// 3" tests "3" and then inverts the result.
		int arg = argc > 1 ? 1 : 0;
		int result = window.testFlag(parts[arg], sub);
		if (result == -1) {
			return (-1);
		}
		// a leading 'N' negates the result
		if (command.params.charAt(0) == 'N') {
			// The 'N' check looks at the raw params, so it applies even when 'N' is glued to the
			// tested text. Here 1 becomes 0 and 0 becomes 1; other values pass through unchanged.
			int saved = result;
			switch (saved) {
			case -1:
			case 1:
				result = 0;
				break;
			case 0:
				result = 1;
			}
		}
		return (result);
	}

	/**
	 * Parses a list of row numbers and a visibility mode, then hands up to 200 rows to
	 * view.setVisibility. It returns 1 when done and also when fewer than two fields are given, or
	 * -1 or an error status on failure.
	 */
	static int executeLoops(CtrlWindow controller, Command command) {
		// Room for up to 40 parsed ranges; the same count is passed to parseVarList as its limit.
		NumRange[] r = new NumRange[40];
		for (int x = 0; x < 40; x++)
			r[x] = new NumRange();
		String[] parts;
		String[] oneValue = new String[1];
		long[] v = new long[1];
		int stype = 0;

		parts = AddressUtils.splitFields(' ', command.params, 2);

		// Without a row list nothing is changed, and the command still succeeds with 1.
		if (parts.length < 2)
			return (1);

		String sv = parts[1];
		// The row list can come from item text built by buildItemText ('@'), from literal text
		// with an optional leading '/', or from a '^' variable.
		if (sv.charAt(0) == '@') {
			int rc = buildItemText(controller, command, oneValue);
			if (rc != 1) {
				return -1;
			}
			sv = oneValue[0];
		} else if (sv.charAt(0) == '/') {
			sv = sv.substring(1);
		}
		Variable valManager = null;
		int[] op = new int[1];
		// A '^' reference is replaced by its string content only when it resolves to a value of
		// type 4, the type this file gives to string values; otherwise the reference text itself
		// is parsed as the list.
		if (sv.charAt(0) == '^') {
			valManager = controller.resolveValue(sv, false, op, false);
			if (valManager != null) {
				if (valManager.data.getType() == 4) {
					sv = valManager.data.getString();
				}
			}
		}

		int limit = 0;
		// parseVarList fills r and returns the number of ranges, or -1 on a parse error, which
		// ends the command.
		limit = controller.parseVarList(sv, r, 40);
		if (limit == -1)
			return (-1);

		// The first field picks the mode: H gives 0, S 1, D 2 and E 3, or an expression starting
		// with %, $, ^ or @ is evaluated and its value becomes the mode.
		char c = parts[0].charAt(0);
		boolean rc;
		switch (c) {
		case'H':
			stype = 0;
			break;
		case'S':
			stype = 1;
			break;
		case'D':
			stype = 2;
			break;
		case'E':
			stype = 3;
			break;
		case'%':
		case'$':
		case'^':
		case'@':
			rc = controller.evaluate(parts[0], v);
			if (!rc) {
				return (-1);
			}
			stype = (int) v[0];
			break;
		default:
			return (command.reportError(controller, "undefind switch"));
		}

		int npv = 0;
		int[] g = new int[200];
		// Each range is expanded into single row numbers; an end of 0 means a one-row range. For
		// example, ranges 3..5 and 8 (end 0) give g = {3,4,5,8} and npv = 4.
		for (int i = 0; i < limit; i++) {
			int i1 = r[i].start;
			int i2 = r[i].end;
			if (i2 == 0)
				i2 = i1;
			for (int j = i1; j <= i2 && npv < g.length; j++) {
				g[npv++] = j;
				// At most 200 row numbers are collected; the rows past them, in this range and
				// in later ones, are dropped.
				if (npv >= g.length)
					break;
			}
		}
		// Only the first npv entries of g are meaningful to the view.
		controller.view.setVisibility(npv, g, stype);
		return 1;
	}

	static int replaceCards(CtrlWindow controller, Command command) {
		boolean updated = false;

		int end;
		// The start slot is 1-based and defaults to 1; the loop below converts it to a 0-based
		// index.
		int start = 1;
		long[] v = new long[1];

		Device2 dev = controller.context;
		String in = command.params;
		// The first character is read only after the null check, so a missing parameter is
		// reported as a usage error.
		if (in == null || in.charAt(0) != '^') {
			return (command.reportError(controller, "should be : replaceCards(^var [startslot#] [endslot#])"));
		}

		String[] parts = AddressUtils.splitFields(' ', in, 3);
		int cnt = parts.length;

		// The name after '^' is evaluated to a number, which indexes the window's variableTable.
		boolean response = controller.evaluate(parts[0].substring(1), v);
		if (!response) {
			return (command.reportError(controller, "replaceCards: error in var"));
		}

		int vidx = (int) v[0];
		VariableTable vtb = controller.variableTable.getTable(vidx);
		if (vtb == null)
			return (command.reportError(controller, "replaceCards: error in varbaind"));

		if (cnt > 1) {
			response = controller.evaluate(parts[1], v);
			if (!response) {
				return (command.reportError(controller, "replaceCards: error in startslot#"));
			}
			start = ((int) v[0]);
		}
		// The end slot defaults to the table size. Slots start-1 up to end-1 (0-based) are
		// written; for example, start 2 and end 4 write indices 1, 2 and 3.
		end = vtb.size();
		if (cnt > 2) {
			response = controller.evaluate(parts[2], v);
			if (!response) {
				return (command.reportError(controller, "replaceCards: error in endslot#"));
			}
			end = (int) v[0];
		}

		Variable vbl = null;
		// A missing variable leaves its slot untouched and does not count as an update.
		for (int i = start - 1; i < end; i++) {
			if ((vbl = vtb.getVariable(i)) == null)
				continue;
			// Each variable's long value is narrowed to int before it is stored in the device
			// slot.
			response = dev.setSlotValue(i, (int) vbl.getLong());
			if (response)
				updated = true;
		}

		// Listeners are told only when at least one slot value actually changed: the model's alarm
		// rules on the card objects (spec 1, any rule: -1).
		if (updated && dev.model.sharedState != null)
			dev.model.sharedState.raiseAlarm(dev, vtb, 0, 1, -1);

		return (updated ? 1 : 0);
	}

	static int gotoSlot(CtrlWindow window, Command command) {
		long[] v = new long[1];

		// A result of 0 from the communication check aborts the command with -1 before any slot is
		// looked up.
		if (ScriptCommands3.checkCommunication(window, false) == 0)
			return -1;
		Device2 device = window.context;
		if (device == null)
			return (-1);
		// Mode 0 takes the slot from the params; any other mode derives it from the model's
		// configured slot size.
		int cardAddressType = window.description.getMode();
		int slot = 0;
		boolean rs;

		// In mode 0 the slot is flags minus the evaluated params; for example, flags 12 and params
		// evaluating to 10 give slot 2. Without params the slot stays 0.
		if (cardAddressType == 0) {
			String data = command.params;
			if (data != null) {
				rs = window.evaluate(data, v);
				if (!rs) {
					return (-1);
				}

				int factor = (int) v[0];
				slot = window.flags - factor;

				// resultIndex 0 means there is no result register; otherwise it receives the
				// 1-based slot, 3 in the example above.
				if (command.resultIndex != 0) {
					int index = command.resultIndex;
					window.variables[index] = (slot + 1);
				}
			}
		} else {
			// A slotSize of 0 is reported as an error that names the model's .ini file, because
			// the subtraction would be meaningless.
			int offset = device.model.config.slotSize;
			if (offset == 0) {
				return (command.reportError(window, "cards_id=0 in file " + device.model.name + ".ini"));
			}

			slot = (window.flags - offset);
		}

		// The slot must lie in 0..cardCount-1 whichever mode produced it.
		if (slot < 0 || slot >= device.model.config.cardCount)
			return (command.reportError(window, "invalid slot#\n"
					+ "check n_Cards and Cards_id in .ini file"));

		// A slot without a view or frame yields 0 and leaves window.owner unchanged.
		ChildSession target = device.getSlotView(window, slot);

		if (target == null || target.frame == null)
			return (0);

		StringBuffer richValue = new StringBuffer("");

		// Outside mode 0 the params are caption text: they are quoted into richValue and shown as
		// the slot view's caption.
		if (cardAddressType != 0 && command.params != null) {
			rs = target.quoteInto(command.params, richValue);
			if (rs) {
				target.view.setCaption(richValue.toString(), null);
			}
		}
		// From now on the window works with the slot's alarm as its owner.
		window.owner = target.owner;

		// Only a following step that is indented deeper than this command opens a scope bound to
		// the slot's window.
		Command nCommand = window.description.stepAt(command.lineNo + 1);

		// run the indented block that follows in the scope of the slot's window
		if (nCommand != null && nCommand.depth > command.depth) {
			window.enterScope(command.depth + 1, target, false);
		}
		return 1;
	}

	static int launchBlueprint(CtrlWindow controller, Command method) {
		controller.updateAccessTime(); // prepare: the end of the request is reported again

		// Supervisor rights are checked before any state is changed; without them the command
		// returns -1.
		boolean rs = UserAuthManager.requireSupervisor(controller);
		if (!rs)
			return (-1);

		Describer ctrl = controller.description;

		// The params serve as the window title while the entries are applied, and the title is
		// cleared again on every path below.
		controller.title = method.params;

		controller.initialized = true;

		Vector v = ctrl.entriesFor(controller);
		// A null entry list counts as no entries.
		int ncp = v == null ? 0 : v.size();
		for (int j = 0; j < ncp; j++) {
			// Entries are fetched by position j through entryAt; v only supplies the count.
			MibItem item = ctrl.entryAt(j, controller);
			if (item == null)
				continue;
			int rc = item.applyToRequest(controller);
			// The first entry that returns non-zero marks the window finished and its value
			// becomes the command result.
			if (rc != 0) {
				controller.finished = true;
				controller.title = null;
				return (rc);
			}
		}

		controller.title = null;

		// Reached when no entry returned non-zero; the control is identified in the log by the
		// window flags.
		logger.warn("no item defined for control=" + controller.flags);
		return -1;
	}

	static int refreshControls(CtrlWindow controller, Command command) {
		controller.updateAccessTime();

		// Changed control values are copied back only for a finished window that is linked or has
		// bindings.
		if ((controller.linked != null || controller.slots.size() > 0) && controller.finished) {

			Describer describer = controller.description;
			Bindings slots = controller.slots;

			// Bindings are matched to description entries by OID, and unknown OIDs are skipped.
			if (describer != null && slots != null && controller.initialized) {
				for (int i = 0; i < slots.size(); i++) {
					Binding binding = (Binding) slots.elementAt(i);
					if (binding == null)
						continue;
					MibItem item = describer.findEntry(binding.oid, controller);
					if (item == null)
						continue;
					else if (item.accessLevel > 0) {
						// Only writable entries (accessLevel above 0) whose binding is marked
						// changed copy their control value into the set-vars.
						if (binding.changed)
							item.applyValues(controller, VarAction.COPY_FROM_CONTROLS_TO_setVars, null);
					}
				}
			}
		}

		VariableTable session = controller.blockVars;
		Alarm alarm = controller.owner;

		// An empty blockVars means nothing is pending, so the owner alarm is cleared and the
		// command ends with 0.
		if (session.size() == 0) {
			if (alarm != null)
				alarm.clear();
			return (0);
		}

		String sv = command.params;
		// A leading 'C' ends with 1 without sending, and the pending variables stay in blockVars.
		if (sv != null && sv.charAt(0) == 'C')
			return (1);

		boolean rs = UserAuthManager.requireSupervisor(controller);
		if (!rs)
			return (-1);

		// command.flag caches, on the first run, whether the first pending variable's row is
		// enabled in the MibRegistry: 1 if it is, 2 if not. Later runs reuse the cached value.
		if (command.flag == 0) {
			Variable v = session.getVariable(0);
			int feature = MibRegistry.getInstance().isEnabled(v.row) ? 1 : 2;
			command.flag = (char) feature;
		}
		// Only the disabled case (flag 2) requires a working connection before sending.
		if (command.flag == 2) {
			if (ScriptCommands3.checkCommunication(controller, false) == 0)
				return (-1);
		}
		// A fresh table replaces blockVars before the request is sent, so later changes collect
		// separately; the old table goes to processRequest as session.
		controller.blockVars = new VariableTable();

		boolean legacy = false;
		// "SETLeave" anywhere in the params sets branchChar to 0xffff and makes the command return
		// 1 instead of -1.
		if (command.params != null && command.params.indexOf("SETLeave") != -1) {
			legacy = true;
			command.branchChar = (char) 0xffff;
		}
		// refCount is raised before the request is handed over with request code 4.
		controller.refCount++;
		RequestProcessor.processRequest(command, controller, 4, session, controller.context.session);

		// pendingCount is reset right after the hand-over, whatever processRequest did.
		controller.context.pendingCount = 0;

		if (alarm != null) {
			// With an owner alarm, the device state is restored from the alarm frame's saved
			// state.
			controller.context.restoreState(alarm.frame.savedState);
		}
		// The result register is set to 1 only when resultIndex is below the description's limit.
		if (command.resultIndex < controller.description.getLimit()) {
			controller.variables[command.resultIndex] = 1;
		}
		// -1 is the normal result after sending; 1 only for the SETLeave form.
		return (legacy ? 1 : -1);
	}

	static int snmpSendVars2(CtrlWindow ctrl, Command command) {

		VariableTable v = null;
		boolean rc;

		long[] value = new long[1];
		UdpListener listener = ctrl.udpListener;
		String[] parts;
		// Four space-separated fields are required; every failure below reports the same usage
		// text.
		if (command.params == null
				|| (parts = AddressUtils.splitFields(' ', command.params, 4)) == null
				|| parts.length < 4) {
			return (command.reportError(ctrl,
			"error in snmpSendVars(requesttype vars ppp respreqid"));
		}

		// The request type is the first field and must evaluate to a non-zero value.
		rc = ctrl.evaluate(parts[0], value);
		if (!rc)
			return (command.reportError(ctrl,
			"error in snmpSendVars(requesttype vars ppp respreqid"));
		int reqtype = (int) value[0];
		if (reqtype == 0)
			return (command.reportError(ctrl,
			"error in snmpSendVars(requesttype vars ppp respreqid"));
		// A UDP listener is required because any reply is sent through it.
		if (listener == null) {
			return (command.reportError(ctrl,
			"error in snmpSendVars(requesttype vars ppp respreqid"));
		}
		// The response id is the fourth field and must evaluate to non-zero as well.
		rc = ctrl.evaluate(parts[3], value);
		if (!rc)
			return (command.reportError(ctrl,
			"error in snmpSendVars(requesttype vars ppp respreqid"));
		int respreqid = (int) value[0];
		if (respreqid == 0)
			return (command.reportError(ctrl,
			"error in snmpSendVars(requesttype vars ppp respreqid"));
		// The second field names the variable table to send; false is passed as getVarTable's
		// second argument, and a null result is reported.
		if ((v = ctrl.getVarTable(parts[1], false)) == null) {
			return (command.reportError(ctrl,
			"error in snmpSendVars(requesttype vars ppp respreqid"));
		}

		// The connection is checked only after all arguments have been validated.
		if (ScriptCommands3.checkCommunication(ctrl, false) == 0)
			return -1;

		// retries and lastStatus are reset so that they describe only this call's variables.
		ctrl.retries = 0;
		ctrl.lastStatus = 0;
		VariableTable vtb = new VariableTable();
		Variable bbl = null;
		// Variables are copied into a new table at the same positions. Any variable with empty
		// data gets status 2; retries becomes 2 and lastStatus the 1-based position of the last
		// such variable. For example, if the third and fifth are empty, lastStatus is 5.
		for (int i = 0; i < v.size(); i++) {
			bbl = vtb.setVariable(v.getVariable(i), i);
			if (bbl.data.getLength() <= 0) {
				bbl.status = 2;
				ctrl.retries = 2;
				ctrl.lastStatus = i + 1;
			}
		}

		// a variable without value is answered with an error reply at once
		if (ctrl.retries != 0) {
			// The listener's owner is set to this window before the reply goes out.
			listener.owner = ctrl;
			SnmpAgent.INSTANCE.sendReply(reqtype, vtb, listener.info, listener.response,
					listener);
			// After the immediate error reply the window is closed and the command ends with -1.
			ctrl.view.closeWindow();
			return -1;
		}
		// Without empty variables, the copied table is sent as a request of the given type.
		ctrl.refCount++;
		RequestProcessor.processRequest(command, ctrl, reqtype, vtb, ctrl.context.session);
		return -1;
	}

	static int snmpResponse2(CtrlWindow ctrl, Command command) {
		int reqtype;
		boolean rc;
		long[] value = new long[1];
		UdpListener listener = ctrl.udpListener;

		String[] parts;
		// Four fields are required: reqid, ppp, reqtype and respvb.
		if (command.params == null
				|| (parts = AddressUtils.splitFields(' ', command.params, 4)) == null
				|| parts.length < 4) {
			return (command.reportError(ctrl, "error in snmpResponse(reqid ppp reqtype respvb)"));
		}

		// reqid must evaluate to a non-zero value.
		rc = ctrl.evaluate(parts[0], value);

		if (!rc || value[0] == 0)
			return (command.reportError(ctrl, "error in snmpResponse(reqid ppp reqtype respvb)"));
		if (listener == null) {
			return (command.reportError(ctrl, "error in snmpResponse(reqid ppp reqtype respvb)"));
		}
		// reqtype must also evaluate to a non-zero value.
		rc = ctrl.evaluate(parts[2], value);
		if (!rc || (reqtype = (int) value[0]) == 0)
			return (command.reportError(ctrl, "error in snmpResponse(reqid ppp reqtype respvb)"));
		// The fourth field names the table whose variables form the reply.
		VariableTable v = ctrl.getVarTable(parts[3], false);
		if (v == null)
			return (command.reportError(ctrl, "error in snmpResponse(reqid ppp reqtype respvb)"));

		// The variables are copied into a new table at the same positions before they are sent.
		VariableTable vtb = new VariableTable();
		for (int i = 0; i < v.size(); i++) {
			vtb.setVariable(v.getVariable(i), i);
		}
		// The reply goes out through the listener with this window set as its owner, and the
		// command returns 1.
		listener.owner = ctrl;
		SnmpAgent.INSTANCE.sendReply(reqtype, vtb, listener.info, listener.response, listener);

		return 1;
	}

	/**
	 * Once params and a listener are present, hands the timeout to TrapSender and returns 1.
	 */
	static int snmpProxyTimeout2(CtrlWindow ctrl, Command command) {
		UdpListener listener = ctrl.udpListener;
		if (command.params == null || listener == null) {
			return (command.reportError(ctrl, "error in snmpProxyTimeout(ppp)"));
		}
		TrapSender.handleTimeout();

		return (1);
	}

	/**
	 * Has two forms. Without params or with "NEXT", it sends the current backupVars queue and
	 * starts a new one (request code 1, or 2 for NEXT). With a chunk size, it prepares the result
	 * table, takes that many variables off the queue with dequeueChunk and sends them with code 1.
	 * Either way it raises refCount, calls processRequest and returns -1.
	 */
	static int getQueue(CtrlWindow controller, Command command) {
		long[] v = new long[1];
		String[] values = null;
		// The queue is captured before any branch, so the no-chunk form sends the old queue while
		// backupVars is replaced by an empty table.
		VariableTable vtb = controller.backupVars;

		if (controller != null)
			controller.updateAccessTime();

		// As in refreshControls, command.flag caches on the first run whether the first queued row
		// is enabled (1) or not (2).
		if (command.flag == 0 && vtb != null && vtb.size() > 0) {
			Variable v1 = vtb.getVariable(0);
			int var = MibRegistry.getInstance().isEnabled(v1.row) ? 1 : 2;
			command.flag = (char) var;
		}
		// Any flag other than 1, including 0 when the queue was empty, requires the communication
		// check, here called with true.
		if (command.flag != 1) {
			if (ScriptCommands3.checkCommunication(controller, true) == 0)
				return -1;
		}
		int subcommand = 1;
		// rowCount is zeroed first, so the no-chunk form sends with a row count of 0.
		controller.rowCount = 0;
		int argc = 0;

		if (command.params != null) {
			String delimiter = " ";
			values = AddressUtils.splitFields(delimiter.charAt(0), command.params, 2);
			argc = values.length;
		}

		if (command.params == null || argc == 0 || values[0].equals("NEXT")) {
			// "NEXT" is the only way argc can be above 0 in this branch, and it selects request
			// code 2.
			if (argc > 0)
				subcommand = 2;
			controller.backupVars = new VariableTable();
		} else {
			// The chunk form needs a result register that names the table to fill.
			if (command.resultIndex == 0) {
				return (command.reportError(controller, "getQueue: error in into var"));
			}
			// When no table exists at resultIndex, one is created. The table vector grows to
			// resultIndex + 1 if it is too short; otherwise any object already in that slot is
			// disposed before being replaced.
			vtb = controller.variableTable.getTable(command.resultIndex);
			if (vtb == null) {
				vtb = new VariableTable();
				if (command.resultIndex >= controller.variableTable.size()) {
					controller.variableTable.setSize(command.resultIndex + 1);
				} else {
					VariableTable x = (VariableTable) controller.variableTable
							.elementAt(command.resultIndex);
					if (x != null)
						x.dispose();
				}
				controller.variableTable.setElementAt(vtb, command.resultIndex);
			}
			// The result table is emptied before each new chunk.
			if (vtb.size() > 0)
				vtb.setSize(0);

			// The chunk size must evaluate to a positive number; otherwise rowCount is left at 0
			// and the error is reported.
			boolean rc = controller.evaluate(values[0], v);
			if (!rc || v[0] <= 0) {
				controller.rowCount = 0;
				return (command.reportError(controller, "getQueue: error in chunk size"));
			}
			controller.rowCount = (int) v[0];
			// vtb now refers to the dequeued chunk, and that chunk is what processRequest
			// receives.
			vtb = dequeueChunk(controller);
		}
		controller.refCount++;
		RequestProcessor.processRequest(command, controller, subcommand, vtb,
				controller.context.session);
		return (-1);
	}

	/** Takes up to rowCount variables off the front of the backup queue. */
	static VariableTable dequeueChunk(CtrlWindow controller) {
		// Copies the first rowCount queue entries into vdst, stopping early at the first null
		// entry. The rest move to a new backupVars numbered from 0. For example, rowCount 3 on a
		// queue of 5 gives vdst entries 0..2, and the queue keeps old entries 3 and 4 at 0 and 1.
		VariableTable vdst = new VariableTable();
		int i = 0;

		Variable asrc = null;

		// i ends at the number of entries actually taken, which can be less than rowCount.
		for (i = 0; i < controller.rowCount && (asrc = controller.backupVars.getVariable(i)) != null; i++) {
			vdst.setVariable(asrc, i);
		}
		// i0 marks where the remaining entries start in the old queue.
		int i0 = i;
		VariableTable vsrc = controller.backupVars;
		// The queue is replaced before the copy, so the loop below reads only from vsrc.
		controller.backupVars = new VariableTable();
		for (i = i0; i < vsrc.size(); i++) {
			asrc = vsrc.getVariable(i);
			// A null entry is skipped, but the i - i0 numbering of later entries keeps its
			// position as a gap.
			if (asrc == null)
				continue;
			controller.backupVars.setVariable(asrc, i - i0);
		}
		// The old queue table is disposed once its remaining entries have been moved.
		vsrc.dispose();
		return (vdst);
	}

	/**
	 * Closes the window in one of several ways and usually returns -1; a params value starting
	 * with a letter instead activates another window by name and returns 1 or 0.
	 */
	static int handleCloseTab(CtrlWindow controller, Command command) {
		// A window with a native handle is not closed here: it records endCol 1 and the previous
		// step as ownerTable, then returns -1.
		if (controller.nativeHandle != null) {
			controller.endCol = 1;
			controller.ownerTable = controller.description.stepAt(command.lineNo - 1);
			return -1;
		}

		boolean rc;
		long[] value = new long[1];

		CtrlWindow child = null;
		// A message dialog pending for this window is shown first, with the window's parent as its
		// parent.
		if (MainMvConf.messageOwner == controller && controller.frame != null) {
			MainMvConf.showMessageDialog(MainMvConf.messageText, MainMvConf.messageTitle,
					MainMvConf.messageIsError, controller.parent);
		}
		// Dialog-backed windows end here with -1. When only a dialogView exists, it is pointed at
		// this command and nothing is closed.
		if (controller.dialogModel != null || controller.dialogView != null) {
			if (controller.dialogView != null && controller.dialogView.document == controller) {
				controller.dialogView.view = command;
			}
			if (controller.dialogModel != null) {
				String tm = command.params;
				// CLOSETABSHEET closes all sheets when the window is linked and has a parent;
				// otherwise it asks the dialog model to close.
				if (tm != null && tm.indexOf("CLOSETABSHEET") != -1) {
					if (controller.linked != null && controller.parent != null)
						controller.dialogModel.closeAllSheets();
					else
						controller.dialogModel.requestClose();
				} else {
					// Without CLOSETABSHEET the window itself is marked ended and closed.
					controller.ended = true;
					controller.view.closeWindow();
				}
			}
			return (-1);
		}

		String sv = command.params;

		// A name that starts with a letter asks the manager to activate that window; this window
		// stays open either way.
		if (sv != null && Character.isLetter(sv.charAt(0))) {
			rc = MainMvConf.manager.activate(sv);
			if (rc)
				return (1);
			return (0);
		}

		// A window that is neither managed nor held is left alone and the command returns -1.
		if ((!MainMvConf.manager.hasItem(controller)) && (!MainMvConf.holder.contains(controller))) {
			return (-1);
		}

		// child here is the parent window. It is dropped when it is the main context's owner or is
		// neither managed nor held, and then no return value or refresh reaches it.
		child = controller.parent;
		// With child null, params are not evaluated and no refresh is made, but the window still
		// closes below.
		if (child == MainMvConf.context.owner) {
			child = null;
		} else if ((!MainMvConf.manager.hasItem(child)) && (!MainMvConf.holder.contains(child))) {
			child = null;
		}

		if (command.params != null && child != null) {

			// hand the return value to the result variable of the calling command
			int tid = controller.id;
			// id is the 1-based step in the parent's script that opened this window. That step's
			// result register receives the evaluated params; for example, id 7 and resultIndex 3
			// store the value in parent.variables[3].
			if (tid > 0) {
				// A missing step or a zero result register skips the store, yet the refresh below
				// still runs.
				Command tpComm = child.description.stepAt(tid - 1);
				if (tpComm != null) {
					char rc2 = tpComm.resultIndex;
					if (rc2 > 0) {
						rc = controller.evaluate(command.params, value);
						if (!rc)
							return (-1);
						long v = value[0];
						if (rc2 != 0) {
							// The register index is checked against the parent's register array
							// before the store.
							if (rc2 < child.variables.length) {
								child.variables[rc2] = v;
							}
						}
					}
				}
			}
			ScriptCommands3.refreshUpdate(controller);
		} else if (child != null && !child.suppressRefresh) {
			ScriptCommands3.refreshUpdate(controller);
		}

		// Every path that reaches this point marks the window ended and closes it.
		controller.ended = true;
		controller.view.closeWindow();
		return (-1);
	}

	/**
	 * Evaluates params as an expression: -1 when evaluation fails, 1 for a non-zero value, 0 for
	 * zero.
	 */
	static int testValue(CtrlWindow controller, Command command) {
		long[] v = new long[1];

		boolean rc = controller.evaluate(command.params, v);
		if (!rc)
			return -1;
		rc = v[0] != 0;
		if (rc)
			return 1;
		else
			return 0;
	}

	/**
	 * Returns 1 when windowId2 is 0, otherwise 0.
	 */
	static int isIdle(CtrlWindow controller) {
		return (controller.windowId2 == 0) ? 1 : 0;
	}

	/**
	 * Starts a 'for' loop: it stores the low bound in the counter register and returns 1 so the
	 * body runs, or returns 0 when low exceeds high so the body is skipped. Parse errors are
	 * reported.
	 */
	static int initForLoop(CtrlWindow controller, Command command) {
		long[] v = new long[1];

		int lv = 0;
		int hv = 0;
		int nv = 1;

		if (command.params == null)
			return (command.reportError(controller, "no range"));

		// either "low>high" or a comma separated range list
		int idx = command.params.indexOf(',');
		// Without a comma, the params must be "low>high", with an expression on each side of the
		// first '>'; for example, "1>5" gives lv 1 and hv 5.
		boolean parsed = idx == -1;
		if (parsed) {
			idx = command.params.indexOf('>');
			if (idx == -1)
				return (command.reportError(controller, "Bad 'for' loop parameters:"
						+ command.params));
			parsed = controller.evaluate(command.params.substring(0, idx), v);
			if (!parsed) {
				return (command.reportError(controller, "Bad 'for' loop for parameter:"
						+ command.params));
			}
			lv = ((int) v[0]);
			parsed = controller.evaluate(command.params.substring(idx + 1), v);
			if (!parsed) {
				return (command.reportError(controller, "Bad 'for' loop for parameter:"
						+ command.params));
			}
			hv = ((int) v[0]);
		} else {
			// With a comma the params form a range list parsed into at most two ranges, and only
			// the first range sets the bounds.
			NumRange[] r = new NumRange[2];
			for (int x = 0; x < 2; x++)
				r[x] = new NumRange();
			nv = controller.parseVarList(command.params, r, 2);
			if (nv == -1)
				return (-1);
			lv = r[0].start;
			hv = r[0].end;
			// When more than one range is parsed and the first has end 0, that range becomes the
			// single value lv.
			if (nv > 1 && hv == 0) {
				hv = lv;
			}
		}

		// A reversed range leaves the counter register untouched and returns 0.
		if (lv > hv)
			return (0);

		// The 'for' command's result register is the loop counter that continueLoop advances.
		controller.variables[command.resultIndex] = lv;
		return (1);
	}

	/**
	 * Serves two roles. A 'continue' statement (resultIndex 0xff) finds its enclosing 'for' once
	 * and returns 0. A loop end adds 1 to the 'for' counter and returns 0 to run the body again,
	 * or 1 once the counter leaves the loop's ranges.
	 */
	static int continueLoop(CtrlWindow controller, Command command) {
		Command lp = null;
		char idx = command.resultIndex;
		int rv;
		boolean rc;

		int level = 0;
		// 0xff in resultIndex marks a 'continue' statement rather than a loop end.
		if (idx == 0xff) {
			// branchChar 0 means the target is not resolved yet; once it is set, later runs return
			// 0 immediately.
			if (command.branchChar == 0) {
				level = command.lineNo - 1;
				while (level >= 0) {
					lp = controller.description.stepAt(level);
					// The backward search takes the nearest 'for' that sits at a shallower depth
					// than this command.
					if ((lp != null && lp.methodName != null && lp.depth < command.depth)
							&& lp.methodName.equals("for")) {
						if (command.params != null)
							command.params = command.params.trim();
						if (lp.targetVar != null)
							lp.targetVar = lp.targetVar.trim();
						// params and targetVar are trimmed in place. Without params any enclosing
						// 'for' matches; otherwise only the one whose target variable has the same
						// name.
						if (command.params == null || command.params.equals(lp.targetVar)) {
							// Stores one less than the 'for' step's branchChar, whereas breakLoop
							// stores the value unchanged.
							command.branchChar = (char) (lp.branchChar - 1);
							return 0;
						}
					}
					level--;
				}
				return (command.reportError(controller, "did not find 'for' loop for continue"));
			} else {
				return 0;
			}
		}

		// branchChar holds the 1-based step number of the matching 'for'.
		lp = controller.description.stepAt(command.branchChar - 1);
		if (lp == null)
			return (-1);
		idx = lp.resultIndex; // the counter is the loop variable of the 'for'

		// The counter register is incremented before the range test, so it keeps the incremented
		// value even when the loop ends.
		rv = (int) (controller.variables[idx] += 1);

		level = lp.params.indexOf(',');
		// Without a comma the loop uses the "low>high" form, and both bounds are evaluated again
		// on every pass.
		int canResult = level == -1 ? 1 : 0;

		if (canResult != 0) {
			long[] v = new long[1];
			level = lp.params.indexOf('>');
			rc = controller.evaluate(lp.params.substring(0, level), v);
			if (!rc) {
				return (command.reportError(controller, "Bad 'for' loop for parameter:"
						+ lp.params));
			}
			int lv = ((int) v[0]);
			rc = controller.evaluate(lp.params.substring(level + 1), v);
			if (!rc) {
				return (command.reportError(controller, "Bad 'for' loop for parameter:"
						+ lp.params));
			}
			int hv = ((int) v[0]);
			// A high bound of 0 makes the loop a single value, lv.
			if (hv == 0)
				hv = lv;
			// For example, "1>3" with the counter at 3 gives rv 4, which is above 3, so 1 ends the
			// loop.
			if (rv < lv || rv > hv) {
				return 1;
			} else {
				controller.variables[idx] = rv;
				return 0;
			}
		}

		// The list form accepts the counter when it lies inside a range and jumps over the gap to
		// the next range's start. For example, with ranges 1..3 and 7..9, the counter goes from 3
		// to 4, lies in the gap and becomes 7; the next range accepts 7 and stores it.
		NumRange[] r = new NumRange[20];
		for (int x = 0; x < 20; x++)
			r[x] = new NumRange();
		int nv = controller.parseVarList(lp.params, r, 20);
		if (nv == -1)
			return (-1);
		// lv always holds the start of the range being tested; it moves to the next range's start
		// at the end of each pass.
		int lv = r[0].start;
		for (int i = 0; i < nv; i++) {
			int hv = r[i].end;
			if (hv == 0)
				hv = lv;
			// A counter inside the current range is stored and the body runs again.
			if (rv >= lv && rv <= hv) {
				controller.variables[idx] = rv;
				return 0;
			}
			// skip the gap up to the start of the next range
			lv = r[i + 1].start;
			if (rv > hv && rv < lv) {
				rv = lv;
			}
		}
		// The counter has passed the last range, so the loop ends.
		return 1;
	}

	/**
	 * Always -1.
	 */
	static int returnError() {
		return -1;
	}

	/**
	 * Finds the nearest enclosing 'for' that is shallower than this command, as continueLoop does,
	 * and caches that step's branchChar unchanged as its own jump target. It returns 0 when the
	 * target is found or was already cached.
	 */
	static int breakLoop(CtrlWindow controller, Command command) {
		if (command.branchChar == 0) {
			int level = command.lineNo - 1;
			Command lp = null;
			while (level >= 0) {
				lp = controller.description.stepAt(level);
				if ((lp != null && lp.methodName != null && lp.depth < command.depth)
						&& lp.methodName.equals("for")) {
					if (command.params != null)
						command.params = command.params.trim();
					if (lp.targetVar != null)
						lp.targetVar = lp.targetVar.trim();
					if (command.params == null || command.params.equals(lp.targetVar)) {
						// Without params any enclosing 'for' matches; with params only the one
						// whose trimmed target variable name is equal.
						command.branchChar = lp.branchChar;
						return 0;
					}
				}
				level--;
			}
			return (command.reportError(controller, "did not find 'for' loop for break"));
		} else {
			return 0;
		}
	}

	/**
	 * Builds text from an item list. The text before the first '@' in params is followed by each
	 * item's describeRange text, and the last character is dropped. The result overwrites
	 * command.params, and oneValue[0] receives the part from the '@' position onward. It returns
	 * 1, -1 when there is no '@' or the parse fails, and 0 for a reversed range.
	 */
	public static int buildItemText(CtrlWindow controller, Command command, String[] oneValue) {

		String[] parts = new String[5];

		NumRange[] r = new NumRange[30];
		for (int x = 0; x < 30; x++)
			r[x] = new NumRange();
		// k selects the field that holds the item list: 1 for the space-split form, where it is
		// the second field, and 0 when targetVar is set.
		int k = 1;
		if (command.params == null) {
			return (command.reportError(controller, "no params"));
		}
		String in = command.params;
		// idx is both the length of the kept prefix and the cut point used for oneValue below.
		int idx = in.indexOf('@');
		if (idx == -1)
			return -1;

		// The prefix before '@' starts the output.
		String out = in.substring(0, idx);

		Describer ctrl = controller.description;
		// In the assignment form, whichever of targetVar and params starts with '@' becomes field
		// 0.
		if (command.targetVar != null) {

			if (command.targetVar.charAt(0) == '@') {
				parts[0] = command.targetVar;
				parts[1] = command.params;
			} else if (command.targetVar.charAt(0) == '^' && command.params.charAt(0) == '@') {
				parts[0] = command.params;
				parts[1] = command.targetVar;
			} else {
				return (command.reportError(controller, "syntax error"));
			}
			// In the assignment form the item list is field 0.
			k = 0;
		} else {
			String delimiter = " ";
			parts = AddressUtils.splitFields(delimiter.charAt(0), command.params, 5);
			if (parts.length < 2) {
				return (command.reportError(controller, "syntax error"));
			}
		}

		String sv = parts[k];

		char c = parts[k].charAt(0);

		// For a '[' list only the text before ']' is kept, and substring(1) then drops the '['.
		if (c == '[') {
			int p = parts[k].indexOf(']');
			if (p != -1) {
				sv = sv.substring(0, p);
			}
		}
		// The tag character is passed to parseVarList separately after being cut from the list
		// text.
		int limit = controller.parseVarList(sv.substring(1), r, 30, c);

		if (limit < 0)
			return (-1);

		// Up to 30 ranges are walked in order.
		for (int i = 0; i < limit; i++) {
			int lv;
			int hv;
			// A '[' list makes a single pass with index 0 for each range.
			if (c == '[') {
				lv = hv = 0;
			} else {
				lv = r[i].start;
				hv = r[i].end;

				if (hv == 0)
					hv = lv;
				if (lv > hv)
					return 0;
			}
			for (int j = lv; j <= hv; j++) {
				MibItem item = null;
				// '@' items are fetched by number from the description, and an undefined number
				// ends the command with an error.
				if (c == '@') {
					item = ctrl.entryAt(j, controller);
					if (item == null) {
						return (command.reportError(controller, "item " + j + " is undefined"));
					}
				}
				// Items that describe to null add nothing to the text.
				String piece = item.describeRange();
				if (piece != null)
					out += piece;
			}

		}

		// drop the trailing separator
		command.params = out.substring(0, out.length() - 1);

		// command.params now holds the built text, so anything that reads the params later sees
		// it. Cutting at idx removes the prefix; for example, prefix "ab " (idx 3) and built text
		// "ab x;y" give oneValue[0] = "x;y".
		oneValue[0] = command.params.substring(idx);
		return 1;
	}

/**
 * Script command implementations: sending clicks, alarm and debug messages,
 * string splitting and conversions between items and variables.
 */
    // ========================================================
    // sendClick - send a click event to another context
    // ========================================================

    /**
     * Send a click event to a control.
     *
     * Syntax: sendClick(controlId [target[,"param"]] [NOW | LOCALONLY]);
     *
     * Without a target the click goes to the current window.
     * If the target is "PARENT", the parent window receives the click.
     * If the target is "BROTHERS", all other windows referencing the same
     * parent receive the click. Otherwise every window whose description
     * name matches the target receives it.
     *
     * "NOW" causes immediate execution on the target.
     * "LOCALONLY" restricts to windows with the same link and stops at the first match.
     * "SAMEDEVONLY" anywhere in the parameters restricts to the same device.
     *
     * Returns 1, or 0 when the last window examined is empty.
     */
    static int sendClick(CtrlWindow ctx, Command cmd) {
        // sb receives the target description name once it is quoted out of the click list.
        StringBuffer sb = new StringBuffer(1);
        long[] val = new long[1];

        if (cmd.params == null)
            return cmd.reportError(ctx, "error sendClick");

        String[] argv = AddressUtils.splitFields(' ', cmd.params, 4);
        int argc = argv.length;

        // The control id in the first field is required.
        if (argc <= 0)
            return cmd.reportError(ctx, "sendClick: Not enough parameters");

        // Parse control ID
        if (!ctx.parseNumber(argv[0], val))
            return cmd.reportError(ctx, "sendClick: error in controlid");
        int controlId = (int) val[0];

        // The second field, when present, names the target and can carry a click parameter after a
        // comma.
        if (argc > 1) {
            // Parse click list: target[,"param"]
            String[] clickList = AddressUtils.splitFields(',', argv[1], 2);

            // The click parameter is quoted into sbClickList and stored in each target's
            // noParentName before the click is delivered.
            StringBuffer sbClickList = new StringBuffer("");
            if (clickList.length >= 2) {
                if (!ctx.quoteInto(clickList[1], sbClickList))
                    return cmd.reportError(ctx, "sendClick: error in click parameter");
            }

            // Special "PARENT" target: send click to our parent context
            if (clickList[0].equals("PARENT") && ctx.parent != null) {
                // PARENT ignores NOW, LOCALONLY and SAMEDEVONLY. Without a parent window, "PARENT"
                // falls through to the name matching below.
                if (clickList.length >= 2)
                    ctx.parent.noParentName = sbClickList.toString();
                ctx.parent.view.sendCommand(controlId, 1);
                return 1;
            }

            // "BROTHERS" target: send click to all siblings with same parent
            if (clickList[0].equals("BROTHERS") && ctx.parent != null) {
                // All managed slots up to lastIndex inclusive are visited; the aux window and the
                // sender itself are skipped.
                for (int i = 0; i <= MainMvConf.manager.lastIndex(); i++) {
                    CtrlWindow brother = (CtrlWindow) MainMvConf.manager.elementAt(i);
                    if (brother != null && brother != MainMvConf.auxWindow
                            && brother != ctx && brother.parent == ctx.parent) {
                        if (clickList.length >= 2)
                            brother.noParentName = sbClickList.toString();
                        brother.view.sendCommand(controlId, 1);
                    }
                }
                return 1;
            }

            // Extract the target window name
            if (!ctx.quoteInto(clickList[0], sb))
                return cmd.reportError(ctx, "sendClick: error in descriptor name");

            // SAMEDEVONLY is searched for in the whole params string, so its position among the
            // fields does not matter.
            boolean sameDevOnly = false;
            if (cmd.params.indexOf("SAMEDEVONLY") != -1)
                sameDevOnly = true;

            // Execute the click
            boolean immediate = false;
            boolean includeLocalOnly = false;
            // Only the third field is examined, so NOW and LOCALONLY cannot both be set.
            if (argc > 2) {
                if (argv[2].equals("NOW"))
                    immediate = true;
                if (argv[2].equals("LOCALONLY"))
                    includeLocalOnly = true;
            }

            // Iterate all managed windows plus the device's own description
            CtrlWindow target = null;
            CtrlWindow parentCtx = null;
            // The extra pass after the last managed slot visits the device's own window, unless it
            // has already been clicked or there is no device or window.
            for (int i = 0; i <= MainMvConf.manager.lastIndex() + 1; i++) {
                if (i <= MainMvConf.manager.lastIndex()) {
                    target = (CtrlWindow) MainMvConf.manager.elementAt(i);
                } else {
                    if (parentCtx != null || ctx.context == null
                            || ctx.context.window == null)
                        break;
                    target = ctx.context.window;
                }

                if (target == MainMvConf.auxWindow || target == null
                        || target.description == null)
                    continue;

                // Match by description name (case-insensitive)
                if (!sb.toString().equalsIgnoreCase(target.description.getName()))
                    continue;

                // LOCALONLY: must have the same link
                if (includeLocalOnly) {
                    // LOCALONLY compares the linked references, so two windows that are both
                    // unlinked also match.
                    if (target.linked != ctx.linked)
                        continue;
                }

                // SAMEDEVONLY: must be the same device
                if (sameDevOnly && ctx.context != null
                        && target.context != ctx.context)
                    continue;

                // Deliver the click
                if (clickList.length >= 2)
                    target.noParentName = sbClickList.toString();
                // NOW delivers through dispatchEvent on the target; otherwise the click goes
                // through view.sendCommand, as in the other branches.
                if (immediate) {
                    target.dispatchEvent(controlId, 1, 0);
                } else {
                    target.view.sendCommand(controlId, 1);
                }

                // The device's own description has been clicked; don't visit it again
                if (ctx.context != null && ctx.context.window == target)
                    parentCtx = target;

                if (includeLocalOnly)
                    break; // only first match
            }

            // target is the last window examined, not the last one clicked, so a search that finds
            // no match still returns 1 when that window exists.
            if (target == null)
                return 0;
            return 1;
        } else {
            // No click list specified -- just click on the given control
            ctx.view.sendCommand(controlId, 1);
        }
        return 1;
    }

    // ========================================================
    // alarmMessage - send an alarm message to the log
    // ========================================================

    /**
     * Send a message to the alarm log.
     *
     * Syntax: alarmMsg(severity ["Message String"]);
     *
     * Severity must be in the range 0-11.
     */
    static int alarmMessage(CtrlWindow ctx, Command cmd) {
        long[] val = new long[1];

        if (cmd.params == null)
            return cmd.reportError(ctx, "alarmMsg: no parameters");

        String[] argv = AddressUtils.splitFields(' ', cmd.params, 2);

        // A message given as the second field must start with a double quote.
        if (argv.length <= 0 || (argv.length >= 2 && argv[1].charAt(0) != '"'))
            return cmd.reportError(ctx, "should be : alarmMsg(severity [\"message\"])");

        if (!ctx.parseNumber(argv[0], val))
            return cmd.reportError(ctx, "alarmMsg error in severity");
        int severity = (int) val[0];

        if (severity > 11 || severity < 0)
            return cmd.reportError(ctx, "severity level is to big (max=11)");

        String trapText = null;
        if (argv.length >= 2) {
            StringBuffer sb = new StringBuffer("");
            // A message that cannot be quoted ends the command with 0 and raises no alarm.
            if (!ctx.quoteInto(argv[1], sb))
                return 0;
            trapText = sb.toString();
        }

        Device2 device = ctx.context;
        String deviceName;
        // Without a device the alarm is raised with a null name and a null device.
        if (device == null) {
            deviceName = null;
        } else {
            deviceName = device.baseName;
            int modelId = device.model.config.typeId;
        }
        // The severity is passed twice, once for each severity argument of raiseAlarm.
        AlarmManager.raiseAlarm(deviceName, trapText, severity, severity, false,
                device, null, 0, null, null);
        return 1;
    }

    // ========================================================
    // findMarkedIndex2 - check if an index item is marked
    // ========================================================

    /**
     * Find the line of a list whose index matches a value.
     *
     * Syntax: reg1 = findMarkedIndex(/controlId reg2);
     *
     * reg1 will contain the line number where the index was found;
     * if not found, 0 is returned and reg1 is left unchanged.
     */
    static int findMarkedIndex2(CtrlWindow ctx, Command cmd) {
        boolean found = false;
        long[] val = new long[1];
        long[] val2 = new long[1];

        // The params must start with '/' and the target must be a '$' register.
        if (cmd.params == null || cmd.params.charAt(0) != '/'
                || cmd.targetVar == null || cmd.targetVar.charAt(0) != '$')
            return cmd.reportError(ctx, "should be : reg1=findMarkedIndex(/control reg2)");

        String[] argv = AddressUtils.splitFields(' ', cmd.params, 2);
        if (argv == null || argv.length < 2)
            return cmd.reportError(ctx, "should be : reg1=findMarkedIndex(/control reg2)");

        // The control id follows the '/', and the second field is the index to look for.
        if (!ctx.parseNumber(argv[0].substring(1), val))
            return -1;
        if (!ctx.parseNumber(argv[1], val2))
            return -1;

        int controlId = (int) val[0];
        int targetIndex = (int) val2[0];
        // Lines are scanned from 0 up to the control's line count.
        int listSize = ctx.view.getLineCount(controlId);

        StringBuffer text = new StringBuffer("");

        // Scan the list: find the line whose last tab-separated field
        // holds the given index
        int i;
        for (i = 0; i < listSize; i++) {
            ctx.view.getLine(controlId, i, text);
            int len = text.length();
            int indexPtr;
            // The scan walks back from the end of the line to just after the last tab; a line
            // without tabs is parsed from position 0. For example, "eth0\tup\t17" is parsed from
            // "17".
            for (indexPtr = len; indexPtr > 0 && text.charAt(indexPtr - 1) != '\t'; indexPtr--)
                continue;
            int itemIndex = (int) AddressUtils.parseNumberAt(text.toString(),
                    (int[]) null, indexPtr);
            if (itemIndex == targetIndex) {
                found = true;
                break;
            }
        }

        if (found) {
            // The register receives the 0-based line of the first match.
            ctx.variables[cmd.resultIndex] = i;
            return 1;
        } else {
            return 0;
        }
    }

    // ========================================================
    // debugMessage - log debug output
    // ========================================================

    /**
     * Send a debug message to the application log.
     *
     * Syntax: debugMsg(string | var | item | reg | system_constant);
     *
     * Parameter prefixes:
     *   "string" -- prints the string
     *   $n       -- prints the register value
     *   %n       -- prints the global string value
     *   &amp;n       -- prints the global number value
     *   @n       -- prints the formatted value of the item
     *   ^...     -- prints the resolved reference
     *
     * @return 1 on success, -1 on error, 0 if the string cannot be resolved
     */
    static int debugMessage(CtrlWindow ctx, Command cmd) {
        int varIndex = 0;
        TypedValue data = new TypedValue();

        if (cmd.params == null)
            return cmd.reportError(ctx,
                    "should be : debugMsg(string | var | item | reg | system_constant)");

        // The trace buffer is cleared each time; the message is built in it and then written with
        // writeLog.
        cmd.trace.setLength(0);

        // When bit 0x08 of simFlags is clear, logCommand adds the command to the trace first, and
        // a 0 from it aborts with -1.
        if ((MainMvConf.simFlags & 0x08) == 0) {
            if (cmd.logCommand(ctx) == 0)
                return -1;
            int pos = cmd.trace.length();
        }

        // For non-string params: parse the index after the prefix char
        if (cmd.params.charAt(0) != '"')
            varIndex = (int) AddressUtils.parseNumberAt(cmd.params,
                    (int[]) null, 1);

        StringBuffer sb = new StringBuffer("");
        StringBuffer sb2 = new StringBuffer("");

        switch (cmd.params.charAt(0)) {
            case '^':
                // Debug: print the resolved reference
                if (ScriptFunctions.describeUninitVar(ctx, sb, cmd.params, sb2) != 0) {
                    cmd.trace.append(sb.toString());
                } else {
                    return -1;
                }
                break;

            case '"':
                // Debug: print string
                if (!ctx.quoteInto(cmd.params, sb))
                    return 0;
                cmd.trace.append(sb.toString());
                break;

            case '$':
                // Debug: print register value
                cmd.trace.append(" " + ctx.formatVarName(varIndex, '$') + " = "
                        + ctx.variables[varIndex] + " ");
                break;

            case '%':
                // Debug: print string value of global
                ScriptCommands3.getGlobalString(ctx, varIndex, sb, 0);
                cmd.trace.append(" " + ctx.formatVarName(varIndex, '%') + " = "
                        + sb.toString() + " ");
                break;

            case '@':
                // Debug: print formatted (menu) value of item
                MibItem entry = ctx.description.entryAt(varIndex, ctx);
                if (entry == null)
                    return -1;
                // sb receives the item text that is printed, and a 0 from parseValue aborts with
                // -1.
                if (entry.parseValue(ctx, data, false, (String) null, sb) == 0)
                    return -1;
                cmd.trace.append(" " + ctx.formatVarName(varIndex, '@') + " = "
                        + sb.toString() + " ");
                break;

            case '&':
                // Debug: print integer value of global
                int val = (int) ScriptCommands3.getGlobalNumber(ctx, varIndex, 0);
                cmd.trace.append(" " + ctx.formatVarName(varIndex, '&') + " = "
                        + val + " ");
                break;

            default:
                return cmd.reportError(ctx, "invalid params");
        }

        // Only the switch branches that append text reach this write.
        SnmpUtil.writeLog(cmd.trace.toString());
        return 1;
    }

    // ========================================================
    // parse2words2 - split string into variable array
    // ========================================================

    /**
     * Split a string into a variable array.
     *
     * Syntax: var = parse2words(string [delimiter] [$reg]);
     *
     * Splits the string using the given delimiter character ('-' means
     * space; \t, \n, \r, \\ and \- are accepted as escapes).
     * If $reg is specified, it receives the number of resulting parts.
     */
    static int parse2words2(CtrlWindow ctx, Command cmd) {
        char delimiter = ' ';

        if (cmd.params == null || cmd.targetVar == null
                || cmd.targetVar.charAt(0) != '^')
            return cmd.reportError(ctx,
                    "should be : var=parse2words(string [delimeter] [reg])");

        // Fields are the string, an optional delimiter and an optional count register.
        String[] argv = AddressUtils.splitFields(' ', cmd.params, 3);
        int argc = argv.length;

        // Parse delimiter character
        if (argc < 2) {
            delimiter = ' ';
        } else {
            // A leading quote is skipped. '\' introduces an escape (t, n, r, \ or -), and a bare
            // '-' means space. For example, "'\t'" reads '\'', skips it, reads '\\' and then 't',
            // which gives a tab.
            int pos = 0;
            delimiter = argv[1].charAt(pos++);
            if (delimiter == '\'')
                delimiter = argv[1].charAt(pos++);
            argv[1] = argv[1].substring(pos);
            if (delimiter == '\\') {
                delimiter = argv[1].charAt(0);
                if (delimiter == 't')
                    delimiter = '\t';
                else if (delimiter == 'n')
                    delimiter = '\n';
                else if (delimiter == 'r')
                    delimiter = '\r';
                else if (delimiter == '\\')
                    delimiter = '\\';
                else if (delimiter != '-')
                    return cmd.reportError(ctx, "invalid delimiter");
            } else if (delimiter == '-') {
                delimiter = ' ';
            }
        }

        // Resolve the string
        StringBuffer sb = new StringBuffer("");
        // A string that cannot be quoted is reported together with its raw text.
        if (!ctx.quoteInto(argv[0], sb))
            return cmd.reportError(ctx,
                    new StringBuilder("invalid string:").append(argv[0]).toString());

        // Register that receives the result count, if provided
        int resultIndex = 0;
        // The count register is used only when the third field starts with '$'.
        if (argc > 2 && argv[2].charAt(0) == '$')
            resultIndex = (int) AddressUtils.parseNumberAt(argv[2],
                    (int[]) null, 1);

        // The target table is fetched with true as getVarTable's second argument, and a null
        // result is reported.
        VariableTable varList = ctx.getVarTable(cmd.targetVar, true);
        if (varList == null)
            return cmd.reportError(ctx,
                    new StringBuilder("invalid into var:").append(cmd.targetVar).toString());

        // Split the string
        String[] fields = AddressUtils.splitFields(delimiter, sb.toString(), 255);

        // Truncate at first null char
        int count = fields.length;
        // Each field is cut at its first NUL character, if it has one.
        for (int i = 0; i < count; i++) {
            int nullPos = fields[i].indexOf(0);
            if (nullPos != -1)
                fields[i] = fields[i].substring(0, nullPos);
        }

        // Store word count in the result register
        if (resultIndex != 0)
            ctx.variables[resultIndex] = count;
        // With no fields the count is still stored, and the command ends with 0.
        if (count == 0)
            return 0;

        // Create output variables with parsed values
        for (int i = 0; i < count; i++) {
            // Each field becomes a string variable (type 4) with status 1, at the same position in
            // the target table.
            Variable elem = varList.createVariableAt(i);
            elem.status = 1;
            elem.data.setString(fields[i], (short) 4);
        }

        // A single field is stored but reported with 0; two or more give 1. For example, "a b"
        // returns 1 and "a" returns 0.
        if (count < 2)
            return 0;
        return 1;
    }

    // ========================================================
    // getNVars2 - get number of elements in a var array
    // ========================================================

    /**
     * Get the number of elements in a var array.
     *
     * Syntax: reg=getNVars(^var);
     */
    static int getNVars2(CtrlWindow ctx, Command cmd) {
        int count;

        // The target must be a '$' register and the params a '^' variable.
        if (cmd.params == null || cmd.targetVar == null
                || cmd.targetVar.charAt(0) != '$'
                || cmd.params.charAt(0) != '^')
            return cmd.reportError(ctx, "should be : reg=getNVars(var)");

        int resultIndex = cmd.resultIndex;

        VariableTable varList = ctx.getVarTable(cmd.params, false);
        // A variable name that does not resolve to a table counts as 0 elements rather than an
        // error.
        if (varList == null)
            count = 0;
        else
            count = varList.size();

        ctx.variables[resultIndex] = count;
        return 1;
    }

    // ========================================================
    // getStrLength2 - get the length of a string
    // ========================================================

    /**
     * Get the length of a string.
     *
     * Syntax: reg=getStrLength("String") or reg=getStrLength(^var);
     */
    static int getStrLength2(CtrlWindow ctx, Command cmd) {
        int length = 0;

        if (cmd.params == null || cmd.targetVar == null
                || cmd.targetVar.charAt(0) != '$')
            return cmd.reportError(ctx,
                    "should be : reg=getStrLength(string | var)");

        int resultIndex = cmd.resultIndex;
        StringBuffer sb = new StringBuffer("");

        // A quoted string is measured after quoteInto resolves it; a '^' variable uses its data
        // length, and 0 when it does not resolve.
        if (cmd.params.charAt(0) == '"') {
            if (!ctx.quoteInto(cmd.params, sb))
                return 0;
            length = sb.toString().length();
        } else if (cmd.params.charAt(0) == '^') {
            Variable elem = ctx.resolveValue(cmd.params, false, (int[]) null);
            if (elem == null) {
                length = 0;
            } else {
                length = elem.data.getLength();
            }
        } else {
            return cmd.reportError(ctx,
                    "should be : reg=getStrLength(string | var)");
        }

        ctx.variables[resultIndex] = length;
        return 1;
    }

    // ========================================================
    // getMenuNumber2 - get the menu index for a formatted item value
    // ========================================================

    /**
     * Get a menu number from a formatted item value.
     *
     * Syntax: reg=getMenuNumber(@item string);
     *
     * The register is set to -1 if not found.
     */
    static int getMenuNumber2(CtrlWindow ctx, Command cmd) {
        String menuString;

        if (cmd.params == null || cmd.targetVar == null
                || cmd.targetVar.charAt(0) != '$'
                || cmd.params.charAt(0) != '@')
            return cmd.reportError(ctx,
                    "should be : reg=getMenuNumber(item string)");

        String[] argv = AddressUtils.splitFields(' ', cmd.params, 2);
        if (argv == null || argv.length < 2)
            return cmd.reportError(ctx,
                    "should be : reg=getMenuNumber(item string)");

        StringBuffer sb = new StringBuffer("");
        if (!ctx.quoteInto(argv[1], sb))
            return cmd.reportError(ctx,
                    "should be : reg=getMenuNumber(item string)");

        MibItem entry = ctx.findVarRef(argv[0]);
        if (entry == null)
            return cmd.reportError(ctx,
                    "should be : reg=getMenuNumber(item string)");

        int resultIndex = cmd.resultIndex;

        // The entry's own format string is preferred; otherwise the menu is looked up for this
        // window.
        menuString = entry.format;
        if (menuString == null)
            menuString = entry.lookupMenu(ctx);
        if (menuString == null)
            return cmd.reportError(ctx, "item does not have a menu");

        // matchTemplate is given the entry offset. Any result below that offset means no match, so
        // the register gets -1 and the command returns 0.
        int menuIndex = AddressUtils.matchTemplate(sb.toString(), menuString, entry.offset);

        if (menuIndex >= entry.offset) {
            ctx.variables[resultIndex] = menuIndex;
        } else {
            ctx.variables[resultIndex] = -1L;
            return 0;
        }

        return 1;
    }

    // ========================================================
    // getText3 - get text from a control by ID
    // ========================================================

    /**
     * Get text from a control specified by ID.
     *
     * Syntax: ^var = getText(/controlId);
     */
    static int getText3(CtrlWindow ctx, Command cmd) {
        long[] val = new long[1];

        // The target must be a '^' variable and the params a '/' control id.
        if (cmd.targetVar == null || cmd.targetVar.charAt(0) != '^'
                || cmd.params.charAt(0) != '/')
            return cmd.reportError(ctx, "should be : var=getText(/id)");
        if (!ctx.parseNumber(cmd.params.substring(1), val))
            return cmd.reportError(ctx, "should be : var=getText(/id)");

        // true is passed as resolveValue's second argument, and a null result is reported.
        Variable elem = ctx.resolveValue(cmd.targetVar, true, (int[]) null);
        if (elem == null)
            return cmd.reportError(ctx, "should be : var=getText(/id)");

        int id = (int) val[0];
        // The control's text is read straight into the variable's buffer; the type is then set to
        // 4 and the length to that buffer's length.
        ctx.view.readField(id, elem.data.getStringBuffer());
        elem.data.setType((short) 4);
        elem.data.setLength2(elem.data.getStringBuffer().length());

        return 1;
    }

    // ========================================================
    // var2str2 - convert variable(s) to formatted string
    // ========================================================

    /**
     * Convert variable(s) to a formatted string variable.
     *
     * Syntax: ^var=var2str(@item ^var ['sep'])
     *
     * Returns the conversion result; on -1 the problem is logged.
     */
    static int var2str2(CtrlWindow ctx, Command cmd) {
        // On -1 a marker line goes to the debug output, and the status text is set to "0" only for
        // a managed or held window.
        int result = convertVar(ctx, cmd, true);
        if (result == -1) {
            MainMvConf.debugLine("****** var2str problem ***************");
            if (MainMvConf.manager.isManaged(ctx) || MainMvConf.holder.isHeld(ctx))
                ctx.setStatusText("0");
        }
        return result;
    }

    // ========================================================
    // str2var2 - convert string to variable(s)
    // ========================================================

    /**
     * Convert a formatted string to variable(s).
     *
     * Syntax: ^var=str2var(@item ^var | "string" ['sep'])
     *
     * Returns the conversion result; on -1 the problem is logged.
     */
    static int str2var2(CtrlWindow ctx, Command cmd) {
        // Same handling as var2str2 with the conversion reversed; other results are returned
        // unchanged.
        int result = convertVar(ctx, cmd, false);
        if (result == -1) {
            MainMvConf.debugLine("****** str2var problem ***************");
            if (MainMvConf.manager.isManaged(ctx) || MainMvConf.holder.isHeld(ctx))
                ctx.setStatusText("0");
        }
        return result;
    }

    // ========================================================
    // convertVar - shared implementation for var2str2 / str2var2
    // ========================================================

    /**
     * Core implementation for value-to-string and string-to-value
     * conversions.
     *
     * @param varToStr true for value-to-formatted-string,
     *                 false for formatted-string-to-value
     * @return 1 on success, 0 or -1 on failure
     */
    static int convertVar(CtrlWindow ctx, Command cmd, boolean varToStr) {
        // Space is the delimiter unless a separator argument sets another.
        char delimiter = ' ';
        Variable sv = null;
        StringBuffer sb = new StringBuffer("");
        MibItem entry = null;
        int numRanges = 0;
        NumRange[] ranges = new NumRange[30];
        for (int i = 0; i < 30; i++) {
            ranges[i] = new NumRange();
        }
        String separatorStr = null;
        int dataIndex = 0;
        int result = 1;
        String text = null;
        boolean noAsterisk = false;
        int tableIndex = 0;

        // Validate parameters
        String[] argv = null;
        if (cmd.params != null)
            argv = AddressUtils.splitFields(' ', cmd.params, 3);
        // Needs an '@' item list, a '^' or quoted source and a '^' target; each direction reports
        // its own usage text.
        if (argv == null || argv.length < 2 || cmd.targetVar == null
                || cmd.targetVar.charAt(0) != '^'
                || argv[0].charAt(0) != '@'
                || (argv[1].charAt(0) != '^' && argv[1].charAt(0) != '"')) {
            if (varToStr)
                return cmd.reportError(ctx, "should be : var=var2str(item var | string ['sep'])");
            return cmd.reportError(ctx, "should be : var=str2var(item var | string ['sep'])");
        }

        int argvLen = argv.length;
        if (argvLen > 2)
            separatorStr = argv[2];

        // Parse the data source: either a var (^xxx) or a string ("...")
        if (argv[1].charAt(0) == '^') {
            // The source variable is resolved first, and lastDescIndex is read right after it,
            // because resolving the target below changes that value.
            sv = ctx.resolveValue(argv[1], false, (int[]) null);
            if (sv == null)
                return -1;
            text = sv.data.getStringBuffer().toString();
            // tableIndex is the table that var2str reads the values from.
            tableIndex = ctx.lastDescIndex;
        } else if (varToStr) {
            return cmd.reportError(ctx, "parameter must be var[s]");
        } else {
            StringBuffer sb2 = new StringBuffer("");
            ctx.quoteInto(argv[1], sb2);
            text = sb2.toString();
        }

        // true is passed as resolveValue's second argument for the target, unlike the false used
        // for the source.
        Variable dest = ctx.resolveValue(cmd.targetVar, true, (int[]) null);
        if (dest == null)
            return -1;
        // tableIndex2 is the target's table, which str2var fills with parsed words.
        int tableIndex2 = ctx.lastDescIndex;

        // An item list ('>' or ',') without separator takes the multi-item path
        if (argvLen == 2 && !varToStr
                && (argv[0].indexOf('>') != -1 || argv[0].indexOf(',') != -1))
            noAsterisk = true;

        // Single-item mode
        if (!noAsterisk && argvLen == 2) {
            // Single-item mode formats the source into the target string, or parses the text into
            // the target value.
            entry = ctx.findVarRef(argv[0]);
            if (entry == null)
                return -1;

            if (varToStr) {
                if (entry.formatValue(null, sv.data, sb) != 0)
                    dest.data.setString(sb.toString(), (short) 4);
                else
                    return -1;
            } else {
                if (entry.parseValue(ctx, dest.data, false, text, null) == 0) {
                    return cmd.reportError(ctx,
                            "error in item " + entry.getName() + "\nstring = " + text);
                }
            }
        } else {
            // Multi-item mode: parse delimiter
            if (!noAsterisk && separatorStr.charAt(0) != '-') {
                // The separator can be a plain character, a quoted character, or a quoted "\t" for
                // a tab; an empty one gives '\0', which adds no delimiter when formatting. For
                // example, "';'" gives ';'. '-' and the no-separator list form keep space.
                delimiter = '\0';
                if (0 < separatorStr.length())
                    delimiter = separatorStr.charAt(0);
                if (0 < separatorStr.length()
                        && separatorStr.charAt(0) == '\'') {
                    delimiter = '\0';
                    if (2 < separatorStr.length()
                            && separatorStr.charAt(1) == '\\'
                            && separatorStr.charAt(2) == 't')
                        delimiter = '\t';
                    else if (1 < separatorStr.length())
                        delimiter = separatorStr.charAt(1);
                }
            }
            if (varToStr) {
                dataIndex = 0;
            }

            // The target's table receives one new variable per word in str2var mode.
            VariableTable varList = ctx.variableTable.getPage(tableIndex2);
            // The text is split at the delimiter into words that are matched in order to the
            // items.
            String[] splitted = AddressUtils.splitFields(delimiter, text, 50);
            int wordCount = splitted.length;

            Describer description = ctx.description;

            // Parse parameters for the main conversion loop
            if (cmd.params == null)
                return cmd.reportError(ctx, "no params");

            // The item list is taken again from the command, from the assignment form when
            // methodName is empty, or else from the space-split params.
            if (cmd.targetVar != null && cmd.methodName.equals("")) {
                if (cmd.targetVar.charAt(0) == '@') {
                    argv[0] = cmd.targetVar;
                    argv[1] = cmd.params;
                } else if (cmd.targetVar.charAt(0) == '^'
                        && cmd.params.charAt(0) == '@') {
                    argv[0] = cmd.params;
                    argv[1] = cmd.targetVar;
                } else {
                    return cmd.reportError(ctx, "syntax error");
                }
            } else {
                argv = AddressUtils.splitFields(' ', cmd.params, 5);
                if (argv.length <= 0)
                    return cmd.reportError(ctx, "syntax error");
            }

            // As in buildItemText, a '[' list is cut at ']' and its tag is passed to parseVarList
            // separately.
            String menuOrLabel = argv[0];
            char tag = argv[0].charAt(0);
            if (tag == '[') {
                int closeIdx = argv[0].indexOf(']');
                if (closeIdx != -1) {
                    menuOrLabel = menuOrLabel.substring(0, closeIdx);
                }
            }
            numRanges = ctx.parseVarList(menuOrLabel.substring(1), ranges, 30, tag);
            if (numRanges < 0)
                return -1;

            int wordIndex = 0;

            // Outer loop: iterate over ranges
            int i = 0;
            // Each range is walked in order, and a reversed range ends the command with 0.
            for (i = 0; i < numRanges; i++) {
                int rangeFrom, rangeTo;
                if (tag == '[') {
                    rangeFrom = rangeTo = 0;
                } else {
                    rangeFrom = ranges[i].start;
                    rangeTo = ranges[i].end;
                    if (rangeTo == 0)
                        rangeTo = rangeFrom;
                    if (rangeFrom > rangeTo)
                        return 0;
                }

                // Inner loop: iterate within range
                int j = rangeFrom;
                // wordIndex counts across all ranges, one per item; for example, items 2, 3 and 7
                // map to words and variables 0, 1 and 2.
                for (; j <= rangeTo; j++, wordIndex++) {
                    // Get the item for current index
                    if (tag == '@') {
                        entry = description.entryAt(j, ctx);
                        if (entry == null)
                            return cmd.reportError(ctx,
                                    "item " + j + " is undefined");
                    }

                    if (varToStr) {
                        // var2str reads the value at wordIndex from the source table; running out
                        // of variables is reported.
                        Variable varValue = ctx.resolveValue(tableIndex, wordIndex, false);
                        if (varValue == null)
                            return cmd.reportError(ctx, "more items than vars");

                        // sb <- formatted entry value
                        sb.setLength(0);
                        if (entry.formatValue(null, varValue.data, sb) == 0)
                            return -1;

                        // The buffer is truncated to dataIndex, a delimiter is added before every
                        // item but the first, and the formatted text follows. For example, "10"
                        // and "20" with ';' give "10;20" and dataIndex 5.
                        StringBuffer buf = dest.data.getStringBuffer();
                        buf.setLength(dataIndex);
                        if (wordIndex != 0 && delimiter != '\0') {
                            buf.append(delimiter);
                            dataIndex++;
                        }

                        for (int k = 0; k < sb.length(); k++) {
                            // Characters are appended at dataIndex to the destination
                            // buffer.
                            buf.append(sb.charAt(k));
                        }
                        dataIndex += sb.length();
                    } else {
                        // Stop this range when the words run out
                        if (wordIndex >= wordCount) {
                            // Running out of words reports an error and stops this range; later
                            // ranges still run, and the stored error status is returned at the
                            // end.
                            result = cmd.reportError(ctx, "more items than words");
                            break;
                        }

                        // A new variable is created at wordIndex, and the word is parsed into it
                        // without a window context.
                        Variable value = varList.createVariableAt(wordIndex);
                        if (entry.parseValue(null, value.data, true, splitted[wordIndex], null) == 0) {
                            result = cmd.reportError(ctx,
                                    "error in item " + entry.getName() + "\nstring = " + splitted[wordIndex]);
                            break;
                        }
                    }
                }
            }
        }

        // For varToStr mode: set the result as a string
        if (varToStr) {
            // In var2str mode the target is marked as a string whose length matches its buffer, on
            // both the single-item and the multi-item path.
            dest.data.setType((short) 4);
            dest.data.setLength2(dest.data.getStringBuffer().length());
        }

        return result;
    }
}
