/*
 * Holds one value tagged with a numeric type code, and stores it by code family: the integer codes
 * 2, 65, 66, 67, 70, 74 and 75 in a long, the string and byte codes in a StringBuffer, code 6 in a
 * long array, and codes 72 and 73 in a double. The is* predicates define these families, and the
 * setters, copyFrom, equalsValue, toWire/fromWire (to and from Operand) and formatValue/parseValue
 * (to and from text) switch on the same groupings. formatValue and parseValue both change the type
 * code as a side effect. buildFormat and parseValue share one static format buffer across all
 * instances. Static helpers pack and unpack longs as strings of 8-bit characters.
 */
package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.util.Operand;
import com.text.format.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Logger;

public class TypedValue implements Serializable {
  private static final Logger logger = Logger.getLogger(TypedValue.class);

  /**
   * Type code that decides which of the storage fields below holds the value; fields of the other
   * families are kept and may hold stale data.
   */
  private short type;
  /**
   * Element count for string and char-array values; it is narrowed to short everywhere it is
   * assigned, so counts above 32767 wrap.
   */
  private short length;
  /**
   * One-element holder for integer values, created lazily by getLongValues.
   */
  private long[] longValues;
  private StringBuffer stringValue;
  private double[] doubleValues;
  private long[] charValues;

  public final void setType(short dataType) {
    type = dataType;
  }

  public final short getType() {
    return type;
  }

  public final short getLength() {
    return length;
  }

  /**
   * Resizes in place: a string is truncated or padded with NUL characters by
   * StringBuffer.setLength, and a char array is copied into a new array, keeping the first
   * min(old, new) entries and zero-filling the rest. For any other type code only the length field
   * changes.
   */
  public final void setLength2(int newLength) {
    if (isString()) {
      if (stringValue == null)
        stringValue = new StringBuffer(newLength);
      stringValue.setLength(newLength);
    } else if (isCharArray()) {
      long[] newCharValues = new long[newLength];
      //copy over old values
      for (int i = 0; i < charValues.length && i < newLength; i++)
        newCharValues[i] = charValues[i];
      charValues = newCharValues;
    }
    length = (short) newLength;
  }

  /**
   * Copies the type and length, then copies the value through the setter for its family. For
   * string codes setString recomputes length from the copied text, and for code 6 setCharValues
   * copies the elements, so the two objects share no buffer. Codes outside the switch copy only
   * type and length.
   */
  public final void copyFrom(TypedValue tval) {
    type = tval.type;
    length = tval.length;
    switch (type) {
      case 1:
      case 3:
      case 4:
      case 5:
      case 7:
      case 64:
      case 68:
        setString(tval.getStringBuffer().toString(), type);
        break;
      case 2:
      case 65:
      case 66:
      case 67:
      case 70:
      case 74:
      case 75:
        setLong(tval.getLong(), type);
        break;
      case 6:
        setCharValues(tval.getCharValues());
        break;
      case 72:
      case 73:
        setDouble(tval.getDouble());
        break;
      default:
        break;
    }
  }

  /**
   * Builds an Operand for transmission and narrows the type set. All integer codes go out as 2 and
   * both double codes as 73. Code 3 goes out as 5 with its raw text, and code 4 goes out as text
   * produced by formatValue. A missing string buffer is sent as "".
   */
  final Operand toWire() {
    Operand waChar = new Operand(0);
    switch (type) {
      case 1:
      case 5:
      case 7:
      case 64:
      case 68:
        waChar.type = type;
        waChar.stringValue = (stringValue == null) ? "" : stringValue.toString();
        break;
      case 2:
      case 65:
      case 66:
      case 67:
      case 70:
      case 74:
      case 75:
        waChar.type = 2;
        waChar.longValue = getLong();
        break;
      case 3:
        waChar.stringValue = (stringValue == null) ? "" : stringValue.toString();
        waChar.type = 5;
        break;
      case 4: {
        waChar.type = 4;
        StringBuffer formatted = new StringBuffer("");
        // formatValue resets this.type to the code passed in, which here is the current code 4, so
        // the stored type does not change.
        formatValue(formatted, type, 0, 1);
        waChar.stringValue = formatted.toString();
        break;
      }
      // Each element is narrowed to a char, so values above 0xFFFF lose their high bits, and the
      // result is sent as a code-5 string. Copying stops at length or at the array end, whichever
      // comes first.
      case 6: {
        StringBuffer longs = new StringBuffer();
        longs.setLength(0);
        try {
          for (int i = 0; i < length && i < charValues.length; i++)
            longs.append((char) charValues[i]);
        } catch (Exception e) {
        }
        waChar.type = 5;
        waChar.stringValue = longs.toString();
        break;
      }
      case 72:
      case 73:
        waChar.type = 73;
        waChar.doubleValue = getDouble();
        break;
      default:
        break;
    }
    return waChar;
  }

  /**
   * The inverse of toWire, dispatching on the incoming Operand's type code and keeping that code
   * on this value. A code-6 string becomes a long array with one element per character.
   */
  final void fromWire(Operand waChar) {
    switch (waChar.type) {
      case 1:
      case 3:
      case 4:
      case 5:
      case 7:
      case 64:
      case 68:
        setString(waChar.stringValue, (short) waChar.type);
        break;
      case 2:
      case 65:
      case 66:
      case 67:
      case 70:
      case 74:
      case 75:
        setLong(waChar.longValue, (short) waChar.type);
        break;
      case 6:
        long[] longs = new long[waChar.stringValue.length()];
        for (int i = 0; i < waChar.stringValue.length(); i++)
          longs[i] = waChar.stringValue.charAt(i);
        setCharValues(longs);
        break;
      case 72:
      case 73:
        setDouble(waChar.doubleValue);
        break;
      case 101: // a comparison: 1 or 0, as ExpressionEvaluator.evaluate reads it
        setLong(waChar.boolValue ? 1 : 0, (short) 2);
        break;
      default:
        break;
    }
  }

  /**
   * Lazily creates the one-element holder, so callers can write index 0 without a null check.
   */
  final long[] getLongValues() {
    if (longValues == null)
      longValues = new long[1];
    return longValues;
  }

  /**
   * Returns 0 when no integer has been stored, without allocating the holder.
   */
  public final long getLong() {
    if (longValues == null)
      return 0;
    return longValues[0];
  }

  /**
   * Keeps the current code if it is already an integer code, for example 74 stays 74. Any other
   * code becomes 2.
   */
  public final void setLong(long x) {
    if (!isInteger())
      type = 2;
    getLongValues()[0] = x;
  }

  public final void setLong(long x, short dataType) {
    type = dataType;
    getLongValues()[0] = x;
  }

  /**
   * Returns the text only up to the first NUL character, so a buffer holding 'a', 'b', NUL, 'c'
   * yields "ab". getText returns the whole buffer.
   */
  public final String getString() {
    if (stringValue == null)
      return "";
    int nullloc;
    String tmpstring = stringValue.toString();
    if ((nullloc = tmpstring.indexOf(0)) == -1)
      return tmpstring;
    return stringValue.substring(0, nullloc);
  }

  public final String getText() {
    if (stringValue == null)
      return "";
    return stringValue.toString();
  }

  /**
   * Creates an empty buffer on first use, so callers always receive a live buffer they can change
   * in place.
   */
  public final StringBuffer getStringBuffer() {
    if (stringValue == null)
      stringValue = new StringBuffer();
    return stringValue;
  }

  public final void setChars(char[] x, int len) {
    setString(String.valueOf(x, 0, len));
  }

  public final void setBytes(byte[] x, short dataType) {
    setBytes(x, 0, x.length, dataType);
  }

  /**
   * Stores each byte as a char from 0 to 255 by undoing Java's sign extension, so byte -1 becomes
   * char 255. This keeps getBytes able to restore the same bytes. The length is set to len before
   * copying, and any exception stops the copy, keeping the characters already appended.
   */
  public final void setBytes(byte[] x, int start, int len, short dataType) {
    type = dataType;
    if (stringValue == null)
      stringValue = new StringBuffer(len);
    else
      stringValue.setLength(0);
    length = (short) len;
    int curchar;
    try {
      for (int i = 0; i < length; i++) {
        if ((curchar = x[start + i]) < 0)
          curchar = 256 + curchar;
        stringValue.append((char) (curchar));
      }
    } catch (Exception e) {
    }
  }

  /**
   * Overwrites text starting at offset and pads with NUL characters when offset is past the end.
   * For example, on "ab", setStringAt("xy", 4) gives 'a', 'b', NUL, NUL, 'x', 'y' with length 6.
   * The type code is left unchanged.
   */
  final void setStringAt(String s, int offset) {
    if (stringValue == null)
      stringValue = new StringBuffer(offset + s.length());
    if (offset > stringValue.length()) {
      stringValue.setLength(offset);
    }
    stringValue.replace(offset, offset + s.length(), s);
    length = (short) stringValue.length();

  }

  /**
   * Keeps any existing string code, so code 5 stays 5, and switches any other code to 4. The
   * buffer is reused when present.
   */
  public final void setString(String x) {
    if (!isString())
      type = 4;
    if (stringValue == null)
      stringValue = new StringBuffer(x);
    else {
      stringValue.setLength(0);
      stringValue.append(x);
    }
    length = (short) stringValue.length();
  }

  /**
   * Same as setString(String) but always sets the given code, even a non-string one.
   */
  public final void setString(String x, short type) {
    this.type = type;
    if (stringValue == null)
      stringValue = new StringBuffer(x);
    else {
      stringValue.setLength(0);
      stringValue.append(x);
    }
    length = (short) stringValue.length();
  }

  final double[] getDoubleValues() {
    if (doubleValues == null)
      doubleValues = new double[1];
    return doubleValues;
  }

  final double getDouble() {
    if (doubleValues == null)
      return 0.0;
    return doubleValues[0];
  }

  /**
   * Keeps code 72 if already set. Any other code, including integer codes, becomes 73.
   */
  final void setDouble(double x) {
    if (!isDouble())
      type = 73;
    getDoubleValues()[0] = x;
  }

  /**
   * Copies the first length characters. The buffer must exist and hold at least length characters
   * when length is positive.
   */
  final char[] getChars() {
    char[] currentstring = new char[length];
    if (length > 0)
      stringValue.getChars(0, length, currentstring, 0);
    return currentstring;
  }

  /**
   * Narrows each character to its low 8 bits, which reverses setBytes for characters 0 to 255. It
   * needs at least length characters in the buffer.
   */
  public final byte[] getBytes() {
    byte[] currentstring = new byte[length];
    for (int i = 0; i < length; i++)
      currentstring[i] = (byte) stringValue.charAt(i);
    return currentstring;
  }

  public final long[] getCharValues() {
    if (charValues == null)
      charValues = new long[1];
    return charValues;
  }

  /**
   * Reuses the existing array when it is at least as long as x, so entries past x.length keep
   * earlier values. Always sets code 6 and leaves the length field unchanged.
   */
  public final void setCharValues(long[] x) {
    if (charValues == null || x.length > charValues.length)
      charValues = new long[x.length];
    for (int i = 0; i < x.length; i++)
      charValues[i] = x[i];
    type = 6;
  }

  public final boolean isInteger() {
    if (type == 2 || type == 65 || type == 66 || type == 67 || type == 70 || type == 74 || type == 75)
      return true;
    return false;
  }

  public final boolean isWideInteger() {
    if (type == 70 || type == 74 || type == 75)
      return true;
    return false;
  }

  public final boolean isCounter() {
    if (type == 65 || type == 70)
      return true;
    return false;
  }

  public final boolean isString() {
    if (type == 4 || type == 5 || type == 1 || type == 7 || type == 64 || type == 68 || type == 3)
      return true;
    return false;
  }

  /**
   * The string codes other than 4 and 1, which isString also accepts.
   */
  public final boolean isBytes() {
    if (type == 5 || type == 7 || type == 64 || type == 68 || type == 3)
      return true;
    return false;
  }

  public final boolean isDouble() {
    if (type == 73 || type == 72)
      return true;
    return false;
  }

  public final boolean isCharArray() {
    if (type != 6)
      return false;
    return true;
  }

  /**
   * Returns NUL for a missing buffer or an index past the end.
   */
  public final char charAt(int loc) {
    if (stringValue != null && loc < stringValue.length())
      return stringValue.charAt(loc);
    return (char) 0;
  }

  /**
   * Grows the buffer to loc + 1 with NUL padding and updates length only when growing. A negative
   * index is logged and ignored. Writing inside the current text leaves length as it is.
   */
  final void setCharAt(int loc, char x) {
    if (stringValue == null)
      stringValue = new StringBuffer(loc + 1);
    if (loc >= stringValue.length()) {
      stringValue.setLength(loc + 1);
      length = (short) (loc + 1);
    } else if (loc < 0) {
      String addon = "setStringChar index=" + loc + "<0?";
      logger.info(addon);
      return;
    }
    stringValue.setCharAt(loc, x);
  }

  /**
   * Values are equal only when type and length both match first. Byte-like string codes compare
   * the full buffer, including NULs, while code 4 compares only up to the first NUL through
   * getString. Code 6 compares whole arrays, and codes without a case are never equal.
   */
  public final boolean equalsValue(TypedValue x) {
    if (type == x.type && length == x.length)
      switch (type) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 64:
        case 68:
          return x.getStringBuffer().toString().equals(stringValue == null ? null : stringValue.toString());
        case 2:
        case 65:
        case 66:
        case 67:
        case 70:
        case 74:
        case 75:
          return getLong() == x.getLong();
        case 4:
          return getString().equals(x.getString());
        case 6:
          // Compares array contents.
          return Arrays.equals(x.getCharValues(), getCharValues());
        case 72:
        case 73:
          return getDouble() == x.getDouble();
        default:
          return false;
      }
    return false;
  }

  // Builds a printf-style element format (such as "%lx.") in the shared buffer.
  private static StringBuffer buildFormat(int displayType, int moreInfo) {
    formatBuffer.setLength(6);
    formatBuffer.setCharAt(0, '%');
    int next = 1;
    if (displayType == 1)
      formatBuffer.setCharAt(next++, 's');
    else {
      if (moreInfo > 2)
        formatBuffer.setCharAt(next++, 'l');
      formatBuffer.setCharAt(next++, formatChars[displayType]);
      formatBuffer.setCharAt(next++, '.');
    }
    formatBuffer.setLength(next);
    return formatBuffer;
  }

  public final int formatValue(StringBuffer tmpstring, int newType) {
    return formatValue(tmpstring, newType, 0, 0);
  }

  /**
   * Clears tmpBuffer, writes the value as text for newType and returns a small per-type code (for
   * example 1 for code 2 and 13 for code 73). It also sets this.type to newType, which changes how
   * later calls read the stored value.
   */
  public final int formatValue(StringBuffer tmpBuffer, int newType, int displayType, int moreInfo) {
    tmpBuffer.setLength(0);
    int tmpLength = 0;
    type = (short) newType;
    switch (newType) {
      case 1:
      case 64:
        tmpLength = 4;
        if (stringValue != null && stringValue.length() >= 4) {
          AddressUtils.formatAddressChars(stringValue.substring(0, stringValue.length()), tmpBuffer, stringValue.length());
          break;
        }
        tmpBuffer.setLength(7);
        tmpBuffer.replace(0, 7, "0.0.0.0");
        break;
      case 2:
        tmpLength = 1;
        tmpBuffer.append(getLong());
        break;
      case 4:
        tmpLength = 2;
        if (stringValue != null)
          tmpBuffer.append(stringValue);
        // For code 4 the length field is reset to the text length written.
        length = (short) tmpBuffer.length();
        break;
      case 5:
      case 68: {
        // displayType 0 uses the fixed "%d." element format, 1 copies the raw text and returns 1
        // at once, and any other value builds a format through buildFormat.
        if (newType == 5)
          tmpLength = 9;
        else
          tmpLength = 8;
        String formatString;
        if (displayType == 0) {
          formatString = "%d.";
        } else if (displayType == 1) {
          if (stringValue != null)
            tmpBuffer.append(stringValue);
          return 1;
        } else {
          formatString = buildFormat(displayType, moreInfo).toString();
        }
        String workingString = (stringValue == null) ? "" : stringValue.toString();
        AddressUtils.formatNumbers(workingString, tmpBuffer, formatString, moreInfo);
        break;
      }
      case 6:
        tmpLength = 3;
        if (charValues != null) {
          // An existing long array takes precedence, and only its first length elements are
          // passed. The string buffer is used only when the array is null.
          AddressUtils.formatLongs(charValues, tmpBuffer, length, charValues.length);
        } else if (stringValue != null)
          AddressUtils.formatDotted(stringValue.toString(), tmpBuffer);
        break;
      case 7:
        tmpLength = 10;
        AddressUtils.formatNumbers((stringValue == null) ? "" : stringValue.toString(), tmpBuffer, "%02X:", 1);
        break;
      case 65:
      case 66:
      case 67:
        // Maps 65, 66 and 67 to 5, 6 and 7, for example 66 + 5 - 65 = 6.
        tmpLength = newType + 5 - 65;
        tmpBuffer.append(getLong());
        break;
      case 70:
        tmpLength = 11;
        tmpBuffer.append(getLong());
        break;
      case 72:
        tmpLength = 12;
        tmpBuffer.append(getDouble());
        break;
      case 73:
        tmpLength = 13;
        tmpBuffer.append(getDouble());
        break;
      case 74:
        tmpLength = 14;
        tmpBuffer.append(getLong());
        break;
      case 75:
        tmpLength = 15;
        tmpBuffer.append(getLong());
        break;
      default:
        break;
    }
    return tmpLength;
  }

  public final boolean parse(String tmpBuffer, int newType) {
    return parseValue(tmpBuffer, newType, 0, 0, null);
  }

  /**
   * Parses text into this value as newType, setting this.type before parsing, so the code changes
   * even when parsing fails. typeOutput[0], when given, receives the same per-type code
   * formatValue returns. The result is false on scan failure, on an empty address, on a -1 count
   * from the list parsers or on IOException.
   */
  public final boolean parseValue(String tmpBuffer, int newType, int displayType, int moreInfo, int[] typeOutput) {
    Vector output = new Vector();
    if (typeOutput != null)
      typeOutput[0] = 0;
    type = (short) newType;
    try {
      switch (newType) {
        case 1:
        case 64:
          if (typeOutput != null)
            typeOutput[0] = 4;
          if (stringValue == null)
            stringValue = new StringBuffer();
          length = (short) AddressUtils.parseAddress(stringValue, tmpBuffer);
          if (length == 0)
            return false;
          return true;
        case 2: {
          if (typeOutput != null)
            typeOutput[0] = 1;
          if (Formatter.scan(tmpBuffer, "%ld", output) <= 0)
            return false;
          // BigInteger.longValue keeps only the low 64 bits of out-of-range input.
          BigInteger bi = (BigInteger) output.elementAt(0);
          getLongValues()[0] = bi.longValue();
          return true;
        }
        case 4:
          if (typeOutput != null)
            typeOutput[0] = 2;
          if (stringValue == null)
            stringValue = new StringBuffer(tmpBuffer);
          else {
            stringValue.setLength(0);
            stringValue.append(tmpBuffer);
          }
          length = (short) stringValue.length();
          // With display options, code 4 falls through to the shared numeric-list parsing after
          // the switch, having already stored the raw text.
          if (displayType == 0 && moreInfo == 0)
            return true;
        case 5:
          if (typeOutput != null && newType == 5)
            typeOutput[0] = 2;
          break;
        case 6:
          if (typeOutput != null)
            typeOutput[0] = 3;
          // Creates a 100-element array only when none exists. Any existing array is reused for
          // the parse.
          if (charValues == null)
            charValues = new long[100];
          length = (short) AddressUtils.parseNumberList(charValues, tmpBuffer);
          if (length == -1)
            return false;
          return true;
        case 7:
          if (typeOutput != null)
            typeOutput[0] = 10;
          if (stringValue == null)
            stringValue = new StringBuffer();
          length = (short) AddressUtils.parseNumbers(stringValue, tmpBuffer, "%02X:", 1);
          if (length == -1)
            return false;
          return true;
        case 65:
        case 66:
        case 67: {
          if (typeOutput != null)
            typeOutput[0] = newType + 5 - 65;
          if (Formatter.scan(tmpBuffer, "%lu", output) <= 0)
            return false;
          BigInteger bi = (BigInteger) output.elementAt(0);
          getLongValues()[0] = bi.longValue();
          return true;
        }
        case 68:
          break;
        // Code 70 falls through to 75's unsigned scan after recording 11 in typeOutput.
        case 70:
          if (typeOutput != null)
            typeOutput[0] = 11;
        case 75: {
          if (typeOutput != null && newType == 75)
            typeOutput[0] = 15;
          if (Formatter.scan(tmpBuffer, "%lu", output) <= 0)
            return false;
          BigInteger bi = (BigInteger) output.elementAt(0);
          getLongValues()[0] = bi.longValue();
          return true;
        }
        // Code 72 falls through to 73's scan. setDouble then keeps 72, because isDouble accepts
        // it.
        case 72:
          if (typeOutput != null)
            typeOutput[0] = 12;
        case 73:
          if (typeOutput != null && newType == 73)
            typeOutput[0] = 13;
          if (Formatter.scan(tmpBuffer, "%lf", output) <= 0)
            return false;
          setDouble(((BigDecimal) output.elementAt(0)).doubleValue());
          return true;
        case 74: {
          if (typeOutput != null)
            typeOutput[0] = 14;
          if (Formatter.scan(tmpBuffer, "%ld", output) <= 0)
            return false;
          BigInteger bi = (BigInteger) output.elementAt(0);
          getLongValues()[0] = bi.longValue();
          return true;
        }
        default:
          return true;
      }
      // Reached by codes 5 and 68, and by code 4 when display options are set.
      if (typeOutput != null && newType == 68)
        typeOutput[0] = 8;
      if (displayType != 0) {
        if (displayType == 1) {
          if (stringValue == null)
            stringValue = new StringBuffer(tmpBuffer);
          else {
            stringValue.setLength(0);
            stringValue.append(tmpBuffer);
          }
          length = (short) stringValue.length();
          return true;
        }
        // The shared formatBuffer is reassigned to the buffer buildFormat returns, which is the
        // same object.
        formatBuffer = buildFormat(displayType, moreInfo);
      } else {
        formatBuffer.setLength(0);
        formatBuffer.append("%d.");
      }
      if (stringValue == null)
        stringValue = new StringBuffer();
      length = (short) AddressUtils.parseNumbers(stringValue, tmpBuffer, formatBuffer.toString(), moreInfo);
      // See if we actually had a string
      if (length == -1) {
        stringValue.setLength(0);
        stringValue.append(tmpBuffer);
        length = (short) stringValue.length();
      }
      return true;
    } catch (IOException ft) {
      return false;
    }
  }

  /**
   * Writes the long big-endian through DataOutputStream and keeps each byte as a char from 0 to
   * 255. For example, 258 gives chars 0,0,0,0,0,0,1,2.
   */
  static String longToBytes(long x) {
    StringBuilder tmpstring = new StringBuilder(8);
    try {
      ByteArrayOutputStream inttobytes = new ByteArrayOutputStream();
      DataOutputStream wrapper = new DataOutputStream(inttobytes);
      wrapper.writeLong(x);
      wrapper.flush();
      byte[] byteout = inttobytes.toByteArray();
      for (int i = 0; i < 8; i++) {
        int nexti;
        if ((nexti = byteout[i]) < 0)
          nexti = 256 + nexti;
        tmpstring.append((char) nexti);
      }
    } catch (IOException e) {
    }
    return tmpstring.toString();
  }

  // Encodes the magnitude as eight base-256 digits, the sign carried on the last one.
  static String encodeLong(long val) {
    // Negative input is negated first, and only the last digit carries the sign.
    boolean isneg = false;
    long nextval;
    long rest;
    if (val < 0) {
      isneg = true;
      val = -val;
    }
    StringBuffer longrep = new StringBuffer("");
    // 72057594037927936 is 256^7, so each step peels off one base-256 digit from most to least
    // significant. For -258 the digits are 0,0,0,0,0,0,1 and then the final 2 is stored negated as
    // char 0xFFFE.
    nextval = val / 72057594037927936L;
    rest = val - nextval * 72057594037927936L;
    try {
      longrep.append((char) nextval);
      nextval = rest / 281474976710656L;
      rest = rest - nextval * 281474976710656L;
      longrep.append((char) nextval);
      nextval = rest / 1099511627776L;
      rest = rest - nextval * 1099511627776L;
      longrep.append((char) nextval);
      nextval = rest / 4294967296L;
      rest = rest - (nextval << 32);
      longrep.append((char) nextval);
      nextval = rest / 16777216;
      rest = rest - (nextval << 24);
      longrep.append((char) nextval);
      nextval = rest / 65536;
      rest = rest - (nextval << 16);
      longrep.append((char) nextval);
      nextval = rest / 256;
      rest = rest - (nextval << 8);
      longrep.append((char) nextval);
      if (isneg)
        longrep.append((char) -rest);
      else
        longrep.append((char) rest);
    } catch (Exception e) {
    }
    return longrep.toString();
  }

  /**
   * Reads characters from the end with weight 1, multiplying the weight by 256 at each step. Only
   * the last character is checked for a sign: cast to short, 0xFFFE reads as -2, which marks the
   * value negative and contributes 2. With the 1 before it at weight 256 this gives 258, returned
   * as -258, matching encodeLong.
   */
  static long stringToLong(String val) {
    boolean isneg = false;
    int i, end;
    long onechar;
    long longval = 0;
    long shiftby;
    shiftby = 1;
    end = i = val.length() - 1;
    for (; i >= 0; i--) {
      short curchar;
      if (i == end && (curchar = (short) val.charAt(i)) < 0) {
        isneg = true;
        curchar = (short) -curchar;
      } else
        curchar = (short) val.charAt(i);
      onechar = curchar * shiftby;
      longval = longval + onechar;
      if (i != 0)
        shiftby <<= 8;
    }
    if (isneg)
      return -longval;
    return longval;
  }

  /**
   * Packs the first four characters little-endian: character i has weight 256^i, and missing
   * characters count as 0. For example, characters 1 and 2 give 1 + 2*256 = 513.
   */
  static long packLong(String val) {
    int i;
    long onechar;
    long longval = 0;
    long shiftby;
    shiftby = 1;
    for (i = 0; i < 4; i++) {
      char curchar = 0;
      if (i < val.length())
        curchar = val.charAt(i);
      onechar = curchar * shiftby;
      longval = longval + onechar;
      if (i != 3)
        shiftby <<= 8;
    }
    return longval;
  }

  /**
   * One buffer shared by all instances and threads, used by buildFormat and parseValue.
   */
  private static StringBuffer formatBuffer = new StringBuffer(6);
  /**
   * Element format letters, indexed by displayType.
   */
  private static char[] formatChars = {0, 's', 'd', 'u', 'x'};

  // The names under which the script handlers read and write a value.
  public final void setText(String x) { setString(x); }
  public final void setText(String x, short type) { setString(x, type); }
  public final void setTypedString(String x, short type) { setString(x, type); }
  public final void setValue(String x, short type) { setString(x, type); }
  public final void setValue(long x, short dataType) { setLong(x, dataType); }
  public final void setNumber(long x) { setLong(x); }
  public final void setNumber(long x, short dataType) { setLong(x, dataType); }
  public final void set(long x) { setLong(x); }
  public final void set(String x) { setString(x); }
  public final long getNumber() { return getLong(); }
  public final double doubleValue() { return getDouble(); }
  public final String stringValue() { return getString(); }
  public final String text() { return getText(); }
  public final StringBuffer getBuffer() { return getStringBuffer(); }
  public final byte[] getByteArray() { return getBytes(); }
  public final char byteAt(int loc) { return charAt(loc); }
  public final short size() { return getLength(); }
  public final short length() { return getLength(); }
  public final int appendFormatted(StringBuffer buf, int newType, int displayType, int moreInfo) { return formatValue(buf, newType, displayType, moreInfo); }
  public final void set(long x, short dataType) { setLong(x, dataType); }
  public final void set(byte[] x, short dataType) { setBytes(x, dataType); }
  public final void setOid(long[] x) { setCharValues(x); }
  public final long[] getOid() { return getCharValues(); }
  public final void setLength(int newLength) { setLength2(newLength); }
  public final int appendTo(StringBuffer buf, int newType) { return formatValue(buf, newType); }
  public final String getContent() { return getText(); }
  public final short a() { return getType(); }
  public final void a(short dataType) { setType(dataType); }
  public final boolean setParsed(String text, int newType, int displayType, int moreInfo, int[] typeOutput) { return parseValue(text, newType, displayType, moreInfo, typeOutput); }
}
