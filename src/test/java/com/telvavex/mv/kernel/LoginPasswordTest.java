package com.telvavex.mv.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.Lanj;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;

import org.junit.Test;

/**
 * Users and login: a start whose password file requires a password opens DLG_LOGIN (local/login.dso);
 * its OK runs the script command login, which refuses a wrong password and lets the right one go on to
 * the configurator; DLG_PASSWORD (extdir/chpass.dso) runs changePassword, which rewrites password.def.
 */
public class LoginPasswordTest {

    // SUPERVISOR with the password "secret" (salt 7), both slots required; 44400 is its checksum
    static final String REQUIRED = "44400\n0: required = 1, salt = 7,  password = [Y*jY$\n"
            + "1: required = 1, salt = 0,  password = -\n1 SUPERVISOR 7 [Y*jY$ NO 1 None\n";

    @Test
    public void loginAsksThePasswordAndChangePasswordRewritesTheFile() throws Exception {
        Path dir = ProStart.copyRun();
        Path def = dir.resolve("data/password.def");
        Files.write(def, REQUIRED.getBytes("US-ASCII"));
        Lanj.main(new String[] { dir + "/" });

        DialogFrame login = frame("LANorama login");
        assertNotNull("the login dialog opens", login);
        click(login, 11, "SUPERVISOR", 12, "wrong");
        Thread.sleep(1000);
        assertNull("a wrong password is refused", UserAuthManager.currentUser);
        assertFalse(MainMvConf.initDone);
        click(login, 11, "SUPERVISOR", 12, "secret");
        assertNotNull("the right one goes on to the configurator", frame("LANorama configurator"));
        assertEquals("SUPERVISOR", UserAuthManager.currentUser.userName);

        ProStart.onEdt(() -> new CtrlWindow("DLG_PASSWORD", "@extdir\\chpass", MainMvConf.rootWindow, null, null, 0,
                null, null, 0, null, null));
        DialogFrame chpass = frame("Change password");
        click(chpass, 11, "secret", 12, "other", 13, "other");
        for (int i = 0; i < 50 && new String(Files.readAllBytes(def), "US-ASCII").contains("password = [Y*jY$"); i++)
            Thread.sleep(100);
        String saved = new String(Files.readAllBytes(def), "US-ASCII");
        assertFalse(saved, saved.contains("password = [Y*jY$"));
        assertTrue("password.def reads back", UserAuthManager.loadAccounts("C"));
        assertNotNull("with the new password", UserAuthManager.authenticate("other", "SUPERVISOR", null, null, null));
        for (Window w : Window.getWindows())
            w.dispose();
    }

    /** Types text into the dialog's controls (id, text pairs) and clicks its OK button (control 1). */
    private static void click(DialogFrame f, Object... fields) throws Exception {
        ProStart.onEdt(() -> {
            for (int i = 0; i < fields.length; i += 2)
                f.ctrl.view.setText((Integer) fields[i], (String) fields[i + 1]);
            button(f, "OK").doClick();
        });
    }

    static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
                return (AbstractButton) k;
            if (k instanceof Container && button((Container) k, text) != null)
                return button((Container) k, text);
        }
        return null;
    }

    static DialogFrame frame(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof DialogFrame && w.isVisible() && title.equals(((Frame) w).getTitle()))
                    return (DialogFrame) w;
            Thread.sleep(100);
        }
        return null;
    }
}
