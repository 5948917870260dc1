package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;

public class ScriptCommands3 {

    public CardSpec config = null;
    KernelTable config2 = null;

    static int selectIds(CtrlWindow ctx, Command cmd) {
        long[] num = new long[2];
        int count;

        if (cmd.params == null || cmd.params.charAt(0) != '/') {
            return cmd.reportError(ctx, "should be : (/ids)");
        }
        if ((count = AddressUtils.parseTokens(',', cmd.params.substring(1), num, 2)) == 0) { // no numbers
            return 0;
        }
        if (count < 2) {
            num[1] = 0;
        }
        ctx.context.session.addPending(ctx, (int) num[0], (int) num[1]);

        return 1;
    }

    static int isBit2(CtrlWindow ctx, Command cmd) {
        int bitNo;
        int byteNo;
        char byteVal;
        Variable value;
        String[] params;
        long[] lng_num = new long[1];
        int i;

        if (cmd.params == null || cmd.params.charAt(0) != '^') {
            return cmd.reportError(ctx, "isBit: bad parameters");
        }
        if ((params = AddressUtils.splitFields(' ', cmd.params, 2)).length < 2) {
            return cmd.reportError(ctx, "should be : isBit(^var bitNumber)");
        }
        if ((value = ctx.resolveValue(params[0], false, null)) == null) {
            return cmd.reportError(ctx, "isBit: bad variable");
        }
        if (!ctx.parseNumber(params[1], lng_num)) {
            return cmd.reportError(ctx, "isBit: bad bitNumber");
        }
        bitNo = (int) lng_num[0];
        byteNo = bitNo / 8;

        // Same as bitNo % 8 for non-negative numbers; e.g. 13 gives byte 1, bit 5.
        bitNo = bitNo - (byteNo << 3);
        // bit 0 is the most significant bit of its byte
        byteVal = 1;
        // Loop builds mask 1 << (7 - bitNo); e.g. bit number 10 gives byte 1, bit 2, mask 0x20.
        for (i = 0; i < 7 - bitNo; i++) {
            byteVal <<= 1;
        }
        if ((value.data.byteAt(byteNo) & byteVal) != 0) {
            return 1;
        }
        return 0;
    }

    static int setBit2(CtrlWindow ctx, Command cmd) {
        int bitNo;
        int byteNo;
        char byteVal;
        char current;
        Variable value;
        String[] params;
        long[] lng_num = new long[1];
        int i;

        if (cmd.params == null || cmd.params.charAt(0) != '^') {
            return cmd.reportError(ctx, "setBit: bad parameters");
        }
        if ((params = AddressUtils.splitFields(' ', cmd.params, 3)).length < 3) {
            return cmd.reportError(ctx, "should be : setBit(^var bitNumber 0|1)");
        }
        if ((value = ctx.resolveValue(params[0], false, null)) == null) {
            return cmd.reportError(ctx, "setBit: bad variable");
        }
        if (!ctx.parseNumber(params[1], lng_num)) {
            return cmd.reportError(ctx, "setBit: bad bitNumber");
        }
        bitNo = (int) lng_num[0];
        byteNo = bitNo / 8;

        bitNo = bitNo - (byteNo << 3);
        // bit 0 is the most significant bit of its byte
        byteVal = 1;
        // Mask is 1 << (7 - bitNo); bit number 0 gives 0x80, bit number 7 gives 0x01.
        for (i = 0; i < 7 - bitNo; i++) {
            byteVal <<= 1;
        }
        current = value.data.byteAt(byteNo);
        // Only the first character of the third field is checked, so "1x" counts as 1 and "0abc"
        // as 0.
        if (params[2].charAt(0) == '1') {
            value.data.setByteAt(byteNo, (char) (current | byteVal));
        } else if (params[2].charAt(0) == '0') {
            // The mask is complemented as a char so the cleared value stays within the char range
            // before the cast back.
            value.data.setByteAt(byteNo, (char) (current & (char) ~byteVal));
        } else {
            return cmd.reportError(ctx, "setBit: problem: should be 0|1");
        }
        return 1;
    }

    static int subStr2(CtrlWindow ctx, Command cmd) {
        String[] params;
        int nParams;
        int nBytes = 0;

        Variable result, base;
        long[] ll = new long[1];
        int from;
        int i;

        if (cmd.targetVar == null || cmd.params == null
                || cmd.params.charAt(0) != '^') {
            return cmd.reportError(ctx, "subStr: problem with parameters!");
        }
        if ((nParams = (params = AddressUtils.splitFields(' ', cmd.params, 4)).length) < 2) {
            return cmd.reportError(ctx, "syntax should be : var1=subStr(var2 first [NumberOfBytes] [int]);");
        }
        if (!ctx.parseNumber(params[1], ll)) {
            return cmd.reportError(ctx, "subStr: problem with first!");
        }
        from = (int) ll[0];
        if (nParams > 2) {
            if (!ctx.parseNumber(params[2], ll)) {
                return cmd.reportError(ctx, "subStr: problem with NumberOfBytes");
            }
            nBytes = (int) ll[0];
        }

        if ((result = ctx.resolveValue(cmd.targetVar, true, null)) == null) {
            return cmd.reportError(ctx, "subStr: problem with result var");
        }
        if ((base = ctx.resolveValue(params[0], false, null)) == null) {
            return cmd.reportError(ctx, "subStr: problem with parameters var");
        }
        // When indexing is not zero-based, the script's first byte is 1 and is shifted to the
        // 0-based offset here; 0 or below is rejected.
        if (ctx.description.zeroBasedIndexing() == 0) {
            if (from <= 0) {
                return cmd.reportError(ctx, "byteNumber starts from 1");
            }
            from--;
        }
        if (nParams > 3) {
            // an "int" flag stores the single byte as an integer
            if ((params[3].charAt(0) | 32) == 'i') {
                result.data.setLong(base.data.byteAt(from), (short) 2);
            }
        } else {
            StringBuffer newStr = new StringBuffer("");

            newStr.append(base.data.text().toString());
            // Pads the copy up to the start offset so substring below cannot run past the end.
            if (from > newStr.length()) {
                newStr.setLength(from);
            }
            String viewStr;
            if (nParams < 3) {
                // Without a length, a start at or past the base size yields an empty string
                // instead of a padded tail.
                if (from >= base.data.size()) {
                    viewStr = "";
                } else {
                    viewStr = newStr.substring(from);
                }
            } else {
                // Extends the buffer so a window reaching past the text end is padded, not
                // rejected; e.g. text "abc", from 2, 4 bytes gives a length 4 view.
                if ((from + nBytes) > newStr.length()) {
                    newStr.setLength(from + nBytes);
                }
                viewStr = newStr.substring(from, from + nBytes);

            }
            i = viewStr.length();
            result.data.setString(viewStr, (short) 4);
        }
        return 1;
    }

    static int convertUpTime2(CtrlWindow ctx, Command cmd) {
        long upTime;
        String timeStr;
        Variable var;
        if (cmd.params == null || cmd.params.charAt(0) != '^' || (var = ctx.resolveValue(cmd.params, false, null)) == null) {
            return cmd.reportError(ctx, "should be : convertUpTime(^var)");
        }
        // The stored count is divided by 100 before formatting, so a value of 360000 becomes 3600.
        upTime = var.data.longValue() / 100;
        timeStr = AddressUtils.formatDuration(upTime,false);
        var.data.setString(timeStr, (short) 4);
        return 1;
    }

    static int isFeatureEnabled() {
        if ((MainMvConf.simFlags & 2) != 0) {
            return 1;
        } else {
            return 0;
        }
    }

    static int pollCard2(CtrlWindow ctx, Command cmd) {
        long[] ll = new long[1];
        int i;
        Device2 device;

        if (cmd.params == null) {
            return cmd.reportError(ctx, "should be : pollCard(slot#)");
        }
        if (!ctx.parseNumber(cmd.params, ll)) {
            return cmd.reportError(ctx, "pollCard: error in slot#");
        }

        i = (int) ll[0];
        device = ctx.context;
        // Slot numbers are 1-based and may equal the chassis slot count.
        if (i > 0 && i <= device.model.chassis.slotCount) {
            device.markSlot(i);
            return 1;
        }
        return cmd.reportError(ctx, "slot# is out of range");
    }

    static int setVersion(CtrlWindow ctx, Command cmd) {
        long[] ln = new long[1];
        Variable source;
        String MibVersionNew, newBuf;
        int hitCount;
        int iVersion;
        String[] params;
        String[] words;

        if (cmd.params == null || cmd.params.charAt(0) != '^') {
            return cmd.reportError(ctx, "set_version: problem with parameters");
        }
        if ((params = AddressUtils.splitFields(' ', cmd.params, 3)).length < 3) {
            return cmd.reportError(ctx, "should be : set_version(^var word# versions)");
        }
        // The leading '^' is stripped here, unlike in the other commands, which pass it with the
        // name.
        if ((source = ctx.resolveValue(params[0].substring(1), false, null)) == null) {
            return -1;
        }
        if (!ctx.parseNumber(params[1], ln)) {
            return -1;
        }
        iVersion = (int) ln[0];
        MibVersionNew = params[2];
        newBuf = source.data.text().toString();
        // Asks for word# + 1 fields so words[iVersion] exists; a text with fewer words returns 0
        // without touching hitCount.
        if ((words = AddressUtils.splitFields(' ', newBuf, iVersion + 1)).length < iVersion + 1) {
            return 0;
        }
        newBuf = words[iVersion];
        // Only the first 9 characters of the selected word take part in the comparison.
        if (newBuf.length() > 9) {
            newBuf = newBuf.substring(0, 9);
        }
        // At most 20 comma-separated versions are compared.
        String[] mibVersions = AddressUtils.splitFields(',', MibVersionNew, 20);
        // counts the leading versions that equal the selected word
        for (hitCount = 0; hitCount < mibVersions.length && newBuf.equals(mibVersions[hitCount]); hitCount++) {
        }
        ctx.context.hitCount = hitCount;
        return 1;
    }

    static int setSubDevice2(CtrlWindow ctx, Command cmd) {
        String[] params;
        int nParams;
        // Holds at most 16 address bytes; a variable larger than 16 overflows this buffer.
        char[] arBuf = new char[16];
        Variable var;

        long[] ll = new long[1];
        int i, j, num;

        if (cmd.params == null) {
            return cmd.reportError(ctx, "should be : setSubDevice(number [ip])");
        }
        params = AddressUtils.splitFields(' ', cmd.params, 2);
        nParams = params.length;

        if (!ctx.parseNumber(params[0], ll)) {
            return -1;
        }
        num = (int) ll[0];
        ctx.description.setSubDevice(num);

        if (nParams > 1) {
            if (params[1].charAt(0) != '^') {
                return cmd.reportError(ctx, "ip must be a var");
            }
            if ((var = ctx.resolveValue(params[1], false, null)) == null) {
                return -1;
            }
            j = var.data.size();
            for (i = 0; i < j; i++) {
                arBuf[i] = var.data.byteAt(i);
            }
            Session2 sess = ctx.context.session;

            // After the copy loop, i equals the variable's size, and that is what is passed to
            // findInterface.
            if ((num = sess.findInterface(i, 0, false)) == 0) {
                // The interface table holds at most 10 added entries; beyond that the subdevice is
                // not added and -1 is returned.
                if (sess.interfaceCount >= 10) {
                    ctx.view.showMessage("too many interfaces\ncannot add SubDevice");
                    return -1;
                }
                num = ++sess.interfaceCount;
                // entry num is filled with a copy of entry num - 1
                RecordHeader prev = sess.interfaces[num - 1];
                RecordHeader aux = new RecordHeader();
                aux.index = prev.index;
                aux.type = prev.type;
                aux.label = prev.label;
                aux.mask = prev.mask;
                aux.port = prev.port;
                aux.speed = prev.speed;
                aux.flags = prev.flags;
                PackedName prevAddress = prev.address;
                PackedName h = new PackedName();
                h.shortForm = prevAddress.shortForm;
                for (int k = 0; k < 16; k++) {
                    h.chars[k] = prevAddress.chars[k];
                }
                aux.address = h;
                sess.interfaces[num] = aux;
            }
            // Writes into entry num - 1, so with a found index the 1-based result selects the
            // matching 0-based slot.
            for (i = 0; i < j; i++) {
                sess.interfaces[num - 1].address.chars[i] = arBuf[i];
            }
            // A full 16-byte address is stored in long form; any shorter length is marked as short
            // form.
            if (j == 16) {
                sess.interfaces[num - 1].address.shortForm = 0;
            } else {
                sess.interfaces[num - 1].address.shortForm = 1;
            }
        }
        return 1;
    }

    static int getDeviceParam(CtrlWindow ctx, Command cmd) {
        String strVal;
        Variable var;
        String[] params;
        int nParams;
        Session2 sess;

        if (cmd.params == null) {
            return cmd.reportError(ctx, "getDeviceParam: no parameters");
        }
        params = AddressUtils.splitFields(' ', cmd.params, 3);
        nParams = params.length;

        if (nParams < 2) {
            return cmd.reportError(ctx, "should be : (param-name ^var [INTEGER | STR | BYTES | FLOAT | RUNTIME])");
        }
        // The leading character of the variable field is removed before lookup, and the variable
        // is created if missing.
        if ((var = ctx.resolveValue(params[1].substring(1), true, null)) == null) {
            return -1;
        }
        // Without a type field the type defaults to INTEGER.
        if (nParams < 3) {
            String[] padded = new String[3];
            padded[0] = params[0];
            padded[1] = params[1];
            padded[2] = "I";
            params = padded;
        }
        // A name starting with '^' or '"' is replaced by the variable's value or the unquoted
        // text.
        if (params[0].charAt(0) == '^' || params[0].charAt(0) == '"') {
            StringBuffer varName = new StringBuffer("");
            if (!ctx.quoteInto(params[0], varName)) {
                return cmd.reportError(ctx, "getDeviceParam: error in parname variable");
            }
            params[0] = varName.toString();
        }
        // Falls back to the global session when the window has no device context.
        if (ctx.context != null) {
            sess = ctx.context.session;
        } else {
            sess = com.telvavex.mv.kernel.MainMvConf.settings.session;
        }
        // RUNTIME is matched as a whole word, while other types are chosen by their first letter
        // only.
        if (params[2].equals("RUNTIME")) {
            if ((strVal = sess.getRuntimeParam(params[0])) == null) {
                var.data.setString("", (short) 4);
                return 0;
            }
        } else {
            // On a missing parameter the variable is reset to an empty value of the requested kind
            // and 0 is returned.
            if ((strVal = sess.getParam(params[0])) == null) {
                if (params[2].charAt(0) == 'I') {
                    var.data.setLong(0L, (short) 2);
                } else if (params[2].charAt(0) == 'F') {
                    var.data.setDouble(0.0);
                } else {
                    var.data.setString("", (short) 4);
                }
                return 0;
            }
        }
        switch (params[2].charAt(0)) {
            case 'F':
                var.data.setParsed(strVal, 72, 0, 0, null);
                break;
            case 'I':
                var.data.setParsed(strVal, 2, 0, 0, null);
                break;
            case 'S':
                var.data.setParsed(strVal, 4, 1, 1, null);
                break;
            case 'R':
                var.data.setParsed(strVal, 4, 1, 1, null);
                break;
            case 'B':
                var.data.setParsed(strVal, 4, 2, 1, null);
                break;
            default:
                return cmd.reportError(ctx, "invalid type");
        }
        return 1;
    }

    static int setDeviceParam(CtrlWindow ctx, Command cmd) {
        int ret;
        String[] params;
        String value;
        Variable var;
        int nParams;
        boolean nosave;
        Session2 sess;
        long[] ll = new long[1];

        if (cmd.params == null) {
            return cmd.reportError(ctx, "setDeviceParam no parameters");
        }
        if ((nParams = (params = AddressUtils.splitFields(' ', cmd.params, 4)).length) < 2) {
            return cmd.reportError(ctx, "should be : (param-name [^var | number | string] [INTEGER | STR | BYTES | FLOAT | RUNTIME] [NoSave])");
        }
        if (ctx.context != null) {
            sess = ctx.context.session;
        } else {
            sess = com.telvavex.mv.kernel.MainMvConf.settings.session;
        }
        if (nParams < 3) {
            String[] padded = new String[3];
            padded[0] = params[0];
            padded[1] = params[1];
            padded[2] = "I";
            params = padded;
        }
        // The flag is true by default and is false only when a fourth field starting with 'N'
        // (NoSave) is given.
        nosave = true;
        if (nParams > 3) {
            if (params[3].charAt(0) == 'N') {
                nosave = false;
            }
        }
        StringBuffer varValue = new StringBuffer("");
        value = params[1];
        // With a '^' value the variable is formatted according to the type letter; an unknown
        // letter fails before anything is stored.
        if (value.charAt(0) == '^') {
            if ((var = ctx.resolveValue(value, false, null)) == null) {
                return -1;
            }
            switch (params[2].charAt(0)) {
                case 'F':
                    var.data.appendFormatted(varValue, 72, 0, 0);
                    break;
                case 'I':
                    var.data.appendFormatted(varValue, 2, 0, 0);
                    break;
                case 'S':
                    var.data.appendFormatted(varValue, 4, 1, 1);
                    break;
                case 'R':
                    var.data.appendFormatted(varValue, 4, 1, 1);
                    break;
                case 'B':
                    var.data.appendFormatted(varValue, 4, 2, 1);
                    break;
                default:
                    return cmd.reportError(ctx, "invalid type");
            }
        } else if (value.charAt(0) == '"') {
            int inx;
            // The text up to a closing quote is kept; without a closing quote everything after the
            // opening quote is used.
            if ((inx = value.indexOf('"', 1)) != -1) {
                value = value.substring(0, inx);
            }
            varValue.setLength(0);
            varValue.append(value.substring(1));
        } else if (params[2].charAt(0) == 'S') {
            varValue.append(value);
        } else if (!params[1].equals("DELETE")) {
            if (!ctx.parseNumber(value, ll)) {
                return -1;
            }
            long lValue = ll[0];
            varValue.append(lValue + "");
        }
        if (params[0].charAt(0) == '^' || params[0].charAt(0) == '"') {
            StringBuffer varName = new StringBuffer("");
            if (!ctx.quoteInto(params[0], varName)) {
                return cmd.reportError(ctx, "setDeviceParam: error in parname variable");
            }
            params[0] = varName.toString();
        }
        // Deleting ignores the value buffer and always returns 1.
        if (params[1].equals("DELETE")) {
            if (params[2].equals("RUNTIME")) {
                sess.removeRuntimeParam(params[0]);
            } else {
                sess.removeParam(params[0], nosave);
            }
            return 1;
        }
        if (params[2].equals("RUNTIME")) {
            ret = sess.setRuntimeParam(params[0], varValue.toString());
        } else {
            ret = sess.setParam(params[0], varValue.toString(), nosave);
        }
        // A -1 from the session means the parameter table is full.
        if (ret == -1) {
            return cmd.reportError(ctx, "too many device params");
        }
        return 1;
    }

    static int findLBString2(CtrlWindow ctx, Command cmd) {
        int ret;
        String[] params;
        Variable var;
        String findStr;
        int nParams;
        int eid;

        long[] ll = new long[1];
        long inx;
        int i;
        StringBuffer findBuf;
        String str;

        if (cmd.params == null || cmd.targetVar == null || cmd.params.charAt(0) != '/' || cmd.targetVar.charAt(0) != '$') {
            return cmd.reportError(ctx, "findLBString: problems with parameters");
        }
        if ((nParams = (params = AddressUtils.splitFields(' ', cmd.params, 3)).length) < 2) {
            return cmd.reportError(ctx, "should be : reg=findLBString(/list-box-id string [word#])");
        }
        // The '/' prefix is stripped before the list box id is parsed.
        if (!ctx.parseNumber(params[0].substring(1), ll)) {
            return -1;
        }
        eid = (int) ll[0];
        str = params[1];

        if (str.charAt(0) == '^') {
            if ((var = ctx.resolveValue(str, true, null)) == null) {
                return -1;
            }
            findStr = var.data.text().toString();
        } else if (str.charAt(0) == '"') {
            int i1;
            if ((i1 = (findStr = str.substring(1)).indexOf('"')) != -1) {
                findStr = findStr.substring(0, i1);
            }
        } else {
            return cmd.reportError(ctx, "should be : reg=findLBString(/list-box-id string [word#])");
        }
        if (nParams == 2) {
            inx = ctx.view.findItem(eid, findStr);
        } else {
            if (!ctx.parseNumber(params[2], ll)) {
                return -1;
            }
            i = (int) (ll[0]);

            // compare the given tab-separated column of every list box row
            nParams = ctx.view.getItemCount(eid);
            findBuf = new StringBuffer("");
            inx = -1;
            for (ret =  0; ret < nParams; ret++) {
                ctx.view.getItemText(eid, ret, findBuf);
                String[] columns;
                // Rows with fewer columns than the word number never match; only the first 20
                // tab-separated columns are considered.
                if (i < (columns = AddressUtils.splitFields('\t', findBuf.toString(), 20)).length
                        && columns[i].equals(findStr)) {
                    inx = ret;
                    break;
                }
            }
        }
        // The found row index, or -1 when no row matches, is stored in the result register; the
        // return value is 1 only on a match.
        ctx.variables[cmd.resultIndex] = (int) inx;
        return (int) inx >= 0 ? 1 : 0;
    }
}
