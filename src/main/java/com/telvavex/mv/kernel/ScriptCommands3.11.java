package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;
import com.text.format.Formatter;
import java.io.IOException;
import java.io.Writer;
import javax.swing.JOptionPane;

/**
 * Script command handlers.
 */
public class ScriptCommands3
{

    public CardSpec config = null;

    Describer bitmapCache = null;

    // ------------------------------------------------------------------
    // getDeviceName: writes a device's title, subtitle and type name into variables
    static int getDeviceName(Context context, Command command)
    {
        long[] val = new long[1];
        Device device;
        if (command.params != null)
        {
            // At most two space-separated fields: "type[,num]" and an optional WITHPARENTS
            // keyword.
            String[] paramv = AddressUtils.splitFields(' ', command.params, 2);
            if (paramv.length <= 0)
                return command.reportError(context, "error in getDeviceName1");
            String[] subParamv = AddressUtils.splitFields(',', paramv[0], 2);
            if (!context.parseNumber(subParamv[0], val))
                return command.reportError(context, "error in getDeviceName1, subpar1");
            int deviceType = (int)val[0];
            if (subParamv.length >= 2)
            {
                if (!context.parseNumber(subParamv[1], val))
                    return command.reportError(context, "error in getDeviceName1, subpar2");
                int deviceNum = (int)val[0];
                // Out-of-range indices return 0 without reporting an error; a negative index is
                // not checked here.
                if (deviceType >= Device.registry.size()) return 0;
                DeviceType dt = (DeviceType) Device.registry.elementAt(deviceType);
                if (deviceNum >= dt.devices.size()) return 0;
                device = (Device) dt.devices.elementAt(deviceNum);
            }
            else if (paramv.length >= 2 && paramv[1].equalsIgnoreCase("WITHPARENTS"))
            {
                device = MainMvConf.context.devices.getDeviceWithParents(deviceType);
                if (device == null) return 0;
            }
            else
            {
                device = MainMvConf.context.devices.getDevice(deviceType);
                if (device == null) return 0;
            }
        }
        else
        {
            // With no params the device of the context's own model is used; that path assumes the
            // model and its device are present.
            device = context.context.model.device;
        }
        // Device title goes to the result variable
        String deviceName = device.title;
        // The title is written before the target table is looked up, so the result variable is
        // already set even when the toVar error below is returned.
        Variable variable = (context.variableTable).createVariable(command.resultIndex);
        variable.setString(deviceName);
        // Subtitle and type name go to entries 1 and 2 of the target table
        VariableTable vt = context.getVarTable(command.targetVar, false);
        if (vt == null) return command.reportError(context, "getDeviceName1: error in toVar");
        Variable v1 = vt.getVariable(1);
        // Entries 1 and 2 are created on demand, and a missing subtitle or type is stored as an
        // empty string, so old values never linger.
        if (v1 == null) v1 = vt.createVariableAt(1);
        if (device.subtitle != null)
            v1.data.setText(device.subtitle, (short) 4);
        else
            v1.data.setText("", (short) 4);
        Variable v2 = vt.getVariable(2);
        if (v2 == null) v2 = vt.createVariableAt(2);
        if (device.type != null)
            v2.data.setText(device.type.name, (short) 4);
        else
            v2.data.setText("", (short) 4);
        return 1;
    }

    // ------------------------------------------------------------------
    // addNewDevice2: opens the describe dialog for a new device of the given type
    static int addNewDevice2(Context context, Command command)
    {
        // Defaults to device type 1 when no title matches the quoted name.
        int index2 = 1;
        // charAt(0) requires non-empty params; a leading '@' selects a numeric index instead of a
        // title.
        if (command.params.charAt(0) != '@')
        {
            StringBuffer tmpbuf = new StringBuffer("");
            if (!context.quoteInto(command.params, tmpbuf))
                return command.reportError(context, "syntax should be :addNewDevice(devtypestring)");
            int i;
            // Loop runs 1..size inclusive, so device indices here are treated as 1-based.
            for (i = 1; i <= MainMvConf.context.devices.deviceTypes.size(); i++)
            {
                Device dev = MainMvConf.context.devices.getDevice(i);
                if (dev != null && dev.title.equalsIgnoreCase(tmpbuf.toString()))
                {
                    index2 = i; break;
                }
            }
        }
        else
        {
            index2 = context.resolveIndex((int)AddressUtils.parseNumberDefault(command.params.substring(1)));
        }
        DeviceDesc deviceDesc = MainMvConf.context.devices.getDeviceDesc(index2);
        if (deviceDesc == null) return 0;
        // The record is created before currentMap is checked, so a 0 return from the next check
        // still leaves the new record in place.
        Device2 device2 = MainMvConf.context.records.createRecord(deviceDesc.config.title, "",
                MainMvConf.getMapNameFor(context), null);
        if (MainMvConf.context.currentMap == null)
            return 0;
        // The dialog context is built only for its construction side effect; its reference is not
        // kept.
        new Context("DLG_DESCRIBE", "@local\\describe", MainMvConf.context.mainFrame, device2, context.linked,
                0, null, null, 0, null, null);
        return 1;
    }

    // ------------------------------------------------------------------
    // expandRanges
    // Expands a range spec into a StringBuffer result.  Returns count or 0 on error.
    static int expandRanges(Context context, StringBuffer result, String range)
    {
        int resw = 0;
        int resw2 = 0;
        // Single-element array used as an out-parameter for parseNumber; each successful parse
        // overwrites val[0].
        long[] val = new long[1];
        int[] result3 = new int[1];

        result.setLength(0);

        // We'll work with a remaining string and position indexes
        String remaining = range;

        while (true)
        {
            int commaIdx = remaining.indexOf(',');
            String tok;
            if (commaIdx != -1)
            {
                tok = remaining.substring(0, commaIdx);
                // we consume through the comma later
            }
            else
            {
                tok = remaining;
            }

            // charAt(0) throws on an empty token, so an empty range string or two adjacent commas
            // cannot reach the range logic.
            if (tok.charAt(0) == '^')
            {
                Variable pvar = context.resolveValue(tok, false, result3);
                if (pvar == null) return 0;
                if ((pvar.data.getType() == 4) ||
                    (pvar.data.getType() == 68))
                {
                    // A string variable's characters are copied verbatim into the result, so a
                    // "^n" token contributes its whole text rather than a numeric range.
                    int origSize = pvar.data.getLength();
                    // resw counts characters emitted so far and doubles as the read index into the
                    // variable, so reading starts at pvar offset resw, not at 0, when earlier
                    // tokens already produced output.
                    int endVal = origSize + resw;
                    for (; resw < endVal; )
                    {
                        if (resw2 >= result.length())
                            result.setLength(resw2 + 1);
                        result.setCharAt(resw2++, pvar.data.getChar(resw++));
                    }
                    if (commaIdx != -1)
                    {
                        remaining = remaining.substring(commaIdx + 1);
                        continue;
                    }
                    // When the string variable is the last token, its count is returned here; a
                    // "^" token naming a non-string variable falls through and is parsed as a
                    // number instead.
                    return resw;
                }
            }
            // Within one comma-separated token, "a>b" means the inclusive range a..b; without '>'
            // the token is the single value a.
            int commaIdx2 = tok.indexOf('>');
            String tok2 = commaIdx2 != -1 ? tok.substring(0, commaIdx2) : tok;
            long value;
            if (!context.parseNumber(tok2, val))
                value = 0x12C; // 300
            else
                value = val[0];
            long value2 = value;
            if (commaIdx2 != -1)
            {
                // the upper bound is read from the rest of the remaining text
                String tok3 = remaining.substring(commaIdx2 + 1);
                if (!context.parseNumber(tok3, val))
                    value2 = 0x12C; // 300
                else
                    value2 = val[0];
            }
            // Only byte values 0..255 with low <= high are accepted, e.g. "65>67" yields "ABC" and
            // adds 3 to the count, while "70>65" or "250>300" returns 0 for the whole spec.
            if (value2 > 255 || value2 < 0 || value2 < value || value < 0)
            {
                return 0;
            }
            while (value <= value2)
            {
                if (resw2 >= result.length())
                {
                    result.setLength(resw2 + 1);
                }
                result.setCharAt(resw2++, (char)value++);
                resw++;
            }
            if (commaIdx == -1) break;
            remaining = remaining.substring(commaIdx + 1);
        }
        return resw;
    }

    // ------------------------------------------------------------------
    // resetCounters
    static int resetCounters(Context context, Command command)
    {
        int res = 0;
        long[] lval = new long[1];
        if (command.resultIndex != 0)
        {
            // system variable index result
            context.variables[command.resultIndex] = MainMvConf.simFlags;
        }
        if (command.params != null)
        {
            if (context.parseNumber(command.params, lval))
            {
                MainMvConf.simFlags = (int)lval[0];
            }
        }
        Device2 device2 = context.context;
        if (device2 != null)
        {
            device2.pendingCount = 0;
            if (device2.primaryWindow != null)
            {
                // Slot 0 of the window variables is cleared and the session reset only when a
                // primary window exists; pendingCount is cleared regardless.
                device2.primaryWindow.variables[0&0xFFFF] = 0;
                device2.primaryWindow.state = 0;
                device2.session.reset(0);
            }
        }
        return 1;
    }

    // ------------------------------------------------------------------
    // clearDebugLog
    static int clearDebugLog()
    {
        // Opening in "w" mode truncates the log; a single blank line is then written and the line
        // counter reset to match.
        Writer writer = FileUtil.openWriter(SnmpUtil.logFile, null, "w", true);
        if (writer != null)
        {
            try
            {
                Formatter.write(writer, "%s\n", new Object[]{" "});
            }
            catch (IOException ex)
            {}
            FileUtil.closeQuietly(writer);
            SnmpUtil.lineCount = 0;
        }
        Context context = MainMvConf.manager.findWindow(AddressUtils.baseName("deblog"), null);
        if (context != null)
        {
            // Only an already open "deblog" window is scrolled; none is created.
            context.view.scrollTo(10);
        }
        return 1;
    }

    // ------------------------------------------------------------------
    // showError
    static int showError(Context context, Command command)
    {
        StringBuffer tmpbuf = new StringBuffer("");
        boolean ensureIdle = false;
        String name = command.params;
        if (name.startsWith("STOP_ON_LOCAL_SERVER "))
        {
            ensureIdle = true;
            // 21 is the length of "STOP_ON_LOCAL_SERVER " including the trailing space.
            name = name.substring(21);
        }
        if (!context.quoteInto(name, tmpbuf))
            return command.reportError(context, "showError: Cannot get string");
        if (ensureIdle)
        {
            // The idle timer is restarted before the modal dialog blocks, and only when it exists
            // and timers are enabled.
            if (MainMvConf.idleTimer != null && MainMvConf.timerEnabled)
                MainMvConf.idleTimer.restart();
            // Message type 0 is JOptionPane.ERROR_MESSAGE.
            JOptionPane.showMessageDialog(MainMvConf.rootFrame, tmpbuf.toString(), "Error!", 0);
        }
        else
        {
            context.view.appendOutput(tmpbuf.toString());
        }
        return 1;
    }

    // ------------------------------------------------------------------
    // showMessage: params are "text@title"
    static int showMessage(Context context, Command command)
    {
        boolean ensureIdle = false;
        String name = command.params;
        String message;
        String title;
        if (name.startsWith("STOP_ON_LOCAL_SERVER "))
        {
            ensureIdle = true;
            name = name.substring(21);
        }
        // Only the first '@' splits text and title, so any later '@' stays in the title; the title
        // is not passed through quoteInto.
        int idx = name.indexOf('@');
        if (idx != -1)
        {
            message = name.substring(0, idx);
            title = name.substring(idx + 1);
        }
        else
        {
            title = "";
            message = name;
        }
        StringBuffer tmpbuf = new StringBuffer();
        if (!context.quoteInto(message, tmpbuf))
            return command.reportError(context, "showMessage: Cannot get string");
        if (ensureIdle)
        {
            if (MainMvConf.idleTimer != null && MainMvConf.timerEnabled)
                MainMvConf.idleTimer.restart();
            // Message type 1 is JOptionPane.INFORMATION_MESSAGE.
            JOptionPane.showMessageDialog(MainMvConf.rootFrame, tmpbuf.toString(), title, 1);
        }
        else
        {
            context.view.showMessage(title, tmpbuf.toString());
        }
        return 1;
    }

    // ------------------------------------------------------------------
    // askConfirm
    static int askConfirm(Context context, Command command)
    {
        StringBuffer tmpbuf = new StringBuffer("");
        if (!context.quoteInto(command.params, tmpbuf))
            return command.reportError(context, "getConfirm: Cannot get string");
        boolean result2;
        // Returns 1 when confirmed and 0 otherwise; the assignment to result2 is not otherwise
        // used.
        if ((result2 = context.view.confirm(tmpbuf.toString())))
            return 1;
        return 0;
    }

    // ------------------------------------------------------------------
    // askYesNo
    static int askYesNo(Context context, Command command)
    {
        StringBuffer tmpbuf = new StringBuffer("");
        if (!context.quoteInto(command.params, tmpbuf))
            return command.reportError(context, "getYesNo: Cannot get string");
        // The view's answer is returned unchanged as the command result.
        return context.view.askYesNo(tmpbuf.toString());
    }

    // ------------------------------------------------------------------
    // checkLine
    static int checkLine(Context context, Command command)
    {
        int id, lineNo = -1;
        long[] val = new long[1];
        String[] paramv = AddressUtils.splitFields(' ', command.params, 2);
        int paramc = paramv.length;
        // Params must start with "/id"; the optional line number defaults to -1.
        if (paramc > 0 && paramv[0].charAt(0) == '/')
        {
            if (!context.parseNumber(paramv[0].substring(1), val)) return -1;
            id = (int)val[0];
            if (paramc > 1)
            {
                if (!context.parseNumber(paramv[1], val)) return -1;
                lineNo = (int)val[0];
            }
            // The result is inverted: 1 means the line does not match, 0 means it matches.
            if (!context.view.lineMatches(id, lineNo))
                return 1;
            else
                return 0;
        }
        return command.reportError(context, "must be : /id [line#]");
    }

    // ------------------------------------------------------------------
    // setDisplayFlag
    static int setDisplayFlag(Context context, Command command)
    {
        boolean flag = true;
        // Any params starting with 'N' turn the flag off; empty params would throw on charAt(0).
        if (command.params != null && command.params.charAt(0) == 'N')
            flag = false;
        // The new scope is one level deeper than the command.
        context.enterScope(command.depth + 1, context.parent, flag);
        return 1;
    }

    // ------------------------------------------------------------------
    // initCombo2: fills combo/list items from menus, devices or records
    static int initCombo2(Context context, Command command)
    {
        long[] val = new long[1];

        MibItem pitem = null;
        int index2;
        int first = 0;
        int n = 0;
        int result = 0;
        char type = '\0';
        char prefix;

        String[] paramv = new String[5];

        // Fixed capacities: up to 30 item ranges and 20 filter ranges, matching the limits passed
        // to parseVarList.
        NumRange[] ranges = new NumRange[30];
        for (int i = 0; i < 30; i++) ranges[i] = new NumRange();
        int rangeCount;

        NumRange[] rangec = new NumRange[20];
        for (int i = 0; i < 20; i++) rangec[i] = new NumRange();
        int index;

        int result3 = 0;
        int devFlag = 0;
        int paramc;

        if (command.params != null && command.params.charAt(0) == '@')
        {
            Describer description = context.description;
            if (command.params == null)
                return command.reportError(context, "no params");

            // With a target variable and no label, the item spec and params may come in either
            // order; the '@' side always becomes paramv[0].
            if (command.targetVar != null && command.label.equals(""))
            {
                if (command.targetVar.charAt(0) == '@')
                {
                    paramv[0] = command.targetVar;
                    paramv[1] = command.params;
                }
                else if (command.targetVar.charAt(0) == '^' && command.params.charAt(0) == '@')
                {
                    paramv[0] = command.params;
                    paramv[1] = command.targetVar;
                }
                else
                    return command.reportError(context, "syntax error");
                paramc = 2;
            }
            else
            {
                paramv = AddressUtils.splitFields(' ', command.params, 5);
                paramc = paramv.length;
                if (paramc <= 0)
                    return command.reportError(context, "syntax error");
            }

            String name2 = paramv[0];
            prefix = paramv[0].charAt(0); // '@', '^', or '['
            if (prefix == '[')
            {
                int index3 = paramv[0].indexOf(']');
                if (index3 != -1)
                    name2 = name2.substring(0, index3);
            }
            rangeCount = context.parseVarList(name2.substring(1), ranges, 30, prefix);
            if (rangeCount < 0)
                return -1;

            if (paramc > 1)
            {
                // A "-" placeholder skips the bits argument; bits then stays 0, which disables the
                // bit filter below.
                if (paramv[1].charAt(0) != '-' && !context.parseNumber(paramv[1], val))
                    return -1;
            }
            long bits = val[0]; // bits
            if (paramc > 2)
            {
                if (paramv[2].charAt(0) != '-')
                {
                    // A third argument other than "-" gives an index filter; once n > 0 it
                    // replaces the bit filter.
                    if ((n = context.parseVarList(paramv[2], rangec, 20, '\0')) == 0)
                        return -1;
                }
                // A fourth argument starting with 'O' keeps only records whose session matches.
                if (paramc > 3 && paramv[3].charAt(0) == 'O')
                {
                    result3 = 1;
                }
            }
            for (int i = 0; i < rangeCount; i++)
            {
                int resw;
                if (prefix == '[')
                {
                    index = resw = 0;
                }
                else
                {
                    index = ranges[i].low;
                    resw = ranges[i].high;
                    // A high of 0 means the single index low.
                    if (resw == 0)
                        resw = index;
                    if (index > resw)
                        return 0;
                }
                for (int j = index; j <= resw; j++)
                {
                    if (prefix == '@')
                    {
                        if ((pitem = description.entryAt(j, context)) == null)
                            return command.reportError(context, "item " + j + " is undefined");
                    }
                    // With a '[' prefix pitem is never assigned here, so the item from an earlier
                    // iteration, or null, is used.
                    type = pitem.type.charAt(1);
                    // Only types 'j', 'd' and 'm' (the second character of the type string) fill
                    // lists; others are skipped.
                    if ((char)type != 'j' && (char)type != 'd' && (char)type != 'm')
                        continue;
                    if (pitem.itemId == 0)
                        return command.reportError(context, "item must have an id");
                    String pdata = pitem.format;

                    String[] items;
                    if ((char)type == 'd')
                    {
                        // Device offsets other than 0 and 3 list device types; offsets 0 and 3
                        // list records.
                        if (pitem.offset != 0 && pitem.offset != 3)
                            devFlag = 1;
                        if (devFlag != 0)
                        {
                            // The +1 and +2 leave room for 1-based indexing and for the extra
                            // format entry added at k == 0.
                            result = MainMvConf.context.devices.deviceTypes.size() + 1;
                        }
                        else
                        {
                            result = MainMvConf.context.records.count() + 2;
                        }
                        // result is never 0 here since both counts are at least 1.
                        if (result == 0)
                            continue;
                        items = new String[result];
                    }
                    else
                    {
                        if (pdata == null)
                        {
                            pdata = pitem.lookupMenu(context);
                        }
                        if ((char)type == 'm' || (char)type == 'j')
                        {
                            if (pdata == null)
                                return command.reportError(context, "item must have a menu");
                            items = AddressUtils.splitFields(',', pdata, 100);
                            result = items.length;
                            if (result == 0)
                                return 0;
                        }
                        else
                            return command.reportError(context, "invalid item type");
                    }
                    index2 = 0;
                    index = pitem.offset;
                    // k is the device or record index for 'd' items and the menu position
                    // otherwise; index2 counts accepted entries, so items is compacted in place.
                    for (int k = 0; k < result; k++)
                    {
                        if ((char)type == 'd')
                        {
                            if (devFlag != 0)
                            {
                                Device device2;
                                if (k == 0 || (device2 = MainMvConf.context.devices.getDeviceWithParents(k)) == null)
                                    continue;
                                if ((device2.linkId == 0 && pitem.offset == 2) ||
                                        (device2.linkId <= 0 && pitem.offset == 2))
                                    continue;
                                index = device2.linkId;
                                pdata = device2.title;
                            }
                            else
                            {
                                if (k == 0 && pitem.format != null)
                                {
                                    items[index2++] = pitem.format;
                                }
                                Device2 device2;
                                if ((device2 = MainMvConf.context.records.getRecord(k)) == null || device2.parent != null)
                                    continue;
                                // Records whose device linkId is 21362 are listed only when the
                                // offset is 3.
                                if ((index = device2.model.device.linkId) == 21362 && pitem.offset != 3)
                                    continue;
                                if (result3 != 0 && device2.session.matchesAt(0, 0, true) == 0)
                                    continue;
                                pdata = device2.baseName;
                            }
                            if (paramc > 2 && n > 0)
                            {
                                if (AddressUtils.findRange(rangec, n, index) == 0)
                                    continue;
                            }
                        }
                        else
                        {
                            int index3 = items[k].indexOf('=');
                            if (index3 != -1)
                            {
                                // A menu entry "text=n" gives its value n; otherwise values
                                // continue from pitem.offset, rising by one per entry.
                                index = (int)AddressUtils.parseNumberAt(items[k], (int[])null, index3 + 1);
                                items[k] = items[k].substring(0, index3);
                            }
                            pdata = items[k];
                        }
                        if (n == 0)
                        {
                            // Value 0, zero bits or a set bit passes; bitMasks64 is indexed
                            // value-1, so value 1 tests entry 0 and values above 32 are dropped.
                            if (index == 0 || bits == 0 || (index <= 32 && (bits & MainMvConf.bitMasks64[index - 1]) != 0))
                                items[index2++] = pdata;
                        }
                        else
                        {
                            if (AddressUtils.findRange(rangec, n, index) != 0)
                                items[index2++] = pdata;
                        }
                        index++;
                    }
                    result = index2;

                    context.view.setListItems(pitem.itemId, items, result, false);
                }
            }

            if (context.linked != null && !context.linked.disposed)
            {
                context.view.refresh();
            }
            // result holds the count for the last item filled, so an empty last list returns 0.
            if (result == 0)
                return 0;

            if ((char)type == 'd')
            {
                if (MainMvConf.context.currentMap == null)
                {
                    context.view.clear();
                    return -1;
                }
                else
                {
                    String name;
                    if (devFlag != 0)
                        name = MainMvConf.context.currentMap.info.name;
                    else
                        name = MainMvConf.context.currentMap.name;
                    // The current map is preselected: its info name for device types, its own name
                    // for records.
                    context.view.setListSelection(pitem.itemId, name, true);
                }
            }
            return 1;
        }
        return command.reportError(context, "should be : initCombo(items [bits] [range] [ON])");
    }

    // ------------------------------------------------------------------
    // handleVarsFile: loads or saves a vars file on a background thread
    static int handleVarsFile(Context context, Command command)
    {
        StringBuffer extraParam = new StringBuffer("");
        String[] paramv;
        if (command.params == null ||
            (paramv = AddressUtils.splitFields(' ', command.params, 3)) == null ||
            paramv.length < 3 ||
            !context.quoteInto(paramv[2], extraParam))
        {
            return command.reportError(context, "error in: varsFile");
        }
        int cmd;
        if (paramv[1].equalsIgnoreCase("LOAD"))
            cmd = 1;
        else if (paramv[1].equalsIgnoreCase("SAVE"))
            cmd = 2;
        else
            return command.reportError(context, "error in: varsFile operation");
        // Operation 1 is LOAD and 2 is SAVE; paramv[0] is the file name and the quoted third field
        // an extra argument.
        ScriptState state = new ScriptState(command, context, paramv[0], extraParam.toString(),
                null, cmd, 0L, null);
        FileTransferThread thread = new FileTransferThread(state);
        // -1 tells the caller the command continues on the thread; the thread object is not
        // otherwise used.
        return -1;
    }

    // ------------------------------------------------------------------
    // findVar: looks up the ^n table named at the start of the command's params
    static VariableTable findVar(Context context, Command command, VariablePage variablePage)
    {
        long[] val = new long[1];
        if (command.params != null && command.params.charAt(0) == '^')
        {
            String name = command.params.substring(1);
            int idx = name.indexOf(' ');
            if (idx != -1)
                name = name.substring(0, idx);
            if (!context.parseNumber(name, val))
            {
                return null;
            }
            int i = (int)val[0];
            VariableTable varTable;
            if ((varTable = variablePage.getPage(i)) != null)
            {
                return varTable;
            }
            // An error is reported and null returned; callers return -1 on null.
            command.reportError(context, "undefined ^" + i + " var");
        }
        else
        {
            command.reportError(context, "must have (^var)");
        }
        return null;
    }

    // ------------------------------------------------------------------
    // copyVar
    static int copyVar(Context context, Command command)
    {
        VariableTable varTab;
        // The table is looked up in the parent and a copy is installed in this context, so later
        // edits do not touch the parent's table.
        if ((varTab = findVar(context, command, context.parent.variableTable)) == null)
            return -1;
        VariableTable varTabNew = new VariableTable();
        // copyFrom fills a fresh table, so the copy is kept apart from the source.
        varTabNew.copyFrom(varTab);
        context.variableTable.setPage(varTabNew, command.resultIndex);
        return 1;
    }

    // ------------------------------------------------------------------
    // changeVarIndex
    static int changeVarIndex(Context context, Command command)
    {
        long[] val = new long[1];
        if (command.params != null && command.params.charAt(0) == '^')
        {
            String[] paramv = AddressUtils.splitFields(' ', command.params, 3);
            if (paramv.length != 3)
                return command.reportError(context, "changeVarIndex: error in parameters");
            VariableTable varTab;
            if ((varTab = findVar(context, command, context.variableTable)) == null)
                return -1;
            if (!context.parseNumber(paramv[1], val))
                return -1;
            int vindex = (int)val[0];
            if (!context.parseNumber(paramv[2], val))
                return -1;
            varTab.setFieldValue(vindex, (int)val[0]);
            return 1;
        }
        return command.reportError(context, "must have (^var index [+|-]value)");
    }

    // ------------------------------------------------------------------
    // copyVars
    static int copyVars(Context context, Command command)
    {
        long[] val = new long[1];
        if (command.params != null && command.params.charAt(0) == '^')
        {
            if (!context.parseNumber(command.params.substring(1), val))
                return -1;
            int index2 = (int)val[0];
            VariableTable varTabFrom;
            if ((varTabFrom = context.variableTable.getPage(index2)) == null)
                return command.reportError(context, "undefined Var");
            VariableTable varTabNew = new VariableTable();
            varTabNew.copyFrom(varTabFrom);
            // Copies this context's page into the parent under the same index.
            context.parent.variableTable.setPage(varTabNew, index2);
            return 1;
        }
        else
        {
            VariableTable varTable = context.blockVars;
            VariableTable varTable2 = context.parent.blockVars;
            for (int i = 0; i < varTable.size(); i++)
            {
                Variable vto, vfrom;
                if ((vfrom = varTable.getVariable(i)) != null)
                {
                    vto = varTable2.findEqual(vfrom);
                    // When findEqual returns the source variable itself, a new variable is added
                    // to the parent and receives the copy.
                    if (vto == vfrom)
                        vto = varTable2.addNewVariable(0);
                    vto.copyFrom(vfrom);
                }
            }
            varTable = context.backupVars;
            varTable2 = context.parent.backupVars;
            for (int i = 0; i < varTable.size(); i++)
            {
                Variable vto, vfrom;
                if ((vfrom = varTable.getVariable(i)) != null)
                {
                    vto = varTable2.findEqual(vfrom);
                    if (vto == vfrom)
                        vto = varTable2.addNewVariable(0);
                    vto.copyFrom(vfrom);
                }
            }
        }
        return 1;
    }

    // ------------------------------------------------------------------
    // refreshUpdate
    static int refreshUpdate(Context context)
    {
        int id = context.id;
        // The parent view's current index is set to this context's id.
        context.parent.view.setCurrentIndex(id);
        return 1;
    }

    // ------------------------------------------------------------------
    // scrollListBox
    static int scrollListBox(Context context, Command command)
    {
        if (command.params != null && command.params.charAt(0) == '/')
        {
            // The list id is read from after the '/'.
            int listId = (int)AddressUtils.parseNumberAt(command.params, (int[])null, 1);
            context.view.scrollTo(listId);
            return 1;
        }
        return command.reportError(context, "params must be : (/list-box-id)");
    }
}
