/*
 * Adapts a delegate built from a TLSKeyStore to the standard X509TrustManager interface. Each
 * check method first validates its arguments, then calls the delegate's verifyChain and turns any
 * nonzero result into a CertificateException. getAcceptedIssuers converts the delegate's issuers
 * through X509V3CertImpl. getDelegate hands back the same delegate, so other code holding this
 * type, such as JsseTrustManager, can reach it directly.
 */
package com.zalmerix.jsse.jdk1_5;

import com.zalmerix.security.cert.internal.x509.X509V3CertImpl;
import com.zalmerix.tls.TLSKeyStore;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * X509TrustManager backed by a TLSKeyStore.
 * Exposes the underlying trust manager implementation to the jsse
 * implementation.
 *
 */
public class KeyStoreX509TrustManager implements X509TrustManager {

    /**
     * Assigned once, in the constructor; no method replaces it afterwards.
     */
    private com.zalmerix.tls.cert.interfaceimpl.c delegate = null;

    public KeyStoreX509TrustManager(TLSKeyStore keyStore) {
        delegate = new com.zalmerix.tls.cert.interfaceimpl.c(keyStore);
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] certs = X509V3CertImpl.convertCertificates(delegate.getAcceptedIssuers());
        // A null conversion result becomes an empty array, so callers always receive an array they
        // can iterate.
        if(certs != null) {
            return certs;
        } else {
            return new X509Certificate[0];
        }
    }

    /**
     * Returns the underlying trust manager used by KeyStoreX509TrustManager
     *
     * @return underlying trust manager
     */
    public final com.zalmerix.tls.cert.interfaceimpl.c getDelegate() {
        return delegate;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    public void checkClientTrusted(X509Certificate[] certChain,
                                   String authType) throws CertificateException
    {
        // Unlike checkServerTrusted, the chain itself is not checked here, so a null or empty
        // client chain is passed on to the delegate.
        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException(
                    "checkClientTrusted: Invalid Authentication Type parameter. ");
        }
        // The third argument is true here and false in checkServerTrusted, telling the delegate
        // which side the chain came from; only a result of 0 counts as trusted.
        if(delegate.verifyChain(certChain, authType,true) != 0) {
            throw new CertificateException("Client certificate chain is not trusted.");
        }
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    public void checkServerTrusted(X509Certificate[] certChain,
                                   String authType) throws CertificateException
    {
        // A missing or empty server chain is a caller error, so it raises IllegalArgumentException
        // rather than CertificateException.
        if (certChain == null || certChain.length == 0) {
            throw new IllegalArgumentException(
                    "checkServerTrusted: Invalid Certificate Chain parameter");
        }
        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException(
                    "checkServerTrusted: Invalid Authentication Type parameter. ");
        }
        if( delegate.verifyChain(certChain, authType,false) != 0){
            throw new CertificateException("Server certificate chain is not trusted.");
        }
    }

}
