package com.telvavex.mv.kernel;

import com.telvavex.mv.logging.EntryRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

/**
 * Table for all variables and arrays and their data.
 */
@SuppressWarnings("serial")
public final class VariableTable extends Vector implements Serializable
{
  /**
   * Link count semantics are kept in flag; count is set to zero here and is not otherwise used in
   * this class.
   */
  public int count;
  /**
   * Link count; while positive, the owning page does not dispose this table
   */
  byte flag;
  private boolean disposed = false;

  @Override
  protected final void finalize() throws Throwable
  {
    dispose();
    super.finalize();
  }

  /**
   * Runs once; keeps the global table counter balanced with the constructor and releases registry
   * entries keyed by this table.
   */
  public final void dispose()
  {
    VariableTable table = this;
    if (table.disposed)
      return;
    table.disposed = true;
    MainMvConf.variableTableCount--;

    EntryRegistry.getInstance().clearSession(table);
  }

  public VariableTable()
  {
    super(12, 10);
    MainMvConf.variableTableCount++;
    count = 0;
    flag = 0;
  }

  /**
   * Returns a stored variable with the same row, col and index values, or the argument itself when
   * none matches, so callers test identity to tell whether a match was found.
   */
  public final Variable findEqual(Variable variable)
  {
    for (int i = 0; i < size(); i++)
    {
      Variable tmp = (Variable)elementAt(i);
      if (tmp.row == variable.row && tmp.col == variable.col
               && tmp.length == variable.length)
      {
        boolean equals = true;
        for (int j = 0; j < tmp.length; j++)
          if (tmp.values[j] != variable.values[j])
          {
            equals = false;
            break;
          }
        if (equals)
          return tmp;
      }
    }
    return variable;
  }

  public final void copyFrom(VariableTable table)
  {
    for (int i = 0; i < table.size(); i++)
    {
      Variable variable = table.getVariable(i);
      if (variable != null)
        setVariable(variable, i);
    }
  }

  /**
   * Overwrites the slot at index, creating it if empty; an index past the end appends a new
   * variable at the end and does not place it at index.
   */
  public final Variable setVariable(Variable variable, int index)
  {
    Variable dest = null;
    if (index < size())
    {
      dest = getVariable(index);
      if (dest == null)
        dest = createVariableAt(index);
    }
    else
      dest = addNewVariable(index);

    dest.status = variable.status;
    dest.row = variable.row;
    dest.col = variable.col;
    dest.length = variable.length;
    for (int i = 0; i < variable.length; i++)
      dest.values[i] = variable.values[i];
    dest.data.copyFrom(variable.data);
    return dest;
  }

  public final Variable getVariable(int index)
  {
    if ((index < 0) || (index >= size()))
      return null;
    Object obj = elementAt(index);
    if (obj == null)
      return null;
    return (Variable)obj;
  }

  /**
   * Reads variable index; an undefined one is reported and gives 0.
   */
  public final long getLong(int index)
  {
    Variable var = getVariable(index);
    if (var == null)
    {
      MainMvConf.context.handler.reportError(null, "var [" + index + "] is undefined");
      return 0;
    }
    return var.getLong();
  }

  /**
   * Add a new variable. If installer know there is a possibility that the variable may be redundant,
   * he asks the entire table to find an equal variable, i.e. with same dimensions and same values
   * and return that one instead. If not found or the installer advances that it's not possibly equal to
   * another, Variable has to be added and returned. Idem for <code>addLinkedVariable()</code> and
   * <code>addNewVariable()</code>.
   *     
   * @param row
   * @param col
   * @param length
   * @param values
   * @return
   */
  public final Variable addVariable(int row, int col, int length, int[] values, boolean tryFindMatch)
  {
    Variable variable = new Variable(row, col, length, values);
    if (tryFindMatch)
    {
      Variable variable2 = findEqual(variable);
      if (variable2 != variable)
      {
        variable2.status = 1;
        return variable2;
      }
    }
    add(variable);
    return variable;
  }

  /**
   * With link set, a second variable with the same dimensions is appended after the first and
   * returned; a first entry with no match is marked status 2 so setPage later copies the following
   * variable's value into it.
   */
  public final Variable addLinkedVariable(int row, int col, int length, int[] values, VariableTable refTable, boolean link)
  {
    Variable other = null, newVar = new Variable(row, col, length, values);
    if (refTable != null)
    {
      other = refTable.findEqual(newVar);
      if (other != newVar)
      {
        newVar.status = 1;
        newVar.data.copyFrom(other.data);
      }
    }
    add(newVar);

    if (link)
    {
      if (other == newVar)
        other.status = 2;
      newVar = new Variable(row, col, length, values);
      add(newVar);
    }
    return newVar;
  }

  public final Variable addNewVariable(int index)
  {
    int[] dimSize = new int[1];
    // A placeholder variable with no dimensions whose value is the index.
    Variable destVar = new Variable(0, 0, 0, dimSize);
    destVar.status = 1;
    destVar.data.setLong(index);
    add(destVar);
    return destVar;
  }

  public final Variable createVariableAt(int index)
  {
    int[] dimSize = new int[1];
    Variable destVar = new Variable(0, 0, 0, dimSize);
    // Status -1 marks a slot created empty to fill a position.
    destVar.status = -1;
    if (index >= size())
      setSize(index + 1);
    setElementAt(destVar, index);
    return destVar;
  }

  /**
   * Set as first variable in this Page (@[0])
   * 
   * @param destVar
   */
  public final void setFirstVariable(int index, Variable destVar)
  {
    if (0 >= size())
      setSize(1);
    setElementAt(destVar, 0);
  }

  public final String setFieldValue(int index, int value)
  {
    for (int i = 0; i < size(); i++)
    {
      Variable var = getVariable(i);
      // The index value is written into every variable, growing its length to index + 1 and
      // zeroing the positions in between; the values array must already be large enough.
      if (index >= var.length)
        for (int j = var.length; j < index; j++)
          var.values[j] = 0;
      if (index >= var.length)
        var.length = index + 1;
      var.values[index] = value;
    }
    return null;
  }

  /**
   * Removes all variables starting from the given position.
   * 
   * @param index
   */
  public final void truncateFrom(int index)
  {
      // The decrement and increment cancel, so the loop always removes at index until the table is
      // no longer longer than index.
      for (int i = index; i < size(); i--, i++)
      {
        getVariable(i);
        remove(i);
      }
  }

  /**
   * Reads this table with all its variable from the given stream in a
   * binary form.
   * 
   * @param o opened input stream (DataInputStream)
   */
// reads the number of variables first, then the data of each variable
  public final int readFrom(Object o)
  {
    DataInputStream din = (DataInputStream)o;
    try
    {
      int n, size;
      try
      {
        size = din.readInt();
      }
      catch (Exception e)
      {
        // A missing count is not an error
        return 1;
      }
      for (n = 0; n < size; n++)
        try
        {
          Variable var = getVariable(n);
          if (var == null)
            var = createVariableAt(n);
          short len = din.readShort();
          var.data.setLength2(len);
          short typ = din.readShort();
          var.data.setType(typ);
          if (var.data.isInteger())
            var.data.setLong(din.readLong(), typ);
          else if (var.data.isString())
          {
            byte[] str = new byte[len];
            din.readFully(str);
            var.data.setBytes(str, typ);
          }
          // A double is read after the integer or string branch, and the type is set again because
          // setDouble may change it.
          if (var.data.isDouble())
          {
            var.data.setDouble(din.readDouble());
            var.data.setType(typ);
          }
          else if (var.data.isCharArray())
          {
            int dim = din.readInt();
            long[] values = readLongs(din, dim);
            var.data.setCharValues(values);
          }
        }
        catch(Exception e){
          return 0;
        }
      return 1;
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  private static long[] readLongs(DataInputStream din, int dim) throws IOException
  {
    if (dim < 0)
      throw new IOException("Invalid array length: " + dim);
    // The array starts at no more than 1024 entries and doubles while reading, so a large declared
    // length does not allocate memory before the data is actually there. For dim 3000 it grows
    // 1024, 2048, 3000.
    long[] values = new long[Math.min(dim, 1024)];
    for (int i = 0; i < dim; i++)
    {
      if (i == values.length)
        values = Arrays.copyOf(values, (int)Math.min((long)dim, (long)values.length * 2));
      values[i] = din.readLong();
    }
    return values;
  }

// writes the number of variables first, then the data of each variable
  public final int writeTo(Object o)
  {
    DataOutputStream dout = (DataOutputStream)o;
    try
    {
      dout.writeInt(size());
      for (int n = 0; n < size(); n++)
        {
          Variable var = getVariable(n);
          if (var == null)
            return 0;
          dout.writeShort(var.data.getLength());
          dout.writeShort(var.data.getType());
          if (var.data.isInteger())
            dout.writeLong(var.data.getLong());
          else if (var.data.isString())
            dout.write(var.data.getBytes());
          else if (var.data.isDouble())
            dout.writeDouble(var.data.getDouble());
          else if (var.data.isCharArray())
          {
            long[] values = var.data.getCharValues();
            int size = values.length;
            dout.writeInt(size);
            for (int i = 0; i < size; i++)
              dout.writeLong(values[i]);
          }
        }
      return 1;
    }
    catch (IOException e)
    {
      return 0;
    }
  }

  // The names under which the script handlers look up and create variables.
  public final Variable get(int index) { return getVariable(index); }
  public final Variable create(int index) { return createVariableAt(index); }
}
