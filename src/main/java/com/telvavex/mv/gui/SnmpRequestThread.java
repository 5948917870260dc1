/*
 * Performs one SNMP request by relaying it over a plain or TLS socket to the proxy at
 * MainMvConf.embedName and MainMvConf.webPort. The constructor fixes the request code, agent
 * address and oid count. The caller then fills oids, and for code 4 also types and values, before
 * starting the thread. run writes the request, decodes the reply into variable bindings and hands
 * the outcome to SnmpManager according to state. A TLS request needs initSslFactory to have built
 * the shared sslSocketFactory first.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.snmp.SnmpManager;
import com.telvavex.mv.logging.EntryRegistry;
import com.telvavex.mv.logging.TaskEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.Security;
import java.util.Vector;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * Sends a single SNMP request through the web server proxy and reports the
 * result to the SnmpManager.
 */
public class SnmpRequestThread extends Thread {
    private static final Logger logger = Logger.getLogger(SnmpRequestThread.class);
    
    /** The ip address of the remote SNMP agent. */
    private final String address;

    /** Request code sent to the proxy; 4 also sends the values of the oids. */
    private final int version;

    /** Number of oids in the request. */
    private final int port;

    /**
     * The task which contains this thread; receives the result of the
     * request.
     */
    private final TaskEntry target;

    /** Vector containing variables to be requested */
    public final Vector oids = new Vector(12, 10);

    /** For GetMany command **/
    public Vector values;
    /**
     * For request code 4, the type code of each oid, kept parallel to oids and values.
     */
    public Vector types;
    
    /** The error status of the request. */
    private int errorStatus;

    /** The error index of the request. */
    private int errorIndex;

    /**
     * State of request: 0 - Response, 1 - Failure, 2 - Error.
     */
    private int state = 1;

    /** Variable bindings of the response. */
    private b.a.a.a.e.ad[] varBinds;

    /**
     * Built by initSslFactory and shared by all requests; it stays null if that method was not
     * called or failed, and a TLS request then ends in state 1.
     */
    public static SSLSocketFactory sslSocketFactory;
    /**
     * Password for the key store downloaded by initSslFactory; the static block assigns it again.
     */
    private static char[] keystorePassword = "KEYSTORE_PASSWORD".toCharArray();
    static {
        keystorePassword = "KEYSTORE_PASSWORD".toCharArray();        
    }
    /**
     * Thread constructor.
     * 
     * @param snmpVersion
     *            The request code sent to the proxy.
     * @param agentAddress
     *            The target SNMP agent ip address.
     * @param requestSize
     *            The number of oids of the request.
     * @param task
     *            The SNMP task which receives the result of this request.
     */
    public SnmpRequestThread(int snmpVersion, String agentAddress, int requestSize, TaskEntry task) {
        version = snmpVersion;
        // requestSize is stored in port, which run uses as the number of oids to send.
        port = requestSize;
        address = agentAddress;
        target = task;
        // Only code 4 sends values, so the parallel vectors are created only for it; for other
        // codes they stay null.
        if (version == 4) {
            values = new Vector();
            types = new Vector();
        }        
    }

    /**
     * The body of thread.
     */
    public void run() {
        Socket socket = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        try {
            // The transport follows the global WebNmsConnection.useSsl flag.
            if (!WebNmsConnection.useSsl) {
                if (logger.isTraceEnabled()) logger.trace("Sending SNMP via proxy "+
                                    MainMvConf.embedName+"/"+MainMvConf.webPort+" to "+address );
                socket = new Socket(MainMvConf.embedName, MainMvConf.webPort);
            }
            else {
                SSLSocket tempSocket = (SSLSocket) sslSocketFactory.createSocket(
                        MainMvConf.embedName, MainMvConf.webPort);
                // Starting the handshake here means certificate failures surface as an exception
                // before any request bytes are written, and end in state 1.
                socket = tempSocket;
                ((SSLSocket) tempSocket).startHandshake();
            }
            dis = new DataInputStream(socket.getInputStream());
            dos = new DataOutputStream(socket.getOutputStream());

            // Request layout: int code, UTF agent address, int oid count, then per oid a UTF
            // string. For code 4 each oid is followed by an int type and a type-specific value.
            dos.writeInt(version);
            dos.writeUTF(address);
            dos.writeInt(port);
            
            // oids must hold at least port entries; with fewer, elementAt throws and the request
            // ends in state 1.
            for (int i = 0; i < port; i++) {
                dos.writeUTF((String) oids.elementAt(i));
                if (version == 4) {
                    int type = ((Integer) types.elementAt(i)).intValue();
                    Variable val = (Variable) values.elementAt(i);
                    dos.writeInt(type);
                    switch (type) {
                        // Types 4, 64 and 3 are sent as an int length followed by the raw bytes.
                        case 4:
                        case 64:
                        case 3:
                            dos.writeInt(val.data.getLength());
                            dos.write(val.data.getBytes());
                            break;
                        // These numeric types are sent as one 8-byte long.
                        case 2:
                        case 67:
                        case 65:
                        case 66:
                        case 70:
                        case 74:
                            dos.writeLong(val.data.getLong());
                            break;
                        // Type 6 is sent as dotted text built from its components. For components
                        // 1, 3, 6: "." becomes ".1", then ".1.3", then ".1.3.6". A type not listed
                        // writes only its int type code.
                        case 6:
                            long[] vv = val.data.getCharValues();
                            short len = val.data.getLength();
                            String oid = ".";
                            for (int j = 0; j < len; j++)
                                oid = (j == 0) ? oid + vv[j]
                                        : oid + "." + vv[j];
                            dos.writeUTF(oid);
                            break;
                    }
                }
            }
            // The whole request is pushed out before the reply is awaited.
            dos.flush();

            // Every reply starts with the error status and error index, in that order.
            errorStatus = dis.readInt();
            errorIndex = dis.readInt();

            // Status 0 is a response with bindings. Status 22 is treated as a failure, like a lost
            // connection. Any other status is an error state, with no bindings read and varBinds
            // left null.
            if (errorStatus == 0) {
                state = 0;
                int len = dis.readInt();
                // A negative count throws, which ends in state 1 rather than in an empty result.
                if (len < 0)
                    throw new IOException("Invalid variable count: " + len);
                Vector bindings = new Vector(12, 10);
				String rawValue;
				b.a.a.a.e.n cmu = null;
                int type;
                // Each binding is a UTF oid, an int type and a type-specific value, mirroring the
                // request encoding.
                for (int i = 0; i < len; i++) {
				    rawValue = dis.readUTF();
                    type = dis.readInt();
                    switch (type) {
                        case 65:
                        case 66:
                        case 67:
                            cmu = new b.a.a.a.e.v(dis.readLong());
                            break;
                        case 64:
                        case 4:
                        case 3:
                            // The length-prefixed value is read through readBytes, which checks
                            // the length.
                            byte[] bytes = readBytes(dis, dis.readInt());
                            cmu = new b.a.a.a.e.p(bytes);
                            break;
                        case 2:
                            // Type 2 arrives as a long but is narrowed to int, so values outside
                            // the int range wrap.
                            cmu = new b.a.a.a.e.k((int) dis.readLong());
                            break;
                        case 6:
                            // substring(1) drops the first character of the dotted text, for
                            // example ".1.3.6" becomes "1.3.6"; rawValue is trimmed the same way
                            // below.
                            cmu = new b.a.a.a.e.o(dis.readUTF().substring(1));
                            break;
                        case 70:
                            cmu = new b.a.a.a.e.w(dis.readLong());
                            break;
                        case 74:
                            cmu = new b.a.a.a.e.l(dis.readLong());
                            break;
                        // An unknown type turns the reply into error state 2, with a 1-based
                        // errorIndex naming this binding; the third binding gives index 3.
                        default:
                            cmu = null;
                            errorIndex = i + 1;
                            errorStatus = 2;
                            state = 2;
                    }
                    // The size of an unknown value is not known, so decoding stops after a null
                    // marker; later bindings are never read.
                    if (cmu == null) {
                        bindings.addElement(null);
                        break;
                    }
                    bindings.addElement(new b.a.a.a.e.ad(rawValue.substring(1), cmu));
                }
                // The decoded bindings are copied into an array; its last entry is null if
                // decoding stopped early.
                varBinds = new b.a.a.a.e.ad[bindings.size()];
                bindings.copyInto(varBinds);
            }
            else if (errorStatus == 22) {
                state = 1;
            }
            else {
                state = 2;
            }
        }
        catch (Exception e) {
            if (logger.isTraceEnabled())logger.trace("Exception, ip="+address, e);
            // Any exception sets state 1, even after state 0 was set above, so a reply cut off
            // mid-binding counts as a failure.
            state = 1;
        }
        // Close errors are swallowed so that notifyResult still runs once per request.
        try {
            if (dis != null)
                dis.close();
            if (dos != null)
                dos.close();
            if (socket != null)
                socket.close();
        }
        catch (Exception e) {
        }
        notifyResult();
        return;
    }

    /**
     * Reads the given number of bytes, growing the buffer only as the data
     * arrives.
     */
    private static byte[] readBytes(DataInputStream in, int size) throws IOException {
        // A negative declared length is rejected before any allocation.
        if (size < 0)
            throw new IOException("Invalid value length: " + size);
        // The buffer is capped at 8192 bytes, so memory grows only with data actually received. A
        // declared length of 20000 is read in chunks of at most 8192.
        byte[] buf = new byte[Math.min(size, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(remaining, buf.length));
            // If the stream ends before the declared length, EOFException is thrown and the
            // request ends in state 1.
            if (n < 0)
                throw new EOFException();
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Notify to the SnmpManager about the result of the request. The
     * corresponding task structure is filled with the result.
     * 
     * @see SnmpManager.
     */
    private synchronized void notifyResult() {
        // If the task has left EntryRegistry meanwhile, the result is discarded.
        if (EntryRegistry.getInstance().indexOfEntry(target) == -1) {
            return;
        }
        // State 0 passes the bindings and state 1 reports a timeout. State 2 passes the status,
        // the index and varBinds, which may be null.
        switch (state) {
            case 0:
                SnmpManager.processVarBinds(varBinds, target);
                break;
            case 1:
                SnmpManager.checkTimeout(target, 0L, true);
                break;
            case 2:
                SnmpManager.handleResponse(target, errorStatus, errorIndex, varBinds);
                break;
        }
    }

    /**
     * Init SSF factory
     */
    public static void initSslFactory() {
        // The TLS setup runs only when useSsl is set; WebNmsConnection is constructed afterwards
        // in either case.
        if (WebNmsConnection.useSsl) {
            KeyStore ks = null;
            X509TrustManager xtm;
            try {
                int webPort;
                String webProt;
                // Under Java Web Start the codebase port and protocol are used. If the lookup
                // fails, the configured port is used with https, since useSsl is true in this
                // branch.
                try {
                	final BasicService basicService;
                    basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
                    webPort = basicService.getCodeBase().getPort();
                    webProt = basicService.getCodeBase().getProtocol();
                }
                catch (Exception e) {
                    webPort =  MainMvConf.webPort;
                    webProt = (WebNmsConnection.useSsl) ? "https" : "http";
                }

                // The key store is fetched from the web server at /conf/certsstore.evg.
                URL certcertURL = new URL(webProt, MainMvConf.embedName, webPort,
                        "/conf/certsstore.evg");
                URLConnection urlConnection = certcertURL.openConnection();

                ks = KeyStore.getInstance(KeyStore.getDefaultType());

                InputStream in = urlConnection.getInputStream();
                ks.load(in, keystorePassword);
                in.close();

                SSLContext ctx = SSLContext.getInstance("TLS");

                TrustManagerFactory tmf = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());

                // Server certificates are judged against the downloaded store; the factory's first
                // manager is taken as the X509 one and wrapped.
                tmf.init(ks);
                xtm = (X509TrustManager) tmf.getTrustManagers()[0];
                DelegatingTrustManager dtm = new DelegatingTrustManager(xtm);         
                
                // Null key managers mean no client certificate is offered, and the null
                // SecureRandom selects the default.
                ctx.init(null, new TrustManager[] { dtm }, null);

                sslSocketFactory = ctx.getSocketFactory();
            }
            catch (Exception e) {
            	// On any failure the exception is only logged, and sslSocketFactory keeps its
            	// previous value.
            	logger.warn("Error creating ssf",e);
            }

        }
        new WebNmsConnection();
    }

}
