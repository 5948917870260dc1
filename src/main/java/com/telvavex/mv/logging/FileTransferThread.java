/*
 * Runs one file transfer or deletion on its own thread and reports the outcome to a script window.
 * It uses plain FTP through FtpClient or SFTP through JSch, chosen by secure. The constructor
 * stores every argument and starts the thread at once. run logs in, moves to the server directory
 * held in localPath, takes a bare file name from remotePath, then downloads (operation 0), uploads
 * (1) or deletes (2). If the owner is still active, the owner's variable at the request's
 * resultIndex then gets 1 or 0. The class also serves as the JSch UserInfo for its own session.
 */
package com.telvavex.mv.logging;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.util.AddressUtils;

import java.util.StringTokenizer;
import java.util.Vector;

public final class FileTransferThread extends Thread implements UserInfo {
    private String host;
    private String user;
    /**
     * Given to JSch through setPassword, and also returned by getPassword and getPassphrase.
     */
    private String password;
    /**
     * In the SFTP branch this is the local side of get and put, and its last path segment is the
     * name used on the server. run may rewrite it when it starts with '@'.
     */
    private String remotePath;
    /**
     * Directory on the server to change to before the operation; an empty string stays in the
     * login directory.
     */
    private String localPath;
    /**
     * 0 downloads, 1 uploads, 2 deletes; any other value moves no file.
     */
    private int operation;
    private CtrlWindow owner;
    private Command request;
    private int timeout;
    /**
     * true selects the SFTP branch, false the FtpClient branch.
     */
    private boolean secure;

    /**
     * Calling start here means the thread is already running when the constructor returns, so
     * callers must not call start again, which Thread forbids. Every field is assigned before
     * start, so run sees all of them.
     */
    public FileTransferThread(final CtrlWindow owner, final Command request, final String host, final String user, final String password, final int operation, final String remotePath, final String localPath, final int timeout, final boolean secure) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.remotePath = remotePath;
        this.operation = operation;
        this.localPath = localPath;
        this.owner = owner;
        this.request = request;
        this.timeout = timeout;
        this.secure = secure;
        this.start();
    }

    @Override
    public final void run() {
        // With MainMvConf.spareU set, run returns at once and the owner receives no result.
        if (MainMvConf.spareU) {
            return;
        }
        // Stays false unless a step below succeeds; it becomes the 1 or 0 stored for the script.
        boolean status = false;
        if (!this.secure) {
            FtpClient ftp = null;
            try {
                if (MainMvConf.spareZ) {
                    ftp = new FtpClient(true);
                }
                else {
                    ftp = new FtpClient(false);
                }
                ftp.connect(this.host, this.timeout);
                // A refused login skips the transfer and logout, leaving status false; disconnect
                // in the finally block still runs.
                if (ftp.login(this.user, this.password)) {
                    // If changeDirectory fails, the transfer is skipped but logout still runs.
                    if (this.localPath.length() == 0 || ftp.changeDirectory(this.localPath)) {
                        // An empty remotePath makes charAt throw here, and the catch below logs
                        // that as a failure.
                        if (this.remotePath.charAt(0) == '@') {
                            this.remotePath = com.telvavex.mv.kernel.FileUtil.resolvePath(this.remotePath);
                        }
                        // 92 is '\' and 47 is '/'. A backslash is searched for first, so '/' is
                        // used only when the path has no backslash. For example, C:\logs\a.txt and
                        // /var/a.txt both give a.txt, and a.txt alone stays a.txt.
                        int sepIndex = this.remotePath.lastIndexOf(92);
                        if (sepIndex == -1) {
                            sepIndex = this.remotePath.lastIndexOf(47);
                        }
                        String fileName;
                        if (sepIndex == -1) {
                            fileName = this.remotePath;
                        }
                        else {
                            fileName = this.remotePath.substring(sepIndex + 1);
                        }
                        if (this.operation == 0) {
                            if (ftp.download(fileName, this.remotePath)) {
                                status = true;
                            }
                        }
                        else if (this.operation == 1) {
                            if (ftp.upload(fileName, this.remotePath)) {
                                status = true;
                            }
                        }
                        else if (this.operation == 2) {
                            // "DELOLDERTHAN=<days>[,prefix]" deletes files older than the given days
                            if (fileName.startsWith("DELOLDERTHAN=")) {
                                // substring(13) skips the 13 characters of DELOLDERTHAN=, and a
                                // field after the comma, if any, becomes the name prefix. For
                                // example, DELOLDERTHAN=7,log gives days 7 and prefix log.
                                final String[] fields = AddressUtils.splitFields(',', fileName, 2);
                                final long days = AddressUtils.parseNumberDefault(fields[0].substring(13));
                                String prefix = "";
                                if (fields.length >= 2) {
                                    prefix = fields[1];
                                }
                                // Zero days deletes nothing and leaves status false.
                                if (days != 0L) {
                                    final String listing = ftp.listFiles();
                                    if (listing != null) {
                                        // Cutoff in seconds since the epoch: with 7 days it is now
                                        // minus 7*86400 = 604800 seconds. Names whose
                                        // modificationTime is below it are deleted.
                                        final long cutoff = System.currentTimeMillis() / 1000L - days * 60L * 60L * 24L;
                                        // The listing text is split into names on the client's own
                                        // delimiters.
                                        final StringTokenizer stringTokenizer = new StringTokenizer(listing, ftp.delimiters);
                                        while (stringTokenizer.hasMoreTokens()) {
                                            final String token = stringTokenizer.nextToken();
                                            if (ftp.modificationTime(token) < cutoff) {
                                                boolean matches = true;
                                                // An empty prefix matches every name.
                                                if (!prefix.equals("") && !token.startsWith(prefix)) {
                                                    matches = false;
                                                }
                                                if (matches) {
                                                    // The result of each delete is ignored, and status
                                                    // becomes true once the listing has been walked,
                                                    // even if no file was old enough.
                                                    ftp.delete(token);
                                                }
                                            }
                                        }
                                        status = true;
                                    }
                                }
                            }
                            else if (ftp.delete(fileName)) {
                                status = true;
                            }
                        }
                    }
                    // Reached after any outcome of the directory and transfer steps, as long as
                    // login succeeded and nothing threw.
                    ftp.logout();
                }
            }
            catch (Exception ex) {
                // Any exception, from connect onwards, is only logged; status keeps whatever it
                // held at that point.
                LoggerHolder.log.info("ftpclient failed: " + ex.toString());
            }
            finally {
                // disconnect runs on every path once a client exists, and its own errors are
                // swallowed.
                if (ftp != null) {
                    try {
                        ftp.disconnect();
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }
        else {
            // Unlike the FTP branch, status here becomes true whenever every call below returns
            // without throwing, whatever the operation value.
            Session session = null;
            try {
                final JSch client = new JSch();
                client.getSession(this.user, this.host, this.timeout);
                session = client.getSession(this.user, this.host, this.timeout);
                // JSch asks this object for passwords and yes/no answers through the UserInfo
                // methods at the end of the class.
                session.setUserInfo(this);
                session.setHost(this.host);
                session.setPort(this.timeout);
                session.setPassword(this.password);
                session.setConfig("StrictHostKeyChecking", "no");
                session.connect();
                final Channel channel = session.openChannel("sftp");
                channel.connect();
                final ChannelSftp sftp = (ChannelSftp) channel;
                // An empty localPath keeps the server's login directory; a failing cd throws and
                // ends in the catch.
                if (this.localPath.length() != 0) {
                    sftp.cd(this.localPath);
                }
                if (this.remotePath.charAt(0) == '@') {
                    this.remotePath = com.telvavex.mv.kernel.FileUtil.resolvePath(this.remotePath);
                }
                int sepIndex = this.remotePath.lastIndexOf(92);
                if (sepIndex == -1) {
                    sepIndex = this.remotePath.lastIndexOf(47);
                }
                String fileName;
                if (sepIndex == -1) {
                    fileName = this.remotePath;
                }
                else {
                    fileName = this.remotePath.substring(sepIndex + 1);
                }
                if (this.operation == 0) {
                    // ChannelSftp.get copies the server file fileName, in the current directory,
                    // to the local path remotePath.
                    sftp.get(fileName, this.remotePath);
                }
                else if (this.operation == 1) {
                    // ChannelSftp.put copies the local file remotePath up to fileName in the
                    // current server directory.
                    sftp.put(this.remotePath, fileName);
                }
                else if (this.operation == 2) {
                    if (fileName.startsWith("DELOLDERTHAN=")) {
                        final String[] fields;
                        final long days = AddressUtils.parseNumberDefault((fields = AddressUtils.splitFields(',', fileName, 2))[0].substring(13));
                        String prefix = "";
                        if (fields.length >= 2) {
                            prefix = fields[1];
                        }
                        if (days != 0L) {
                            // Lists the current server directory. Directory entries are skipped
                            // below, and getMTime gives seconds since the epoch, the same unit as
                            // cutoff.
                            final Vector entries = sftp.ls(".");
                            if (entries != null) {
                                final long cutoff = System.currentTimeMillis() / 1000L - days * 60L * 60L * 24L;
                                for (int i = 0; i < entries.size(); ++i) {
                                    final ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) entries.elementAt(i);
                                    if (!entry.getAttrs().isDir()) {
                                        if (entry.getAttrs().getMTime() < cutoff) {
                                            boolean matches = true;
                                            if (!prefix.equals("") && !entry.getFilename().startsWith(prefix)) {
                                                matches = false;
                                            }
                                            if (matches) {
                                                // rm gets the bare entry name, which resolves
                                                // against the directory set by cd.
                                                sftp.rm(entry.getFilename());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        sftp.rm(fileName);
                    }
                }
                // Closing happens before status is set, so an error while closing also yields 0.
                sftp.exit();
                session.disconnect();
                status = true;
            }
            catch (Exception ex2) {
                LoggerHolder.log.info("SFTPclient failed: " + ex2.toString());
                // session is still null only if getSession threw, and then there is nothing to
                // disconnect.
                if (session != null) {
                    session.disconnect();
                }
            }
        }
        // The result is written only when the owner is active in MainMvConf.manager or
        // MainMvConf.holder. In that case the variable at request.resultIndex gets 1 or 0, and
        // gotoLine receives the line after the request.
        if ((this.owner != null && MainMvConf.manager.isActive(this.owner)) || MainMvConf.holder.isActive(this.owner)) {
            this.owner.variables[this.request.resultIndex] = (status ? 1 : 0);
            this.owner.view.gotoLine(this.request.lineNo + 1);
        }
    }

    @Override
    public final void showMessage(final String s) {
    }

    /**
     * Messages are dropped, and every prompt below returns false, declining interactive input; the
     * password reaches JSch through setPassword.
     */
    @Override
    public final boolean promptYesNo(final String s) {
        return false;
    }

    @Override
    public final boolean promptPassword(final String s) {
        return false;
    }

    @Override
    public final boolean promptPassphrase(final String s) {
        return false;
    }

    /**
     * A key passphrase, if asked for, is the same password string.
     */
    @Override
    public final String getPassphrase() {
        return this.password;
    }

    @Override
    public final String getPassword() {
        return this.password;
    }
}
