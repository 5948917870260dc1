package com.telvavex.mv.kernel;

import com.common.format.Formatter;
import com.telvavex.util.AddressUtils;
import com.telvavex.mv.server.MessageLog;
import com.telvavex.mv.logging.ServerManager;
import com.telvavex.mv.logging.TL1Session;
import com.telvavex.mv.session.WebClient;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * Script commands for TL1 settings, file output, user accounts, startup descriptors, list
 * selection and card selection. Each static command returns 1 on success and 0 for a negative
 * answer. Some return -1 or cmd.error(...) on failure.
 */
public class ScriptCommands3 {
    public DescriptorConfig config = null;
    BitmapCache bitmapCache = null;
    DescriptorOptions options = null;

    /**
     * getTL1Config(var): fills var with {TL1TrapPort;TL1AlarmPort;TL1TrapInET;TL1SerialPort}
     */
    static int getTl1Config(Context st, Command cmd) {
        VariableTable vt;
        if ((vt = st.getVarTable(cmd.args, true)) == null)
            return cmd.error(st, "getTL1Config(var): error in var");
        Variable v;
        if ((v = vt.get(0)) == null)
            v = vt.create(0);
        // The table gets the trap port at index 0, the alarm port at 1 and the trap-in-ET text at
        // 2. Missing entries are created first.
        v.setLong(MainMvConf.tl1TrapPort);
        if ((v = vt.get(1)) == null)
            v = vt.create(1);
        v.setLong(MainMvConf.tl1AlarmPort);
        if ((v = vt.get(2)) == null)
            v = vt.create(2);
        v.value.setText(MainMvConf.tl1TrapInEt);
        if ((v = vt.get(3)) == null)
            v = vt.create(3);
        // the serial port is always reported as 0
        v.setLong(0L);
        return 1;
    } // getTl1Config(..)

    /**
     * setTL1Config({TL1TrapPort;TL1AlarmPort;TL1TrapInET;TL1SerialPort})
     */
    static int setTl1Config(Context st, Command cmd) {
        // The argument names a variable table. Entries 0..3 must all exist, otherwise nothing is
        // changed and an error is returned.
        int dnum = (int) AddressUtils.parseNumber(cmd.args, (int[]) null, 1);
        Variable v1 = st.varStore.get(dnum, 0);
        Variable v2 = st.varStore.get(dnum, 1);
        Variable v3 = st.varStore.get(dnum, 2);
        Variable v4 = st.varStore.get(dnum, 3);
        if (v1 != null && v2 != null && v3 != null && v4 != null) {
            MainMvConf.tl1TrapPort = (int) v1.getLong();
            MainMvConf.tl1AlarmPort = (int) v2.getLong();
            MainMvConf.tl1TrapInEt = v3.value.getString();
            // A serial value of 0 means "Disabled". ServerManager.init() runs only when the port
            // was not already disabled, so repeating the call does not restart it.
            if (v4.getLong() == 0) {
                if (!MainMvConf.tl1SerialPort.equalsIgnoreCase("Disabled")) {
                    MainMvConf.tl1SerialPort = "Disabled";
                    ServerManager.init();
                }
            }
            else
                MainMvConf.tl1SerialPort = "COM" + v4.getLong();
            // The new values stay in MainMvConf either way, but they are written to the
            // configuration file only while it is not locked.
            if (!MainMvConf.configLocked) {
                MainMvConf.saveConfig(MainMvConf.configPath, MainMvConf.configValues);
            }
            return 1;
        }
        return cmd.error(st, "Error in setTL1Config");
    } // setTl1Config(..)

    /**
     * tl1Answer("tid" "ctag" "result" handle);
     */
    static int tl1Answer2(Context ctx, Command cmd) {
        StringBuffer tid = new StringBuffer();
        StringBuffer ctag = new StringBuffer();
        StringBuffer result = new StringBuffer();
        String pars[];
        Variable vh;
        if (cmd.args == null || (pars = AddressUtils.split(' ', cmd.args, 4)) == null || pars.length < 4)
            return cmd.error(ctx, "error in: tl1Answer(tid ctag payload handle);");
        if (
            !ctx.quoteInto(pars[0], tid) || !ctx.quoteInto(pars[1], ctag)
                || !ctx.quoteInto(pars[2], result)
                || (vh = ctx.resolveValue(pars[3], false, null)) == null
        )
            return cmd.error(ctx, "tl1Answer: error in parameters");
        int h = (int) vh.getLong();
        // The handle must refer to a TL1Session object, or this cast fails.
        TL1Session session = (TL1Session) MainMvConf.getHandleObject(h);
        ServerManager.sendResponse(tid.toString(), ctag.toString(), result.toString(), session);
        // The handle is released after the response is sent, so each handle can answer only once.
        MainMvConf.releaseHandle(h);
        return 1;
    } // tl1Answer2(..)

    /**
     * writeFileLine(Operation Param {handle})
     */
    static int writeFileLine(Context ctx, Command cmd) {
        String fname = "";
        Object oFile = null;
        boolean isBin = false;
        Variable vBin = null;
        int hVar = -1;
        StringBuffer sb = new StringBuffer("");
        String pars[];
        if (cmd.args == null || (pars = AddressUtils.split(' ', cmd.args, 3)) == null || pars.length < 2)
            return cmd.error(ctx, "writeFileLine error 1");
        // OPENBIN and WRITEBIN use a binary stream. With OPENBIN the second parameter is the file
        // name. With WRITEBIN it must be a non-empty octet string.
        if (pars[0].equals("OPENBIN") || pars[0].equals("WRITEBIN")) {
            isBin = true;
            if (pars[0].equals("OPENBIN")) {
                if (!ctx.quoteInto(pars[1], sb))
                    return cmd.error(ctx, "writeFileLine: error in file name");
                fname = sb.toString();
            }
            else if (
                (vBin = ctx.resolveValue(pars[1], false, null)) == null || !vBin.value.isOctetString()
                    || vBin.value.length() <= 0
            )
                return cmd.error(ctx, "writeFileLine: error in octestring");
        }
        else if (!ctx.quoteInto(pars[1], sb))
            return cmd.error(ctx, "writeFileLine: error in 2nd param");
        else
            fname = sb.toString();
        if (pars.length >= 3) {
            // The optional third parameter must be a register written as "$n", with 0 < n <
            // register count. Without it, the context's default output ctx.output is used.
            if (
                pars[2].charAt(0) != '$'
                    || (hVar = (int) AddressUtils.parseLong(pars[2].substring(1))) <= 0
                    || hVar >= ctx.script.getRegisterCount()
            )
                return cmd.error(ctx, "writeFileLine: 3rd param must be handle register");
            oFile = MainMvConf.getHandleObject((int) ctx.variables[hVar]);
        }
        else
            oFile = ctx.output;
        boolean noNewLine = false;
        try {
            switch (pars[0].charAt(0)) {
                // 'N' falls through into 'W' on purpose. It writes the same way but leaves out the
                // trailing "\r\n".
                case 'N':
                    noNewLine = true;
                case 'W':
                    if (oFile != null) {
                        if (isBin) {
                            byte[] ab;
                            ab = vBin.value.getBytes();
                            ((FileOutputStream) oFile).write(ab);
                        }
                        else {
                            if (ctx.tag == null)
                                ctx.tag = "";
                            int last = fname.length();
                            // a line ending in "\n&" is kept and joined with the next one
                            if (
                                last >= 2 && fname.charAt(last - 2) == '\n'
                                    && fname.charAt(last - 1) == '&'
                            ) {
                                fname = fname.substring(0, last - 2);
                                ctx.tag += fname;
                                return 1;
                            }
                            ctx.tag += fname;
                            Vector data = new Vector();
                            data.addElement(ctx.tag);
                            if (noNewLine)
                                Formatter.write((Writer) oFile, "%s", data);
                            else
                                Formatter.write((Writer) oFile, "%s\r\n", data);
                            // The buffer is cleared only after a real write, so continued pieces
                            // build up until a line without "&" arrives.
                            ctx.tag = null;
                        }
                    }
                    else
                        return 0;
                    break;
                case 'O':
                    // Opening without a handle register first closes any previous default output,
                    // so only one default file is open at a time.
                    if (hVar <= 0 && ctx.output != null) {
                        if (ctx.output instanceof Writer)
                            FileUtil.closeQuietly((Writer) ctx.output);
                        else if (ctx.output instanceof FileOutputStream) {
                            try {
                                ((FileOutputStream) ctx.output).close();
                            }
                            catch (IOException ioEx) {
                            }
                        }
                        ctx.output = null;
                    }
                    if (isBin)
                        oFile = FileUtil.openOutputStream(fname, null, "wb", true, null);
                    else
                        oFile = FileUtil.openWriter(fname, null, "w", true);
                    // With a handle register, the new file is stored as a handle in that register,
                    // and ctx.output is left alone.
                    if (hVar <= 0)
                        ctx.output = oFile;
                    else if (oFile != null)
                        ctx.variables[hVar] = MainMvConf.createHandle(oFile);
                    // A failed open shows a message and returns 0. The register keeps its old
                    // value in that case.
                    if (oFile == null) {
                        ctx.view.showMessage(
                            "Cannot write to file '" + fname + "'\n" + "No write access?"
                        );
                        return 0;
                    }
                    break;
                case 'C':
                    if (oFile != null) {
                        if (oFile instanceof Writer)
                            FileUtil.closeQuietly((Writer) oFile);
                        else if (oFile instanceof FileOutputStream) {
                            try {
                                ((FileOutputStream) oFile).close();
                            }
                            catch (IOException ioEx) {
                            }
                        }
                    }
                    // The handle is released and the register set to 0, so a later close does not
                    // reuse a stale handle.
                    if (hVar <= 0)
                        ctx.output = null;
                    else {
                        MainMvConf.releaseHandle((int) ctx.variables[hVar]);
                        ctx.variables[hVar] = 0;
                    }
                    break;
                default:
                    return cmd.error(ctx, "writeFileLine: wrong operation");
            }
        }
        catch (IOException ioEx) {
            return 0;
        }
        return 1;
    } // writeFileLine(..)

    /**
     * smoothData(xVar yVar time xTable yTable count [ymin ymax])
     */
    static int smoothData(Context ctx, Command cmd) {
        String par[];
        Variable x = null, y = null, num, ymax = null, ymin = null;
        long l[] = new long[]{0};
        VariableTable xT, yT;
        if (
            cmd.args == null || (par = AddressUtils.split(' ', cmd.args, 8)) == null || par.length < 6
                || (x = ctx.resolveValue(par[0], true, null)) == null
                || (y = ctx.resolveValue(par[1], true, null)) == null
                || !ctx.parseNumber(par[2], l)
                || (xT = ctx.getVarTable(par[3], false)) == null
                || (yT = ctx.getVarTable(par[4], false)) == null
                || (num = ctx.resolveValue(par[5], false, null)) == null
        )
            return cmd.error(ctx, "error in: smoothData");
        // ymin and ymax are read only when both are given (8 parameters). With 6 or 7 parameters
        // they stay null.
        if (
            par.length >= 8
                && (
                (ymin = ctx.resolveValue(par[6], true, null)) == null
                    || (ymax = ctx.resolveValue(par[7], true, null)) == null
        )
        )
            return cmd.error(ctx, "error in: smoothData : ymin, ymax");
        // Both output variables are set to 0.0 before the smoother starts.
        x.value.setDouble(0.0);
        y.value.setDouble(0.0);
        ScriptState st =
            new ScriptState(cmd, ctx, null, null, null, l[0], 0L, x);
        st.yVar = y;
        st.xTable = xT;
        st.yTable = yT;
        st.count = num;
        st.yMax = ymax;
        st.yMin = ymin;
        new SeriesSmoother(st);
        // -1 is returned while SeriesSmoother runs on the ScriptState built above, using l[0] as
        // the time value.
        return -1;
    } // smoothData(..)

    /**
     * Fills a table with user data. Index 0 holds the name, 1 the type, 2 the password, 4 the
     * group, 5 the permission value and 6 the text that getPermissions writes into sb. Index 3 is
     * left untouched.
     */
    static void fillUserVars(VariableTable vt, UserAccount user) {
        Variable v;
        if ((v = vt.get(0)) == null)
            v = vt.create(0);
        v.value.setString(user.name, (short) 4);
        if ((v = vt.get(1)) == null)
            v = vt.create(1);
        v.setLong(user.type);
        if ((v = vt.get(2)) == null)
            v = vt.create(2);
        v.value.setString(user.password, (short) 4);
        if ((v = vt.get(4)) == null)
            v = vt.create(4);
        v.value.setString(user.getGroup(), (short) 4);
        StringBuffer sb = new StringBuffer("");
        if ((v = vt.get(5)) == null)
            v = vt.create(5);
        v.setLong(WebClient.getPermissions(user, sb));
        if ((v = vt.get(6)) == null)
            v = vt.create(6);
        v.value.setText(sb.toString());
    } // fillUserVars(..)

    /**
     * var=getUserByIndex(index)
     */
    static int getUserByIndex2(Context ctx, Command cmd) {
        long[] l = new long[1];
        String pars[] = new String[1];
        VariableTable toVT;
        // A caller without access gets -1 before any argument is checked.
        if (!UserAuthManager.checkAccess(ctx))
            return -1;
        // The result must be a table variable, so the target has to start with '^'.
        if (
            cmd.resultIndex == 0 || cmd.target == null || cmd.target.charAt(0) != '^'
                || cmd.args == null
        )
            return cmd.error(ctx, "syntax should be:var=getUserByIndex(Index);");
        pars[0] = cmd.args.trim();
        if ((toVT = ctx.getVarTable(cmd.target, true)) == null)
            return cmd.error(ctx, "getUserByIndex: error in toVar");
        if (!ctx.parseNumber(pars[0], l))
            return cmd.error(ctx, "getUserByIndex: Error in INDEX parameter");
        int index = (int) l[0];
        // An index past the end of the list returns 0, not an error.
        if (index >= UserAuthManager.users.size())
            return 0;
        UserAccount user = (UserAccount) UserAuthManager.users.elementAt(index);
        if (user == null)
            return 0;
        fillUserVars(toVT, user);
        return 1;
    } // getUserByIndex2(..)

    /**
     * var=getUserByName(name)
     */
    static int getUserByName2(Context ctx, Command cmd) {
        String pars[] = new String[1];
        StringBuffer par1 = new StringBuffer("");
        VariableTable toVT;
        if (!UserAuthManager.checkAccess(ctx))
            return -1;
        if (
            cmd.resultIndex == 0 || cmd.target == null || cmd.target.charAt(0) != '^'
                || cmd.args == null
        )
            return cmd.error(ctx, "syntax should be:var=getUserByName(NameString);");
        pars[0] = cmd.args.trim();
        if ((toVT = ctx.getVarTable(cmd.target, true)) == null)
            return cmd.error(ctx, "getUserByName: error in toVar");
        if (!ctx.quoteInto(pars[0], par1))
            return cmd.error(ctx, "getUserByName: Error in name string");
        UserAccount user;
        if ((user = UserAuthManager.findUser(par1.toString())) == null)
            return 0;
        fillUserVars(toVT, user);
        return 1;
    } // getUserByName2(..)

    /**
     * addNewUser(Table)
     */
    static int addNewUser2(Context ctx, Command cmd) {
        String pars[] = new String[1];
        VariableTable toVT;
        if (!UserAuthManager.checkAccess(ctx))
            return -1;
        if (cmd.args == null || cmd.args.charAt(0) != '^')
            return cmd.error(ctx, "syntax should be:addNewUser(var);");
        pars[0] = cmd.args.trim();
        if ((toVT = ctx.getVarTable(pars[0], false)) == null)
            return cmd.error(ctx, "addNewUser: error in var");
        Variable v;
        // Entries 0, 1 and 2 are required. Entry 4 is optional and defaults to "None".
        if ((v = toVT.get(0)) == null)
            return cmd.error(ctx, "addNewUser: error in User Name");
        String name = v.value.getString();
        if ((v = toVT.get(1)) == null)
            return cmd.error(ctx, "addNewUser: error in User Type");
        int type = (int) v.getLong();
        if ((v = toVT.get(2)) == null)
            return cmd.error(ctx, "addNewUser: adding user :error in Password");
        String password = v.value.getString();
        String group;
        if ((v = toVT.get(4)) == null)
            group = "None";
        else
            group = v.value.getString();
        UserAuthManager.addUser(type, name, password, group, true);
        MessageLog.postMessage("User '" + name + "' added", 2, 8);
        return 1;
    } // addNewUser2(..)

    /**
     * deleteUserByIndex(index)
     */
    static int deleteUserByIndex2(Context ctx, Command cmd) {
        long[] l = new long[1];
        String pars[] = new String[1];
        if (!UserAuthManager.checkAccess(ctx))
            return -1;
        if (cmd.args == null)
            return cmd.error(ctx, "syntax should be:deleteUserByIndex(Index);");
        pars[0] = cmd.args.trim();
        if (!ctx.parseNumber(pars[0], l))
            return cmd.error(ctx, "deleteUserByIndexUserByIndex: Error in INDEX parameter");
        int index = (int) l[0];
        // Here, unlike getUserByIndex, an out-of-range index is an error.
        if (index >= UserAuthManager.users.size() || index < 0)
            return cmd.error(ctx, "deleteUserByIndexUserByIndex: Error in INDEX parameter");
        UserAccount user = (UserAccount) UserAuthManager.users.elementAt(index);
        // The name is logged before removal, while the user object is still intact. The list is
        // saved only after the user is destroyed.
        MessageLog.postMessage("User '" + user.name + "' is deleted", 2, 8);
        UserAuthManager.users.remove(index);
        user.destroy();
        UserAuthManager.save();
        return 1;
    } // deleteUserByIndex2(..)

    /**
     * var=concatString(str1 str2 ...)
     */
    static int concatString2(Context ctx, Command cmd) {
        String pars[];
        Variable vRes;
        if (
            cmd.resultIndex == 0 || cmd.target == null || cmd.target.charAt(0) != '^'
                || cmd.args == null
                || (vRes = ctx.resolveValue(cmd.target, true, null)) == null
        )
            return cmd.error(ctx, "varres=concatString(string1 string2 string3 .......)");
        cmd.args = cmd.args.trim();
        pars = AddressUtils.split(' ', cmd.args, 25);
        int tot = 0;
        StringBuffer tmp = new StringBuffer("");
        StringBuffer sfin = new StringBuffer("");
        // At most 25 parameters are read. Each one is resolved through quoteInto into tmp.
        for (int i = 0; i < pars.length; i++) {
            if (!ctx.quoteInto(pars[i], tmp))
                return cmd.error(ctx, "concatString: bad parameter");
            // The running total counts the piece being checked. Once it exceeds 512 that piece is
            // dropped and the loop stops. For example, 300 + 300 keeps only the first 300
            // characters.
            if ((tot += tmp.length()) <= 0x200)
                sfin.append(tmp);
            else {
                MainMvConf.log(
                    ctx.script.getName()
                        + ".dsc : line "
                        + (int) cmd.line
                        + " : concatString: the result is longer than 512"
                );
                break;
            }
        }
        // The joined text is stored even when it was cut short, so an overlong request still
        // returns 1.
        vRes.value.setString(sfin.toString(), (short) 4);
        return 1;
    } // concatString2(..)

    /**
     * appendFile(filePath string)
     */
    static int appendFile2(Context ctx, Command cmd) {
        StringBuffer path = new StringBuffer("");
        StringBuffer line = new StringBuffer("");
        String pars[];
        if (cmd.args == null || (pars = AddressUtils.split(' ', cmd.args, 2)) == null || pars.length < 2)
            return cmd.error(ctx, "appendFile(filepath string)");
        if (!ctx.quoteInto(pars[0], path) || !ctx.quoteInto(pars[1], line))
            return cmd.error(ctx, "appendFile(filepath string)");
        FileUtil.writeLine(path.toString(), line.toString());
        return 1;
    } // appendFile2(..)

    /**
     * setStartupDesc("path [DELETE]") NOTE: it does not return the handle of the dialog !!!
     */
    static int setStartupDesc2(Context ctx, Command cmd) {
        StringBuffer path = new StringBuffer("");
        String pars[];
        if (cmd.args == null || (pars = AddressUtils.split(' ', cmd.args, 2)) == null || pars.length <= 0)
            return cmd.error(ctx, "syntax is setStartupDesc(desc_path[:DIALOGNAME] [DELETE]);");
        if (!ctx.quoteInto(pars[0], path))
            return cmd.error(ctx, "syntax is setStartupDesc(desc_path[:DIALOGNAME] [DELETE]);");
        boolean del = false;
        if (pars.length >= 2 && pars[1].equalsIgnoreCase("DELETE"))
            del = true;
        int num = 0;
        int free = -1;
        int i;
        String find = path.toString();
        String k;
        // Startup entries live in slots SYSSTARTUP0 .. SYSSTARTUP(n-1), and the count n is kept in
        // SYSN_STARTUPS.
        if ((k = MainMvConf.settings.store.get("SYSN_STARTUPS")) != null) {
            if (!k.equals("0"))
                num = Integer.parseInt(k);
        }
        for (i = 0; i < num; i++) {
            k = "SYSSTARTUP" + i;
            String val;
            // The last empty slot found is remembered, so a deleted slot can be reused.
            if ((val = MainMvConf.settings.store.get(k)) == null) {
                free = i;
                continue;
            }
            // A slot matches when its value contains the path anywhere, not only when it is equal.
            if (AddressUtils.indexOf(val, find, 0) == -1)
                continue;
            if (del)
                MainMvConf.settings.store.remove(k, true);
            else
                return 0;
            return 1;
        }
        // Deleting a path that is not found returns 0.
        if (del)
            return 0;
        // With no empty slot, the list grows by one. For example, n=3 writes SYSSTARTUP3 and sets
        // the count to 4.
        if (free == -1) {
            free = num;
            k = String.valueOf(++num);
            MainMvConf.settings.store.put("SYSN_STARTUPS", k, false);
        }
        k = "SYSSTARTUP" + free;
        MainMvConf.settings.store.put(k, find, true);
        return 1;
    } // setStartupDesc2(..)

    /**
     * var=getMainPath([NO]): the main path, with a trailing separator unless NO is given
     */
    static int getMainPath(Context ctx, Command cmd) {
        Variable vRes = ctx.varStore.getResult(cmd.resultIndex);
        // "NO", with or without one leading space, leaves out the trailing separator.
        if (cmd.args != null && (cmd.args.startsWith("NO") || cmd.args.startsWith(" NO")))
            vRes.value.setString(MainMvConf.mainPath, (short) 4);
        else
            vRes.value.setString(MainMvConf.mainPath + File.separator, (short) 4);
        return 1;
    } // getMainPath(..)

    /**
     * isLineSelected(/list index[ multi])
     */
    static int isLineSelected2(Context ctx, Command cmd) {
        String pars[];
        long l[] = new long[1];
        int sel[] = null, nSel[], idx, list, n;
        boolean b;
        // The list id starts with '/', and the number after it is the list id.
        if (cmd.args == null || cmd.args.charAt(0) != '/')
            return cmd.error(ctx, "should be : isLineSelected(/list-box-id index [Multi])");
        if ((n = (pars = AddressUtils.split(' ', cmd.args, 3)).length) < 2)
            return cmd.error(ctx, "isLineSelected: not enough parameters");
        if (!ctx.parseNumber(pars[0].substring(1), l))
            return -1;
        list = (int) l[0];
        if (!ctx.parseNumber(pars[1], l))
            return -1;
        idx = (int) l[0];
        // A third parameter starting with 'M' checks the full selection of a multi-select list.
        // Only the first 500 selected lines are examined.
        if (n >= 3 && pars[2].charAt(0) == 'M') {
            sel = new int[500];
            nSel = new int[1];
            nSel[0] = n;
            ctx.view.getSelectedLines(list, 500, sel, nSel);
            n = nSel[0];
            for (int i = 0; i < n; i++) {
                if (sel[i] == idx)
                    return 1;
            }
            return 0;
        }
        if (b = ctx.view.isLineSelected(list, idx))
            return 1;
        return 0;
    } // isLineSelected2(..)

    /**
     * selectLineMLB(1/0 /list index)
     */
    static int selectLineMLB2(Context ctx, Command cmd) {
        String pars[];
        long l[] = new long[1];
        int idx, list, n;
        boolean sel;
        if (cmd.args == null)
            return cmd.error(ctx, "should be : selectLineMLB(0/1 /id index)");
        // The first parameter is '+', '-' or a number, where nonzero means select. The second
        // parameter is "/id".
        if ((n = (pars = AddressUtils.split(' ', cmd.args, 3)).length) < 3 || pars[1].charAt(0) != '/')
            return cmd.error(ctx, "should be : selectLineMLB(0/1 /id index)");
        // '+' selects the line and '-' deselects it.
        if (pars[0].charAt(0) == '+' || pars[0].charAt(0) == '-') {
            sel = pars[0].charAt(0) == '+';
        }
        else {
            if (!ctx.parseNumber(pars[0], l))
                return -1;
            sel = (int) l[0] != 0;
        }
        if (!ctx.parseNumber(pars[1].substring(1), l))
            return -1;
        list = (int) l[0];
        if (!ctx.parseNumber(pars[2], l))
            return -1;
        idx = (int) l[0];
        ctx.view.selectLine(list, sel, idx);
        return 1;
    } // selectLineMLB2(..)

    /**
     * selectCard(N)
     */
    static int selectCard2(Context ctx, Command cmd) {
        long[] l = new long[1];
        Alarm alm;
        ScriptCommands3 desc;
        int nSlot;
        if (cmd.args == null)
            return cmd.error(ctx, "should be : selectCard(slot#)");
        if (!ctx.parseNumber(cmd.args, l))
            return -1;
        nSlot = (int) l[0];
        // Slots are numbered from 1. Slot 0 clears the current owner and returns 0.
        if (nSlot == 0) {
            ctx.owner = null;
            return 0;
        }
        if ((alm = ctx.context.getSlot(nSlot - 1)) == null)
            return 0;
        // A card is selected only when its descriptor, bitmap cache and config name are all
        // present. Otherwise the owner is left unchanged.
        if (
            (desc = alm.descriptor) == null || desc.bitmapCache == null
                || desc.config.nameOne == null
        )
            return 0;
        ctx.owner = alm;
        return 1;
    } // selectCard2(..)

}
