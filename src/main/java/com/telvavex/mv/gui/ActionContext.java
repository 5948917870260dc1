/*
 * Carries one GUI action: its type, fixed at construction, plus a web client, page writer, UDP
 * listener, URL, payload and package-private coordinates and strings that callers fill in later.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.logging.UdpListener;
import com.telvavex.mv.session.HtmlPageWriter;
import com.telvavex.mv.session.WebClient;

public final class ActionContext {
    public final ActionType type;
    String name;
    java.lang.String host;
    java.lang.String label;
    java.lang.String text;
    public WebClient panel;
    public HtmlPageWriter window;
    int x;
    int y;
    public UdpListener listener;
    public java.lang.String url;
    public java.lang.Object payload;
    
    public ActionContext(ActionType t) {
        this.type = t;
    }
}
