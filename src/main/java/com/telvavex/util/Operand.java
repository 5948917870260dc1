package com.telvavex.util;

/**
 * A value of the script expression evaluator and its wire form: the type code (2 integer, 73 double,
 * 1/5/7/64/68 string, 4 formatted), the value in the field of its kind, and, for variable records,
 * the variable's row, column, length, status and index values.
 */
public class Operand {
    public int type;
    public long longValue;
    public double doubleValue;
    public boolean boolValue;
    public String stringValue;
    public int row;
    public int col;
    public int length;
    public int status;
    public int[] values;

    public Operand(int type) {
        this.type = type;
    }
}
