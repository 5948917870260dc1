package com.text.format;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;
import java.util.Vector;

/**
 * Stand-in for the outside C-style printf/scanf library the program was built against (not in the
 * repository, served by no registry). The program calls it under several method names; every one of
 * them is a thin overload of one printf core ({@link #vsprintf}) or one scanf core ({@link #vsscanf}).
 * <p>
 * printf: %d %i %u %x %X %o %c %s %f %e %E %g %G %% with the flags "-+ 0#", widths and precisions
 * (also "*"); the length modifiers h, l, ll, L are dropped. When the only argument is a Vector or an
 * Object[], its elements are the argument list.
 * <p>
 * scanf: appends the converted items to a Vector and returns how many were converted. %d %i %u %x %X %o
 * give Integer (BigInteger with l/ll), %f %e %g (any length) give BigDecimal, %s a blank-free String,
 * %c a Character (a String with a width); "*" skips the item. A blank in the format skips blanks,
 * other text must match; scanning stops at the first mismatch. A BufferedReader is read like a C
 * stream (one call goes on where the last one stopped); running out of it while the format still
 * wants input throws EOFException.
 */
public final class Formatter {

    private Formatter() {
    }

    // ---------------------------------------------------------------- printf to a String

    public static String format(String fmt, Object... args) throws IOException {
        return vsprintf(fmt, args);
    }

    public static String sprintf(String fmt, Object... args) throws IOException {
        return vsprintf(fmt, args);
    }

    public static String formatNumber(String fmt, double value) throws IOException {
        return vsprintf(fmt, new Object[] { Double.valueOf(value) });
    }

    public static String formatNumber(String fmt, long value) throws IOException {
        return vsprintf(fmt, new Object[] { Long.valueOf(value) });
    }

    public static String formatVector(String fmt, Vector args) throws IOException {
        return vsprintf(fmt, new Object[] { args });
    }

    public static String formatList(String fmt, Vector args) throws IOException {
        return vsprintf(fmt, new Object[] { args });
    }

    // ---------------------------------------------------------------- printf to a Writer

    public static void format(Writer out, String fmt, Object... args) throws IOException {
        out.write(vsprintf(fmt, args));
    }

    public static void print(Writer out, String fmt, Object... args) throws IOException {
        out.write(vsprintf(fmt, args));
    }

    public static void fprintf(Writer out, String fmt, Object... args) throws IOException {
        out.write(vsprintf(fmt, args));
    }

    public static void write(Writer out, String fmt, Object... args) throws IOException {
        out.write(vsprintf(fmt, args));
    }

    public static void printDouble(Writer out, String fmt, double value) throws IOException {
        out.write(vsprintf(fmt, new Object[] { Double.valueOf(value) }));
    }

    public static void printArray(Writer out, String fmt, Object[] args) throws IOException {
        out.write(vsprintf(fmt, args));
    }

    public static void printVector(Writer out, String fmt, Vector args) throws IOException {
        out.write(vsprintf(fmt, new Object[] { args }));
    }

    // ---------------------------------------------------------------- scanf

    public static int scan(String src, String fmt, Vector out) throws IOException {
        return vsscanf(new Input(src), fmt, out);
    }

    public static int scan(BufferedReader src, String fmt, Vector out) throws IOException {
        return vsscanf(new Input(src), fmt, out);
    }

    public static int scanf(String src, String fmt, Vector out) throws IOException {
        return vsscanf(new Input(src), fmt, out);
    }

    public static int sscanf(String src, String fmt, Vector out) throws IOException {
        return vsscanf(new Input(src), fmt, out);
    }

    public static int parse(String src, String fmt, Vector out) throws IOException {
        return vsscanf(new Input(src), fmt, out);
    }

    public static int scanString(String src, String fmt, Vector out) throws IOException {
        return vsscanf(new Input(src), fmt, out);
    }

    public static int formatFields(String src, String fmt, Vector out) throws IOException {
        return vsscanf(new Input(src), fmt, out);
    }

    public static int scanReader(BufferedReader src, String fmt, Vector out) throws IOException {
        return vsscanf(new Input(src), fmt, out);
    }

    // ---------------------------------------------------------------- printf core

    private static final BigInteger TWO_32 = BigInteger.ONE.shiftLeft(32);
    private static final BigInteger TWO_64 = BigInteger.ONE.shiftLeft(64);

    private static String vsprintf(String fmt, Object[] args) throws IOException {
        if (args != null && args.length == 1) {
            if (args[0] instanceof Vector)
                args = ((Vector) args[0]).toArray();
            else if (args[0] instanceof Object[])
                args = (Object[]) args[0];
        }
        if (args == null)
            args = new Object[0];
        StringBuilder sb = new StringBuilder(fmt.length() + 16);
        int next = 0;
        int n = fmt.length();
        int i = 0;
        while (i < n) {
            char c = fmt.charAt(i++);
            if (c != '%' || i >= n) {
                sb.append(c);
                continue;
            }
            if (fmt.charAt(i) == '%') {
                sb.append('%');
                i++;
                continue;
            }
            int start = i - 1;
            boolean left = false, plus = false, space = false, zero = false, alt = false;
            for (; i < n; i++) {
                char f = fmt.charAt(i);
                if (f == '-') left = true;
                else if (f == '+') plus = true;
                else if (f == ' ') space = true;
                else if (f == '0') zero = true;
                else if (f == '#') alt = true;
                else break;
            }
            int width = -1;
            if (i < n && fmt.charAt(i) == '*') {
                width = toLong(arg(args, next++, fmt)).intValue();
                if (width < 0) {
                    left = true;
                    width = -width;
                }
                i++;
            } else {
                for (; i < n && Character.isDigit(fmt.charAt(i)); i++)
                    width = Math.max(width, 0) * 10 + (fmt.charAt(i) - '0');
            }
            int prec = -1;
            if (i < n && fmt.charAt(i) == '.') {
                i++;
                prec = 0;
                if (i < n && fmt.charAt(i) == '*') {
                    prec = toLong(arg(args, next++, fmt)).intValue();
                    i++;
                } else {
                    for (; i < n && Character.isDigit(fmt.charAt(i)); i++)
                        prec = prec * 10 + (fmt.charAt(i) - '0');
                }
            }
            boolean isLong = false;
            for (; i < n && "hlLqjzt".indexOf(fmt.charAt(i)) >= 0; i++)
                if (fmt.charAt(i) != 'h')
                    isLong = true;
            if (i >= n) {
                sb.append(fmt, start, n);
                break;
            }
            char conv = fmt.charAt(i++);
            String body;
            String sign = "";
            String prefix = "";
            boolean numeric = true;
            switch (conv) {
            case 'd':
            case 'i':
            case 'u':
            case 'x':
            case 'X':
            case 'o': {
                Object a = arg(args, next++, fmt);
                BigInteger v = toLong(a);
                if (v.signum() < 0 && conv != 'd' && conv != 'i')
                    v = v.add(isLong || a instanceof Long || a instanceof BigInteger ? TWO_64 : TWO_32);
                int radix = conv == 'o' ? 8 : (conv == 'x' || conv == 'X') ? 16 : 10;
                body = v.abs().toString(radix);
                if (conv == 'X')
                    body = body.toUpperCase(Locale.ROOT);
                if (prec == 0 && v.signum() == 0)
                    body = "";
                while (body.length() < prec)
                    body = "0" + body;
                if (v.signum() < 0)
                    sign = "-";
                else if (radix == 10 && conv != 'u')
                    sign = plus ? "+" : space ? " " : "";
                if (alt && v.signum() != 0 && radix == 16)
                    prefix = conv == 'X' ? "0X" : "0x";
                else if (alt && radix == 8 && !body.startsWith("0"))
                    prefix = "0";
                if (prec >= 0)
                    zero = false;
                break;
            }
            case 'f':
            case 'F':
            case 'e':
            case 'E':
            case 'g':
            case 'G': {
                Object a = arg(args, next++, fmt);
                Object v = toReal(a);
                boolean neg;
                if (v instanceof BigDecimal) {
                    neg = ((BigDecimal) v).signum() < 0;
                    v = ((BigDecimal) v).abs();
                } else {
                    double d = ((Double) v).doubleValue();
                    neg = d < 0 || (d == 0 && 1 / d < 0);
                    v = Double.valueOf(Math.abs(d));
                }
                sign = neg ? "-" : plus ? "+" : space ? " " : "";
                if (prec < 0)
                    prec = 6;
                if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite())) {
                    body = ((Double) v).isNaN() ? "nan" : "inf";
                    zero = false;
                } else if (conv == 'g' || conv == 'G') {
                    int p = prec == 0 ? 1 : prec;
                    BigDecimal bd = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(((Double) v).doubleValue());
                    int x = 0;
                    if (bd.signum() != 0) {
                        String e = String.format(Locale.ROOT, "%." + (p - 1) + "e", bd);
                        x = Integer.parseInt(e.substring(e.indexOf('e') + 1));
                    }
                    if (p > x && x >= -4)
                        body = String.format(Locale.ROOT, "%." + (p - 1 - x) + "f", bd);
                    else
                        body = String.format(Locale.ROOT, "%." + (p - 1) + "e", bd);
                    if (!alt) {
                        int e = body.indexOf('e');
                        String mant = e < 0 ? body : body.substring(0, e);
                        if (mant.indexOf('.') >= 0) {
                            mant = mant.replaceAll("0+$", "");
                            if (mant.endsWith("."))
                                mant = mant.substring(0, mant.length() - 1);
                        }
                        body = mant + (e < 0 ? "" : body.substring(e));
                    }
                } else {
                    body = String.format(Locale.ROOT, "%." + prec + Character.toLowerCase(conv), v);
                    if (alt && prec == 0 && body.indexOf('.') < 0) {
                        int e = body.indexOf('e');
                        body = e < 0 ? body + "." : body.substring(0, e) + "." + body.substring(e);
                    }
                }
                if (Character.isUpperCase(conv))
                    body = body.toUpperCase(Locale.ROOT);
                break;
            }
            case 'c': {
                Object a = arg(args, next++, fmt);
                if (a instanceof Character)
                    body = a.toString();
                else if (a instanceof Number)
                    body = String.valueOf((char) ((Number) a).intValue());
                else
                    body = a == null || a.toString().length() == 0 ? "" : a.toString().substring(0, 1);
                numeric = false;
                break;
            }
            case 's': {
                Object a = arg(args, next++, fmt);
                body = a == null ? "(null)" : a instanceof char[] ? new String((char[]) a) : a.toString();
                if (prec >= 0 && body.length() > prec)
                    body = body.substring(0, prec);
                numeric = false;
                break;
            }
            default:
                // not a conversion: the text stays as written
                sb.append(fmt, start, i);
                continue;
            }
            int fill = width - sign.length() - prefix.length() - body.length();
            if (fill <= 0)
                sb.append(sign).append(prefix).append(body);
            else if (left)
                sb.append(sign).append(prefix).append(body).append(repeat(' ', fill));
            else if (zero && numeric)
                sb.append(sign).append(prefix).append(repeat('0', fill)).append(body);
            else
                sb.append(repeat(' ', fill)).append(sign).append(prefix).append(body);
        }
        return sb.toString();
    }

    private static Object arg(Object[] args, int index, String fmt) throws IOException {
        if (index >= args.length)
            throw new IOException("too few arguments for format \"" + fmt + "\"");
        return args[index];
    }

    private static String repeat(char c, int count) {
        char[] a = new char[count];
        java.util.Arrays.fill(a, c);
        return new String(a);
    }

    private static BigInteger toLong(Object a) throws IOException {
        if (a instanceof BigInteger)
            return (BigInteger) a;
        if (a instanceof BigDecimal)
            return ((BigDecimal) a).toBigInteger();
        if (a instanceof Number)
            return BigInteger.valueOf(((Number) a).longValue());
        if (a instanceof Character)
            return BigInteger.valueOf(((Character) a).charValue());
        if (a instanceof Boolean)
            return ((Boolean) a).booleanValue() ? BigInteger.ONE : BigInteger.ZERO;
        try {
            return new BigInteger(String.valueOf(a).trim());
        } catch (NumberFormatException e) {
            throw new IOException("not a number: " + a);
        }
    }

    private static Object toReal(Object a) throws IOException {
        if (a instanceof BigDecimal)
            return a;
        if (a instanceof BigInteger)
            return new BigDecimal((BigInteger) a);
        if (a instanceof Number)
            return Double.valueOf(((Number) a).doubleValue());
        try {
            return Double.valueOf(String.valueOf(a).trim());
        } catch (NumberFormatException e) {
            throw new IOException("not a number: " + a);
        }
    }

    // ---------------------------------------------------------------- scanf core

    /** Characters of a String, or of a BufferedReader read one at a time with a one-character push-back. */
    private static final class Input {
        private final String text;
        private final BufferedReader reader;
        private int pos;

        Input(String text) {
            this.text = text == null ? "" : text;
            this.reader = null;
        }

        Input(BufferedReader reader) {
            this.text = null;
            this.reader = reader;
        }

        /** next character, or -1 at the end */
        int read() throws IOException {
            if (reader == null)
                return pos < text.length() ? text.charAt(pos++) : -1;
            reader.mark(1);
            return reader.read();
        }

        /** gives back the character last read */
        void unread(int c) throws IOException {
            if (c < 0)
                return;
            if (reader == null)
                pos--;
            else
                reader.reset();
        }

        /** the format still wants input but there is none */
        int end(int count) throws IOException {
            if (reader != null)
                throw new EOFException("end of input after " + count + " items");
            return count;
        }
    }

    private static int vsscanf(Input in, String fmt, Vector out) throws IOException {
        int count = 0;
        int n = fmt.length();
        int i = 0;
        while (i < n) {
            char c = fmt.charAt(i);
            if (Character.isWhitespace(c)) {
                skipBlanks(in);
                i++;
                continue;
            }
            if (c != '%' || i + 1 >= n || fmt.charAt(i + 1) == '%') {
                int ch = in.read();
                if (ch < 0)
                    return in.end(count);
                if (ch != c) {
                    in.unread(ch);
                    return count;
                }
                i += c == '%' && i + 1 < n ? 2 : 1;
                continue;
            }
            i++;
            boolean skip = false;
            if (fmt.charAt(i) == '*') {
                skip = true;
                i++;
            }
            int width = 0;
            for (; i < n && Character.isDigit(fmt.charAt(i)); i++)
                width = width * 10 + (fmt.charAt(i) - '0');
            if (width <= 0)
                width = Integer.MAX_VALUE;
            boolean isLong = false;
            for (; i < n && "hlLqjzt".indexOf(fmt.charAt(i)) >= 0; i++)
                if (fmt.charAt(i) != 'h')
                    isLong = true;
            if (i >= n)
                break;
            char conv = fmt.charAt(i++);
            if (conv != 'c')
                skipBlanks(in);
            int ch = in.read();
            if (ch < 0)
                return in.end(count);
            in.unread(ch);
            StringBuilder tok = new StringBuilder();
            Object item;
            switch (conv) {
            case 'd':
            case 'i':
            case 'u':
            case 'x':
            case 'X':
            case 'o': {
                int radix = conv == 'o' ? 8 : (conv == 'x' || conv == 'X') ? 16 : 10;
                ch = in.read();
                if ((ch == '-' || ch == '+') && tok.length() < width) {
                    tok.append((char) ch);
                    ch = in.read();
                }
                int digits = 0;
                if (ch == '0' && (radix == 16 || conv == 'i') && tok.length() < width) {
                    // a leading 0x (or, for %i, 0 for octal) chooses the base
                    digits++;
                    ch = in.read();
                    if ((ch == 'x' || ch == 'X') && tok.length() + 1 < width) {
                        radix = 16;
                        digits = 0;
                        ch = in.read();
                    } else if (conv == 'i') {
                        radix = 8;
                    }
                    if (digits > 0)
                        tok.append('0');
                }
                while (ch >= 0 && tok.length() < width && Character.digit((char) ch, radix) >= 0) {
                    tok.append((char) ch);
                    digits++;
                    ch = in.read();
                }
                in.unread(ch);
                if (digits == 0)
                    return count;
                BigInteger v = new BigInteger(tok.charAt(0) == '+' ? tok.substring(1) : tok.toString(), radix);
                item = isLong ? (Object) v : (Object) Integer.valueOf(v.intValue());
                break;
            }
            case 'f':
            case 'F':
            case 'e':
            case 'E':
            case 'g':
            case 'G':
            case 'a': {
                ch = in.read();
                if ((ch == '-' || ch == '+') && tok.length() < width) {
                    tok.append((char) ch);
                    ch = in.read();
                }
                int digits = 0;
                boolean dot = false;
                while (ch >= 0 && tok.length() < width && (Character.isDigit((char) ch) || (ch == '.' && !dot))) {
                    if (ch == '.')
                        dot = true;
                    else
                        digits++;
                    tok.append((char) ch);
                    ch = in.read();
                }
                if (digits > 0 && (ch == 'e' || ch == 'E') && tok.length() < width) {
                    int mark = tok.length();
                    tok.append('e');
                    ch = in.read();
                    if ((ch == '-' || ch == '+') && tok.length() < width) {
                        tok.append((char) ch);
                        ch = in.read();
                    }
                    int exp = 0;
                    while (ch >= 0 && tok.length() < width && Character.isDigit((char) ch)) {
                        tok.append((char) ch);
                        exp++;
                        ch = in.read();
                    }
                    if (exp == 0)
                        tok.setLength(mark);
                }
                in.unread(ch);
                if (digits == 0)
                    return count;
                item = new BigDecimal(tok.toString());
                break;
            }
            case 's':
                ch = in.read();
                while (ch >= 0 && tok.length() < width && !Character.isWhitespace((char) ch)) {
                    tok.append((char) ch);
                    ch = in.read();
                }
                in.unread(ch);
                item = tok.toString();
                break;
            case 'c': {
                if (width == Integer.MAX_VALUE)
                    width = 1;
                while (tok.length() < width && (ch = in.read()) >= 0)
                    tok.append((char) ch);
                item = width == 1 ? (Object) Character.valueOf(tok.charAt(0)) : (Object) tok.toString();
                break;
            }
            default:
                // an unknown conversion matches nothing
                return count;
            }
            if (!skip) {
                out.addElement(item);
                count++;
            }
        }
        return count;
    }

    private static void skipBlanks(Input in) throws IOException {
        int ch;
        while ((ch = in.read()) >= 0 && Character.isWhitespace((char) ch))
            ;
        in.unread(ch);
    }
}
