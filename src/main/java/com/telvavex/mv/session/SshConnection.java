package com.telvavex.mv.session;

import com.text.format.Formatter;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.UserAccount;
import com.telvavex.mv.kernel.UserAuthManager;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.util.AddressUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SshConnection implements UserInfo {

    private JSch factory;
    private Session session;
    private ChannelShell channel;
    BufferedReader shellReader = null;
    BufferedReader shellReaderAlias = null;
    OutputStream shellWriter = null;
    private String password = null;

    @Override
    public final void showMessage(String string) {
    }

    @Override
    public final boolean promptPassword(String string) {
        return false;
    }

    @Override
    public final boolean promptPassphrase(String string) {
        return false;
    }

    @Override
    public final boolean promptYesNo(String string) {
        return false;
    }

    @Override
    public final String getPassword() {
        return this.password;
    }

    @Override
    public final String getPassphrase() {
        return this.password;
    }

    public final void close() {
        if (channel != null) {
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }

    public SshConnection(String host, String userName, String password, int port)
            throws JSchException, IOException {
        this.password = password;
        try {
            factory = new JSch();
            session = factory.getSession(userName, host, port);
            session.setUserInfo(this);
            session.setHost(host);
            session.setPort(port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect();
            channel = (ChannelShell) session.openChannel("shell");
            shellReader = new BufferedReader(
                    new InputStreamReader(channel.getInputStream()));
            shellReaderAlias = shellReader;
            shellWriter = channel.getOutputStream();
            channel.connect();
        } catch (Exception e) {
            if (MainMvConf.debug) {
                System.out.println("mySSH open error" + e);
            }
            throw e;
        }
    }

    public static void sendStopRequest(boolean secure, int port) {
        try {
            Socket socket;
            System.out.println("Ready to send STOP service request");
            if (!secure) {
                socket = new Socket(MainMvConf.nmsAddress, port);
            } else {
                // the server's own key store (SslHttpServer) holds the certificate it presents
                KeyStore trusted = KeyStore.getInstance("JKS");
                try (FileInputStream in = new FileInputStream(FileUtil.expandPath("@web\\certsstore.evg"))) {
                    trusted.load(in, null);
                }
                TrustManagerFactory trustFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustFactory.init(trusted);
                TrustManager[] trustManagers = trustFactory.getTrustManagers();
                SSLContext sslContext;
                (sslContext = SSLContext.getInstance("SSL"))
                        .init(null, trustManagers,
                        new java.security.SecureRandom());
                SSLSocket sslSocket = (SSLSocket) (sslContext.getSocketFactory())
                        .createSocket(MainMvConf.nmsAddress, port);
                sslSocket.startHandshake();
                socket = sslSocket;
            }
            InputStreamReader inputStreamReader =
                    new InputStreamReader(socket.getInputStream());
            BufferedReader bufferedReader =
                    new BufferedReader(inputStreamReader);
            PrintStream printStream = new PrintStream((socket.getOutputStream()));
            printStream.println("stopservice\r\n");
            printStream.flush();
            System.out.println("Sent request to stop service");
            String response = bufferedReader.readLine();
            System.out.println("received response=" + response);
        } catch (Exception ex) {
            System.out.println("Error=" + ex.getMessage());
        }
    }

    public static void writeXmlResponse(WebClient webClient,
                                        VariableTable varBindList,
                                        HtmlPageWriter htmlPageWriter,
                                        CtrlWindow ctrlWindow) {
        webClient.mode = 0;
        htmlPageWriter.buffer = "";
        htmlPageWriter.length = 0;
        htmlPageWriter.readOffset = 0;
        htmlPageWriter.bodyStart = 0;
        htmlPageWriter.write("\r\n");
        htmlPageWriter.write("<?xml version=\"1.0\"?>");
        htmlPageWriter.write("<methodResponse><params><param>" 
                + "<value><array><data>");
        if (varBindList != null) {
            int index = 0;
            while (index < varBindList.size()) {
                Variable scriptVariable;
                if ((scriptVariable = varBindList.getVariable(index++)) == null) {
                    break;
                }
                int mark = htmlPageWriter.length;
                htmlPageWriter.write("<value>");
                String value = scriptVariable.data.getString();
                value = value.replace('<', ' ');
                value = value.replace('>', ' ');
                value = value.replace('&', ' ');
                scriptVariable.data.setString(value, (short) 4);
                htmlPageWriter.write(value);
                htmlPageWriter.write("</value>");
                if (webClient.mode == 0) {
                    continue;
                }
                htmlPageWriter.buffer = 
                        htmlPageWriter.buffer.substring(0, mark);
                htmlPageWriter.length = mark;
                break;
            }
        }
        htmlPageWriter.write("</data></array></value></param></params>" 
                + "</methodResponse>");
        String header = "HTTP/1.1 200 OK\r\nConnection: close\r\nCon"
                + "tent-Length: %d\r\nContent-Type: text/xml\r\nD"
                + "ate: %s\r\nServer: Example Server\r\n";
        String date = MainMvConf.timestampNow();
        String headerText = null;
        try {
            // the body is all but the leading blank line
            headerText = Formatter.format(header, htmlPageWriter.length - 2, date);
            htmlPageWriter.bodyStart = headerText.length();
            htmlPageWriter.buffer = headerText + htmlPageWriter.buffer;
        } catch (IOException e) {
        }
        htmlPageWriter.length = htmlPageWriter.buffer.length();
        if (htmlPageWriter.waiting != 0) {
            htmlPageWriter.waiting = 0;
            synchronized (htmlPageWriter) {
                htmlPageWriter.notify();
            }
            if (ctrlWindow != null && ctrlWindow.threadHandle != null) {
                ctrlWindow.threadHandle = null;
            }
        }
    }

    public static void writeFaultResponse(WebClient webClient,
                                          String faultMsg, int faultCode,
                                          HtmlPageWriter htmlPageWriter,
                                          CtrlWindow ctrlWindow) {
        try {
            Thread.sleep(1L);
        } catch (InterruptedException interruptedException) {
        }
        if (ctrlWindow != null && ctrlWindow.threadHandle == null) {
            return;
        }
        if (MainMvConf.debug) {
            ServiceRouter.postMessage(faultMsg, 4);
        }
        webClient.mode = 0;
        htmlPageWriter.buffer = "";
        htmlPageWriter.length = 0;
        htmlPageWriter.readOffset = 0;
        htmlPageWriter.bodyStart = 0;
        String header = "HTTP/1.1 200 OK\r\nConnection: close\r\nCon"
                + "tent-Length: %d\r\nContent-Type: text/xml\r\nD"
                + "ate: %s\r\nServer: Example Server\r\n";
        String faultTemplate = "<?xml version=\"1.0\"?><methodResponse><fault><value>" 
                + "<struct><member><name>faultCode</name><value><int>%d</int>"
                + "</value></member><member><name>faultString</name><value>" 
                + "<string>%s</string></value></member></struct></value>" 
                + "</fault></methodResponse>";
        try {
            String faultBody = Formatter.format(faultTemplate, faultCode, faultMsg);
            int bodyLength = faultBody.length();
            String date = MainMvConf.timestampNow();
            String headerText = Formatter.format(header, bodyLength, date);
            htmlPageWriter.write(headerText + "\r\n");
            htmlPageWriter.write(
                    Formatter.format(faultTemplate, faultCode, faultMsg));
        } catch (IOException iOException) {
        }
        if (htmlPageWriter.waiting != 0) {
            htmlPageWriter.waiting = 0;
            synchronized (htmlPageWriter) {
                htmlPageWriter.notify();
            }
            if (ctrlWindow != null && ctrlWindow.threadHandle != null) {
                ctrlWindow.threadHandle = null;
            }
        }
    }

    public static void handleXmlRequest(WebClient webClient,
                                        HtmlPageWriter htmlPageWriter) {
        TreeNode treeNode;
        parse: {
            String requestBuffer = htmlPageWriter.buffer;
            if (requestBuffer.startsWith("<?xml ")) {
                int pos;
                if ((pos = requestBuffer.indexOf('>', 6)) == -1
                        || requestBuffer.charAt(pos - 1) != '?') {
                    treeNode = null;
                    break parse;
                }
                ++pos;
                TreeNode[] treeNodeArray = new TreeNode[200];
                Vector vector = new Vector(12, 10);
                int depth = 0;
                while (pos < requestBuffer.length()) {
                    char c;
                    if ((c = requestBuffer.charAt(pos++)) == '<') {
                        int tagEnd;
                        if (requestBuffer.charAt(pos) != '/') {
                            // opening tag: remove it and remember the text that follows
                            if ((tagEnd = requestBuffer.indexOf('>', pos)) == -1) {
                                break;
                            }
                            TreeNode node = new TreeNode(requestBuffer.substring(pos, tagEnd));
                            vector.add(node);
                            requestBuffer = requestBuffer.substring(0, pos - 1) 
                                    + requestBuffer.substring(tagEnd + 1);
                            node.data = requestBuffer.substring(pos - 1);
                            --pos;
                            treeNodeArray[depth++] = node;
                            continue;
                        }
                        // closing tag: must match the innermost open node
                        TreeNode node;
                        if ((tagEnd = requestBuffer.indexOf('>', pos)) == -1
                                || !(node = treeNodeArray[depth - 1]).name.equals(
                                        requestBuffer.substring(pos + 1, tagEnd))) {
                            break;
                        }
                        node.label = (String) node.data;
                        int textEnd;
                        if ((textEnd = node.label.indexOf('<')) != -1) {
                            node.label = node.label.substring(0, textEnd);
                        }
                        requestBuffer = requestBuffer.substring(0, pos) 
                                + requestBuffer.substring(tagEnd + 1);
                        if (--depth > 0) {
                            node.parent = treeNodeArray[depth - 1];
                            if (node.parent.children == null) {
                                node.parent.children = new Vector(12, 10);
                            }
                            node.parent.children.add(node);
                            continue;
                        }
                        node.data = vector;
                        treeNode = node;
                        break parse;
                    }
                    if (c != '\r' && c != '\n') continue;
                    requestBuffer = requestBuffer.substring(0, pos - 1) 
                            + requestBuffer.substring(pos);
                    --pos;
                }
            }
            treeNode = null;
        }
        TreeNode request = treeNode;
        if (treeNode == null) {
            SshConnection.writeFaultResponse(webClient, 
                    "Cannot parse: bad XML-RPC input", 1, htmlPageWriter, 
                    null);
            return;
        }
        if (request.children == null || request.children.size() != 2) {
            SshConnection.writeFaultResponse(webClient,
                    "Bad XML-RPC input structure", 2, htmlPageWriter, null);
            return;
        }
        TreeNode methodNode = (TreeNode) request.children.elementAt(0);
        TreeNode paramsNode = (TreeNode) request.children.elementAt(1);
        if (paramsNode.children == null || paramsNode.children.size() < 3) {
            SshConnection.writeFaultResponse(webClient,
                    "Bad XML-RPC input structure", 3, htmlPageWriter, null);
            return;
        }
        TreeNode prevParam = (TreeNode) paramsNode.children.elementAt(
                paramsNode.children.size() - 2);
        TreeNode lastParam = (TreeNode) paramsNode.children.elementAt(
                paramsNode.children.size() - 1);
        if (prevParam.children == null || lastParam.children == null
                || prevParam.children.size() != 1
                || lastParam.children.size() != 1) {
            SshConnection.writeFaultResponse(webClient, "Bad XML-RPC input structure", 4, 
                    htmlPageWriter, null);
            return;
        }
        TreeNode prevValue = (TreeNode) prevParam.children.elementAt(0);
        TreeNode lastValue = (TreeNode) lastParam.children.elementAt(0);
        UserAccount account;
        if ((account = UserAuthManager.authenticate(lastValue.label, prevValue.label, null, null, null)) == null) {
            SshConnection.writeFaultResponse(webClient, 
                    "Bad User or Password", 5, htmlPageWriter, null);
            return;
        }
        String[] methodParts;
        Device2 device;
        if ((methodParts = AddressUtils.splitFields('.', methodNode.label, 2)).length < 2
                || !(methodParts[1].equals("snmpGET") || methodParts[1].equals("snmpNEXT")
                        || methodParts[1].equals("snmpSET") || methodParts[1].equals("snmpTABLE"))
                || (device = MainMvConf.context.devices.findDevice(null, -1, methodParts[0], null)) == null) {
            SshConnection.writeFaultResponse(webClient, 
                    "Bad methodName or no such device", 6, htmlPageWriter, null);
            return;
        }
        if (device == null || device.session == null || device.session.findInterface(0, 0, true) == 0) {
            SshConnection.writeFaultResponse(webClient, 
                    "Device is Down", 8, htmlPageWriter, null);
            return;
        }
        VariableTable varBindList = new VariableTable();
        Variable scriptVariable = varBindList.createVariableAt(0);
        scriptVariable.setLong(paramsNode.children.size() - 2);
        scriptVariable = varBindList.createVariableAt(1);
        scriptVariable.data.setString(methodParts[1].substring(4), (short) 4);
        scriptVariable = varBindList.createVariableAt(2);
        scriptVariable.setLong(0L);
        int count = paramsNode.children.size() - 2;
        for (int index = 0; index < count; index++) {
            TreeNode param = (TreeNode) paramsNode.children.elementAt(index);
            if (param.children == null || param.children.size() != 1) {
                SshConnection.writeFaultResponse(webClient,
                        "Bad XML-RPC input structure", 7, htmlPageWriter, null);
                return;
            }
            TreeNode value = (TreeNode) param.children.elementAt(0);
            for (int i = 3; i < index + 3; i++) {
                Variable existing;
                if ((existing = varBindList.getVariable(i)) != null
                        && existing.data.getString().equals(value.label)) {
                    SshConnection.writeFaultResponse(webClient, 
                            "Duplicating MIB object in the XML request", 61, 
                            htmlPageWriter, null);
                    return;
                }
            }
            if ((scriptVariable = varBindList.getVariable(index + 3)) == null) {
                scriptVariable = varBindList.createVariableAt(index + 3);
            }
            scriptVariable.data.setString(value.label, (short) 4);
        }
        String handle = "^" + MainMvConf.addHandle(varBindList);
        htmlPageWriter.window = new CtrlWindow(null, "@local\\xmlsnmp",
                MainMvConf.context.owner, device, null, 0,
                handle, htmlPageWriter, 0, webClient, null);
    }
}
