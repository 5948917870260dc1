/*
 * Queues GuiTask objects and hands them one at a time to the main window's handleAppEvent on the
 * AWT event thread. post adds at the tail and postFirst adds at the head.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.Vector;

public final class EventQueueRunner implements Runnable {

    public Vector queue;
    private boolean running;

    public EventQueueRunner() {
        Toolkit.getDefaultToolkit().getSystemEventQueue();
        this.queue = new Vector(10, 12);
        this.running = false;
    }

    @Override
    public final synchronized void run() {
        // Each post schedules its own run, so surplus runs find the queue empty and return. The
        // running flag stops a nested run while a task is being handled, and the finally block
        // reschedules any tasks left.
        if (this.queue.size() > 0 && this.running == false) {
            final GuiTask ev = (GuiTask) this.queue.remove(0);
            this.running = true;
            try {
                MainMvConf.mainWindow.handleAppEvent(ev);
            } finally {
                this.running = false;
                if (this.queue.size() > 0) {
                    EventQueue.invokeLater(this);
                }
            }
        }
    }

    final public synchronized void post(final GuiTask what) {
        this.queue.add(what);
        EventQueue.invokeLater(this);
    }

    final public synchronized void postFirst(final GuiTask what, final int tag) {
        this.queue.insertElementAt(what, 0);
        EventQueue.invokeLater(this);
    }
}
