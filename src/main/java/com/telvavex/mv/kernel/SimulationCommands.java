/*
 * Simulates MIB object values from sim lines, which are blank-separated token strings kept in
 * MibRegistry whose first number selects a simulation type. runSimulation answers name lookups and
 * starts value fetches through RequestProcessor, holding the pending variable in the CtrlWindow
 * between a type 1 and a type 2 call. executeSim reads a variable's value from its object's sim
 * line or, on a set, rewrites the line and stores it back. findDevice maps an OID to a configured
 * Device and caches certain device types in static fields during its scans; the other methods
 * build parameter text and handle comma lists.
 */
package com.telvavex.mv.kernel;

import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.util.AddressUtils;

public class SimulationCommands {

    /**
     * requestType 0 writes the object's name as a type-4 string, adding the dotted index suffix
     * when there is one, and returns 0; type 1 starts a fetch, type 2 formats its result, and any
     * other type yields "unknown". A return of -1 marks a fetch still in progress.
     */
    public static int runSimulation(TypedValue value, int objectId, int requestType, int tableIndex, CtrlWindow ctx) {
        Variable v;
        long[] numbers;
        String name;
        int[] index;

        index = new int[1];

        // The OID numbers to resolve arrive in the value itself, which is then overwritten with
        // the answer.
        numbers = value.getCharValues();

        if (requestType == 0) {
            v = new Variable(0,0,0, index);
            if (MibRegistry.getInstance().findObject(objectId, numbers, v, false) != 0) {
                name = MibRegistry.getInstance().getObjectName(v.row, v.col);
                if (v.length == 0) {
                    value.setString(name, (short) 4);
                } else {
                    value.setString(name + "." + AddressUtils.join(v.length, v.values), (short) 4);
                }
            } else {
                value.setString("unknown", (short) 4);
            }

            return 0;
        }

        if (requestType == 1) {
            ctx.currentValue = new Variable(0, 0, 0, index);
            // The matched variable is kept in ctx.currentValue for the later type 2 call that
            // formats it.
            if (MibRegistry.getInstance().findObject(objectId, numbers, ctx.currentValue, false) != 0) {
                VariableTable nextRequest = new VariableTable();
                nextRequest.count = 4;
                nextRequest.setFirstVariable(0, ctx.currentValue);
                RequestProcessor.processRequest(MainMvConf.context.handler, ctx, 1, nextRequest, ctx.context.session);

                // -1 tells the caller the answer arrives later, through the request just
                // dispatched.
                return -1;
            }

            value.setString("unknown", (short) 4);
            ctx.currentValue = null;
            return 0;
        }

        if (requestType == 2) {
            // Relies on ctx.currentValue from a successful type 1 call; it is cleared afterwards
            // so each fetch is formatted once.
            long newIndex = ctx.currentValue.data.getLong();
            String objSuffix = MibRegistry.getInstance().getObjectSuffix(ctx.currentValue.row, ctx.currentValue.col);
            // Without a registered suffix the value is formatted by its own type; with one, the
            // number is formatted through the suffix, and if that fails the text is err= plus the
            // number.
            if (objSuffix == null) {
                ctx.currentValue.data.formatValue(value.getStringBuffer(), ctx.currentValue.data.getType());
            } else if (!AddressUtils.formatSelection((int)newIndex, objSuffix, value.getStringBuffer(), 0)) {
                value.setString("err=" + newIndex, (short) 4);
            }
            ctx.currentValue = null;
            return 0;
        }

        value.setString("unknown", (short) 4);
        return 0;
    }

    /**
     * Returns parameter text for a sim type and mode; only types 65 and 66 give varying output,
     * which is also stored in lastParams. E.g. selector 3 gives "4 300 30" for 66 and "5 0 300
     * 150" for 65.
     */
    public static String buildSimParams(int type, int mode, String selection) {
        int selector;
        switch (type) {
            case 64: if (mode == 0) {
                return "";
            }
                return "";
            case 65:
            case 66:
                selector = (int)MainMvConf.randomBelow(4) + 1;
                if (type == 66)
                    lastParams = "4 " + selector * 100 + " " + selector * 10;
                else
                    lastParams = "5 0 " + selector * 100 + " " + selector * 50;
                return lastParams;
            case 6:
                if (mode == 0) {
                    return "";
                }
                return "";
            case 4:
                if (mode == 0) {
                    return "1 - name";
                }
                return "2 - name1,name2,name3,name4,name5,name6,name7,name8";
            case 67:
                return "";
            case 5:
                if (mode == 0) {
                    return "";
                }
                return "";
            case 7:
                if (mode == 0) {
                    return "";
                }
                return "";
            case 68:
                if (mode == 0) {
                    return "1 - 1.5.8.2";
                }
                return "";
            default:
                // Unlisted types: mode 0 gets a single-entry template, and otherwise the selection
                // becomes an eight-value list through formatIndexList.
                if (mode == 0) {
                    return "1 - 1";
                }
                if (selection == null) {
                    return "";
                }
                return formatIndexList(selection);
        }
    }

    /**
     * requestType 4 writes var's value into the sim line; other types read from the line, and type
     * 2 advances the cycling index component first. Returns 1 when handled and -1 for a missing
     * line, a reported error, or, on reads other than type 1, an index past the end of the list.
     */
    public static int executeSim(int requestType, Variable var) {
        // buffer used to store export value
        final StringBuffer tsb = new StringBuffer("");
        String sp = null;
        // Numbers parsed from the sim line, up to 100; index 0 is the type code and later ones are
        // its parameters.
        final long[] maxValue = new long[100];
        // per sim type, the fewest tokens of its sim line (object number, type and parameters);
        // 0 for a type that is not simulated
        final char[] argCounts = {0, 3, 4, 3, 2, 3, 4, 3, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, 4, 3, 3, 3};
        final StringBuffer newVal = new StringBuffer("");
        final char[] cTokens = new char[6];
        int len;
        int i;
        int k;
        int selectType;
        int selectValue;
        String objValue;

        // manually selected type is valid for set only
        if (requestType != 4 && var.status != 0)
            return 1;

        if (requestType == 1) {
            // just in case
            var.setLong(0L);
        }

        // getObjectValue receives the value's current type in a one-element array.
        final int[] type = new int[1];
        type[0] = var.data.getType();
        objValue = MibRegistry.getInstance().getObjectValue(var.row, var.col, type);
        if (objValue == null) {
            return -1;
        }

        // Zero-fills so positions beyond the parsed count read as 0.
        for (i = 0; i < 100; ++i)
            maxValue[i] = 0;
        final String[] fields = AddressUtils.splitFields(' ', objValue, 100);
        len = fields.length;
        int numberCount = AddressUtils.parseTokens(' ', objValue, maxValue, 100);
        if (numberCount == 0)
            return 1;
        if (requestType != 4)
            var.data.setLength2(numberCount - 1);

        // Type codes above 40 also encode which index component drives the cycle: 82 gives
        // selectValue 2 and type 2, so k below picks the third component from the end.
        selectType = (int) maxValue[0];
        if (selectType > 40) {
            selectValue = selectType / 40;
            selectType %= 40;
        } else {
            selectValue = 0;
        }

        if (selectType != 0 && selectType < argCounts.length) {

            if (len < argCounts[selectType] - 1)
                return reportSimFailure(objValue, "not enough sim parameters");

            final TypedValue valData = var.data;
            k = var.length - 1 - selectValue;

            if (k >= 0) {
                // i becomes the cycle component minus the start number in field 1: for "2 1 10 20
                // 30" and a component of 2, i is 1 and the value read is maxValue[3] = 20.
                int cycle = var.values[k];

                if (requestType == 2) {
                    var.values[k] = ++cycle;
                }
                // i is cycle position
                i = cycle - (int)maxValue[1];
            }

            // Set only for type 9, whose chosen token becomes the string value after the switch.
            boolean takeToken = false;
            if (requestType != 4) {
                switch (selectType) {
                    case 1:
                        // Type 1 is a constant, the first parameter.
                        var.setLong(maxValue[1]);
                        return 1;
                    case 2:
                    case 9:
                    case 10:
                    case 11:
                        if (i < 0)
                            return reportSimFailure(objValue, "index too small");
                        // Past the end of the list, a type 1 read clamps to the last entry and
                        // other reads return -1.
                        if (i > len - 3)  {
                            if (requestType != 1)
                                return -1;
                            i = len - 3;
                        }
                        if (selectType == 2) {
                            valData.setLong(maxValue[i + 2]);
                        } else {
                            // Token positions are capped at 17, so only fields 2 to 19 can be
                            // reached.
                            if (i > 17)
                                i = 17;
                            sp = fields[i + 2];
                            // Type 10 parses the token into a 4-byte address and type 11 into a
                            // 6-byte MAC value.
                            if (selectType == 10) {
                                valData.setLength2(4);
                                AddressUtils.parseAddress(valData.getStringBuffer(), sp);
                                valData.setLength2(4);
                            } else if (selectType == 11) {
                                valData.setLength2(6);
                                AddressUtils.parseMacInto(valData.getStringBuffer(), sp) ;
                                valData.setLength2(6);
                            } else {
                                takeToken = true;
                            }
                        }
                        if (!takeToken)
                            return 1;
                        break;
                    case 3:
                        // Type 3 falls through and takes the whole text after the type code as a
                        // string.
                        break;
                    case 4:
                        // Type 4: each parameter becomes one element of the value.
                        long[] val5 = new long[len-1];
                        for (int m=0; m<len - 1; ++m) {
                            val5[m]=maxValue[m+1];
                        }
                        valData.setCharValues(val5);
                        return 1;
                    case 5:
                        // Type 5 parses the text after the type code as one long; the +2 skips a
                        // one-character code and its blank.
                        valData.setLong(Long.parseLong(objValue.substring(AddressUtils.skipBlanks(objValue,0) + 2)));
                        return 1;
                    case 6:
                        // Type 6 adds randomBelow of the range width to maxValue[1], e.g. "6 10
                        // 20" uses randomBelow(11).
                        valData.setLong(maxValue[1] + MainMvConf.randomBelow((int) (maxValue[2] - maxValue[1] + 1)));
                        return 1;
                    case 7:
                        // Type 7 picks one parameter at random.
                        valData.setLong(maxValue[(int)MainMvConf.randomBelow(len - 1) + 1]);
                        return 1;
                    case 8:
                        // Type 8: start plus the global cycle count times the step, e.g. "8 100 5"
                        // at cycle 3 gives 115.
                        valData.setLong(maxValue[1] + MainMvConf.context.cycle * maxValue[2]);
                        return 1;
                    case 21:
                        // Type 21: MAC from field 1 whose last byte grows with the variable's last
                        // index value, plus one for requestType 2.
                        AddressUtils.parseMac(cTokens, fields[1]);
                        cTokens[5] += (var.length != 0 ? var.getLastValue() : 0) + (requestType == 2 ? 1 : 0);
                        valData.setChars(cTokens, 6);
                        valData.setLength2(6);
                        valData.setType(( short)4);
                        return 1;
                    // Types 22 to 24 give type 2 values: a random pick, a random range, and the
                    // start plus the last index value.
                    case 22:
                        if (len > 1) {
                            valData.setLong(maxValue[(int)MainMvConf.randomBelow(len - 1) + 1], ( short)2);
                        }
                        return 1;
                    case 23:
                        valData.setLong((int)maxValue[1] + (int)MainMvConf.randomBelow((int) (maxValue[2] - maxValue[1] + 1)), ( short)2);
                        return 1;
                    case 24:
                        valData.setLong(maxValue[1] + var.getLastValue() +
                                ((requestType == 2) ? 1 : 0), ( short)2);
                        return 1;
                    case 25:
                        // Type 25 cycles through the parameters by the last index value: with 3
                        // parameters and index 4, 4 % 3 = 1 picks maxValue[2].
                        valData.setLong(maxValue[(var.getLastValue() + (requestType == 2 ? 1 : 0)) % (len - 1) + 1]);
                        return 1;
                    case 26 :
                        // Type 26: fixed MAC from field 1.
                        AddressUtils.parseMac(cTokens, fields[1]);
                        valData.setChars(cTokens, 6);
                        valData.setLength2(6);
                        valData.setType( ( short)4);
                        return 1;
                    default:
                        return reportUnknownType(objValue);
                }

                // Type 3 takes the whole rest of the line, while type 9 keeps the token chosen
                // above.
                if (!takeToken)
                    sp = objValue.substring(AddressUtils.skipBlanks(objValue,0) + 2);
                valData.setString(sp);
                return 1;
            }

            // Set path: rebuilds the sim line in tsb with the new value and stores it back below.
            switch (selectType) {
                case 1:
                    // Type 1 replaces the constant and reformats all len numbers.
                    maxValue[1] = valData.getLong();
                    AddressUtils.formatLongList(len, maxValue, tsb);
                    break;

                case 2:
                case 9:   
                case 10:
                case 11:
                    if (i < 0)
                        return reportSimFailure(objValue, "index too small");
                    if (i > len - 3)
                        i = len - 3;

                    if (selectType == 2) {
                        maxValue[i + 2] = valData.getLong();
                        AddressUtils.formatLongList(len, maxValue, tsb);
                        break;
                    }
                    // Token types rebuild the line field by field and put the formatted new value
                    // at position i + 2; every field, the last included, is followed by a blank.
                    tsb.setLength(0);
                   
                    for (int j = 0; j < len; ++j) {
                        if (j == i + 2) {
                            if(selectType == 10) {
                                AddressUtils.formatAddress(valData.getStringBuffer().toString(), newVal, valData.getLength());
                                tsb.append(newVal.toString());
                            } else if (selectType == 11) {
                                AddressUtils.formatNumbers(valData.getStringBuffer().toString(), newVal, "%02X:", 1);
                                tsb.append(newVal.toString());
                            } else {
                                tsb.append(valData.getStringBuffer().toString());
                            }
                        } else {
                            tsb.append(fields[j]);
                        }

                        tsb.append(" ");
                    }
                    break;
                case 3 :
                    tsb.setLength(0);
                    // Type 3 replaces everything after its code.
                    tsb.append("3 ");
                    tsb.append(valData.getStringBuffer().toString());
                    break;
                case 4:
                    // Type 4 takes as many parameters as the new value holds, so the line may
                    // shrink or grow.
                    final short count = valData.getLength();
                    for (int j = 1; j < count + 1; ++j) {
                        maxValue[j] = valData.getCharValues()[j - 1];
                    }

                    AddressUtils.formatLongList(count + 1, maxValue, tsb);
                    break;
                case 5:
                    tsb.setLength(0);
                    tsb.append("5 " + valData.getLong());
                    break;
                // Random types keep their line, and the set is accepted without change.
                case 6:
                    return 1;
                case 7:
                    return 1;
                default :
                    return reportUnknownType(objValue);
            }
       
            // Reached only after a set of type 1 to 5 or 9 to 11 has filled tsb.
            MibRegistry.getInstance().setObjectValue(var.row, var.col, tsb.toString());

            return 1;
        }

        return reportUnknownType(objValue);
    }

    static int reportUnknownType(String var) {
        return reportSimFailure(var, "undefined sim type");
    }

    /**
     * Shows the sim line and the reason through the context's error handler; callers return its -1
     * directly.
     */
    static int reportSimFailure(String var, String msg) {
        MainMvConf.context.handler.reportError(null,
                "simulatiom [" +
                var + "]\n" + msg + "\n" );
        return -1;
    }

    /**
     * For each blank-separated token, stores its start offset in pos and the rest of the text from
     * there in res, stopping after 10 tokens, so both arrays need room for 10 entries; returns the
     * token count.
     */
    public static int tokenizeSpaces(String simText,  String[] res, int max, int[] pos) {
        int i = 0;
        int prev = 0;

        while (prev < simText.length() && prev != -1) {
            prev = AddressUtils.skipBlanks(simText, prev);
            if (prev != -1) {
                pos[i] = prev;
                res[i++] = simText.substring(prev);

                if (i == 10)
                    break;

                prev = simText.indexOf(' ', prev);
            }
        }
        return i;
    }


    /**
     * Returns the text from field index of a comma list to its end, e.g. index 1 of "a,b,c" gives
     * "b,c". Past the last field, command 2 gets null and others wrap around, so index 4 of three
     * fields gives values[1]. Empty or null input gives "" unless command is 2, and only the first
     * 30 fields are scanned.
     */
    public static String getCsvField(int index, String input, int command) {
        int i = 0; 
        String values[] = new String[30];
        int pos;
        while (input != null && !input.equals("")) {
            if (i != 0)
                input = input.substring(1);
            values[i] = input;
            if (i++ == index) {
                return input;
            }
            pos = input.indexOf(',');
            if (pos != -1) {
                input=input.substring(pos);
            } else {
                input = "";
            }
            if (i == 30)
                break;
        }


        if (command == 2)
            return null;

        return i == 0 ? "" : values[index % i];
    }

    /**
     * Writes into t the part of segment before s, then n in place of s's first comma-delimited
     * field, then the rest of s, and returns true; returns false and leaves t alone when that
     * field already equals n. E.g. segment "x,abc,d", s "abc,d" and n "zz" give "x,zz,d". Assumes
     * s is a suffix of segment.
     */
    public static boolean replaceCsvField( String segment,  final StringBuffer n, final String s,
             final StringBuffer t) {
        final int back = segment.length() - s.length();
        int index =0;
		char c;
		int tot =0;
		boolean covered = false;

        for (; index < s.length(); index++, tot++) {
            c = s.charAt(index);
            if (c == ',' ) {
                break;
            }
            if (tot < n.length() && c != n.charAt(tot)) {
                covered = true;
            }
        }

        if (covered == false && tot == n.length()) {
            return false;
        }
        String comma = segment.substring(0, back);
        String midcomma = s.substring(index);

        t.setLength(0);
        t.append( comma + n.toString() + midcomma);
        return true;
    }

    /**
     * Builds "2 - " plus eight comma-separated numbers from the first eight selection entries: an
     * entry with '=' gives the number after it, one without gives the previous value plus one
     * (starting from 0), and once entries run out the last value repeats. E.g. "a=3,b,c=7" gives
     * "2 - 3,4,7,7,7,7,7,7".
     */
    static String formatIndexList(String selection) {
        int r;
        int pos= 0;
        int value = 0;

        String text = "2 - ";

        String p = selection;
        for (int i = 0; i < 8; ++i) {
            String previous = p;
            if (p != null) {
                pos = p.indexOf(',');
                if (pos != -1)
                    p = p.substring(0, pos);
                r = p.indexOf('=');
                if (r != -1) {
                    value = (int)AddressUtils.parseNumberAt(p, (int[]) null, r + 1);
                } else {
                    ++value;
                }
            }

            text += value + ",";
            if (pos != -1)
                p = previous.substring(pos + 1);
            else
                p = null;
        }

        // Drops the trailing comma.
        text = text.substring(0, text.length() - 1);

        return text;
    }


    /**
     * Looks up the configured Device for an OID and returns null for fewer than two elements. A
     * scan of the config lines caches several device types by title in static fields and returns
     * the first device whose lineText equals the formatted OID; if none matches, ordered fallback
     * rules pick a cached type, e.g. oid[6] == 100 gives the GIGACARD device.
     */
    public static Device findDevice(int prefix, long[] oid) {
        if (oid.length < 2)
            return null;

        String tmp1;
        final StringBuffer buffer = new StringBuffer("");
        // fast search
        if (oid.length > 6 && oid[6] == 283L && deviceType283 != null)
            return deviceType283;
        AddressUtils.formatLongs(oid, buffer, prefix, prefix);
        tmp1 = buffer.toString();
        if (blankDevice != null && "".equals(tmp1))
            return blankDevice;
        if (oid.length > 9 && inreachDevice != null && tmp1.startsWith("") && oid[9] >= 29L)
            return inreachDevice;

        Device dev = null;
        for (int i = 0; i < MainMvConf.context.config.lines.size(); ++i) {
            dev = MainMvConf.context.config.typeAt(i);
            if (dev == null)
                continue;

            // The caches fill only during a scan and persist across calls, so the fast paths above
            // hit only after an earlier scan found those titles.
            if (ciscoDevice == null && dev.title.equalsIgnoreCase("CISCO"))
                ciscoDevice = dev;
            if (windowsDevice == null && dev.title.equalsIgnoreCase("WINDOWS"))
                windowsDevice = dev;
            if (inreachDevice == null && dev.title.equalsIgnoreCase("INREACH"))
                inreachDevice = dev;
            if (deviceType283 == null && dev.title.equalsIgnoreCase(""))
                deviceType283 = dev;
            if (blankDevice == null && dev.title.equalsIgnoreCase(""))
                blankDevice = dev;
            if (gigacardDevice == null && dev.title.equalsIgnoreCase("GIGACARD"))
                gigacardDevice = dev;

            if (dev.lineText != null && dev.lineText.equals(tmp1))
                return dev;
        }

        // DEFAULT VECTOR
        if (oid.length > 6 && oid[6] == 283L && deviceType283 != null)
			return deviceType283;
		if (oid.length > 6 && oid[6] == 100L && gigacardDevice != null)
			return gigacardDevice;
		if (blankDevice != null && "".equals(tmp1))
			return blankDevice;
		if (oid.length > 9 && inreachDevice != null && tmp1.startsWith("") && oid[9] >= 29L)
			return inreachDevice;
		if (windowsDevice != null && tmp1.startsWith(""))
			return windowsDevice;
		if (ciscoDevice != null && tmp1.startsWith(""))
			return ciscoDevice;
            
        return null;
    }
    

    public static String simText;
    
    /**
     * Device types cached by findDevice; once set they are never cleared.
     */
    private static Device deviceType283;
    private static Device blankDevice;
    private static Device gigacardDevice;
    public static Device inreachDevice;
    private static Device windowsDevice;
    private static Device ciscoDevice;
    /**
     * Last parameter text produced for types 65 and 66.
     */
    static String lastParams;


}
