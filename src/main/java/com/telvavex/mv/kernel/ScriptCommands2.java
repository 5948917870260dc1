/*
 * Runs the script commands of a control window: each static method takes the CtrlWindow that runs
 * the script and the parsed Command, splits cmd.params on blanks, and returns an int status for
 * the interpreter, while errors go through cmd.reportError. The device commands change ctx.context
 * and the shared MainMvConf.context. pushCall and popCall keep a small stack of line numbers in
 * ctx.counters, and open creates a child CtrlWindow. The file commands move list-box lines, dialog
 * item values and variable tables to and from text files through the private helpers at the end.
 * openReader and openWriter resolve the file name, writeSectionHeader and readSectionHeader write
 * or skip a "___title - date___" first line, and compareSection matches "[entry]" lines for
 * saveItems and loadItems.
 */
package com.telvavex.mv.kernel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import org.apache.log4j.Logger;

import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.gui.WriterRegistry;
import com.telvavex.mv.gui.widgets.SheetFrame;
import com.telvavex.mv.logging.EntryRegistry;
import com.telvavex.mv.session.HtmlPageWriter;
import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;
import com.text.format.Formatter;

/**
 * Only holds static command handlers; the private constructor below keeps it from being
 * instantiated.
 */
class ScriptCommands2 {

    /**
     * Used by saveItems to log I/O failures and by loadItems to trace each call.
     */
    private static final Logger log = Logger.getLogger(ScriptCommands2.class);

    private ScriptCommands2() {
    }

    /**
     * Gives the current device the model found by the given path. The slot values of the device
     * are reset from the configuration of the new model.
     * 
     * @param ctx the current context
     * @param cmd the current command
     * @return 0 if the model is already set, 1 if it was changed, -1 if it was changed and the
     *         device window was closed or if the model was not found
     */
    static int setChildDevice(CtrlWindow ctx, Command cmd) {
        DeviceDesc aux, md;
        Device2 target;
        boolean change;
        int index, count, valueCount;
        String model, name;

        // The parameter is the model path. One leading backslash is stripped before any other
        // check, so "\Dev" and "Dev" resolve alike.
        model = cmd.params;
        if (model != null && model.charAt(0) == '\\') {
            model = model.substring(1);
        }
        if (model != null && !model.equals("")) {
            md = ctx.context.model;
            // 92 is the backslash character. If the path still holds one, the compared name is the
            // path minus its first character; for example params "\\Dev" gives model "\Dev" and
            // name "Dev".
            if (model.indexOf(92) == -1) {
                name = model;
            } else {
                name = model.substring(1);
            }
            // A model whose name already matches the current one, ignoring case, leaves the device
            // and its slots untouched.
            if (md.name.equalsIgnoreCase(name)) {
                return 0;
            }
            // The lookup starts from the current model; a null result ends the command with -1, as
            // the javadoc gives.
            aux = MainMvConf.context.config.resolveDevice(md, model);
            if (aux != null) {
                target = ctx.context;
                // The resolved descriptor being the very same object returns 1 without resetting
                // any slot.
                if (md == aux) {
                    return 1;
                }
                target.model = aux;
                // Every slot up to the card count of the new model is rewritten by the loop below,
                // so no value survives from the old model.
                count = aux.config.cardCount;
                // An open device window is torn down: it is unlinked from the entry registry only
                // once the maps are ready, its view is destroyed and the reference cleared. The -1
                // result then tells the caller the window is gone.
                if (target.window != null) {
                    if (MainMvConf.mapsReady) {
                        EntryRegistry.getInstance().unlinkServer(target.window);
                    }
                    target.window.view.destroy();
                    target.window = null;
                    change = true;
                } else {
                    change = false;
                }
                /* the first entry holds the number of configured values */
                int[] iaux = aux.config.defaultCards;
                // Without a defaults table every slot gets 0. With one, entry 0 is the count and
                // the values follow, so {2, 7, 9} with a card count of 4 gives the slots 7, 9, 0,
                // 0.
                if (iaux == null) {
                    index = 0;
                    valueCount = 0;
                } else {
                    index = 1;
                    valueCount = iaux[0];
                }
                for (int i = 0; i < count; i++) {
                    int val = (i < valueCount) ? iaux[index++] : 0;
                    target.setSlotValue(i, val);
                }
                return change ? -1 : 1;
            } else {
                return -1;
            }
        } else {
            // A null or empty model path is a usage error.
            return cmd.reportError(ctx, "should be : setChidDevice(path)");
        }
    }

    /**
     * Stores the line of the current command so that a later return continues from it. At most
     * 10 calls can be nested.
     * 
     * @param ctx current ctx
     * @param cmd current command
     * @return 0 if all right
     */
    static int pushCall(CtrlWindow ctx, Command cmd) {
        int base;
        int[] aux;

        // branchChar 0 means the call names no label to jump to, so nothing is pushed.
        if (cmd.branchChar == 0) {
            return cmd.reportError(ctx, "invalid label");
        }

        // counters[0] is the current depth and counters[1..10] hold the stored line numbers. The
        // array is built the first time a call is pushed.
        aux = ctx.counters;
        if (aux == null) {
            ctx.counters = new int[11];
            aux = ctx.counters;
            for (int i = 0; i < 11; i++) {
                aux[i] = 0;
            }
        }
        base = aux[0];
        // Depth 10 is the limit, which keeps the highest index used at 10 inside the 11-entry
        // array.
        if (base >= 10) {
            return cmd.reportError(ctx, "cannot do more than 10 nested calls");
        }
        aux[0] = ++base;
        aux[base] = cmd.lineNo;

        return 0;
    }

    /**
     * Takes back the line stored by the last call.
     * 
     * @return the stored line plus 10000, or -1 if no call is pending
     */
    static int popCall(CtrlWindow ctx) {
        int[] aux;
        int base, lineNo;

        aux = ctx.counters;
        // No stack yet or depth 0 both mean no call is pending.
        if (aux == null) {
            return -1;
        }
        base = aux[0];
        if (base == 0) {
            return -1;
        }
        /* execution resumes from the stored line */
        lineNo = aux[base] + 10000;
        // The depth drops but the slot is not cleared; the next pushCall overwrites it.
        aux[0] = --base;
        return lineNo;
    }

    /**
     * Open a dialog. Unless NOPARENT is given, the new dialog has the current dialog as parent.
     * 
     * @param ctx current ctx
     * @param cmd current command
     * @return 1 if the caller has to wait for the new dialog, -1 otherwise
     */
    static int open(CtrlWindow ctx, Command cmd) {
        boolean sheet_cont = false;
        int n, pos;
        String[] p;
        int reg = -1;
        SheetFrame sf = null;
        CtrlWindow parent, child, caller;
        StringBuffer sb;
        String title = null, cmds = null, name, hwName = null;

        // Without parameters there is no dialog name to open.
        if (cmd.params == null) {
            return cmd.reportError(ctx, "error in open() method");
        }
        // At most 5 blank-separated fields are taken. A trailing "CONTINUENOW" sets sheet_cont and
        // is left out of the count n, though it stays in the array.
        p = AddressUtils.splitFields(' ', cmd.params, 5);

        n = p.length;
        if (p[n - 1].equals("CONTINUENOW")) {
            sheet_cont = true;
            --n;
        }
        /* start commands may follow the dialog name in parentheses */
        int paren = p[0].indexOf('(');
        // For example "Dlg(init)" gives cmds "init" and name "Dlg". A missing ')' takes the rest
        // of the field, and "Dlg(" leaves cmds null.
        if (paren != -1) {
            if (paren + 1 < p[0].length()) {
                pos = p[0].indexOf(')', paren + 1);
                if (pos == -1) {
                    pos = p[0].length();
                }
                /* the cmds string is going to be used as the start cmd str */
                cmds = p[0].substring(paren + 1, pos);
            }
            p[0] = p[0].substring(0, paren);
        }

        /* resolve the dialog name */
        sb = new StringBuffer("");
        if (p[0].charAt(0) == '^') {
            // A '^' name that quoteInto can't resolve returns -1 without reporting an error.
            if (!ctx.quoteInto(p[0], sb)) {
                return -1;
            }
            p[0] = sb.toString();
        }
        name = p[0];
        /* resolve the dialog handle */
        if (n > 1) {
            // The second field names the window handle, which can be plain text, a '^' value to
            // resolve, or '+'.
            if (p[1].charAt(0) != '+') {
                if (p[1].charAt(0) == '^') {
                    sb.setLength(0);
                    if (!ctx.quoteInto(p[1], sb)) {
                        return -1;
                    }
                    p[1] = sb.toString();
                }
                hwName = p[1];
            } else {
                /* '+' takes the handle name from the dialog name */
                pos = name.lastIndexOf('\\');
                if (pos != -1) {
                    ++pos;
                } else {
                    pos = 0;
                    if (name.charAt(0) == '@') {
                        ++pos;
                    }
                }
                hwName = name.substring(pos);
            }
            /* a ':$reg' suffix names the register that holds the sheet handle */
            pos = hwName.indexOf(':');
            // For example "h:$3" gives handle "h" and register 3. Register value 0 creates a new
            // SheetFrame tied to register 3, otherwise the value is looked up as a handle and cast
            // to a SheetFrame.
            if (pos != -1) {
                String handleName = hwName;
                hwName = hwName.substring(0, pos);
                if (handleName.charAt(++pos) != '$') {
                    return cmd.reportError(ctx, "open: 'sheethandle' must be register");
                } else {
                    ++pos;
                    reg = (int) AddressUtils.parseNumberAt(handleName, null, pos);
                    if (ctx.variables[reg] == 0) {
                        sf = new SheetFrame(ctx, reg);
                    } else {
                        sf = (SheetFrame) MainMvConf.getHandle((int) ctx.variables[reg]);
                    }
                }
            }
            if (n > 2) {
                title = p[2];
            }
        }

        /* the caller's device becomes the current one */
        if (ctx.context != null) {
            // The caller's device and its model become the global listener and settings before the
            // child window is built.
            MainMvConf.context.listener = ctx.context;
            MainMvConf.context.settings = ctx.context.model;
        }
        String noParent = null;
        int propagate = 0;
        parent = ctx;
        caller = null;
        // NOPARENT in the fourth field is tested before the third. The assignment inside the
        // condition records which field matched. The dialog is then parented to the root window,
        // ctx becomes its caller and ctx.inheritLevel is passed on.
        if ((n >= 4 && p[3].startsWith("NOPARENT") && (noParent = p[3]) != null)
                || (n >= 3 && p[2].startsWith("NOPARENT") && (noParent = p[2]) != null)) {
            caller = parent;
            parent = MainMvConf.context.root;
            propagate = ctx.inheritLevel;
        }
        // In the two-field form the NOPARENT text was also taken as the handle name above, so the
        // handle is dropped here.
        if (n == 2 && p[1].startsWith("NOPARENT") && (noParent = p[1]) != null) {
            caller = parent;
            parent = MainMvConf.context.root;
            hwName = null;
            propagate = ctx.inheritLevel;
        }
        // "NOPARENT," followed by more text: the part after the comma, from index 9, is resolved
        // by quoteInto and replaces any start commands given in parentheses.
        if (noParent != null && noParent.length() > 9 && noParent.charAt(8) == ',') {
            sb = new StringBuffer("");
            if (!ctx.quoteInto(noParent.substring(9), sb)) {
                return cmd.reportError(ctx, "error in NOPARENT parameters");
            }
            cmds = "NOPARENT," + sb.toString();
        }
        /* the new dialog takes the thread handle of its parent */
        HtmlPageWriter threadHandle = null;
        // With NOPARENT the parent is the root window, so the child takes the root's thread handle
        // rather than the caller's.
        if (parent != null) {
            threadHandle = parent.threadHandle;
        }
        /* create the dialog */
        child = new CtrlWindow(hwName, name, parent, ctx.context, ctx.linked, cmd.lineNo + 1, cmds,
                threadHandle, propagate, sf, caller);
        if (n > 2) {
            /* the third parameter names a menu for the new dialog */
            if (title != null && !title.startsWith("NOPARENT")) {
                MenuRegistry menuRegistry = MenuRegistry.getInstance();
                MenuDefinition mb = menuRegistry.getMenu(title, true);
                if (mb != null) {
                    child.view.buildMenus(mb);
                }
            }
        }
        // Without a sheet register and without CONTINUENOW, and always for the auxiliary window,
        // the result is -1, meaning no wait.
        if ((reg == -1 && sheet_cont == false) || ctx == MainMvConf.auxWindow) {
            return -1;
        }

        // With a sheet register or CONTINUENOW, the caller waits only when the manager holds ctx.
        if (MainMvConf.manager.hasItem(ctx)) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Passes the arguments given by the caller (kept in parentName as a comma separated list) to
     * the registers ($n) and variable tables (^n) listed in arg.
     * 
     * @param ctx current ctx
     * @param cmd current command
     * @param arg the list of the receiving registers and tables
     * @return 1 if all right, -1 if a value could not be parsed
     */
    static int passDialogArgs(CtrlWindow ctx, Command cmd, String arg) {
        VariableTable variableTable, newTable;
        CtrlWindow child;

        String[] p;
        char c;
        int i, j, ind, n;
        String str;
        String errMsg = null;
        int pos = 0;
        int result = 1;
        long[] tmpVal = new long[1];

        /* nothing to pass without arguments */
        if (arg == null || ctx.parentName == null) {

            if (ctx.parentName != null) {
                ctx.parentName = null;
            }
            return 1;
        }
        str = ctx.parentName.trim();
        if (str.equals("")) {
            /* reset parentName for the new called dialog */
            if (ctx.parentName != null) {
                ctx.parentName = null;
            }
            return 1;
        }
        // Receivers and caller values are matched by position. For example arg "$1,^2" with
        // parentName "5,^7" stores 5 in register 1 and shares the caller's table page 7 as page 2.
        p = AddressUtils.splitFields(',', arg, 50);
        n = p.length;

        /* pass the values from the caller to the dialog */
        args: for (i = 0; i < n && str != null; i++) {

            // pos is the start of the next caller value and becomes -1 after the last one.
            if ((j = ctx.parentName.indexOf(',', pos)) != -1) {
                str = ctx.parentName.substring(pos, j);
                pos = j + 1;
            } else {
                str = ctx.parentName.substring(pos);
                pos = -1;
            }

            switch (c = p[i].charAt(0)) {
                case '$':
                    // A register value is parsed in the caller's context: ctx.parent, or
                    // ctx.parentWindow when the parent has no dialog name. With neither window, 0
                    // is stored.
                    ind = (int) AddressUtils.parseNumberAt(p[i], null, 1);
                    child = ctx.parent;
                    if (child == null || child.dialogName == null) {
                        child = ctx.parentWindow;
                    }
                    if (child != null) {
                        // After a parse failure the loop stops, but parentName is still cleared
                        // and a type mismatch recorded earlier is still reported.
                        if (!child.parseNumber(str, tmpVal)) {
                            /* a value that can't be parsed ends the passing */
                            result = -1;
                            break args;
                        }
                    } else {
                        tmpVal[0] = 0;
                    }
                    ctx.variables[ind] = tmpVal[0];
                    break;

                case '^':
                    variableTable = null;
                    // A receiver table needs a '^' caller value. A mismatch is only recorded here
                    // and reported once the loop ends, and the passing goes on.
                    if (str.length() == 0 || str.charAt(0) != '^') {
                        errMsg = "mismatch in parameter's type";
                    }
                    ind = (int) AddressUtils.parseNumberAt(p[i], null, 1);
                    j = (int) AddressUtils.parseNumberAt(str, null, 1);
                    // When the caller is a real dialog or a parent window exists, j is a page
                    // number in the caller's tables. Otherwise the caller value is a handle
                    // number, and the table is fetched and its handle released.
                    if (ctx.parent != MainMvConf.context.root || ctx.parentWindow != null) {

                        child = ctx.parent;
                        // Unlike the register case above, parentWindow is preferred over parent
                        // here.
                        if (ctx.parentWindow != null) {
                            child = ctx.parentWindow;
                        }
                        if (child != null) {
                            // A page the caller doesn't have yet is created first, so both windows
                            // share the same table object.
                            variableTable = child.variableTable.getPage(j);
                            if (variableTable == null) {
                                newTable = new VariableTable();
                                variableTable = child.variableTable.setPage(newTable, j);
                            }
                            /* increase number of references to the table */
                            ++variableTable.flag;
                        }
                    } else {
                        /* the table was handed over as a handle */
                        variableTable = (VariableTable) MainMvConf.getHandle(j);
                        MainMvConf.releaseHandle(j);
                    }

                    if (variableTable != null) {
                        ctx.variableTable.setPage(variableTable, ind);
                    }
                    break;

                default:
                    break;
            }

            // str only needs to be non-null to keep the loop going; the next pass slices its value
            // again from pos.
            if (pos != -1) {
                str = ctx.parentName.substring(pos);
            } else {
                str = null;
            }
        }

        /* reset parentName for any new dialog */
        if (ctx.parentName != null) {
            ctx.parentName = null;
        }
        // A recorded type mismatch replaces the result, even when the values were passed.
        if (errMsg != null) {
            return cmd.reportError(ctx, errMsg);
        }
        return result;
    }

    /**
     * Sets the current context to be a device or virtual-device. The device is the device to which
     * the next commands are going to be applied.
     * 
     * @param ctx CtrlWindow
     * @param cmd Command
     * @return 1 if the device was selected, 0 if not; with GOTHERE the result of showing its map
     */
    static int selectDevice(CtrlWindow ctx, Command cmd) {
        String[] p;
        StringBuffer sb;
        String str;
        int n, ind, devInd;
        long[] val = new long[1];
        boolean gotThere = false;
        MibItem md;
        int items[] = new int[1];
        int m;
        int zone = -1;
        boolean found = false;
        char[] mac = new char[16];
        int macSize = 4;
        Device2 device;
        DeviceDesc target;

        // Fields: the device given as index, '@' item or '^' value, then an optional type name or
        // "Any", then an optional GOTHERE.
        if (cmd.params == null || (p = AddressUtils.splitFields(' ', cmd.params, 3)) == null) {
            return cmd.reportError(ctx, "should be : selectDevice(device#|device_name|deviceIP "
                    + "[[DeviceStringType|Any] [GOTHERE]])");
        }
        n = p.length;
        if (n <= 0) {
            return cmd.reportError(ctx, "should be : selectDevice(device#|device_name|deviceIP "
                    + "[[DeviceStringType|Any] [GOTHERE]])");
        } else if (n > 2 && p[2].equalsIgnoreCase("GOTHERE")) {
            gotThere = true;
        }
        // A type name limits the search to the typeId of the matching device description, passed
        // on as zone. An unknown or unresolvable type gives 0.
        if (n > 1 && !p[1].equalsIgnoreCase("Any")) {
            sb = new StringBuffer("");
            if (ctx.quoteInto(p[1], sb)) {
                target = MainMvConf.context.config.findDevice(-1, sb.toString());
                if (target == null) {
                    return 0;
                }
                zone = target.config.typeId;
            } else {
                return 0;
            }
        }

        switch (p[0].charAt(0)) {
            case '@':
                // "@n" names dialog item n, parsed in ctx.
                if (!ctx.parseNumber(p[0].substring(1), val)) {
                    return 0;
                }
                ind = (int) val[0];

                md = ctx.description.entryAt(ind, ctx);

                if (md == null) {
                    return 0;
                }
                // An item whose type has no 'd' as second letter makes n itself the device index:
                // -1 clears the device and -2 selects the settings device. An index that leads to
                // the settings device clears the globals and gives 0. This path returns 1 without
                // looking at GOTHERE.
                if (md.type.charAt(1) != 'd') {
                    if (ind == -1) {
                        ctx.context = null;
                    } else if (ind == -2) {
                        ctx.context = MainMvConf.settings;
                    } else {
                        ctx.context = MainMvConf.context.devices.getDevice(ind);
                        if (ctx.context == MainMvConf.settings) {
                            ctx.context = null;
                            MainMvConf.context.settings = null;
                            MainMvConf.context.listener = null;
                            return 0;
                        }
                    }
                    return 1;

                } else {
                    /* the item holds the device address or name */
                    sb = new StringBuffer("");
                    // A 'd' item holds the device as text. Text that parses to address bytes is
                    // searched by address and the match activated, any other text is searched by
                    // name within the zone.
                    ctx.view.readField(md.itemId, sb);

                    str = sb.toString();
                    if ((m = AddressUtils.parseAddressBytes(mac, str)) != 0) {
                        device = MainMvConf.context.devices.findByAddress(mac, items, zone, m);
                        if (device != null) {
                            device.activate();
                        }
                    } else {
                        device = MainMvConf.context.devices.findByName(zone, str);
                    }
                }
                // The '@' case sets the device and then reaches the final return 1; GOTHERE is not
                // applied here.
                if (device == null) {
                    return 0;
                }

                ctx.context = device;
                break;

            case '^':
                Variable var;
                var = ctx.resolveValue(p[0], false, null);
                if (var == null) {
                    return 0;
                }

                str = var.data.getText();
                // Values of data type 1, 64 or 5 are taken as raw address characters of their own
                // size. Other values are parsed from text as an address, and failing that searched
                // by name.
                if (var.data.getType() == 1 || var.data.getType() == 64 || var.data.getType() == 5) {

                    found = true;
                    macSize = var.data.size();
                    for (int i = 0; i < macSize; i++) {
                        mac[i] = var.data.charAt(i);
                    }
                }
                if (found == false && (macSize = AddressUtils.parseAddressBytes(mac, str)) == 0) {
                    device = MainMvConf.context.devices.findByName(zone, str);
                } else {
                    device = MainMvConf.context.devices.findByAddress(mac, items, zone, macSize);
                    if (device != null) {
                        device.activate();
                    }
                }
                if (device == null) {
                    return 0;
                }

                ctx.context = device;
                // With GOTHERE the map named after the device gets the device's view as its
                // selection, and the schema version becomes the result.
                if (gotThere) {
                    MapPage map = MainMvConf.findMap(ctx.context.name);
                    if (ctx.context.view != null) {
                        map.selected = ctx.context.view;
                    }
                    return MainMvConf.getSchemaVersion();
                }
                break;

            default:
                // The current device is kept so that it can be restored below.
                device = ctx.context;
                if (!ctx.parseNumber(p[0], val)) {
                    return 0;
                }

                devInd = (int) val[0];
                // -1 clears the device and -2 selects the settings device, both with result 1 and
                // no GOTHERE handling.
                if (devInd == -1) {
                    ctx.context = null;
                    return 1;
                } else if (devInd == -2) {
                    ctx.context = MainMvConf.settings;
                    return 1;
                } else {
                    ctx.context = MainMvConf.context.devices.getDevice(devInd);
                }
                // An index that leads to the settings device restores the previous device, makes
                // it the global listener and settings, and gives 0.
                if (ctx.context == MainMvConf.settings) {
                    ctx.context = device;
                    MainMvConf.context.settings = device.model;
                    MainMvConf.context.listener = device;
                    return 0;
                }
                if (gotThere) {
                    MapPage map = MainMvConf.findMap(ctx.context.name);
                    if (ctx.context.view != null) {
                        map.selected = ctx.context.view;
                    }
                    return MainMvConf.getSchemaVersion();
                }
                break;
        }
        return 1;
    }

    /**
     * Finds the first number missing from the sequence 1, 2, 3... kept in the index column of a
     * listBox (the last column unless a column index is given). The number goes to the result
     * register, the index of the line where the sequence broke goes to reg2.
     * 
     * @param ctx CtrlWindow
     * @param cmd Command
     * @return -1 (error) or 1 (legal)
     */
    static int findEmptyLine(CtrlWindow ctx, Command cmd) {
        int sessionId;
        long[] lval;
        String params, str;
        StringBuffer sb;
        int count, i, k, n, ev, pos, lineTotal;
        String p[];
        int linesCount = 1;

        params = cmd.params;
        lval = new long[1];
        // A result register and a leading '/' before the control id are both required.
        if (cmd.resultIndex == 0 || params.charAt(0) != '/') {
            return cmd.reportError(ctx, "should be : reg1=findEmptyLine(/control [reg2])");
        }
        /* split the parameters string */
        p = AddressUtils.splitFields(' ', params.substring(1), 3);
        n = p.length;
        /* resolve the listBox sessionId */
        if (!ctx.parseNumber(p[0], lval)) {
            return -1;
        }
        sessionId = (int) lval[0];
        /* resolve the register of the line index */
        i = -1;
        // Only a second field starting with '$' is taken as the register; other text there is
        // ignored.
        if (n > 1 && p[1].charAt(0) == '$') {
            if (!ctx.parseNumber(p[1].substring(1), lval)) {
                return -1;
            }
            i = (int) lval[0];
        }
        /* resolve the column index */
        count = 0;
        if (n > 2) {
            if (!ctx.parseNumber(p[2], lval)) {
                return -1;
            }
            count = (int) lval[0];
        }
        /* search the line */
        lineTotal = ctx.view.getLineCount(sessionId);
        sb = new StringBuffer("");
        for (k = 0; k < lineTotal; k++) {
            ctx.view.getLine(sessionId, k, sb);
            str = sb.toString();
            // With fewer than three fields the number is read after the last tab, or from the
            // start of a line that has no tab. With a column c it is read after the c-th tab, so c
            // = 2 in "a\tb\t3" reads 3.
            if (n < 3) {
                pos = str.length();
                while (pos > 0 && str.charAt(pos - 1) != '\t') {
                    --pos;
                }
            } else {
                pos = 0;
                for (int kk = 0; kk < count; kk++) {
                    if ((pos = str.indexOf('\t', pos)) == -1) {
                        return cmd.reportError(ctx, "not enough parameters in the line");
                    }
                    ++pos;
                }
            }
            ev = (int) AddressUtils.parseNumberAt(str, null, pos);
            // The loop stops at the first line whose number breaks the count from 1. For example
            // the numbers 1, 2, 4 stop at k = 2 and give 3, with 2 in the line register. An
            // unbroken list gives the line total plus 1, and the line total as index.
            if (ev != linesCount) {
                break;
            }
            ++linesCount;
        }
        ctx.variables[cmd.resultIndex] = linesCount;
        if (i >= 0) {
            ctx.variables[i] = k;
        }
        return 1;
    }

    /**
     * Writes the lines of a listBox to a text file, optionally after a section header and a
     * caption line taken from a variable. A '^' in the file name gives one file per "--- name "
     * marker line.
     * 
     * @param ctx CtrlWindow
     * @param cmd Command
     * @return -1 (illegal), 0 (file name not resolved) or 1 (legal)
     */
    static int saveListBox(CtrlWindow ctx, Command cmd) {
        String fileName, outputPath, method, vLine, sepArg;
        Variable lines = null;
        String buf = null;
        String[] p, fields, files;
        Writer writer;
        StringBuffer sb;
        boolean slash;
        int id, count, n, i, j, ind, columns;
        char separator;
        long[] lval;
        // Files opened at a "--- name" marker are always overwritten. keyArray holds up to 50
        // column widths taken from the caption.
        String[] access = { "w", "w" };
        int[] keyArray = new int[50];

        writer = null;
        fileName = null;
        separator = 0;
        outputPath = "w";
        method = null;
        vLine = null;
        slash = false;
        columns = 0;
        lval = new long[1];

        if (cmd.params == null || cmd.params.charAt(0) != '/') {
            return cmd.reportError(ctx, "should be  : saveListBox(/id1 [name.ext] ['separator']"
                    + " [mode] [title1] [^title2])");
        }
        /* split the parameters string */
        p = AddressUtils.splitFields(' ', cmd.params, 6);
        n = p.length;
        /* resolve the listBox id */
        if (!ctx.parseNumber(p[0].substring(1), lval)) {
            return -1;
        }
        id = (int) lval[0];
        /* number of lines in the listBox */
        count = ctx.view.getLineCount(id);

        if (n > 1) {
            /* check if the path and the file name are set */
            if (p[1].charAt(0) != '-') {
                fileName = p[1];
            }
            /* resolve the separator */
            if (n > 2) {
                sepArg = p[2];
                // '-' means no separator and 'S' means a blank. A quoted char such as ';' needs
                // its closing quote at index 2.
                if (sepArg.charAt(0) == '-') {
                    separator = 0;
                } else if (sepArg.charAt(0) == 'S') {
                    separator = ' ';
                } else if (sepArg.charAt(0) == '\'') {
                    if (sepArg.charAt(2) != '\'') {
                        return cmd.reportError(ctx, "separator must be enclosed with ' '");
                    }
                    separator = sepArg.charAt(1);
                }
                if (n > 3) {
                    i = p[3].charAt(0);
                    // "| 32" lowercases the letter, so 'a' or 'A' selects append. Setting n to 3
                    // also makes the title and caption fields be ignored in append mode.
                    if ((i | 32) == 'a') {
                        n = 3;
                        outputPath = "a";
                    }
                    if (n > 4) {
                        method = p[4];
                        if (n > 5) {
                            lines = ctx.resolveValue(p[5], true, null);
                            if (lines == null) {
                                return -1;
                            }
                            /* the caption gives the column widths */
                            vLine = lines.data.getText();
                            // Each caption field gives a width of its non-blank chars, plus half
                            // its blanks, plus 2. For example "Name  " gives 4 + 1 + 2 = 7. The
                            // "\r\n" added to the caption counts as two non-blank chars of the
                            // last field.
                            fields = AddressUtils.splitFields('\t', vLine + "\r\n", 50);
                            columns = fields.length;
                            for (i = 0; i < columns; i++) {
                                int st = 0, dr = 0;

                                for (int k = 0; k < fields[i].length(); k++) {
                                    if (fields[i].charAt(k) == ' ') {
                                        ++dr;
                                    } else {
                                        ++st;
                                    }
                                }
                                keyArray[i] = st + (dr / 2) + 2;
                            }
                        }
                    }
                }
            }
        }
        sb = new StringBuffer("");
        if (fileName != null) {
            // The name is resolved by the owner window, not by ctx; a failure gives 0. The first
            // '^' becomes '%' and turns the name into a format pattern, and then no file is opened
            // before the loop.
            if (!MainMvConf.context.owner.quoteInto(fileName, sb)) {
                return 0;
            }
            j = sb.toString().indexOf('^');
            if (j != -1) {
                sb.setCharAt(j, '%');
                slash = true;
                fileName = sb.toString();
            }
        }
        files = new String[1];
        if (slash == false) {
            files[0] = fileName;
            // In single-file mode openWriter may change files[0] to the resolved name, which is
            // kept in fileName.
            writer = openWriter(files, outputPath, null, ctx);
            if (writer == null) {
                return -1;
            }
            fileName = files[0];
            if (method != null) {
                writeSectionHeader(ctx, writer, method);
            }
        }

        if (lines != null) {
            WriterRegistry.writeLine(writer, columns, keyArray, lines.data.getText(), true);
        }
        vLine = null;
        sb = new StringBuffer("");
        for (i = 0; i < count; i++) {
            ctx.view.getLine(id, i, sb);
            vLine = sb.toString();
            /* a "--- name " line starts the next file */
            if (slash != false && vLine.startsWith("--- ")
                    && (ind = vLine.indexOf(' ', 4)) != -1) {
                if (writer != null) {
                    FileUtil.closeQuietly(writer);
                }
                // vLine now holds only the marker's name, and that name is the line written to the
                // new file below.
                vLine = vLine.substring(4, ind);
                buf = null;
                // A failed sprintf leaves buf null, and openWriter then falls back to the window's
                // writer.
                try {
                    buf = Formatter.sprintf(fileName, new Object[] { vLine });
                } 
                catch (IOException exc) {
                }
                files[0] = buf;
                writer = openWriter(files, access[0], null, ctx);
                if (writer == null) {
                    return -1;
                }
                if (method != null) {
                    writeSectionHeader(ctx, writer, method);
                }
            }
            if (writer != null) {
                // With a separator, each tab becomes the separator followed by a tab, so "a\tb"
                // with ';' becomes "a;\tb".
                if (separator != 0) {
                    fields = AddressUtils.splitFields('\t', vLine, 50);
                    n = fields.length;
                    vLine = "";
                    for (int k = 0; k < n; k++) {
                        vLine += fields[k];
                        if (k + 1 < n) {
                            vLine += separator + "\t";
                        }
                    }
                }
                // A false result from writeLine stops writing the remaining lines.
                if (WriterRegistry.writeLine(writer, columns, keyArray, vLine, false) == false) {
                    break;
                }
            }
        }
        if (writer != null) {
            WriterRegistry.closeWriter(writer);
        }
        return 1;
    }

    /**
     * Read lines from text files into a listBox. The first line of a file may be a section header
     * whose title goes to the title variable. A '^' in the file name loads one file per device,
     * following the devices list.
     * 
     * @param ctx CtrlWindow
     * @param cmd Command
     * @return -1 (illegal), 0 (no file read) or 1 (legal)
     */
    static int loadListBox(CtrlWindow ctx, Command cmd) {
        
        String[] p, files, access;
        String fileName, method, buf;
        Variable title;
        BufferedReader[] readerList;
        BufferedReader reader;
        boolean slash_is_set, TitleLogic;
        char separator;
        int id, n, ind, maxWords, fileCount, lineCount, result;
        StringBuffer sb;
        Device2 d;
        long[] lval;

        reader = null;
        readerList = new BufferedReader[1];
        separator = 0;
        maxWords = 50;
        ind = lineCount = result = 0;
        fileCount = 1;
        title = null;
        buf = null;
        TitleLogic = false;
        fileName = null;
        method = "r";
        slash_is_set = false;
        access = new String[1];
        lval = new long[1];

        // At least the id and the file name are required: /id1 name.ext [separator] [n_words]
        // [title].
        if (cmd.params == null || cmd.params.charAt(0) != '/'
                || (p = AddressUtils.splitFields(' ', cmd.params, 5)) == null || (n = p.length) < 2) {
            return cmd.reportError(ctx, "should be  : reg=loadListBox(/id1 name.ext ['separator']"
                    + " [n_words] [title])");
        }

        if (!ctx.parseNumber(p[0].substring(1), lval)) {
            return -1;
        }
        id = (int) lval[0];
        /* resolve the separator */
        if (n > 2) {
            buf = p[2];
            if (buf.charAt(0) == '-') {
                separator = 0;
            } else if (buf.charAt(0) == 'S') {
                separator = ' ';
            } else if (buf.charAt(0) == '\'' && buf.charAt(2) == '\'') {
                separator = buf.charAt(1);
            }
            if (n > 3) {
                // '-' keeps the default of 50 fields per line, and more than 50 is refused.
                if (p[3].charAt(0) != '-') {
                    if (!ctx.parseNumber(p[3], lval)) {
                        return -1;
                    }
                    if ((maxWords = (int) lval[0]) > 50) {
                        return cmd.reportError(ctx, maxWords + " is to many words");
                    }
                }
                if (n > 4) {
                    // A field starting with 'E' strips comments from each line; any other title
                    // field must be a '^' variable that receives the header title.
                    if (p[4].charAt(0) == 'E') {
                        TitleLogic = true;
                    } else {
                        if (p[4].charAt(0) != '^') {
                            return cmd.reportError(ctx, "title must be a var (to receive the title)");
                        } else {
                            title = ctx.resolveValue(p[4], true, null);
                            if (title == null) {
                                return -1;
                            }
                        }
                    }
                }
            }
        }
        // The list is cleared before the file name is resolved, so a name that fails to resolve
        // still leaves the list empty.
        ctx.view.clearList(id);
        fileName = p[1];

        sb = new StringBuffer("");
        if (!MainMvConf.context.owner.quoteInto(fileName, sb)) {
            return 0;
        }
        files = new String[1];
        reader = null;
        ind = sb.toString().indexOf('^');
        // With '^' the pattern is filled with each device's baseName in turn. A missing device or
        // a file that won't open is skipped.
        if (ind != -1) {
            /* a '^' in the name gives one file per device */
            sb.setCharAt(ind, '%');
            slash_is_set = true;
            fileName = sb.toString();
            fileCount = MainMvConf.context.devices.size();
        }
        for (int k = 0; k < fileCount; k++) {
            if (slash_is_set) {
                if (reader != null) {
                    FileUtil.closeQuietly(reader);
                    reader = null;
                }
                d = MainMvConf.context.devices.deviceAt(k);
                if (d == null) {
                    continue;
                }
                buf = null;
                try {
                    buf = Formatter.sprintf(fileName, new Object[] { d.baseName });
                } 
                catch (IOException exc) {
                }
                files[0] = buf;
                reader = openReader(files, method, access);

                if (reader == null) {
                    continue;
                }
            } else {
                files[0] = fileName;
                reader = openReader(files, method, access);
                // The name resolved by openReader is kept; access[0] receives the full path used
                // in messages.
                fileName = files[0];

                if (reader == null) {
                    continue;
                }
            }
            // The result becomes 1 as soon as any file opens, even an empty one.
            result = 1;

            readerList[0] = reader;

            // Each file's header line is skipped, and its title overwrites the title variable, so
            // the last file read gives the title.
            readSectionHeader(readerList, access[0], title);

            reader = readerList[0];
            buf = null;

            while ((buf = FileUtil.readContinuedLine(readerList, access[0], false)) != null) {

                // readContinuedLine may put a new reader in the holder, so the local reference is
                // refreshed after every line.
                reader = readerList[0];

                if ((ind = buf.indexOf("\r\n")) != -1) {
                    buf = buf.substring(0, ind);
                }
                if (TitleLogic) {
                    buf = AddressUtils.stripComment(buf);
                }
                if (separator != 0) {
                    // Lines are split into at most maxWords fields and joined again with tabs, so
                    // "a;b;c" with ';' becomes "a\tb\tc".
                    p = AddressUtils.splitFields(separator, buf, maxWords);
                    buf = "";
                    n = p.length;

                    for (int i = 0; i < n; i++) {
                        buf += p[i];
                        if (i + 1 < n) {
                            buf += "\t";
                        }
                    }
                }
                // Lines go to the list only for a normal window. For the auxiliary window ctx
                // becomes null, so no line is added and no result register is written, though
                // lines are still counted.
                if (ctx != null && ctx != MainMvConf.auxWindow) {
                    ctx.view.addLine(id, buf);
                } else {
                    ctx = null;
                }
                ++lineCount;
            }
        }

        // The line count is stored only when the target is a '$' register.
        if (cmd.resultIndex != 0 && cmd.targetVar.charAt(0) == '$' && ctx != null) {
            ctx.variables[cmd.resultIndex] = lineCount;
        }
        // Only the last reader is closed here; in per-device mode the earlier ones are closed at
        // the top of each pass.
        if (reader != null) {
            FileUtil.closeQuietly(reader);
            readerList[0] = null;
        }
        return result;
    }

    /**
     * Saves the values of a range of dialog items to a file as "name = value" lines. With an
     * entry name the items are written as an [entry] section into the existing file, whose old
     * version is kept with the .bak extension. The entry "PrintFile" prints the file instead.
     * 
     * @param ctx CtrlWindow
     * @param cmd Command
     * @return -1 (illegal), 0 (bad range or I/O error) and 1 (legal)
     */
    static int saveItems(CtrlWindow ctx, Command cmd) {
        String mode;
        int n;
        String[] p;
        Variable method;
        StringBuffer sb;
        String fileName;
        String fileNameRef[];
        String sec;
        Writer writer;
        BufferedReader reader;
        BufferedReader[] readerList;
        int ind, rangeCount, str;
        int keyArray[], count;
        MibItem md;
        NumRange range[];
        char filter;

        fileName = null;

        writer = null;
        reader = null;
        readerList = new BufferedReader[1];
        md = null;
        p = new String[5];

        // Up to 30 item ranges can be given.
        range = new NumRange[30];

        for (int i = 0; i < 30; i++) {

            range[i] = new NumRange();
        }
        count = 1;

        keyArray = new int[1];
        // A single column 25 wide aligns the "name = value" lines.
        keyArray[0] = 25;

        str = 0;

        if (cmd.params != null && cmd.params.charAt(0) == '@') {

            Describer describer = ctx.description;
            ind = 0;
            if (cmd.params == null) {
                return cmd.reportError(ctx, "no params");
            }
            // In the assignment form, with no method name, the two sides are put in order so that
            // the item list comes first and the file second: "@items = file" as well as "^file =
            // @items".
            if (cmd.targetVar != null && cmd.methodName.equals("")) {

                if (cmd.targetVar.charAt(0) == '@') {
                    p[ind++] = cmd.targetVar;
                    p[ind++] = cmd.params;
                } else {

                    if (cmd.targetVar.charAt(0) == '^' && cmd.params.charAt(0) == '@') {

                        p[ind++] = cmd.params;
                        p[ind++] = cmd.targetVar;
                    } else {

                        return cmd.reportError(ctx, "syntax error");
                    }
                }
            } else {
                p = AddressUtils.splitFields(' ', cmd.params, 5);
                ind = p.length;
                if (ind <= 0) {
                    return cmd.reportError(ctx, "syntax error");
                }
            }

            mode = p[0];
            filter = p[0].charAt(0);

            // A list whose first char is '[' is cut at its ']'.
            if (filter == '[' && (n = p[0].indexOf(']')) != -1) {

                mode = mode.substring(0, n);
            }

            // The item list after the filter char fills range with start and end numbers; a
            // negative count is an error.
            if ((rangeCount = ctx.parseVarList(mode.substring(1), range, 30, filter)) < 0) {
                return -1;
            }

            // This variable's data is handed to parseValue for every item written.
            method = ctx.resolveValue(0, 0, true);

            if (ind > 1 && p[1].charAt(0) != '-') {

                fileName = p[1];
            }
            try {
                String[] PrintBuff = new String[1];
                boolean PrintBuffLogic = false;
                PrintBuff[0] = fileName;
                fileNameRef = new String[1];
                sec = null;
                String startPoint = null;

                // An entry name with a file first opens the existing file, only to get its full
                // path in sec.
                if (ind > 2 && fileName != null) {

                    if ((startPoint = resolveString(ctx, p[2])) != null) {

                        reader = openReader(PrintBuff, "r", fileNameRef);
                        fileName = PrintBuff[0];
                        sec = fileNameRef[0];
                        if (reader != null) {

                            // The entry "PrintFile" opens the window's writer instead. No item is
                            // written, and the whole opened file is copied to that writer by the
                            // loop after the items.
                            if (startPoint.equals("PrintFile")) {
                                writer = openWriter(new String[1], "w", null, ctx);
                                fileName = null;
                                PrintBuffLogic = true;
                            }
                            if (PrintBuffLogic == false) {
                                /* keep the old file as .bak */
                                FileUtil.closeQuietly(reader);
                                reader = null;
                                // For any other entry the old .bak is deleted and the current file
                                // is renamed to it; for example "cfg.ini" becomes "cfg.bak". A
                                // file that doesn't exist is not renamed.
                                String backupName = sec;
                                if ((n = sec.lastIndexOf('.')) != -1) {
                                    backupName = backupName.substring(0, n) + ".bak";
                                }
                                File file = new File(backupName);
                                file.delete();
                                file = new File(sec);
                                file.renameTo(new File(backupName));
                            }
                        }
                    }
                }
                if (PrintBuffLogic == false) {
                    boolean sectionWritten = false;
                    PrintBuff[0] = fileName;
                    // The new file is written under the same name; sec receives its full path.
                    writer = openWriter(PrintBuff, "w", fileNameRef, ctx);
                    sec = fileNameRef[0];
                    if (writer == null) {
                        return -1;
                    }
                    if (ind > 3) {

                        writeSectionHeader(ctx, writer, p[3]);
                    }
                    // The .bak is copied until the first section that sorts after the entry, and
                    // the entry is inserted there. For example with sections [a] and [c] and entry
                    // "b", [a] is copied, the reader goes back to "[c]" and "[b]" is written.
                    if (startPoint != null) {
                        /* copy the sections before the entry from the .bak file */
                        n = sec.lastIndexOf('.');
                        sec = (n == -1) ? sec : sec.substring(0, n) + ".bak";
                        reader = FileUtil.openReader(sec, null, "r", false);
                        if (reader != null) {
                            readerList[0] = reader;
                            readSectionHeader(readerList, sec, null);
                            // Each line is marked before it is read, so reset() goes back to the
                            // start of the section line that ended the copy.
                            readerList[0].mark(500);

                            while ((fileName = FileUtil.readContinuedLine(readerList, sec, false)) != null) {
                                reader = readerList[0];
                                if (fileName.charAt(0) == '['
                                        && (count = compareSection(startPoint, fileName.substring(1))) < 0) {
                                    readerList[0].reset();
                                    Formatter.fprintf(writer, "[%s]\r\n", new Object[] { startPoint });
                                    sectionWritten = true;
                                    break;
                                } else {
                                    /* the old lines of the entry are dropped */
                                    if (count != 0) {
                                        Formatter.fprintf(writer, "%s", new Object[] { fileName });
                                    }
                                }
                                readerList[0].mark(500);
                            }
                        }
                        // With no later section, the entry is appended after everything copied.
                        if (sectionWritten == false) {
                            Formatter.fprintf(writer, "[%s]\r\n", new Object[] { startPoint });
                        }
                    }

                    sb = new StringBuffer("");

                    for (int i = 0; i < rangeCount; i++) {
                        int startIndex, count1;
                        if (filter == '[') {

                            startIndex = count1 = 0;
                        } else {

                            startIndex = range[i].start;

                            count1 = range[i].end;
                            // An end of 0 means a single item. A start above the end stops with 0,
                            // after any earlier ranges were already written.
                            if (count1 == 0) {
                                count1 = startIndex;
                            }

                            if (startIndex > count1) {
                                return 0;
                            }
                        }
                        for (int j = startIndex; j <= count1; j++) {

                            if (filter == '@') {
                                md = describer.entryAt(j, ctx);
                                if (md == null) {
                                    return cmd.reportError(ctx, "item " + j + " is undefined");
                                }
                            }

                            // Items with no id and items whose type starts with 'k' are not saved.
                            if (md.itemId <= 0 || md.type.charAt(0) == 'k') {

                                continue;
                            }

                            md.parseValue(ctx, method.data, false, null, sb);
                            // For types with 't' as second letter, each CRLF in the value becomes
                            // "//" so that the value stays on one line; for example "a\r\nb" is
                            // written as "a//b".
                            if (md.type.length() >= 2 && md.type.charAt(1) == 't') {
                                /* line breaks are written as // */
                                str = 0;

                                while (((str = sb.toString().indexOf("\r\n", str)) != -1)) {

                                    sb.setCharAt(str++, '/');
                                    sb.setCharAt(str, '/');
                                }
                            }
                            fileName = md.getName() + "\t = " + sb.toString();
                            if (WriterRegistry.writeLine(writer, 1, keyArray, fileName, false) == false) {
                                break;
                            }
                        }
                    }
                }
                /* copy the rest of the old file */
                if (reader != null) {

                    readerList[0] = reader;

                    while ((fileName = FileUtil.readContinuedLine(readerList, sec, false)) != null) {
                        reader = readerList[0];
                        mode = fileName;
                        if ((n = fileName.indexOf("\r\n")) != -1) {
                            mode = fileName.substring(0, n);
                        }
                        if (WriterRegistry.writeLine(writer, 1, keyArray, mode, false) == false) {
                            break;
                        }
                    }
                    FileUtil.closeQuietly(reader);
                    readerList[0] = null;
                }
                WriterRegistry.closeWriter(writer);
                return 1;
            } catch (IOException e) {
                log.warn("IOException in saveVars", e);
                return 0;
            }
        }
        // Parameters that don't start with '@' fall through to this usage error.
        return cmd.reportError(ctx, "should be  : saveItems(items [name.ext] [entry] [title])");
    }

    /**
     * Loads the values of a range of dialog items from a file written by saveItems. With an entry
     * name the values are read from that [entry] section; with "Names" the lines are matched by
     * item name, otherwise they are taken in order.
     * 
     * @param ctx CtrlWindow
     * @param cmd Command
     * @return -1 (illegal), 0 (nothing loaded) or 1 (legal)
     */
    static int loadItems(CtrlWindow ctx, Command cmd) {
        String fileName, path, key;
        BufferedReader reader;
        BufferedReader[] readerList;
        String[] fileNameRef;
        int n, rangeCount, listId, first, last, pos, str;
        MibItem md;
        NumRange range[];
        char filter;
        boolean NameFlag;
        Variable method, mess;
        String[] p;
        Describer describer;
        log.trace("load items " + ctx.dialogName + " - " + cmd.params);
        md = null;
        path = null;
        reader = null;
        p = new String[5];

        range = new NumRange[30];
        for (int i = 0; i < 30; i++) {
            range[i] = new NumRange();
        }
        NameFlag = false;
        fileName = null;
        method = null;
        mess = null;

        if (cmd.params != null && cmd.params.charAt(0) == '@') {
            describer = ctx.description;

            path = null;
            n = 0;
            if (cmd.params == null) {
                return cmd.reportError(ctx, "no params");
            }
            // The assignment form is reordered as in saveItems, so the item list comes first and
            // the file second.
            if (cmd.targetVar != null && cmd.methodName.equals("")) {

                if (cmd.targetVar.charAt(0) == '@') {
                    p[n++] = cmd.targetVar;
                    p[n++] = cmd.params;
                } else {
                    if (cmd.targetVar.charAt(0) == '^' && cmd.params.charAt(0) == '@') {
                        p[n++] = cmd.params;
                        p[n++] = cmd.targetVar;
                    } else {
                        return cmd.reportError(ctx, "syntax error");
                    }
                }
            } else {
                p = AddressUtils.splitFields(' ', cmd.params, 5);
                n = p.length;
                if (n <= 0) {
                    return cmd.reportError(ctx, "syntax error");
                }
            }

            fileName = p[0];
            filter = p[0].charAt(0);

            if (filter == '[') {
                pos = p[0].indexOf(']');
                if (pos != -1) {
                    fileName = fileName.substring(0, pos);
                }
            }

            // The item list after the filter char fills range; a negative count is an error.
            rangeCount = ctx.parseVarList(fileName.substring(1), range, 30, filter);
            if (rangeCount < 0) {
                return -1;
            }

            method = ctx.resolveValue(0, 0, true);
            // The file name is required, and the check comes after the item list has been parsed.
            if (n < 2) {
                return cmd.reportError(ctx, "should be  : loadItems1(items name.ext [entry] [title] [Names])");
            }
            // A fifth field starting with 'N' matches lines to items by name instead of by
            // position.
            if (n > 4 && p[4].charAt(0) == 'N') {
                NameFlag = true;
            }

            if (n > 2) {

                path = resolveString(ctx, p[2]);
            }

            if (n > 3) {
                // 45 is '-', which skips the title field; otherwise the title must be a '^'
                // variable.
                if (p[3].charAt(0) != 45) {
                    if (p[3].charAt(0) != '^') {
                        return cmd.reportError(ctx, "title must be a var (to receive the title)");
                    }
                    if ((mess = ctx.resolveValue(p[3], true, null)) == null) {
                        return -1;
                    }
                }
            }

            fileNameRef = new String[1];

            fileName = p[1];

            String[] temp;
            temp = new String[1];
            temp[0] = fileName;

            reader = openReader(temp, "r", fileNameRef);
            fileName = temp[0];

            // A file that can't be opened gives 0, and no item is changed.
            if (reader == null) {
                return 0;
            }

            readerList = new BufferedReader[1];
            readerList[0] = reader;
            // The header line is skipped and its title goes to the title variable, if one was
            // given.
            readSectionHeader(readerList, fileNameRef[0], mess);

            StringBuffer sb = new StringBuffer("");
            long[] lval = new long[1];

            boolean found = false;
            if (path != null) {
                /* look for the [entry] section */
                while ((fileName = FileUtil.readContinuedLine(readerList, fileNameRef[0], false)) != null) {

                    reader = readerList[0];
                    // Only section lines are checked while searching for the entry; other lines
                    // are passed over.
                    if (fileName.charAt(0) != '[') {
                        continue;
                    }
                    if (path.equals("LoadFile")) {

                        // With the entry "LoadFile" the fifth field is the list-box id, parsed by
                        // the parent window.
                        if (n >= 5 && ctx.parent.parseNumber(p[4], lval)) {

                            listId = (int) lval[0];
                        } else {
                            return cmd.reportError(ctx, "invalid list-box id");
                        }
                        /* the values of the section make one line of the list box */
                        sb.setLength(0);
                        while ((key = FileUtil.readContinuedLine(readerList, fileNameRef[0], false)) != null) {
                            reader = readerList[0];
                            // The values of a section are gathered up to a blank line or a line
                            // without '='. A line "a = 5\r\n" adds " 5\t". found stays false in
                            // this mode, so it ends with 0 once the file is read.
                            if (key.equals("") || (pos = key.indexOf('=')) == -1) {
                                break;
                            }
                            if ((str = key.indexOf("\r\n")) != -1) {
                                key = key.substring(pos + 1, str) + "\t" + key.substring(str + 2);
                            } else {
                                key = key.substring(pos + 1);
                            }
                            sb.append(key);
                        }
                        ctx.view.addLine(listId, sb.toString());

                    } else {

                        // For any other entry the search stops just after the matching section
                        // line, so the item reads below start inside that section.
                        if (compareSection(path, fileName.substring(1)) == 0) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found == false) {

                    FileUtil.closeQuietly(reader);
                    readerList[0] = null;
                    return 0;
                }
            }

            for (int i = 0; i < rangeCount; i++) {

                if (filter == '[') {

                    first = 0;
                    last = 0;
                } else {
                    first = range[i].start;
                    last = range[i].end;
                    if (last == 0) {
                        last = first;
                    }

                    // A start above the end stops with 0, leaving the items of earlier ranges
                    // already loaded.
                    if (first > last) {
                        return 0;
                    }
                }
                for (int j = first; j <= last; j++) {
                    if (filter == '@') {
                        md = describer.entryAt(j, ctx);

                        if (md == null) {
                            return cmd.reportError(ctx, "item " + j + " is undefined");
                        }
                    }
                    // Items with no id or a 'k' type are skipped and take no line from the file.
                    if (md.itemId <= 0 || md.type.charAt(0) == 'k') {
                        continue;
                    }

                    fileName = md.getName();

                    key = null;
                    readerList[0] = reader;
                    pos = -1;
                    // Lines are read only forward. In the positional mode the next line holding
                    // '=' belongs to this item; in name mode lines are skipped until the text
                    // before the first tab equals the item name, ignoring case.
                    while ((key = FileUtil.readContinuedLine(readerList, fileNameRef[0], false)) != null) {
                        if ((pos = key.indexOf('=')) == -1) {
                            continue;
                        }

                        if (NameFlag == false) {
                            break;
                        }

                        if ((str = key.indexOf('\t')) != -1) {
                            key = key.substring(0, str);

                        }

                        if (key.equalsIgnoreCase(fileName)) {
                            break;
                        }

                    }

                    // In the positional mode the value is the text after '=' with leading blanks
                    // skipped and cut at the CRLF; for example "Speed\t = 12\r\n" gives "12".
                    str = AddressUtils.skipBlanks(key, pos + 1);
                    if (str == -1) {
                        key = "";
                    } else {
                        key = key.substring(str);
                        if ((n = key.indexOf("\r\n")) != -1) {

                            key = key.substring(0, n);
                        }
                    }

                    
                    char type = '\0';
                    // Items whose type has c, r, d or j as second letter, or "m" followed by "x",
                    // take the value through parseValue and are redrawn by formatValue when it
                    // returns non-zero. Any other item gets the text set directly.
                    if ((type = md.type.charAt(1)) == 'c' || type == 'r' || type == 'd' || type == 'j'
                            || (type == 'm' && md.type.length() >= 3 && md.type.charAt(2) == 'x')) {

                        if (md.parseValue(ctx, method.data, true, key, null) != 0) {

                            md.formatValue(ctx, method.data, null);
                        }
                    } else {
                        ctx.view.setText(md.itemId, key);

                    }
                }
            }
            FileUtil.closeQuietly(reader);
            readerList[0] = null;
            return 1;
        }
        return cmd.reportError(ctx, "should be  : loadItems(items name.ext [entry] [title] [Names])");
    }

    /**
     * Saves a variable, or all the variables of a table, to a file, one per line.
     * 
     * @param ctx CtrlWindow
     * @param cmd Command
     * @return -1 (illegal) and 1 (legal)
     */
    static int saveVars(CtrlWindow ctx, Command cmd) {
        String mode, fileName, fileNameRef[];
        Writer writer;
        Variable method;
        String[] p;
        int n, i, expected;
        VariableTable table;
        int[] keyArray;
        boolean LETOTHERSWORK;

        table = null;
        expected = 1;
        method = null;
        fileNameRef = null;
        writer = null;

        LETOTHERSWORK = false;
        fileName = null;
        mode = "w";

        n = 0;
        if (cmd.params == null) {
            return cmd.reportError(ctx, "saveVars: no parameters");
        }
        // The first field must name a '^' variable or table.
        if (cmd.params.charAt(0) != '^') {
            return cmd.reportError(ctx, "should be  : saveVars(vars [name.ext] [mode]"
                    + " [title] [LETOTHERSWORK])");
        }
        p = AddressUtils.splitFields(' ', cmd.params, 5);
        n = p.length;
        // A '.' in the name selects one variable; otherwise the whole table is saved, one line for
        // each of its size() variables.
        if (p[0].indexOf('.') != -1) {
            if ((method = ctx.resolveValue(p[0], false, null)) == null) {
                return -1;
            }
        } else {
            if ((table = ctx.getVarTable(p[0], false)) == null) {
                return -1;
            }
            expected = table.size();
        }
        if (n > 1 && p[1].charAt(0) != '-') {
            fileName = p[1];
        }
        if (n > 2) {
            // A third field starting with 'a' or 'A' appends; any other value is compared with
            // LETOTHERSWORK.
            if ((p[2].charAt(0) | 32) == 'a') {
                mode = "a";
            } else {
                LETOTHERSWORK = p[2].equals("LETOTHERSWORK");
            }
        }

        /* create the file output stream */
        fileNameRef = new String[1];
        fileNameRef[0] = fileName;
        writer = openWriter(fileNameRef, mode, null, ctx);
        if (writer == null) {
            return -1;
        }
        // The fourth field is a header title unless it is LETOTHERSWORK.
        if (n > 3 && !p[3].equals("LETOTHERSWORK")) {
            writeSectionHeader(ctx, writer, p[3]);
        }
        keyArray = new int[1];
        for (i = 0; i < expected; i++) {
            if (table != null) {
                method = table.getVariable(i);
            }
            keyArray[0] = i;
            // Table entries that return null are skipped; keyArray[0] carries the variable's index
            // to writeLine.
            if (method != null) {
                WriterRegistry.writeLine(writer, 0, keyArray, method.data.getStringBuffer().toString(), false);
            }
        }
        WriterRegistry.closeWriter(writer);
        return 1;
    }

    /**
     * Reads the lines of a file into the variables of a table, one line per variable. New
     * variables are added when the table is too short. The number of lines read goes to the
     * result register.
     * 
     * @param ctx CtrlWindow
     * @param cmd Command
     * @return -1 (illegal), 0 (file not opened) and 1 (legal)
     */
    static int loadVars(CtrlWindow ctx, Command cmd) {
        String fileName, names[], fileNameRef[];
        BufferedReader reader;
        BufferedReader[] readerList;
        int expected, len;
        Object vTab;
        Variable method;
        String[] p;

        reader = null;
        readerList = new BufferedReader[1];
        readerList[0] = reader;
        expected = 0;
        fileName = null;
        method = null;

        if (cmd.params == null) {
            return cmd.reportError(ctx, "loadVars: no parameters");
        }
        // Fields: var, file name, title and LETOTHERSWORK.
        p = AddressUtils.splitFields(' ', cmd.params, 4);
        len = p.length;
        if (len < 2) {
            return cmd.reportError(ctx, "should be  : reg=loadVars(var name.ext [title]"
                    + " [LETOTHERSWORK])");
        }

        names = new String[1];
        names[0] = p[1];
        fileNameRef = new String[1];
        reader = openReader(names, "r", fileNameRef);
        // A file that can't be opened sets the result register to 0 before the table is even
        // looked up.
        if (reader == null) {
            if (cmd.resultIndex != 0) {
                ctx.variables[cmd.resultIndex] = 0;
            }
            return 0;
        }
        readerList[0] = reader;
        p[1] = names[0];
        if ((vTab = ctx.getVarTable(p[0], true)) == null) {
            return -1;
        }
        // The third field is a title variable unless it is LETOTHERSWORK or starts with '-'.
        if (len > 2 && !p[2].equals("LETOTHERSWORK") && p[2].charAt(0) != '-' && (method = ctx.resolveValue(p[2], true, null)) == null) {
            return -1;
        }

        readSectionHeader(readerList, fileNameRef[0], method);
        reader = readerList[0];
        fileName = null;
        while ((fileName = FileUtil.readContinuedLine(readerList, fileNameRef[0], false)) != null) {
            reader = readerList[0];
            if ((len = fileName.indexOf("\r\n")) != -1) {
                fileName = fileName.substring(0, len);
            }
            // Lines overwrite the table's variables in order, and a new variable is added for each
            // line past its end. For example 3 lines into a table of 2 rewrite two, add one and
            // store 3 as result; variables past the last line keep their old text.
            if ((method = ((VariableTable) vTab).getVariable(expected++)) == null) {
                method = ((VariableTable) vTab).addNewVariable(0);
            }
            method.data.setText(fileName, (short) 4);
        }
        if ((reader = readerList[0]) != null) {
            FileUtil.closeQuietly(reader);
            reader = readerList[0] = null;
        }
        if (cmd.resultIndex != 0) {
            ctx.variables[cmd.resultIndex] = expected;
        }
        return 1;
    }

    // Auxiliary methods

    /**
     * Skips a "___title - date___" header line at the start of the file. Without such a line the
     * reader is set back to the start. The title goes to the given variable.
     * 
     * @param readerList holds the reader, which may be replaced while reading
     * @param fileName the name of the file, for messages
     * @param method the variable that receives the title, or null
     */
    private static void readSectionHeader(BufferedReader[] readerList, String fileName, Variable method) {
        String buf = null;
        try {
            // The mark lets reset() go back to the start when the first line is not a header, that
            // is shorter than 4 chars or not starting with "___".
            readerList[0].mark(500);
            if ((buf = FileUtil.readContinuedLine(readerList, fileName, false)) == null
                    || buf.length() < 4
                    || (!buf.substring(0, 3).equals("___"))) {
                if (readerList[0] != null) {
                    readerList[0].reset();
                }
            } else {

                FileUtil.readContinuedLine(readerList, fileName);
            }

        } 
        catch (IOException exIO1) {
            // A read error only shows a message; the title step below still runs.
            MainMvConf.showMessage("error reading from" + fileName);
        }
        if (method != null) {

            // The title is the text between the leading "___" and the next "___". For example
            // "___Cfg - d___" gives "Cfg - d". writeSectionHeader cuts a '^' title at " - ", so
            // the title can be saved back with a new date.
            int i = buf.indexOf("___", 3);
            if (i != -1) {
                buf = buf.substring(3, i);
            } else {
                buf = buf.substring(3);
            }
            method.data.setText(buf, (short) 4);

        }

    }

    /**
     * Opens the named file for reading, or the default reader when no name is given. The
     * resolved name goes back to method[0], the full path to m[0].
     */
    private static BufferedReader openReader(String[] method, String actionCode, String[] m) {

        BufferedReader res;
        StringBuffer sb;

        res = null;
        // A null, empty or '-' name opens the default reader of WriterRegistry, and m is then left
        // unset.
        if (method[0] == null || method[0].equals("") || method[0].charAt(0) == '-') {

            res = WriterRegistry.openReader();
        } else {

            sb = new StringBuffer("");
            // Quoted and '^' names are resolved by the owner window, and the resolved name is
            // written back to method[0]. A failure returns null.
            if (method[0].charAt(0) == '"' || method[0].charAt(0) == '^') {

                if (!MainMvConf.context.owner.quoteInto(method[0], sb)) {
                    return null;
                }
                method[0] = sb.toString();
            }
            if (m != null) {

                // m[0] gets the full path that callers use for messages and for building the .bak
                // name.
                m[0] = FileUtil.resolvePath(method[0], null);
            }

            res = FileUtil.openReader(method[0], null, actionCode, false);
        }
        return res;
    }

    /**
     * Opens the named file for writing, or the window's print writer when no name is given. The
     * resolved name goes back to fileNameRef[0], the full path to fileName[0].
     */
    private static Writer openWriter(String[] fileNameRef, String actionCode, String[] fileName, CtrlWindow ctx) {

        Writer res;
        StringBuffer sb;
        boolean append;
        res = null;
        // A null, empty or '-' name writes through the writer WriterRegistry creates for the
        // window.
        if (fileNameRef[0] == null || fileNameRef[0].equals("") || fileNameRef[0].charAt(0) == '-') {

            res = WriterRegistry.createWriter(ctx);
        } else {

            sb = new StringBuffer("");

            // Quoted and '^' names are resolved by the owner window, and the resolved name is
            // written back; a failure returns null.
            if (fileNameRef[0].charAt(0) == '"' || fileNameRef[0].charAt(0) == '^') {

                if (!MainMvConf.context.owner.quoteInto(fileNameRef[0], sb)) {
                    return null;
                }
                fileNameRef[0] = sb.toString();
            }

            append = (actionCode.charAt(0) == 'w' || actionCode.charAt(0) == 'a') ? true : false;

            if (fileName != null) {

                // The full path is returned only when the caller passes a holder for it.
                fileName[0] = FileUtil.resolvePath(fileNameRef[0], null);
            }

            res = FileUtil.openWriter(fileNameRef[0], null, actionCode, append);
        }
        return res;
    }

    /**
     * Writes a "___title - date___" header line. The title may be quoted text or a variable.
     */
    private static void writeSectionHeader(CtrlWindow ctx, Writer writer, String method) {

        String res;
        int pos;
        Variable value;
        StringBuffer sb;
        int[] keyArray;

        // "-" means no header is wanted.
        if (method.equals("-")) {
            return;
        }
        if (method.charAt(0) == '"') {
            sb = new StringBuffer("");
            if (!ctx.quoteInto(method, sb)) {
                return;
            }
            method = sb.toString();
        } else if (method.charAt(0) == '^') {
            if ((value = ctx.resolveValue(method, false, null)) == null) {
                return;
            }

            method = value.data.getStringBuffer().toString();
            if ((pos = method.indexOf(" - ")) != -1) {
                method = method.substring(0, pos);
            }
        }
        // An empty title writes no header.
        if (method.equals("")) {
            return;
        }
        res = MainMvConf.formatDate((Date) null);

        // Any CRLF after the formatted date is cut, and the title is wrapped into a single line
        // such as "___Cfg - <date>___".
        if ((pos = res.indexOf("\r\n")) != -1) {
            res = res.substring(0, pos);
        }

        res = "___" + method + " - " + res + "___\r\n";
        keyArray = new int[1];
        keyArray[0] = 0;
        WriterRegistry.writeLine(writer, 0, keyArray, res, true);

    }

    /**
     * Resolves a string given as text, quoted text or variable.
     * 
     * @return the string, or null if it is empty or starts with '-'
     */
    private static String resolveString(CtrlWindow ctx, String method) {
        String res;
        Variable var;
        StringBuffer sb;

        res = null;

        // Callers use a null result to mean the entry was not given; saveItems and loadItems then
        // work without sections.
        if (method.charAt(0) == '^') { // the string is held by a variable
            var = ctx.resolveValue(method, false, null);
            if (var == null) {
                return null;
            }
            res = var.data.getText();

        } else {
            // Quoted text is resolved by ctx. Any other text is used as it stands, so "PrintFile"
            // or "LoadFile" can be written plainly.
            if (method.charAt(0) == '"') {
                sb = new StringBuffer("");
                if (!ctx.quoteInto(method, sb)) {
                    return null;
                }
                res = sb.toString();
            } else {
                res = method;
            }
        }
        // A resolved string that is empty or starts with '-' counts as not given.
        if (res.length() > 0 && res.charAt(0) == '-') {
            return null;
        }
        if (res.length() == 0) {
            return null;
        }

        return res;
    }

    /**
     * Compares an entry name with the name of a "[name]" section line given without its '['.
     */
    private static int compareSection(String var, String buff) {
        int i = 0;
        // buff is the section line without its '['. The name is read up to ']', so for var "b" and
        // buff "c]" the result is negative. A line without ']' gives 0, which both callers treat
        // like an equal name.
        int j = buff.indexOf(']');
        if (j != -1) {
            i = var.compareTo(buff.substring(0, j));
        }
        return i;
    }
}
