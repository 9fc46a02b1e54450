package com.zalmerix.jsse.jdk1_5;

import com.zalmerix.security.cert.internal.x509.X509V3CertImpl;
import com.zalmerix.tls.cert.GenericTrustManager;
import com.zalmerix.tls.util.SSLLog;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Zalmerix TLS trust manager that wraps around the JSSE trust manager.
 *
 */
public final class JsseTrustManager implements GenericTrustManager {

    /**
     * JSSE trust manager wrapped around by Zalmerix TLS
     *
     */
    X509TrustManager trustManager = null;

    /**
     * Constructs JSSE trust manager wrapper for Zalmerix TLS
     *
     * @param managers JSSE trust array to search for trust managers
     */
    public JsseTrustManager(TrustManager[] managers) {
        // The first X509TrustManager in the given array is used.
        selectTrustManager(managers);
        if(trustManager == null) {
            SSLLog.log(3, this, "No TM set from array");
            //If no trust mananger or empty trust manager, check default
            TrustManagerFactory tmf = null;
            try {
                try {
                    // The ZalmerixJSSE provider is tried by name first; any failure falls back to
                    // the default provider's X509 factory.
                    tmf = TrustManagerFactory.getInstance("X509",
                        "ZalmerixJSSE");
                } catch(Exception e) {
                    SSLLog.log(3, this, e);
                    tmf = TrustManagerFactory.getInstance("X509");
                }
                // A null KeyStore makes the factory load the provider's default trust material.
                tmf.init((KeyStore)null);
                selectTrustManager(tmf.getTrustManagers());
            } catch(Exception e) {
                // Any failure here leaves trustManager null, so the reject-all manager below is
                // used.
                SSLLog.log(3, this, e);
                SSLLog.log(3, this, "Using empty trust manager");
            }
        }
        if(trustManager == null) {
            SSLLog.log(3, this, "No TM set from defaults. Using empty");
            //Use an empty trust manager that trusts nothing as a default
            trustManager = new X509TrustManager() {
                public final void checkClientTrusted(X509Certificate[] chain,
                                    String authType) 
                                    throws CertificateException
                {
                    throw new CertificateException();
                }

                public final void checkServerTrusted(X509Certificate[] chain,
                                    String authType)
                                    throws CertificateException 
                {
                    throw new CertificateException();
                }

                public final X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };
        }
    }

    /**
     * Selects the first X509 trust manager of the given array
     *
     * @param managers TrustManager[]
     */
    private void selectTrustManager(TrustManager[] managers) {
        if(managers != null) {
            for(int i = 0; i < managers.length; i++) {
                // Entries that are not X509TrustManager are skipped; the search stops at the first
                // match.
                if(managers[i] instanceof X509TrustManager) {
                    trustManager = (X509TrustManager)managers[i];
                    SSLLog.log(3, this, "Set JSSE trust manager");
                    break;
                }
            }
        }
    }

    /**
     * Verifies an X509 certificate chain.
     *
     * @param certChain an array of <code>X509Certificate</code> objects.
     *        This is the certificate chain that needs to be validated.
     * @param authenticationType <code>String</code> representing
     *            the Authentication Type.
     * @param client <code>boolean</code> to indicate if the caller is a server
     *            and the peer is the client, or
     *            if the caller is a client, and the peer is the server.
     *            If <code>true</code>,
     *            the caller is a server and the peer is the client.
     *            Else the caller is a client, and the peer is the server.
     *            An empty client chain is not passed to the JSSE trust manager.
     * @return 0 if the chain is trusted, 16 otherwise
     */
    public final int verifyChain(X509Certificate[] certChain,
                String authenticationType, boolean client) {
        boolean verified = false;
        // Only CertificateException counts as untrusted; runtime exceptions from the trust manager
        // propagate to the caller.
        if(client) {
            try {
                // On the server side, we must check something ..
                if(certChain != null && certChain.length !=0) {
                    // A null or empty client chain skips this call and is reported as trusted (0).
                    trustManager.checkClientTrusted(certChain, authenticationType);
                } else {
                    SSLLog.log(3, this, "Not asking JSSE trust manager to verify empty chain");
                }
                // these methods either return or throw an exception ...
                verified = true;
            } catch(CertificateException e) {
                // Unable to verify
            }
        } else {
            try {
                // Server chains are always passed on, even when null or empty.
                trustManager.checkServerTrusted(certChain, authenticationType);
                // these methods either return or throw an exception ...
                verified = true;
            } catch(CertificateException e) {
                // Unable to verify
            }
        }
        int result = 0;
        // Every failure gives 16 and success gives 0; no other result is produced.
        if(!verified) {
            result = 16;
        }

        return result;
    }

    /**
     * Gets the list of <code>X509Certificate</code> objects or the trusted
     * certificate authorities.
     * @return an array of <code>X509Certificate</code> objects.
     */
    public final X509Certificate[] getAcceptedIssuers() {
        return X509V3CertImpl.convertCertificates(trustManager.getAcceptedIssuers());
    }

    /**
     * Returns extended trust manager, if available
     * @return The extended trust manager, if available, null otherwise.
     */
    public final com.zalmerix.tls.cert.interfaceimpl.c getExtendedTrustManager$2bc2bf50() {
        // Only a KeyStoreX509TrustManager has a delegate to ask; any other manager gives null.
        if (trustManager instanceof KeyStoreX509TrustManager) {
            KeyStoreX509TrustManager tm =
                        (KeyStoreX509TrustManager)trustManager;
            return tm.getDelegate().getExtendedTrustManager$2bc2bf50();
        }
        return null;
    }
}
