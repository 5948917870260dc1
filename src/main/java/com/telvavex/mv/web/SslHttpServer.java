/*
 * Serves HTTPS by replacing the server socket that HttpServer.serve opens with a TLS server socket
 * built from a JKS key store. Any failure while building it is rethrown unchecked, so serve's
 * catch logs it and raises the failure alarm instead of the start alarm.
 */
package com.telvavex.mv.web;

import com.telvavex.mv.kernel.FileUtil;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
* HTTPS variant of HttpServer, using the key store from the web folder.
*/

public final class SslHttpServer extends HttpServer {
    private String keyStorePath;
    private char[] storePassword = "<keystore-password>".toCharArray();
    private char[] keyPassword = "<key-password>".toCharArray();
    private boolean needClientAuth = false;
    
	private SslHttpServer(String appName, String version, int port, boolean needClientAuth) {
		super(appName, version, port);
	}

    public SslHttpServer(String appName, String version, int port) {
        this(appName, version, port, false);
    }
    
    @Override
    final ServerSocket createServerSocket2() {
	    try {
            KeyStore ks = KeyStore.getInstance("JKS");
            // The key store path is expanded again on each call and kept in keyStorePath.
            keyStorePath = FileUtil.expandPath("@web\\certsstore.evg");
            ks.load(new FileInputStream(keyStorePath),storePassword);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks,keyPassword);
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source make the context use the JSSE defaults.
            sc.init(kmf.getKeyManagers(),null,null);
            SSLServerSocketFactory ssf = sc.getServerSocketFactory();
            SSLServerSocket ss = (SSLServerSocket)ssf.createServerSocket(port);
            // With needClientAuth false, clients can connect without presenting a certificate.
            ss.setNeedClientAuth(needClientAuth);
            return ss;
        } catch(Exception e) {
            // sneakyThrow never returns normally; the throw statement only gives this branch a
            // terminating path.
            throw sneakyThrow(e);
        }
	}

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
