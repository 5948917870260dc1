package com.telvavex.mv.session;

import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.ScriptState;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.util.AddressUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class SessionThread extends Thread {

    public ScriptState job;
    private Process process = null;
    private BufferedReader stdout = null, stderr = null;
    public OutputStream stdin = null;
    public boolean waiting = false;
    private int handle = 0;
    public SshConnection sshSession = null;

    public final void wake() {
        if (waiting) {
            synchronized (this) {
                notify();
                waiting = false;
            }
        }
    }

    private void updateStats() {
        if ((MainMvConf.manager.isManaged(job.context)
                || MainMvConf.holder.holds(job.context)) && job.command != null) {
            if (job.command.resultIndex != 0) {
                job.context.variables[job.command.resultIndex] = handle;
            }
            if (job.stepValue != 0) {
                job.context.view.gotoLine(job.command.lineNo + 1);
            }
            job.stepValue = 0;
        }
    }

    private BufferedReader waitForOutput(int ms) {
        int i;
        if (process != null) {
            try {
                process.exitValue();
                return null;
            } catch (IllegalThreadStateException ex) {
            }
        }
        try {
            for (i = 0; i <= ms; i += 10) {
                if (stdout.ready()) {
                    return stdout;
                }
                if (stderr.ready()) {
                    return stderr;
                }
                Thread.sleep(10);
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    public SessionThread(ScriptState job) {
        this.job = job;
        start();
    }

    @Override
    public final void run() {
        String buf, line, cmd;
        int n, offset, len, end, msec;
        Variable var;
        VariableTable vbl;
        char[] cbuf;
        BufferedReader rd;

        job.active = 0;
        try {
            String[] cmdTokens;
            if (job.primaryText.startsWith("ssh ") && (cmdTokens = AddressUtils.splitFields(' ', job.primaryText, 8)) != null && cmdTokens.length == 8) {
                String sshHost = "", sshUser = "admin", sshPassword = "";
                int port = 22;
                sshHost = cmdTokens[7];
                if ((n = AddressUtils.indexOfAnyChar(sshHost, "\r\n")) != -1) {
                    sshHost = sshHost.substring(0, n);
                }
                for (int m = 1; m<7; ++m) {
                    if (cmdTokens[m].equalsIgnoreCase("-P")) {
                        port = Integer.parseInt(cmdTokens[m + 1]);
                    } else if (cmdTokens[m].equalsIgnoreCase("-l")) {
                        sshUser = cmdTokens[m + 1];
                    } else if (cmdTokens[m].equalsIgnoreCase("-pw")) {
                        sshPassword = cmdTokens[m + 1];
                    }
                }
                msec = (int) this.job.stepValue;
                sshSession = new SshConnection(sshHost, sshUser, sshPassword, port);
                stdout = sshSession.shellReader;
                stderr = sshSession.shellReaderAlias;
                stdin = sshSession.shellWriter;
            } else {
                cmd = job.primaryText;
                if (cmd.charAt(0) == '@' && (n = cmd.indexOf(32)) != -1) {
                    String cmdName = cmd.substring(0, n);
                    cmdName = FileUtil.resolvePath(cmdName);
                    cmd = '"' + cmdName + "\" " + cmd.substring(n + 1);
                } else if (cmd.charAt(0) == '@') {
                    cmd = FileUtil.resolvePath(cmd);
                }
                
                process = Runtime.getRuntime().exec(cmd);
                stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
                stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                stdin = process.getOutputStream();
            }
            if (MainMvConf.manager.isManaged(job.context) || MainMvConf.holder.holds(job.context)) {
                handle = MainMvConf.addHandle(this);
                job.active = 1;
            }
        } catch (Exception ex) {
            if (MainMvConf.debug) {
                System.out.println("ClientCliOpen:" + ex.toString());
            }
            updateStats();
        }

        while (job.active != 0 && !MainMvConf.shuttingDown) {
            vbl = (VariableTable) job.data;
            offset = 0;
            String substr1 = job.secondaryText;
            String substr2 = job.tertiaryText;
            try {
                boolean flag = false;
                while ((var = vbl.getVariable(offset++)) != null) {
                    if ((cmd = var.data.getString()).length() == 0) {
                        break;
                    }
                    stdin.write(cmd.getBytes());
                    flag = true;
                }
                if (flag == true) {
                    stdin.flush();
                }
                vbl.truncateFrom(0);
                msec = (int) job.stepValue;
                cbuf = new char[512];
                while (true) {
                    if (job.stepValue == 0) {
                        msec = 0;
                    } 
                    if ((rd = waitForOutput(msec)) == null) {
                        break;
                    }
                    n = rd.read(cbuf);

                    offset = 0;
                    buf = new String(cbuf, 0, n);
                    if (job.startValue == 0 && buf.startsWith("s\r")) {
                        if ((end = buf.indexOf('\r', 2)) == -1) {
                            end = buf.indexOf('\n', 2);
                        }
                        if (end == -1) {
                            continue;
                        }
                        buf = buf.substring(end + 1);
                    }
                    // without a limit the output is only drained
                    if (job.stepValue == 0) {
                        continue;
                    }

                    end = -1;
                    len = buf.length();
                    while (offset < len) {
                        if (job.startValue == 0 
                                && (buf.charAt(offset) == '\r' 
                                || buf.charAt(offset) == '\n')) {
                            ++offset;
                            continue;
                        }
                        if (job.startValue == 0 && (end = buf.indexOf('\r', offset)) == -1) {
                            end = buf.indexOf('\n', offset);
                        }
                        if (end == -1) {
                            end = buf.length();
                        }
                        line = buf.substring(offset, end);
                        if ((MainMvConf.manager.isManaged(job.context) 
                                || MainMvConf.holder.holds(job.context)) 
                                && job.command != null) {
                            if (line.length() <= 0 || job.stepValue <= 0) {
                                offset = end + 1;
                                continue;
                            }
                            var = vbl.createVariableAt(vbl.size());
                            var.data.setString(line, (short) 4);
                            if ((substr1 == null || substr1.length() == 0 
                                    || line.indexOf(substr1) == -1) 
                                    && (substr2 == null 
                                    || substr2.length() == 0 
                                    || line.indexOf(substr2) == -1)) {
                                offset = end + 1;
                                continue;
                            }
                        } else {
                            job.active = 0;
                            break;
                        }
                        updateStats();
                        if (stdout.ready()) {
                            stdout.skip(10000);
                        }
                        if (stderr.ready()) {
                            stderr.skip(10000);
                        }
                        break;
                    }
                    if (job.active == 0) {
                        break;
                    }
                }
            } catch (IOException ex) {
                if (MainMvConf.debug) {
                    System.out.println("IOException=" + ex);
                }
            }
            updateStats();
            if (job.active == 0) {
                break;
            }
            synchronized (this) {
                waiting = true;
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }
        }
        if ((MainMvConf.manager.isManaged(job.context) 
                || MainMvConf.holder.holds(job.context)) 
                && job.command != null 
                && job.command.resultIndex != 0) {
            job.context.variables[job.command.resultIndex] = 0;
        }
        try {
            if (stdin != null) {
                stdin.close();
            }
            if (stdout != null) {
                stdout.close();
            }
            if (stderr != null) {
                stderr.close();
            }
        } catch (IOException ex) {
        }
        if (process != null) {
            process.destroy();
        }
        if (sshSession != null) {
            sshSession.close();
            sshSession = null;
        }
        job = null;
    }
}
