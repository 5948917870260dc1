/*
 * Evaluates a textual expression against the registers, items and variables of a CtrlWindow by
 * rewriting the text step by step. Each resolved value is appended to an operand stack, and its
 * text is replaced by a placeholder "{n}", where n is that value's stack index. evaluateInternal
 * first turns quoted strings into placeholders through unescape, then resolves parenthesised
 * groups innermost first with parseTerms, then hands the rest of the text to parseTerms.
 * parseTerms resolves references, negation and literals, and folds binary operators through
 * applyOperation into the left operand's stack slot. The outcome reaches the caller's Operand
 * array and is reduced to a long; failures are logged, and error text travels in untyped (type 0)
 * operands.
 */
package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.util.Operand;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * One evaluator serves one CtrlWindow. Every evaluateInternal call resets the stack and lastError,
 * so a "{n}" placeholder only has meaning inside the evaluation that created it.
 */
public class ExpressionEvaluator {
    private static final Logger LOG = Logger.getLogger(ExpressionEvaluator.class);
    /**
     * Raw list of Operand values indexed by the placeholder numbers. Entries are appended in the
     * order they are resolved and are not removed during an evaluation. Negation and binary
     * operators overwrite existing entries in place instead of adding new ones.
     */
    private final List stack;
    /**
     * Detail text for the latest failure. The loaders and parseTerms set it, and evaluateInternal
     * appends it to its warnings. It stays null when the failing step sets none.
     */
    private String lastError;
    /**
     * Supplies the registers (variables), items, variable descriptions, the primary window reached
     * through context.context, and the view used to show error messages.
     */
    private final CtrlWindow context;

    ExpressionEvaluator(CtrlWindow context_) {
        stack = new ArrayList();
        lastError = null;
        context = context_;
    }

    /**
     * Evaluates with no options. result[0] receives the numeric form and v2[0] the resulting
     * operand. A caller who wants either value must pass a non-null array of at least one element,
     * because a null array is replaced by a local one.
     */
    final boolean evaluate(String expression, long result[], Operand v2[]) {
        return evaluateInternal(expression, result, v2, null);
    }

    /**
     * Returns true only when the final operand has a non-zero type. Any parse failure or an
     * untyped result gives false. For an untyped result it also shows that operand's error text in
     * the view. Null result or v2 arrays are swapped for local arrays, so their values are then
     * not visible to the caller.
     */
    private boolean evaluateInternal(String expression, long result[], Operand v2[], int options[]) {
        // Null, empty and all-blank texts fail before the stack or lastError is touched, so both
        // still hold the previous evaluation's state.
        if (expression == null || expression.trim().length() == 0) {
            LOG.warn("Invalid empty string - expression error");
            return false;
        }
        // Makes sure v2[0] holds an operand before any phase runs, even when the caller passed
        // nothing.
        if (v2 == null) {
            v2 = new Operand[1];
        }
        if (v2[0] == null) {
            v2[0] = new Operand(0);
        }
        if (result == null) {
            result = new long[1];
        }
        // priority receives from parseTerms the number of operands it collected. pos is the
        // scratch cursor handed to the number parser.
        int priority[] = new int[1];
        int pos[] = new int[1];
        // Clearing here restarts placeholder numbers at {0} for every expression.
        stack.clear();
        lastError = null;

        // replace quoted strings by references to the operand stack
        int openBrackets = 0;
        // start is the index of the quote that opened the current string. openBrackets is 1 while
        // a string is open and 0 otherwise.
        int start = -1;
        boolean repeat = true;
        // After each string is replaced, the scan restarts from index 0, because the replacement
        // shifts every later index. It stops once a full pass closes no string.
        int quote = expression.indexOf('"');
        if (quote != -1) {
            while (repeat) {
                repeat = false;
                int idx;
                // Each iteration jumps k straight to the next quote. The loop's own k++ then
                // resumes the search just past it.
                for (int k = 0; k < expression.length() && (idx = expression.indexOf('"', k)) != -1; k++) {
                    k = idx;
                    // A quote preceded by a backslash is escaped and neither opens nor closes a
                    // string.
                    if (idx - 1 < 0 || expression.charAt(k - 1) != '\\') {
                        // Inside an open string a doubled quote becomes an escaped one. The first
                        // quote is overwritten with a backslash, the scan then skips the now
                        // escaped second quote, and unescape later reduces the pair to one quote.
                        // Example: "a""b" becomes "a\"b" and yields the string a"b.
                        if ((k + 1) < expression.length() && expression.charAt(k + 1) == '"' && openBrackets > 0) {
                            expression = expression.substring(0, k) + '\\' + expression.substring(k + 1);
                        } else {
                            // A quote while a string is open closes it. The text between the
                            // quotes is unescaped into v2[0], and everything from the opening
                            // quote to the closing quote is replaced by the next placeholder.
                            if (openBrackets != 0) {
                                openBrackets--;
                                repeat = true;
                                if (!unescape(expression.substring(start + 1, k), v2)) {
                                    LOG.warn(new StringBuilder().append("Cannot resolve String\n").append(expression).append("; Expression:").append(lastError).toString());
                                    return false;
                                }
                                String sItem = new StringBuilder().append(expression.substring(0, start)).append("{").append(stack.size()).append("}").toString();
                                stack.add(v2[0]);
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug(new StringBuilder().append("Stack: ").append(stack.size()).toString());
                                }
                                // Text after the closing quote is kept; nothing is appended when
                                // the quote was the last character. Example: x = "ab" with an
                                // empty stack becomes x = {0}.
                                if ((k + 1) < expression.length()) {
                                    sItem = (new StringBuilder()).append(sItem).append(expression.substring(k + 1)).toString();
                                }
                                expression = sItem;
                                // Leaving the for loop with repeat set starts a fresh scan of the
                                // rewritten text.
                                break;
                            }
                            // No string is open, so this quote opens one and records where it is.
                            openBrackets++;
                            start = k;
                        }
                    }
                }
            }
        }
        // An unterminated string runs to the end of the text. Everything from the opening quote on
        // is unescaped and replaced, so 1 + "abc becomes 1 + {0} when it is the first string.
        if (openBrackets != 0) {
            if (!unescape(expression.substring(start + 1), v2)) {
                LOG.warn(new StringBuilder().append("No closing \",Cannot resolve String").append(expression).append("; Expression:").append(lastError).toString());
                return false;
            }
            expression = (new StringBuilder()).append(expression.substring(0, start)).append("{").append(stack.size()).append("}").toString();
            stack.add(v2[0]);
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder().append("Stack: ").append(stack.size()).toString());
            }
        }

        // resolve innermost parentheses first
        openBrackets = 0;
        // openBrackets now counts the '(' seen and start holds the index of the most recent one.
        // The first ')' with a non-zero count therefore pairs with the innermost open parenthesis.
        start = -1;
        repeat = true;
        int current;
        if ((current = expression.indexOf('(')) != -1) {
            // Each replacement restarts the scan, so nested groups resolve from the inside out.
            // Example: ((1+2)*3) becomes ({2}*3) after one pass, since the literals 1 and 2 take
            // slots 0 and 1. After the next pass it is {4}, because the literal 3 takes slot 3,
            // and slot 2 then holds 9.
            while (repeat) {
                repeat = false;
                for (int idx = 0; idx < expression.length(); idx++) {
                    char c;
                    if ((c = expression.charAt(idx)) == ')') {
                        // A ')' with a matching '(' resolves the text between them. One without a
                        // match goes to the removal step below.
                        if (--openBrackets >= 0) {
                            // Empty parentheses such as () fail the whole evaluation.
                            if (start + 1 >= idx) {
                                LOG.warn(new StringBuilder().append("No expression inside (...) ").append(expression).append("; Expression error").toString());
                                return false;
                            }
                            repeat = true;
                            String sItem = expression.substring(start + 1, idx);
                            boolean parseNumber = false;
                            boolean isNumber = true;
                            int j;
                            // Walks left from the '(' over digits. When at least one digit is
                            // directly preceded by '_', the group is a method call such as _12(x),
                            // and its contents are not evaluated.
                            for (j = start - 1; j >= 0; j--) {
                                char p_ = expression.charAt(j);
                                if (!isNumber || !Character.isWhitespace(c)) {
                                    if (!isDigit(p_)) {
                                        if (p_ == '_' && !isNumber) {
                                            parseNumber = true;
                                            AddressUtils.parseNumberAt(expression, pos, j + 1);
                                            // A call's operand is the marker string from
                                            // markMethodCalled. The number parse only moves pos
                                            // past the method number.
                                            markMethodCalled(v2);
                                        }
                                        break;
                                    }
                                    isNumber = false;
                                }
                            }

                            // A plain group is evaluated by parseTerms on its inner text.
                            // parseTerms pushes the group's own operands and leaves the result in
                            // v2[0].
                            if (!parseNumber && !parseTerms(sItem, v2, priority)) {
                                LOG.warn(new StringBuilder().append("Cannot resolve expression: ").append(sItem).append("; Expression:").append(lastError).toString());
                                return false;
                            }
                            // For a call, the replacement starts at the '_', so the method number
                            // disappears along with the parentheses.
                            if (parseNumber) {
                                start = j;
                            }
                            // The operand in v2[0] is pushed again under a new index, so one
                            // Operand object may sit in two slots. The group, with any method
                            // prefix, is replaced by that placeholder, and the break restarts the
                            // scan.
                            String s2 = new StringBuilder().append(expression.substring(0, start)).append("{").append(stack.size()).append("}").toString();
                            stack.add(v2[0]);
                            if (LOG.isDebugEnabled()) {
                                LOG.debug(new StringBuilder().append("Stack: ").append(stack.size()).toString());
                            }
                            if ((idx + 1) < expression.length()) {
                                s2 = (new StringBuilder()).append(s2).append(expression.substring(idx + 1)).toString();
                            }
                            expression = s2;
                            break;
                        }
                        // unbalanced ')' is dropped
                        openBrackets = 0;
                        // Cuts out the stray character and steps idx back, so the character that
                        // moved into its place is examined next.
                        if (idx + 1 < expression.length()) {
                            expression = (new StringBuilder()).append(expression.substring(0, idx)).append(expression.substring(idx + 1)).toString();
                        } else {
                            expression = expression.substring(0, idx);
                        }
                        idx--;
                    } else if (c == '(') {
                        // Each '(' moves start forward, which is what keeps the pairing innermost.
                        start = idx;
                        openBrackets++;
                    }
                }
            }
        }
        // What remains after the groups, often a single placeholder, is evaluated as the top
        // level. Its first operand lands in v2[0].
        if (!parseTerms(expression, v2, priority)) {
            LOG.warn(new StringBuilder().append("Cannot resolve expression: ").append(expression).append("; Expression:").append(lastError).toString());
            return false;
        }
        // A typed result is reduced to result[0]. Integer types give their long value, the boolean
        // type 101 gives 1 or 0, and string types give their length, so "abc" yields 3. Other
        // types, such as the double type 73, leave result[0] unchanged but still count as success.
        if (v2[0] != null && v2[0].type != 0) {
            if (isNumericType(v2[0].type)) {
                result[0] = v2[0].longValue;
            } else if (v2[0].type == 101) {
                boolean b = v2[0].boolValue;
                if (b) {
                    result[0] = 1L;
                } else {
                    result[0] = 0L;
                }
            } else if (isStringType(v2[0].type)) {
                result[0] = v2[0].stringValue.length();
            }
            return true;
        }
        if (v2[0] == null) {
            LOG.warn(new StringBuilder().append("v2[0]==0!!!; Expression:").append(expression).toString());
            return false;
        }
        // An untyped result (type 0) carries error text in stringValue. readVarBytes sets it for
        // an undefined variable, and applyOperation passes it on. The text is shown to the user
        // and the evaluation fails.
        context.view.showMessage(new StringBuilder().append("Error:\n").append(v2[0].stringValue).toString());
        return false;
    }

    /**
     * Evaluates text in which evaluateInternal has already replaced strings and matched
     * parentheses. It returns the first operand in v2[0], further operands in v2[1] onward, and
     * their count in priority[0]. The phases run in a fixed order, each rewriting the text so the
     * next sees placeholders: an address-literal shortcut, references, '!', literals, then binary
     * operators. Returns false after logging or setting lastError on a failure.
     */
    private boolean parseTerms(String expression, Operand v2[], int priority[]) {
        int pos[] = new int[1];
        // Scratch operand. It is stored directly for an address literal; otherwise it is reused as
        // a buffer for each literal, which is copied before being pushed.
        Operand v0 = new Operand(0);
        // If any of these characters is present, the text holds an operator or a reference and
        // skips the address-literal test.
        String bitstring = "_$@^!*/+<=>&|\"";
        boolean notbit = true;
        for (int i = 0; i < bitstring.length(); i++) {
            if (expression.indexOf(bitstring.charAt(i)) != -1) {
                notbit = false;
                break;
            }
        }

        // plain address literal (dotted, colon separated or comma separated)
        if (notbit) {
            // Chooses the address format from the separators. Exactly five colons select two-digit
            // hex groups, any comma selects the comma form, and everything else is read as dotted
            // decimal.
            String sValue = "%d.";
            int idx = 0;
            int cnt = 0;
            int k;
            for (k = 0; k < expression.length(); k = idx + 1) {
                idx = expression.indexOf(':', k);
                if (idx == -1) {
                    break;
                }
                cnt++;
            }

            if (cnt == 5) {
                sValue = "%02X:";
            } else if (expression.indexOf(',') != -1) {
                sValue = "%d,";
            }
            StringBuffer sb = new StringBuffer();
            sb.setLength(0);
            // The literal is accepted only when the parser reports a positive count and the buffer
            // holds more than two characters. The comma form has no such minimum, and the colon
            // form needs exactly six. Otherwise the text goes on through the normal phases.
            if (AddressUtils.parseNumbersChecked(sb, expression, sValue, 1, false) > 0 && (sb.length() > 2 || sValue.equals("%d,")) && (!sValue.equals("%02X:") || sb.length() == 6)) {
                // Type 5 keeps the parsed address in stringValue. operandToString formats it back
                // through AddressUtils.formatAddress.
                v0.type = 5;
                v0.stringValue = sb.toString();
                v2[0] = v0;
                return true;
            }
        }

        // registers, items, variables and method calls
        for (int k = 0; k < expression.length(); k++) {
            // Looks for the reference prefixes '$', '%', '&', '@', '^' and '_'. Each reference
            // found is resolved into v2[0], pushed, and replaced, together with its number and
            // suffixes, by a placeholder.
            char c = expression.charAt(k);
            long nv = 0L;
            switch (c) {
                case '&': // '&'
                    // '&&' (the logical-and operator) and an '&' whose following number parses as
                    // 0 are skipped here and left for the operator phase. Only an '&' followed by
                    // a non-zero number, e.g. &7, falls through as an item reference with nv
                    // already parsed. A trailing '&' also falls through and then fails the end
                    // check.
                    if (k + 1 < expression.length() && (expression.charAt(k + 1) == '&' || (nv = AddressUtils.parseNumberAt(expression, pos, k + 1)) == 0L)) {
                        k++;
                        break;
                    }
                    // fall through
                case '$': // '$'
                case '%': // '%'
                case '@': // '@'
                case '^': // '^'
                case '_': // '_'
                {
                    // A prefix in the last position has no number after it and fails the
                    // evaluation.
                    if (k + 1 >= expression.length()) {
                        lastError = "No number of item,reg,var...";
                        return false;
                    }
                    // For the other prefixes, a prefix not directly followed by a number, shown by
                    // pos still at k + 1, is left in the text as it is.
                    if (c != '&') {
                        nv = AddressUtils.parseNumberAt(expression, pos, k + 1);
                        if (pos[0] == k + 1)
                            break;
                    }
                    switch (c) {
                        case '$': // '$'
                            // $n reads register n from the context.
                            if (!loadRegister((int) nv, v2))
                                return false;
                            break;

                        case '%': // '%'
                            // %n reads item n as text; &n below reads the same item as a number.
                            if (!loadItemText((int) nv, v2))
                                return false;
                            break;

                        case '&': // '&'
                            loadItem((int) nv, v2);
                            break;

                        case '@': // '@'
                        case '^': // '^'
                        {
                            // For '@' and '^', an optional suffix .offset.index.Lnum may follow
                            // the number. Each part may be a plain number or a nested reference
                            // ($, &, @, ^, _ or a placeholder), whose load overwrites v2[0] until
                            // the final read. For '^' the index and the letter reach readVarBytes
                            // as byte index and length type. Example: ^3.2.5 reads byte 5 of
                            // variable 3 at offset 2.
                            int idx = (int) nv;
                            int offset = 0;
                            int encoding = -1;
                            int radix = -1;
                            char unconvertType = '\0';
                            // The suffix counts only when a '.' directly follows the number and at
                            // least one character follows that '.'.
                            if (pos[0] + 1 < expression.length() && expression.charAt(pos[0]) == '.') {
                                switch (expression.charAt(pos[0] + 1)) {
                                    case '$': // '$'
                                        if (!loadRegister((int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2), v2))
                                            return false;
                                        // The offset is copied out of v2[0] at once, because v2[0]
                                        // is overwritten by the variable read later.
                                        offset = (int) v2[0].longValue;
                                        break;

                                    case '&': // '&'
                                        loadItem((int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2), v2);
                                        offset = (int) v2[0].longValue;
                                        break;

                                    case '@': // '@'
                                        if (!loadVar((int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2), 0, v2))
                                            return false;
                                        // An offset taken from a described variable must be of
                                        // integer type, or the whole evaluation fails.
                                        if (!isNumericType(v2[0].type))
                                            return false;
                                        offset = (int) v2[0].longValue;
                                        break;

                                    case '^': // '^'
                                        loadVarBytes((int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2), 0, -1, -1, '\0', v2);
                                        offset = (int) v2[0].longValue;
                                        break;

                                    case '_': // '_'
                                        AddressUtils.parseNumberAt(expression, pos, pos[0] + 2);
                                        markMethodCalled(v2);
                                        // The marker operand from markMethodCalled is a string, so
                                        // this check always fails. A method reference cannot
                                        // supply an offset.
                                        if (!isNumericType(v2[0].type))
                                            return false;
                                        offset = (int) v2[0].longValue;
                                        break;

                                    // {n} reuses an operand already on the stack. The extra
                                    // pos[0]++ steps past the character after the number, the
                                    // closing '}' of a well-formed placeholder. An index off the
                                    // stack or a non-integer entry fails.
                                    case '{': // '{'
                                    {
                                        int idt = (int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2);
                                        pos[0]++;
                                        if (idt < stack.size() && isNumericType(((Operand) stack.get(idt)).type)) {
                                            offset = (int) ((Operand) stack.get(idt)).longValue;
                                            break;
                                        }
                                        return false;
                                    }

                                    default:
                                        // A plain offset is parsed starting right after the '.'.
                                        offset = (int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 1);
                                        break;
                                }
                                // A second '.' gives the byte index. Digits are read directly;
                                // anything else must be a reference with at least one more
                                // character after its prefix.
                                if (pos[0] + 1 < expression.length() && expression.charAt(pos[0]) == '.') {
                                    char cShift;
                                    if (isDigit(cShift = expression.charAt(pos[0] + 1))) {
                                        encoding = (int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 1);
                                    } else if (pos[0] + 2 < expression.length()) {
                                        switch (cShift) {
                                            case '$': // '$'
                                                if (!loadRegister((int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2), v2))
                                                    return false;
                                                encoding = (int) v2[0].longValue;
                                                break;

                                            case '&': // '&'
                                                loadItem((int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2), v2);
                                                encoding = (int) v2[0].longValue;
                                                break;

                                            case '@': // '@'
                                                if (!loadVar((int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2), 0, v2))
                                                    return false;
                                                if (!isNumericType(v2[0].type))
                                                    return false;
                                                encoding = (int) v2[0].longValue;
                                                break;

                                            case '^': // '^'
                                                loadVarBytes((int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2), 0, -1, -1, '\0', v2);
                                                encoding = (int) v2[0].longValue;
                                                break;

                                            case '_': // '_'
                                                AddressUtils.parseNumberAt(expression, pos, pos[0] + 2);
                                                markMethodCalled(v2);
                                                if (!isNumericType(v2[0].type))
                                                    return false;
                                                encoding = (int) v2[0].longValue;
                                                break;

                                            case '{': // '{'
                                            {
                                                int idt = (int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2);
                                                pos[0]++;
                                                if (idt < stack.size() && isNumericType(((Operand) stack.get(idt)).type)) {
                                                    encoding = (int) ((Operand) stack.get(idt)).longValue;
                                                    break;
                                                }
                                                return false;
                                            }

                                            default:
                                                // Any other leading character is skipped, and the
                                                // number after it is read.
                                                encoding = (int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2);
                                                break;
                                        }
                                    }
                                    // A third '.' must start with a non-digit, which becomes the
                                    // length type letter (readVarBytes understands C, W and L);
                                    // the number after the letter is parsed too. A digit there
                                    // fails the evaluation.
                                    if (pos[0] + 1 < expression.length() && expression.charAt(pos[0]) == '.') {
                                        if (isDigit(unconvertType = expression.charAt(pos[0] + 1)))
                                            return false;
                                        radix = (int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2);
                                    }
                                }
                            }
                            if (c == '@') {
                                // table access: @N>@M.<index>
                                int savedPos = pos[0];
                                // The table form is tried only without an offset. The text must
                                // continue with '>@', a non-zero second number and a '.'. The
                                // value after the '.' is then added to the first number. Example:
                                // with register 2 holding 3, @10>@19.$2 loads variable 13. If the
                                // form does not match, pos is rolled back to just after the first
                                // number.
                                if (offset == 0 && pos[0] + 2 < expression.length() && expression.charAt(pos[0]) == '>'
                                        && expression.charAt(pos[0] + 1) == '@'
                                        && (int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2) != 0
                                        && pos[0] + 1 < expression.length() && expression.charAt(pos[0]) == '.') {
                                    int shift;
                                    switch (expression.charAt(pos[0] + 1)) {
                                        case '$': // '$'
                                            if (!loadRegister((int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2), v2))
                                                return false;
                                            shift = (int) v2[0].longValue;
                                            break;

                                        case '^': // '^'
                                            loadVarBytes((int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2), 0, -1, 0, '\0', v2);
                                            shift = (int) v2[0].longValue;
                                            break;

                                        case '{': // '{'
                                        {
                                            int idt;
                                            // A placeholder shift only needs its index on the
                                            // stack; its longValue is used whatever its type.
                                            if ((idt = (int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 2)) >= stack.size())
                                                return false;
                                            shift = (int) ((Operand) stack.get(idt)).longValue;
                                            break;
                                        }

                                        default:
                                            shift = (int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 1);
                                            break;
                                    }
                                    idx += shift;
                                } else {
                                    pos[0] = savedPos;
                                }
                                // '@' reads a described variable through loadVar, which adds the
                                // offset to the number.
                                if (!loadVar(idx, offset, v2)) {
                                    // a quoted '@' is taken literally
                                    if (k > 0 && expression.charAt(k - 1) == '\'' && k + 1 < expression.length()
                                            && expression.charAt(k + 1) == '\'') {
                                        // Stepping past the '@' leaves the quoted text for the
                                        // literal phase, which turns it into the character code of
                                        // '@'.
                                        k++;
                                        continue;
                                    }
                                    return false;
                                }
                                break;
                            }
                            // '^' reads the stored value through loadVarBytes, with the parsed
                            // index as byte index and the letter as length type.
                            loadVarBytes(idx, offset, encoding, radix, unconvertType, v2);
                            break;
                        }

                        case '_': // '_'
                            // A bare _n without parentheses gets the same marker operand as a call
                            // with arguments.
                            markMethodCalled(v2);
                            break;

                        default:
                            break;
                    }
                    // The reference text from k up to pos[0], with number and suffixes, becomes
                    // one placeholder. k moves to the placeholder's last character, so scanning
                    // resumes after it. Example: with an empty stack, $3+1 becomes {0}+1.
                    String s = new StringBuilder().append("{").append(stack.size()).append("}").toString();
                    stack.add(v2[0]);
                    if (LOG.isDebugEnabled())
                        LOG.debug(new StringBuilder().append("Stack: ").append(stack.size()).toString());
                    String s2 = expression.substring(0, k) + s;
                    if (pos[0] < expression.length())
                        s2 += expression.substring(pos[0]);
                    expression = s2;
                    k = k + s.length() - 1;
                    break;
                }
                default:
                    break;
            }
        }

        // unary boolean negation
        for (int k = 0; (k + 1) < expression.length(); ) {
            // Each '!' that is not part of '!=' must be followed by a placeholder. The operand it
            // names is negated in place, and the '!' with its placeholder shrinks to just the
            // placeholder. Literals become placeholders only in the next phase, so !0 fails here
            // while !(0) works. A doubled !! also fails, since the first '!' is followed by
            // another '!'.
            int idx;
            if ((idx = expression.indexOf('!', k)) == -1)
                break;
            if (expression.charAt(idx + 1) == '=') {
                k = idx + 2;
                continue;
            }
            if (AddressUtils.nextNonBlankChar(expression, pos, idx + 1) != '{') {
                LOG.warn("Unary Boolean ! No operand! Expression");
                return false;
            }
            int length;
            // The index must be on the stack. pos[0] + 1 below skips the character after the
            // number, the placeholder's '}'.
            if ((length = (int) AddressUtils.parseNumberAt(expression, pos, pos[0] + 1)) >= stack.size())
                return false;
            boolean boolvalue;
            Operand o = (Operand) stack.get(length);
            // Truth value: booleans as stored, integers and doubles when non-zero, strings when
            // non-null and non-empty, and any other type, untyped included, counts as true.
            // Example: a slot holding integer 0 becomes boolean true.
            if (o.type == 101) {
                boolvalue = o.boolValue;
            } else if (isNumericType(o.type)) {
                boolvalue = o.longValue != 0L;
            } else if (o.type == 73) {
                boolvalue = o.doubleValue != 0.0D;
            } else if (isStringType(o.type)) {
                boolvalue = o.stringValue != null && o.stringValue.length() > 0;
            } else {
                boolvalue = true;
            }
            // A defined operand becomes a boolean (101) that holds the negated truth value; an
            // undefined one (0) keeps its error text.
            if (o.type != 0)
                o.type = 101;
            o.boolValue = !boolvalue;
            String s = new StringBuilder().append("{").append(length).append("}").toString();
            String s2 = expression.substring(0, idx) + s;
            if (pos[0] + 1 < expression.length())
                s2 += expression.substring(pos[0] + 1);
            expression = s2;
            // The search for the next '!' resumes at the end of the shortened placeholder.
            k = idx + s.length() - 1;
        }

        // character and number literals
        boolean inBraces = false;
        // Pushes character literals, ':'-prefixed numbers, hex numbers and decimal numbers as new
        // operands. inBraces keeps the digits inside an existing placeholder from being read as
        // numbers.
        for (int k = 0; k < expression.length(); k++) {
            boolean found = false;
            char cc;
            if ((cc = expression.charAt(k)) == '\'') {
                // 'x' gives the character code of x. A four-character quoted form whose third
                // character is t or n gives 9 or 10, as with '\t' and '\n'. Any other quoted text
                // is left alone.
                if (k + 2 < expression.length() && expression.charAt(k + 2) == '\'') {
                    v0.longValue = expression.charAt(k + 1);
                    v0.type = 2;
                    found = true;
                    pos[0] = k + 3;
                } else if (k + 3 < expression.length() && expression.charAt(k + 3) == '\'') {
                    if (expression.charAt(k + 2) == 't') {
                        v0.longValue = 9L;
                    } else {
                        if (expression.charAt(k + 2) != 'n') {
                            continue;
                        }
                        v0.longValue = 10L;
                    }
                    v0.type = 2;
                    found = true;
                    pos[0] = k + 4;
                }
            } else {
                if (cc == ':') {
                    // A ':' followed by a number is pushed as that number, e.g. :5 gives 5. This
                    // branch is not held back by inBraces.
                    v0.longValue = AddressUtils.parseNumberAt(expression, pos, k + 1);
                    v0.type = 2;
                } else {
                    if (cc == '{') {
                        inBraces = true;
                        continue;
                    }
                    if (cc == '}') {
                        inBraces = false;
                        continue;
                    }
                    // 0x outside a placeholder is handed whole to the number parser, starting at
                    // its '0'.
                    if (k + 2 < expression.length() && expression.substring(k, k + 2).toLowerCase().equals("0x") && !inBraces) {
                        v0.longValue = AddressUtils.parseNumberAt(expression, pos, k);
                        v0.type = 2;
                    } else {
                        if (!isDigit(cc) || inBraces) {
                            continue;
                        }
                        // A decimal number followed by '.' becomes a double (type 73).
                        // Double.parseDouble reads the whole span, so 1.5 gives 1.5. Without the
                        // '.' it is an integer of type 2.
                        long value = AddressUtils.parseNumberAt(expression, pos, k);
                        if (pos[0] < expression.length() && expression.charAt(pos[0]) == '.') {
                            AddressUtils.parseNumberAt(expression, pos, pos[0] + 1);
                            v0.doubleValue = Double.parseDouble(expression.substring(k, pos[0]));
                            v0.type = 73;
                        } else {
                            v0.longValue = value;
                            v0.type = 2;
                        }
                    }
                }
                found = true;
            }
            if (found) {
                // A fresh Operand is pushed because v0 is reused by the next literal. Only the
                // type, long value and double value are copied, the only fields a literal sets.
                Operand o = new Operand(v0.type);
                o.longValue = v0.longValue;
                o.doubleValue = v0.doubleValue;
                String s = new StringBuilder().append("{").append(stack.size()).append("}").toString();
                stack.add(o);
                if (LOG.isDebugEnabled())
                    LOG.debug(new StringBuilder().append("Stack: ").append(stack.size()).toString());
                String s2 = expression.substring(0, k) + s;
                if (pos[0] < expression.length())
                    s2 += expression.substring(pos[0]);
                expression = s2;
                // As in the reference phase, k jumps to the end of the new placeholder.
                k = k + s.length() - 1;
            }
        }

        // binary operators, in the order given by Operation.byPriority()
        Operator[] operations;
        // All occurrences of one operator are folded, left to right, before the next operator in
        // the array from Operator.copyValues is considered. An operator earlier in the array is
        // therefore applied first wherever it occurs, and repeats of one operator associate to the
        // left, so {0}-{1}-{2} computes ({0}-{1})-{2}.
        int count = (operations = Operator.copyValues()).length;
        for (int n = 0; n < count; n++) {
            Operator op = operations[n];
            int from = 0;
            int opIdx;
            while (from < expression.length() && (opIdx = expression.indexOf(op.symbol, from)) != -1) {
                int leftOpen = -1;
                int leftClose = -1;
                int opStart;
                // Walks left from the operator over blanks. A '}' must come first, and the walk
                // then continues back to its '{', which marks the left operand. Any other
                // character met before a '}' ends the walk with no left operand.
                for (opStart = opIdx - 1; opStart >= 0; opStart--) {
                    if (expression.charAt(opStart) != ' ') {
                        if (expression.charAt(opStart) == '}') {
                            leftClose = opStart;
                        } else {
                            if (expression.charAt(opStart) == '{') {
                                leftOpen = opStart;
                                break;
                            }
                            if (leftClose == -1) {
                                break;
                            }
                        }
                    }
                }
                boolean unary = false;
                int left = -1;
                // Without a left placeholder only '-' is allowed, read as unary minus starting at
                // the operator itself. Any other operator then fails, e.g. *{1}.
                if (leftOpen == -1) {
                    if (op != Operator.MINUS) {
                        LOG.warn(new StringBuilder().append("No left operand for ").append(op.symbol).append(" ").append(expression)
                                .append("; Expression").toString());
                        return false;
                    }
                    unary = true;
                    opStart = opIdx;
                } else {
                    left = (int) AddressUtils.parseNumberAt(expression, pos, leftOpen + 1);
                }
                int rightOpen;
                // The right operand is the first placeholder anywhere after the operator, not
                // necessarily next to it. Any text between them is dropped by the rewrite.
                if ((rightOpen = expression.indexOf('{', opIdx)) == -1) {
                    LOG.warn(new StringBuilder().append("No right operand for ").append(op.symbol).append(" ").append(expression)
                            .append("; Expression").toString());
                    return false;
                }
                int right = (int) AddressUtils.parseNumberAt(expression, pos, rightOpen + 1);
                Operand res;
                // Unary minus writes into the right operand's own slot, because left is set to
                // right. Any integer type is negated into type 2, a double stays type 73, and
                // other types fail.
                if (unary) {
                    left = right;
                    Operand operand;
                    if (isNumericType((operand = (Operand) stack.get(right)).type)) {
                        res = new Operand(2);
                        res.longValue = -operand.longValue;
                    } else {
                        if (operand.type != 73) {
                            LOG.warn(new StringBuilder().append("Wrong operand type for unary '-' operation ").append(expression)
                                    .append(" Expression").toString());
                            return false;
                        }
                        res = new Operand(73);
                        res.doubleValue = -operand.doubleValue;
                    }
                } else {
                    // applyOperation returns a new Operand, or null when the operand types do not
                    // fit the operator.
                    res = applyOperation(op, (Operand) stack.get(left), (Operand) stack.get(right));
                }
                if (res == null) {
                    return false;
                }
                // The result overwrites the left slot's Operand field by field, so no new slot is
                // used. Every stack entry or v2 element holding that same object sees the new
                // value.
                Operand target = (Operand) stack.get(left);
                target.type = res.type;
                target.longValue = res.longValue;
                target.doubleValue = res.doubleValue;
                target.stringValue = res.stringValue;
                target.boolValue = res.boolValue;
                // Text from the left placeholder through the right one's '}' collapses to {left},
                // and the next search starts right after it. Example: {0} + {1} holding 2 and 3
                // leaves {0} holding 5.
                String s = new StringBuilder().append("{").append(left).append("}").toString();
                String s2 = expression.substring(0, opStart) + s;
                if (pos[0] + 1 < expression.length()) {
                    s2 += expression.substring(pos[0] + 1);
                }
                expression = s2;
                from = opStart + s.length() - 1;
                from++;
            }
        }

        // collect the remaining results; a text that left no operand (a bare word) names nothing
        if (expression.indexOf('{') == -1) {
            LOG.warn("No operand in expression " + expression);
            return false;
        }
        // The first placeholder becomes v2[0]. Further placeholders fill v2[1], v2[2] and so on
        // until the array is full, and priority[0] receives the count filled, which is at least 1.
        // Example: {0} {3} with a two-element v2 collects slots 0 and 3 and a count of 2.
        int first = (int) AddressUtils.parseNumberAt(expression, pos, expression.indexOf('{') + 1);
        v2[0] = (Operand) stack.get(first);
        int n;
        int next;
        for (n = 1; n < v2.length && (next = expression.indexOf('{', pos[0])) != -1; n++) {
            int idx = (int) AddressUtils.parseNumberAt(expression, pos, next + 1);
            v2[n] = (Operand) stack.get(idx);
        }
        priority[0] = n;
        return true;
    }

    /**
     * Combines two operands for one binary operator into a fresh Operand. Integer types give type
     * 2, any mix with the double type 73 gives 73, and comparisons give the boolean type 101. It
     * returns null after a warning when the types do not fit the operator. When an operand is
     * undefined, it returns an untyped operand that carries that operand's error text.
     */
    private static Operand applyOperation(Operator op, Operand left, Operand right) {
        boolean leftTrue = true;
        Operand result = new Operand(0);
        // Both operands must be typed, except for '&&' and '||', which handle undefined operands
        // themselves. Any other case goes to the error pass-through after the switch.
        if (left.type != 0 && right.type != 0 || op == Operator.LOR || op == Operator.LAND) {
            switch (op) {
                case BAND:
                    if (isNumericType(left.type) && isNumericType(right.type)) {
                        result.type = 2;
                        // Bitwise and works on the long values; doubles, strings and booleans are
                        // rejected.
                        result.longValue = left.longValue & right.longValue;
                        return result;
                    }
                    LOG.warn("wrong operand type for bitwise '&',expression");
                    return null;
                case BOR:
                    if (isNumericType(left.type) && isNumericType(right.type)) {
                        result.type = 2;
                        result.longValue = left.longValue | right.longValue;
                        return result;
                    }
                    LOG.warn("wrong operand type for bitwise '|',expression");
                    return null;
                case MULT:
                    if (isNumericType(left.type) && isNumericType(right.type)) {
                        result.type = 2;
                        // Long multiplication wraps around on overflow, as Java long arithmetic
                        // does. Mixed operands are widened to double.
                        result.longValue = left.longValue * right.longValue;
                        return result;
                    }
                    if (isNumericType(left.type) && right.type == 73) {
                        result.type = 73;
                        result.doubleValue = left.longValue * right.doubleValue;
                        return result;
                    }
                    if (left.type == 73 && isNumericType(right.type)) {
                        result.type = 73;
                        result.doubleValue = left.doubleValue * right.longValue;
                        return result;
                    }
                    if (left.type == 73 && right.type == 73) {
                        result.type = 73;
                        result.doubleValue = left.doubleValue * right.doubleValue;
                        return result;
                    }
                    LOG.warn("wrong operand type for '*',expression");
                    return null;
                case DIV:
                    // division by zero yields 0
                    if (isNumericType(left.type) && isNumericType(right.type)) {
                        result.type = 2;
                        if (right.longValue != 0L) {
                            result.longValue = left.longValue / right.longValue;
                            return result;
                        }
                        result.longValue = 0L;
                        return result;
                    }
                    if (isNumericType(left.type) && right.type == 73) {
                        result.type = 73;
                        if (right.doubleValue != 0.0) {
                            result.doubleValue = left.longValue / right.doubleValue;
                            return result;
                        }
                        result.doubleValue = 0.0;
                        return result;
                    }
                    if (left.type == 73 && isNumericType(right.type)) {
                        result.type = 73;
                        if (right.longValue != 0L) {
                            result.doubleValue = left.doubleValue / right.longValue;
                            return result;
                        }
                        result.doubleValue = 0.0;
                        return result;
                    }
                    if (left.type == 73 && right.type == 73) {
                        result.type = 73;
                        if (right.doubleValue != 0.0) {
                            result.doubleValue = left.doubleValue / right.doubleValue;
                            return result;
                        }
                        result.doubleValue = 0.0;
                        return result;
                    }
                    LOG.warn("wrong operand type for '/',expression");
                    return null;
                case ADD:
                    if (isNumericType(left.type) && isNumericType(right.type)) {
                        result.type = 2;
                        result.longValue = left.longValue + right.longValue;
                        return result;
                    }
                    if (isNumericType(left.type) && right.type == 73) {
                        result.type = 73;
                        result.doubleValue = left.longValue + right.doubleValue;
                        return result;
                    }
                    if (left.type == 73 && isNumericType(right.type)) {
                        result.type = 73;
                        result.doubleValue = left.doubleValue + right.longValue;
                        return result;
                    }
                    if (left.type == 73 && right.type == 73) {
                        result.type = 73;
                        result.doubleValue = left.doubleValue + right.doubleValue;
                        return result;
                    }
                    if (isStringType(left.type) && isStringType(right.type)) {
                        result.type = left.type;
                        // Concatenation keeps the left operand's type. When that is one of the
                        // address types, the result stays an address type.
                        result.stringValue = left.stringValue + right.stringValue;
                        return result;
                    }
                    LOG.warn("wrong operand type for '+',expression");
                    return null;
                case MINUS:
                    if (isNumericType(left.type) && isNumericType(right.type)) {
                        result.type = 2;
                        result.longValue = left.longValue - right.longValue;
                        return result;
                    }
                    if (isNumericType(left.type) && right.type == 73) {
                        result.type = 73;
                        result.doubleValue = left.longValue - right.doubleValue;
                        return result;
                    }
                    if (left.type == 73 && isNumericType(right.type)) {
                        result.type = 73;
                        result.doubleValue = left.doubleValue - right.longValue;
                        return result;
                    }
                    if (left.type == 73 && right.type == 73) {
                        result.type = 73;
                        result.doubleValue = left.doubleValue - right.doubleValue;
                        return result;
                    }
                    LOG.warn("wrong operand type for '-',expression");
                    return null;
                case LE:
                    if (isNumericType(left.type) && isNumericType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.longValue <= right.longValue;
                        return result;
                    }
                    // A long compared with a double is converted to double by Java's numeric
                    // promotion.
                    if (isNumericType(left.type) && right.type == 73) {
                        result.type = 101;
                        result.boolValue = left.longValue <= right.doubleValue;
                        return result;
                    }
                    if (left.type == 73 && isNumericType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.doubleValue <= right.longValue;
                        return result;
                    }
                    if (left.type == 73 && right.type == 73) {
                        result.type = 101;
                        result.boolValue = left.doubleValue <= right.doubleValue;
                        return result;
                    }
                    if (isStringType(left.type) && isStringType(right.type)) {
                        result.type = 101;
                        // Strings are ordered by String.compareTo, i.e. by UTF-16 code units, so
                        // "B" sorts before "a".
                        result.boolValue = left.stringValue.compareTo(right.stringValue) <= 0;
                        return result;
                    }
                    LOG.warn("wrong operand type for '<=',expression");
                    return null;
                case GE:
                    if (isNumericType(left.type) && isNumericType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.longValue >= right.longValue;
                        return result;
                    }
                    if (isNumericType(left.type) && right.type == 73) {
                        result.type = 101;
                        result.boolValue = left.longValue >= right.doubleValue;
                        return result;
                    }
                    if (left.type == 73 && isNumericType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.doubleValue >= right.longValue;
                        return result;
                    }
                    if (left.type == 73 && right.type == 73) {
                        result.type = 101;
                        result.boolValue = left.doubleValue >= right.doubleValue;
                        return result;
                    }
                    if (isStringType(left.type) && isStringType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.stringValue.compareTo(right.stringValue) >= 0;
                        return result;
                    }
                    LOG.warn("wrong operand type for '>=',expression");
                    return null;
                case LT:
                    if (isNumericType(left.type) && isNumericType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.longValue < right.longValue;
                        return result;
                    }
                    if (isNumericType(left.type) && right.type == 73) {
                        result.type = 101;
                        result.boolValue = left.longValue < right.doubleValue;
                        return result;
                    }
                    if (left.type == 73 && isNumericType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.doubleValue < right.longValue;
                        return result;
                    }
                    if (left.type == 73 && right.type == 73) {
                        result.type = 101;
                        result.boolValue = left.doubleValue < right.doubleValue;
                        return result;
                    }
                    if (isStringType(left.type) && isStringType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.stringValue.compareTo(right.stringValue) < 0;
                        return result;
                    }
                    LOG.warn("wrong operand type for '<',expression");
                    return null;
                case GT:
                    if (isNumericType(left.type) && isNumericType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.longValue > right.longValue;
                        return result;
                    }
                    if (isNumericType(left.type) && right.type == 73) {
                        result.type = 101;
                        result.boolValue = left.longValue > right.doubleValue;
                        return result;
                    }
                    if (left.type == 73 && isNumericType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.doubleValue > right.longValue;
                        return result;
                    }
                    if (left.type == 73 && right.type == 73) {
                        result.type = 101;
                        result.boolValue = left.doubleValue > right.doubleValue;
                        return result;
                    }
                    if (isStringType(left.type) && isStringType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.stringValue.compareTo(right.stringValue) > 0;
                        return result;
                    }
                    LOG.warn("wrong operand type for '>',expression");
                    return null;
                case EQ:
                    if (isNumericType(left.type) && isNumericType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.longValue == right.longValue;
                        return result;
                    }
                    if (isNumericType(left.type) && right.type == 73) {
                        result.type = 101;
                        result.boolValue = left.longValue == right.doubleValue;
                        return result;
                    }
                    if (left.type == 73 && isNumericType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.doubleValue == right.longValue;
                        return result;
                    }
                    if (left.type == 73 && right.type == 73) {
                        result.type = 101;
                        result.boolValue = left.doubleValue == right.doubleValue;
                        return result;
                    }
                    if (left.type == 101 && right.type == 101) {
                        result.type = 101;
                        result.boolValue = left.boolValue == right.boolValue;
                        return result;
                    }
                    if (isStringType(left.type) && isStringType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.stringValue.equals(right.stringValue);
                        return result;
                    }
                    // Operands of unrelated types, such as a number and a string, are simply
                    // unequal. The result is false rather than an error.
                    result.type = 101;
                    result.boolValue = false;
                    return result;
                case NE:
                    if (isNumericType(left.type) && isNumericType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.longValue != right.longValue;
                        return result;
                    }
                    if (isNumericType(left.type) && right.type == 73) {
                        result.type = 101;
                        result.boolValue = left.longValue != right.doubleValue;
                        return result;
                    }
                    if (left.type == 73 && isNumericType(right.type)) {
                        result.type = 101;
                        result.boolValue = left.doubleValue != right.longValue;
                        return result;
                    }
                    if (left.type == 73 && right.type == 73) {
                        result.type = 101;
                        result.boolValue = left.doubleValue != right.doubleValue;
                        return result;
                    }
                    if (left.type == 101 && right.type == 101) {
                        result.type = 101;
                        result.boolValue = left.boolValue != right.boolValue;
                        return result;
                    }
                    if (isStringType(left.type) && isStringType(right.type)) {
                        result.type = 101;
                        result.boolValue = !left.stringValue.equals(right.stringValue);
                        return result;
                    }
                    // Unrelated types always compare as not equal, so the result is true.
                    result.type = 101;
                    result.boolValue = true;
                    return result;
                case LAND:
                {
                    // Truth of each side: booleans as stored, integers and doubles when non-zero,
                    // strings when non-null and non-empty. A left operand of any other type,
                    // undefined included, keeps the initial true.
                    if (left.type == 101) {
                        leftTrue = left.boolValue;
                    } else if (isNumericType(left.type)) {
                        leftTrue = left.longValue != 0L;
                    } else if (left.type == 73) {
                        leftTrue = left.doubleValue != 0.0;
                    } else if (isStringType(left.type)) {
                        leftTrue = left.stringValue != null && left.stringValue.length() != 0;
                    }
                    boolean rightTrue;
                    if (right.type == 101) {
                        rightTrue = right.boolValue;
                    } else if (isNumericType(right.type)) {
                        rightTrue = right.longValue != 0L;
                    } else if (right.type == 73) {
                        rightTrue = right.doubleValue != 0.0;
                    } else if (isStringType(right.type)) {
                        rightTrue = right.stringValue != null && right.stringValue.length() != 0;
                    } else {
                        // An undefined or unlisted right operand matters only when the left is
                        // true. Then the untyped result carries the right's error text, so the
                        // error travels on. With a false left, the result is simply false.
                        if (leftTrue) {
                            result.stringValue = right.stringValue;
                            return result;
                        }
                        rightTrue = false;
                    }
                    result.type = 101;
                    result.boolValue = leftTrue && rightTrue;
                    return result;
                }
                case LOR:
                {
                    if (left.type == 101) {
                        leftTrue = left.boolValue;
                    } else if (isNumericType(left.type)) {
                        leftTrue = left.longValue != 0L;
                    } else if (left.type == 73) {
                        leftTrue = left.doubleValue != 0.0;
                    } else if (isStringType(left.type)) {
                        leftTrue = left.stringValue != null && left.stringValue.length() != 0;
                    }
                    boolean rightTrue;
                    if (right.type == 101) {
                        rightTrue = right.boolValue;
                    } else if (isNumericType(right.type)) {
                        rightTrue = right.longValue != 0L;
                    } else if (right.type == 73) {
                        rightTrue = right.doubleValue != 0.0;
                    } else if (isStringType(right.type)) {
                        rightTrue = right.stringValue != null && right.stringValue.length() != 0;
                    } else {
                        // An unlisted right type takes the left's truth. With an undefined left,
                        // both count as true and the result is true.
                        rightTrue = leftTrue;
                    }
                    result.type = 101;
                    result.boolValue = leftTrue || rightTrue;
                    return result;
                }
                default:
                    // An operator without a case here gives back the untyped operand with no error
                    // text.
                    return result;
            }
        }
        // an undefined operand passes its error text on
        if (left.type == 0) {
            // When both operands are undefined, the left operand's text wins.
            result.stringValue = left.stringValue;
        } else {
            result.stringValue = right.stringValue;
        }
        return result;
    }

    private boolean unescape(String text, Operand v2[]) {
        int pos[] = new int[1];
        for (int i = 0; i < text.length(); i++) {
            char ch;
            if ((ch = text.charAt(i)) == '\\') {
                // A backslash as the very last character is kept as it is.
                if (++i >= text.length()) {
                    break;
                }
                char escaped;
                switch (escaped = text.charAt(i)) {
                    // \", \. and \_ drop the backslash and keep the character. i moves back so the
                    // loop's increment lands just past the kept character.
                    case '"':
                    case '.':
                    case '_':
                        i--;
                        text = text.substring(0, i) + text.substring(i + 1);
                        break;
                    case '$':
                    case '%':
                    case '&':
                    case '@':
                    case '^':
                    {
                        // A reference prefix at the end of the text has no number and fails.
                        if (i + 1 >= text.length()) {
                            lastError = "no number for reg,var,item,...";
                            return false;
                        }
                        // nv is the reference number; pos ends just after it and marks the end of
                        // the text to replace.
                        long nv = AddressUtils.parseNumberAt(text, pos, i + 1);
                        switch (escaped) {
                            case '$':
                                if (!loadRegister((int) nv, v2)) {
                                    return false;
                                }
                                break;
                            case '%':
                                if (!loadItemText((int) nv, v2)) {
                                    return false;
                                }
                                break;
                            case '&':
                                loadItem((int) nv, v2);
                                break;
                            case '@':
                                if (!loadVar((int) nv, 0, v2)) {
                                    return false;
                                }
                                break;
                            case '^':
                            {
                                // \^n takes the same .offset.index suffix as ^ in parseTerms,
                                // without the length-type part. The value is rendered as text
                                // because readVarBytes is called with asText true.
                                int varIdx = (int) nv;
                                int offset = 0;
                                int byteIndex = -1;
                                if (pos[0] + 1 < text.length() && text.charAt(pos[0]) == '.') {
                                    switch (text.charAt(pos[0] + 1)) {
                                        case '$':
                                            if (!loadRegister((int) AddressUtils.parseNumberAt(text, pos, pos[0] + 2), v2)) {
                                                return false;
                                            }
                                            offset = (int) v2[0].longValue;
                                            break;
                                        case '&':
                                            loadItem((int) AddressUtils.parseNumberAt(text, pos, pos[0] + 2), v2);
                                            offset = (int) v2[0].longValue;
                                            break;
                                        case '@':
                                            if (!loadVar((int) AddressUtils.parseNumberAt(text, pos, pos[0] + 2), 0, v2)) {
                                                return false;
                                            }
                                            if (!isNumericType(v2[0].type)) {
                                                return false;
                                            }
                                            offset = (int) v2[0].longValue;
                                            break;
                                        // An x or X after the dot sets no offset and consumes
                                        // nothing.
                                        case 'X':
                                        case 'x':
                                            break;
                                        case '^':
                                            loadVarBytes((int) AddressUtils.parseNumberAt(text, pos, pos[0] + 2), 0, -1, -1, '\0', v2);
                                            offset = (int) v2[0].longValue;
                                            break;
                                        case '_':
                                            AddressUtils.parseNumberAt(text, pos, pos[0] + 2);
                                            markMethodCalled(v2);
                                            if (!isNumericType(v2[0].type)) {
                                                return false;
                                            }
                                            offset = (int) v2[0].longValue;
                                            break;
                                        case '{':
                                        {
                                            int idt = (int) AddressUtils.parseNumberAt(text, pos, pos[0] + 2);
                                            pos[0]++;
                                            if (!isNumericType(((Operand) stack.get(idt)).type)) {
                                                return false;
                                            }
                                            offset = (int) ((Operand) stack.get(idt)).longValue;
                                            break;
                                        }
                                        default:
                                        {
                                            int numberStart = pos[0] + 1;
                                            offset = (int) AddressUtils.parseNumberAt(text, pos, numberStart);
                                            if (pos[0] == numberStart) {
                                                // a plain '.' after the variable is kept as text
                                                offset = 0;
                                                pos[0]--;
                                            }
                                            break;
                                        }
                                    }
                                    if (pos[0] + 1 < text.length() && text.charAt(pos[0]) == '.') {
                                        char indexChar;
                                        if (isDigit(indexChar = text.charAt(pos[0] + 1))) {
                                            // A digit after the second '.' is read as the byte
                                            // index. A reference there needs at least one more
                                            // character after its prefix.
                                            byteIndex = (int) AddressUtils.parseNumberAt(text, pos, pos[0] + 1);
                                        } else if (pos[0] + 2 < text.length()) {
                                            switch (indexChar) {
                                                case '$':
                                                    if (!loadRegister((int) AddressUtils.parseNumberAt(text, pos, pos[0] + 2), v2)) {
                                                        return false;
                                                    }
                                                    byteIndex = (int) v2[0].longValue;
                                                    break;
                                                case '&':
                                                    loadItem((int) AddressUtils.parseNumberAt(text, pos, pos[0] + 2), v2);
                                                    byteIndex = (int) v2[0].longValue;
                                                    break;
                                                case '@':
                                                    if (!loadVar((int) AddressUtils.parseNumberAt(text, pos, pos[0] + 2), 0, v2)) {
                                                        return false;
                                                    }
                                                    if (!isNumericType(v2[0].type)) {
                                                        return false;
                                                    }
                                                    byteIndex = (int) v2[0].longValue;
                                                    break;
                                                case '^':
                                                    loadVarBytes((int) AddressUtils.parseNumberAt(text, pos, pos[0] + 2), 0, -1, -1, '\0', v2);
                                                    byteIndex = (int) v2[0].longValue;
                                                    break;
                                                case '_':
                                                    AddressUtils.parseNumberAt(text, pos, pos[0] + 2);
                                                    markMethodCalled(v2);
                                                    if (!isNumericType(v2[0].type)) {
                                                        return false;
                                                    }
                                                    byteIndex = (int) v2[0].longValue;
                                                    break;
                                                case '{':
                                                {
                                                    int idt = (int) AddressUtils.parseNumberAt(text, pos, pos[0] + 2);
                                                    pos[0]++;
                                                    if (!isNumericType(((Operand) stack.get(idt)).type)) {
                                                        return false;
                                                    }
                                                    byteIndex = (int) ((Operand) stack.get(idt)).longValue;
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                                // With no index the whole variable is formatted as text; with an
                                // index, the single byte's value is written in decimal.
                                readVarBytes(varIdx, offset, byteIndex, -1, '\0', v2, true);
                                break;
                            }
                            default:
                                break;
                        }
                        // The reference, from its backslash up to pos[0], is replaced by the
                        // value's text. i is set to the last inserted character, so inserted text
                        // is never scanned again for escapes.
                        i--;
                        String s = operandToString(v2[0]);
                        String s1 = text.substring(0, i) + s;
                        if (pos[0] < text.length()) {
                            s1 = s1 + text.substring(pos[0]);
                        }
                        text = s1;
                        i = i + s.length() - 1;
                        break;
                    }
                    // \\ becomes a single backslash that the loop then steps over. Example: \\$1
                    // yields the literal text \$1, not a register value.
                    case '\\':
                        i--;
                        text = text.substring(0, i) + "\\" + text.substring(i + 2);
                        break;
                    // \n and \t become a newline and a tab character.
                    case 'n':
                    case 't':
                    {
                        i--;
                        String s;
                        if (escaped == 'n') {
                            s = "\n";
                        } else {
                            s = "\t";
                        }
                        text = text.substring(0, i) + s + text.substring(i + 2);
                        break;
                    }
                    default:
                        // A backslash before a digit is dropped, e.g. \5 gives 5. Before any other
                        // character, both the backslash and the character are kept.
                        if (isDigit(escaped)) {
                            i--;
                            text = text.substring(0, i) + text.substring(i + 1);
                        }
                        break;
                }
            }
        }
        // Type 4 is the string type that operandToString returns unchanged.
        v2[0] = new Operand(4);
        v2[0].stringValue = text;
        return true;
    }

    /**
     * Renders an operand as text. Integers become decimal, type 4 its string, and types 5, 64 and
     * 7 go through AddressUtils.formatAddress. Booleans become true or false and doubles use
     * Double.toString. Everything else, including untyped operands and the string types 1, 3 and
     * 68, gives <ERROR TYPE!>.
     */
    static String operandToString(Operand operand) {
        String s;
        if (isNumericType(operand.type)) {
            s = Long.toString(operand.longValue);
        } else if (operand.type == 4) {
            s = operand.stringValue;
        } else if (operand.type != 5 && operand.type != 64 && operand.type != 7) {
            if (operand.type == 101) {
                s = Boolean.toString(operand.boolValue);
            } else if (operand.type == 73) {
                s = Double.toString(operand.doubleValue);
            } else {
                s = "<ERROR TYPE!>";
            }
        } else {
            StringBuffer buffer = new StringBuffer();
            AddressUtils.formatAddress(operand.stringValue, buffer);
            s = buffer.toString();
        }
        return s;
    }

    /**
     * Loads a described variable. idx plus offset must have an entry in the context's description,
     * and the context must have items. The value is resolved, passed through the entry's
     * parseValue, and its wire form stored in v2[0]. Example: idx 10 and offset 3 read entry 13. A
     * parseValue result of 0 fails without setting lastError.
     */
    private boolean loadVar(int idx, int offset, Operand v2[]) {
        int itemId = idx + offset;
        MibItem item;
        if (context.items != null && (item = context.description.findEntry(itemId, context)) != null) {
            Variable entry = context.resolveValue(0, itemId, true);
            if (item.parseValue(context, entry.data, false, null, null) == 0) {
                return false;
            }
            v2[0] = entry.data.toWire();
            return true;
        }
        lastError = new StringBuilder().append("undefined item:").append(itemId).toString();
        return false;
    }

    /**
     * Non-text form of readVarBytes: the whole value as an operand, or one byte as a number.
     */
    private boolean loadVarBytes(int idx, int offset, int encoding, int radix, char unconvertType, Operand v2[]) {
        return readVarBytes(idx, offset, encoding, radix, unconvertType, v2, false);
    }

    /**
     * Reads variable idx at offset. With byteIndex -1 it reads the whole value; otherwise it reads
     * one element chosen by lengthType. asText turns the result into a type 4 string for unescape.
     */
    private boolean readVarBytes(int idx, int offset, int byteIndex, int radix, char lengthType, Operand v2[], boolean asText) {
        // indexes above 1000 refer to the variables of the global context
        if (idx > 1000) {
            // Delegates to the primary window's evaluator with the number reduced by 1000, so
            // ^1005 reads variable 5 there while 1000 itself stays local. Without a primary window
            // the read fails with no error text.
            if (context.context != null && context.context.primaryWindow != null) {
                CtrlWindow globalContext;
                return (globalContext = context.context.primaryWindow).evaluator.loadVarBytes(idx - 1000, offset, byteIndex, radix, lengthType, v2);
            }
            return false;
        }
        Variable entry;
        // An undefined variable becomes an untyped operand whose text names it, the form that
        // evaluateInternal later shows to the user.
        if ((entry = context.resolveValue(idx, offset, false, false)) == null) {
            v2[0] = new Operand(0);
            v2[0].stringValue = new StringBuilder().append("var ").append(context.formatVarName(idx, '^')).append(".").append(offset).append(" is undefined")
                    .toString();
            lastError = new StringBuilder().append("no var=^").append(idx).append(".").append(offset).toString();
            return false;
        }
        if (byteIndex == -1) {
            if (!asText) {
                v2[0] = entry.data.toWire();
            } else {
                v2[0] = new Operand(4);
                StringBuffer buffer = new StringBuffer("");
                entry.data.formatValue(buffer, entry.data.getType());
                v2[0].stringValue = buffer.toString();
                int end;
                // The formatted text is cut at the first NUL character, if there is one.
                if ((end = v2[0].stringValue.indexOf(0)) != -1) {
                    v2[0].stringValue = v2[0].stringValue.substring(0, end);
                }
            }
        } else {
            v2[0] = new Operand(2);
            switch (lengthType) {
                // No letter, or 'C', reads the character at byteIndex narrowed to a byte and
                // mapped into 0..255. A character 0xE9 gives (byte) -23, plus 256 is 233. A
                // negative index falls through to 'W' and then 'L', whose range check leaves the
                // value 0.
                case '\0':
                case 'C':
                    if (byteIndex >= 0) {
                        v2[0].longValue = (byte) entry.data.charAt(byteIndex);
                        if (v2[0].longValue < 0L) {
                            v2[0].longValue = (char) (int) (256L + v2[0].longValue);
                        }
                        break;
                    }
                // 'W' reads the same single byte as 'C'.
                case 'W':
                    if (byteIndex >= 0) {
                        v2[0].longValue = (byte) entry.data.charAt(byteIndex);
                        if (v2[0].longValue < 0L) {
                            v2[0].longValue = (char) (int) (256L + v2[0].longValue);
                        }
                        break;
                    }
                case 'L':
                    // 'L' takes an element of getCharValues. An index outside that array leaves
                    // the value 0.
                    if (byteIndex >= 0 && byteIndex < entry.data.getCharValues().length) {
                        v2[0].longValue = entry.data.getCharValues()[byteIndex];
                    }
                    break;
                default:
                    // Any other length letter fails and leaves the value 0.
                    lastError = "invalid byte length type ";
                    v2[0].longValue = 0L;
                    return false;
            }
            // In text form the number is written in decimal, e.g. 233 gives "233".
            if (asText) {
                v2[0].type = 4;
                v2[0].stringValue = new StringBuilder().append(v2[0].longValue).toString();
            }
        }
        return true;
    }

    /**
     * Reads register idx from the context's variables array into a type 2 operand. Without the
     * array it fails with lastError set.
     */
    private boolean loadRegister(int idx, Operand v2[]) {
        if (context.variables == null) {
            lastError = new StringBuilder().append("No Register:").append(idx).toString();
            return false;
        }
        v2[0] = new Operand(2);
        v2[0].longValue = context.variables[idx];
        return true;
    }

    /**
     * Reads global number idx through ScriptCommands3.getGlobalNumber into a type 2 operand, and
     * always returns true.
     */
    private boolean loadItem(int idx, Operand v2[]) {
        v2[0] = new Operand(2);
        v2[0].longValue = ScriptCommands3.getGlobalNumber(context, idx, -1);
        return true;
    }

    /**
     * Reads global string idx through ScriptCommands3.getGlobalString into a type 4 operand. A
     * failed read returns false, leaves v2 unchanged and sets no lastError.
     */
    private boolean loadItemText(int idx, Operand v2[]) {
        StringBuffer buffer = new StringBuffer();
        if (!ScriptCommands3.getGlobalString(context, idx, buffer, -1)) {
            return false;
        }
        v2[0] = new Operand(4);
        v2[0].stringValue = buffer.toString();
        return true;
    }

    /**
     * Replaces v2[0] with a type 4 marker string and executes nothing; later steps compute with
     * that marker. Where an integer offset or index is needed, the marker fails the integer check.
     */
    private static boolean markMethodCalled(Operand v2[]) {
        v2[0] = new Operand(4);
        v2[0].stringValue = "Method Called!";
        return true;
    }

    /**
     * Accepts only ASCII '0' to '9', unlike Character.isDigit, which also accepts other Unicode
     * digits.
     */
    private static boolean isDigit(char c) {
        if (c >= '0' && c <= '9') {
            return true;
        }
        return false;
    }

    // evaluates "<first>>@<last>.<index expression>" and loads the variable at first + index
    final int loadTableEntry(String expression, Operand v2[]) {
        // Returns 0 when the text lacks the '>@' and '.' shape. Returns -1 when the index
        // expression fails, the index is over the range, or the variable cannot be loaded, and 1
        // once v2[0] holds the entry. The index is evaluated with evaluateInternal, which clears
        // the shared stack and lastError. Example: 10>@19.$2 with register 2 holding 3 loads
        // variable 13.
        int pos[] = new int[1];
        long result[] = new long[1];
        int first = (int) AddressUtils.parseNumber(expression, pos);
        int p = pos[0];
        if (expression.charAt(p++) != '>') {
            return 0;
        }
        if (expression.charAt(p++) != '@') {
            return 0;
        }
        int last = (int) AddressUtils.parseNumberAt(expression, pos, p);
        int q = pos[0];
        if (expression.charAt(q++) != '.') {
            return 0;
        }
        String indexExpression = expression.substring(q);
        if (!evaluateInternal(indexExpression, result, null, null)) {
            return -1;
        }
        long index;
        // The table spans last - first + 1 entries, so an index equal to last - first is still
        // accepted. With 10 and 19, index 9 loads variable 19 and index 10 shows the range
        // message.
        if ((index = result[0]) > last - first) {
            context.view.showMessage("index is out of table range");
            return -1;
        }
        if (!loadVar((int) (first + index), 0, v2)) {
            return -1;
        }
        return 1;
    }

    /**
     * The seven type codes whose value lives in longValue and which arithmetic treats as integers.
     */
    private static boolean isNumericType(int type) {
        if (type != 2 && type != 65 && type != 66 && type != 67 && type != 70 && type != 74 && type != 75) {
            return false;
        }
        return true;
    }

    /**
     * The seven type codes whose value lives in stringValue. They include 5, 7 and 64, which
     * operandToString formats as addresses, so '+' and the comparisons also accept those.
     */
    static boolean isStringType(int type) {
        if (type != 4 && type != 5 && type != 1 && type != 7 && type != 64 && type != 68 && type != 3) {
            return false;
        }
        return true;
    }
}
