/*
 * Holds the state of one socket task: peer host and port, socket, start time, script context, and
 * the variables read from and written to. It has no behavior of its own; other code in the package
 * reads and sets its fields directly.
 */
package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Variable;

import java.net.Socket;

final class NetTask
{
    String host;
    Socket socket;
    long startTime;
    int port;
    Command context;
    CtrlWindow owner;
    Variable readVar;
    Variable writeVar;
    byte state;
    int blockSize;
    byte flags;
    int timeout;
    char[] buffer;

    NetTask(final String host, final char[] buffer, final Socket socket, final int port, final Command command, final CtrlWindow owner, final Variable readVar, final Variable writeVar, final byte state, final int blockSize, final int n, final int timeout) {
        this.buffer = null;
        final char[] empty = new char[0];
        if (host != null) {
            this.host = host;
        }
        else {
            this.host = "0.0.0.0";
        }
        if (buffer != null) {
            this.buffer = buffer;
        }
        else {
            this.buffer = empty;
        }
        this.socket = socket;
        // Start time in whole seconds since the epoch.
        this.startTime = System.currentTimeMillis() / 1000L;
        this.port = port;
        this.context = command;
        this.owner = owner;
        this.readVar = readVar;
        this.writeVar = writeVar;
        this.state = 0;
        this.blockSize = blockSize;
        // Only the low 8 bits of n are kept, so 0x1FF becomes (byte)0xFF, that is -1.
        this.flags = (byte)n;
        this.timeout = timeout;
    }
}
