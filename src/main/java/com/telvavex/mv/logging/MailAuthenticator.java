/*
 * Supplies SMTP login credentials to JavaMail, reading MainMvConf.smtpUser and smtpPassword anew
 * on each request.
 */
package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.MainMvConf;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

final class MailAuthenticator extends Authenticator {
    public final PasswordAuthentication getPasswordAuthentication() {
        String username = MainMvConf.smtpUser;
        String password = MainMvConf.smtpPassword;
        return new PasswordAuthentication(username, password);
    }
}
