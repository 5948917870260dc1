package com.thirdparty.tools;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.net.telnet.TelnetClient;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * Stand-in for the outside terminal emulator the program opened in embedded mode (not in the
 * repository, served by no registry). launch(host, port, user, password, mode) opens a plain Swing
 * window with a session to host: SSH (JSch shell) on port 22, telnet (commons-net) on any other
 * port. Typed keys go to the peer, its output is shown. The mode code of the original is not known
 * and is not used.
 */
public final class TerminalLauncher {

    private final String host;
    private final int port;
    private final String user;
    private String password;
    private final JFrame frame;
    private final JTextArea screen;
    private volatile OutputStream toPeer;
    private volatile Runnable closer;

    private TerminalLauncher(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        frame = new JFrame((port == 22 ? "ssh " : "telnet ") + host + ":" + port);
        screen = new JTextArea(24, 80);
        screen.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        screen.setEditable(false);
        screen.setLineWrap(true);
        screen.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                send(c == '\n' ? "\r\n" : String.valueOf(c));
            }
        });
        frame.getContentPane().add(new JScrollPane(screen), BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                Runnable r = closer;
                if (r != null)
                    r.run();
            }
        });
        frame.pack();
    }

    /** args: host, port, user, password, mode */
    public static void launch(final String[] args) {
        final String host = args[0];
        final int port = args.length > 1 ? Integer.parseInt(args[1].trim()) : 23;
        final String user = args.length > 2 ? args[2] : "";
        final String password = args.length > 3 ? args[3] : "";
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final TerminalLauncher t = new TerminalLauncher(host, port, user, password);
                if (port == 22 && t.password.length() == 0) {
                    JPasswordField pf = new JPasswordField(20);
                    if (JOptionPane.showConfirmDialog(null, pf, "Password for " + user + "@" + host,
                            JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                        return;
                    t.password = new String(pf.getPassword());
                }
                t.frame.setVisible(true);
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        t.connectAndRead();
                    }
                }, "terminal " + host);
                th.setDaemon(true);
                th.start();
            }
        });
    }

    private void connectAndRead() {
        InputStream in;
        try {
            show("Connecting to " + host + ":" + port + "...\n");
            if (port == 22) {
                final Session session = new JSch().getSession(user, host, port);
                session.setPassword(password);
                session.setConfig("StrictHostKeyChecking", "no");
                session.connect(30000);
                final ChannelShell shell = (ChannelShell) session.openChannel("shell");
                shell.setPtyType("dumb");
                in = shell.getInputStream();
                toPeer = shell.getOutputStream();
                shell.connect(30000);
                closer = new Runnable() {
                    public void run() {
                        shell.disconnect();
                        session.disconnect();
                    }
                };
            } else {
                final TelnetClient telnet = new TelnetClient();
                telnet.connect(host, port);
                in = telnet.getInputStream();
                toPeer = telnet.getOutputStream();
                closer = new Runnable() {
                    public void run() {
                        try {
                            telnet.disconnect();
                        } catch (IOException e) {
                        }
                    }
                };
            }
            if (!frame.isDisplayable())
                closer.run();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                show(new String(buf, 0, n, "ISO-8859-1").replace("\r", ""));
            show("\nConnection closed.\n");
        } catch (Exception e) {
            show("\n" + e.getMessage() + "\n");
        }
    }

    private void send(String s) {
        OutputStream o = toPeer;
        if (o == null)
            return;
        try {
            o.write(s.getBytes("ISO-8859-1"));
            o.flush();
        } catch (IOException e) {
            show("\n" + e.getMessage() + "\n");
        }
    }

    private void show(final String s) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (int i = 0; i < s.length(); i++) {
                    int len = screen.getDocument().getLength();
                    if (s.charAt(i) != '\b')
                        screen.append(s.substring(i, i + 1));
                    else if (len > 0)
                        screen.replaceRange("", len - 1, len);
                }
                screen.setCaretPosition(screen.getDocument().getLength());
            }
        });
    }
}
