package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.util.Operand;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.ServiceRouter;
import com.text.scan.Formatter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Vector;

public class ScriptCommands3 {
    public CardSpec config = null;
    Describer bitmapCache = null;
    KernelTable config2 = null;

    static int checkCommunication(Context ctx, boolean showLicense) {
        DeviceRecord rec = ctx.context;
        if (rec == null) {
            AlarmManager.raiseSimpleAlarm(null, 0, "no device for this window", 1, 1);
            ctx.view.close();
            return 0;
        }

        Session2 session = rec.session;
        if (session.activeIndex != -1)
            session.activeIndex = ctx.description.getInterfaceIndex();

        if ((MainMvConf.simFlags & 2) == 0 &&
                session.findInterface(0, session.activeIndex, true) == 0) {
            if(ctx != rec.window || ctx.flags != 0)
                ctx.onClose(true);

            if(ctx != MainMvConf.auxWindow) {
                if (ctx.flags < 0)
                    return 0;

                if ((ctx.description != null && ctx.description.getRowCount() == 0)
                        || ctx.flags == 0)
                    ;
                else
                    return 0;

                if (ctx == MainMvConf.context.currentDevice.window
                        && MainMvConf.context.currentDevice.model.name.substring(0, 3)
                        .equals("DIP"))
                    return 0;

                boolean noise = ctx.description.getRowCount() == 0 || ctx.frame != null;
                if (ctx.linked != null && ctx.parent != null
                        && ctx.parent.linked != null)
                    MainMvConf.context.focusWindow = ctx.parent;

                if (showLicense)
                    ctx.view.close();

                if (session.sessionName != null && noise)
                    MainMvConf.context.mainWindow.view.showMessage("communication error\nno SNMP communication with "
                            + session.sessionName);
                return 0;
            }
            return 0;
        }
        return 1;
    }

    static int checkWindowMatch(Context ctx, Command descr) {
        Alarm ao = null;
        boolean gui = false;
        char[] colors;
        KernelTable tab;
        DeviceRecord rec = ctx.context;
        if (rec.primaryWindow == ctx || rec.window == ctx) {
            colors = rec.markers;
            tab = rec.model.ledTable;
            if (tab == null)
                return 0;
        } else {
            ao = ctx.owner;
            if (ao == null)
                return 0;
            colors = ao.buffer;
            if (colors == null)
                return 0;
            tab = ao.descriptor.config2;
            if (tab == null)
                return 0;
            gui = true;
        }

        StringBuffer err = new StringBuffer("");
        int result = tab.evaluateEntries(ctx, descr.params, colors, err);
        if (result == 0)
            return 1;

        Context win = rec.window;
        if (win == null)
            return 0;
        if (gui) {
            win.view.refreshSlot(ao.last);
            ChildSession xs = ao.execution;
            if (xs != null)
                xs.view.refreshSlot(xs.index2);
        } else {
            win.view.refreshSlot(rec.model.device.slotIndex);
        }

        return 1;
    }

    static int setBitmap(Context ctx, Command descr) {
        char[] colors = null;
        KernelTable tab = null;
        boolean isCard = false;
        boolean isLed = false;
        int ind2 = 0;
        long[] num = new long[1];
        StringBuffer err = new StringBuffer("");

        if (ctx.frame == MainMvConf.context.mainWindow.frame)
            return 1;

        if (descr.params != null && descr.params.charAt(0) == '/') {
            String[] ps = AddressUtils.splitFields(' ', descr.params, 5);

            int count = ps.length;
            if (count < 2)
                return descr.reportError(ctx, "not enough setBitmap parameters");

            int mode = -1;

            String[] xt = AddressUtils.splitFields(',', ps[0], 2);
            if (xt.length >= 2) {
                if (xt[1].equalsIgnoreCase("BUTTON_CELL"))
                    mode = 0;
            }
            if (!ctx.parseNumber(xt[0].substring(1), num))
                return -1;
            int slotId = (int) num[0];

            if (count > 3 && ps[3].charAt(0) == 'F') {
                if (count > 4) {
                    if (!ctx.parseNumber(ps[4], num))
                        return descr.reportError(ctx, "setBitmap,ledNo is bad");
                    ind2 = (int) num[0];
                    isLed = true;
                }
            } else {
                isCard = true;
            }
            String imageName = ps[1];
            if (imageName.charAt(0) == '^') {
                Variable idx2 = ctx.resolveValue(imageName, false, null);
                if (idx2 == null)
                    return -1;
                imageName = idx2.data.getText().toString();
            }

            if (count > 2) {
                String name2 = ps[2];
                if (name2.charAt(0) == '^') {
                    Variable idx2 = ctx.resolveValue(name2, false, null);
                    if (idx2 == null)
                        return -1;
                    name2 = idx2.data.getText().toString();
                }

                tab = ctx.view.getSlotLeds(slotId);
                if (tab == null
                        || (!name2.equalsIgnoreCase(tab.sourceName)
                        && !name2
                        .equalsIgnoreCase(AddressUtils.baseName(tab.sourceName)))) {
                    tab = null;
                    if (ctx.context != null)
                        tab = ctx.context.model.loadLeds(name2, true);
                    else if (MainMvConf.context.defaultModel != null)
                        tab = MainMvConf.context.defaultModel.loadLeds(name2, true);

                    if (tab == null)
                        return descr.reportError(ctx, "leds file : " + name2
                                + ".led not found");
                }
                if (isLed) {
                    colors = ctx.view.getSlotColors(slotId);
                    if (colors == null)
                        return 0;
                    LedDefinition cmp = tab.getEntry(ind2);
                    if (cmp == null)
                        return 0;
                    int color = cmp.computeValue(ctx.dataSource, err, ctx);
                    if (colors[ind2] == color)
                        return 0;
                    colors[ind2] = (char) color;
                    cmp.repaintLed(ctx, slotId);
                    return 1;
                } else {
                    colors = ctx.view.getSlotColors(slotId);
                    if (colors == null) {
                        LedDefinition cmp = tab.getEntry(tab.size() - 1);
                        if (cmp != null && cmp.type == 10) {
                            int val = cmp.values[0] * cmp.values[1];
                            tab.setSize(tab.size() + val);
                        }
                        isCard = true;
                        colors = new char[tab.size() + 1];

                        for (int j = 0; j < tab.size() + 1; j++) {
                            colors[j] = (char) 0xffff;
                        }
                        colors[tab.size() - 1] = 1;
                    }
                    int result = tab.evaluateEntries(ctx, null, colors, err);
                    if (result != 0) {
                        if (!isCard) {
                            ctx.view.refreshSlot(slotId);
                            return 1;
                        }
                    } else {
                        if (!isCard)
                            return 0;
                    }
                }
            }

            ctx.view.setSlotBitmap(slotId, imageName, tab, colors, imageName, mode);
            return 1;
        }
        return descr.reportError(ctx, "setBitmap: syntax error");
    }

    static int setGlobalVariable(Context ctx, Command descr) {
        boolean noSuccess = false;
        long[] num = new long[1];
        StringBuffer err = new StringBuffer("");

        if (descr.params == null || descr.targetVar == null)
            return descr.reportError(ctx, "invalid method");

        char argType = descr.resultIndex;
        switch (descr.targetVar.charAt(0)) {
            case '@':
                int res = descr.ops.executeCall(ctx);
                if (res == -1)
                    res = 0;
                return res;
            case '&':
                if (!ctx.parseNumber(descr.params, num))
                    return 0;
                int val = (int) num[0];
                noSuccess = !setGlobalNumber(ctx, argType, val);
                break;
            case '$':
                if (!ctx.parseNumber(descr.params, num))
                    return 0;
                ctx.variables[descr.resultIndex] = num[0];
                if ((MainMvConf.simFlags & 8) != 0)
                    SnmpUtil.writeLog(ctx.formatVarName(descr.resultIndex, '$')
                            + '=' + num[0] + ' ');
                break;
            case '%':
                if (!ctx.quoteInto(descr.params, err))
                    return 0;
                String text = err.toString();
                switch (argType) {
                    case '\u0002':
                        if (ctx.context != null && ctx.context.session != null) {
                            String oldName = ctx.context.name;
                            ctx.context.session.sessionName = text;
                            ctx.context.name = ctx.context.session.sessionName;
                            if (!MainMvConf.standalone) {
                                int typeId = MainMvConf.context.currentDevice.model.device.linkId;
                                MainMvConf.nameRegistry.rename(typeId, oldName, typeId, text, ctx.context);
                            }
                            ctx.context.session.applyName(ctx.context.session.sessionName, true);
                            ctx.context.status = 0;
                            ServiceRouter.notifyRenamed(ctx.context);
                        }
                        break;
                    case '\u001a':
                        if (ctx.linked != null)
                            ctx.linked.title = text;
                        else
                            MainMvConf.globalTitle = text;
                        break;
                    case '\u001c':
                        ctx.caption = text;
                        break;
                    case '!':
                        if (ctx.context != null)
                            ctx.context.deviceEntry = MainMvConf.context.registry.findDevice(-1, text);
                        break;
                    default:
                        MainMvConf.context.scriptLog.report(ctx,
                                "undefined global string for set :" + (int) argType);
                        noSuccess = true;
                        break;
                }
                break;
            case '^':
                int dmem = 0;
                if (descr.params.charAt(0) == '@')
                    dmem = descr.ops.assignCallResult(ctx);
                else
                    dmem = assignVariable(ctx, descr, descr.targetVar,
                            descr.params);
                if (dmem == -1)
                    dmem = 0;
                if (ctx == MainMvConf.auxWindow)
                    return -2;
                return dmem;

            default:
                return descr.reportError(ctx, "invalid left parameter");
        }


        return noSuccess ? 0 : 1;

    }

    static int getIndex2(Context ctx, Command descr) {
        Variable vr = null;
        int vals[] = null;
        long[] num = new long[1];

        if (descr.params == null)
            return descr.reportError(ctx,
                    "should be : reg=getIndex(index# var");

        String[] ps = AddressUtils.splitFields(' ', descr.params, 2);

        int count = ps.length;
        if (!ctx.parseNumber(ps[0], num))
            return -1;

        int ind2 = (int) num[0], value;
        if (count == 1) {
            if (ctx.description.getIndexDepth() > 0)
                return descr.reportError(ctx,
                        "should be : reg=getIndex(index# var");
            if (ind2 > 0)
                return descr.reportError(ctx, "only getIndex(0) is allowed");
            value = ctx.baseIndex;
        } else {
            vr = ctx.resolveValue(ps[1], false, null);
            if (vr == null)
                return -1;

            vals = vr.values;
            value = vals[ind2];
        }

        ctx.variables[descr.resultIndex] = value;
        return 1;
    }

    static int assignVariable(Context ctx, Command descr, String arg1,
                              String arg2) {
        boolean subChar = false;
        int vr2 = 0, jd = 0;
        Variable vr = null;
        int[] k = new int[1];
        long[] num = new long[1];

        int v1 = (int) AddressUtils.parseNumberAt(arg1, k, 1);
        int pos = k[0];

        int subIndex = -1;
        String s1 = arg1;
        if (pos != -1 && pos < s1.length()) {
            if (s1.charAt(pos) == '.') {
                vr2 = s1.indexOf('.', pos + 1);
                if (vr2 != -1) {
                    if (!ctx.parseNumber(s1.substring(vr2 + 1), num))
                        return descr.reportError(ctx, "wrong left side (cvar)"
                                + s1);
                    subIndex = (int) num[0];
                    subChar = s1.indexOf(".L4", vr2 + 2) != -1;
                    s1 = s1.substring(pos + 1, vr2);
                } else
                    s1 = s1.substring(pos + 1);
                if (!ctx.parseNumber(s1, num))
                    return descr.reportError(ctx,
                            "wrong '=' left side (jvar) " + s1);
                jd = (int) num[0];
            }
        }

        vr = ctx.resolveValue(v1, jd, true);
        if (vr == null)
            return descr.reportError(ctx, "wrong '=' left side var" + s1);

        Operand rg = new Operand(0);
        Operand[] rb = new Operand[1];
        s1 = arg2;
        rb[0] = rg;
        if (!ctx.parseNumber(s1, num, rb))
            descr.reportError(ctx, "wrong '=' right side " + s1);
        if (subIndex != -1) {
            if (subChar) {
                vr.data.getLongs()[subIndex] = num[0];
            } else
                vr.data.setChar(subIndex, (char) (int) num[0]);
        } else {
            vr.fromRecord(rb[0]);
        }

        if ((MainMvConf.simFlags & 8) != 0) {
            StringBuffer sb = new StringBuffer("");
            vr.data.format(sb, vr.data.getType(), 0, 0);

            s1 = ctx.formatVarName(v1, '^') + '.' + jd;
            String val = "";
            if (subIndex != -1)
                val = "." + subIndex + '=' + (int) vr.data.getChar(subIndex);
            else {
                val = '=' + sb.toString() + ", ";
            }

            s1 = s1 + val;
            SnmpUtil.writeLog(s1);
        }

        return 1;
    }

    static int evaluateOperand(Context ctx, TypedValue pv, String expr) {
        Vector rv = new Vector();
        long[] num = new long[1];

        Operand r = new Operand(0);
        Operand[] rd = new Operand[1];
        int[] pos = new int[1];
        boolean success = true;
        StringBuffer msg = new StringBuffer("");
        StringBuffer s1 = new StringBuffer("");

        char ch = expr.charAt(0);
        boolean anyExp = ch == '$' || ch == '&' || ch == '%' || ch == '(';
        if (!anyExp) {
            String rest = null;
            // set when the operand has to go through the full expression parser
            boolean flag = false;
            r.type = 4;
            if (ch == '^') {
                Variable vz = ctx.resolveValue(expr, false, pos);
                if (vz == null)
                    return -1;

                if (pos[0] != -1 && pos[0] < expr.length())
                    rest = expr.substring(pos[0]);

                if (rest != null && !rest.equals("") && rest.charAt(0) == '.')
                    flag = true;
                else
                    flag = vz.data.isArray();

                if (!flag) {
                    if (vz.data.isString()) {
                        r.type = vz.data.getType();
                        r.text = vz.data.getText().toString();

                        if ((MainMvConf.simFlags & 8) != 0) {
                            StringBuffer sb = new StringBuffer("");

                            vz.data.format(sb, vz.data.getType(), 0, 0);
                            String var = ctx.formatVarName(
                                    ctx.lastDescIndex, '^')
                                    + '.'
                                    + ctx.lastPartIndex
                                    + '='
                                    + sb
                                    + ", ";

                            sb.setLength(0);
                            SnmpUtil.writeLog(var);
                        }
                    } else if (vz.data.isDouble()) {
                        r.type = vz.data.getType();
                        r.doubleValue = vz.data.getDouble();
                    }
                }
            } else if (ch == '@') {
                int where = AddressUtils.indexOfAnyChar(expr, "\"/-*");
                if (where != -1) {
                    char fp = expr.substring(where).charAt(0);
                    flag = fp != '"';
                }
                if (!flag) {
                    int ri = ctx.evaluator.resolveTableIndex(
                            expr.substring(1), rd);
                    r = rd[0];
                    if (ri == -1)
                        return -1;
                    if (ri == 1) {
                        pv.fromWire(r);
                        return 1;
                    }
                }
            } else if (ch == '"') {
                if (!ctx.quoteInto(expr, s1))
                    return -1;
                pv.setString(s1.toString());
                return 1;
            } else {
                int ls = AddressUtils.indexOfAnyChar(expr, ".:,");
                if (ls != -1) {
                    rest = expr.substring(ls);
                    ch = rest.charAt(0);
                    switch (ch) {
                        case ',':
                            if (expandRanges(ctx, s1, expr) <= 0)
                                msg.append("syntax error : " + expr);
                            r.type = 5;
                            break;
                        case '.':
                            if (AddressUtils.parseAddress(s1, expr) == 0) {
                                if (rest.indexOf('.', 1) != -1) {
                                    if (AddressUtils.indexOfAnyCharFrom(rest,
                                            "+-*/<>^()", 1) != -1) {
                                        flag = true;
                                        break;
                                    }
                                    msg.append("bad IP addr: " + expr);
                                } else {
                                    rv.setSize(0);
                                    try {
                                        if (false) {
                                            throw (IOException) null;
                                        }
                                        Formatter.scan(expr, "%lf", rv);
                                    } catch (IOException e) {
                                    }
                                    if (rv.size() != 0) {
                                        pv.setDouble(((BigDecimal) rv
                                                .elementAt(0)).doubleValue());
                                        r.type = 73;
                                        r.doubleValue = pv.getDouble();
                                        break;
                                    }
                                    msg.setLength(0);
                                    msg.append("bad float/double: "
                                            + expr);
                                }
                            }

                            r.type = 64;
                            r.text = s1.toString();
                            break;
                        case ':':
                            if (!AddressUtils.parseMacInto(s1, expr)) {
                                if (rest.indexOf(':', 1) != -1) {
                                    if (AddressUtils.indexOfAnyCharFrom(rest,
                                            "+-*/<>^()", 1) != -1) {
                                        flag = true;
                                        break;
                                    }
                                    msg.append("bad MAC address: " + expr);
                                } else {
                                    rv.setSize(0);
                                    try {
                                        if (false) {
                                            throw (IOException) null;
                                        }
                                        Formatter.scan(rest.substring(1), "%ld", rv);
                                    } catch (IOException e) {
                                    }
                                    if (rv.size() != 0) {
                                        pv.setLong(((BigInteger) rv.elementAt(0))
                                                .longValue());
                                        r.type = 2;
                                        break;
                                    }
                                    msg.append("bad 64-bit constant: "
                                            + expr);
                                }
                            }
                            r.type = 7;
                            r.text = s1.toString();
                            break;
                    }
                } else {
                    flag = true;
                }
            }
            if (!flag) {
                if (!msg.toString().equals("")) {
                    ctx.view.showMessage(msg.toString());
                    return -1;
                }
                pv.fromWire(r);
                return 1;
            }
        }

        r.type = 2;
        success = ctx.parseNumber(expr, num, rd);
        long d = num[0];
        r = rd[0];

        if (success) {
            char firstChar = expr.charAt(0);
            if (firstChar == '%') {
                pv.setString(r.text);
                return 1;
            }
            switch (r.type) {
                case 2:
                case 67:
                case 65:
                case 74:
                case 70:
                case 75:
                    pv.setLong(d, (short) r.type);
                    break;
                case 72:
                case 73:
                    pv.setDouble(r.doubleValue);
                    break;
                default:
                    if (ExpressionEvaluator.isStringType(r.type))
                        pv.setString(r.text, (short) r.type);
                    else
                        pv.setLong(d, (short) r.type);
            }
            return 1;
        }
        return -1;
    }

    static int setCardBitmap(Context ctx, Command cmd) {
        String path = cmd.params;
        String imageName;
        long[] x = new long[1];

        if (cmd.params == null)
            return cmd.reportError(ctx, "should be setCardBmp(control_id)");
        if (path.charAt(0) == '/')
            path = path.substring(1);
        if (!ctx.parseNumber(path, x))
            return -1;
        int pcs = (int) x[0];

        if (!(ctx instanceof ChildSession))
            return 0;

        Alarm owner = ((ChildSession) ctx).owner;
        imageName = owner.descriptor.config.nameTwo;
        if (imageName == null)
            return 0;

        ChildSession xs = owner.execution;
        if (xs == null)
            return 0;

        xs.index2 = pcs;
        xs.view.setSlotBitmap(pcs, imageName, owner.descriptor.config2, owner.buffer,
                owner.descriptor.config.baseName, -1);
        return 1;
    }

    static int getDeviceType(Context ctx, Command descr) {
        long[] num = new long[1];
        long value;
        Device dev;

        if (descr.params != null) {
            String[] ps = AddressUtils.splitFields(' ', descr.params, 2);

            if (!ctx.parseNumber(ps[0], num))
                return descr.reportError(ctx, "error in getDeviceType par 1");

            int ind = (int) num[0];
            if (ps.length <= 1) {
                dev = MainMvConf.context.registry.getDevice(ind);
                if (dev == null)
                    return 0;
            } else {
                if (!ctx.parseNumber(ps[1], num))
                    return descr.reportError(ctx,
                            "error in getDeviceType par 2");

                int ind2 = (int) num[0];
                if (ind >= Device.registry.size())
                    return 0;
                DeviceType dt = (DeviceType) Device.registry.elementAt(ind);
                if (ind2 >= dt.devices.size())
                    return 0;
                dev = (Device) dt.devices.elementAt(ind2);
            }
            value = dev.linkId;
        } else {
            if (ctx.context != null)
                value = ctx.context.model.device.linkId;
            else
                value = 0;
        }
        ctx.variables[descr.resultIndex] = value;

        return 1;
    }

}
