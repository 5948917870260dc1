package com.telvavex.util;

import com.text.format.Formatter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class contains static string utility methods
 */
public class AddressUtils {
    /** our Logger */
    private static final Logger log = Logger.getLogger(AddressUtils.class.getName());

    /**
     * This method takes a string and splits it into fields using the specified
     * separator character. This method specifically handles white space separated
     * fields (sep==' ') in a special manner. <p>
     * Delimiter characters inside double-quoted text do not split fields. <p>
     *
     * @param ch the delimiter to split on (special handling for ' ' if its space)
     * @param txt the text string to split into fields
     * @param max the maximum number of fields to return (the last one is the remainder)
     * @return the fields found
     */
    public static String[] splitFields(char ch,String txt,int max) {
        int fld=0, start, fieldStart, len=txt.length();
        String[] ret;
        char lastch=0, tmp;
        boolean quotes=false,contin=false;

        ret = new String[max];
        if (ch == '\t') {
            // just skip leading blanks
            for (start=0; start < len && txt.charAt(start) == ' '; start++) {}
            if (start >= len) {
                return(new String[0]);
            }
        } else {
        // Any other separator, space included, also skips leading tabs, so blank-only input yields
        // an empty array.
        if ((start=skipBlanks(txt,0)) == -1) {
            return(new String[0]);
        }
        }

        fieldStart = start;
        while (start < len) {
            if ((tmp = txt.charAt(start++)) == '"') {
                quotes = !quotes;
                continue;
            }
            if (quotes) {
                continue;
            }
            // For a space separator a tab counts as a space, so mixed blanks split fields the same
            // way.
            if (tmp==9 && ch==' ') {
                tmp = ' ';
            }
            if (tmp!=' ') {
                lastch=tmp;
            }
            if (tmp == ch) {
                // With a space separator, a blank right after a comma does not end the field, so
                // "a, b" stays one field. lastch ignores blanks, so several blanks after the comma
                // are all absorbed.
                if (ch==' ' && lastch==',') {
                    continue;
                }
                // Once max-1 fields are stored, further separators are ignored and the final
                // substring keeps them, e.g. max=2 on "a b c" gives "a" and "b c".
                if (fld>=max-1) {
                    // the last field takes the remainder of the text
                    break;
                }
                // start has already moved past the separator, so start-1 is the separator's index
                // and is excluded from the field.
                ret[fld++]=txt.substring(fieldStart,start-1);
                if (ch != '\t') {
                    if ((start=skipBlanks(txt,start)) == -1) {
                        // Only blanks follow the separator; no trailing empty field is added, so
                        // "a " with a space separator yields just "a".
                        contin=true;
                        break;
                    }
                } else {
                    while (start < len && txt.charAt(start) == ' ') {
                        start++;
                    }
                }
                fieldStart = start;
                if (start >= len) {
                    // last field was empty
                    contin=true;
                    break;
                }
            }
        }
        if (!contin) {
            ret[fld++]=txt.substring(fieldStart);
        }

        // The array is full, so it is returned as is; otherwise it is trimmed to the fields
        // actually found.
        if (fld>=max) {
            return(ret);
        }
        String[] retn=new String[fld];
        for(int i1=0; i1<fld; i1++) {
            retn[i1]=ret[i1];
        }
        return(retn);
    }

    /**
     * This method strips the comment at the end of a configuration line if there is
     * one present. A comment starts with ';' or '//' outside of double quotes.
     *
     * @param txt the text string to strip comments from
     */
    public static String stripComment(String txt) {
        int strtloc = -1;
        boolean inQuotes = false;

        // find the beginning of the comment, if there is one
        for (int i=0; i < txt.length(); i++) {
            char test = txt.charAt(i);
            if (!inQuotes) {
            // A "//" counts only when at least one char follows it, so a line ending exactly in
            // "//" keeps it. A ';' always starts a comment outside quotes.
            if ((test == ';') || ((i + 2 < txt.length()) && txt.substring(i, i+2).equals("//"))) {
                // found the start of a comment
                strtloc = i;
                break;
            } else if (test == '"') {
                inQuotes = true;
            }
            } else if (test == '"') {
                inQuotes = false;
            }
                }
        // strip the comment
            if (strtloc != -1) {
            txt = txt.substring(0,strtloc);
        }

        return(txt);
    }

    /**
     * This method takes a matrix, and formats is as a protocol address. A
     * 32 bit IP address is always formatted in dotted decimal. Other address
     * lengths are formatted by InetAddress; if it rejects the length, txt
     * stays empty.
     *
     * @param addr the address to format
     * @param txt the buffer where the formatted address is returned
     * @param len the length of the address in bytes
     */
    public static void formatBinaryAddress(char addr[], StringBuffer txt, int len) {
        String retstr = "";
        txt.setLength(0);
        InetAddress ip = null;

        if (len == 4) {
            // Return IPV4 in dotted decimal
            retstr = (short)addr[0] + "." + (short)addr[1] + "." + (short)addr[2] + "." + (short)addr[3];
            txt.append(retstr);
        } else {
            // other lengths are left to InetAddress
            byte[] ipBytes = new byte[len];
            for (int i = 0; i < len; i++) {
                // Only the low 8 bits of each char reach InetAddress, which accepts only 4 or 16
                // byte arrays; any other length leaves ip null and txt empty.
                ipBytes[i] = (byte)addr[i];
            }
            try {
                ip = InetAddress.getByAddress(ipBytes);
            } catch (Exception uhE) {
            // invalid address length, nothing is appended
            }

                if (ip != null) {
                txt.append(ip.getHostAddress());
            }
        }

        return;
    }

    /**
     * This method takes a string, makes a character matrix out of it,
     * and formats it as a network address. It is a convenience method
     * which simply calls formatBinaryAddress with the appropriate args.
     *
     * @param addr the address string to format
     * @param txt the buffer where the formatted address is returned
     * @param len the length of the address in bytes
     */
    public static void formatAddressChars(String addr, StringBuffer txt, int len) {
        char [] addrArray = new char[len];
        // addr must hold at least len chars, or getChars throws.
        addr.getChars(0,len,addrArray,0);
        formatBinaryAddress(addrArray,txt,len);

        return;
    }

    /**
     * This method is overloaded to handle char arrays in addition to buffers.
     * It takes a string, and calls parseAddress with the appropriate args,
     * and is simply a convenience method.
     *
     * @param addrBytes the returned bytes are put here
     * @param str the string to parse and translate into protocol address bytes
     * @return the number of address bytes returned if successful, else zero
     */
    public static int parseAddressBytes(char [] addrBytes, String str) {
        int len=0;

        StringBuffer addrBuf = new StringBuffer("");
        if ((len=parseAddress(addrBuf,str)) == 0) {
            return(0);
        }
        // addrBytes must have room for 16 chars when str contains ':'.
        for (int i=0; i < len; i++) {
            addrBytes[i] = addrBuf.charAt(i);
        }

        return(len);
    }

    /**
     * Parses an IPv6 address literal into its 16 bytes; an IPv4-mapped one
     * (::ffff:a.b.c.d) gives its 16-byte form too.
     *
     * @param str the IPv6 address text (hex digits, ':' and '.' only: no name lookup is made)
     * @return the 16 address bytes, or null if str is no IPv6 address
     */
    private static byte[] parseInet6Bytes(String str) {
        if (!str.matches("[0-9A-Fa-f:.]+")) {
            return(null);
        }
        try {
            byte[] b = InetAddress.getByName(str).getAddress();
            if (b.length == 4) {
                b = new byte[] {0,0,0,0,0,0,0,0,0,0,(byte)0xff,(byte)0xff,b[0],b[1],b[2],b[3]};
            }
            return(b);
        } catch (Exception e) {
            return(null);
        }
    }

    /**
     * This method takes a string, and generates a protocol network address out
     * of it. A string containing a ':' is parsed as an IPv6 address (16 bytes),
     * anything else as a dotted decimal IPv4 address (4 bytes).
     *
     * @param addr the buffer where the returned address is placed
     * @param str the string to parse and translate into protocol address bytes
     * @return the number of address bytes returned if successful, else zero
     */
    public static int parseAddress(StringBuffer addr, String str) {
        // a ':' marks an IPv6 address
        if (str.indexOf(':') != -1) {
            byte[] bytes;
            if ((bytes = parseInet6Bytes(str)) == null) {
                return(0);
            }
            addr.setLength(0);
            try {
                for (int i=0; i < 16; i++) {
                    // Bytes are widened with sign extension, so a byte 0xFF becomes char 0xFFFF,
                    // not 0x00FF. Readers of addr must mask with 0xFF.
                    addr.append((char)bytes[i]);
                }
            } catch (Exception e) {
                return(0);
            }
            return(16);
        } else {
        Vector params = new Vector();

        try {
            int numMatched = Formatter.scan(str,"%d.%d.%d.%d",params);
            // no match test
            if (numMatched == 0) {
                return(0);
            }
        } catch (IOException ioe) {
            // partial match
            if (params.size() != 4) {
                // didn't get the required 4 bytes
                return(0);
            }
        }
        addr.setLength(0);
        try {
            for (int i=0; i < 4; i++) {
                long number = ((Integer)params.elementAt(i)).longValue();
                if ((number < 0) || (number > 255)) {
                    return(0);
                }
                addr.append((char)(int)number);
            }
        } catch (Exception e) {
            // keep what was appended so far
        }
            // 4 is returned even when the loop stopped early on an exception, so addr may then
            // hold fewer than 4 chars.
            return(4);
        }
    }

    /**
     * This method takes a string, makes a character matrix out of it, and
     * formats it as a list of numbers, each built from numberLen chars. The
     * template selects decimal ('d'), lower case hex ('x') or upper case hex,
     * zero padding of hex values ('0') and the delimiter (':' or '.').
     *
     * @param str the address string to format
     * @param txt the buffer where the formatted address is returned
     * @param template the format of each number
     * @param numberLen how many chars make up each number (1, 2 or 4)
     */
    public static void formatNumbers(String str, StringBuffer txt, String template, int numberLen) {
        long retval;
        char [] addr = new char[str.length()];

        str.getChars(0,str.length(),addr,0);
        // Zero or negative lengths are treated as one char per number.
        if (numberLen <= 1) {
            numberLen = 1;
        }
        if (template == null) {
            template = "%d.";
        }

        txt.setLength(0);
        // loop across the address, one number at a time
        for (int i=0; i < addr.length; i++) {
            String formatted = "";

            // take actual length into account
            retval = (long)addr[i];
            if (numberLen == 2) {
                // Big-endian: chars 0x01,0x02 give 258. numberLen 2 or 4 reads past the end and
                // throws unless the string length is a multiple of numberLen.
                retval = (addr[i] << 8) + addr[i+1];
                i++;
            } else if (numberLen != 1) {
                // The first char is widened to long before the shift, so values of 0x80 and
                // above in it stay positive.
                retval = ((long)addr[i] << 24) + (addr[i+1] << 16) + (addr[i+2] << 8) + addr[i+3];
                i += 3;
            }
            // take hex or decimal
            if (template.indexOf('d') != -1) {
                formatted = formatted + retval;
            } else {
                if (template.indexOf('x') != -1) {
                    // lower case
                    formatted = formatted + Long.toHexString(retval).toLowerCase();
                } else {
                    // upper case
                    formatted = formatted + Long.toHexString(retval).toUpperCase();
                }
                // add pad if necessary
                if (retval <= 0x0f && template.indexOf('0') != -1) {
                    formatted = "0" + formatted;
                }
            }
            // if this isn't the last number add the appropriate delimiter
            if ((i+1)<addr.length) {
                // ':' in the template wins over '.'; a template with neither joins numbers without
                // separators.
                if (template.indexOf(':') != -1) {
                    formatted = formatted + ':';
                } else if (template.indexOf('.') != -1) {
                    formatted = formatted + '.';
                }
            }
            // and finally, append this into the output string
            txt.append(formatted);
        }

        return;
    }

    /**
     * This method takes a string, makes a character matrix out of it,
     * and formats it as an address in decimal, dotted form. It is a
     * convenience method which simply calls formatNumbers with the
     * appropriate args.
     *
     * @param str the address string to format
     * @param txt the buffer where the formatted address is returned
     */
    public static void formatDotted(String str,StringBuffer txt) {
        formatNumbers(str,txt,"%d.",1);

        return;
    }

    /**
     * This method takes a number of network address longs and
     * formats the result as a dotted address
     *
     * @param addr the address values to format
     * @param txt the buffer where the formatted address is returned
     * @param len the number of values to format
     * @param type the maximum number of values to format
     */
    public static void formatLongs(long[] addr, StringBuffer txt, int len, int type) {
        txt.setLength(0);
        // type caps how many values are shown, then the array length caps it again.
        if (len > type) {
            len = type;
        }
        // can't copy more values than we have
        if (len > addr.length) {
            len = addr.length;
        }
        for (int i=0; i < len; i++) {
            String tmp = "" + addr[i];
            if (i != (len-1)) {
                tmp = tmp + '.';
            }
            txt.append(tmp);
        }

        return;
    }

    /**
     * This method takes a string, and generates a numeric character matrix out
     * of it using the format string format. Errors are logged.
     *
     * @param txt the buffer where the returned address is placed
     * @param str the string to parse and translate into protocol address bytes
     * @param template the format that is expected on the input
     * @param routesize how many chars each parsed number takes in txt
     * @return the number of chars returned if successful, zero for no input, else -1
     */
    public static int parseNumbers(StringBuffer txt, String str, String template, int routesize) {
        return(parseNumbersChecked(txt,str,template,routesize,true));
    }

    /**
     * This method handles numbers separated by dots/commas/etc, or in chunks
     * of a length given in the template, and stores each number as
     * routesize characters in txt.
     *
     * @param txt the buffer where the returned address is placed
     * @param str the string to parse and translate into protocol address bytes
     * @param template the format that is expected on the input
     * @param routesize how many chars each parsed number takes in txt
     * @param report should we log "invalid format" errors?
     * @return the number of chars returned if successful, zero for no input, else -1
     */
    public static int parseNumbersChecked(StringBuffer txt, String str, String template, int routesize,
       boolean report) {
        int i=0, j=0, alen=0, chunk=0, index=0;
        long cc;
        String subaddr=null;
        String [] fields = null;
        boolean useDelim=false;

        txt.setLength(0);

        if ((str == null) || (str.length() == 0)) {
            return(0);
        }

        if ((template == null) || (template.length() == 0)) {
            template = "%d.";
        }
        // if the template ends in one of the grouping chars, split the input on it
        char last = template.charAt(template.length()-1);
        // A template ending in one of these chars is split on that char into at most 50 fields;
        // e.g. "%d." splits "1.2.3" into three numbers.
        if (".:,-_/\\".indexOf(last) != -1) {
        fields = splitFields(last,str,50);
        alen = fields.length;
        useDelim=true;
        } else {
        // otherwise, the template gives the length of each chunk
        if ((chunk=(int)parseNumberAt(template,null,1)) == 0) {
        if (report) {
            log.error("invalid format\nmust have a delimiter or a length");
        }
            return(-1);
        }
        // Rounds up, so a trailing partial chunk still counts: 5 chars with chunk 2 gives 3
        // chunks.
        alen = (str.length()+(chunk-1))/chunk;
        str.charAt(0);
    }

        // loop across the fields
        for(i=0; i < alen; i++) {
        // if delimited, just use prepared fields
        if (useDelim) {
            subaddr = fields[i];
        } else {
            // the rest of the string from the current chunk on
            subaddr = str.substring(j);
        j += chunk;
        }
        // A "0x" prefix bypasses the template and is read as hex by parseNumberAt.
        if (subaddr.startsWith("0x") || subaddr.startsWith("0X")) {
            cc = parseNumberAt(subaddr,null,0);
        } else {
            Vector params = new Vector();

        try {
            int numMatched = Formatter.scan(subaddr,template,params);
            // no match test
            if (numMatched == 0) {
                return(-1);
            }
        } catch (IOException ioe) {
            // partial match
            if (params.size() == 0) {
                return(-1);
            }
        }
        cc = ((Integer)params.elementAt(0)).longValue();
        }
        // Numbers are stored big-endian, routesize chars each; values wider than that are not
        // checked and their high parts fill the top char.
        if (routesize <= 1) {
        // one char at a time setting
            txt.insert(index,(char)cc);
            index++;
        } else if (routesize == 2) {
        // e.g. cc=0x1234 gives 0x12 then 0x34.
        long coult = cc/256L;
            txt.insert(index,(char)coult);
            txt.insert((index+1),(char)(cc-(coult<<8L)));
            index += 2;
        } else {
            // Any routesize above 2 stores 4 chars.
            long coult = cc/0x1000000L;
            txt.insert(index,(char)coult);
            cc -= (coult<<24L);
            coult = cc/0x10000L;
            txt.insert(index+1,(char)coult);
            cc -= (coult<<16L);
            coult = cc/0x100L;
            txt.insert(index+2,(char)coult);
            cc -= (coult<<8L);
            txt.insert(index+3,(char)cc);
            index += 4;
        }
        }

        // return the total number of numbers we dealt with
        if (routesize==0) {
        return(alen);
    }

    // if our 'characters' are representing multi byte entities, that's
    // what we return here
    return(alen*routesize);
    }

    /**
     * This method takes a long integer and returns it with the upper 32
     * bits forced to zero
     *
     * @param val the long whose upper bits should be zeroed
     */
    public static long unsignedLow32(long val) {
        // Shifting left then logically right clears the top 32 bits: -1 becomes 0xFFFFFFFF.
        long mask = val<<32;
        mask = mask>>>32;
        return(mask);
    }

    /**
     * This method takes a string and an offset and returns the first non-
     * blank character in the string at or beyond the specified offset.
     *
     * @param txt the string to search for non-blank characters in
     * @param cur the offset to start searching at
     * @return the offset of the next non-blank character, -1 if none found
     */
    public static int skipBlanks(String txt, int cur) {
        char tmp = 0;

        if (txt == null) {
            return(-1);
        }
        for (int i=cur; i < txt.length(); i++) {
            if (((tmp = txt.charAt(i)) != ' ') && (tmp != '\t')) {
                return(i);
            }
        }
        // all blanks
        return(-1);
    }

    /**
     * This method takes a string and returns the offset of the last non-
     * blank character in the string.
     *
     * @param txt the string to search for non-blank characters in
     * @return the offset of the last non-blank character, -1 if none found
     */
    public static int lastNonBlank(String txt) {
        int    end = -1;

        if (txt == null) {
            return(end);
        }
        for (int i=txt.length()-1; i >= 0; i--) {
            char tmp;
            if (((tmp = txt.charAt(i)) != ' ') && (tmp != '\t')) {
                end = i;
                break;
            }
        }

        return(end);
    }

    /**
     * This method parses a number from the start of a string.
     *
     * @param txt the string containing a numeric string
     * @param ret if not null, the offset following the number is stored here
     * @return the parsed numeric long
     */
    public static long parseNumber(String txt,int [] ret) {
        return(parseNumberAt(txt,ret,0));
    }

    /**
     * This method parses a number from the start of a string.
     *
     * @param txt the string containing a numeric string
     * @return the parsed numeric long
     */
    public static long parseNumberDefault(String txt) {
        return(parseNumberAt(txt,null,0));
    }

    /**
     * This method walks a string starting at the location in start, and
     * parses a numeric value out of it. Leading blanks and a leading '-' are
     * allowed, and an 'x' switches to hexadecimal digits.
     *
     * @param txt the string containing a numeric string
     * @param ret if not null, the offset following the number is stored here
     * @param start the offset into the string to start at
     * @return the parsed numeric long
     */
    public static long parseNumberAt(String txt,int [] ret,int start) {
        boolean neg=false;
        boolean pos=false;
        long acc=0;
        int base=10;
        int i = start;

        if (txt == null) {
            log.warn("invalid null number");
            return(0);
        }

        // Only one '-' right at start is taken, before any leading blanks; a blank right after it
        // makes the result 0 with ret[0] 0.
        if ((i < txt.length()) && (txt.charAt(i) == '-')) {
            // minus sign negates the resulting number
            neg = true;
            if ((i+1 < txt.length()) && (txt.charAt((i+1)) == ' ')) {
                // spaces after negative sign - error
                if (ret != null) {
                    ret[0] = 0;
                }
                return(0);
            }
            i++;
        }
        char tmp;
        int j;
        for (j=i; j < txt.length(); j++) {
            tmp = txt.charAt(j);
            // Blanks are skipped only before the first non-blank char; a blank after the number
            // ends it.
            if (!pos) {
            if (tmp == ' ') {
                continue;
            }
            pos = true;
        }
            // Overflow is not checked; very long digit strings wrap around.
            if ((tmp >= '0') && (tmp <= '9')) {
            acc = (acc*base) + tmp - '0';
        } else {
            // An 'x' anywhere, not just after a leading '0', switches to base 16 for the digits
            // that follow; digits already read stay in base 10 value.
            if ((tmp=Character.toLowerCase(tmp)) == 'x') {
                base = 16;
            } else if ((base == 16) && (tmp >= 'a') && (tmp <= 'f')) {
            acc = (acc << 4) + tmp - 'a' + 10;
        } else {
            // finished - no match
            break;
        }
        }
        }
        if (neg) {
            acc = -acc;
        }
        if (ret != null) {
            // j is where parsing stopped, which equals start (or start+1 after '-') when no digit
            // was found; callers compare ret[0] with start to detect that.
            ret[0] = j;
        }
        return(acc);
    }

    /**
     * This method takes a string and a long array, and parses the string
     * for a list of numbers separated by dots <p>
     * example: 10.11.12.13 <p>
     * At most nums.length numbers are parsed.
     *
     * @param txt the string containing a numeric string
     * @param nums the array where the numeric values should be returned
     * @return the number of numbers returned, or -1 if a number is not followed by a dot
     */
    public static int parseNumberList(long [] nums,String txt) {
        int    i = 0;
        int    ret[] = new int[1];

        if ((txt == null) || (txt.length() == 0)) {
            return(0);
        }

        // gobble numbers as we find dots
        while (i < nums.length) {
            nums[i++] = parseNumberAt(txt,ret,0);
            // Ending one char short of the end also counts as done, so a single trailing char
            // after the last number is ignored; e.g. "1.2." returns 2.
            if (ret[0] >= (txt.length()-1)) {
                // we are done - exit loop succesfully
                break;
            }
            // the number must be followed by a dot
            if (txt.charAt(ret[0]) != '.') {
                return(-1);
            }
            // The rest after the dot is parsed from offset 0 on the next pass.
            txt = txt.substring(ret[0]+1);
        }

        // return how many numbers we actually got
        return(i);
    }

    /**
     * This method takes a long filepath and strips out all the leading dir
     * info and filename extension.
     *
     * @param path the path whose basename should be returned
     * @return the base name from the path
     */
    public static String baseName(String path) {
        return(stripPath(path,true));
    }

    /**
     * This method takes a long filepath and strips out all the leading dir
     * info and a leading '@'. OPTIONALLY, it can strip out the filename
     * extension as well.
     *
     * @param path the path whose basename should be returned
     * @param noext should we strip the extension from the name as well
     * @return the pathless name from the path
     */
    public static String stripPath(String path,boolean noext) {
        String s;
        int delim_pos,dot_pos;

        if (path.startsWith("@")) {
            path = path.substring(1);
        }
        s = path;

        // move past leading dir's, either type of slash
        if ((delim_pos=s.lastIndexOf('\\')) != -1) {
            s = s.substring(delim_pos+1);
        }
        if ((delim_pos=s.lastIndexOf('/')) != -1) {
            s = s.substring(delim_pos+1);
        }

        // Only the last extension is removed: "a.tar.gz" gives "a.tar".
        if ((noext == true) && ((dot_pos=s.lastIndexOf('.')) != -1)) {
            s = s.substring(0,dot_pos);
        }

        return(s);
    }

    /**
     * This method searches in a string for the first character that is not a space.
     *
     * @param s the string to scan
     * @param togp the offset of the found char is placed here
     * @param from where in the string to start searching
     * @return the non-blank char found, or '\0' if none are present
     */
    public static char nextNonBlankChar(String s, int [] togp, int from) {
        for (int i=from; i < s.length(); i++) {
        // Only the space 0x20 counts as blank here; tabs are returned as non-blank chars. togp is
        // left unchanged when nothing is found.
        if (s.charAt(i) != 0x20) {
            togp[0] = i;
            return(s.charAt(i));
        }
    }

        return('\0');
    }

    /**
     * This method looks up the label for a value in a comma separated template
     * such as "OK,Warning,5=Critical". Entries are numbered upward from fnip,
     * and "=N" after a label gives that entry the number N. The label of the
     * matching entry is placed into txt. An entry starting with '@' (optionally
     * followed by "~N" to add N) hands the rest of the template and the value
     * plus fnip to the formatter. Values below fnip need an '@' template.
     * If the value can't be resolved, txt gets "err=" and the value.
     *
     * @param val1 the value to look up
     * @param template the template string to look in
     * @param txt the buffer where the label is placed
     * @param fnip the number of the first entry
     * @return false if the value could not be resolved or formatted, else true
     */
    public static boolean formatSelection(int val1, String template, StringBuffer txt, int fnip) {
    int    ii,onv,start=0;
        int []  pos = new int[1];

    txt.setLength(0);
    try {
    if (val1 < fnip) {
        // below the range, only an '@' template can handle the value
    if (template.indexOf('@') == -1) {
        txt.append("err=");
        txt.append(val1);
        return false;
    }
            // The value handed to the formatter is val1+fnip, not val1.
            int optval = val1+fnip;
        // an optional '~' adds an offset to the value
        int option_offset = 0;
        ii=1;
            // The template must start with '@', since the check reads position 1 and any '~'
            // offset begins at 2; a template shorter than 2 chars throws.
            if (template.charAt(ii) == '~') {
                option_offset = (int)parseNumberAt(template,pos,2);
            ii = pos[0];
        }
            if (template.charAt(ii) == ',') {
            ii++;
        }
        txt.append(Formatter.formatNumber(template.substring(ii),optval+option_offset));
        return true;
    }
        // onv counts entries; an "=N" resets onv mid loop, so a later entry can jump past or back
        // to val1.
        for(onv=fnip; onv <= val1; onv++) {
        for (ii=start; ii < template.length(); ii++) {
            char test = template.charAt(ii);
            if (test == ',') {
            break;
        }
            if (test == '=') {
            // Continues after the number and leaves ii at the char following it, normally the ','
            // ending this entry.
            onv = (int)parseNumberAt(template,pos,ii+1);
            ii = pos[0];
            break;
        }
    }
    // found it, or at the end of the template
        if ((val1 == onv) || (ii == template.length())) {
        break;
    }
    start = ii+1;
    // start points at the next entry; a template ending in ',' makes this read past the end and
    // throw.
    if (template.charAt(start) == '@') {
        int optval = val1+fnip;
        int option_offset = 0;
            start++;
            if (template.charAt(start) == '~') {
                option_offset = (int)parseNumberAt(template,pos,start+1);
                start = pos[0];
            }
            if (template.charAt(start) == ',') {
                start++;
            }
        txt.append(Formatter.formatNumber(template.substring(start),optval+option_offset));
        return true;
    }
    }
    /* outside of loop - make sure we found what we were looking for */
    if (onv < val1) {
    txt.setLength(0);
    txt.append("err=");
    txt.append(val1);
    return false;
    }
    // copy the label of the matching entry
    ii = skipBlanks(template,start);
    while (ii != -1 && ii < template.length()) {
        char current = template.charAt(ii);
        ii++;
        // The label ends at its ',' or '=' so "5=Critical" style entries keep only the label text
        // before '='.
        if (current == ',' || current == '=') {
            return true;
        }
        txt.append(current);
    }
    return true;
    } catch (IOException iox) {
    	return false;
    }
}

    /**
     * This method searches through a string for an occurance of anysep char.
     *
     * @param str the string to search
     * @param anysep the list of chars to search for
     * @return the offset found if successful, else -1
     */
    public static int indexOfAnyChar(String str, String anysep) {
        return(indexOfAnyCharFrom(str,anysep,0));
    }

    /**
     * This method searches through a string for an occurance of anysep char.
     *
     * @param str the string to search
     * @param anysep the list of chars to search for
     * @param from the offset to start searching from
     * @return the offset found if successful, else -1
     */
    public static int indexOfAnyCharFrom(String str, String anysep, int from) {
        int    loc = -1;

        for (int i1=from; i1 < str.length(); i1++) {
        char tmp = str.charAt(i1);
        for (int i2=0; i2 < anysep.length(); i2++) {
            if (tmp == anysep.charAt(i2)) {
                return(i1);
            }
        }
    }

        return(loc);
    }

    /**
     * This method concatenates two strings together with a delimiter character.
     * The delimiter is added after the first string if there is one.
     *
     * @param str1 the first string to join
     * @param str2 the second string to join
     * @param delim the delimiter to place between the strings, or zero for none
     * @return the catenated string
     */
    public static String joinParts(String str1, String str2, char delim) {
        String buffer = "";

        if (str1 != null) {
            buffer = buffer + str1;
        }
        // The delimiter is added whenever str1 is present, even if str2 is null.
        if ((delim != (char)0) && (str1 != null)) {
            buffer = buffer + delim;
        }
        if (str2 != null) {
            buffer = buffer + str2;
        }

        return(buffer);
    }

    /**
     * This method returns a count of how many fields in a string.
     *
     * @param txt the string to count fields in
     * @param ch the field separator
     * @return the number of fields in the string
     */
    public static int countFields(String txt,char ch) {
        int cnt=0,fp=0,cp=0;

        // count each non-blank start, then move past the next separator
        while ((fp=skipBlanks(txt,cp)) != -1) {
        cnt++;
        if ((cp=txt.indexOf(ch,fp)) == -1) {
        break;
    }
        cp++;
    }

        return(cnt);
    }

    /**
     * This method parses the tokens of a string of numbers separated by a
     * token char, stopping at the first blank token.
     *
     * @param token the token to use between numbers
     * @param str the string to parse numbers from
     * @param addr the array where the numbers will be returned
     * @param bits the maximum number of numbers to parse
     * @return the number of numbers parsed
     */
    public static int parseTokens(char token, String str, long[] addr, int bits) {
        int retval=0,count=0,first;
        String tl = null;
        StringTokenizer parse;

        // do the basic parsing of the string
        parse = new StringTokenizer(str,String.valueOf(token));
        // if they specified more numbers than the array supports,
        // use the max that we can hold
        if (((count=parse.countTokens())) > bits) {
            count = bits;
        }
        for (int i=0; i < count; i++) {
            // stop at a blank token
        if ((first=skipBlanks(tl=parse.nextToken(),0)) == -1) {
            break;
                }
        // Parsing starts at the first non-blank char; a non-number token still counts, with value
        // 0.
        addr[i] = parseNumberAt(tl,null,first);
        retval++;
    }

        return(retval);
    }

    /**
     * This method builds a dotted decimal string from a long array
     *
     * @param len the number of longs to process
     * @param long_array the array of longs to process
     * @return the resulting dotted string
     */
    public static String joinLongs(int len, long[] long_array) {
        // The capacity is just a sizing hint; len, not the array length, limits the output.
        StringBuilder buf = new StringBuilder(long_array.length*5);

        for (int i1=0; i1 < len; i1++) {
            buf.append(long_array[i1]);
            if (i1 != (len-1)) {
                buf.append(".");
            }
        }
        return buf.toString();
    }

    /**
     * This method builds a dotted decimal string from an integer array describing
     * each of the bytes in the address. Negative values other than -1 are
     * shown as unsigned 32 bit values.
     *
     * @param len the number of integers to process
     * @param int_array the array of integers to process
     * @return the resulting dotted address string
     */
    public static String joinInts(int len, int[] int_array) {
    StringBuilder buf = new StringBuilder(int_array.length*5);
    for (int i1=0; i1 < len; i1++) {
            if (int_array[i1] < 0 && int_array[i1] != -1) {
                // Adds 2^32: -2 prints 4294967294. -1 is kept as "-1".
                buf.append((4294967296L + (long)int_array[i1]));
            } else {
            buf.append(int_array[i1]);
    }
            if (i1 != (len-1)) {
            buf.append(".");
    }
    }
        return buf.toString();
    }

    /**
     * This method searches through an array of NumRanges and checks each to see if
     * the value is within any of the range boundaries.
     *
     * @param ranges the ranges to check to see if this number is within anyones boundaries
     * @param numranges the upper bound of the ranges array
     * @param value the value to check for in the ranges
     * @return 0 if not found, else the index + 1 of found range
     */
    public static int findRange(NumRange[] ranges, int numranges, int value) {
        for (int i1=0; i1 < numranges; i1++) {
            // special case: single value
            if (ranges[i1].end <= 0) {
                if (value == ranges[i1].start) {
                    return(i1+1);
                }
        	} else {
	            if ((value >= ranges[i1].start) && (value <= ranges[i1].end)) {
	                return(i1+1);
	            }
	        }
	    }

        return(0);
    }

    /**
     * This method finds the entry of a comma separated template that matches
     * a message. Entries are numbered upward from notFoundLineVal, and "=N"
     * sets the number of the current entry. An entry matches if the message
     * and the entry agree up to the end of the message, apart from trailing
     * blanks. If no entry matches, the number after a leading "err=" in the
     * message is returned, else notFoundLineVal - 1.
     *
     * @param incmp the incoming string to compare to the template entries
     * @param template the tempate line to compare the string against
     * @param notFoundLineVal the number of the first entry
     * @return the number of the matching entry
     */
    public static int matchTemplate(String incmp, String template, int notFoundLineVal) {
        boolean matched = false;
        char current;
        int line = notFoundLineVal;
        int [] ret = new int[1];
        boolean first = true;
        int j = 0;
        int i = 0;

        while (true) {
            // grab the current character
            if (i < template.length()) {
                current = template.charAt(i++);
            } else {
                current = '\0';
            }
            // Skip leading blanks
            if (first) {
                // Only the blanks at the start of each entry are skipped.
                if (current == ' ') {
                    continue;
                }
                first = false;
                matched = true;
            }
            // found the entry number, so save it here
            if (current == '=') {
                // "=N" sets the entry's number; the char after N is then handled as if it came
                // next in the entry.
                line = (int)parseNumberAt(template,ret,i);
                i = ret[0];
                if (i < template.length()) {
                    current = template.charAt(i++);
                } else {
                    current = '\0';
                }
            }
            if ((current == '\0') || (current == ',')) {
                // matched up to the end of incmp
                if (matched && (j >= incmp.length())) {
                    return(line);
                }
                // reached end of the template
                if (current == '\0')
                break;
                // reset for next entry
                matched = true;
                first = true;
                line++;
                j = 0;
                continue;
            }
            // once mismatched, skip the rest of this entry
            if (matched) {
                char inch = '\0';
                if (j < incmp.length()) {
                    inch = incmp.charAt(j);
                }
                j++;
            if (current != inch) {
                matched = false;
                // back up one, and keep eating blanks in template and incmp
                i--;
                j--;
                while (i < template.length() && template.charAt(i) == ' ') {
                    i++;}
                while (j < incmp.length() && incmp.charAt(j) == ' ') {
                    j++;}
                // only trailing blanks differ
                if ((j >= incmp.length()) && (i >= template.length() || template.charAt(i) == ',')) {
                    return(line);
                                }
                    }
                }
            }

        // if not in our list, look for a leading "err=" with a number
        int used = 4;
        if (incmp.indexOf("err=") != -1) {
            line = (int)parseNumberAt(incmp,null,used);
        } else {
            line = notFoundLineVal-1;
        }
        return(line);
    }

    /**
     * This method formats 6 bytes as the standard textual ethernet
     * interface address
     *
     * @param addr the address bytes to format
     * @param txt the buffer where the formatted address is returned
     */
    private static void formatMac(char addr[],StringBuffer txt) {
        Integer[] values = new Integer[6];

        for (int i=0; i < 6; i++) {
            // Each char is passed as its full value; %02X pads to at least two digits only.
            values[i] = (int)addr[i];
        }
        txt.setLength(0);
        try {
            txt.append(Formatter.format("%02X:%02X:%02X:%02X:%02X:%02X", values[0], values[1], values[2],
                    values[3], values[4], values[5]));
        } catch (IOException ioe) {
            // leave the buffer empty
        }
    }

    /**
     * This method takes a matrix and formats the network address using the
     * requested format: 'p' protocol address, 'a' ethernet address, 'x'
     * 10 byte address, or 'h' to choose the format from the length.
     *
     * @param addr the address bytes to format
     * @param txt the buffer where the formatted address is returned
     * @param format the way to format
     * @param len the length of the address
     */
    public static void formatAddressAs(char addr[], StringBuffer txt,
            char format, int len) {

        // 'h' picks the format from the length
        if (format == 'h') {
            if ((len == 4) || (len == 16)) {
                format = 'p';
            } else if (len == 6) {
                format = 'a';
            } else if (len == 10) {
                format = 'x';
            } else {
                txt.setLength(0);
                return;
            }
        }

        switch (format) {
            case 'p':
                formatBinaryAddress(addr, txt, len);
                return;
            case 'a':
                formatMac(addr, txt);
                return;
            case 'x':
                Vector params = new Vector(10);
                int i;
                for (i=0; i < 10; i++) {
                    // addr must hold at least 10 chars, formatted as a 4 byte group, a ':' and a 6
                    // byte group.
                    params.addElement((int)addr[i]);
                }
                txt.setLength(0);
                try {
                    txt.append(Formatter.formatList("%02x%02x%02x%02x:%02x%02x%02x%02x%02x%02x",params));
                } catch (IOException ioe) {
                    // leave the buffer empty
                }
                return;
            }
        return;
    }

    /**
     * This method formats a list of numbers separated by commas, showing
     * runs of consecutive numbers as "first->last". At most 100 numbers are
     * looked at, followed by "..".
     *
     * @param hit_array the numbers to format
     * @param txt the buffer where the formatted list is returned
     * @param nels the number of entries
     * @param max currently unused
     * @param stride the number of entries is divided by this
     * @return the formatted list
     */
    public static String formatRuns(long [] hit_array, StringBuffer txt,
       int nels,int max,int stride) {
        long last = 0;
        boolean contin = false;

        txt.setLength(0);
        if (stride <= 0) {
            stride = 1;
            }
        // With stride above 1, only the first nels/stride entries are shown, taken from the front
        // of the array.
        nels /= stride;
        for (int i = 0; i < nels; i++) {
            long num = hit_array[i];
            if (i == 0) {
                // first number is just added in
            txt.append(num);
        } else if (num == (last+1)) {
                // mark that we are in a run sequence
            contin = true;
        } else {
                // just ended, or not started?
                if (contin) {
                    // was in sequence, apply run
                    txt.append("->").append(last).append(",").append(num);
        } else {
                    // just add in
                    txt.append(",").append(num);
            }
                // if we ended a run, we are not in one now
            contin = false;
            }
            last = num;
            // constrain output to the first 100 numbers
            if (nels > 100) {
                if (i == 99) {
                    txt.append("..");
                    return(txt.toString());
            }
        }
        }
        if (contin) {
            txt.append("->").append(last);
        }

        return(txt.toString());
    }

    /**
     * This method takes a number range string and builds an array of the
     * numbers that represent, one per element.
     *
     * @param txt the buffer where the returned numbers will go, bytes chars per number
     * @param irange the string of numbers, containing numbers like 1->30,40 or 1,2,3, etc
     * @param max the highest legal number (currently not checked)
     * @param bytes how many chars should each number take? (1,2,4)
     * @return the number of chars placed into txt on success, else -1
     */
    public static int parseRanges(StringBuffer txt, String irange,
        int max, int bytes) {
        long canum;
        long range_start = 0;
        long range_end = 0;
        long laststart = 0;
        char meta = '\0';
        int stri = 0;
        int ret = 0;
        int [] storenum = new int[1];
        int index = 0;
        long tmper = 0;
        long i;

        txt.setLength(0);
        if (bytes == 0) {
            bytes = 1;
        }

        if (irange == null || irange.length() == 0) {
            return(0);
        }

        // while there are valid numbers to return
        while (true) {
            // get the next number on the string
            canum = parseNumberAt(irange,storenum,stri);
            // must have moved past stri
            if (storenum[0] <= stri) {
                return(-1);
            }
            // continue a run, or start a single number
            if (laststart != 0) {
                range_start = laststart;
                range_end = canum;
            } else {
                range_start = range_end = canum;
            }
            // A descending run such as "5->3" is rejected.
            if (range_start > range_end) {
                return(-1);
            }

            for (i=range_start; i <= range_end; i++) {
                if (bytes <= 1) {
                    txt.insert(index,(char)i);
                    index++;
                } else if (bytes == 2) {
                long coult = i/256L;
                    txt.insert(index,(char)coult);
                    txt.insert((index+1),(char)(i-(coult<<8L)));
                    index += 2;
                } else {
                    long coult = i/0x1000000L;
                    txt.insert(index,(char)coult);
                    tmper = i-(coult<<24L);
                    coult = tmper/0x10000L;
                    txt.insert(index+1,(char)coult);
                    tmper -= (coult<<16L);
                    coult = tmper/0x100L;
                    txt.insert((index+2),(char)coult);
                    txt.insert((index+3),(char)(tmper-(coult<<8L)));
                index += 4;
            }
            ret++;
            // we are overflowing our buffer with this many numbers
            if (index >= (255-bytes)) {
                return(-1);
            }
        }
            // skip the digits of the number
            while (stri < irange.length() && Character.isDigit(meta=irange.charAt(stri++))) {}
            // are we at the end of the string, then we're done
            if (stri >= irange.length()) {
                return(ret*bytes);
            }
            if (meta == ',') {
            laststart = 0;
            continue;
            }
                // '-' must be followed by '>', and that char is consumed even when it does not
                // match.
                if (meta == '-' && irange.charAt(stri++) == '>') {
                // the run goes on after the last number added
                laststart = i;
            continue;
        }
            break;
    }

        return(-1);
    }

    /**
     * This method finds a value in a comma separated list of numbers.
     *
     * @param sep currently unused, ',' is always the separator
     * @param incmp the list of numbers
     * @param notFoundLineVal the value to look for
     * @return the 1-based position of the value, or 0 if not found
     */
    public static int parseTokensByValue(char sep,String incmp, long notFoundLineVal) {
        // Only the first 200 numbers are searched.
        long [] tokens = new long[200];
        int parsed;

        parsed = parseTokens(',',incmp,tokens,tokens.length);
        for (int i=0; i < parsed; i++) {
            if (tokens[i] == notFoundLineVal) {
                return(i+1);
            }
        }

        return(0);
    }

    /**
     * This method takes an address string, and parses it into an address
     * matrix. The type of format is specified by the caller, or can be
     * given as an 'h' in which case the 'p', 'x' and 'a' formats are tried
     * in turn.
     *
     * @param address the buffer which should receive the returned address
     * @param inputAddress the address to try to parse into the address buffer
     * @param type the way it should be interpreted on input
     * @return the length of the field returned, or zero on error
     */
    public static int parseAddressAny(StringBuffer address, String inputAddress, char type) {
        int len,i=0;
    char types[] = {'p','x','a'};

    if (type == 'h') {
        // With 'h' the three types are tried in turn: 'p' first, then types[1] 'x', then types[2]
        // 'a'.
        i = 1;
        type = 'p';
    }

    while (true) {
    switch (type) {
    case 'a':
        if (parseMacInto(address,inputAddress)) {
        return(6);
    }
        break;
    case 'p':
        if ((len=parseAddress(address,inputAddress)) != 0) {
        return(len);
    }
        break;
    case 'x':
        if (parseIpv6Into(address,inputAddress)) {
        return(10);
    }
        break;
    default:
        break;
    }
    // i stays 0 for an explicit type, so only that one type is tried.
    if (i == 0 || i >= 3) {
    return(0);
    }
    // try the next type
    type = types[i++];
    }
}

    /**
     * This method parses a 6 byte network address (usually an ethernet address)
     * from a string in the format xx:xx:xx:xx:xx:xx
     *
     * @param addr the array where the 6 bytes are returned
     * @param txt the string to parse into the address bytes
     * @return true if the string could be parsed
     */
    public static boolean parseMac(char addr[], String txt) {
        StringBuffer out;
        boolean ok;
        if (ok = parseMacInto(out=new StringBuffer(6),txt)) {
        	for (int i=0; i < 6; i++) {
        		addr[i] = out.charAt(i);
            }
        }
        return ok;
    }

    /**
     * This method parses a 6 byte network address (usually an ethernet address)
     * from a string in the format xx:xx:xx:xx:xx:xx
     *
     * @param out the buffer where the 6 bytes are returned
     * @param txt the string to parse into the address bytes
     * @return true if the string could be parsed
     */
    public static boolean parseMacInto(StringBuffer out,String txt) {
        char tmp=0, tmpres=0;
        int i=0,j=0;

        // must be 17 chars long exact to be legit
        if (txt.length() != 17) {
            return(false);
        }

        for (int i1=0; i1 < 6; i1++) {
        tmpres = 0;
        for (int i2=0; i2 < 2; i2++) {
            tmp = txt.charAt(i++);
            tmpres <<= 4;
            if ((tmp >= '0') && (tmp <= '9')) {
                tmpres += tmp-'0';
                continue;
            }
            // lowercase
            if ((tmp >= 'a') && (tmp <= 'f')) {
                tmpres += (tmp-'a')+10;
                continue;
            }
            // uppercase
            if ((tmp >= 'A') && (tmp <= 'F')) {
                tmpres += (tmp-'A')+10;
                continue;
            }
            return(false);
        }
            // The buffer grows as needed; bytes already in it past j are kept.
            if (out.length() < j+1) {
            	out.setLength(j+1);
            }
        out.setCharAt(j++,tmpres);
            // skip the separator
            i++;
    }

        return(true);
    }

    /**
     * This method parses a 10 byte network address in the format
     * xxxxxxxx:xxxxxxxxxxxx
     *
     * @param addr the array where the 10 bytes are returned
     * @param txt the string to parse into the address bytes
     * @return true if the string could be parsed
     */
    public static boolean parseIpv6(char addr[], String txt) {
        StringBuffer out;
        boolean ret;
        if (!(ret=parseIpv6Into(out=new StringBuffer(""),txt))) {
        return(false);
    }
        for (int i=0; i < 10; i++) {
        	addr[i] = out.charAt(i);
    	}

        return(true);
    }

    /**
     * This method parses a 10 byte network address in the format
     * xxxxxxxx:xxxxxxxxxxxx
     *
     * @param out the buffer where the 10 bytes are returned
     * @param txt the string to parse into the address bytes
     * @return true if the string could be parsed
     */
    private static boolean parseIpv6Into(StringBuffer out,String txt) {
        char depis='\0';
        char fir=0, tmpres=0;
        int    i=0,j=0;

        for (int i1=0; i1 < 10; i1++) {
            // The fifth byte must be preceded by ':', matching the 8+12 digit layout; anything
            // after the last digit is ignored.
            if ((i1 == 4) && (i >= txt.length() || txt.charAt(i++) != ':')) {
                return(false);
            }
            tmpres = 0;
            // make this one byte
            for (int i2=0; i2 < 2; i2++) {
                depis = 0;
                // Running past the end reads '\0', which fails the hex check.
                if (i < txt.length()) {
                depis = txt.charAt(i);
            }
                i++;
                fir = (char)(tmpres << 4);
        if ((depis >= '0') && (depis <= '9')) {
            tmpres = (char)(fir+(depis-'0'));
            continue;
        }
        // lowercase
            if ((depis >= 'a') && (depis <= 'f')) {
            tmpres = (char)(fir+(depis-'a')+10);
            continue;
        }
        // uppercase
            if ((depis >= 'A') && (depis <= 'F')) {
            tmpres = (char)(fir+(depis-'A')+10);
            continue;
        }
                // illegal hex char
            return(false);
    }
            if (out.length() < j+1) {
            	out.setLength(j+1);
            }
            out.setCharAt(j++,tmpres);
    }

    return true;
}

    /**
     * This method fills txt with the decimal numbers of the first nels
     * elements of hits, separated by blanks
     *
     * @param nels the number of elements to copy
     * @param hits the long array whose elements will be returned
     * @param txt the buffer where the numbers are returned
     */
    public static void formatLongList(int nels,long [] hits,StringBuffer txt) {
        txt.setLength(0);
        for (int i=0; i < nels; i++) {
            if (i > 0) txt.append(' ');
            txt.append(hits[i]);
        }
        return;
    }

    /**
     * This method formats a time in seconds into a human readable string
     * in sec/min/hours/days/years text, starting at the largest non-zero unit
     *
     * @param local_time the time in seconds
     * @param shorter_fmt if true all units down to seconds are shown, else only two
     * @return the formatted string
     */
    public static String formatDuration(long local_time,boolean shorter_fmt) {
        long local_multiples[] = {0,0,0,0,0};
        long local_divisors[] = {1,60,3600,(24*3600),(365*24*3600)};
        int i,nonZeroOut=0;
        String local_labels[]={"sec","min","hours","days","years"};
        String local_flabel="";

        // from the largest unit down
        for (i=4; i >= 0; i--) {
            // Years are 365 days; e.g. 3725 seconds gives "1 hours,2 min" unless shorter_fmt.
            local_multiples[i] = local_time / local_divisors[i];
            if ((local_multiples[i] > 0) || (nonZeroOut > 0)) {
                // this value must be included in the string
                nonZeroOut++;

                local_flabel = local_flabel + local_multiples[i] + " " + local_labels[i];
                // Without shorter_fmt the text stops after the second unit; seconds always end it.
                // An input of 0 yields "0 sec".
                if (((nonZeroOut != 1) && !shorter_fmt) || (i == 0)) {
                    return(local_flabel);
                }
                local_flabel = local_flabel + ",";
        }
            // The remainder is carried down to the next smaller unit.
            local_time -= (local_multiples[i] * local_divisors[i]);
    }

        return(local_flabel);
    }

    /**
     * This method takes a byte array and returns its values as a dotted string
     *
     * @param nums the bytes to format
     * @return the formatted string
     */
    public static String formatByteArray(byte[] nums) {
        StringBuffer output = new StringBuffer("");
        for (int i = 0; i < nums.length; i++) {
            // Bytes are shown unsigned, e.g. 0xFF prints "255".
            String tmp = "" + (nums[i] & 0xff);
            if (i != (nums.length-1)) {
                tmp = tmp + '.';
            }
            output.append(tmp);
        }
        return output.toString();
    }

    /**
     * This method converts bytes to a string, one char per unsigned byte
     *
     * @param bytes the byte array to convert to a string
     * @param start the offset of the first byte
     * @param len the length of the fixed string
     * @return the string, or null on error
     */
    public static String bytesToString(byte[] bytes,int start,int len) {
        StringBuffer buffer = new StringBuffer("");
        try {
            for (int i=0; i < len; i++) {
                int tmpch;
                // Negative bytes are mapped to 128..255 so each char holds the unsigned byte
                // value.
                if ((tmpch=bytes[start+i]) < 0) {
            tmpch += 256;
        }
                buffer.append((char)tmpch);
            }
        } catch (Exception e) {
            return(null);
        }

        return(buffer.toString());
    }

    /**
     * This method matches a wildcarded string pattern against an actual string
     *
     * @param str the actual string to match against
     * @param wildString the wildcarded pattern to test against the string
     * @return true if the pattern matches the string
     */
    public static boolean wildcardMatch(String str, String wildString) {
        return(matchWildcard(str,wildString,0,0));
    }

    /**
     * This method is a recursive wildcard pattern matching function. It
     * is overloaded to take start parms, but is usually called with the
     * start parms set to zero (its entry point is 'wildcardMatch').
     *
     * @param str the actual string to match against
     * @param wildString the wildcarded pattern to test against the string
     * @param si the index into str to start matching
     * @param wsi the index into wildString to start matching
     * @return true if the pattern matches the string
     */
    private static boolean matchWildcard(String str, String wildString, int si, int wsi) {
        char wsch;
        char sch;
        int slen = str.length();
        int wslen = wildString.length();

        while (true) {
            // any more characters to look at
            if (si == slen) {
            if (wsi == wslen) {
                return(true);
            }
            return(false);
        }

        if (wsi == wslen) {
            return(false);
        }
            sch = str.charAt(si);
        wsch = wildString.charAt(wsi);
        // '?' matches any single character, '*' tries the rest of the
        // pattern at every later position of the string
        if (wsch == '*') {
            wsi++;
            // A final '*' matches any rest, including nothing.
            if (wsi == wslen) {
                return(true);
            }

            // Tries every split including the empty rest; time grows quickly with several '*'.
            for (int i=si; i <= slen; i++) {
            if (matchWildcard(str,wildString,i,wsi)) {
                return(true);
            }
        }

                return(false);
        } else if ((sch != wsch) && (wsch != '?')) {
        return(false);
    }

        si++;
        wsi++;
    }
    }

    /**
     * This method finds a string within a string, case insensitive
     *
     * @param strg The string to scan
     * @param strg2 The string to search for
     * @param i The index to start search from
     * @return The location of the match, or -1 if not found.
     */
    public static int indexOfIgnoreCase(String strg, String strg2, int i) {
        // Stops once the remaining text is shorter than the search string.
        while (strg.length() > i + strg2.length() - 1) {
            if (strg.regionMatches(true, i, strg2, 0, strg2.length())) {
                return i;
            }

            i++;
        }

        return -1;
    }

    /**
     * This method replaces all occurrences of one String within another,
     * case sensitive
     *
     * @param str The String to scan
     * @param strg2 The String to search for
     * @param strg3 The String to replace it with
     * @return A String with all occurrences of the substring replaced
     */
    public static String replaceAll(String str, String strg2, String strg3) {
        return replaceOccurrences(str, strg2, strg3, false);
    }

    /**
     * This method find's a String within a String, case insensitive or sensitive
     * depending on the parameter passed
     *
     * @param strg The String to scan
     * @param strg2 The String to search for
     * @param i The index to start the search from
     * @param ignoreCase Ignore case or not
     * @return The location of the match, or -1 if not found.
     */
    public static int indexOfMaybeIgnoreCase(String strg, String strg2, int i, boolean ignoreCase) {
        if (!ignoreCase) {
            return strg.indexOf(strg2, i);
        } else {
            return indexOfIgnoreCase(strg, strg2, i);
        }
    }

    /**
     * This method replaces all occurrences of one String within another,
     * case sensitive or insensitive, depending on the parameter passed
     *
     * @param str The String to scan
     * @param strg2 The String to search for
     * @param strg3 The String to replace it with
     * @param ignoreCase Ignore case or not
     * @return A String with all occurrences of the substring replaced
     */
    public static String replaceOccurrences(String str, String strg2, String strg3, boolean ignoreCase) {
        String strg = str;
        int i = 0;

        // An empty search string never advances past the string end when the replacement is empty,
        // so the loop does not stop.
        while ((i = indexOfMaybeIgnoreCase(strg, strg2, i, ignoreCase)) != -1) {
            strg = strg.substring(0, i) + strg3 + strg.substring(i + strg2.length());
            // continue searching after the replacement
            i += strg3.length();
        }

        return strg;
    }

    /**
     *  Return true if the two char arrays are identical.
     *
     *  @param a char[]
     *  @param b char[]
     *
     *  @return boolean
     */
    public static boolean arraysEqual(char[] a, char[] b) {
        if (a.length != b.length) {
            return false;
        } else {
            for (int i = 0; i < a.length;  i++) {
                if (a[i] != b[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Takes a String and inserts commas to separate groups
     * of three digits.  This is done to enhance readability.
     **/
     public static String formatWithCommas(String s) {
         int curdigit = s.length();
         // The buffer is filled from the right; inputs over 50 chars with commas will throw.
         int nextdigit = 50;
         int digitsToWrite = 0;
         StringBuffer buf = new StringBuffer(50);
         buf.setLength(50);

         for (int i = curdigit-1; i >= 0; i--) {
             --nextdigit;
             ++digitsToWrite;
             buf.setCharAt(nextdigit, s.charAt(i));

             if (digitsToWrite == 3) {
                 digitsToWrite = 0;
                 --nextdigit;
                 buf.setCharAt(nextdigit, ',');
             }
         }

        String result;
         // A leading comma appears when the digit count is a multiple of 3, e.g. "123" builds
         // ",123".
         if (buf.charAt(nextdigit) == ',') {
            result = buf.substring(nextdigit+1);
         } else if (buf.charAt(nextdigit) == '-' &&
             buf.charAt(nextdigit+1) == ',') {
             buf.setCharAt(nextdigit+1, buf.charAt(nextdigit));
            result = (buf.substring(nextdigit+1));
         } else {
            result = buf.substring(nextdigit);
         }
        return result;
     }

    /**
     *  Builds a string of one character repeated
     *
     *@param  c      The character to repeat
     *@param  count  How many times the character is to be present in the
     *      outputted string
     *@return        The string of repeated characters
     */
    public static String repeatChar(char c, int count) {
        // A negative count throws.
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    // Other names under which callers use the methods above.

    /** Same as splitFields. */
    public static String[] split(char ch, String txt, int max) { return splitFields(ch, txt, max); }

    /** Same as parseNumberAt. */
    public static long parseLong(String txt, int [] ret, int start) { return parseNumberAt(txt, ret, start); }

    /** Same as parseNumberAt. */
    public static long parseIndex(String txt, int [] ret, int start) { return parseNumberAt(txt, ret, start); }

    /** Same as parseNumberDefault. */
    public static long parseLong(String txt) { return parseNumberDefault(txt); }

    /** Same as indexOfAnyCharFrom. */
    public static int indexOfAny(String str, String anysep, int from) { return indexOfAnyCharFrom(str, anysep, from); }

    /** Same as replaceAll. */
    public static String replaceSubstring(String str, String strg2, String strg3) { return replaceAll(str, strg2, strg3); }

    /** Same as joinInts. */
    public static String join(int len, int[] int_array) { return joinInts(len, int_array); }

    /** Same as repeatChar. */
    public static String repeat(char c, int count) { return repeatChar(c, count); }

    /** Same as formatAddressChars. */
    public static void formatAddress(String addr, StringBuffer txt, int len) { formatAddressChars(addr, txt, len); }

    /** Same as formatDotted. */
    public static void formatAddress(String str, StringBuffer txt) { formatDotted(str, txt); }

    /** Same as formatByteArray. */
    public static String formatAddress(byte[] nums) { return formatByteArray(nums); }

    /** Same as parseNumberList. */
    public static int parseOid(long [] nums, String txt) { return parseNumberList(nums, txt); }

    /** Same as parseAddressBytes. */
    public static int parseIp(char [] addrBytes, String str) { return parseAddressBytes(addrBytes, str); }
}
