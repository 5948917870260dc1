/*
 * Holds one variable number, its last known string value and a change flag.
 */
package com.telvavex.mv.kernel;

public final class Binding {

    public int oid;

    public String value;

    public boolean changed;

    public Binding(int variableNo, String nm) {
        oid = variableNo;
        value = nm;
        changed = false;
    }


}
