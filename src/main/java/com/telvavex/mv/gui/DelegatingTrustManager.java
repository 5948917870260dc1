/*
 * Wraps another X509TrustManager. Server chains are judged by the wrapped manager, client chains
 * are refused outright, and the accepted issuers come from a key store.
 * SnmpRequestThread.initSslFactory installs it as the single trust manager of its TLS context.
 */
package com.telvavex.mv.gui;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.X509TrustManager;

final class DelegatingTrustManager implements X509TrustManager {
    private final X509TrustManager delegate;

    public DelegatingTrustManager(X509TrustManager delegate) {
		this.delegate = delegate;
	}

	public final void checkClientTrusted(X509Certificate[] X509certificates,
            String type) {
        // Every call throws UnsupportedOperationException, so this manager cannot authenticate
        // client certificates.
        throw new UnsupportedOperationException();
    }

    public final void checkServerTrusted(X509Certificate[] X509certificates,
            String type) throws CertificateException {
        try {
        	delegate.checkServerTrusted(X509certificates, type);
        }
        catch(CertificateException ce) {
        	// Rethrown unchanged, so the handshake sees the delegate's rejection exactly as it was
        	// raised.
        	throw ce;
        }
    }

    public final X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] certificates = null;
        try {
            /**
             * Lists the certificates of the key store, or null when no store
             * is available.
             */
        	KeyStore certsKeyStore = null;
            int certs = certsKeyStore.size();
            // An empty store leaves the result null rather than a zero-length array.
            if ((certs) > 0) {
                certificates = new X509Certificate[certs];
                Enumeration certNames = certsKeyStore.aliases();
                int index = 0;
                while (certNames.hasMoreElements()) {
                    // Each alias is cast to X509Certificate; any exception here or above makes the
                    // method return null instead of a partial array.
                    certificates[index] = (X509Certificate) certsKeyStore
                            .getCertificate((String) certNames.nextElement());
                    index++;
                }
            }
        }
        catch (Exception e) {
            certificates = null;
        }
        return certificates;
    }
}
