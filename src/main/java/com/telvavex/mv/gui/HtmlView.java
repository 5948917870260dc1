/*
 * Swing scroll pane holding a read-only HTML editor pane for one WebPage. loadPage turns a
 * location into a URL and shows it: a classpath resource in embedded mode, a plain URL otherwise.
 * HyperlinkHandler follows clicked links. createFromStatic puts this view into the dialog slot of
 * an existing control, and the "Contents" action reloads the stored page URL.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public final class HtmlView extends JScrollPane implements ActionListener {
    public JEditorPane editor = null;
    public URL pageUrl = null;
    public WebPage owner;

    public final void loadPage(String url) {
        try {
            // The resolved path is looked up as a resource of the class of MainMvConf.resources; a
            // missing resource yields a null URL, and setPage then throws, which ends in the catch
            // below.
            if (MainMvConf.embedded) {
                this.pageUrl = MainMvConf.resources.getClass().getResource(FileUtil.resolvePath(url));
            } else {
                this.pageUrl = new URL(url);
            }
            this.editor.setPage(this.pageUrl);
        } catch (Exception e) {
            WebPage.logger.warn(new StringBuilder("Cannot get web page: ").append(url).toString(), e);
        }
    }

    public HtmlView(WebPage owner) {
        this.owner = owner;
        this.pageUrl = null;
        this.editor = new JEditorPane();
        this.editor.setEditable(false);
        this.editor.addHyperlinkListener(new HyperlinkHandler(this));
        setViewportView(this.editor);
        setVisible(true);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        try {
            if (cmd == "Contents") {
                this.editor.getPage();
                this.editor.setPage(this.pageUrl);
            }
        } catch (IOException e2) {
            IOException e1 = e2;
            e2.printStackTrace();
        }
    }

    /**
     * Replaces the component at the control's index in the view panel with this view and points
     * the Control at it, so lookups by id reach the HTML view; an unknown id shows a message and
     * changes nothing.
     */
    final void createFromStatic(int id, DialogFrame owner) {
        Control c = null;
        int index;
        if ((index = owner.dialog.indexOfId(id)) == -1) {
            MainMvConf.showMessage(new StringBuilder("CreateFromStatic: no such id=").append(id).toString());
            return;
        }
        owner.viewPanel.remove(index);
        owner.viewPanel.add(this, index);
        c = (Control) owner.dialog.controls.get(index);
        c.component = this;
        // The dialog is made visible here only when it is local, not linked.
        if (owner.ctrl.linked == null) {
            owner.setVisible(true);
        }
    }
}
