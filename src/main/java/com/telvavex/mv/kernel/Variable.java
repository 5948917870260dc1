/*
 * Holds one script variable, made of a position (row, col), a list of length integer subscripts
 * and a typed value. Its data, format and value fields all point to one TypedValue, so a set or
 * copy through any of them is seen by the others. Record conversion packs the same state into an
 * Operand.
 */
package com.telvavex.mv.kernel;

import com.telvavex.util.Operand;

import java.io.Serializable;

@SuppressWarnings("serial")
public final class Variable implements Serializable
{
  /**
   * Variable status flag
   */
  public int status;
  public int row;
  public int col;
  public int length;
  public int[] values;
  public TypedValue data;
  public TypedValue format;
  public TypedValue value;

  public Variable(int row, int col, int length, int[] values)
  {
    MainMvConf.variableCount++;
    status = 0;
    this.row = row;
    this.col = col;
    this.length = length;
    // Capacity is length plus 50, so set, copyFrom or fromRecord with up to that many subscripts
    // reuse the array without reallocating.
    this.values = new int[this.length + 50];
    for (int i = 0; i < this.length; i++)
      this.values[i] = values[i];

    data = new TypedValue();
    format = value = data;
    data.setString("");
  }

  public final void set(int row, int col, int length, int[] values)
  {
    status = 0;
    this.row = row;
    this.col = col;
    this.length = length;
    // The array grows only when needed, to length plus 10. For example, capacity 53 and length 60
    // give a new array of 70, and the loop then overwrites every used slot.
    if (this.length > this.values.length)
      this.values = new int[this.length + 10];
    for (int i = 0; i < this.length; i++)
      this.values[i] = values[i];
  }

  public final void setString(String str)
  {
    data.setString(str, (short) 4);
  }

  public final int getLastValue()
  {
    // An empty subscript list gives 0 instead of reading index -1.
    if (length == 0)
      return 0;
    return values[length-1];
  }

  public final long getLong()
  {
    return data.getLong();
  }

  public final void setLong(long value)
  {
    data.setLong(value);
  }

  public final void copyValueTo(TypedValue cxt)
  {
    cxt.copyFrom(data);
  }

  public final void setValue(TypedValue value)
  {
    data.copyFrom(value);
  }

  public final void copyFrom(Variable variable)
  {
    status = variable.status;
    row = variable.row;
    col = variable.col;
    length = variable.length;
    if (length > values.length)
      values = new int[length + 10];
    for (int i = 0; i < length; i++)
      values[i] = variable.values[i];
    data.copyFrom(variable.data);
  }

  public final Operand toRecord()
  {
    Operand record = data.toWire();
    record.row = row;
    record.col = col;
    record.length = length;
    record.status = status;
    // With length 0, record.values is left as toWire set it.
    if (length != 0)
    {
      record.values = new int[length];
      for (int i = 0; i < length; i++)
        record.values[i] = values[i];
    }
    return record;
  }

  public final void fromRecord(Operand record)
  {
    data.fromWire(record);
    row = record.row;
    col = record.col;
    length = record.length;
    status = record.status;
    if (length > values.length)
      values = new int[length + 10];
    for (int i = 0; i < length; i++)
      values[i] = record.values[i];
  }

  // The script handlers read the value as format or value (one object with data).
  public final void setNumber(long value) { setLong(value); }
  public final long getNumber() { return getLong(); }
  public final void setInt(int value) { setLong(value); }
}
