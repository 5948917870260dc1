package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;

import java.io.File;

/**
 * Mails a file on its own thread (ScriptCommands.deliverMail) and deletes it; a script that sent
 * it through sendEmail then goes on at its next line.
 */
public final class EmailSender extends Thread {
    private String path;
    private String recipient;
    private String subject;
    private CtrlWindow owner;
    private Command request;

    public EmailSender(String path, String recipient, String subject, CtrlWindow owner, Command request) {
        this.path = path;
        this.recipient = recipient;
        this.subject = subject;
        this.owner = owner;
        this.request = request;
        start();
    }

    @Override
    public final void run() {
        ScriptCommands.deliverMail(path, recipient, subject);
        new File(path).delete();	// sent once: the next mail carries only its own body
        if (owner != null && request != null
            && (MainMvConf.manager.hasItem(owner) || MainMvConf.holder.holds(owner))) {
            owner.view.gotoLine(request.lineNo + 1);
        }
    }
}
