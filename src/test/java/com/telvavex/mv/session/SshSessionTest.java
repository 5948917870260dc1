package com.telvavex.mv.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvavex.mv.ProStart;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.VariableTable;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.Test;

/** A describer opens an SSH session (clientCliOpen "ssh -P port -l user -pw password host") and runs a command. */
public class SshSessionTest {

    @Test(timeout = 90000)
    public void describerRunsACommandOverSsh() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "mv".equals(user) && "secret".equals(password));
        sshd.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh"));
        sshd.start();
        try {
            Path dir = ProStart.copyRun();
            Files.write(dir.resolve("local/sshtest.dso"), ("1: #:1 0, n_methods=10, n_items=10, n_vars=10, n_regs=10\n"
                    + "2: _2(O)\n" + "2: {\n"
                    + "3: ^1=_85(\"echo mv-ok | tr a-z A-Z\\n\")\n"
                    + "3: $1=_263(\"ssh -P " + sshd.getPort() + " -l mv -pw secret 127.0.0.1\" ^1 20000 \"MV-OK\")\n"
                    + "3: ^2=_85(\"done\")\n" + "2: }\n").getBytes("ISO-8859-1"));
            ProStart.start(dir);
            CtrlWindow[] w = new CtrlWindow[1];
            ProStart.onEdt(() -> w[0] = MainMvConf.rootWindow.openChild(null, "@local\\sshtest", null, null, null));
            String[] done = new String[1];
            for (int i = 0; i < 300 && !"done".equals(done[0]); i++) {
                Thread.sleep(100);
                ProStart.onEdt(() -> {
                    VariableTable t = w[0].getVarTable("^2", false);
                    done[0] = t == null || t.size() == 0 ? null : t.getVariable(0).data.getText();
                });
            }
            assertEquals("done", done[0]);
            StringBuilder answer = new StringBuilder();
            ProStart.onEdt(() -> {
                VariableTable lines = w[0].getVarTable("^1", false);
                for (int i = 0; i < lines.size(); i++)
                    answer.append(lines.getVariable(i).data.getText()).append('\n');
            });
            assertTrue(answer.toString(), answer.toString().contains("MV-OK\n"));
        } finally {
            sshd.stop();
        }
    }
}
