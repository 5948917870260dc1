/*
 * Implements the script commands that a CtrlWindow runs. Most handlers split ap.params on spaces
 * and turn each field into a value through the window: quoteInto for text, parseNumber for
 * numbers, and getVarTable or resolveValue for variables. Quick commands act at once on the
 * window, its device (context.context), the user, menu and service registries, or the file system,
 * and often return results by filling a variable table slot by slot. Slow commands pack their
 * arguments, the command and the window into a ScriptState and hand it to a worker such as
 * HttpRequestThread, ConnectionThread, SessionThread, ServiceFileTask or ServiceCheckTask. TCP
 * work is shared through numeric handles: openTcp starts a ConnectionThread, sendTcp finds it with
 * MainMvConf.getHandle and queues work on it, and closeTcp stops it and releases the handle.
 */
package com.telvavex.mv.kernel;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

import com.text.format.Formatter;
import com.telvavex.util.AddressUtils;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.session.ConnectionThread;
import com.telvavex.mv.session.HtmlPageWriter;
import com.telvavex.mv.session.HttpRequestThread;
import com.telvavex.mv.session.SessionThread;
import com.telvavex.mv.session.SshConnection;
import com.telvavex.mv.session.WebClient;

/**
 * Static handlers for the script commands. Every handler takes the executing
 * Context and the Command. A handler returns -1 if the command is completed
 * asynchronously in another thread, 0 on failure, or 1 to go on to the next
 * command.
 */
public class CommandHandlers {

    /**
     * Here it logs the exception when addNewDevType2 cannot build a Device.
     */
    static final Logger log = Logger.getLogger(CommandHandlers.class);

    private CommandHandlers() {
    } // to prevent accidental instantiation

    /**
     * Handles reg=sendHttpRequest(varreqresp hostnameip [uri [[[GET|POST] headers] port]]). The
     * fields are positional, so a later field needs every field before it: with three fields only
     * uri is set, and with five fields headers are set as well. Defaults are uri "/", GET and port
     * 80, and headers stay null when absent. The parsed request goes to a new HttpRequestThread
     * together with the command, the window and the response table.
     */
    static int sendHttpRequest2(CtrlWindow context, Command ap) {
        StringBuffer sb = new StringBuffer("");
        StringBuffer sburi = new StringBuffer("");
        StringBuffer sbheaders = new StringBuffer("");
        StringBuffer method = new StringBuffer("");

        long val;
        VariableTable vt;
        String[] fields;
        int npars;
        String uri = "/";
        String headers;
        long port = 80;
        long[] result = new long[1];
        // The params are split on spaces with a limit of 6. The host in field 1 must quote, and
        // the table named by field 0 must exist. Because the tests short-circuit, the table is
        // looked up only after everything before it has passed.
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 6)) == null
                || fields.length < 2 || !context.quoteInto(fields[1], sb)
                || (vt = context.getVarTable(fields[0], false)) == null) {
            return ap.reportError(context,
                    "syntax:reg=sendHttpRequest(varreqresp hostnameip [uri [[[GET|POST] headers] port]])");
        }

        // 1 for GET, 0 for POST
        val = 1;
        npars = fields.length;

        if (npars > 2) {
            if (!context.quoteInto(fields[2], sburi)) {
                return ap.reportError(context, "sendHttpRequest: error in uri");
            }
            uri = sburi.toString();
        }

        if (npars > 3) {
            // The method switches to POST only when the field quotes to exactly "POST". The words
            // "post" and "GET", any other word, or a field that fails to quote all leave val at 1
            // without an error, unlike the other optional fields.
            if (context.quoteInto(fields[3], method) && method.toString().equals("POST")) {
                val = 0;
            }
        }
        headers = null;
        if (npars > 4) {
            if (!context.quoteInto(fields[4], sbheaders)) {
                return ap.reportError(context, "sendHttpRequest: error in headers");
            }
            headers = sbheaders.toString();
        }

        if (npars > 5) {
            // The port is passed on as parsed; for example, a sixth field of 8080 replaces the
            // default 80.
            if (!context.parseNumber(fields[5], result)) {
                return ap.reportError(context, "sendHttpRequest: error in port");
            }
            port = result[0];
        }

        // ScriptState argument order here is host text, uri, headers (null without a fifth field),
        // the method flag val, port, and the response table.
        ScriptState ss = new ScriptState(ap, context, sb.toString(),
                uri, headers, val, port, vt);
        // The worker receives everything it needs through ss; nothing else is kept by this
        // handler.
        new HttpRequestThread(ss);
        return -1;
    }

    /**
     * Handles xmlError(wb code comment): answers the web client attached to this window with a
     * fault built from the numeric code and the comment text. Field 0 only has to resolve to a
     * variable. Field 2 is the code and field 1 the comment, and they are checked in that order.
     */
    static int xmlError(CtrlWindow context, Command ap) {
        long[] result = new long[1];
        StringBuffer sb = new StringBuffer("");
        String fields[];
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 3)) == null || fields.length < 3) {
            return ap.reportError(context, "error in: xmlError");
        }

        if (context.resolveValue(fields[0], false, null) == null
                || !context.parseNumber(fields[2], result)
                || !context.quoteInto(fields[1], sb)) {
            return ap.reportError(context, "xmlError: error in parameters");
        }

        int code = (int) result[0];
        String comment = sb.toString();

        WebClient wc;
        // context.attachment is cast to WebClient, so it must be null or a WebClient. With no
        // client or no threadHandle, the command fails quietly with 0 rather than through
        // reportError.
        if ((wc = (WebClient) context.attachment) == null || context.threadHandle == null) {
            return 0;
        }
        SshConnection.writeFaultResponse(wc, comment, code, context.threadHandle, context);
        return 1;
    }

    /**
     * Handles xmlAnswer(wb varbind): field 0 only has to resolve to a variable, and field 1 names
     * the table that SshConnection.writeXmlResponse sends back to the attached web client.
     */
    static int xmlAnswer2(CtrlWindow context, Command ap) {
        String[] fields;
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 2)) == null || fields.length < 2) {
            return ap.reportError(context, "error in: xmlAnswer(wb varbind);");
        }

        if (context.resolveValue(fields[0], false, null) == null) {
            return ap.reportError(context, "xmlAnswer: error in parameters");
        }
        VariableTable vt = context.getVarTable(fields[1], false);
        if (vt == null) {
            return ap.reportError(context, "xmlAnswer: error in parameters");
        }

        WebClient wc;
        // This has the same precondition as xmlError: a WebClient attachment and a threadHandle,
        // or else a quiet 0.
        if ((wc = (WebClient) context.attachment) == null || context.threadHandle == null) {
            return 0;
        }
        SshConnection.writeXmlResponse(wc, vt, context.threadHandle, context);
        return 1;
    }

    /**
     * Handles setAlarmDesc(G|S number text [RUNTIME]): stores or removes the text on the current
     * device's session, under a key built from a letter and the number. With RUNTIME it is kept as
     * a session extra; otherwise it goes through setParam or removeParam with their flag set to
     * true.
     */
    static int setAlarmDesc(CtrlWindow context, Command ap) {
        int which;
        String name;
        boolean runtime = false;
        // A device with a session is required before any field is parsed.
        if (context.context == null || context.context.session == null) {
            return ap.reportError(context, "setAlarmDesc: No Device!");
        }

        StringBuffer sb0 = new StringBuffer("");
        StringBuffer sb = new StringBuffer("");
        long result[] = new long[1];
        String fields[];
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 4)) == null
                || fields.length < 3
                || !context.quoteInto(fields[0], sb0)
                || !context.parseNumber(fields[1], result)
                || !context.quoteInto(fields[2], sb)) {
            return ap.reportError(context, "syntax:setAlarmDesc...");
        }

        which = (int) result[0];
        // Only the first character of the first field is checked. 'G' gives the SYSALRG prefix and
        // every other letter gives SYSALRS, so ("G", 3) yields SYSALRG3, and ("S", 3) or ("x", 3)
        // yields SYSALRS3.
        if (sb0.charAt(0) == 'G') {
            name = new StringBuilder("SYSALRG").append(which).toString();
        } else {
            name = new StringBuilder("SYSALRS").append(which).toString();
        }
        // RUNTIME is matched case-insensitively, and any other fourth word is ignored.
        if (fields.length >= 4 && fields[3].equalsIgnoreCase("RUNTIME")) {
            runtime = true;
        }
        String data = sb.toString();
        // The text NO, in any case, removes the key instead of storing it, so the literal text NO
        // can never be stored as a description.
        if (!data.equalsIgnoreCase("NO")) {
            if (runtime) {
                context.context.session.setExtra(name, data);
            } else {
                context.context.session.setParam(name, data, true);
            }
        } else {
            if (runtime) {
                context.context.session.removeExtra(name);
            } else {
                context.context.session.removeParam(name, true);
            }
        }
        return 1;
    }

    /**
     * Delegates to pause unchanged.
     */
    static int pause2(CtrlWindow context, Command ap) {
        return pause(context, ap);
    }

    /**
     * Handles pause(n). A missing, unparsable or zero argument moves the view straight to the
     * command after this one. Any other number is stored in context.pending, with this command in
     * ownerTable. Both paths return -1, so the interpreter never advances by itself here.
     */
    static int pause(CtrlWindow context, Command ap) {
        int newline;
        long[] result = new long[1];
        if (!context.parseNumber(ap.params, result)) {
            newline = 0;
        } else {
            newline = (int) result[0];
        }
        if (newline == 0) {
            // gotoLine is given lineNo + 1, the line after the pause.
            context.view.gotoLine(ap.lineNo + 1);
        } else {
            context.pending = newline;
            context.ownerTable = ap;
        }
        return -1;
    }

    /**
     * Handles handle=openTcp(port [iptext [timeout [NOSSL|SSLTELNET|SSLONLY]]]): resolves the
     * port, host, timeout and SSL mode, and starts a ConnectionThread with them. A target is
     * required; a ^ target is passed as a resolved Variable and a $ target as the slot index
     * ap.resultIndex.
     */
    static int openTcp2(CtrlWindow context, Command ap) {
        Variable target = null;
        StringBuffer sb = new StringBuffer("");
        char ind = 0;
        // The defaults are timeout 3 and sslmode -1, the same value that NOSSL gives.
        int timeout = 3;
        int port;
        long[] result = new long[1];
        int sslmode = -1;
        int i;
        StringBuffer sbssl = new StringBuffer("");
        String[] fields;

        if (ap.params == null || ap.targetVar == null
                || (fields = AddressUtils.splitFields(' ', ap.params, 4)) == null
                || (i = fields.length) <= 0 || !context.parseNumber(fields[0], result)) {
            return ap.reportError(context,
                    "error in: handle=openTcp(port [iptext [timeout "
                    + "[NOSSL|SSLTELNET|SSLONLY]]]);");
        }

        port = (int) result[0];

        // The optional fields nest: the timeout is read only after an iptext, and the SSL mode
        // only after a timeout.
        if (i >= 2) {
            if (!context.quoteInto(fields[1], sb)) {
                return ap.reportError(context, "openTcp: error in iptext");
            }
            if (i >= 3) {
                if (!context.parseNumber(fields[2], result)) {
                    return ap.reportError(context, "openTcp: error in timeout");
                }
                timeout = (int) result[0];
                if (i >= 4) {
                    if (!context.quoteInto(fields[3], sbssl)) {
                        return ap.reportError(context, "openTcp: error in sslmode");
                    }

                    // The words map as NOSSL -1, SSLTELNET 0 and SSLONLY 2. An unknown word falls
                    // back to -1 without an error.
                    String sslval = sbssl.toString();
                    if (sslval.equals("NOSSL")) {
                        sslmode = -1;
                    } else if (sslval.equals("SSLTELNET")) {
                        sslmode = 0;
                    } else if (sslval.equals("SSLONLY")) {
                        sslmode = 2;
                    } else {
                        sslmode = -1;
                    }
                }
            }
        } else {
            // Without an iptext, the device must have at least one interface. The name of its
            // first interface is formatted as the address, using the format that
            // CharsetTable.formats holds at the index of that name's length.
            if (context.context == null || context.context.session == null
                    || context.context.session.interfaceCount == 0) {
                return ap.reportError(context, "openTcp: device does not have IP");
            }
            // no iptext given: use the address of the device's first interface
            AddressUtils.formatBinaryAddress(context.context.session.interfaces[0].name.chars, sb,
                    com.telvavex.mv.gui.CharsetTable.formats[context.context.session.interfaces[0].name.length]);
        }

        // targetVar must be non-empty, because its first character is read. A name starting with
        // neither ^ nor $ passes neither a target nor an index.
        if (ap.targetVar.charAt(0) == '^') {
            target = context.resolveValue(ap.targetVar, true, null);
        } else if (ap.targetVar.charAt(0) == '$') {
            ind = ap.resultIndex;
        }

        // timeout and option are set on ss after construction but before the ConnectionThread is
        // created, so they are in place when it receives ss. The option field carries the SSL
        // mode.
        ScriptState ss;
        (ss = new ScriptState(ap, context,
                sb.toString(), null, null, port, ind, target)).timeout = timeout;
        ss.option = sslmode;
        new ConnectionThread(ss);
        return -1;
    }

    /**
     * Handles reg=sendTcp(varreqresp {WRITEREAD|WRITE|READ} handle [timeout [expectbytes [expect1
     * [expect2]]]]): queues one request on the ConnectionThread already bound to the handle,
     * rather than starting a thread. varreqresp is passed along with the request.
     */
    static int sendTcp2(CtrlWindow context, Command ap) {
        StringBuffer sb = new StringBuffer("");
        long hand = 0;
        VariableTable vt = null;
        int timeout = 3;
        int expect = 0;
        long[] result = new long[1];
        ConnectionThread thr;
        StringBuffer sbexp1 = new StringBuffer("");
        StringBuffer sbexp2 = new StringBuffer("");
        String exp1 = null;
        String exp2 = null;
        String[] fields;
        int np;
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 7)) == null
                || (np = fields.length) < 3
                || (vt = context.getVarTable(fields[0], false)) == null
                || !context.quoteInto(fields[1], sb)
                || !context.parseNumber(fields[2], result)) {
            return ap.reportError(context,
                    "syntax:reg=sendTcp(varreqresp {WRITEREAD|WRITE|READ} handle [timeout [expectbytes "
                    + "[expect1 [expect2]] ]]);");
        }

        // The handle is truncated to int before the lookup.
        hand = (int) result[0];
        // A zero or unknown handle stores a null, 0 result in the target and returns 0 without a
        // reportError.
        if (hand == 0 || (thr = (ConnectionThread) MainMvConf.getHandle((int) hand)) == null) {
            ap.storeResult(context, null, 0L);
            return 0;
        }

        // The optional fields nest as in openTcp: each later field is read only when the earlier
        // ones are present.
        if (np >= 4) {
            if (!context.parseNumber(fields[3], result)) {
                return ap.reportError(context, "sendTcp: error in timeout");
            }
            timeout = (int) result[0];
            if (np >= 5) {
                if (!context.parseNumber(fields[4], result)) {
                    return ap.reportError(context, "sendTcp: error in expectbytes");
                }
                expect = (int) result[0];
                if (np >= 6) {
                    if (!context.quoteInto(fields[5], sbexp1)) {
                        return ap.reportError(context, "error in sendTcp : expect1");
                    }
                    // An expect string that quotes to "" stays null, exactly as if it had not been
                    // given.
                    String s = sbexp1.toString();
                    if (!s.equals("")) {
                        exp1 = s;
                    }
                    if (np >= 7) {
                        if (!context.quoteInto(fields[6], sbexp2)) {
                            return ap.reportError(context, "error in sendTcp : expect2");
                        }
                        s = sbexp2.toString();
                        if (!s.equals("")) {
                            exp2 = s;
                        }
                    }
                }
            }
        }

        String data = sb.toString();
        String parse = null;

        int sbDataIndex;
        // A ":PARSEBYCRLF" suffix on the mode text is cut off and passed on as the parse option.
        // For example, "WRITE:PARSEBYCRLF" gives mode 2 with parse "PARSEBYCRLF". Anything after
        // the suffix is dropped along with it.
        if ((sbDataIndex = data.indexOf(":PARSEBYCRLF")) != -1) {
            parse = "PARSEBYCRLF";
            data = data.substring(0, sbDataIndex);
        }

        // 1: write and read, 2: write only, 3: read only
        long mode = 1;
        // Only exact WRITE and READ change the mode; WRITEREAD or any other word gives mode 1.
        if (data.equals("WRITE")) {
            mode = 2L;
        } else if (data.equals("READ")) {
            mode = 3L;
        }

        // ScriptState argument order is the parse option, expect1, expect2, mode, handle and
        // table. The timeout and expectbytes (as option) are set before the state is queued.
        ScriptState ss;
        (ss = new ScriptState(ap, context, parse, exp1, exp2, mode, hand, vt)).timeout = timeout;
        ss.option = expect;
        // Several sendTcp calls on one handle all feed this same thread.
        thr.enqueue(ss);
        return -1;
    }

    /**
     * Handles closeTcp(handle).
     */
    static int closeTcp2(CtrlWindow context, Command ap) {
        long[] result = new long[1];
        int hand;
        ConnectionThread thr;
        String[] fields;
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 1)) == null
                || fields.length <= 0
                || !context.parseNumber(fields[0], result)) {
            return ap.reportError(context, "syntax: closeTcp(handle)");
        }

        hand = (int) result[0];
        // A handle with no thread behind it returns 1 with nothing to stop. Otherwise the thread
        // is stopped first and its handle released afterwards.
        if ((thr = (ConnectionThread) MainMvConf.getHandle(hand)) == null) {
            return 1;
        }
        thr.stopProcessing();
        MainMvConf.releaseHandle(hand);
        return 1;
    }

    /**
     * reg=clientCliOpen(cmdline varreqresp [msec [expect1 [expect2]]]): runs cmdline on a
     * SessionThread, a local program or "ssh -P port -l user -pw password host" (an SSH shell),
     * writes the lines of varreqresp to it and puts the lines it answers in varreqresp. With msec
     * the script goes on once a line holds expect1 or expect2, or msec pass; reg gets the handle.
     */
    static int clientCliOpen(CtrlWindow context, Command ap) {
        StringBuffer cmd = new StringBuffer(""), exp1 = new StringBuffer(""), exp2 = new StringBuffer("");
        long[] msec = new long[1];
        VariableTable vt = null;
        String[] fields;
        int np;
        // Because && binds tighter than ||, each optional field is parsed only when present: np >=
        // 3 guards msec, np >= 4 guards expect1, and np >= 5 guards expect2.
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 5)) == null
                || (np = fields.length) < 2 || !context.quoteInto(fields[0], cmd)
                || (vt = context.getVarTable(fields[1], false)) == null
                || np >= 3 && !context.parseNumber(fields[2], msec)
                || np >= 4 && !context.quoteInto(fields[3], exp1)
                || np >= 5 && !context.quoteInto(fields[4], exp2)) {
            return ap.reportError(context, "syntax: reg=clientCliOpen(cmdline varreqresp [msec [expect1 [expect2]]]);");
        }
        // Absent options stay at msec 0 and empty expect strings, which are "" rather than null,
        // unlike in sendTcp. The SessionThread gets the command line, both expect strings, 0, msec
        // and the table.
        new SessionThread(new ScriptState(ap, context, cmd.toString(), exp1.toString(), exp2.toString(), 0, msec[0], vt));
        // With msec 0 the script goes on at once; otherwise the command is left to the thread.
        return msec[0] != 0 ? -1 : 1;
    }

    static int setItemObj2(CtrlWindow context, Command ap) {
        StringBuffer sb = new StringBuffer("");
        String[] fields;
        MibItem mo;
        // Field 0 must start with '@' and must resolve through findVarRef.
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 2)) == null
                || fields.length < 2 || fields[0].charAt(0) != '@'
                || (mo = context.findVarRef(fields[0])) == null
                || !context.quoteInto(fields[1], sb)) {
            return ap.reportError(context, "should be: setItemObj(Item ^var);"
                    + "// var result of getMIBobject");
        }
        String item = sb.toString();
        int ind;
        int val;
        // "*" stores the pair (0, -1).
        if (item.equals("*")) {
            ind = 0;
            val = -1;
        } else {
            Vector pieces = new Vector();
            pieces.setSize(0);
            try {
                // Any other text is scanned as two dot-separated integers; for example, "3.7"
                // gives ind 3 and val 7. A scan failure, or fewer than two numbers, is an error.
                // The scanned pieces are read as Integer.
                Formatter.scan(item, "%d.%d", pieces);
            } catch (IOException e) {
                return ap.reportError(context, "setItemObj: error in item");
            }
            if (pieces.size() < 2) {
                return ap.reportError(context, "setItemObj: error in item");
            }
            ind = ((Integer) pieces.elementAt(0)).intValue();
            val = ((Integer) pieces.elementAt(1)).intValue();
        }
        // The items vector is made on first use, with capacity 12 that grows by 10.
        if (context.items == null) {
            context.items = new Vector(12, 10);
        }
        IntPair pair = new IntPair(ind, val);
        // setSize grows the vector to reach itemNumber and fills the gap with nulls, so items can
        // be set in any order. For example, itemNumber 5 on an empty vector gives size 6, with
        // slots 0 to 4 null.
        if (mo.itemNumber >= context.items.size()) {
            context.items.setSize(mo.itemNumber + 1);
        }
        context.items.setElementAt(pair, mo.itemNumber);
        return 1;
    }

    static int setBitmapEnabled(CtrlWindow context, Command ap) {
        boolean flag = true;
        if (ap.params != null) {
            if (ap.params.indexOf("NOBITMAP") != -1) {
                flag = false;
            }
        }
        return 1;
    }

    /**
     * Handles loadScript(name): replaces the window's description with the Describer found for the
     * quoted name. A name that does not quote, or a lookup that returns null, leaves the current
     * description in place and still returns 1.
     */
    static int loadScript(CtrlWindow context, Command ap) {
        StringBuffer sb = new StringBuffer("");
        if (context.quoteInto(ap.params, sb)) {
            // As the window's constructor: its device model's describer, or a global one for '@' names.
            Describer d = (context.context != null && !sb.toString().startsWith("@")) ? context.context.model.getDataFor(sb.toString(), null)
                    : DescriberRegistry.getGlobal().getDescriber(sb.toString(), null, null);
            if (d != null) context.description = d;
        }
        return 1;
    }

    /**
     * Takes only the window, with no Command, and redraws it through ControlCommands.
     */
    static int refreshDisplay(CtrlWindow context) {
        com.telvavex.mv.gui.ControlCommands.refreshDisplay(context);
        return 1;
    }

    /**
     * Handles addMenu(menuname).
     */
    static int addMenu2(CtrlWindow context, Command ap) {
        StringBuffer sb = new StringBuffer("");
        if (ap.params == null || !context.quoteInto(ap.params, sb)) {
            return ap.reportError(context, "should be: addMenu(menuname);");
        }
        // The registry is reloaded before every lookup, so menu definitions changed since the last
        // call are picked up. An unknown name reports the same syntax message as a bad parameter.
        MenuRegistry.reload();
        MenuDefinition menu;
        if ((menu = MenuRegistry.getMenu(sb.toString(), true)) != null) {
            context.view.buildMenus(menu);
            return 1;
        } else {
            return ap.reportError(context, "should be: addMenu(menuname);");
        }
    }

    /**
     * Handles copyOneFile(SourceFile DestFile [OVERWRITE|RENAME]) by passing both paths and two
     * flags to a ServiceFileTask. By default failIfExists is 1 and move is 0.
     */
    static int copyOneFile2(CtrlWindow context, Command ap) {
        StringBuffer sbfrom = new StringBuffer("");
        StringBuffer sbto = new StringBuffer("");
        int failIfExists = 1;
        int move = 0;
        String[] fields;
        int np;
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 3)) == null
                || (np = fields.length) < 2
                || !context.quoteInto(fields[0], sbfrom)
                || !context.quoteInto(fields[1], sbto)) {
            return ap.reportError(context, "should be: copyOneFile(SourceFile DestFile [OVERWRITE|RENAME]);");
        }

        if (np > 2) {
            // OVERWRITE clears failIfExists and RENAME sets the move flag; any other
            // word keeps the defaults.
            if (fields[2].equalsIgnoreCase("OVERWRITE")) {
                failIfExists = 0;
            } else if (fields[2].equalsIgnoreCase("RENAME")) {
                move = 1;
            }
        }

        // A path starting with '@' goes through FileUtil.resolvePath; any other path is used as
        // written.
        String src = sbfrom.toString();
        if (src.charAt(0) == '@') {
            src = FileUtil.resolvePath(sbfrom.toString());
        } else {
            src = sbfrom.toString();
        }

        String dest = sbto.toString();
        if (dest.charAt(0) == '@') {
            dest = FileUtil.resolvePath(sbto.toString());
        } else {
            dest = sbto.toString();
        }
        ScriptState ss;
        // ScriptState argument order is source, destination, no third text, move, failIfExists,
        // and no table.
        ss = new ScriptState(ap, context,
                src, dest, null, move, failIfExists, null);
        new ServiceFileTask(ss);
        return -1;
    }

    /**
     * Handles var=getDeviceStats(): fills slots 0 to 11 of the target table with the device's
     * counters and times. When context.context has a parent, that parent is read instead, one
     * level up only.
     */
    static int getDeviceStats(CtrlWindow context, Command ap) {
        long[] total = new long[1];
        long msec;
        long sec;
        VariableTable vt;
        if (context.context == null
                || (vt = context.getVarTable(ap.targetVar, true)) == null) {
            return ap.reportError(context, "getDeviceStats: no device");
        }
        Device2 parent;
        if ((parent = context.context).parent != null) {
            parent = parent.parent;
        }
        Variable res;
        // Each slot is reused when present and created at its index when missing; the same pattern
        // fills every slot below.
        if ((res = vt.getVariable(0)) == null) {
            res = vt.createVariableAt(0);
        }
        // Slots 0 to 2 hold requestCount, responseCount and errorCount.
        res.format.setNumber(parent.requestCount, (short) 2);
        if ((res = vt.getVariable(1)) == null) {
            res = vt.createVariableAt(1);
        }
        res.format.setNumber(parent.responseCount, (short) 2);
        if ((res = vt.getVariable(2)) == null) {
            res = vt.createVariableAt(2);
        }
        res.format.setNumber(parent.errorCount, (short) 2);

        // Times are split into whole thousands and the remainder. For example, requestStart
        // 1234567 gives 1234 in slot 3 and 567 in slot 4. Slots 5 and 6, and slots 7 and 8, do the
        // same for responseEnd and lastPollTime.
        sec = parent.requestStart / 1000;
        msec = parent.requestStart - sec * 1000;
        if ((res = vt.getVariable(3)) == null) {
            res = vt.createVariableAt(3);
        }
        res.format.setNumber(sec, (short) 2);
        if ((res = vt.getVariable(4)) == null) {
            res = vt.createVariableAt(4);
        }
        res.format.setNumber(msec, (short) 2);

        sec = parent.responseEnd / 1000;
        msec = parent.responseEnd - sec * 1000;
        if ((res = vt.getVariable(5)) == null) {
            res = vt.createVariableAt(5);
        }
        res.format.setNumber(sec, (short) 2);
        if ((res = vt.getVariable(6)) == null) {
            res = vt.createVariableAt(6);
        }
        res.format.setNumber(msec, (short) 2);

        sec = parent.lastPollTime / 1000;
        msec = parent.lastPollTime - sec * 1000;
        if ((res = vt.getVariable(7)) == null) {
            res = vt.createVariableAt(7);
        }
        res.format.setNumber(sec, (short) 2);
        if ((res = vt.getVariable(8)) == null) {
            res = vt.createVariableAt(8);
        }
        res.format.setNumber(msec, (short) 2);

        if ((res = vt.getVariable(9)) == null) {
            res = vt.createVariableAt(9);
        }
        // total is zeroed before getUtilization, whose return value goes into slot 9. Slot 11
        // reads total[0] after the call, and slot 10 holds errorCount again.
        total[0] = 0;
        res.format.setDouble(parent.getUtilization(total));

        if ((res = vt.getVariable(10)) == null) {
            res = vt.createVariableAt(10);
        }
        res.format.setNumber(parent.errorCount, (short) 2);
        if ((res = vt.getVariable(11)) == null) {
            res = vt.createVariableAt(11);
        }
        res.format.setNumber(total[0], (short) 2);

        return 1;
    }

    /**
     * Fills slots 0 to 25 of vt from one InterfaceStats entry. getIfStats2 and getIfStatsByInd2
     * both end here, passing the entry's position in the parent's interface list as
     * realInterfaceIndex for slot 12.
     */
    private static void fillIfStats(Device2 parent, VariableTable vt, InterfaceStats ifstats,
            int realInterfaceIndex) {
        Variable res;
        String s;
        s = "";
        // Slot 0 holds the name, or "no description" when the name is null.
        if ((res = vt.getVariable(0)) == null) {
            res = vt.createVariableAt(0);
        }
        if (ifstats.name != null) {
            res.format.setString(ifstats.name);
        } else {
            res.format.setString("no description");
        }

        if ((res = vt.getVariable(1)) == null) {
            res = vt.createVariableAt(1);
        }

        // dotted form of the interface index
        s = "";
        // The first indexCount parts of the address are joined with dots. For example, indexCount
        // 2 and address {1, 5} give "1.5", and indexCount 0 leaves the slot at "".
        for (int i = 0; i < parent.model.indexCount; i++) {
            if (i == 0) {
                s = s + ifstats.address[i];
            } else {
                s = s + "." + ifstats.address[i];
            }
        }
        res.format.setString(s);

        if ((res = vt.getVariable(2)) == null) {
            res = vt.createVariableAt(2);
        }
        // Slot 2 holds the state. Slots 3 and 4, 5 and 6, and 7 and 8 split stateStart, lastActive
        // and downTime into value / 1000 and the remainder; for example, 9005 gives 9 and 5.
        res.format.setNumber(ifstats.state, (short) 2);

        long sec;
        long msec;
        sec = ifstats.stateStart / 1000;
        msec = ifstats.stateStart - sec * 1000;
        if ((res = vt.getVariable(3)) == null) {
            res = vt.createVariableAt(3);
        }
        res.format.setNumber(sec, (short) 2);
        if ((res = vt.getVariable(4)) == null) {
            res = vt.createVariableAt(4);
        }
        res.format.setNumber(msec, (short) 2);

        sec = ifstats.lastActive / 1000;
        msec = ifstats.lastActive - sec * 1000;
        if ((res = vt.getVariable(5)) == null) {
            res = vt.createVariableAt(5);
        }
        res.format.setNumber(sec, (short) 2);
        if ((res = vt.getVariable(6)) == null) {
            res = vt.createVariableAt(6);
        }
        res.format.setNumber(msec, (short) 2);

        sec = ifstats.downTime / 1000;
        msec = ifstats.downTime - sec * 1000;
        if ((res = vt.getVariable(7)) == null) {
            res = vt.createVariableAt(7);
        }
        res.format.setNumber(sec, (short) 2);
        if ((res = vt.getVariable(8)) == null) {
            res = vt.createVariableAt(8);
        }
        res.format.setNumber(msec, (short) 2);

        long[] total = new long[1];
        if ((res = vt.getVariable(9)) == null) {
            res = vt.createVariableAt(9);
        }
        // total is zeroed before getAvailability. The returned value goes into slot 9, and
        // total[0], read after the call, goes into slot 11; changeCount sits between them in slot
        // 10.
        total[0] = 0;
        res.format.setDouble(ifstats.getAvailability(total));

        if ((res = vt.getVariable(10)) == null) {
            res = vt.createVariableAt(10);
        }
        res.format.setNumber(ifstats.changeCount, (short) 2);
        if ((res = vt.getVariable(11)) == null) {
            res = vt.createVariableAt(11);
        }
        res.format.setNumber(total[0], (short) 2);

        if ((res = vt.getVariable(12)) == null) {
            res = vt.createVariableAt(12);
        }
        res.format.setNumber(realInterfaceIndex, (short) 2);

        // Slots 13 to 19 hold the in octets, the out octets, the current rate, two fixed zeros,
        // the current discards, and lastSampleTime in whole thousands. Slot 20 holds ifSpeed, set
        // on the variable itself rather than on its format.
        if ((res = vt.getVariable(13)) == null) {
            res = vt.createVariableAt(13);
        }
        res.format.setLong(ifstats.lastInOctets);
        if ((res = vt.getVariable(14)) == null) {
            res = vt.createVariableAt(14);
        }
        res.format.setLong(ifstats.lastOutOctets);
        if ((res = vt.getVariable(15)) == null) {
            res = vt.createVariableAt(15);
        }
        res.format.setLong((long) ifstats.rateCurrent);
        if ((res = vt.getVariable(16)) == null) {
            res = vt.createVariableAt(16);
        }
        res.format.setLong(0);
        if ((res = vt.getVariable(17)) == null) {
            res = vt.createVariableAt(17);
        }
        res.format.setLong(0);
        if ((res = vt.getVariable(18)) == null) {
            res = vt.createVariableAt(18);
        }
        res.format.setLong((long) ifstats.discardsCurrent);

        if ((res = vt.getVariable(19)) == null) {
            res = vt.createVariableAt(19);
        }
        res.format.setLong((ifstats.lastSampleTime / 1000));
        if ((res = vt.getVariable(20)) == null) {
            res = vt.createVariableAt(20);
        }
        res.setLong(ifstats.ifSpeed);
        // load as a percentage of the speed, at most 100
        if ((res = vt.getVariable(21)) == null) {
            res = vt.createVariableAt(21);
        }
        // Slot 21 first holds the speed, which is then replaced by the load. For example, speed
        // 1000 with rateCurrent 250 gives 25.0, and speed 0 gives 100.0. rateCurrent 1500 on speed
        // 1000 gives 150, which the cap lowers to 100.0.
        res.format.setDouble((double) ifstats.ifSpeed);
        if (res.format.doubleValue() > 0.0) {
            res.format.setDouble((ifstats.rateCurrent * 100.0D) / res.format.doubleValue());
        } else {
            res.format.setDouble(100.0D);
        }
        if (res.format.doubleValue() > 100.0D) {
            res.format.setDouble(100.0D);
        }

        if ((res = vt.getVariable(22)) == null) {
            res = vt.createVariableAt(22);
        }
        // Slot 22 holds the label, or "" when it is null. Slot 23 holds the kind, and slots 24 and
        // 25 hold rateMax and rateMin.
        if (ifstats.label != null) {
            res.format.setText(ifstats.label, (short) 4);
        } else {
            res.format.setText("", (short) 4);
        }
        if ((res = vt.getVariable(23)) == null) {
            res = vt.createVariableAt(23);
        }
        res.format.setNumber(ifstats.kind, (short) 2);

        if ((res = vt.getVariable(24)) == null) {
            res = vt.createVariableAt(24);
        }
        res.format.setLong((long) ifstats.rateMax);

        if ((res = vt.getVariable(25)) == null) {
            res = vt.createVariableAt(25);
        }
        res.format.setLong((long) ifstats.rateMin);
    }

    /**
     * Handles var=getIfStatsByInd(ifindex1 ifindex2 ...): finds the interface whose index parts
     * match the given numbers and fills the target through fillIfStats. Exactly model.indexCount
     * numbers are used; fewer is an error, and extra ones are ignored.
     */
    static int getIfStatsByInd2(CtrlWindow context, Command ap) {
        VariableTable vt;
        long[] result = new long[1];
        String[] fields;
        int[] ifindex = new int[20];
        if (ap.params == null || (vt = context.getVarTable(ap.targetVar, true)) == null
                || (fields = AddressUtils.splitFields(' ', ap.params, 20)) == null
                || fields.length <= 0) {
            return ap.reportError(context, "should be: getIfStatsByInd(ifindex1 ifindex2 ifindex3 ....)");
        }
        Device2 parent;
        if ((parent = context.context) == null) {
            return 0;
        }
        // A child device reads its parent's interfaces, one level up.
        if (parent.parent != null) {
            parent = parent.parent;
        }

        for (int i = 0; i < parent.model.indexCount; i++) {
            if (i >= fields.length) {
                return ap.reportError(context, "getIfStatsByInd: not enough indexes");
            }
            if (!context.parseNumber(fields[i], result)) {
                return ap.reportError(context, "getIfStatsByInd: error in indexes");
            }
            ifindex[i] = (int) result[0];
        }
        int[] realInterfaceIndex;
        (realInterfaceIndex = new int[1])[0] = -1;
        InterfaceStats ifstats;
        // findEntryByIndex returns the entry and writes its position into realInterfaceIndex[0].
        // No match returns 0 without an error.
        if ((ifstats = parent.findEntryByIndex(ifindex, realInterfaceIndex)) == null) {
            return 0;
        }
        fillIfStats(parent, vt, ifstats, realInterfaceIndex[0]);
        return 1;
    }

    /**
     * Handles var=getIfStats(ifindex). Here ifindex is a position in the parent's interface list,
     * so 0 is the first entry, not an interface index.
     */
    static int getIfStats2(CtrlWindow context, Command ap) {
        long[] result = new long[1];
        VariableTable vt;
        if (ap.params == null || (vt = context.getVarTable(ap.targetVar, true)) == null
                || !context.parseNumber(ap.params, result)) {
            return ap.reportError(context, "should be: getIfStats(ifindex)");
        }
        int ifindex = (int) result[0];
        InterfaceStats ifstats;
        Device2 parent;
        if ((parent = context.context) == null) {
            return 0;
        }
        if (parent.parent != null) {
            parent = parent.parent;
        }
        // A position outside 0 to size-1, a missing list or a null entry returns 0 quietly.
        if (parent.interfaces == null || ifindex >= parent.interfaces.size() || ifindex < 0) {
            return 0;
        }
        if ((ifstats = (InterfaceStats) parent.interfaces.elementAt(ifindex)) == null) {
            return 0;
        }
        fillIfStats(parent, vt, ifstats, ifindex);
        return 1;
    }

    /**
     * Handles var=getGroupInfo(groupname): slot 0 gets the group's user names and slot 1 its
     * state. An unknown group returns 0 and leaves the table as it was.
     */
    static int getGroupInfo(CtrlWindow context, Command ap) {
        UserGroup ug;
        String groupname;
        Variable var;
        StringBuffer sb = new StringBuffer("");
        VariableTable vt;
        if (ap.targetVar == null || (vt = context.getVarTable(ap.targetVar, true)) == null
                || ap.params == null || !context.quoteInto(ap.params, sb)) {
            return ap.reportError(context, "should be: var=getGroupinfo([groupname])");
        }

        groupname = sb.toString();
        if ((ug = UserAuthManager.findGroup(groupname)) == null) {
            return 0;
        }

        if ((var = vt.getVariable(0)) == null) {
            var = vt.createVariableAt(0);
        }
        // Slot 0 is written through var.data rather than var.format.
        var.data.setString(ug.getUserNames(), (short) 4);
        if ((var = vt.getVariable(1)) == null) {
            var = vt.createVariableAt(1);
        }
        var.setLong(ug.state);
        return 1;
    }

    /**
     * Handles groupsvar=getUserGroups([username]). Without a name, the target table becomes the
     * list of all group names. With a name, the target gets that account's group names as one
     * text, or "" for an unknown account.
     */
    static int getUserGroups2(CtrlWindow context, Command ap) {
        UserGroup ug;
        Variable var;
        StringBuffer sb = new StringBuffer("");
        VariableTable vt;
        if ((vt = context.getVarTable(ap.targetVar, true)) == null) {
            return ap.reportError(context, "should be: groupsvar=getUserGroups([username])");
        }

        // A parameter that fails to quote counts as no parameter, so it also lists all groups.
        if (ap.params == null || !context.quoteInto(ap.params, sb)) {
            for (int i = 0; i < UserAuthManager.userGroups.size(); i++) {
                if ((var = vt.getVariable(i)) == null) {
                    var = vt.createVariableAt(i);
                }
                ug = (UserGroup) UserAuthManager.userGroups.elementAt(i);
                var.format.setText(ug.name, (short) 4);
            }
            // drop entries left over from a longer previous list
            for (int i = UserAuthManager.userGroups.size(); i < vt.size(); i++) {
                // i is stepped back after each remove, so removal keeps happening at the first
                // index past the list until vt.size() reaches the group count. For example, a
                // table of five slots with three groups removes at index 3 until three slots
                // remain.
                vt.getVariable(i);
                vt.remove(i);
                i--;
            }
            return 1;
        }
        String username = sb.toString();
        // The same target is now resolved as a single variable rather than as a table.
        var = context.resolveValue(ap.targetVar, true, null);
        UserAccount ua;
        if ((ua = UserAuthManager.findAccount(username)) != null) {
            var.format.setText(ua.getGroupNames(), (short) 4);
        } else {
            var.format.setText("", (short) 4);
        }
        return 1;
    }

    /**
     * Handles addUserToGroup(username groupname): links the account to the group and saves the
     * password file.
     */
    static int addUserToGroup2(CtrlWindow context, Command ap) {
        int ind;
        StringBuffer sb = new StringBuffer("");
        StringBuffer sb1 = new StringBuffer("");
        UserGroup ug;
        String[] fields;
        UserAccount ua;

        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 2)) == null
                || fields.length < 2
                || !context.quoteInto(fields[0], sb)
                || !context.quoteInto(fields[1], sb1)) {
            return ap.reportError(context, "should be: addUserToGroup(username groupname)");
        }
        String username = sb.toString();
        String groupname = sb1.toString();
        // first, find the group
        if ((ug = UserAuthManager.findGroup(groupname)) == null) {
            // create the group
            ug = new UserGroup(groupname);
            // A missing group is created and added to userGroups before the account is checked. It
            // therefore stays in the list even when the user is unknown and 0 is returned, and the
            // file is not saved in that case.
            UserAuthManager.userGroups.add(ug);
        }

        if ((ua = UserAuthManager.findAccount(username)) == null) {
            return 0;
        }
        // The group name None first detaches the user from every group. Each old group drops the
        // user from its users list, and the account drops that group, until ua.groups is empty;
        // the account is then linked to None itself.
        if (groupname.equals("None")) {
            // remove the user from all of its groups
            while (ua.groups.size() != 0) {
                UserGroup oldGroup = (UserGroup) ua.groups.elementAt(0);
                if ((ind = oldGroup.indexOfUser(username)) >= 0) {
                    oldGroup.users.remove(ind);
                }
                ua.groups.remove(0);
            }
        }
        UserAuthManager.linkGroupToAccount(ug, ua);
        UserAuthManager.savePasswordFile();
        return 1;
    }

    /**
     * Handles checkUserPassword(UserName Password): returns 1 when UserAuthManager.authenticate
     * accepts the pair, and 0 with no error report otherwise.
     */
    static int checkUserPassword2(CtrlWindow context, Command ap) {
        UserAccount ua;
        StringBuffer sb = new StringBuffer("");
        String username;
        String password;
        StringBuffer sb1 = new StringBuffer("");
        String[] fields;
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 2)) == null
                || fields.length < 2
                || !context.quoteInto(fields[0], sb)
                || !context.quoteInto(fields[1], sb1)) {
            return ap.reportError(context, "should be: checkUserPassword(UserName Password);");
        }
        username = sb.toString();
        password = sb1.toString();
        // authenticate takes the password first and the user name second.
        if ((ua = UserAuthManager.authenticate(password, username, null, null, null)) == null) {
            return 0;
        }
        return 1;
    }

    /**
     * Handles writeToWebPage(String): writes the text to the page of the web client this window is
     * linked to.
     */
    static int writeToWebPage2(CtrlWindow context, Command ap) {
        StringBuffer sb = new StringBuffer("");
        WebClient wt;
        String text;
        HtmlPageWriter hpw;
        if (ap.params == null || !context.quoteInto(ap.params, sb)) {
            return ap.reportError(context, "should be: writeToWebPage(String);");
        }

        text = sb.toString();
        if ((wt = context.linked) == null || context.threadHandle == null) {
            return 0;
        }
        // The thread handle must belong to that same client. A window with no linked client or no
        // handle, a mismatch, or a write that returns 0 all give 0.
        if ((hpw = context.threadHandle).client != wt) {
            return 0;
        }
        if (hpw.write(text, true) == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Handles var=getWebClientInfo(). Slot 0 holds kind, slot 1 the label (or the name when there
     * is no label), slot 2 maxSessions, slot 3 port and slot 4 ip. A window with no linked client
     * reports an error.
     */
    static int getWebClientInfo2(CtrlWindow context, Command ap) {
        WebClient wt;
        Variable var;
        VariableTable vt;
        if ((vt = context.getVarTable(ap.targetVar, true)) == null) {
            return ap.reportError(context, "should be: var=getWebClientInfo()");
        }

        if (context.linked == null) {
            return ap.reportError(context, "getWebClientInfo() - not Web Window");
        } else {
            wt = context.linked;
        }
        if ((var = vt.getVariable(0)) == null) {
            var = vt.createVariableAt(0);
        }
        var.format.setText(wt.kind, (short) 4);
        if ((var = vt.getVariable(1)) == null) {
            var = vt.createVariableAt(1);
        }

        if (wt.label != null) {
            var.format.setText(wt.label, (short) 4);
        } else {
            var.format.setText(wt.name, (short) 4);
        }
        if ((var = vt.getVariable(2)) == null) {
            var = vt.createVariableAt(2);
        }
        var.setLong(wt.maxSessions);
        if ((var = vt.getVariable(3)) == null) {
            var = vt.createVariableAt(3);
        }
        var.setLong(wt.port);
        if ((var = vt.getVariable(4)) == null) {
            var = vt.createVariableAt(4);
        }
        var.format.setText(wt.ip, (short) 4);
        return 1;
    }

    /**
     * Handles addNewDevType(typestring typecomment): builds a device type line, adds it to the
     * configuration, and writes it to the user types file.
     */
    static int addNewDevType2(CtrlWindow context, Command ap) {

        StringBuffer sb = new StringBuffer();
        StringBuffer sb1 = new StringBuffer();
        String type_name, type_descr, file_path;
        String[] fields;
        String dir;
        File file;
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 2)) == null
                || fields.length < 2
                || !context.quoteInto(fields[0], sb)
                || !context.quoteInto(fields[1], sb1)) {
            return ap.reportError(context, "should be: addNewDevType(typestring typecomment);");
        }

        Device dev_tmp;
        type_name = sb.toString();
        type_descr = sb1.toString();
        // Spaces in the comment become underscores, so the line keeps three space-separated parts.
        type_descr = type_descr.replace(' ', '_');
        String str = "";
        try {
            // The type number is 0x10 plus insertCount. For example, name "X", comment "new type"
            // and insertCount 2 give "X 0x12 new_type". A format failure is swallowed and leaves
            // str empty.
            str = Formatter.format("%s 0x%X %s", type_name, Integer.valueOf(0x10 + DeviceList2.insertCount), type_descr);
        } catch (IOException e) {
        }
        try {
            dev_tmp = new Device(str, null);
        } catch (Exception e) {
            log.warn(e);
            return 0;
        }
        // The new Device goes in at position 1 of the configuration lines. insertCount is raised
        // only after the Device has been built and inserted, so the next type gets the next
        // number.
        MainMvConf.context.config.lines.add(1, dev_tmp);

        DeviceList2.insertCount++;

        // checking if the new type was added
        DeviceDesc new_dev_type;
        // addDevice(-1, type_name) is the check that the type took hold. A null result returns 0,
        // and nothing is written to the file.
        if ((new_dev_type = MainMvConf.context.config.addDevice(-1, type_name)) == null) {
            return 0;
        }

        // append the new type to utypes.all
        file_path = "@data\\utypes\\utypes.all";
        file_path = FileUtil.resolvePath(file_path);
        // Cutting the last 11 characters, a separator plus "utypes.all", leaves the directory.
        // mkdir creates it when absent, one level only.
        dir = file_path.substring(0, file_path.length() - 11);

        file = new File(dir);
        if (!file.exists()) {
            file.mkdir();
        }

        FileUtil.writeLine(file_path, str);

        return 1;
    }

    /**
     * Handles reg=compareStringTo(...) in two modes. In the first mode, a third field starting
     * with &, | or ^, or exactly two fields with the second starting with ~, applies that bitwise
     * operation character by character to string variables and writes the resulting text into the
     * target. Otherwise, two texts are compared, with wildcards allowed, and -1, 0 or 1 is stored.
     */
    static int compareStringTo(CtrlWindow context, Command ap) {
        StringBuffer sb0 = new StringBuffer("");
        StringBuffer sb = new StringBuffer("");
        String s0;
        String s;
        int val;
        String[] fields;
        int nf;
        if (ap.params == null || ap.targetVar == null || (fields = AddressUtils.splitFields(' ', ap.params, 4)) == null
                || (nf = fields.length) < 2) {
            return ap.reportError(context, "syntax error 1 in compareStringTo");
        }

        if ((nf > 2
                && (fields[2].charAt(0) == '&'
                || fields[2].charAt(0) == '|'
                || fields[2].charAt(0) == '^'))
                || (nf == 2
                && fields[1].charAt(0) == '~')) {
            char sym;
            if (nf == 2) {
                sym = '~';
            } else {
                sym = fields[2].charAt(0);
            }
            Variable target;
            if ((target = context.resolveValue(ap.targetVar, true, null)) == null) {
                return ap.reportError(context, "syntax or non-string type error in compareStringTo /bitwise/");
            }
            Variable oper1;
            if ((oper1 = context.resolveValue(fields[0], false, null)) == null
                    || !oper1.format.isString()) {
                return ap.reportError(context, "syntax or non-string type error in compareStringTo /bitwise/");
            }
            Variable oper2 = null;
            // For ~, no second operand is read; for the other operators, field 1 must be a string
            // variable too.
            if (nf <= 2
                    || ((oper2 = context.resolveValue(fields[1], false, null)) != null && oper2.format.isString())) {
            } else {
                return ap.reportError(context, "syntax or non-string type error in compareStringTo /bitwise/");
            }
            int op1val = 0;
            int op2val = 0;
            int i = 0;
            // The result runs to the shorter operand. For ~, the limit is oper1's length capped at
            // 512.
            short lim1 = oper1.format.length();
            short lim2 = 512;
            if (sym != '~') {
                lim2 = oper2.format.length();
            }
            // The target text is reset to "" before characters are set into it.
            target.format.setText("", (short) 5);
            while (i < lim1 && i < lim2) {
                op1val = oper1.format.charAt(i);
                if (sym != '~') {
                    op2val = oper2.format.charAt(i);
                }
                switch (sym) {
                    case '&':
                        op1val = op1val & op2val;
                        break;
                    case '^':
                        op1val = op1val ^ op2val;
                        break;
                    case '|':
                        op1val = op1val | op2val;
                        break;
                    case '~':
                        op1val = ~op1val;
                        break;
                }
                // A negative value, which ~ gives for any character, is moved into byte range by
                // adding 256: ~'A' (65) is -66 and becomes 190. As another example, & on 'a' (97)
                // and 'C' (67) gives 65, which is 'A'.
                if (op1val < 0) {
                    op1val = 256 + op1val;
                }
                target.format.setCharAt(i++, (char) op1val); // the characters should be non-negative
            }
            // Once its operands have resolved, the bitwise mode returns 1.
            return 1;
        }

        if (!context.quoteInto(fields[0], sb0)
                || !context.quoteInto(fields[1], sb)) {
            return ap.reportError(context, "syntax error 2 in compareStringTo /text/");
        }
        s0 = sb0.toString();
        s = sb.toString();
        if (nf > 2) // mode
        {
            if (fields[2].charAt(0) == 'I' || fields[2].charAt(0) == 'i') {
                s0 = s0.toLowerCase();
                s = s.toLowerCase();
            } else if (fields[2].charAt(0) == 'T' || fields[2].charAt(0) == 't') {
                s0 = s0.trim();
                s = s.trim();
            }
        }
        if (nf > 3) // mode2
        {
            if (fields[3].charAt(0) == 'T' || fields[3].charAt(0) == 't') {
                s0 = s0.trim();
                s = s.trim();
            }
        }

        // Field 1 is the pattern side; wildcards are looked for only there.
        int star = s.indexOf('*');
        int qmark = s.indexOf('?');

        // Without wildcards, compareTo is folded to -1, 0 or 1; for example, "abc" against "abd"
        // gives -1.
        if (star == -1 && qmark == -1) {
            if ((val = s0.compareTo(s)) < 0) {
                val = -1;
            } else if (val > 0) {
                val = 1;
            }
        } else {
            // With wildcards, "*" matches everything. A text equal to what precedes the first '*'
            // matches, as "abc" does against "abc*". Otherwise wildcardMatch decides, and a miss
            // always gives -1, never 1.
            if (s.equals("*")) {
                val = 0;
            } else if (star != -1 && s0.equals(s.substring(0, star))) {
                val = 0;
            } else if (AddressUtils.wildcardMatch(s0, s)) {
                val = 0;
            } else {
                val = -1;
            }
        }
        // The value goes to a ^ variable, or to the $ slot ap.resultIndex in context.variables. A
        // target with neither prefix gets nothing.
        if (ap.targetVar.charAt(0) == '^') {
            Variable var;
            if ((var = context.resolveValue(ap.targetVar, true, null)) != null) {
                var.format.setNumber(val, (short) 2);
            }
        } else if (ap.targetVar.charAt(0) == '$') {
            context.variables[ap.resultIndex] = val;
        }
        // Only a match returns 1, so an unequal compare counts as a failed command.
        if (val == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Handles reg=mathFunction(OP arg1 [arg2 ...]) for SQRT, ABS, POW, MOD, EXP and RAND, with up
     * to nine argument variables. Each argument is turned into a double, and the result is stored
     * in the target in the type of the first argument.
     */
    static int mathFunction(CtrlWindow context, Command ap) {
        Variable resvar = null;
        Variable vars[] = new Variable[10];
        double dval[] = new double[10];
        String fields[];
        int nf;
        if (ap.params == null || ap.targetVar == null
                || (resvar = context.resolveValue(ap.targetVar, true, null)) == null
                || (fields = AddressUtils.splitFields(' ', ap.params, 10)) == null
                || fields.length < 2) {
            return ap.reportError(context, "error in mathFunction...");
        }

        // nf counts the arguments after the operation name; at least one is required.
        nf = fields.length - 1;
        for (int i = 0; i < nf; i++) {
            vars[i] = context.resolveValue(fields[i + 1], true, null);
            if (vars[i] == null) {
                return ap.reportError(context, "mathFunction: bad argument var " + (i + 1));
            }
            // Type codes 1, 2, 65, 66, 67, 70, 74 and 75 are read as longs, and codes 72 and 73 as
            // doubles. Any other type stops with an error.
            switch (vars[i].format.getType()) {
                case 1:
                case 2:
                case 65:
                case 66:
                case 67:
                case 70:
                case 74:
                case 75:
                    dval[i] = vars[i].data.getLong();
                    break;
                case 72:
                case 73:
                    dval[i] = vars[i].format.doubleValue();
                    break;
                default:
                    return ap.reportError(context,
                            "mathFunction: bad argument var type " + (i + 1));
            }
        }
        double result;
        // Only the first two arguments are used. POW and MOD with a single argument use 0.0 for
        // the second, so POW gives 1.0 and MOD gives NaN.
        if (fields[0].equals("SQRT")) {
            result = Math.sqrt(dval[0]);
        } else if (fields[0].equals("ABS")) {
            result = Math.abs(dval[0]);
        } else if (fields[0].equals("POW")) {
            result = Math.pow(dval[0], dval[1]);
        } else if (fields[0].equals("MOD")) {
            result = dval[0] % dval[1];
        } else if (fields[0].equals("EXP")) {
            result = Math.exp(dval[0]);
        } else if (fields[0].equals("RAND")) {
            // RAND takes its bound from the first argument's long value, narrowed to int.
            result = MainMvConf.randomUpTo((int) vars[0].data.getLong());
        } else {
            return ap.reportError(context, "mathFunction: error in operation");
        }
        // the result takes the type of the first argument
        switch (vars[0].format.getType()) {
            case 1:
            case 2:
            case 65:
            case 66:
            case 67:
            case 70:
            case 74:
            case 75:
                // An integral first argument truncates the result: SQRT of 10 gives 3.16 and
                // stores 3. A NaN from MOD stores 0, because (long) NaN is 0.
                resvar.format.setNumber((long) result, vars[0].format.getType());
                break;
            case 72:
            case 73:
                resvar.format.setDouble(result);
                break;
            default:
                break;
        }
        return 1;
    }

    /**
     * Handles setDisplayFlag(NO|other) for dialog windows. NO, in any case, sets lockMode 0 and
     * locks; anything else sets lockMode 1 and unlocks. A window that is not a DialogFrame, or a
     * missing parameter, returns 0.
     */
    static int setDisplayFlag(CtrlWindow context, Command ap) {
        boolean locked = false;
        if (context.frame == null) {
            return 0;
        }
        if (context.frame == null || !(context.frame instanceof DialogFrame)) {
            return 0;
        }
        if (ap.params == null) {
            return 0;
        }
        DialogFrame df = (DialogFrame) context.frame;
        if (ap.params.equalsIgnoreCase("NO")) {
            df.lockMode = 0;
            locked = true;
        } else {
            df.lockMode = 1;
        }
        // A window linked to a web client freezes the view's resizing, while a local window locks
        // the frame itself.
        if (context.linked != null) {
            context.view.freezeResizing(locked);
        } else {
            df.setLocked(locked);
        }
        return 1;
    }

    /**
     * Handles setIfStats(ind1,ind2,... linkStatus[,userstring]|REMOVE [description[,ART] [v0 v1 v2
     * v3 v4]]): creates, updates or removes the device's interface entry named by the index list.
     * It can also feed that entry new counter values.
     */
    static int setIfStats(CtrlWindow context, Command ap) {
        int i;
        String[] parts = null;
        StringBuffer sb = new StringBuffer("");
        StringBuffer sbm;
        long[] val = new long[2];
        int[] ind = new int[20];
        String[] fields;
        String[] inds = null;
        int nf;

        Device2 parent;
        if (context.context == null) {
            return 0;
        }
        parent = context.context;

        // The params are split into up to eight space fields; the first field is a comma list of
        // up to 20 indexes.
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 8)) == null
                || (nf = fields.length) < 2 || (inds = AddressUtils.splitFields(',', fields[0], 20)) == null
                || (i = inds.length) <= 0) {
            return ap.reportError(context, "error in setIfStats");
        }

        int remove = 0;
        long usecode = 0;
        String descr = null;
        int ifflags = 0;
        sbm = new StringBuffer("");
        // REMOVE leaves parts null and usecode 0. The other form reads the link status and, when a
        // comma part follows, the user string.
        if (fields[1].equals("REMOVE")) {
            remove = 1;
        } else // fields[1]: linkStatus[,userstring]
        {
            parts = AddressUtils.splitFields(',', fields[1], 2);
            if (!context.parseNumber(parts[0], val)) {
                return ap.reportError(context, "setIfStats error in linkStatus");
            }
            usecode = val[0];
            if (parts.length >= 2 && !context.quoteInto(parts[1], sbm)) {
                return ap.reportError(context, "setIfStats error in userstring");
            }
        }
        if (nf > 2) {
            // A description followed by ",ART" sets kind 1; without it, kind is 0. This kind is
            // stored on every call that does not remove.
            String[] descParts = AddressUtils.splitFields(',', fields[2], 2);
            if (!context.quoteInto(descParts[0], sb)) {
                return ap.reportError(context, "setIfStats: error in description");
            }
            descr = sb.toString();
            if (descParts.length > 1 && descParts[1].equals("ART")) {
                ifflags = 1;
            }
        }
        for (int j = 0; j < i; j++) {
            if (!context.parseNumber(inds[j], val)) {
                return ap.reportError(context, "setIfStats: error in indexes");
            }
            ind[j] = (int) val[0];
        }
        // indexCount only grows: three indexes on a model with two raise it to 3.
        if (i > parent.model.indexCount) {
            parent.model.indexCount = i;
        }

        if (parent.interfaces == null) {
            parent.interfaces = new Vector(12, 10);
        }
        InterfaceStats ifstats;
        int[] realInterfaceIndex;
        (realInterfaceIndex = new int[1])[0] = -1;
        if ((ifstats = parent.findEntryByIndex(ind, realInterfaceIndex)) == null) {
            if (remove != 0) {
                return 0;
            }
            // A new entry is refused with 0 once the list holds maxTifs entries.
            if (parent.interfaces.size() >= parent.maxTifs) {
                return 0;
            }
            ifstats = new InterfaceStats(parent, ind, descr,
                    realInterfaceIndex[0]);
            // When findEntryByIndex gives no position, the entry is appended and its position
            // recorded; when it gives one, the entry is inserted there.
            if (realInterfaceIndex[0] == -1) {
                realInterfaceIndex[0] = parent.interfaces.size();
                parent.interfaces.add(ifstats);
            } else {
                parent.interfaces.insertElementAt(ifstats, realInterfaceIndex[0]);
            }
        } else {
            // REMOVE on an existing entry drops it from the list, disposes it and resets
            // lastIfIndex. REMOVE on a missing entry returns 0.
            if (remove != 0) {
                parent.interfaces.remove(realInterfaceIndex[0]);
                ifstats.dispose();
                parent.lastIfIndex = -1;
                return 1;
            }
            // An existing entry is renamed, with null when no description field was given.
            ifstats.setName(descr);
        }

        // The label changes only when a user string was given.
        if (parts != null && parts.length >= 2) {
            ifstats.label = sbm.toString();
        }

        ifstats.kind = (byte) ifflags;
        // lastIfIndex is reset after every change to the list or to an entry.
        parent.lastIfIndex = -1;
        ifstats.setState((int) usecode);
        // With fewer than eight fields, only the state, kind, name and label change.
        if (nf < 8) {
            return 1;
        }

        // Fields 3 and 4 must be counter variables, and fields 5 to 7 integer variables. A failing
        // field returns 0 after the state above has already been applied, and updateRates is
        // skipped.
        Variable v0;
        if ((v0 = context.resolveValue(fields[3], false, null)) == null
                || !v0.format.isCounter()) {
            return 0;
        }
        Variable v1;
        if ((v1 = context.resolveValue(fields[4], false, null)) == null
                || !v1.format.isCounter()) {
            return 0;
        }
        Variable v2;
        if ((v2 = context.resolveValue(fields[5], false, null)) == null
                || !v2.format.isInteger()) {
            return 0;
        }
        Variable v3;
        if ((v3 = context.resolveValue(fields[6], false, null)) == null
                || !v3.format.isInteger()) {
            return 0;
        }
        Variable v4;
        if ((v4 = context.resolveValue(fields[7], false, null)) == null
                || !v4.format.isInteger()) {
            return 0;
        }

        ifstats.updateRates(v0.getLong(), v1.getLong(), v2.getLong(), v3.getLong(), v4.getLong());
        return 1;
    }

    /**
     * Handles servvar=getService(ServIndex|ServName): copies one application service into slots 0
     * to 18 of the target table, loading the service list first if it is not yet loaded.
     */
    static int getService2(CtrlWindow context, Command ap) {
        int ind = 0;
        ServiceEntry service = null;
        VariableTable vt;
        String[] fields;
        long[] result = new long[1];
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 2)) == null
                || fields.length <= 0
                || (vt = context.getVarTable(ap.targetVar, true)) == null) {
            return ap.reportError(context,
                    "should be: servvar=getService(ServIndex|ServName)");
        }

        if (AppServiceRegistry.services == null) {
            if (AppServiceRegistry.loadServices() == 0) {
                return 0;
            }
        }
        Variable v;
        // A field that resolves to a variable is read by its type: type 2 as an index, type 4 as a
        // name for findService, and any other type returns 0. A field that is not a variable is
        // parsed as an index number.
        if ((v = context.resolveValue(fields[0], false, null)) != null) {
            if (v.format.getType() == 2) {
                ind = (int) v.getLong();
                // An index at or past the list size returns 0.
                if (ind >= AppServiceRegistry.services.size()) {
                    return 0;
                } else {
                    service = (ServiceEntry) AppServiceRegistry.services.elementAt(ind);
                }
            } else if (v.format.getType() == 4) {
                service = AppServiceRegistry.findService(v.format.stringValue(), null);
            } else {
                return 0;
            }
        } else {
            if (!context.parseNumber(fields[0], result)) {
                return ap.reportError(context,
                        "getService(ServIndex|ServName) - Index error");
            }
            ind = (int) result[0];
            if (ind >= AppServiceRegistry.services.size()) {
                return 0;
            }
            service = (ServiceEntry) AppServiceRegistry.services.elementAt(ind);
        }
        Variable res;
        // An unknown name returns 0, with the table untouched.
        if (service == null) {
            return 0;
        }
        // Slots 0 to 3 hold name, type, arguments and path, and slots 7 to 9 hold command, output
        // and errorText; null texts become "". Slots 4 to 6 hold state, maxRetries and
        // intervalMinutes.
        if ((res = vt.getVariable(0)) == null) {
            res = vt.createVariableAt(0);
        }
        if (service.name != null) {
            res.format.setText(service.name, (short) 4);
        } else {
            res.format.setText("", (short) 4);
        }

        if ((res = vt.getVariable(1)) == null) {
            res = vt.createVariableAt(1);
        }
        if (service.type != null) {
            res.format.setText(service.type, (short) 4);
        } else {
            res.format.setText("", (short) 4);
        }

        if ((res = vt.getVariable(2)) == null) {
            res = vt.createVariableAt(2);
        }
        if (service.arguments != null) {
            res.format.setText(service.arguments, (short) 4);
        } else {
            res.format.setText("", (short) 4);
        }

        if ((res = vt.getVariable(3)) == null) {
            res = vt.createVariableAt(3);
        }
        if (service.path != null) {
            res.format.setText(service.path, (short) 4);
        } else {
            res.format.setText("", (short) 4);
        }

        if ((res = vt.getVariable(4)) == null) {
            res = vt.createVariableAt(4);
        }
        res.setLong(service.state);

        if ((res = vt.getVariable(5)) == null) {
            res = vt.createVariableAt(5);
        }
        res.setLong(service.maxRetries);

        if ((res = vt.getVariable(6)) == null) {
            res = vt.createVariableAt(6);
        }
        res.setLong(service.intervalMinutes);

        if ((res = vt.getVariable(7)) == null) {
            res = vt.createVariableAt(7);
        }
        if (service.command != null) {
            res.format.setText(service.command, (short) 4);
        } else {
            res.format.setText("", (short) 4);
        }

        if ((res = vt.getVariable(8)) == null) {
            res = vt.createVariableAt(8);
        }
        if (service.output != null) {
            res.format.setText(service.output, (short) 4);
        } else {
            res.format.setText("", (short) 4);
        }

        if ((res = vt.getVariable(9)) == null) {
            res = vt.createVariableAt(9);
        }
        if (service.errorText != null) {
            res.format.setText(service.errorText, (short) 4);
        } else {
            res.format.setText("", (short) 4);
        }

        long sec;
        long msec;
        // Slots 10 and 11, 12 and 13, and 14 and 15 split startTime, lastCheckTime and
        // lastSuccessTime into value / 1000 and the remainder.
        sec = service.startTime / 1000;
        msec = service.startTime - sec * 1000;
        if ((res = vt.getVariable(10)) == null) {
            res = vt.createVariableAt(10);
        }
        res.format.setNumber(sec, (short) 2);
        if ((res = vt.getVariable(11)) == null) {
            res = vt.createVariableAt(11);
        }
        res.format.setNumber(msec, (short) 2);

        sec = service.lastCheckTime / 1000;
        msec = service.lastCheckTime - sec * 1000;
        if ((res = vt.getVariable(12)) == null) {
            res = vt.createVariableAt(12);
        }
        res.format.setNumber(sec, (short) 2);
        if ((res = vt.getVariable(13)) == null) {
            res = vt.createVariableAt(13);
        }
        res.format.setNumber(msec, (short) 2);

        sec = service.lastSuccessTime / 1000;
        msec = service.lastSuccessTime - sec * 1000;
        if ((res = vt.getVariable(14)) == null) {
            res = vt.createVariableAt(14);
        }
        res.format.setNumber(sec, (short) 2);
        if ((res = vt.getVariable(15)) == null) {
            res = vt.createVariableAt(15);
        }
        res.format.setNumber(msec, (short) 2);

        long total[] = new long[1];
        total[0] = 0;
        if ((res = vt.getVariable(16)) == null) {
            res = vt.createVariableAt(16);
        }

        // total down time, including the current down period
        total[0] = service.accumulatedSeconds;
        // now is in whole seconds. Unless the state is 3, now minus lastSuccessTime / 1000 is
        // added to accumulatedSeconds.
        long now = System.currentTimeMillis() / 1000;
        if (service.state != 3) {
            total[0] += now - service.lastSuccessTime / 1000;
        }

        // Slot 16 holds the share of alltime not covered by total, as a percentage: total 100 and
        // alltime 1000 give 90.0. A negative alltime or uptime resets the service's timers and
        // gives 0, and alltime 0 also gives 0.
        long alltime = now - service.startTime;
        double perc;
        if (alltime < 0) {
            service.resetTimers();
            perc = 0;
        } else {
            long uptime = alltime - total[0];
            if (uptime < 0) {
                service.resetTimers();
                perc = 0.0;
            } else {
                perc = (alltime == 0 ? 0 : uptime * 100.0 / alltime);
            }
        }
        res.format.setDouble(perc);

        if ((res = vt.getVariable(17)) == null) {
            res = vt.createVariableAt(17);
        }
        // Slot 17 holds startTime unsplit, and slot 18 holds the total computed above.
        res.format.setNumber(service.startTime, (short) 2);
        if ((res = vt.getVariable(18)) == null) {
            res = vt.createVariableAt(18);
        }
        res.format.setNumber(total[0], (short) 2);

        return 1;
    }

    /**
     * Handles setAppService(servvar [DELETE|NoSave] [NoSave]): writes a service described by a
     * table, laid out as getService fills it, back into the registry, and saves the list unless
     * NoSave is given. Slot 0, the name, must be a string.
     */
    static int setAppService2(CtrlWindow context, Command ap) {
        String desc;
        String params;
        String useless;
        ServiceEntry service = null;
        VariableTable vt;
        String[] fields;
        Variable var;
        int mode;
        int nf;
        boolean writeit = true;
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 3)) == null
                || (nf = fields.length) <= 0
                || (vt = context.getVarTable(fields[0], true)) == null
                || (var = vt.getVariable(0)) == null
                || var.format.getType() != 4) {
            return ap.reportError(context,
                    "should be: setAppService(servvar [DELETE|NoSave] [NoSave])");
        }

        // DELETE removes the service. NoSave in either the second or third field skips the save,
        // so "DELETE NoSave" removes without saving. Any other word is an error.
        if (nf >= 2) {
            if (fields[1].equals("DELETE")) {
                mode = 1;
            } else if (fields[1].equals("NoSave")) {
                mode = 0;
                writeit = false;
            } else {
                return ap.reportError(context,
                        "setAppService error in 2nd parameter");
            }
        } else {
            mode = 0;
        }

        if (nf >= 3) {
            if (fields[2].equals("NoSave")) {
                writeit = false;
            } else {
                return ap.reportError(context,
                        "setAppService error in 2nd parameter");
            }
        }

        if (AppServiceRegistry.services == null) {
            AppServiceRegistry.loadServices();
        }

        String name = var.format.stringValue();
        // Slots 1 to 3 give type, arguments and path; a missing or non-string slot gives "".
        if ((var = vt.getVariable(1)) != null && var.format.getType() == 4) {
            desc = var.format.stringValue();
        } else {
            desc = "";
        }
        if ((var = vt.getVariable(2)) != null && var.format.getType() == 4) {
            params = var.format.stringValue();
        } else {
            params = "";
        }
        if ((var = vt.getVariable(3)) != null && var.format.getType() == 4) {
            useless = var.format.stringValue();
        } else {
            useless = "";
        }
        int[] ind = new int[1];
        ind[0] = -1;
        // findService writes the position of a match into ind[0], which DELETE needs.
        service = AppServiceRegistry.findService(name, ind);

        // DELETE on an unknown name returns 0. Otherwise, an unknown name is appended as a new
        // service, and a found service takes the three texts.
        if (mode == 1) {
            if (service == null || ind[0] == -1) {
                return 0;
            }
            AppServiceRegistry.services.remove(ind[0]);
            service = null;
        } else if (service == null) {
            service = new ServiceEntry(name, desc, params, useless,
                    0, 0, "", "", "");
            AppServiceRegistry.services.add(service);
        } else {
            service.type = desc;
            service.arguments = params;
            service.path = useless;
        }
        // Slots 4 to 9 are copied only when present with the matching type, 2 for numbers and 4
        // for texts, so a partial table changes only what it holds. A new state also resets
        // pollCounter.
        if (service != null) {
            if ((var = vt.getVariable(4)) != null &&
                    var.format.getType() == 2) {
                service.state = (int) var.getLong();
                service.pollCounter = 0;
            }
            if ((var = vt.getVariable(5)) != null &&
                    var.format.getType() == 2) {
                service.maxRetries = (int) var.getLong();
            }
            if ((var = vt.getVariable(6)) != null &&
                    var.format.getType() == 2) {
                service.intervalMinutes = (int) var.getLong();
            }
            if ((var = vt.getVariable(7)) != null &&
                    var.format.getType() == 4) {
                service.command = var.format.stringValue();
            }
            if ((var = vt.getVariable(8)) != null &&
                    var.format.getType() == 4) {
                service.output = var.format.stringValue();
            }
            if ((var = vt.getVariable(9)) != null &&
                    var.format.getType() == 4) {
                service.errorText = var.format.stringValue();
            }
            // Slot 19 equal to 1 resets the timers and sets state 4, overriding any state taken
            // from slot 4.
            if ((var = vt.getVariable(19)) != null &&
                    var.format.getType() == 2 &&
                    var.getLong() == 1) {
                service.resetTimers();
                service.state = 4;
            }

        }

        // The save also happens after DELETE, and a failed save is reported.
        if (writeit && !AppServiceRegistry.saveServices()) {
            return ap.reportError(context, "cannot write to appservices.txt");
        }
        return 1;
    }

    /**
     * Handles var=getDscWinByIndex(Index): describes the window at that index of
     * MainMvConf.manager in slots 0 to 6. The index runs from 0 to lastIndex inclusive; outside
     * that range the handler returns 0.
     */
    static int getDscWinByIndex2(CtrlWindow context, Command ap) {
        CtrlWindow it = null;
        long[] result = new long[1];
        int ind = 0;
        boolean err = false;
        VariableTable vt;
        String rwindow;
        if (ap.params == null || !context.parseNumber(ap.params, result)
                || (vt = context.getVarTable(ap.targetVar, true)) == null) {
            return ap.reportError(context,
                    "should be: var=getDscWinByIndex(Index)");
        }
        ind = (int) result[0];
        Variable v;
        if (ind < 0 || ind > MainMvConf.manager.lastIndex()) {
            return 0;
        }

        // A null or auxiliary window, the main frame window, or a window without a description
        // label is an error case. In that case slot 0 gets the reason text and slots 1 to 5 get
        // "N/A".
        if ((it = (CtrlWindow) MainMvConf.manager.elementAt(ind)) == null
                || it == MainMvConf.auxWindow) {
            rwindow = "bad window...";
            err = true;
        } else if (it == MainMvConf.context.owner) {
            err = true;
            rwindow = "main frame window...";
        } else if (it.description == null || it.description.getLabel() == null) {
            rwindow = "no dsc window...";
            err = true;
        } else {
            // Otherwise slot 0 holds the description's label, slot 1 the dialogName, and slots 2
            // and 3 the device and model names.
            rwindow = it.description.getLabel();
            err = false;
        }

        if ((v = vt.getVariable(0)) == null) {
            v = vt.createVariableAt(0);
        }
        v.format.setText(rwindow, (short) 4);

        if ((v = vt.getVariable(1)) == null) {
            v = vt.createVariableAt(1);
        }
        if (err) {
            v.format.setText("N/A", (short) 4);
        } else if (it.dialogName != null) {
            v.format.setText(it.dialogName, (short) 4);
        } else {
            v.format.setText("unknown", (short) 4);
        }

        if ((v = vt.getVariable(2)) == null) {
            v = vt.createVariableAt(2);
        }
        if (err) {
            v.format.setText("N/A", (short) 4);
        } else if (it.context == null
                || it.context.name == null) {
            v.format.setText("no device", (short) 4);
        } else {
            if (it.context.name != null) {
                v.format.setText(it.context.name, (short) 4);
            } else {
                v.format.setText("unknown", (short) 4);
            }
        }

        if ((v = vt.getVariable(3)) == null) {
            v = vt.createVariableAt(3);
        }
        if (err) {
            v.format.setText("N/A", (short) 4);
        } else if (it.context == null
                || it.context.model == null) {
            v.format.setText("no device", (short) 4);
        } else {
            if (it.context.model.name != null) {
                v.format.setText(it.context.model.name, (short) 4);
            } else {
                v.format.setText("unknown", (short) 4);
            }
        }

        if ((v = vt.getVariable(4)) == null) {
            v = vt.createVariableAt(4);
        }
        // Slot 4 is "local" for a window not linked to a web client. Otherwise it holds the
        // client's ip, or "bad web client" when the client is no longer registered.
        if (err) {
            v.format.setText("N/A", (short) 4);
        } else if (it.linked == null) {
            v.format.setText("local", (short) 4);
        } else {
            WebClient wc;
            if (!WebClient.isRegistered(wc = it.linked)) {
                v.format.setText("bad web client", (short) 4);
            } else {
                v.format.setText(wc.ip, (short) 4);
            }
        }

        if ((v = vt.getVariable(5)) == null) {
            v = vt.createVariableAt(5);
        }
        // Slot 5 holds the current local user for a local window, and the client's user otherwise.
        if (err) {
            v.format.setText("N/A", (short) 4);
        } else if (it.linked == null) {
            v.format.setText(UserAuthManager.currentUser.userName, (short) 4);
        } else {
            WebClient wc = it.linked;
            if (!WebClient.isRegistered(wc)) {
                v.format.setText("bad web client", (short) 4);
            } else if (wc.user != null) {
                v.format.setText(wc.user.userName, (short) 4);
            } else {
                v.format.setText("bad user", (short) 4);
            }
        }

        if ((v = vt.getVariable(6)) == null) {
            v = vt.createVariableAt(6);
        }
        // Slot 6 is written even on error: it holds the port of a registered linked client, or 0.
        v.setLong(0L);
        if (it != null && it.linked != null) {
            if (WebClient.isRegistered(it.linked)) {
                v.setLong(it.linked.port);
            }
        }
        return 1;
    }

    /**
     * Handles n=getDirContents(Directory files): lists the entries of a directory into the files
     * table and stores their count in the target.
     */
    static int getDirContents2(CtrlWindow context, Command ap) {
        String str = "";
        String[] lines = null;
        File f;
        int ret = 0;
        Variable var;
        VariableTable vt;
        int numfiles = 0;
        StringBuffer sb = new StringBuffer("");
        String[] fields;
        // The target must be named, and ap.resultIndex must be nonzero.
        if (ap.params == null || ap.resultIndex == 0
                || ap.targetVar == null
                || (fields = AddressUtils.splitFields(' ', ap.params, 2)) == null
                || fields.length < 2
                || !context.quoteInto(fields[0], sb)
                || (vt = context.getVarTable(fields[1], true)) == null) {
            return ap.reportError(context, "syntax should be: n=getDirContents(Directory files)");
        }

        str = sb.toString();
        String lowerCase = "";
        String string = "";
        String dirname;

        // A leading '@' makes the path relative. With dataDir D and a non-embedded setup, "@logs"
        // becomes D plus a separator plus "logs"; in an embedded setup it becomes just "logs".
        if (str.charAt(0) == '@') {
            if (MainMvConf.embedded) {
                dirname = str.substring(1);
            } else {
                dirname = MainMvConf.dataDir + File.separator + str.substring(1);
            }
        } else {
            dirname = str;
        }

        // Both slash kinds become the platform separator, and a bare drive such as "C:" gets a
        // backslash. Off Windows, a missing leading '/' is added.
        dirname = dirname.replace('\\', File.separatorChar);
        dirname = dirname.replace('/', File.separatorChar);
        if (dirname.length() == 2 && dirname.charAt(1) == ':') {
            dirname += "\\";
        }
        if (MainMvConf.platform != OsType.Windows && dirname.charAt(0) != '/') {
            dirname = "/" + dirname;
        }
        // the lower-case path is tried first, then the path as given
        lowerCase = dirname.toLowerCase();
        string = dirname;
        f = new File(lowerCase);
        // If neither form is an existing directory that File.list can read, ret stays 0 and a
        // count of 0 is stored.
        if (f.exists() && f.isDirectory() && (lines = f.list()) != null) {
            ret = 1;
        } else if ((f = new File(string)).exists() && f.isDirectory() && (lines = f.list()) != null) {
            ret = 1;
        }

        if (ret == 1) {
            for (int i = 0; i < lines.length; i++) {
                // Entries starting with '.' are skipped. The rest fill slots from 0 in the order
                // File.list gives, which is not guaranteed. Slots past the count keep their old
                // values, so only the count tells how many are current.
                if (lines[i].charAt(0) == '.') {
                    continue;
                }
                if ((var = vt.getVariable(numfiles)) == null) {
                    var = vt.createVariableAt(numfiles);
                }
                var.format.setText(lines[i], (short) 4);
                numfiles++;
            }
        }
        // The count is stored even when the listing failed, in a ^ variable or in the $ slot.
        if (ap.targetVar.charAt(0) == '^') {
            if ((var = context.resolveValue(ap.targetVar, true, null)) != null) {
                var.setLong(numfiles);
            }
        } else if (ap.targetVar.charAt(0) == '$') {
            context.variables[ap.resultIndex] = numfiles;
        }
        return ret;
    }

    /**
     * Handles fline=getFileAttributes(FilePath): fills slots 0 to 5 with the name, a directory
     * flag, the modification time, the length, the full path and the directory part. It returns 1
     * only when the file exists.
     */
    static int getFileAttributes2(CtrlWindow context, Command ap) {
        String str = "";
        File f;
        VariableTable vt;
        int numattrs = 0;
        int ret = 0;
        Variable var;
        StringBuffer sb = new StringBuffer("");
        if (ap.params == null || ap.targetVar == null
                || !context.quoteInto(ap.params, sb)
                || (vt = context.getVarTable(ap.targetVar, true)) == null) {
            return ap.reportError(context,
                    "syntax should be: fline=getFileAttributes(FilePath)");
        }
        str = sb.toString();

        String lowerCase = "";
        String string = "";
        String dirname;

        // The path is built as in getDirContents2, without the drive-letter step.
        if (str.charAt(0) == '@') {
            if (MainMvConf.embedded) {
                dirname = str.substring(1);
            } else {
                dirname = MainMvConf.dataDir + File.separator + str.substring(1);
            }
        } else {
            dirname = str;
        }

        dirname = dirname.replace('/', File.separatorChar);
        dirname = dirname.replace('\\', File.separatorChar);
        if (MainMvConf.platform != OsType.Windows && dirname.charAt(0) != '/') {
            dirname = "/" + dirname;
        }
        // the lower-case path is tried first, then the path as given
        lowerCase = dirname.toLowerCase();
        string = dirname;
        f = new File(lowerCase);
        // When the lower-case form does not exist, the path as given is used, and lowerCase is set
        // to it so that slots 4 and 5 show the path actually tried.
        if (f.exists()) {
            ret = 1;
        } else {
            lowerCase = string;
            if ((f = new File(string)).exists()) {
                ret = 1;
            }
        }

        // The slots are filled even for a missing file; in that case File reports lastModified and
        // length as 0.
        if ((var = vt.getVariable(numattrs)) == null) {
            var = vt.createVariableAt(numattrs);
        }
        var.format.setText(f.getName(), (short) 4);
        numattrs++;

        if ((var = vt.getVariable(numattrs)) == null) {
            var = vt.createVariableAt(numattrs);
        }
        // Slot 1 is 0 for a directory and 1 for anything else, including a missing path.
        if (f.isDirectory()) {
            var.setLong(0L);
        } else {
            var.setLong(1L);
        }
        numattrs++;

        if ((var = vt.getVariable(numattrs)) == null) {
            var = vt.createVariableAt(numattrs);
        }
        // Slot 2 holds the modification time in whole seconds.
        var.setLong(f.lastModified() / 1000);
        numattrs++;

        var = vt.getVariable(numattrs);
        if (var == null) {
            var = vt.createVariableAt(numattrs);
        }
        var.setLong(f.length());
        numattrs++;

        var = vt.getVariable(numattrs);
        if (var == null) {
            var = vt.createVariableAt(numattrs);
        }
        var.format.setText(lowerCase, (short) 4);
        numattrs++;

        var = vt.getVariable(numattrs);
        if (var == null) {
            var = vt.createVariableAt(numattrs);
        }
        // Slot 5 holds the path up to and including the last separator, so "/a/b/c.txt" gives
        // "/a/b/". A path without a separator is stored whole.
        int labeloffs = lowerCase.lastIndexOf(File.separatorChar);
        if (labeloffs != -1) {
            var.format.setString(lowerCase.substring(0, labeloffs + 1));
        } else {
            var.format.setText(lowerCase, (short) 4);
        }
        numattrs++;
        return ret;
    }

    /**
     * Handles copyDir(SourceDir DestDir [OVERWRITE [excludepatterns]]) by handing both paths, the
     * patterns and the overwrite flag to a ServiceCheckTask. The patterns are read from the fourth
     * field whatever word stands third.
     */
    static int copyDir2(CtrlWindow context, Command ap) {
        StringBuffer sbfrom = new StringBuffer("");
        StringBuffer sbto = new StringBuffer("");
        StringBuffer sbpat = new StringBuffer("");
        int num = 0;
        String pats = null;
        String[] fields;
        int np;
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 4)) == null
                || (np = fields.length) < 2
                || !context.quoteInto(fields[0], sbfrom)
                || !context.quoteInto(fields[1], sbto)) {
            return ap.reportError(context, "should be: copyDir(SourceDir DestDir [OVERWRITE])");
        }

        String src = sbfrom.toString();
        String dest = sbto.toString();

        if (np > 2) {
            if (fields[2].equalsIgnoreCase("OVERWRITE")) {
                num = 1;
            }
        }

        if (np > 3) {
            if (!context.quoteInto(fields[3], sbpat)) {
                return ap.reportError(context, "copyDir: error in excludepatterns");
            }
            // An empty pattern text counts as none and stays null.
            if (sbpat.length() > 0) {
                pats = sbpat.toString();
            }
        }
        // '@' paths are resolved first, and then one trailing separator is cut, so "dir/" on a '/'
        // platform becomes "dir".
        if (src.charAt(0) == '@') {
            src = FileUtil.resolvePath(src);
        }
        if (dest.charAt(0) == '@') {
            dest = FileUtil.resolvePath(dest);
        }
        if (src.charAt(src.length() - 1) == File.separatorChar) {
            src = src.substring(0, src.length() - 1);
        }
        if (dest.charAt(dest.length() - 1) == File.separatorChar) {
            dest = dest.substring(0, dest.length() - 1);
        }
        ScriptState ss;
        // ScriptState argument order is source, destination, patterns, the overwrite flag, 0, and
        // no table.
        ss = new ScriptState(ap, context, src, dest, pats, num, 0L, null);
        new ServiceCheckTask(ss);
        return -1;
    }

    static int replaceWord2(CtrlWindow context, Command ap) {
        StringBuffer sbfrom = new StringBuffer("");
        StringBuffer sbto = new StringBuffer("");
        Variable var;
        boolean ignore = false;
        String[] fields;
        int np;
        String s;
        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 4)) == null
                || (np = fields.length) < 3 || (var = context.resolveValue(fields[0], false, null)) == null
                || var.format.getType() != 4
                || !context.quoteInto(fields[1], sbfrom)
                || !context.quoteInto(fields[2], sbto)) {
            return ap.reportError(context, "should be: replaceWord(stringvar wordtolook  wordtoreplacewith  [Ignore])");
        }

        s = var.format.stringValue();

        String src = sbfrom.toString();
        String dest = sbto.toString();

        if (np > 3) {
            if (fields[3].charAt(0) == 'I' || fields[3].charAt(0) == 'i') {
                ignore = true;
            }
        }

        String result = AddressUtils.replaceOccurrences(s, src, dest, ignore);
        // The result is written back before the null test, so the variable takes it either way; a
        // null result returns 0.
        var.format.setString(result);
        if (result != null) {
            return 1;
        }
        return 0;
    }

    /**
     * Handles copyVarArray(dst[,dstoffset] source [offset [count]]): moves a range of one variable
     * table into another, or fills a range of the destination with a constant. The source is
     * either a ^ table with an optional ,srcoffset, a quoted text, or a number.
     */
    static int copyVarArray(CtrlWindow context, Command ap) {
        StringBuffer sbbuf = new StringBuffer("");
        String fromstr = null;
        VariableTable srctp = null;
        VariableTable dsttp;
        String[] fields;
        String[] src;
        String[] dst;
        int i;
        int count;
        int offset = 0;
        int frominxarr = 0;
        int toinxarr = 0;
        long decimal = 0;
        long[] result = new long[1];
        Variable from, to;

        if (ap.params == null || (fields = AddressUtils.splitFields(' ', ap.params, 4)) == null
                || fields.length < 2) {
            return ap.reportError(context, "copyVarArray error");
        }

        // dst[1], when given, is the destination offset.
        dst = AddressUtils.splitFields(',', fields[0], 2);
        if ((dsttp = context.getVarTable(dst[0], true)) == null) {
            return ap.reportError(context, "copyVarArray error in dst var");
        }

        if (dst.length >= 2) {
            if (!context.parseNumber(dst[1], result)) {
                return ap.reportError(context, "copyVarArray error in dstoffset");
            }
            toinxarr = (int) result[0];
        }

        // A quoted source must be non-empty. It sets fromstr, which then takes precedence over the
        // number parsed below from the same field.
        if (fields[1].charAt(0) == '"'
                && (!context.quoteInto(fields[1], sbbuf) || (fromstr = sbbuf.toString()).equals(""))) {
            return ap.reportError(context, "error in copyVarArray CONSTANT");
        }
        // Anything not starting with '^' is read by parseNumberDefault as the numeric constant.
        if (fields[1].charAt(0) != '^') {
            decimal = AddressUtils.parseNumberDefault(fields[1]);
        } else {
            src = AddressUtils.splitFields(',', fields[1], 2);
            if ((srctp = context.getVarTable(src[0], false)) == null) {
                return ap.reportError(context, "error in copyVarArray sourcevararray");
            }
            if (src.length >= 2) {
                if (!context.parseNumber(src[1], result)) {
                    return ap.reportError(context, "copyVarArray error in srcoffset");
                }
                frominxarr = (int) result[0];
            }
        }

        if (fields.length >= 3) {
            if (!context.parseNumber(fields[2], result)) {
                return ap.reportError(context, "copyVarArray error in offset");
            }
            offset = (int) result[0];
        }

        if (fields.length >= 4) {
            if (!context.parseNumber(fields[3], result)) {
                return ap.reportError(context, "copyVarArray error in number_of_elem");
            }
            count = (int) result[0];
        } else {
            // Without an element count a '^' source is copied up to its end, and a constant fills
            // the target table up to its end.
            count = (srctp != null) ? srctp.size() : dsttp.size() - toinxarr - offset;
        }

        // Both sides advance together from their own offset plus the common offset. For example,
        // srcoffset 2, dstoffset 0, offset 1 and count 3 send source slots 3, 4 and 5 to
        // destination slots 1, 2 and 3.
        for (i = 0; i < count; i++) {
            int fromIndex = i + frominxarr + offset;
            int toIndex = i + toinxarr + offset;
            if (srctp != null) {
                // Reaching the source's end finishes with success, so a count that is too large
                // moves only what exists.
                if (fromIndex >= srctp.size()) {
                    return 1;
                }
                // Empty source slots are skipped and leave the destination slot as it was.
                if ((from = srctp.getVariable(fromIndex)) != null) {
                    dsttp.setVariable(from, toIndex);
                }
            } else {
                // For a constant, every slot in range is created if missing and set to the text,
                // or to the number when no text was given.
                if ((to = dsttp.getVariable(toIndex)) == null) {
                    to = dsttp.createVariableAt(toIndex);
                }
                if (fromstr != null) {
                    to.format.setText(fromstr, (short) 4);
                } else {
                    to.setLong(decimal);
                }
            }
        }
        return 1;
    }
}
