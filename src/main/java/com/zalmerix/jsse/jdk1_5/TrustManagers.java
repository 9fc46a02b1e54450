/*
 * Wraps the whole trust manager array in one JsseTrustManager, which is the GenericTrustManager
 * the TLS system asks for every trust decision.
 */
package com.zalmerix.jsse.jdk1_5;

import com.zalmerix.tls.cert.GenericTrustManager;

import javax.net.ssl.TrustManager;

/**
 * The JSSE trust managers handed to SSLContext.init, as the TLS system takes them:
 * every trust decision goes through a JsseTrustManager over the array.
 *
 */
public final class TrustManagers {

    /**
     * Zalmerix TLS trust manager over the array
     */
    private JsseTrustManager trustManager = null;

    /**
     * @param managers JSSE trust manager array; null or one without an X509TrustManager
     *        takes JsseTrustManager's fallback to the default trust
     */
    public TrustManagers(TrustManager[] managers) {
        // The wrapper is always built, even for a null array, so getTrustManager never returns
        // null.
        trustManager = new JsseTrustManager(managers);
    }

    /**
     * @return the trust manager for the TLS system
     */
    public final GenericTrustManager getTrustManager() {
        return trustManager;
    }
}
