package com.telvavex.mv.kernel;

import com.common.text.Formatter;
import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;
import com.telvavex.mv.gui.ExtensionFileFilter;
import com.telvavex.mv.kernel.mib.MibFile;
import com.telvavex.mv.kernel.mib.MibRegistry;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

// Script commands that open a file chooser, edit a file, find a device by
// parameter and send SNMP requests.
public class ScriptCommands3 {

    public CardSpec config = null;

    static int getOpenFileName2(Context ctx, Command cmd) {
        Variable var;
        StringBuffer deflt, currentDir;
        String filter[] = null;
        int filterCount = 0;
        String currentSubDir = null;
        int i, len, dir;
        int j;

        deflt = new StringBuffer("");
        dir = 0;
        if (cmd.targetVar != null && cmd.targetVar.charAt(0) == '^'
                && (var = ctx.resolveValue(cmd.targetVar, true, null)) != null) {
            if (cmd.params == null) {
                len = 0;
            } else {
                filter = AddressUtils.splitFields(' ', cmd.params, 3);
                len = filter.length;
            }

            // starting directory
            if (len > 0) {
                currentDir = new StringBuffer("");
                if (filter[0].charAt(0) != '^' && filter[0].charAt(0) != '\"') filter[0] = "\"" + filter[0] + "\"";
                ctx.quoteInto(filter[0], currentDir);
                currentSubDir = FileUtil.resolvePath(currentDir.toString());
            }
            // the filter list is only replaced when its variable resolves
            if (len > 1 && filter[1].charAt(0) == '^') {
                if (ctx.quoteInto(filter[1], deflt)) filter[1] = deflt.toString();
            }
            // choose a directory instead of a file
            if (len > 2 && filter[2].equals("DIRECTORY")) dir = 1;
            else dir = 0;

            String dialogPath;
            JFrame jf = ctx.frame;
            if (jf == null) jf = MainMvConf.mainWindow;
            if (MainMvConf.embedded && (currentSubDir == null || currentSubDir.equals("")))
                currentSubDir = System.getProperty("user.dir");

            JFileChooser fc = new JFileChooser(currentSubDir);
            int retval;
            if (dir != 0) {
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setDialogTitle("Choose Directory");
                fc.setApproveButtonText("Set Directory");
            } else {
                fc.setApproveButtonText("Set File");
                if (len > 1) {
                    String parts[];
                    ExtensionFileFilter current = new ExtensionFileFilter();
                    parts = AddressUtils.splitFields(',', filter[1], 20);
                    filterCount = parts.length / 2;
                    current.setDescription("Files");
                    // entries alternate between a name and a pattern; only the patterns are used
                    for (i = 0, j = 1, len = 0; i < parts.length; i++) {
                        if ((j = j == 0 ? 1 : 0) == 0) continue;
                        if (parts[i].equals("*.*")) continue;
                        if (parts[i].equals("*.mib")) parts[i] = "*.mio";
                        if ((dir = parts[i].indexOf('.')) != -1) current.addExtension(parts[i].substring(dir + 1));
                        len++;
                    }
                    if (len != 0) fc.setFileFilter(current);
                }
            }
            if ((retval = fc.showOpenDialog(jf)) == JFileChooser.APPROVE_OPTION) {
                dialogPath = fc.getSelectedFile().getAbsolutePath();
                // files below the default data directory are stored in their @ form
                String defaultPath = FileUtil.resolvePath("@web\\fict", "ext");
                int idx = defaultPath.indexOf("web\\fict");
                // try the other directory separator
                if (idx == -1) idx = defaultPath.indexOf("web/fict");
                defaultPath = defaultPath.substring(0, idx);
                String dpath = dialogPath.toLowerCase();
                if (dpath.startsWith(defaultPath) && !MainMvConf.embedded)
                    var.value.assign("@" + dpath.substring(defaultPath.length()), (short) 4);
                else
                    var.value.assign(dialogPath, (short) 4);
                var.values[0] = filterCount;
                return 1;
            }
            return 0;
        }
        return cmd.reportError(ctx, "should be : var=getOpenFileName([subpath] [filterName,filter, ...] [DIRECTORY])");
    }

    static int editFile2(Context ctx, Command cmd) {
        StringBuffer buf = new StringBuffer("");
        String file;

        if (cmd.params != null) {
            if (ctx.quoteInto(cmd.params, buf)) {
                file = buf.toString();
                if (file.charAt(0) == '@') {
                    if (ctx.linked != null) {
                        ctx.view.openFile(file.substring(1));
                        return 1;
                    } else {
                        file = FileUtil.resolvePath(file);
                    }
                } else {
                    if (ctx.linked != null) {
                        if (file.startsWith(MainMvConf.dataDir))
                            ctx.view.openFile(file.substring(MainMvConf.dataDir.length() + 1));
                        return 1;
                    }
                }
                ExtensionFileFilter.logMessage(file);
                return 1;
            }
        }
        return cmd.reportError(ctx, "should be : editFile(filepath)");
    }

    // [var=]$$findDeviceByParam DeviceParam[,RUNTIME] ParamValue [SELECT]
    // A trailing '*' in the parameter name or value matches any rest.
    // When SELECT is specified then the context is set to the first matching device.
    // Otherwise the session names of all matches are placed in [var] from index 0.
    // Returns 1 when at least one device matched, else 0.
    static int findDeviceByParam(Context ctx, Command cmd) {
        int select = 0;
        int runtime = 0;
        StringBuffer pNameBuf = new StringBuffer("");
        StringBuffer pValueBuf = new StringBuffer("");
        String pNameStr, pValueStr;
        VariableTable vt = null;
        String[] fields, subfields;
        int i, idx, nameLen, valueLen;
        boolean pNameWc, pValueWc;
        Device2 device;
        Vector v;
        KeyValue kv;

        if (cmd.targetVar != null && (vt = ctx.getVarTable(cmd.targetVar, true)) == null ||
                (fields = AddressUtils.splitFields(' ', cmd.params, 6)) == null || fields.length < 2 ||
                !ctx.quoteInto(fields[1], pValueBuf) ||
                (fields.length >= 3 && !fields[2].equals("SELECT")) ||
                (subfields = AddressUtils.splitFields(',', fields[0], 2)) == null ||
                subfields.length <= 0 ||
                (subfields.length >= 2 && !subfields[1].equals("RUNTIME")) ||
                !ctx.quoteInto(subfields[0], pNameBuf)) {
            return cmd.reportError(ctx, "syntax error in findDeviceByParam");
        }
        pNameStr = pNameBuf.toString();
        pValueStr = pValueBuf.toString();
        if (fields.length >= 3) select = 1;
        if (subfields.length >= 2) runtime = 1; // check runtime device params

        if (vt != null) vt.truncateFrom(0);

        pNameWc = false;
        nameLen = pNameStr.length() - 1;
        if (pNameStr.charAt(nameLen) == '*') pNameWc = true;
        pValueWc = false;
        valueLen = pValueStr.length() - 1;
        if (pValueStr.charAt(valueLen) == '*') pValueWc = true;

        // look through devices managed by snmp manager:
        for (idx = 0, i = 0; i < MainMvConf.context.devices.count(); i++) {
            if ((device = MainMvConf.context.devices.get(i)) == null) continue;
            if (device.info == null || device.info.sessionName == null) continue;
            if (runtime != 0)
                v = device.info.extraParams;
            else
                v = device.info.params;

            if (v != null) {
                for (int j = 0; j < v.size(); j++) {
                    if ((kv = (KeyValue) v.elementAt(j)) == null) continue;
                    if (kv.name == null || kv.value == null) continue;
                    if (((pNameWc == false && kv.name.equalsIgnoreCase(pNameStr)) ||
                            (pNameWc == true && kv.name.regionMatches(true, 0, pNameStr, 0, nameLen))) &&
                            ((pValueWc == false && kv.value.equalsIgnoreCase(pValueStr)) ||
                                    (pValueWc == true && kv.value.regionMatches(true, 0, pValueStr, 0, valueLen)))) {
                        if (vt != null) {
                            Variable var = vt.createVariableAt(idx);
                            var.value.assign(device.info.sessionName, (short) 4);
                        }
                        idx++;
                        if (select != 0) {
                            ctx.context = device;
                            break;
                        }
                    }
                }
                if (select != 0 && idx != 0) break;
            }
        }

        if (idx != 0) return 1;
        return 0;
    }

    // [var=]send(OPERATOR object-list [indexes] [value])
    // OPERATOR starts with G (get), N (none) or S (set). A second letter Q adds the
    // objects to the context's queues instead of sending them (a third letter N relaxes
    // that), a fourth letter A gets all instances, P uses the parent context's queues
    // and L skips the communication check and leaves the request running.
    // The object list is either @items of the current context or [oid, ...].
    static int send2(Context ctx, Command cmd) {
        VariableTable vt = null;
        int usingProxy = 0;
        long value = 0;
        int itemEnd = 0;
        Variable retvar = null;
        int[] indices = new int[50];
        int hasIndexes = 1;
        boolean all = false;
        int setQuery = 0;
        int query = 0;
        int pending = 0;
        boolean strict = true;
        Variable var = null;
        long[] num = new long[1];
        StringBuffer oidBuf = new StringBuffer("");
        Vector vp = new Vector();
        int[] lastPos = new int[1];
        int[] endPos = new int[1];
        MibItem item = null;
        String tokens[] = new String[5];
        NumRange[] linkedRanges = new NumRange[30];
        for (int i = 0; i < 30; i++) linkedRanges[i] = new NumRange();
        int useParent = 0;
        int valueSet = 0;
        int valueIdx = 0;

        if (cmd.params == null) return cmd.reportError(ctx, "send: error in parameters");

        if (ctx != null) ctx.updateAccessTime();

        // if not an 'L' command check the communication first
        if (cmd.flag == '\u0002' && cmd.params.charAt(3) != 'L') {
            if (checkCommunication(ctx, true) == 0)
                return -1;
        }

        if (ctx == null || ctx.context == null) return -1;
        DeviceInfo session = ctx.context.info;

        Describer description;
        if (ctx.nestLevel != 0 && ctx.savedDescription != null)
            description = ctx.parent.description;
        else
            description = ctx.description;
        int listIdx = 1;
        Describer descr = ctx.description;
        int len;

        if (cmd.targetVar != null && cmd.methodName != null && cmd.methodName.equals("")) {
            if (cmd.targetVar.charAt(0) == '@') {
                tokens[0] = cmd.targetVar;
                tokens[1] = cmd.params;
            } else {
                if (cmd.targetVar.charAt(0) != '^' || cmd.params.charAt(0) != '@')
                    return cmd.reportError(ctx, "syntax error");
                tokens[0] = cmd.params;
                tokens[1] = cmd.targetVar;
            }
            len = 2;
            listIdx = 0;
        } else {
            tokens = AddressUtils.splitFields(' ', cmd.params, 5);
            len = tokens.length;
            if (len < 2) return cmd.reportError(ctx, "syntax error");
        }
        char listType;
        int i;
        if ((listType = tokens[listIdx].charAt(0)) == '[' && (i = tokens[listIdx].indexOf(']')) != -1)
            tokens[listIdx] = tokens[listIdx].substring(0, i);
        int nm;
        if ((nm = ctx.parseVarList(tokens[listIdx].substring(1), linkedRanges, 30, listType)) < 0) return -1;

        StringBuffer cbuf1 = new StringBuffer("");
        StringBuffer cbuf2 = new StringBuffer("");

        if (tokens[0].charAt(0) == '^') {
            if (ctx.quoteInto(tokens[0], cbuf1))
                tokens[0] = cbuf1.toString();
        }
        if (len >= 3 && tokens[2].charAt(0) == '\"') {
            if (ctx.quoteInto(tokens[2], cbuf2))
                tokens[2] = cbuf2.toString();
        }

        char op = tokens[0].charAt(0);
        char opMod = '\0';
        if (tokens[0].length() >= 4) opMod = tokens[0].charAt(3);
        if (opMod == 'P') useParent = 1;
        else if (opMod == 'L') usingProxy = 1;

        int sendOperation;
        switch (op) {
            case 'G':
                sendOperation = 1;
                if (opMod == 'A') {
                    all = true;
                }
                if (tokens[0].charAt(1) == 'Q') {
                    query = 1;
                    if (tokens[0].charAt(2) == 'N') strict = false;
                }
                break;
            case 'N':
                sendOperation = 2;
                break;
            case 'S':
                if (opMod != 'F' && !UserAuthManager.requireSupervisor(ctx)) return -1;
                if (tokens[0].charAt(1) == 'Q' || opMod == 'P' || opMod == 'Q') {
                    setQuery = 1;
                    if (tokens[0].charAt(2) == 'N') strict = false;
                }
                sendOperation = 4;
                break;
            default:
                return cmd.reportError(ctx, "invalid send operator");
        }
        if (len >= 4) {
            if (tokens[3].charAt(0) == ':') {
                len = 3;
            } else {
                if (tokens[3].charAt(0) != '^') {
                    if (ctx.parseNumber(tokens[3], num) == false) return -1;
                    value = num[0];
                } else {
                    var = ctx.resolveValue(tokens[3], false, null);
                    if (var == null) return -1;
                }
                valueSet = ctx.lastDescIndex;
                valueIdx = ctx.lastPartIndex;
                ctx.hidden = true;
            }
        } else {
            ctx.hidden = false;
            if (sendOperation == 4 && listType != '@')
                return cmd.reportError(ctx, "should be : send(SET [object-list] indexes value)");
        }

        // after the object list, there is an indexes field
        int instance = 0;
        int lastIndexPosition = -1;
        int startValue = 0;
        int endSlot = 0;
        int rem;
        if (len != 2 && (tokens[2].charAt(0) != '-' || tokens[2].length() != 1) &&
                !tokens[2].startsWith("goto:")) {
            lastPos[0] = -1;
            endPos[0] = 0;
            rem = ctx.parseIndices(tokens[2], indices, lastPos, endPos);
            lastIndexPosition = lastPos[0];
            endSlot = endPos[0];
        } else {
            rem = 0;
            hasIndexes = 0;
        }
        if (rem == -1) return -1;
        if (lastIndexPosition >= 0)
            startValue = indices[lastIndexPosition];

        if (setQuery == 0 && query == 0) vt = new VariableTable();

        // lookup the list of oids:
        int n = 0;
        int[] oidList1 = new int[30];
        int[] oidList2 = new int[30];
        String ostr = tokens[1];
        int ostrLen = ostr.length();
        if (len >= 2 && ostr.charAt(0) == '[' && ostrLen > 2) {
            ostrLen--;
            String[] oids = AddressUtils.splitFields(',', ostr.substring(1, ostrLen + 1), 30);
            n = oids.length;
            for (int k = 0; k < n; k++) {
                oidList1[k] = -1;
                oidList2[k] = -1;
                int oid1 = 0;
                int oid2;
                if (oids[k].charAt(0) == '^') {
                    boolean resolved = ctx.quoteInto(oids[k], oidBuf);
                    String name = oidBuf.toString();
                    if (resolved) {
                        if (name.indexOf('.') == -1) {
                            // a plain name is looked up in the mibs of the context's targets
                            oid2 = 0;
                            int targetCount = description.getTargetCount();
                            for (int t = 0; t < targetCount; t++) {
                                oid1 = description.getTarget(t);
                                MibFile mf = MibRegistry.getInstance().getMib(oid1);
                                if ((oid2 = mf.findObjectIndex(name, 0)) != 0) {
                                    break;
                                }
                            }
                            if (oid2 == 0) {
                                return cmd.reportError(ctx, "Runtime: cannot find [" + name + "] in any mib");
                            }
                        } else {
                            vp.setSize(0);
                            try {
                                Formatter.format(name, "%d.%d", vp);
                            } catch (IOException e) {
                            }
                            oid1 = (Integer) vp.elementAt(0);
                            oid2 = (Integer) vp.elementAt(1);
                        }
                        oidList1[k] = oid1;
                        oidList2[k] = oid2;
                    }
                }
            }
        }

        int target = 0;
        for (int pass = startValue; pass <= endSlot; pass++) {
            int objIndex = 0;
            for (int k = 0; k < nm; k++) {
                int from;
                int to;
                if (listType == '[') {
                    from = 0;
                    to = 0;
                } else {
                    from = linkedRanges[k].from;
                    if ((to = linkedRanges[k].to) == 0) to = from;
                    if (from > to) return 0;
                }
                int ic = from;
                while (ic <= to) {
                    if (listType == '@' && (item = descr.getMibItemAt(ic, ctx)) == null) {
                        return cmd.reportError(ctx, "item " + ic + " is undefined");
                    }
                    if (lastIndexPosition >= 0) {
                        indices[lastIndexPosition] = pass;
                    }
                    int loopPos = -1;
                    lastPos[0] = -1;
                    oneObject: {
                        int oid1;
                        if (listType == '@') {
                            if (item.kind.charAt(0) == 'i' || item.kind.charAt(0) == 'k') {
                                if (rem != 0) {
                                    instance = indices[rem - 1];
                                }
                                vt.addNewVariable(instance);
                                break oneObject;
                            }
                            oid1 = item.objectId;
                            IntPair binding = null;
                            if (ctx.items != null && item.slotIndex < ctx.items.size()) {
                                if ((binding = (IntPair) ctx.items.elementAt(item.slotIndex)) != null) {
                                    oid1 = binding.oid;
                                    target = binding.target;
                                }
                            }
                            if (oid1 == 0) {
                                return cmd.reportError(ctx, "item " + item.getName() + " has no MIB object");
                            }
                            if (oid1 == -1) {
                                Variable result;
                                if ((result = ctx.variableTable.findVariable(cmd.resultIndex, objIndex)) != null) {
                                    retvar = vt.setVariable(result, objIndex);
                                } else {
                                    retvar = vt.createVariableAt(objIndex);
                                }
                                retvar.status = 1;
                                break oneObject;
                            }
                            if (binding == null) {
                                target = description.getTarget(item.tableIndex);
                            }
                            // without an indexes field the item's own indexes are used
                            if (hasIndexes == 0 && item.indexExpr != null) {
                                lastPos[0] = -1;
                                endPos[0] = itemEnd;
                                rem = ctx.parseIndices(item.indexExpr, indices, lastPos, endPos);
                                loopPos = lastPos[0];
                                itemEnd = endPos[0];
                                if (rem == -1) {
                                    return -1;
                                }
                            }
                        } else if (k < n && oidList1[k] != -1 && oidList2[k] != -1) {
                            target = oidList1[k];
                            oid1 = oidList2[k];
                        } else if (linkedRanges[k].to != 0) {
                            target = description.getTarget(linkedRanges[k].from);
                            oid1 = linkedRanges[k].to;
                        } else {
                            target = description.getTarget(0);
                            oid1 = linkedRanges[k].from;
                        }
                        VariableTable setVars;
                        VariableTable getVars;
                        if (useParent != 0) {
                            setVars = ctx.parent.setQueryVars;
                            getVars = ctx.parent.getQueryVars;
                        } else {
                            setVars = ctx.setQueryVars;
                            getVars = ctx.getQueryVars;
                        }
                        do {
                            if (setQuery == 0 && query == 0) {
                                if ((retvar = vt.addLinkedVariable(target, oid1, rem, indices, setVars, all)).status == 0) {
                                    pending = 1;
                                }
                            } else if (setQuery != 0) {
                                pending = 1;
                                retvar = setVars.addVariable(target, oid1, rem, indices, strict);
                                Binding slot;
                                if (listType == '@' && ctx.slots != null
                                        && (slot = ctx.slots.find(item.bindingId)) != null && slot.changed) {
                                    slot.changed = false;
                                }
                            } else if (query != 0) {
                                pending = 1;
                                retvar = getVars.addVariable(target, oid1, rem, indices, strict);
                            }
                            if (sendOperation != 2 && len >= 4) {
                                if (var != null) {
                                    retvar.copyValue(var.value);
                                    Variable next;
                                    if ((next = ctx.variableTable.findVariable(valueSet, ++valueIdx)) != null) {
                                        var = next;
                                    }
                                } else {
                                    retvar.value.setNumber(value);
                                }
                            } else if (sendOperation == 4 && listType == '@' && item.fillValue(ctx, retvar.value) == 0) {
                                return -1;
                            }
                            if (setQuery != 0 && (MainMvConf.simFlags & 1) != 0 && cmd.logCommand(ctx) != 0) {
                                Trace.flush();
                            }
                        } while (loopPos >= 0 && indices[loopPos]++ < itemEnd);
                    }
                    ic++;
                    objIndex++;
                }
            }
        }

        if (setQuery == 0 && query == 0) {
            if (pending == 0) {
                cmd.dispatch(ctx, vt);
                return -1;
            }
            if (vt == null) {
                return cmd.reportError(ctx, "no objects to send");
            }
            if (vt.size() > 0) {
                if (cmd.flag == '\0') {
                    Variable first = vt.getVariable(0);
                    if (!MibRegistry.getInstance().isEnabled(first.mibId)) {
                        cmd.flag = '\u0002';
                        if (cmd.params.charAt(3) != 'L' && checkCommunication(ctx, true) == 0) {
                            vt.dispose();
                            return -1;
                        }
                    } else {
                        cmd.flag = '\u0001';
                    }
                }
                if (usingProxy != 0) cmd.branchChar = '\uffff';
                ctx.refCount++;
                RequestProcessor.processRequest(cmd, ctx, sendOperation, vt, session);
                if (usingProxy != 0) return 1;
            }
            return -1;
        }
        return 1;
    }
}
