package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.mv.kernel.alarm.AlarmTable;
import com.telvavex.mv.logging.FileTransferThread;
import com.telvavex.mv.logging.ServerManager;
import com.telvavex.mv.logging.TrapLogReader;

public class ScriptCommands3 {

    public MapData config = null;

    // ---------------------------------------------------------------
    //^var=getSlotPos(control [WEBEXACT]);
    // ---------------------------------------------------------------
    static int getSlotPos(CtrlWindow w, Command cmd) {

        // The target must be a '^' table variable. Slots 0 to 3 receive bridge, slot, port and
        // control id.
        if (cmd.params == null || cmd.resultIndex == '\0' ||
                cmd.targetVar == null || cmd.targetVar.charAt(0) != '^') {
            return cmd.reportError(w, "error in getSlotPos");
        }
        VariableTable vtable = w.getVarTable(cmd.targetVar, true);
        if (vtable == null) {
            return cmd.reportError(w, "error in getSlotPos");
        }
        String[] split = AddressUtils.splitFields(' ', cmd.params, 2);
        if (split == null) {
            return cmd.reportError(w, "error in getSlotPos");
        }
        if (split.length > 0) {
            long[] ll=new long[1];
            boolean exactMatch = false;
            if (split.length >= 2 && split[1].equalsIgnoreCase("WEBEXACT")) {
                exactMatch = true;
            }
            String str = split[0];
            // A single leading '\' or '/' on the control id is dropped so both "/12" and "12" are
            // accepted.
            if (str.charAt(0) == '\\' || str.charAt(0) == '/') {
                str = str.substring(1);
            }
            int[] bridge = new int[1];
            int[] slot = new int[1];
            int[] port = new int[1];
            int[] controlid = new int[1];
            // Control id 0 is treated as no control. WEBEXACT in the second field, matched
            // case-insensitively, requests an exact position match.
            if (w.parseNumber(str, ll) && (int)ll[0] != 0 && w.view.findSlotPosition((int)ll[0],
            bridge, slot, port, controlid, exactMatch)) {
                // Missing table slots are created on demand, so a fresh table ends up with exactly
                // the four entries.
                Variable _Var = vtable.getVariable(0);
                if (_Var == null) {
                    _Var = vtable.createVariableAt(0);
                }
                _Var.data.setLong(bridge[0]);
                _Var = vtable.getVariable(1);
                if (_Var == null) {
                    _Var = vtable.createVariableAt(1);
                }
                _Var.data.setLong(slot[0]);
                _Var = vtable.getVariable(2);
                if (_Var == null) {
                    _Var = vtable.createVariableAt(2);
                }
                _Var.data.setLong(port[0]);
                _Var = vtable.getVariable(3);
                if (_Var == null) {
                    _Var = vtable.createVariableAt(3);
                }
                _Var.data.setLong(controlid[0]);
                return 1;
            }
            return cmd.reportError(w, "getSlotPos: - no control");
        }
        return cmd.reportError(w, "error in getSlotPos");
    }

    // ---------------------------------------------------------------
    //changeSlotPos(control x y width height);
    // ---------------------------------------------------------------
    static int changeSlotPos2(CtrlWindow w, Command cmd) {

        if (cmd.params == null) {
            return cmd.reportError(w, "syntax should be: changeSlotPos(control x y width height);");
        }
        // All five fields must parse as numbers. Each value is narrowed to int, so values beyond
        // int range wrap.
        String[] sid = AddressUtils.splitFields(' ', cmd.params, 5);
        if (sid == null || sid.length < 5) {
            return cmd.reportError(w, "syntax should be: changeSlotPos(control x y width height);");
        }
        if (sid[0].charAt(0) == '\\' || sid[0].charAt(0) == '/') {
            sid[0] = sid[0].substring(1);
        }
        long[] ll = new long[1];
        if (!w.parseNumber(sid[0], ll)) {
            return cmd.reportError(w, "changeSlotPos:Error in control");
        }
        int controlid = (int)ll[0];
        if (!w.parseNumber(sid[1], ll)) {
            return cmd.reportError(w, "changeSlotPos:Error in x");
        }
        int x = (int)ll[0];
        if (!w.parseNumber(sid[2], ll)) {
            return cmd.reportError(w, "changeSlotPos:Error in y");
        }
        int y = (int)ll[0];
        if (!w.parseNumber(sid[3], ll)) {
            return cmd.reportError(w, "changeSlotPos:Error in width");
        }
        int width = (int)ll[0];
        if (!w.parseNumber(sid[4], ll)) {
            return cmd.reportError(w, "changeSlotPos:Error in height");
        }
        int height = (int)ll[0];
        w.view.changeSlotPosition(controlid, x, y, width, height);
        return 1;
    }

    // ---------------------------------------------------------------
    //getComboString(item|/id var);
    // ---------------------------------------------------------------
    static int getComboString2(CtrlWindow w, Command cmd) {

        if (cmd.params == null) {
            return cmd.reportError(w, "should be : getComboString(item|/id var)");
        }
        String[] sid = AddressUtils.splitFields(' ', cmd.params, 2);
        if (sid == null || sid.length < 2) {
            return cmd.reportError(w, "should be : getComboString(item|/id var)");
        }
        // The control is given either as '@' followed by a MIB item index, which resolves to that
        // item's id, or as '/' followed by a numeric control id.
        if (sid[0].charAt(0) != '@' && sid[0].charAt(0) != '/') {
            return cmd.reportError(w, "should be : getComboString(item|/id var)");
        }
        int controlid;
        if (sid[0].charAt(0) == '@') {
            int index;
            index = (int)AddressUtils.parseNumberAt(sid[0], null, 1);

            MibItem mItem = w.mibObject.getItem(index, w);
            controlid = mItem.itemId;
        } else {
            long[] ll = new long[1];
            if (!w.parseNumber(sid[0].substring(1), ll)) {
                return cmd.reportError(w, "getComboString: problem with conrtol id");
            }
            controlid = (int)ll[0];
        }
        if (sid[1].charAt(0) != '^') {
            return cmd.reportError(w, "hould be : getComboString(item|/id var)");
        }
        Variable _VarS;
        if ((_VarS = w.resolveValue(sid[1], true, null)) == null) {
            return cmd.reportError(w, "Error in getComboString");
        }
        w.view.getComboString(controlid, _VarS.data.getStringBuffer());
        // The target is marked as type 4, which is TEXT as typeCast uses it, after the combo text
        // is written into its buffer.
        _VarS.data.setType((short) 4);
        return 1;
    }

    // ---------------------------------------------------------------
    //addComboString(item|/id var|string [n_strings]);
    // ---------------------------------------------------------------
    static int addComboString2(CtrlWindow w, Command cmd) {

        int controlid;

        if (cmd.params == null) {
            return cmd.reportError(w, "should be : addComboString(item|/id var|string [n_strings]) ");
        }
        String[] sid = AddressUtils.splitFields(' ', cmd.params, 3);
        if (sid == null || sid.length < 2) {
            return cmd.reportError(w, "should be : addComboString(item|/id var|string [n_strings]) ");
        }
        if (sid[0].charAt(0) != '@' && sid[0].charAt(0) != '/') {
            return cmd.reportError(w, "should be : addComboString(item|/id var|string [n_strings]) ");
        }
        MibItem mItem = null;
        if (sid[0].charAt(0) == '@') {
            int index;
            index = (int)AddressUtils.parseNumberAt(sid[0], null, 1);

            mItem = w.mibObject.getItem(index, w);
            controlid = mItem.itemId;
        } else {
            long[] ll = new long[1];
            if (!w.parseNumber(sid[0].substring(1), ll)) {
                return cmd.reportError(w, "addComboString: problem with conrtol id");
            }
            controlid = (int)ll[0];
        }
        VariableTable vTable;
        // With two fields the second is a single quoted string. With three, the second names a
        // table, and up to n_strings entries are read from it, stopping at the first missing one.
        if (sid.length == 2) {
            StringBuffer buf = new StringBuffer("");
            if (!w.quoteInto(sid[1], buf)) {
                return cmd.reportError(w, "addComboString: problem with string");
            }
            w.view.addComboString(controlid, buf.toString());
        } else {
            long[] ll = new long[1];
            if (!w.parseNumber(sid[2], ll)) {
                return cmd.reportError(w, "addComboString: problem with n_strings");
            }
            int max = (int)ll[0];
            // max comes straight from the script, so a negative value fails when the array is
            // allocated.
            String[] textArray = new String[max];
            Variable _Var;
            if ((vTable = w.getVarTable(sid[1], false)) == null) {
                return cmd.reportError(w, "addComboString: problem with strings varbind");
            }
            int i;
            for (i = 0; i < max && (_Var = vTable.getVariable(i)) != null; i++) {
                textArray[i] = _Var.data.getStringBuffer().toString();
            }
            // the join loop reuses i, so the count passed on below becomes its final value
            if (mItem != null && mItem.type.charAt(1) == 'j') {
                String format = textArray[0];
                for (i = 1; i < max; i++) {
                    format += "," + textArray[i];
                }
                mItem.format = format;
            }
            w.view.addComboStrings(controlid, textArray, i, true);
        }
        return 1;

    }

    static int setWindowSize2(CtrlWindow w, Command cmd) {


        // Returns 0 silently when the window has no frame, so headless windows ignore the command.
        if (w.frame == null) {
            return 0;
        }
        if (cmd.params == null) {
            return cmd.reportError(w, "syntax should be : setWindowSize(control_height control_width);");
        }
        String[] sid = AddressUtils.splitFields(' ', cmd.params, 2);
        if (sid == null || sid.length < 2) {
            return cmd.reportError(w, "syntax should be : setWindowSize(control_height control_width);");
        }
        long[] ll = new long[1];
        if (!w.parseNumber(sid[0], ll)) {
            return cmd.reportError(w, "setWindowSize:Error in bottom control");
        }
        int from = (int)ll[0];
        if (!w.parseNumber(sid[1], ll)) {
            return cmd.reportError(w, "setWindowSize:Error in right control");
        }
        // The first value is passed as the height and the second as the width, matching the syntax
        // text.
        w.view.setWindowSize(from, (int)ll[0]);
        return 1;
    }

    // ---------------------------------------------------------------
    //$reg=ftpOperation(p0 p1 p2 p3 p4 G...|P...|D... [portNumber [SECURE]]);
    // ---------------------------------------------------------------
    static int ftpOperation2(CtrlWindow w, Command cmd) {

        // The first six fields are quoted strings. Field 5 selects the operation by its first
        // letter only, so "GET" and "Get" both mean get.
        StringBuffer[] params = new StringBuffer[6];
        int i;

        if (cmd.resultIndex == '\0' || cmd.params == null ||
                cmd.targetVar == null || cmd.targetVar == "" ||
                cmd.targetVar.charAt(0) != '$') {
            return cmd.reportError(w, "syntax should be : reg=ftpOperation(...);");
        }
        String[] split = AddressUtils.splitFields(' ', cmd.params, 8);
        if (split == null || split.length < 6) {
            return cmd.reportError(w, "syntax should be : reg=ftpOperation(...);");
        }
        for (i = 0; i < 6; i++) {
            params[i] = new StringBuffer("");
            if (!w.quoteInto(split[i], params[i])) {
                return cmd.reportError(w, "ftpOperation error in param " + i);
            }
        }
        // operation code: 0 = get, 1 = put, 2 = delete
        int oper;
        if (params[5].charAt(0) == 'G') {
            oper = 0;
        } else if (params[5].charAt(0) == 'P') {
            oper = 1;
        } else if (params[5].charAt(0) == 'D') {
            oper = 2;
        } else {
            return cmd.reportError(w, "ftpOperation: error in operation");
        }
        // The port defaults to 21 when only six fields are given. SECURE is honoured only when a
        // port is also present, and it must match exactly after unquoting.
        int port = 21;
        boolean secure = false;
        if (split.length > 6) {
            long[] ll = new long[1];
            if (!w.parseNumber(split[6],ll)) {
                return cmd.reportError(w, "ftpOperation: error in port number");
            }
            port = (int)ll[0];
            if (split.length > 7) {
                StringBuffer prtos = new StringBuffer("");
                if (w.quoteInto(split[7], prtos)) {
                    if (prtos.toString().equals("SECURE")) {
                        secure = true;
                    }
                } else {
                    return cmd.reportError(w, "ftpOperation error in SECURE param");
                }
            }
        }
        new FileTransferThread(w, cmd, params[0].toString(), params[1].toString(),
                params[2].toString(), oper,
                params[3].toString(), params[4].toString(), port, secure);
        // Returns -1 because the transfer runs on FileTransferThread, which is expected to
        // complete the command later instead of the script continuing at once.
        return -1;
    }

    // ---------------------------------------------------------------
    //compileMib(MibFilePath [spec [ADDMIB]]);
    // ---------------------------------------------------------------
    static int compileMib2(CtrlWindow w, Command cmd) {
        StringBuffer fName = new StringBuffer("");

        if (cmd.params == null) {
            return cmd.reportError(w, "syntax should be :compileMib(MibFilePath [spec [ADDMIB]])");
        }

        String[] split = AddressUtils.splitFields(' ', cmd.params, 3);
        if (split == null || split.length <= 0
                || (!w.quoteInto(split[0], fName))) {
            return cmd.reportError(w, "syntax should be :compileMib(MibFilePath [spec [ADDMIB]])");
        }

        // The trap count is written to the register only when the target starts with '$'.
        // Otherwise resultIndex is ignored.
        int returnIndex = -1;
        if (cmd.targetVar != null && cmd.targetVar.charAt(0) == '$') {
            returnIndex = cmd.resultIndex;
        }
        AlarmTable spec = null;
        if (split.length >= 2) {
            long[] ll = new long[1];
            if (! w.parseNumber(split[1],ll) ) {
                return cmd.reportError(w, "compileMib: error in spec parameter");
            }
            int model = (int)ll[0];
            // The spec value only acts as a switch: any non-zero number takes the first
            // sharedState found walking up the device model's parent chain. Zero, or no device
            // context, leaves spec null.
            if (model != 0 && w.context != null) {
                DeviceDesc mDesc = w.context.model;
                while (mDesc != null) {
                    spec = mDesc.sharedState;
                    if (spec != null) {
                        break;
                    }
                    mDesc = mDesc.parent;
                }

            }
        }

        int[] result = new int[1]; result[0] = 0;
        int rc = TrapLogReader.readTraps(fName.toString(), spec, result);

        // The count in result[0] is stored whether reading succeeded or not, so a partial count is
        // still visible after failure.
        if (rc == 0) {
            if (returnIndex >= 0) {
                w.variables[returnIndex] = result[0];
            }
            return 1;
        } else {
            if (returnIndex >= 0) {
                w.variables[returnIndex] = result[0];
            }
            return 0;
        }

    }

    // ---------------------------------------------------------------
    //^var1=typeCast(^var2 TEXT|NUMBER|NUMBER64|FLOAT|IPADDR|OCTETSTR|MACADDR);
    // ---------------------------------------------------------------
    static int typeCast2(CtrlWindow w, Command cmd) {
        // Returns 1 on success and 0 when a TEXT parse fails. Other failures go through
        // reportError.
        String[] split;
        Variable _VarResult = null;
        int toType = 0;
        if (cmd.resultIndex == '\0' ||
                cmd.targetVar == null || cmd.params == null ||
                cmd.params.charAt(0) != '^') {
            return cmd.reportError(w, "syntax should be : ^var1=typeCast(^var2 TEXT|NUMBER|NUMBER64|FLOAT|IPADDR|OCTETSTR|MACADDR);");
        }
        split = AddressUtils.splitFields(' ', cmd.params, 2);
        if (split == null || split.length < 2) {
            return cmd.reportError(w, "syntax should be : ^var1=typeCast(^var2 TEXT|NUMBER|NUMBER64|FLOAT|IPADDR|OCTETSTR|MACADDR);");
        }
        if (cmd.targetVar.charAt(0) == '^') {
            if ((_VarResult = w.resolveValue(cmd.targetVar, true, null)) == null) {
                return cmd.reportError(w, "typeCast: error in result var");
            }
        } else if (cmd.targetVar.charAt(0) == '$' &&
                split[1].equals("NUMBER")) {
            // A register can only hold a number, so a '$' target is allowed only for NUMBER and
            // gets a scratch Variable that is never stored in a table.
            _VarResult = new Variable(0, 0, 0, null);
        } else {
            return cmd.reportError(w, "typeCast: error in result type reg?/var?");
        }
        Variable _VarSource;
        if ((_VarSource = w.resolveValue(split[0], false, null)) == null) {
            return cmd.reportError(w, "typeCast: error in source var");
        }
        // The cast name maps to an internal type code: TEXT 4, NUMBER 2, NUMBER64 74, FLOAT 73,
        // IPADDR 64, OCTETSTR 5, MACADDR 7. Only names matching exactly and case-sensitively are
        // accepted.
        if (split[1].equals("TEXT")) {
            toType = 4;
        } else if (split[1].equals("NUMBER")) {
            toType = 2;
        } else if (split[1].equals("NUMBER64")) {
            toType = 74;
        } else if (split[1].equals("FLOAT")) {
            toType = 73;
        } else if (split[1].equals("IPADDR")) {
            toType = 64;
        } else if (split[1].equals("OCTETSTR")) {
            toType = 5;
        } else if (split[1].equals("MACADDR")) {
            toType = 7;
        } else {
            return cmd.reportError(w, "typeCast: error in casting type");
        }

        // A TEXT source is always parsed into the requested type, whatever that type is, and the
        // switch below is skipped. Parse failure returns 0 rather than reporting an error.
        if (_VarSource.data.getType() == 4) {
            boolean rc = _VarResult.data.parse(_VarSource.data.getStringBuffer().toString(), toType);
            // A '$' target is a register and was given a scratch Variable, so the parsed number is
            // copied into w.variables at the result slot.
            if (cmd.targetVar.charAt(0) == '$') {
                w.variables[cmd.resultIndex] = _VarResult.data.getLong();
            }
            return rc ? 1 : 0;
        }

        switch (toType) {
            // Formatting writes into the result's own buffer, then the stored length is synced to
            // the text produced.
            case 4:
                _VarSource.data.formatValue(_VarResult.data.getStringBuffer(), _VarSource.data.getType());
                _VarResult.data.setLength2(_VarResult.data.getStringBuffer().toString().length());

                return 1;

            case 3:
            case 5:
            case 68:
                switch (_VarSource.data.getType()) {
                    case 1:
                    case 2:
                    case 65:
                    case 66:
                    case 67:
                        // This group of integer source types is encoded through
                        // ServerManager.encodeTime, while the 64-bit group below goes through
                        // TypedValue.encodeLong. The result keeps the requested octet-string type
                        // code.
                        _VarResult.data.setLong(ServerManager.encodeTime(_VarSource.data.getLong()), (short) toType);
                        return 1;
                    case 70:
                    case 74:
                    case 75:
                        _VarResult.data.setLong(TypedValue.encodeLong(_VarSource.data.getLong()), (short) toType);
                        return 1;
                    default:
                        return cmd.reportError(w, "typeCast: cannot convert the source var type to OCTETSTR");
                }
            case 2:
            case 74:
                switch (_VarSource.data.getType()) {
                    case 72:
                    case 73:
                        // Floating sources are truncated toward zero by the long cast, so 3.9
                        // becomes 3 and -3.9 becomes -3.
                        _VarResult.data.setLong((long) _VarSource.data.getDouble(), (short) toType);
                        if (cmd.targetVar.charAt(0) == '$') {
                            w.variables[cmd.resultIndex] = _VarResult.data.getLong();
                        }
                        return 1;
                    case 1:
                    case 2:
                    case 65:
                    case 66:
                    case 67:
                    case 70:
                    case 74:
                    case 75:
                        _VarResult.data.setLong(_VarSource.data.getLong(), (short) toType);
                        if (cmd.targetVar.charAt(0) == '$') {
                            w.variables[cmd.resultIndex] = _VarResult.data.getLong();
                        }
                        return 1;
                    case 3:
                    case 5:
                    case 68:
                        char[] val;
                        val = _VarSource.data.getChars();
                        // Only lengths 1, 2, 3, 4 and 8 are accepted. Any other length is reported
                        // as an error and the result is left unchanged.
                        if (_VarSource.data.getLength() == 8) {

                            // Eight octets are packed big-endian into one long, so octets 01 02 00
                            // 00 00 00 00 03 give 0x0102000000000003. The top five octets are
                            // widened to long before shifting because an int shift of 24 or more
                            // would overflow or wrap.
                            _VarResult.data.setLong((((long) val[0]) << 56) + (((long) val[1]) << 48) + (((long) val[2]) << 40) + (((long) val[3]) << 32)
                                    + (((long) val[4]) << 24) + (val[5] << 16) + (val[6] << 8) + val[7]);
                        } else if (_VarSource.data.getLength() == 4) {
                            // Four octets fit in an int before widening, so 0A 00 00 01 becomes
                            // 0x0A000001 = 167772161.
                            _VarResult.data.setLong((long) ((val[0] << 24) + (val[1] << 16) + (val[2] << 8) + val[3]));
                        } else if (_VarSource.data.getLength() == 3) {
                            _VarResult.data.setLong((long) ((val[0] << 16) + (val[1] << 8) + val[2]));
                        } else if (_VarSource.data.getLength() == 2) {
                            _VarResult.data.setLong((long) ((val[0] << 8) + val[1]));
                        } else if (_VarSource.data.getLength() == 1) {
                            _VarResult.data.setLong((long) val[0]);
                        } else {
                            return cmd.reportError(w, "typeCast: convert from OCTETSTR to NUMBER/NUMBER64 - wrong OCTETSTR length");
                        }

                        if (cmd.targetVar.charAt(0) == '$') {
                            w.variables[cmd.resultIndex] = _VarResult.data.getLong();
                        }
                        return 1;
                    default:
                        return cmd.reportError(w, "typeCast: error in source var type");

                }
            case 73:
                switch (_VarSource.data.getType()) {
                    case 72:
                    case 73:
                        _VarResult.data.setDouble(_VarSource.data.getDouble());
                        return 1;
                    case 1:
                    case 2:
                    case 65:
                    case 66:
                    case 67:
                    case 70:
                    case 74:
                    case 75:
                        _VarResult.data.setDouble((double) _VarSource.data.getLong());
                        return 1;
                    default:
                        return cmd.reportError(w, "typeCast: error in source var type");

                }
            default:
                return cmd.reportError(w, "typeCast: not casting types");
        }
    }

    // ---------------------------------------------------------------
    // set the window for polling device parameters
    // ---------------------------------------------------------------
    static int setPollingDesc(
            CtrlWindow w,
            Command cmd) {
        StringBuffer params = new StringBuffer("");
        String name;

        if (w.context == null)
            return cmd.reportError(w, "setPollingDesc: No Device!");

        // Any existing policy window is closed only if the manager still has it registered, and
        // the reference is cleared in either case before a new one is built.
        if (w.context.policyWindow != null && (MainMvConf.manager != null) && (MainMvConf.manager.isRegistered(w.context.policyWindow))) {
            w.context.policyWindow.close();
        }
        w.context.policyWindow = null;

        String[] split;
        if (cmd.params != null && (split = AddressUtils.splitFields(' ', cmd.params, 1)) != null && split.length > 0) {
            if (!w.quoteInto(split[0], params)) {
                return cmd.reportError(w, "setPollingDesc: error in Descriptor Name");
            }
            name = params.toString();
        } else {
            //no descriptor name --> sets the session policy to default (the system one)
            if (w.context.session != null)
                w.context.session.setProperty("SYSPOL", "NO", true);
            return 1;
        }
        // The new polling window is owned by the device context and its name is also saved in the
        // session so the choice persists.
        w.context.policyWindow = new CtrlWindow(null, name, MainMvConf.context.dialogName, w.context, null, 0, null, null, 0, null, null);

        if (w.context.session != null)
            w.context.session.setProperty("SYSPOL", name, true);
        return 1;
    }

    // ---------------------------------------------------------------
    //^var=getHTTPport();
    // ---------------------------------------------------------------
    static int getHTTPport2(CtrlWindow w, Command cmd) {
        VariableTable vTable;

        if (cmd.resultIndex == '\0' ||
                cmd.targetVar == null || cmd.targetVar.charAt(0) != '^' ||
                (vTable = w.getVarTable(cmd.targetVar, true)) == null) {
            return cmd.reportError(w, "syntax should be:^var=getHTTPport()");
        }

        Variable _Var;
        // Slot 0 gets the listen port. Slots 1 to 4 are always set to zero so the table shape
        // stays fixed at five entries.
        if ((_Var = vTable.getVariable(0)) == null) {
            _Var = vTable.createVariableAt(0);
        }
        _Var.setLong(MainMvConf.listenPort);

        if ((_Var = vTable.getVariable(1)) == null) {
            _Var = vTable.createVariableAt(1);
        }
        _Var.setLong(0L);
        if ((_Var = vTable.getVariable(2)) == null) {
            _Var = vTable.createVariableAt(2);
        }
        _Var.setLong(0L);
        if ((_Var = vTable.getVariable(3)) == null) {
            _Var = vTable.createVariableAt(3);
        }
        _Var.setLong(0L);
        if ((_Var = vTable.getVariable(4)) == null) {
            _Var = vTable.createVariableAt(4);
        }
        _Var.setLong(0L);
        return 1;
    }

    // ---------------------------------------------------------------
    //setHTTPport(^var);
    // ---------------------------------------------------------------
    static int setHTTPport2(CtrlWindow w, Command cmd) {
        VariableTable vTable;
        Variable _Var;
        if (cmd.params == null || cmd.params.charAt(0) != '^' ||
                (vTable = w.getVarTable(cmd.params, false)) == null ||
                (_Var = vTable.getVariable(0)) == null) {
            return cmd.reportError(w, "syntax should be:setHTTPport(var);");
        }
        int port = (int)_Var.getLong();
        // The port is saved only when the instance is not licensed. Otherwise the value is read
        // and discarded, and the command still returns 1.
        if (!MainMvConf.licensed) {
            MainMvConf.saveBridgeSettings(MainMvConf.serialNumber, port);
        }
        return 1;
    }

    // ---------------------------------------------------------------
    //getSMTPconfig(var);
    // ---------------------------------------------------------------
    static int getSMTPconfig(CtrlWindow w, Command cmd) {
        Variable _Var;
        VariableTable vTable = null;

        if (cmd.params != null) {
            vTable = w.getVarTable(cmd.params, true);
        }
        if (vTable == null) {
            return cmd.reportError(w, "Error in getSMTPconfig");
        }
        // Fills a fixed nine-slot layout: trap address, from address, admin email, owner flags,
        // SMTP auth, user, password, port and security. Scripts rely on these indexes.
        if ((_Var = vTable.getVariable(0)) == null) {
            _Var = vTable.createVariableAt(0);
        }
        // Slot 0 is set explicitly as type 4, which is TEXT.
        _Var.data.setString(MainMvConf.trapAddress, (short) 4);

        if ((_Var = vTable.getVariable(1)) == null) {
            _Var = vTable.createVariableAt(1);
        }
        _Var.data.setString(MainMvConf.fromAddress);

        if ((_Var = vTable.getVariable(2)) == null) {
            _Var = vTable.createVariableAt(2);
        }
        _Var.data.setString(MainMvConf.adminEmail);

        if ((_Var = vTable.getVariable(3)) == null) {
            _Var = vTable.createVariableAt(3);
        }
        _Var.setLong(MainMvConf.ownerFlags);

        if ((_Var = vTable.getVariable(4)) == null) {
            _Var = vTable.createVariableAt(4);
        }
        _Var.setLong(MainMvConf.smtpAuth);

        if ((_Var = vTable.getVariable(5)) == null) {
            _Var = vTable.createVariableAt(5);
        }
        _Var.data.setString(MainMvConf.smtpUser);

        if ((_Var = vTable.getVariable(6)) == null) {
            _Var = vTable.createVariableAt(6);
        }
        _Var.data.setString(MainMvConf.smtpPassword);

        if ((_Var = vTable.getVariable(7)) == null) {
            _Var = vTable.createVariableAt(7);
        }
        _Var.setLong(MainMvConf.smtpPort);

        if ((_Var = vTable.getVariable(8)) == null) {
            _Var = vTable.createVariableAt(8);
        }
        _Var.setLong(MainMvConf.smtpSecurity);
        return 1;
    }




}
