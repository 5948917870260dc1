/*
 * Binds a list of described items to values, then acts on each item-value pair according to a
 * mode. Mode 0 reads a list-box line back into variables, 1 fills a quoted text mask, 2 formats
 * into the line buffer, 3 builds and posts a list-box line, 4 selects a menu entry, and 5 and 6
 * copy between variables and controls. The execute wrappers and getListBox2 all call execute with
 * a fixed mode. execute parses the command's params into key ranges and value columns, then walks
 * every range in order, pairing the n-th item with the n-th column. The fields boxId, lineIndex,
 * type, topIndex, lineBuffer and outBuffer carry state set by initAppend or getListBox2 into the
 * per-item steps; setTitle2 and selectLine2 are separate commands that parse params and call the
 * view directly.
 */
package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.util.NumRange;
import com.telvavex.util.Operand;

final class CommandExecutor {
    /**
     * The command whose params, targetVar, methodName and resultIndex drive every entry point; it
     * is fixed at construction.
     */
    private Command method = null;

    /**
     * Result variable for mode 1, created on the first item; it holds the mask text that later
     * items fill in.
     */
    private Variable item = null;

    /**
     * Scratch buffer reused for the list-box line read in mode 0, the comma-split value text, and
     * each item's formatted text, so each use overwrites the previous contents.
     */
    private StringBuffer lineBuffer = null;

    /**
     * Accumulates one list-box line across the appendField calls of mode 3; initAppend clears it.
     */
    private StringBuffer outBuffer = null;

    /**
     * List-box control id set by initAppend or getListBox2; when it is zero, appendField posts no
     * line.
     */
    private int boxId;

    /**
     * Column-tab index, used only in 'T' (title) append mode.
     */
    private int topIndex;

    /**
     * Number of appendField calls since the last initAppend; it is only incremented.
     */
    private int callCount;

    /**
     * Target line for mode 0 reads and for 'R', 'A' and 'I' writes; it is -1 when no line number
     * was given.
     */
    private int lineIndex;

    /**
     * Append mode from initAppend: 'T' sets titles, 'R' replaces a line, 'A' and 'I' add at
     * lineIndex with false or true, and any other value does a plain add; '\0' means none was
     * read.
     */
    private char type;

    /**
     * Both buffers are allocated once here and reused by every later call, so their contents
     * persist between executions.
     */
    public CommandExecutor(Command modelMethod) {
        this.method = modelMethod;
        this.lineBuffer = new StringBuffer();
        this.outBuffer = new StringBuffer();
    }

    /**
     * Returns 1 after all items are processed, 0 when a key range has start above end, and -1 or
     * reportError's result on failure; fromVarTable is passed on whenever a value names a
     * variable.
     */
    final int execute(CtrlWindow methodThread, boolean fromVarTable, int mode) {
        int result = 0;
        int count = 0;
        // Single-slot out-parameter that parseNumber fills.
        long[] num = new long[1];
        // Holds up to 30 value columns, matching the split limit used below.
        String[] cols = new String[30];
        boolean expectingExpression = false;
        int fromOutput = 0;
        MibItem mibItem = null;
        String[] mainParts = new String[5];
        // Capacity 30 is also passed to parseVarList as the maximum number of ranges.
        NumRange[] keyRanges = new NumRange[30];
        for (int i = 0; i < 30; i++) {
            keyRanges[i] = new NumRange();
        }

        // Default destination variable at (0, 0). The '^' and default cases replace it, and the
        // replacement stays in effect for later items.
        Variable variableThread = methodThread.resolveValue(0, 0, true);
        Describer MibTree = methodThread.description;

        int keyCount;
        int pos;
        int i;
        char tagBefore0;

        // Every form below reads params, so a command without them fails here.
        if (this.method.params == null)
            return this.method.reportError(methodThread, "no params");

        // Assignment form with no method name: whichever side starts with '@' becomes the key list
        // and the other side becomes the value. Both "@3 = x" and "^v = @3" therefore yield
        // mainParts {keys, value}, and keyCount is 2.
        if (this.method.targetVar != null && (this.method.methodName == null || this.method.methodName.length() == 0)) {
            if (this.method.targetVar.charAt(0) == '@') {
                mainParts[0] = this.method.targetVar;
                mainParts[1] = this.method.params;
            } else if (this.method.targetVar.charAt(0) != '^' || this.method.params.charAt(0) != '@')
                return this.method.reportError(methodThread, "syntax error");
            else {
                mainParts[0] = this.method.params;
                mainParts[1] = this.method.targetVar;
            }
            keyCount = 2;
        } else {
            // Otherwise params is split on spaces into at most five parts: key list, values, then
            // the append parameters that initAppend reads.
            mainParts = AddressUtils.splitFields(' ', this.method.params, 5);
            keyCount = mainParts.length;
            if (keyCount <= 0)
                return this.method.reportError(methodThread, "syntax error");
        }

        // The key list's first character selects its reading. A '[' list is cut before its ']', so
        // "[abc]" becomes "[abc", and parseVarList then gets "abc".
        tagBefore0 = mainParts[0].charAt(0);
        if (tagBefore0 == '[' && (pos = mainParts[0].indexOf(']')) != -1) {
            mainParts[0] = mainParts[0].substring(0, pos);
        }

        // parseVarList fills keyRanges from the text after the tag character and returns the
        // number of ranges; a negative value is a parse failure.
        i = methodThread.parseVarList(mainParts[0].substring(1), keyRanges, 30, tagBefore0);
        if (i < 0)
            return -1;

        // Mode 3 must read the list-box parameters before any item is formatted, because
        // appendField depends on boxId, type and lineIndex.
        if (mode == 3 && -1 == initAppend(methodThread, mainParts, keyCount))
            return -1;

        // Mode 0 takes its values from the existing list-box line at boxId/lineIndex, split on
        // tabs with one column per item; an empty line ends the call with -1.
        if (mode == 0) {
            methodThread.view.getLine(this.boxId, this.lineIndex, this.lineBuffer);
            if (this.lineBuffer.length() == 0)
                return -1;
            String[] fields = AddressUtils.splitFields('\t', this.lineBuffer.toString(), 30);
            count = fields.length;
            for (pos = 0; pos < count; pos++)
                cols[pos] = fields[pos];
            fromOutput = 1;
        } else {
            // Other modes take comma-separated values from the second part. When the first value
            // starts with '^' and the description mode is 0, every present column is treated as a
            // variable reference.
            if (keyCount > 1) {
                this.lineBuffer.setLength(0);
                this.lineBuffer.append(mainParts[1]);
                String[] fields = AddressUtils.splitFields(',', this.lineBuffer.toString(), 30);
                count = fields.length;
                for (pos = 0; pos < count; pos++)
                    cols[pos] = fields[pos];
                if (cols[0].charAt(0) == '^' && methodThread.description.getMode() == 0)
                    expectingExpression = true;
            }
        }

        // pos counts items across all ranges, so ranges 1..2 and 5..5 visit items 1, 2 and 5 at
        // positions 0, 1 and 2, pairing them with columns 0, 1 and 2.
        pos = 0;
        for (int j = 0; j < i; j++) {
            int start;
            int end;
            if (tagBefore0 == '[') {
                start = 0;
                end = 0;
            } else {
                start = keyRanges[j].start;
                end = keyRanges[j].end;
                // An end of zero means a single index, so the range {4, 0} visits only item 4.
                if (end == 0)
                    end = start;
                // An inverted range stops the whole call with 0 and skips the remaining ranges.
                if (start > end)
                    return 0;
            }

            for (int k = start; k <= end; k++) {
                if (tagBefore0 == '@')
                    mibItem = MibTree.entryAt(k, methodThread);
                // only an '@' list names items; any other list leaves none to act on
                if (mibItem == null) {
                    return this.method.reportError(methodThread,
                            "item " + k + " is undefined");
                }
                // Reading back: each item parses its own column text into the result variable at
                // (resultIndex, pos). Columns beyond those on the line parse as empty text, and a
                // parse failure ends the call with -1.
                if (fromOutput != 0) {
                    variableThread = methodThread.resolveValue(this.method.resultIndex,
                            pos, true);
                    if (pos >= count)
                        cols[pos] = "";
                    if (mibItem.parseValue(methodThread, variableThread.data, false,
                            cols[pos], null) == 0)
                        return -1;
                } else {
                    char nextTag;
                    // A column with an operator outside brackets is evaluated as an expression.
                    // Otherwise the leading character decides: '@' copies from another described
                    // item, '%' reads a global string, '^' binds a named variable, and '&' parses
                    // a number. "title" is accepted without action, and anything else is evaluated
                    // or bound.
                    if (pos < count) {
                        if (isExpression(cols[pos])) {
                            nextTag = '$';
                        } else {
                            nextTag = cols[pos].charAt(0);
                            if (expectingExpression)
                                nextTag = '^';
                        }

                        switch (nextTag) {
                            case '@':
                                if (!methodThread.parseNumber(cols[pos].substring(1), num))
                                    return -1;
                                long mibIndex = num[0];
                                MibItem srcItem = methodThread.description.entryAt((int) mibIndex, methodThread);
                                if (srcItem == null)
                                    return -1;
                                if (srcItem.writeValueChecked(methodThread, variableThread.data, false) == 0)
                                    return -1;
                                break;
                            case '%':
                                int globalIndex = (int) (long) AddressUtils.parseNumberDefault(cols[pos].substring(1));
                                StringBuffer strBuf = new StringBuffer();
                                if (ScriptCommands3.getGlobalString(methodThread, globalIndex, strBuf, -1) == false)
                                    return -1;
                                variableThread.data.setString(strBuf.toString());
                                break;
                            case '^':
                                variableThread = methodThread.resolveValue(cols[pos], fromVarTable, null);
                                if (variableThread == null)
                                    return -1;
                                break;
                            case '&':
                            case '$':
                                Operand[] operands = new Operand[1];
                                if (methodThread.parseNumber(cols[pos], num, operands) == false)
                                    return -1;
                                long lval = (long) num[0];
                                // Operand types 2, 65, 67, 70, 74 and 75 keep the number together
                                // with its type tag, 72 and 73 store the operand's string, and any
                                // other type stores a plain long.
                                if (operands[0].type == 2 || operands[0].type == 67 || operands[0].type == 65)
                                    variableThread.data.setLong(lval, (short) operands[0].type);
                                else if (operands[0].type == 72 || operands[0].type == 73)
                                    variableThread.data.setString(operands[0].stringValue);
                                else if (operands[0].type == 74 || operands[0].type == 70 || operands[0].type == 75)
                                    variableThread.data.setLong(lval, (short) operands[0].type);
                                else
                                    variableThread.data.setLong(lval);
                                break;
                            case 'T':
                                if (!cols[pos].equalsIgnoreCase("title"))
                                    return this.method.reportError(methodThread, "undefined word in vars");
                                break;
                            default:
                                // In description mode 0, every column after the first names a
                                // variable to bind. The first column, and every column in other
                                // modes, is evaluated into the current variable.
                                if (pos > 0 && methodThread.description.getMode() == 0) {
                                    variableThread = methodThread.resolveValue(cols[pos], fromVarTable, null);
                                    if (variableThread == null)
                                        return -1;
                                } else if (ScriptCommands3.evaluateOperand(methodThread, variableThread.data, cols[pos]) == -1)
                                    return -1;
                                break;
                        }
                    } else if (count > 0 && cols[count - 1].charAt(0) == '^') {
                        variableThread = methodThread.resolveValue(methodThread.lastDescIndex,
                                ++methodThread.lastPartIndex, fromVarTable);
                        if (variableThread == null)
                            return -1;
                    }

                    // result counts the items handled so far, and the final item of the final
                    // range turns it negative. Three items in mode 3 give rows 0, 1, -2; a single
                    // item gives -1. This lets each mode tell the last call.
                    if (j == i - 1 && k == end) {
                        if (result != 0)
                            result = -2;
                        else
                            result = -1;
                    }

                    switch (mode) {
                        case 1:
                            // previous is 0 for the first item, -1 for a lone item, and -2 for the
                            // last of several.
                            int previous = result++;
                            // text
                            Variable v = variableThread;
                            MibItem mi = mibItem;
                            CtrlWindow methodThread2 = methodThread;
                            CommandExecutor methodExec2 = this;
                            String ms2 = null;
                            // The mask variable is created only on the first item. It is taken
                            // from the text between the first pair of quotes in params, or from
                            // the first quote to the end when the closing quote is missing.
                            if (previous == 0 || previous == -1) {
                                methodExec2.item = methodThread2.variableTable
                                        .createVariable(methodExec2.method.resultIndex);
                                ms2 = "";
                                methodExec2.item.data.setString(ms2);
                                int beg = 0;
                                int en = 0;
                                beg = methodExec2.method.params.indexOf('"');
                                if (beg != -1) {
                                    en = methodExec2.method.params.indexOf('"', beg + 1);
                                    if (en != -1)
                                        ms2 = methodExec2.method.params.substring(beg + 1, en);
                                    else
                                        ms2 = methodExec2.method.params.substring(beg + 1);
                                }
                                methodExec2.item.data.setString(ms2);
                            }

                            String mask = "";
                            if (methodExec2.item != null)
                                mask = methodExec2.item.data.getText().toString();

                            // Each item replaces the first '^' in the current mask with the
                            // formatted text in lineBuffer. The mask "a^b^c" with values 1 and
                            // then 2 becomes "a1b^c" and then "a1b2c". If formatting fails, the
                            // mask is cut at the '^'.
                            int indexWild = mask.indexOf('^');
                            if (indexWild != -1) {
                                String buf = mask.substring(0, indexWild);
                                methodExec2.item.data.setString(buf);
                                if (mi.formatValue(null, v.data, methodExec2.lineBuffer) != 0) {
                                    String all = buf + methodExec2.lineBuffer.toString()
                                            + mask.substring(indexWild + 1);
                                    methodExec2.item.data.setString(all);
                                }
                            }
                            break;
                        case 2:
                            result++;
                            appendItem(methodThread, mibItem, variableThread);
                            break;
                        case 3:
                            appendField(methodThread, mibItem, variableThread, result++);
                            break;
                        case 4:
                            result++;

                            v = variableThread;
                            mi = mibItem;
                            methodThread2 = methodThread;
                            methodExec2 = this;
                            StringBuffer strBuf = new StringBuffer();
                            if (v != null) {
                                int value = (int) v.data.getLong();
                                int offset = mi.offset;

                                // The variable is read as an int and entry value - offset is
                                // selected on control itemId; with offset 1 and value 3, entry 2
                                // is selected. A value below the offset, or one formatSelection
                                // rejects, is reported, and the loop continues.
                                if (value >= offset && AddressUtils.formatSelection(value, mi.format, strBuf, offset))
                                    methodThread2.view.setInt(mi.itemId, value - offset);
                                else
                                    methodExec2.method.reportError(methodThread2, "value " + value + " is out of menu range");
                            }

                            break;
                        case 5:
                            result++;
                            // Mode 5 copies from the variable into the item's controls; mode 6
                            // below copies the other way.
                            mibItem.applyValues(methodThread, VarAction.COPY_FROM_VARS_TO_setVars, variableThread);
                            break;
                        case 6:
                            result++;
                            mibItem.applyValues(methodThread, VarAction.COPY_FROM_CONTROLS_TO_var, variableThread);

                            break;
                        default:
                            // An unknown mode reports an error for each item, but the loop
                            // continues and the call still returns 1.
                            this.method.reportError(methodThread, "Wrong function!");
                    }
                }
                // pos advances once per visited item in every mode, keeping items and columns
                // aligned.
                pos++;
            }
        }
        return 1;
    }

    // Reads the append parameters: list box id, title index for 'T', otherwise line mode and line index.
    private int initAppend(CtrlWindow methodThread, String[] parts, int partCount) {
        // outBuffer and type are reset before any check, so a parse failure leaves no stale line
        // or mode behind.
        this.outBuffer.setLength(0);
        this.type = '\0';
        // Needs the key list, the values and a box part; the box part's first character is dropped
        // before the id is parsed.
        if (partCount < 3) {
            this.method.reportError(methodThread, "not enough parameters");
            return -1;
        }
        long[] num = new long[1];
        if (!methodThread.parseNumber(parts[2].substring(1), num))
            return -1;
        this.boxId = (int) num[0];
        this.topIndex = 0;
        this.callCount = 0;
        this.lineIndex = -1;
        // Title form: the values part starts with 'T', and the optional fourth part, after its
        // first character, gives the column-tab index.
        if (parts[1].charAt(0) == 'T') {
            this.type = 'T';
            if (partCount > 3 && !methodThread.parseNumber(parts[3].substring(1), num))
                return -1;
            this.topIndex = (int) num[0];
            return 1;
        }
        // In any other form, the fourth part's first character is the line mode and the fifth
        // part, parsed whole, is the target line.
        if (partCount > 3) {
            this.type = parts[3].charAt(0);
            if (partCount > 4) {
                if (!methodThread.parseNumber(parts[4], num))
                    return -1;
                this.lineIndex = (int) num[0];
            }
        }
        return 1;
    }

    /**
     * Acts only when this window's dialog view shows it, or when it has a frame other than the
     * main owner's frame, or when it is the owner itself. Otherwise it returns 0 without
     * reporting.
     */
    final int setTitle2(CtrlWindow methodThread) {
        CommandExecutor abstractMethodThreadExecutorThreadSCommand = this;
        CtrlWindow methodThread2 = methodThread;
        if ((methodThread2.dialogView == null || methodThread2.dialogView.document != methodThread2)
                && (methodThread2.frame == null || (
                methodThread2.frame == MainMvConf.context.owner.frame && methodThread2 != MainMvConf.context.owner)))
            return 0;
        if (abstractMethodThreadExecutorThreadSCommand.method.params != null) {
            // params is split into the title, which is always resolved through quoteInto, and an
            // optional image. The image is resolved only when it starts with '^' or '"'; otherwise
            // it is used literally.
            String[] names = AddressUtils.splitFields(' ', abstractMethodThreadExecutorThreadSCommand.method.params, 2);
            if (names != null) {
                StringBuffer title = new StringBuffer("");
                String image = null;
                if (!methodThread2.quoteInto(names[0], title))
                    return abstractMethodThreadExecutorThreadSCommand.method.reportError(methodThread2, "error setTitle,par 1");
                if (names.length >= 2) {
                    if (names[1].charAt(0) == '^' || names[1].charAt(0) == '"') {
                        StringBuffer temp = new StringBuffer("");
                        if (!methodThread2.quoteInto(names[1], temp))
                            return abstractMethodThreadExecutorThreadSCommand.method.reportError(methodThread2, "error setTitle,par2 ");
                        image = temp.toString();
                    } else
                        image = names[1];
                }
                methodThread2.view.setCaption(title.toString(), image);
                return 1;
            }
        }

        return abstractMethodThreadExecutorThreadSCommand.method.reportError(methodThread2, "should be : setTitle(title [tabbmp])");
    }

    /**
     * Mode 2 action: formats the value into lineBuffer, and does nothing when the value is null.
     */
    final void appendItem(CtrlWindow methodThread, MibItem it, Variable value) {
        if (value != null && it.formatValue(methodThread, value.data, this.lineBuffer) == 0)
            return;
    }

    /**
     * Called once per item in mode 3. A row >= 0 appends a field and separator; the last item's
     * negative row instead posts outBuffer to the list box.
     */
    private void appendField(CtrlWindow methodThread, MibItem it, Variable value, int row) {
        int i;

        this.callCount++;
        // Title mode appends the item's hint, or its name when there is no hint. An item with
        // neither adds nothing, not even a separator.
        if (this.type == 'T') {
            String hint = it.hint;
            if (hint == null)
                hint = it.name;
            if (hint == null)
                return;
            this.lineBuffer.setLength(0);
            this.lineBuffer.append(hint);
        } else {
            char c;
            // While formatting, a second type character 'r' is swapped for 'm' and itemId is set
            // to 0; after a successful format, both are put back.
            if ((c = it.type.charAt(1)) == 'r')
                it.type = it.type.charAt(0) + "m" + it.type.substring(2);

            int saveId = it.itemId;
            it.itemId = 0;
            if (it.formatValue(null, value.data, this.lineBuffer) == 0) {
                it.itemId = saveId;
                return;
            }

            // restore the original 'r' flag
            if (c == 'r')
                it.type = it.type.charAt(0) + "r" + it.type.substring(2);

            it.itemId = saveId;
        }

        // The text is cut at its first NUL character, and an empty result contributes a single
        // space.
        if (this.lineBuffer.length() != 0) {
            for (i = 0; i < this.lineBuffer.length(); i++) {
                if (this.lineBuffer.charAt(i) == '\000') {
                    this.lineBuffer.setLength(i);
                    break;
                }
            }
            this.outBuffer.append(this.lineBuffer.toString());
        } else {
            this.outBuffer = this.outBuffer.append(" ");
        }

        // Between fields, the separator is a tab unless the type's third character is 't', in
        // which case the rest of the type string is used; type "abt;" appends ";".
        if (row >= 0) {
            if (it.type.length() == 2 || it.type.charAt(2) != 't') {
                this.outBuffer.append("\t");
            } else
                this.outBuffer.append(it.type.substring(3));
        } else {
            if (this.type == 'T')
                methodThread.view.setColumnTabs(this.boxId,
                        this.topIndex, this.outBuffer.toString());

            if (this.boxId != 0)
                if (this.type == 'R') {
                    methodThread.view.replaceLine(this.boxId, this.outBuffer.toString(), this.lineIndex);
                } else if (this.type == 'A') {
                    methodThread.view.addLine(this.boxId, this.outBuffer.toString(), this.lineIndex, false);
                } else if (this.type == 'I') {
                    methodThread.view.addLine(this.boxId, this.outBuffer.toString(), this.lineIndex, true);
                } else {
                    methodThread.view.addLine(this.boxId, this.outBuffer.toString());
                }
            if (this.type == 'T') {
                methodThread.view.selectListBoxLine(this.boxId, 0);
            }
        }

    }

    /**
     * Reads "/id [index]": the index defaults to 0 and is parsed before the id, and both reuse
     * bufLong.
     */
    final int selectLine2(CtrlWindow methodThread) {
        int index = 0;
        long[] bufLong = new long[1];
        if (this.method.params == null || this.method.params.charAt(0) != '/')
            return this.method.reportError(methodThread, "should be : selectLine(/list-box-id [index])");

        String[] tplString = AddressUtils.splitFields(' ', this.method.params, 2);
        if (tplString.length > 1) {
            if (!methodThread.parseNumber(tplString[1], bufLong))
                return -1;
            index = (int) (long) bufLong[0];
        }

        if (!methodThread.parseNumber(tplString[0].substring(1), bufLong))
            return -1;
        int id = (int) (long) bufLong[0];

        methodThread.view.selectListBoxLine(id, index);
        return 1;
    }

    /**
     * Mode wrappers. Of the entry points, only the two copy ones pass true for fromVarTable.
     */
    final int executeText(CtrlWindow methodThread) {
        return execute(methodThread, false, 1);
    }

    final int executeOption(CtrlWindow methodThread) {
        return execute(methodThread, false, 2);
    }

    final int executeAppend(CtrlWindow methodThread) {
        return execute(methodThread, false, 3);
    }

    final int executeMenu(CtrlWindow methodThread) {
        return execute(methodThread, false, 4);
    }

    final int copyVarsToControls(CtrlWindow methodThread) {
        return execute(methodThread, true, 5);
    }

    final int copyControlsToVars(CtrlWindow methodThread) {
        return execute(methodThread, true, 6);
    }

    // True if the string has an arithmetic operator outside brackets and contains no quote before it.
    private static boolean isExpression(String str) {
        // Traces: "x-1" is true, "a[1-2]" is false because its '-' is at depth 1, "\"a-b\"" stops
        // false at the quote, and "-5" is true because a leading sign counts.
        boolean isExp = false;
        int level = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '"')
                return false;
            else if (c == '[' || c == '(')
                level++;
            else if (c == ']' || c == ')')
                level--;
            else if (level == 0 && (c == '+' || c == '-' || c == '*' || c == '/'))
                return true;
        }

        return isExp;
    }

    final int getListBox2(CtrlWindow methodThread) {
        long[] num = new long[1];
        if (this.method.targetVar == null ||
                this.method.params == null || this.method.targetVar.charAt(0) != '^')
            return this.method.reportError(methodThread, "should be  : var=getListBox(Items /id line#)");

        String[] minors = AddressUtils.splitFields(' ', this.method.params, 3);

        int minorsNum = minors.length;
        if (minorsNum < 2 || minors[0].charAt(0) != '@' || minors[1].charAt(0) != '/')
            return this.method.reportError(methodThread, "should be  : var=getListBox(Items /id line#)");

        if (!methodThread.parseNumber(minors[1].substring(1), num))
            return -1;
        this.boxId = (int) (long) num[0];

        if (minorsNum == 2) {
            this.lineIndex = -1;
        } else {
            if (!methodThread.parseNumber(minors[2], num))
                return -1;
            this.lineIndex = (int) (long) num[0];
        }

        // execute reads params, so params is cut to the key list before the call and restored
        // afterward, even when execute fails.
        String save = this.method.params;
        int pos1;
        if ((pos1 = this.method.params.indexOf(' ')) != -1)
            this.method.params = this.method.params.substring(0, pos1);

        int result = execute(methodThread, false, 0);

        if (pos1 != -1)
            this.method.params = save;
        return result;
    }
}
