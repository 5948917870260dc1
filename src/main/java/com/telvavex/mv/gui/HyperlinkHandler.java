/*
 * Follows activated hyperlinks in an HtmlView: it loads the target into the editor, stores it as
 * the view's URL, moves the owning WebPage's current URL into its back slot and reports the new
 * URL through showUrl. Entered and exited events are ignored.
 */
package com.telvavex.mv.gui;

import java.io.IOException;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

final class HyperlinkHandler implements HyperlinkListener {
    private HtmlView htmlView;

    HyperlinkHandler(HtmlView htmlView) {
        this.htmlView = htmlView;
    }

    @Override
    public final void hyperlinkUpdate(HyperlinkEvent event) {
        try {
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                URL url = event.getURL();
                // setPage runs first, so a failed load throws before any URL field changes, and
                // history stays as it was.
                this.htmlView.editor.setPage(url);
                this.htmlView.pageUrl = url;
                this.htmlView.owner.previousUrl = this.htmlView.owner.url;
                this.htmlView.owner.url = this.htmlView.pageUrl.toExternalForm();
                this.htmlView.owner.showUrl(this.htmlView.owner.url);
            }
        } catch (IOException ex) {
            WebPage.logger.warn(new StringBuilder("error navigating:").append(event.getDescription()).toString(), ex);
        }
    }
}
