package com.telvavex.mv.kernel;

import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;

import org.apache.log4j.Logger;

/**
 * One '@' item line of a descriptor (.dso) or alarm (.alo) file: it ties a dialog control to a value and,
 * optionally, to a MIB object. The line reads
 * <pre>
 *   &#64;number type control[-last] name [key=value ...]
 * </pre>
 * number is the item's own index; type is at least two characters: [0] the item class ('e' edit, 's' scroll,
 * 'k' kept out of saves, 'i' index, where [2] is the index position), [1] the control kind ('t' text, 'n'
 * number, 'c' check box, 'r' radio buttons control..last, 'd' drop list, 'j' combo, 'm' display through the
 * format list); a type "??t" carries a fixed text after its third character. control is the dialog control id
 * (0 = none). Keys: fmt= menu list (as AddressUtils.formatSelection reads it), off= first menu number,
 * min=, max= numeric limits, hint= scroll spec, obj=table.object MIB object, idx= index expression,
 * mib= object text (in alarm files a range list), trap= trap number, acc= access level, bind= binding id.
 * A malformed line is logged and clears MainMvConf.spareP (descriptors) and MainMvConf.parseOk (alarm files).
 */
public class MibItem {
    private static final Logger log = Logger.getLogger(MibItem.class);

    public int itemNumber;
    public NumRange[] items;
    public int itemId;
    public int rangeEnd;
    public String type;
    public String name;
    public String hint;
    public String format;
    public int offset;
    public long minimum;
    public long maximum;
    public String mibObject;
    public int tableIndex;
    public int objectId;
    public String indexExpr;
    public int mibIndex;
    public int accessLevel;
    public int bindingId;
    public final String fileName;
    public final String kind;
    public final int depth;

    public MibItem(String text, String descName, String kind, int depth, Describer owner) {
        this.fileName = descName;
        this.kind = kind;
        this.depth = depth;
        String[] f = AddressUtils.splitFields(' ', text.trim().substring(1), 5);
        try {
            itemNumber = Integer.parseInt(f[0]);
            type = f[1];
            int dash = f[2].indexOf('-');
            if (dash > 0) {
                itemId = Integer.parseInt(f[2].substring(0, dash));
                rangeEnd = Integer.parseInt(f[2].substring(dash + 1));
            } else
                itemId = Integer.parseInt(f[2]);
            bindingId = itemId;
            name = f[3];
            if (f.length > 4)
                parseKeys(f[4]);
            if (type.length() < 2 || itemNumber < 0)
                throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            log.warn("invalid item line in " + descName + "." + kind + ": " + text);
            MainMvConf.spareP = false;
            MainMvConf.parseOk = false;
            if (type == null || type.length() < 2)
                type = "ee";
        }
    }

    private void parseKeys(String rest) {
        // fmt= may hold blanks, so it takes the rest of the line
        int p = rest.indexOf("fmt=");
        if (p != -1) {
            format = rest.substring(p + 4);
            rest = rest.substring(0, p);
        }
        String[] keys = AddressUtils.splitFields(' ', rest.trim(), 20);
        for (int i = 0; i < keys.length; i++) {
            String k = keys[i];
            int eq = k.indexOf('=');
            if (eq <= 0)
                continue;
            String v = k.substring(eq + 1);
            k = k.substring(0, eq);
            if (k.equals("off"))
                offset = Integer.parseInt(v);
            else if (k.equals("min"))
                minimum = Long.parseLong(v);
            else if (k.equals("max"))
                maximum = Long.parseLong(v);
            else if (k.equals("hint"))
                hint = v;
            else if (k.equals("idx"))
                indexExpr = v;
            else if (k.equals("mib"))
                mibObject = v;
            else if (k.equals("trap"))
                mibIndex = Integer.parseInt(v);
            else if (k.equals("acc"))
                accessLevel = Integer.parseInt(v);
            else if (k.equals("bind"))
                bindingId = Integer.parseInt(v);
            else if (k.equals("obj")) {
                int dot = v.indexOf('.');
                tableIndex = Integer.parseInt(v.substring(0, dot));
                objectId = Integer.parseInt(v.substring(dot + 1));
            }
        }
    }

    public final String getName() {
        return name != null ? name : "@" + itemNumber;
    }

    private char control() {
        return type.charAt(1);
    }

    /** The display text of value for this item, or null when the menu list has no entry for it. */
    private String toText(TypedValue value) {
        char c = control();
        StringBuffer sb = new StringBuffer();
        if (format != null && (c == 'm' || c == 'j' || c == 'd')) {
            if (!AddressUtils.formatSelection((int) value.getLong(), format, sb, offset))
                return null;
            return sb.toString();
        }
        if (type.length() > 3 && type.charAt(2) == 't')
            return type.substring(3);
        if (value.isString() || value.isBytes() || value.isCharArray())
            return value.getText();
        if (value.isDouble())
            return String.valueOf(value.getDouble());
        return String.valueOf(value.getLong());
    }

    /**
     * Shows value in the item's control (when ctx and a control id are given) and appends its text to out.
     * Returns 0 when the value has no display form.
     */
    public final int formatValue(CtrlWindow ctx, TypedValue value, StringBuffer out) {
        String text = toText(value);
        if (text == null)
            return 0;
        if (out != null)
            out.append(text);
        if (ctx == null || ctx.view == null || itemId == 0)
            return 1;
        int v = (int) value.getLong();
        switch (control()) {
            case 'c':
                ctx.view.setChecked(itemId, v != 0 ? 1 : 0);
                break;
            case 'r':
                ctx.view.setRadioButtons(itemId, rangeEnd, itemId + v - offset);
                break;
            case 'd':
                ctx.view.setInt(itemId, v - offset);
                break;
            case 'j':
                ctx.view.selectComboItem(itemId, text);
                break;
            default:
                ctx.view.setText(itemId, text);
                break;
        }
        return 1;
    }

    /** Appends the display text of value to buf. */
    public final void appendValue(CtrlWindow ctx, TypedValue value, StringBuffer buf) {
        String text = toText(value);
        buf.append(text != null ? text : "err=" + value.getLong());
    }

    /** Shows value like formatValue, after checking it against min/max when check is set and limits exist. */
    public final int writeValueChecked(CtrlWindow ctx, TypedValue value, boolean check) {
        if (check && (minimum != 0 || maximum != 0) && !value.isString()) {
            long v = value.getLong();
            if (v < minimum || v > maximum) {
                if (ctx != null && ctx.view != null)
                    ctx.view.showMessage("item " + getName() + ": " + v + " is out of range " + minimum + ".." + maximum);
                return 0;
            }
        }
        return formatValue(ctx, value, null);
    }

    /**
     * Reads the item's value into value: from text when given, else from its control. out, when given, gets
     * the text read. Returns 0 when the text does not fit the item (not a number, not in the menu list,
     * outside min/max when check is set).
     */
    public final int parseValue(CtrlWindow ctx, TypedValue value, boolean check, String text, StringBuffer out) {
        char c = control();
        if (text == null && ctx != null && ctx.view != null && itemId != 0) {
            StringBuffer sb = new StringBuffer();
            switch (c) {
                case 'c':
                    value.setLong(ctx.view.isChecked(itemId) ? 1 : 0);
                    return appendRead(value, out);
                case 'r':
                    value.setLong(ctx.view.getSelectedRadio(itemId, rangeEnd) - itemId + offset);
                    return appendRead(value, out);
                case 'd':
                    value.setLong(ctx.view.getInt(itemId) + offset);
                    return appendRead(value, out);
                case 'j':
                    ctx.view.getComboText(itemId, sb);
                    break;
                default:
                    ctx.view.readField(itemId, sb);
                    break;
            }
            text = sb.toString();
        }
        if (text == null)
            return 0;
        text = text.trim();
        if (out != null)
            out.append(text);
        if (format != null && (c == 'm' || c == 'j' || c == 'd' || c == 'r')) {
            int n = AddressUtils.matchTemplate(text, format, offset - 1);
            if (n < offset)
                return 0;
            value.setLong(n);
            return 1;
        }
        if (c == 't' || c == 'j' || c == 'm') {
            value.setString(text);
            return 1;
        }
        long v;
        try {
            v = Long.parseLong(text);
        } catch (NumberFormatException e) {
            if (c == 'n' || c == 'c' || c == 'r' || c == 'd')
                return 0;
            value.setString(text);
            return 1;
        }
        if (check && (minimum != 0 || maximum != 0) && (v < minimum || v > maximum))
            return 0;
        value.setLong(v);
        return 1;
    }

    private int appendRead(TypedValue value, StringBuffer out) {
        if (out != null)
            out.append(value.getLong());
        return 1;
    }

    /**
     * The code with which a dialog ends when its event hit this item's control (ctx.flags): the item's offset
     * when set, else the control id; 0 when the event is not this item's.
     */
    public final int applyToRequest(CtrlWindow ctx) {
        int id = ctx.flags;
        if (itemId == 0 || !(id == itemId || (rangeEnd != 0 && id >= itemId && id <= rangeEnd)))
            return 0;
        return offset != 0 ? offset : id;
    }

    /** Moves the item's value as action says between its control, var and the window's SET queue. */
    public final void applyValues(CtrlWindow ctx, VarAction action, Variable var) {
        TypedValue value;
        switch (action) {
            case COPY_FROM_CONTROLS_TO_setVars:
            case COPY_FROM_VARS_TO_setVars:
                if (objectId == 0)
                    return;
                if (action == VarAction.COPY_FROM_VARS_TO_setVars && var != null)
                    value = var.data;
                else if (parseValue(ctx, value = new TypedValue(), true, null, null) == 0)
                    return;
                if (ctx.blockVars == null)
                    ctx.blockVars = new VariableTable();
                int[] indices = new int[10];
                int count = indexExpr == null ? 0 : ctx.parseIndices(indexExpr, indices, new int[] {-1}, new int[] {indexExpr.length()});
                if (count < 0)
                    return;
                Variable target = ctx.blockVars.addVariable(ctx.description.getTarget(tableIndex), objectId, count, indices, true);
                target.data.copyFrom(value);
                break;
            case COPY_FROM_CONTROLS_TO_var:
                if (var != null)
                    parseValue(ctx, var.data, false, null, null);
                break;
            case SET_VAR_VALUE_TO_0:
                if (var != null)
                    var.data.setLong(0);
                break;
        }
    }

    /** The item's MIB object as "table.object" followed by a blank, or null when it has none. */
    public final String describeRange() {
        if (objectId == 0)
            return null;
        return tableIndex + "." + objectId + " ";
    }

    /** The menu list of the item's MIB object, for items without fmt=. */
    public final String lookupMenu(CtrlWindow ctx) {
        if (objectId == 0 || ctx == null || ctx.description == null)
            return null;
        return MibRegistry.getInstance().getObjectValue(ctx.description.getTarget(tableIndex), objectId, new int[1]);
    }

    @Override
    public String toString() {
        return getName();
    }
}
