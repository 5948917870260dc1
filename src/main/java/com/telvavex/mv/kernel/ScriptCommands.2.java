package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;
import com.telvavex.mv.logging.AlarmManager;

/**
 * Script command implementations: sending clicks, alarm and debug messages,
 * string splitting and conversions between items and variables.
 */
public class ScriptCommands {

    public MapData config = null;

    WidgetKind bitmapCache = null;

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
    static int sendClick(Context ctx, ConfigSettings cmd) {
        StringBuffer sb = new StringBuffer(1);
        long[] val = new long[1];

        if (cmd.params == null)
            return cmd.reportError(ctx, "error sendClick");

        String[] argv = AddressUtils.splitFields(' ', cmd.params, 4);
        int argc = argv.length;

        if (argc <= 0)
            return cmd.reportError(ctx, "sendClick: Not enough parameters");

        // Parse control ID
        if (!ctx.parseNumber(argv[0], val))
            return cmd.reportError(ctx, "sendClick: error in controlid");
        int controlId = (int) val[0];

        if (argc > 1) {
            // Parse click list: target[,"param"]
            String[] clickList = AddressUtils.splitFields(',', argv[1], 2);

            StringBuffer sbClickList = new StringBuffer("");
            if (clickList.length >= 2) {
                // The optional parameter is resolved once and copied onto each receiving window's
                // noParentName before its click is delivered.
                if (!ctx.quoteInto(clickList[1], sbClickList))
                    return cmd.reportError(ctx, "sendClick: error in click parameter");
            }

            // Special "PARENT" target: send click to our parent context
            if (clickList[0].equals("PARENT") && ctx.parent != null) {
                if (clickList.length >= 2)
                    ctx.parent.noParentName = sbClickList.toString();
                ctx.parent.view.postClick(controlId, 1);
                return 1;
            }

            // "BROTHERS" target: send click to all siblings with same parent
            if (clickList[0].equals("BROTHERS") && ctx.parent != null) {
                // The bound is inclusive because lastIndex is the index of the last slot, not the
                // count; null slots are skipped.
                for (int i = 0; i <= MainMvConf.manager.lastIndex(); i++) {
                    Context brother = (Context) MainMvConf.manager.elementAt(i);
                    if (brother != null && brother != MainMvConf.auxWindow
                            && brother != ctx && brother.parent == ctx.parent) {
                        if (clickList.length >= 2)
                            brother.noParentName = sbClickList.toString();
                        brother.view.postClick(controlId, 1);
                    }
                }
                return 1;
            }

            // Extract the target window name
            if (!ctx.quoteInto(clickList[0], sb))
                return cmd.reportError(ctx, "sendClick: error in descriptor name");

            boolean sameDevOnly = false;
            // The whole parameter string is searched, so "SAMEDEVONLY" is honoured in any
            // position, even inside a quoted click parameter.
            if (cmd.params.indexOf("SAMEDEVONLY") != -1)
                sameDevOnly = true;

            // Execute the click
            boolean immediate = false;
            boolean includeLocalOnly = false;
            if (argc > 2) {
                // Only the third field is checked for NOW or LOCALONLY, so the two cannot be
                // combined.
                if (argv[2].equals("NOW"))
                    immediate = true;
                if (argv[2].equals("LOCALONLY"))
                    includeLocalOnly = true;
            }

            // Iterate all managed windows plus the device's own description
            Context target = null;
            Context parentCtx = null;
            // The extra iteration past lastIndex visits the device's own description, which may
            // not be in the manager list; it is skipped once that description was already clicked
            // through the list.
            for (int i = 0; i <= MainMvConf.manager.lastIndex() + 1; i++) {
                if (i <= MainMvConf.manager.lastIndex()) {
                    target = (Context) MainMvConf.manager.elementAt(i);
                } else {
                    // parentCtx is set only when the device's description matched in the list, so
                    // the extra pass stops here to avoid delivering the click twice.
                    if (parentCtx != null || ctx.context == null
                            || ctx.context.description == null)
                        break;
                    target = ctx.context.description;
                }

                if (target == MainMvConf.auxWindow || target == null
                        || target.description == null)
                    continue;

                // Match by description name (case-insensitive)
                if (!sb.toString().equalsIgnoreCase(target.description.getName()))
                    continue;

                // LOCALONLY: must have the same link
                if (includeLocalOnly) {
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
                if (immediate) {
                    // NOW dispatches the event synchronously on the target; otherwise the click is
                    // queued on its view.
                    target.dispatchEvent(controlId, 1, 0);
                } else {
                    target.view.postClick(controlId, 1);
                }

                // The device's own description has been clicked; don't visit it again
                if (ctx.context != null && ctx.context.description == target)
                    parentCtx = target;

                // With LOCALONLY the first window that passes every filter gets the click and the
                // scan ends there.
                if (includeLocalOnly)
                    break; // only first match
            }

            // target holds the last window examined, not the last one clicked, so 0 means only
            // that the final slot was null; a run with no name match still returns 1.
            if (target == null)
                return 0;
            return 1;
        } else {
            // No click list specified -- just click on the given control
            ctx.view.postClick(controlId, 1);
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
    static int alarmMessage(Context ctx, ConfigSettings cmd) {
        long[] val = new long[1];

        if (cmd.params == null)
            return cmd.reportError(ctx, "alarmMsg: no parameters");

        String[] argv = AddressUtils.splitFields(' ', cmd.params, 2);

        // A message, when given, must begin with a double quote; an empty second field would throw
        // here.
        if (argv.length <= 0 || (argv.length >= 2 && argv[1].charAt(0) != '"'))
            return cmd.reportError(ctx, "should be : alarmMsg(severity [\"message\"])");

        if (!ctx.parseNumber(argv[0], val))
            return cmd.reportError(ctx, "alarmMsg error in severity");
        int severity = (int) val[0];

        // Severities outside 0..11 are rejected before anything is logged.
        if (severity > 11 || severity < 0)
            return cmd.reportError(ctx, "severity level is to big (max=11)");

        String trapText = null;
        if (argv.length >= 2) {
            StringBuffer sb = new StringBuffer("");
            if (!ctx.quoteInto(argv[1], sb))
                return 0;
            trapText = sb.toString();
        }

        DeviceRecord device = ctx.context;
        String deviceName;
        if (device == null) {
            deviceName = null;
        } else {
            deviceName = device.baseName;
            int modelId = device.model.details.modelId;
        }
        // The same severity is passed in both severity positions, and a null device name is passed
        // through for contexts without a device.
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
    static int findMarkedIndex2(Context ctx, ConfigSettings cmd) {
        boolean found = false;
        long[] val = new long[1];
        long[] val2 = new long[1];

        if (cmd.params == null || cmd.params.charAt(0) != '/'
                || cmd.targetVar == null || cmd.targetVar.charAt(0) != '$')
            return cmd.reportError(ctx, "should be : reg1=findMarkedIndex(/control reg2)");

        String[] argv = AddressUtils.splitFields(' ', cmd.params, 2);
        if (argv == null || argv.length < 2)
            return cmd.reportError(ctx, "should be : reg1=findMarkedIndex(/control reg2)");

        // Parse failures return -1 without reporting an error.
        if (!ctx.parseNumber(argv[0].substring(1), val))
            return -1;
        if (!ctx.parseNumber(argv[1], val2))
            return -1;

        int controlId = (int) val[0];
        int targetIndex = (int) val2[0];
        int listSize = ctx.view.getLineCount(controlId);

        StringBuffer text = new StringBuffer("");

        // Scan the list: find the line whose last tab-separated field
        // holds the given index
        int i;
        for (i = 0; i < listSize; i++) {
            ctx.view.getLineText(controlId, i, text);
            int len = text.length();
            int indexPtr;
            // Walks back from the end to just after the last tab, or to 0 when the line has no
            // tab, so a line like "a\tb\t7" yields index 7.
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
            // On a match the register receives the zero-based line number; on no match it is left
            // untouched.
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
    static int debugMessage(Context ctx, ConfigSettings cmd) {
        int varIndex = 0;
        TypedValue data = new TypedValue();

        if (cmd.params == null)
            return cmd.reportError(ctx,
                    "should be : debugMsg(string | var | item | reg | system_constant)");

        cmd.trace.setLength(0);

        // When bit 0x08 of simFlags is clear the command itself is logged into trace first, and
        // the value is appended after it.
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
                if (describeUninitVar(ctx, sb, cmd.params, sb2) != 0) {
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
                getGlobalString(ctx, varIndex, sb, 0);
                cmd.trace.append(" " + ctx.formatVarName(varIndex, '%') + " = "
                        + sb.toString() + " ");
                break;

            case '@':
                // Debug: print formatted (menu) value of item
                MibItem entry = ctx.description.entryAt(varIndex, ctx);
                if (entry == null)
                    return -1;
                if (entry.parseValue(ctx, data, false, (String) null, sb) == 0)
                    return -1;
                cmd.trace.append(" " + ctx.formatVarName(varIndex, '@') + " = "
                        + sb.toString() + " ");
                break;

            case '&':
                // Debug: print integer value of global
                int val = (int) getGlobalNumber(ctx, varIndex, 0);
                cmd.trace.append(" " + ctx.formatVarName(varIndex, '&') + " = "
                        + val + " ");
                break;

            default:
                return cmd.reportError(ctx, "invalid params");
        }

        // The log line is written only after a successful case; every error path returns before
        // this.
        AppEvent.writeLog(cmd.trace.toString());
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
    static int parse2words2(Context ctx, ConfigSettings cmd) {
        char delimiter = ' ';

        if (cmd.params == null || cmd.targetVar == null
                || cmd.targetVar.charAt(0) != '^')
            return cmd.reportError(ctx,
                    "should be : var=parse2words(string [delimeter] [reg])");

        String[] argv = AddressUtils.splitFields(' ', cmd.params, 3);
        int argc = argv.length;

        // Parse delimiter character
        if (argc < 2) {
            delimiter = ' ';
        } else {
            int pos = 0;
            // A leading quote is skipped, so 'x and x both give the delimiter x.
            delimiter = argv[1].charAt(pos++);
            if (delimiter == '\'')
                delimiter = argv[1].charAt(pos++);
            argv[1] = argv[1].substring(pos);
            // After a backslash the next character is decoded: t, n, r and \ map to their control
            // characters, and "\-" keeps a literal '-' since only an unescaped '-' means space.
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
        if (!ctx.quoteInto(argv[0], sb))
            return cmd.reportError(ctx,
                    new StringBuilder("invalid string:").append(argv[0]).toString());

        // Register that receives the result count, if provided
        int resultIndex = 0;
        if (argc > 2 && argv[2].charAt(0) == '$')
            resultIndex = (int) AddressUtils.parseNumberAt(argv[2],
                    (int[]) null, 1);

        VarBindList varList = ctx.getVarTable(cmd.targetVar, true);
        if (varList == null)
            return cmd.reportError(ctx,
                    new StringBuilder("invalid into var:").append(cmd.targetVar).toString());

        // Split the string
        String[] fields = AddressUtils.splitFields(delimiter, sb.toString(), 255);

        // Truncate at first null char
        int count = fields.length;
        for (int i = 0; i < count; i++) {
            // Each field is cut at its first NUL character, if any.
            int nullPos = fields[i].indexOf(0);
            if (nullPos != -1)
                fields[i] = fields[i].substring(0, nullPos);
        }

        // Store word count in the result register
        if (resultIndex != 0)
            ctx.variables[resultIndex] = count;
        if (count == 0)
            return 0;

        // Create output variables with parsed values
        for (int i = 0; i < count; i++) {
            ScriptVariable elem = varList.createVariableAt(i);
            elem.status = 1;
            elem.data.setString(fields[i], (short) 4);
        }

        // A single field still fills the array but returns 0, as does an empty result; 1 only when
        // at least two parts were produced.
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
    static int getNVars2(Context ctx, ConfigSettings cmd) {
        int count;

        if (cmd.params == null || cmd.targetVar == null
                || cmd.targetVar.charAt(0) != '$'
                || cmd.params.charAt(0) != '^')
            return cmd.reportError(ctx, "should be : reg=getNVars(var)");

        int resultIndex = cmd.resultIndex;

        VarBindList varList = ctx.getVarTable(cmd.params, false);
        // A missing var table counts as zero elements rather than an error.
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
    static int getStrLength2(Context ctx, ConfigSettings cmd) {
        int length = 0;

        if (cmd.params == null || cmd.targetVar == null
                || cmd.targetVar.charAt(0) != '$')
            return cmd.reportError(ctx,
                    "should be : reg=getStrLength(string | var)");

        int resultIndex = cmd.resultIndex;
        StringBuffer sb = new StringBuffer("");

        if (cmd.params.charAt(0) == '"') {
            if (!ctx.quoteInto(cmd.params, sb))
                return 0;
            length = sb.toString().length();
        } else if (cmd.params.charAt(0) == '^') {
            ScriptVariable elem = ctx.resolveValue(cmd.params, false, (String) null);
            // An unresolved variable gives length 0 rather than an error.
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
    static int getMenuNumber2(Context ctx, ConfigSettings cmd) {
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

        menuString = entry.format;
        if (menuString == null)
            menuString = entry.lookupMenu(ctx);
        if (menuString == null)
            return cmd.reportError(ctx, "item does not have a menu");

        // matchTemplate numbers menu entries starting at the item's offset, so any result below
        // that offset means no match.
        int menuIndex = AddressUtils.matchTemplate(sb.toString(), menuString, entry.offset);

        // On no match the register is set to -1 and 0 is returned.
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
    static int getText3(Context ctx, ConfigSettings cmd) {
        long[] val = new long[1];

        if (cmd.targetVar == null || cmd.targetVar.charAt(0) != '^'
                || cmd.params.charAt(0) != '/')
            return cmd.reportError(ctx, "should be : var=getText(/id)");
        if (!ctx.parseNumber(cmd.params.substring(1), val))
            return cmd.reportError(ctx, "should be : var=getText(/id)");

        ScriptVariable elem = ctx.resolveValue(cmd.targetVar, true, (String) null);
        if (elem == null)
            return cmd.reportError(ctx, "should be : var=getText(/id)");

        int id = (int) val[0];
        ctx.view.getText(id, elem.data.getStringBuffer());
        // Type 4 marks the value as a string; its length is taken from the buffer just filled.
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
    static int var2str2(Context ctx, ConfigSettings cmd) {
        int result = convertVar(ctx, cmd, true);
        if (result == -1) {
            MainMvConf.logDebug("****** var2str problem ***************");
            // The status text is reset only for contexts still held by the manager or holder.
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
    static int str2var2(Context ctx, ConfigSettings cmd) {
        int result = convertVar(ctx, cmd, false);
        if (result == -1) {
            MainMvConf.logDebug("****** str2var problem ***************");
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
    static int convertVar(Context ctx, ConfigSettings cmd, boolean varToStr) {
        char delimiter = ' ';
        ScriptVariable sv = null;
        StringBuffer sb = new StringBuffer("");
        MibItem entry = null;
        int numRanges = 0;
        // At most 30 ranges are parsed from the item list.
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
            sv = ctx.resolveValue(argv[1], false, (String) null);
            if (sv == null)
                return -1;
            text = sv.data.getStringBuffer().toString();
            // lastDescIndex is read right after each resolveValue call because the next resolve
            // overwrites it; tableIndex points at the source table, tableIndex2 at the
            // destination.
            tableIndex = ctx.lastDescIndex;
        } else if (varToStr) {
            return cmd.reportError(ctx, "parameter must be var[s]");
        } else {
            StringBuffer sb2 = new StringBuffer("");
            ctx.quoteInto(argv[1], sb2);
            text = sb2.toString();
        }

        ScriptVariable dest = ctx.resolveValue(cmd.targetVar, true, (String) null);
        if (dest == null)
            return -1;
        int tableIndex2 = ctx.lastDescIndex;

        // An item list ('>' or ',') without separator takes the multi-item path
        if (argvLen == 2 && !varToStr
                && (argv[0].indexOf('>') != -1 || argv[0].indexOf(',') != -1))
            noAsterisk = true;

        // Single-item mode
        if (!noAsterisk && argvLen == 2) {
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

            VarBindList varList = ctx.variableTable.getVariable(tableIndex2);
            String[] splitted = AddressUtils.splitFields(delimiter, text, 50);
            int wordCount = splitted.length;

            WidgetKind description = ctx.description;

            // Parse parameters for the main conversion loop
            if (cmd.params == null)
                return cmd.reportError(ctx, "no params");

            // An empty method name means an assignment form; the item and variable are swapped
            // into argv[0] and argv[1] by which side carries '@'.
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

            String menuOrLabel = argv[0];
            char tag = argv[0].charAt(0);
            // For a '[' list only the text before ']' is parsed, and each range collapses to the
            // single index 0.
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
            for (i = 0; i < numRanges; i++) {
                int rangeFrom, rangeTo;
                if (tag == '[') {
                    rangeFrom = rangeTo = 0;
                } else {
                    rangeFrom = ranges[i].from;
                    rangeTo = ranges[i].to;
                    // A range with to equal to 0 means the single index from, e.g. 5..0 becomes
                    // 5..5; a reversed range ends the conversion with 0.
                    if (rangeTo == 0)
                        rangeTo = rangeFrom;
                    if (rangeFrom > rangeTo)
                        return 0;
                }

                // Inner loop: iterate within range
                int j = rangeFrom;
                // wordIndex keeps counting across ranges, so the items of all ranges map onto one
                // flat sequence of vars or words.
                for (; j <= rangeTo; j++, wordIndex++) {
                    // Get the item for current index
                    if (tag == '@') {
                        entry = description.entryAt(j, ctx);
                        if (entry == null)
                            return cmd.reportError(ctx,
                                    "item " + j + " is undefined");
                    }

                    if (varToStr) {
                        ScriptVariable varValue = ctx.getVariableAt(tableIndex, wordIndex, false);
                        if (varValue == null)
                            return cmd.reportError(ctx, "more items than vars");

                        // sb <- formatted entry value
                        sb.setLength(0);
                        if (entry.formatValue(null, varValue.data, sb) == 0)
                            return -1;

                        // The delimiter goes before every value but the first; a NUL delimiter
                        // joins values with nothing between them.
                        if (wordIndex != 0 && delimiter != '\0') {
                            dest.data.setCharAt(dataIndex++, delimiter);
                        }

                        StringBuffer buf = dest.data.getStringBuffer();
                        for (int k = 0; k < sb.length(); k++) {
                            // Characters are written in place at dataIndex into the destination
                            // buffer.
                            buf.setCharAt(dataIndex + k, sb.charAt(k));
                        }
                        dataIndex += sb.length();
                    } else {
                        // Stop this range when the words run out
                        if (wordIndex >= wordCount) {
                            result = cmd.reportError(ctx, "more items than words");
                            break;
                        }

                        ScriptVariable value = varList.createVariableAt(wordIndex);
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
            // Type 4 marks the destination as a string with its length taken from the buffer.
            dest.data.setType((short) 4);
            dest.data.setLength2(dest.data.getStringBuffer().length());
        }

        return result;
    }
}
