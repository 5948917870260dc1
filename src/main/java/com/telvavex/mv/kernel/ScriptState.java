/*
 * Holds one script step: the command, its window, up to three text values, start and step numbers,
 * and a data object. It also has a position, a counter, six result slots, and timeout, option and
 * active settings. The constructor copies the arguments, sets position and counter to 0 and clears
 * all six result slots. The int fields keep Java's default of 0.
 */
package com.telvavex.mv.kernel;

public final class ScriptState {
    public Command command;

    public CtrlWindow context;

    public String primaryText;

    public String secondaryText;

    public String tertiaryText;

    public long startValue;

    public long stepValue;

    public Object data;

    public long position;

    public long counter;

    public Object resultA;

    public Object resultB;

    public Object resultC;

    public Object resultD;

    public Object resultE;

    public Object resultF;

    public int timeout;

    public int option;

    public int active;

    public ScriptState(Command c, CtrlWindow m, String v1, String v2, String v3,
                       long sla, long styp, Object dataValue) {
        this.command = c;
        this.context = m;
        if (v1 != null)
            this.primaryText = v1;
        else
            this.primaryText = null;
        if (v2 != null)
            this.secondaryText = v2;
        else
            this.secondaryText = null;
        if (v3 != null)
            this.tertiaryText = v3;
        else
            this.tertiaryText = null;

        this.startValue = sla;
        this.stepValue = styp;
        this.data = dataValue;
        this.position = 0L;
        this.counter = 0L;
        this.resultA = this.resultB = this.resultC = this.resultD = this.resultE = this.resultF = null;
    }
}
