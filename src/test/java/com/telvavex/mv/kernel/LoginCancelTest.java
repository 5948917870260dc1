package com.telvavex.mv.kernel;

import static org.junit.Assert.assertEquals;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.gui.DialogFrame;
import com.telvavex.mv.gui.Lanj;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;

import org.junit.Test;

/** Cancel on the login dialog (local/login.dso: _163(NOW)) ends the program, before the start made its settings. */
public class LoginCancelTest {

    @Test
    public void cancelEndsTheProgram() throws Exception {
        Path dir = ProStart.copyRun();
        Files.write(dir.resolve("data/password.def"), LoginPasswordTest.REQUIRED.getBytes("US-ASCII"));
        Lanj.main(new String[] { dir + "/" });
        DialogFrame login = LoginPasswordTest.frame("LANorama login");
        int[] status = { -1 };
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("exit " + s);
            }
        });
        try {
            ProStart.onEdt(() -> LoginPasswordTest.button(login, "Cancel").doClick());
        } catch (InvocationTargetException stopped) {
            // the exit refused above, or what went wrong before it
        }
        System.setSecurityManager(null);
        assertEquals(0, status[0]);
    }
}
