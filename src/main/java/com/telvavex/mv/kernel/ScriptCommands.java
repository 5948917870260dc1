package com.telvavex.mv.kernel;

import java.util.Vector;

import org.apache.log4j.Logger;

import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.mv.kernel.snmp.SnmpAgent;
import com.telvavex.mv.kernel.snmp.TrapSender;
import com.telvavex.mv.logging.UdpListener;

public class ScriptCommands {
	private static final Logger logger = Logger.getLogger(ScriptCommands.class.getName());

	private ScriptCommands() {}

	static int handleSwitch(CtrlWindow window, Command command) {
		String[] arguments = new String[5];
		String[] oneValue = new String[1];

		if (command.params == null) {
			return (command.reportError(window, "method must have a switch"));
		}

		String delimiter = " ";
		String[] parts = AddressUtils.splitFields(delimiter.charAt(0), command.params, 2);
		int argc = parts.length;

		if (argc == 0) {
			return (0);
		}
		for (int i = 0; i < argc; i++)
			arguments[i] = parts[i];

		parts = AddressUtils.splitFields("+".charAt(0), arguments[0], 5);
		int out = parts.length;

		int started = window.state;

		for (int i = 0; i < out; i++) {
			char opt = parts[i].charAt(0);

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
			case 'L':
				// 'L' ends the whole switch with 1 as soon as flags is -1; otherwise it is
				// skipped.
				if (flags == -1) {
					return (1);
				}
				continue;
			case 'M':
			case 'P':
			case 'T':
				continue;
			case 'O':
				// 'O' hands the rest of the line to bindParams only when flags is 0; a missing
				// second argument is passed as null.
				if (flags == 0) {
					if (argc == 1) {
						arguments[1] = null;
					}
					return (ScriptCommands2.bindParams(window, command, arguments[1]));
				}
				continue;
			default:
				return (command.reportError(window, "undefind switch"));
			}
			if (!response) {
				continue;
			}
			// A matching state runs the second argument as a command only when flags is positive;
			// an '@' argument is first expanded by buildItemText and a leading '/' is dropped.
			if (flags > 0 && argc > 1) {
				int rc = 0;
				if (arguments[1].charAt(0) == '@') {
					int rv = buildItemText(window, command, oneValue);
					if (rv != 1) {
						return -1;
					}
					rc = window.invoke(oneValue[0], flags);
				} else {
					String sv = arguments[1];
					if (sv.charAt(0) == '/') {
						sv = sv.substring(1);
					}
					rc = window.invoke(sv, flags);
				}
				if (rc != 0) {
					// With flags 2 a failing call also sets closeMode to -1 before its code is
					// returned.
					if (flags == 2) {
						window.closeMode = -1;
					}
					return (rc);
				}
			}
		}
		return (0);
	}

	static int getAlarmStatus(CtrlWindow window, Command command) {
		ChildSession child = (ChildSession) window;
		Alarm unit = child.alarm;
		if (unit == null)
			return (-1);
		int sub = unit.target.address.index;
		String[] parts = AddressUtils.splitFields(' ', command.params, 2);
		int argc = parts.length;
		// With two fields the second one is the expression; with one field the whole parameter is
		// used.
		int arg = argc > 1 ? 1 : 0;
		int result = window.invoke(parts[arg], sub);
		if (result == -1) {
			return (-1);
		}
		// a leading 'N' negates the result
		if (command.params.charAt(0) == 'N') {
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

	static int executeLoops(CtrlWindow controller, Command command) {
		NumRange[] r = new NumRange[40];
		for (int x = 0; x < 40; x++)
			r[x] = new NumRange();
		String[] parts;
		String[] oneValue = new String[1];
		long[] v = new long[1];
		int stype = 0;

		parts = AddressUtils.splitFields(' ', command.params, 2);

		if (parts.length < 2)
			return (1);

		String sv = parts[1];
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
		if (sv.charAt(0) == '^') {
			valManager = controller.resolveValue(sv, false, op, false);
			if (valManager != null) {
				if (valManager.data.getType() == 4) {
					sv = valManager.data.getString();
				}
			}
		}

		int limit = 0;
		// Up to 40 ranges are read; -1 means the list could not be parsed.
		limit = controller.parseVarList(sv, r, 40);
		if (limit == -1)
			return (-1);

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
			// A variable or expression as the switch gives the selection type as a number instead
			// of a letter.
			stype = (int) v[0];
			break;
		default:
			return (command.reportError(controller, "undefind switch"));
		}

		int npv = 0;
		int[] g = new int[200];
		for (int i = 0; i < limit; i++) {
			int i1 = r[i].low;
			int i2 = r[i].high;
			// A high bound of 0 denotes a single row, so range 5-0 selects only row 5.
			if (i2 == 0)
				i2 = i1;
			for (int j = i1; j <= i2; j++) {
				g[npv++] = j;
				// At most 200 row numbers are collected; extra rows of a range are dropped. The
				// outer loop still continues to later ranges.
				if (npv >= g.length)
					break;
			}
		}
		controller.view.selectRows(npv, g, stype);
		return 1;
	}

	static int replaceCards(CtrlWindow controller, Command command) {
		boolean updated = false;

		int end;
		int start = 1;
		long[] v = new long[1];

		Device2 dev = controller.context;
		String in = command.params;
		if (in == null || in.charAt(0) != '^') {
			return (command.reportError(controller, "should be : replaceCards(^var [startslot#] [endslot#])"));
		}

		String[] parts = AddressUtils.splitFields(' ', in, 3);
		int cnt = parts.length;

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
		end = vtb.size();
		if (cnt > 2) {
			response = controller.evaluate(parts[2], v);
			if (!response) {
				return (command.reportError(controller, "replaceCards: error in endslot#"));
			}
			end = (int) v[0];
		}

		Variable vbl = null;
		// Slots are 1-based in the script and 0-based for the table; empty entries are skipped.
		// Example: start 2, end 4 writes indices 1 to 3.
		for (int i = start - 1; i < end; i++) {
			if ((vbl = vtb.getVariable(i)) == null)
				continue;
			response = dev.setSlotValue(i, (int) vbl.toLong());
			if (response)
				updated = true;
		}

		// Listeners are told only when at least one slot value actually changed.
		if (updated && dev.model.hitCount != null)
			dev.model.hitCount.notifyChanged(dev, vtb, 0, 1, -1);

		return (updated ? 1 : 0);
	}

	static int gotoSlot(CtrlWindow window, Command command) {
		long[] v = new long[1];

		if (ScriptCommands3.checkCommunication(window, false) == 0)
			return -1;
		Device2 device = window.context;
		if (device == null)
			return (-1);
		int cardAddressType = window.description.getMode();
		int slot = 0;
		boolean rs;

		if (cardAddressType == 0) {
			String data = command.params;
			if (data != null) {
				rs = window.evaluate(data, v);
				if (!rs) {
					return (-1);
				}

				int factor = (int) v[0];
				// In mode 0 the slot is the window's flags minus the evaluated offset, and the
				// result variable receives it 1-based.
				slot = window.flags - factor;

				if (command.resultIndex != 0) {
					int index = command.resultIndex;
					window.variables[index] = (slot + 1);
				}
			}
		} else {
			int offset = device.model.settings.cardsId;
			if (offset == 0) {
				return (command.reportError(window, "cards_id=0 in file " + device.model.name + ".ini"));
			}

			slot = (window.flags - offset);
		}

		// The slot must lie in 0..cardCount-1 in both addressing modes.
		if (slot < 0 || slot >= device.model.settings.cardCount)
			return (command.reportError(window, "invalid slot#\n"
					+ "check n_Cards and Cards_id in .ini file"));

		ChildSession target = device.getSlotView(window, slot);

		if (target == null || target.frame == null)
			return (0);

		StringBuffer richValue = new StringBuffer("");

		if (cardAddressType != 0 && command.params != null) {
			rs = target.formatValue(command.params, richValue);
			if (rs) {
				target.view.showText(richValue.toString(), null);
			}
		}
		// The slot's alarm becomes the owner, which refreshControls later uses to restore or clear
		// state.
		window.owner = target.alarm;

		Command nCommand = window.description.stepAt(command.lineNo + 1);

		// run the indented block that follows in the scope of the slot's window
		if (nCommand != null && nCommand.depth > command.depth) {
			window.enterScope(command.depth + 1, target, false);
		}
		return 1;
	}

	static int launchBlueprint(CtrlWindow controller, Command method) {
		controller.prepare();

		boolean rs = UserAuthManager.requireSupervisor(controller);
		if (!rs)
			return (-1);

		Describer ctrl = controller.description;

		controller.title = method.params;

		controller.initialized = true;

		Vector v = ctrl.entriesFor(controller);
		int ncp = v == null ? 0 : v.size();
		// The first item whose applyToRequest returns nonzero ends the window and supplies the
		// return code; if none does, -1 is returned after a warning.
		for (int j = 0; j < ncp; j++) {
			MibItem item = ctrl.entryAt(j, controller);
			if (item == null)
				continue;
			int rc = item.applyToRequest(controller);
			if (rc != 0) {
				controller.finished = true;
				controller.title = null;
				return (rc);
			}
		}

		controller.title = null;

		logger.warn("no item defined for control=" + controller.flags);
		return -1;
	}

	static int refreshControls(CtrlWindow controller, Command command) {
		controller.prepare();

		if ((controller.linked != null || controller.slots.size() > 0) && controller.finished) {

			Describer describer = controller.description;
			Bindings slots = controller.slots;

			if (describer != null && slots != null && controller.initialized) {
				for (int i = 0; i < slots.size(); i++) {
					Binding binding = (Binding) slots.elementAt(i);
					if (binding == null)
						continue;
					MibItem item = describer.findEntry(binding.itemId, controller);
					if (item == null)
						continue;
					else if (item.accessLevel > 0) {
						if (binding.modified)
							item.applyValues(controller, VarAction.COPY_FROM_CONTROLS_TO_setVars, null);
					}
				}
			}
		}

		VariableTable session = controller.blockVars;
		Alarm alarm = controller.owner;

		// With no pending block variables there is nothing to send; the owner alarm is cleared and
		// 0 returned.
		if (session.size() == 0) {
			if (alarm != null)
				alarm.clear();
			return (0);
		}

		String sv = command.params;
		if (sv != null && sv.charAt(0) == 'C')
			return (1);

		boolean rs = UserAuthManager.requireSupervisor(controller);
		if (!rs)
			return (-1);

		// The flag caches the registry check on the first variable: 1 when enabled, 2 when
		// communication must be checked first. It is set only once per command.
		if (command.flag == 0) {
			Variable v = session.getVariable(0);
			int feature = MibRegistry.getInstance().isEnabled(v.oid) ? 1 : 2;
			command.flag = (char) feature;
		}
		if (command.flag == 2) {
			if (ScriptCommands3.checkCommunication(controller, false) == 0)
				return (-1);
		}
		// The pending variables are detached before the request so new ones collect in a fresh
		// table.
		controller.blockVars = new VariableTable();

		boolean legacy = false;
		// "SETLeave" marks the command with branchChar 0xffff and makes it return 1 instead of
		// waiting with -1.
		if (command.params != null && command.params.indexOf("SETLeave") != -1) {
			legacy = true;
			command.branchChar = (char) 0xffff;
		}
		controller.refCount++;
		RequestProcessor.processRequest(command, controller, 4, session, controller.context.session);

		controller.context.pendingCount = 0;

		if (alarm != null) {
			controller.context.restoreState(alarm.savedState);
		}
		if (command.resultIndex < controller.description.getLimit()) {
			controller.variables[command.resultIndex] = 1;
		}
		return (legacy ? 1 : -1);
	}

	static int snmpSendVars2(CtrlWindow ctrl, Command command) {

		VariableTable v = null;
		boolean rc;

		long[] value = new long[1];
		UdpListener listener = (UdpListener) ctrl.attachment;
		String[] parts;
		if (command.params == null
				|| (parts = AddressUtils.splitFields(' ', command.params, 4)) == null
				|| parts.length < 4) {
			return (command.reportError(ctrl,
			"error in snmpSendVars(requesttype vars ppp respreqid"));
		}

		rc = ctrl.evaluate(parts[0], value);
		if (!rc)
			return (command.reportError(ctrl,
			"error in snmpSendVars(requesttype vars ppp respreqid"));
		int reqtype = (int) value[0];
		if (reqtype == 0)
			return (command.reportError(ctrl,
			"error in snmpSendVars(requesttype vars ppp respreqid"));
		if (listener == null) {
			return (command.reportError(ctrl,
			"error in snmpSendVars(requesttype vars ppp respreqid"));
		}
		rc = ctrl.evaluate(parts[3], value);
		if (!rc)
			return (command.reportError(ctrl,
			"error in snmpSendVars(requesttype vars ppp respreqid"));
		int respreqid = (int) value[0];
		if (respreqid == 0)
			return (command.reportError(ctrl,
			"error in snmpSendVars(requesttype vars ppp respreqid"));
		if ((v = ctrl.findTable(parts[1], false)) == null) {
			return (command.reportError(ctrl,
			"error in snmpSendVars(requesttype vars ppp respreqid"));
		}

		if (ScriptCommands3.checkCommunication(ctrl, false) == 0)
			return -1;

		ctrl.retries = 0;
		ctrl.lastStatus = 0;
		VariableTable vtb = new VariableTable();
		Variable bbl = null;
		for (int i = 0; i < v.size(); i++) {
			bbl = vtb.setVariable(v.getVariable(i), i);
			// Any variable without a value gets error status 2; retries is set and lastStatus
			// holds the 1-based index of the last such variable.
			if (bbl.valueLength <= 0) {
				bbl.errorStatus = 2;
				ctrl.retries = 2;
				ctrl.lastStatus = i + 1;
			}
		}

		// a variable without value is answered with an error reply at once
		if (ctrl.retries != 0) {
			listener.owner = ctrl;
			SnmpAgent.INSTANCE.sendReply(reqtype, vtb, listener.info, listener.response,
					listener);
			ctrl.view.update();
			return -1;
		}
		ctrl.refCount++;
		RequestProcessor.processRequest(command, ctrl, reqtype, vtb, ctrl.context.session);
		return -1;
	}

	static int snmpResponse2(CtrlWindow ctrl, Command command) {
		int reqtype;
		boolean rc;
		long[] value = new long[1];
		UdpListener listener = (UdpListener) ctrl.attachment;

		String[] parts;
		if (command.params == null
				|| (parts = AddressUtils.splitFields(' ', command.params, 4)) == null
				|| parts.length < 4) {
			return (command.reportError(ctrl, "error in snmpResponse(reqid ppp reqtype respvb)"));
		}

		rc = ctrl.evaluate(parts[0], value);

		if (!rc || value[0] == 0)
			return (command.reportError(ctrl, "error in snmpResponse(reqid ppp reqtype respvb)"));
		if (listener == null) {
			return (command.reportError(ctrl, "error in snmpResponse(reqid ppp reqtype respvb)"));
		}
		rc = ctrl.evaluate(parts[2], value);
		if (!rc || (reqtype = (int) value[0]) == 0)
			return (command.reportError(ctrl, "error in snmpResponse(reqid ppp reqtype respvb)"));
		VariableTable v = ctrl.findTable(parts[3], false);
		if (v == null)
			return (command.reportError(ctrl, "error in snmpResponse(reqid ppp reqtype respvb)"));

		VariableTable vtb = new VariableTable();
		for (int i = 0; i < v.size(); i++) {
			vtb.setVariable(v.getVariable(i), i);
		}
		listener.owner = ctrl;
		SnmpAgent.INSTANCE.sendReply(reqtype, vtb, listener.info, listener.response, listener);

		return 1;
	}

	static int snmpProxyTimeout2(CtrlWindow ctrl, Command command) {
		UdpListener listener = (UdpListener) ctrl.attachment;
		if (command.params == null || listener == null) {
			return (command.reportError(ctrl, "error in snmpProxyTimeout(ppp)"));
		}
		TrapSender.handleTimeout();

		return (1);
	}

	static int getQueue(CtrlWindow controller, Command command) {
		long[] v = new long[1];
		String[] values = null;
		VariableTable vtb = controller.backupVars;

		if (controller != null)
			controller.prepare();

		if (command.flag == 0 && vtb != null && vtb.size() > 0) {
			Variable v1 = vtb.getVariable(0);
			int var = MibRegistry.getInstance().isEnabled(v1.oid) ? 1 : 2;
			command.flag = (char) var;
		}
		// Flag 1 means the registry check allowed skipping the communication check.
		if (command.flag != 1) {
			if (ScriptCommands3.checkCommunication(controller, true) == 0)
				return -1;
		}
		int subcommand = 1;
		controller.rowCount = 0;
		int argc = 0;

		if (command.params != null) {
			String delimiter = " ";
			values = AddressUtils.splitFields(delimiter.charAt(0), command.params, 2);
			argc = values.length;
		}

		// With no parameters or "NEXT" the backup queue is restarted; "NEXT" sends subcommand 2
		// instead of 1.
		if (command.params == null || argc == 0 || values[0].equals("NEXT")) {
			if (argc > 0)
				subcommand = 2;
			controller.backupVars = new VariableTable();
		} else {
			if (command.resultIndex == 0) {
				return (command.reportError(controller, "getQueue: error in into var"));
			}
			vtb = controller.variableTable.getTable(command.resultIndex);
			if (vtb == null) {
				vtb = new VariableTable();
				// The table list is grown so resultIndex is a valid slot; an older table already
				// there is disposed before replacement.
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
			if (vtb.size() > 0)
				vtb.setSize(0);

			boolean rc = controller.evaluate(values[0], v);
			// The chunk size must be positive; rowCount is reset on failure.
			if (!rc || v[0] <= 0) {
				controller.rowCount = 0;
				return (command.reportError(controller, "getQueue: error in chunk size"));
			}
			controller.rowCount = (int) v[0];
			vtb = dequeueChunk(controller);
		}
		controller.refCount++;
		RequestProcessor.processRequest(command, controller, subcommand, vtb,
				controller.context.session);
		return (-1);
	}

	/** Takes up to rowCount variables off the front of the backup queue. */
	static VariableTable dequeueChunk(CtrlWindow controller) {
		VariableTable vdst = new VariableTable();
		int i = 0;

		Variable asrc = null;

		// Copying stops at rowCount or at the first missing variable, so a gap in the queue ends
		// the chunk early.
		for (i = 0; i < controller.rowCount && (asrc = controller.backupVars.getVariable(i)) != null; i++) {
			vdst.setVariable(asrc, i);
		}
		int i0 = i;
		VariableTable vsrc = controller.backupVars;
		controller.backupVars = new VariableTable();
		// The remaining variables are shifted down to start at 0 in a new queue, skipping null
		// entries. Example: rowCount 3 and 5 queued gives a chunk of 3 and a queue of 2.
		for (i = i0; i < vsrc.size(); i++) {
			asrc = vsrc.getVariable(i);
			if (asrc == null)
				continue;
			controller.backupVars.setVariable(asrc, i - i0);
		}
		vsrc.dispose();
		return (vdst);
	}

	static int handleCloseTab(CtrlWindow controller, Command command) {
		// A native window only records the preceding step as owner table and defers closing.
		if (controller.nativeHandle != null) {
			controller.endCol = 1;
			controller.ownerTable = controller.description.stepAt(command.lineNo - 1);
			return -1;
		}

		boolean rc;
		long[] value = new long[1];

		CtrlWindow child = null;
		if (MainMvConf.messageOwner == controller && controller.frame != null) {
			MainMvConf.showMessageDialog(MainMvConf.messageText, MainMvConf.messageTitle,
					MainMvConf.messageIsError, controller.parent);
		}
		if (controller.dialogModel != null || controller.dialogView != null) {
			if (controller.dialogView != null && controller.dialogView.window == controller) {
				controller.dialogView.closeCommand = command;
			}
			if (controller.dialogModel != null) {
				String tm = command.params;
				if (tm != null && tm.indexOf("CLOSETABSHEET") != -1) {
					if (controller.linked != null && controller.parent != null)
						controller.dialogModel.closeSheet();
					else
						controller.dialogModel.closeWindow();
				} else {
					controller.ended = true;
					controller.view.update();
				}
			}
			return (-1);
		}

		String sv = command.params;

		// A parameter starting with a letter names a window to activate instead of closing this
		// one.
		if (sv != null && Character.isLetter(sv.charAt(0))) {
			rc = MainMvConf.windowManager.activate(sv);
			if (rc)
				return (1);
			return (0);
		}

		if ((!MainMvConf.windowManager.isManaged(controller)) && (!MainMvConf.dialogManager.contains(controller))) {
			return (-1);
		}

		child = controller.parent;
		// The main window and unmanaged parents get no return value or refresh.
		if (child == MainMvConf.desktop.mainWindow) {
			child = null;
		} else if ((!MainMvConf.windowManager.isManaged(child)) && (!MainMvConf.dialogManager.contains(child))) {
			child = null;
		}

		if (command.params != null && child != null) {

			// hand the return value to the result variable of the calling command
			int tid = controller.id;
			// The window id is the 1-based line of the calling command in the parent's script.
			if (tid > 0) {
				Command tpComm = child.description.stepAt(tid - 1);
				if (tpComm != null) {
					char rc2 = tpComm.resultIndex;
					if (rc2 > 0) {
						rc = controller.evaluate(command.params, value);
						if (!rc)
							return (-1);
						long v = value[0];
						if (rc2 != 0) {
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

		controller.ended = true;
		controller.view.update();
		return (-1);
	}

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

	static int isIdle(CtrlWindow controller) {
		return (controller.windowId2 == 0) ? 1 : 0;
	}

	static int initForLoop(CtrlWindow controller, Command command) {
		long[] v = new long[1];

		int lv = 0;
		int hv = 0;
		int nv = 1;

		if (command.params == null)
			return (command.reportError(controller, "no range"));

		// either "low>high" or a comma separated range list
		int idx = command.params.indexOf(',');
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
			NumRange[] r = new NumRange[2];
			for (int x = 0; x < 2; x++)
				r[x] = new NumRange();
			nv = controller.parseVarList(command.params, r, 2);
			if (nv == -1)
				return (-1);
			lv = r[0].low;
			hv = r[0].high;
			// A single range with high 0 keeps hv at 0, so "5" gives lv 5 and hv 0 and the loop is
			// skipped by the lv > hv test below.
			if (nv > 1 && hv == 0) {
				hv = lv;
			}
		}

		// Returning 0 skips the loop body when the range is empty; the loop variable is left
		// unchanged.
		if (lv > hv)
			return (0);

		// The loop variable starts at the low bound; continueLoop increments it from here.
		controller.variables[command.resultIndex] = lv;
		return (1);
	}

	static int continueLoop(CtrlWindow controller, Command command) {
		Command lp = null;
		char idx = command.resultIndex;
		int rv;
		boolean rc;

		int level = 0;
		// A result index of 0xff marks a 'continue' with no loop variable of its own; it only
		// locates the enclosing 'for' and stores that loop's branchChar minus one, so the scan
		// runs once and later calls return 0 at once.
		if (idx == 0xff) {
			if (command.branchChar == 0) {
				level = command.lineNo - 1;
				// Walks back line by line to the nearest shallower "for" whose target variable
				// matches the parameter; with no parameter the nearest shallower "for" matches.
				while (level >= 0) {
					lp = controller.description.stepAt(level);
					if ((lp != null && lp.methodName != null && lp.depth < command.depth)
							&& lp.methodName.equals("for")) {
						if (command.params != null)
							command.params = command.params.trim();
						if (lp.targetVar != null)
							lp.targetVar = lp.targetVar.trim();
						if (command.params == null || command.params.equals(lp.targetVar)) {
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

		lp = controller.description.stepAt(command.branchChar - 1);
		if (lp == null)
			return (-1);

		rv = (int) (controller.variables[idx] += 1);

		level = lp.params.indexOf(',');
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
			// A high bound of 0 is read as a single value loop, so "5>0" runs only for 5.
			if (hv == 0)
				hv = lv;
			// The counter was already incremented; leaving the low..high interval ends the loop
			// (1), otherwise the new value is kept and the body runs again (0). Example: "1>3"
			// with counter 3 becomes 4 and returns 1.
			if (rv < lv || rv > hv) {
				return 1;
			} else {
				controller.variables[idx] = rv;
				return 0;
			}
		}

		NumRange[] r = new NumRange[20];
		for (int x = 0; x < 20; x++)
			r[x] = new NumRange();
		int nv = controller.parseVarList(lp.params, r, 20);
		if (nv == -1)
			return (-1);
		// The counter is tested against each range in turn, starting from the first range's low
		// bound.
		int lv = r[0].low;
		for (int i = 0; i < nv; i++) {
			int hv = r[i].high;
			if (hv == 0)
				hv = lv;
			if (rv >= lv && rv <= hv) {
				controller.variables[idx] = rv;
				return 0;
			}
			// skip the gap up to the start of the next range
			lv = r[i + 1].low;
			if (rv > hv && rv < lv) {
				rv = lv;
			}
		}
		return 1;
	}

	static int returnError() {
		return -1;
	}

	static int breakLoop(CtrlWindow controller, Command command) {
		// A nonzero branchChar means the target 'for' was already found, so only the first call
		// searches.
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
						// Unlike continue, break takes the loop's own branchChar, so execution
						// leaves the loop instead of returning to its head.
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

	public static int buildItemText(CtrlWindow controller, Command command, String[] oneValue) {

		String[] parts = new String[5];

		NumRange[] r = new NumRange[30];
		for (int x = 0; x < 30; x++)
			r[x] = new NumRange();
		int k = 1;
		if (command.params == null) {
			return (command.reportError(controller, "no params"));
		}
		String in = command.params;
		int idx = in.indexOf('@');
		if (idx == -1)
			return -1;

		String out = in.substring(0, idx);

		Describer ctrl = controller.description;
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

		if (c == '[') {
			int p = parts[k].indexOf(']');
			if (p != -1) {
				sv = sv.substring(0, p);
			}
		}
		// The range list follows the leading marker character; with '[' the text stops before ']'.
		int limit = controller.parseVarList(sv.substring(1), r, 30, c);

		if (limit < 0)
			return (-1);

		for (int i = 0; i < limit; i++) {
			int lv;
			int hv;
			if (c == '[') {
				// With '[' each parsed entry runs a single pass with j 0.
				lv = hv = 0;
			} else {
				lv = r[i].low;
				hv = r[i].high;

				if (hv == 0)
					hv = lv;
				// A reversed range ends the expansion early with 0 and leaves the parameters
				// unchanged.
				if (lv > hv)
					return 0;
			}
			for (int j = lv; j <= hv; j++) {
				MibItem item = null;
				if (c == '@') {
					item = ctrl.entryAt(j, controller);
					if (item == null) {
						return (command.reportError(controller, "item " + j + " is undefined"));
					}
				}
				String piece = item.describeRange();
				if (piece != null)
					out += piece;
			}

		}

		// drop the trailing separator
		command.params = out.substring(0, out.length() - 1);

		// The expanded text is stored back into command.params, so a second call sees the expanded
		// form.
		oneValue[0] = command.params.substring(idx);
		return 1;
	}
}
