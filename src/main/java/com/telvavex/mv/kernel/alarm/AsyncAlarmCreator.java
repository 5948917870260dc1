/*
 * Processes one alarm on a separate thread, so the caller returns at once. The constructor copies
 * the variable bindings, stores the alarm parameters and starts the thread. createAlarm skips work
 * while MainMvConf.spareU is set or once the trap device is gone from the device list. Otherwise
 * it passes everything to the owning AlarmTable's processAlarm and, when notify is set, forwards a
 * trap through TrapSender.
 */
package com.telvavex.mv.kernel.alarm;

import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.TrapSender;
import com.telvavex.mv.kernel.VariableTable;

// Creates an alarm on its own thread, started from the constructor
public final class AsyncAlarmCreator
extends Thread
{
    private AlarmTable owner;
    private Device2 trap;
    private VariableTable bindings;
    private int severity;
    private int sourceIndex;
    private int category;
    private String trapName;
    private AlarmRule rule;
    private String sourceIp;
    private String community;
    private boolean notify;
    private String message;
    private String text;
    private final String agent;

    private synchronized void releaseVariables() {
        if (this.bindings != null) {
            this.bindings.dispose();
        }
    }

    AsyncAlarmCreator(AlarmTable owner, Device2 trap, VariableTable bindings, int severity, int sourceIndex, int category, String trapName, AlarmRule rule, String sourceIp, String community, boolean notify, String message, String text, String agent) {
        this.owner = owner;
        this.trap = trap;
        this.severity = severity;
        this.sourceIndex = sourceIndex;
        this.category = category;
        this.rule = rule;
        // The bindings are copied because the thread reads them later, after the caller may have
        // changed its own table.
        if (bindings != null) {
            this.bindings = new VariableTable();
            this.bindings.copyFrom(bindings);
        } else {
            this.bindings = null;
        }
        this.trapName = trapName;
        this.sourceIp = sourceIp;
        this.community = community;
        this.agent = agent;
        this.notify = notify;
        this.message = message;
        this.text = text;
        // start is the last step, so the new thread sees every field already assigned.
        this.start();
    }

    @Override
    public final void run() {
        // In debug mode an exception from createAlarm is left uncaught on this thread; otherwise
        // it is caught and only a short warning is logged.
        if (MainMvConf.showDebug) {
        	createAlarm();
            return;
        } else
        try {
        	createAlarm();
        }
        catch (Exception ex)
        {
            AlarmTable.logger.warn(" exception in asynch create_alarm");
        }
    }

    private void createAlarm() {
        if (MainMvConf.spareU) {
            return;
        }
        if (MainMvConf.context.devices.indexOfDevice(this.trap) != -1) {
            boolean processed = this.owner.processAlarm(this.trap, this.bindings, this.severity, this.sourceIndex, this.category, this.trapName, this.rule, this.sourceIp, this.community, this.agent);
            if (this.notify) {
                String trapMessage;
                // A false result from processAlarm replaces the message with "undefined trap".
                if (!processed) {
                    trapMessage = "undefined trap";
                } else {
                    trapMessage = this.message;
                }
                boolean hasSource = false;
                // Any nonzero source index counts as having a source.
                if (this.sourceIndex != 0) {
                	hasSource = true;
                }
                TrapSender.sendTrap(trapMessage, this.bindings, hasSource, this.trap, this.category, this.text, this.sourceIndex, this.sourceIp, this.severity, this.trapName, this.community);
            }
        }
        // The copied bindings are disposed once processing and any trap sending are done.
        this.releaseVariables();
    }
}
