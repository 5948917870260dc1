/*
 * One embedded web page control in a dialog, identified by its index. A local dialog gets an
 * HtmlView placed into the control's slot. A linked dialog has no view and instead sends
 * tab-separated htmlCreate and htmlNavigate commands through RequestDispatcher. navigate keeps one
 * step of history in previousUrl, showUrl reports each new URL through the dialog control's
 * dispatchEvent, and each page joins the owner's group controls.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.session.RequestDispatcher;

import java.util.Vector;

import org.apache.log4j.Logger;

public class WebPage {
    /**
     * Shared with HtmlView and HyperlinkHandler for their warnings.
     */
    static final Logger logger = Logger.getLogger(WebPage.class.getName());
    int index;
    private DialogFrame owner;
    String url;
    String previousUrl;
    HtmlView view;
    GraphScript graph = null;

    WebPage(DialogFrame owner, int index) {
        this.url = null;
        this.previousUrl = null;
        this.owner = owner;
        this.index = index;
        if (this.owner.ctrl.linked == null) {
            this.view = new HtmlView(this);
            this.view.createFromStatic(this.index, this.owner);
        } else {
            this.view = null;
            // Command layout is name, tab, index, tab, CRLF, so index 3 gives
            // "htmlCreate\t3\t\r\n".
            String cmd = "htmlCreate\t" + this.index + "\t\r\n";
            RequestDispatcher.sendCommand(this.owner.ctrl, cmd, this.owner.ctrl.linked, this.owner.ctrl.linkedId, null, false);
        }
        if (this.owner.groupControls == null) {
            // Created when first needed, with capacity 12 growing by 10.
            this.owner.groupControls = new Vector(12, 10);
        }
        this.owner.groupControls.add(this);
    }

    public final void navigate(String url) {
        if (url == null) {
            return;
        }
        // "back" and "stop" both switch to previousUrl without clearing it, so repeating either
        // returns to the same page; with no previous URL they do nothing.
        if (url.equalsIgnoreCase("back") || url.equalsIgnoreCase("stop")) {
            url.equalsIgnoreCase("back");
            if (this.previousUrl == null) {
                return;
            }
            this.url = this.previousUrl;
        } else {
            // Only a non-null current URL goes into history, so the first navigation leaves
            // previousUrl null.
            if (this.url != null) {
                this.previousUrl = this.url;
            }
            this.url = url;
        }
        if (this.view != null) {
            this.view.loadPage(this.url);
        } else {
            // Carries index and URL followed by an empty field, as in
            // "htmlNavigate\t3\t<url>\t\t\r\n".
            String cmd = "htmlNavigate\t" + this.index + "\t" + this.url + "\t" + "\t" + "\r\n";
            RequestDispatcher.sendCommand(this.owner.ctrl, cmd, this.owner.ctrl.linked, this.owner.ctrl.linkedId, null, false);
        }
        showUrl(this.url);
    }

    /**
     * Both branches raise event 1 for this index; the URL is handed over beforehand through
     * MainMvConf.spareText locally or through the linked object's encoding field otherwise.
     */
    final void showUrl(String url) {
        this.url = url;
        if (this.owner.ctrl.linked == null) {
            MainMvConf.spareText = url;
            this.owner.ctrl.dispatchEvent(this.index, 1, 0);
        } else {
            this.owner.ctrl.linked.encoding = url;
            this.owner.ctrl.dispatchEvent(this.index, 1, 0);
        }
    }

    /**
     * Only the newest graph is kept; each call replaces the stored reference.
     */
    final GraphScript createGraph(String type, String graphs, String data, String colors) {
        this.graph = new GraphScript(this, type, graphs, data, colors);
        return this.graph;
    }
}
