package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.Session2;
import com.telvavex.mv.kernel.VariableTable;

/**
   Queue entry that links a Session2 with its source VariableTable and its CtrlWindow
*/
public final class TaskEntry {
    /**
     * Holds the sequence passed to the constructor plus one.
     */
    public long sequence;
    public int priority;
    public Command server = null;
    public CtrlWindow terminal = null;
    public VariableTable session = null;
    public Session2 profile = null;
    /**
     * Snapshot of the profile's activeIndex taken when the entry is created.
     */
    public int limit;
    public int attempts;
    /**
     * Copied from the terminal's flags at creation time.
     */
    public int port;
    public long elapsed;
    public Device2 channel = null;
    public Device2 node = null;
    /**
       Construct a queue entry
       @param sequence the sequence number, stored incremented by one
       @param priority the priority
       @param server the Command of the entry
       @param terminal the CtrlWindow
       @param session the source VariableTable
       @param profile the Session2
     */
    public TaskEntry(long sequence, int priority, Command server, CtrlWindow terminal, VariableTable session, Session2 profile) {
        this.sequence = sequence + 1;
        this.priority = priority;
        this.server = server;
        this.terminal = terminal;
        this.session = session;
        this.profile = profile;
        this.limit = profile.activeIndex;
        this.port = this.terminal.flags;
        elapsed = 0;
        attempts = 0;
        channel = profile.device;
        // The node is the device's cloneSource and may differ from the channel itself.
        node = channel.cloneSource;
    }
}
