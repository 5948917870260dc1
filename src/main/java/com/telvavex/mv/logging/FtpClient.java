package com.telvavex.mv.logging;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Calendar;

/**
 * The FTP calls of FileTransferThread over the commons-net FTPClient (passive mode, binary
 * files); debug prints the FTP dialogue on the console.
 */
final class FtpClient {
    /** Separators of the names returned by listFiles. */
    final String delimiters = "\r\n";

    private final FTPClient ftp = new FTPClient();

    FtpClient(boolean debug) {
        if (debug) {
            ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
        }
    }

    void connect(String host, int port) throws IOException {
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            ftp.disconnect();
            throw new IOException("FTP server refused connection: " + ftp.getReplyString());
        }
    }

    boolean login(String user, String password) throws IOException {
        if (!ftp.login(user, password)) {
            return false;
        }
        ftp.enterLocalPassiveMode();
        return ftp.setFileType(FTP.BINARY_FILE_TYPE);
    }

    boolean changeDirectory(String dir) throws IOException {
        return ftp.changeWorkingDirectory(dir);
    }

    /** Fetches the remote file into the local path. */
    boolean download(String remote, String localPath) throws IOException {
        OutputStream out = new FileOutputStream(localPath);
        try {
            return ftp.retrieveFile(remote, out);
        } finally {
            out.close();
        }
    }

    /** Stores the local file under the remote name. */
    boolean upload(String remote, String localPath) throws IOException {
        InputStream in = new FileInputStream(localPath);
        try {
            return ftp.storeFile(remote, in);
        } finally {
            in.close();
        }
    }

    /** Names in the current directory (NLST), one per line, or null on error. */
    String listFiles() throws IOException {
        String[] names = ftp.listNames();
        if (names == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Modification time of the remote file in seconds since 1970 (MDTM); Long.MAX_VALUE when the
     * server gives none (e.g. for a directory), so such a name never counts as old.
     */
    long modificationTime(String name) throws IOException {
        Calendar c = ftp.mdtmCalendar(name);
        return c == null ? Long.MAX_VALUE : c.getTimeInMillis() / 1000L;
    }

    boolean delete(String name) throws IOException {
        return ftp.deleteFile(name);
    }

    void logout() throws IOException {
        ftp.logout();
    }

    void disconnect() throws IOException {
        ftp.disconnect();
    }
}
