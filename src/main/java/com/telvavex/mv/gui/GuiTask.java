package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.CtrlWindow;

/**
 * One task queued to the UI thread (EventQueueRunner); MapFrame.handleAppEvent dispatches it
 * by its type string.
 */
public final class GuiTask {

    public String type;
    public int code;
    public CtrlWindow context;
    public long value;
    public Object data;

    public GuiTask(String type, int code, CtrlWindow context, long value, Object data) {
        this.type = type;
        this.code = code;
        this.context = context;
        this.value = value;
        this.data = data;
    }
}
