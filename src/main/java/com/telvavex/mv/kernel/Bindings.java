/*
 * Keeps a growable list of Binding entries looked up by variable number with linear scans.
 * putValue overwrites the first entry whose number matches before it appends a new one. hasChanged
 * compares a field read from a window's view against the stored value and refreshes that value
 * when the two differ.
 */
package com.telvavex.mv.kernel;

import java.util.Vector;

public final class Bindings extends Vector {

    public Bindings() {
        // Vector capacity starts at 12 entries and grows by 10 each time it runs out.
        super(12, 10);
    }

    /**
     * Goes through putValue, so defining a number that already has a binding replaces its value
     * instead of adding a second entry.
     */
    public final void define(int variableNo, String nm) {
        putValue(variableNo, nm);
    }

    /**
     * Only the first matching entry is updated; a new entry starts with changed false.
     */
    public final void putValue(int variableNo, String nm) {
        int i = size();
        for (int j = 0; j < i; j++) {
            Binding binding;
            if ((binding = (Binding) elementAt(j)) != null
                    && binding.oid == variableNo) {
                binding.value = nm;
                return;
            }
        }
        add(new Binding(variableNo, nm));
    }

    /**
     * Returns true only when a binding for variableNo exists, context.linked is null and the text
     * read from context.view equals the stored value. A differing read replaces the stored value
     * and returns false. With context.linked set, only the changed flag is raised. An unknown
     * number gives false.
     */
    final boolean hasChanged(CtrlWindow context, int variableNo, boolean notCG) {
        int i = size();

        for (int j = 0; j < i; j++) {
            Binding b;
            if ((b = (Binding) elementAt(j)) != null
                    && b.oid == variableNo) {
                if (context.linked != null) {
                    b.changed = true;
                    return false;
                }
                else {
                    StringBuffer stringbuffer = new StringBuffer("");
                    context.view.readField(variableNo, stringbuffer);
                    if (stringbuffer.toString().equals(b.value)) return true;
                    else b.value = stringbuffer.toString();
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first entry with a matching number, or null when none matches.
     */
    public final Binding find(int variableNo) {
        Binding binding = null;
        int i = size();

        for (int j = 0; j < i; j++)
            if ((binding = (Binding) elementAt(j)) != null
                    && binding.oid == variableNo) return binding;

        return null;
    }
}
