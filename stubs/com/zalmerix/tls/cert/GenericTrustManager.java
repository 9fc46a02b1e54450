/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: what the TLS system asks about
 * a peer's certificate chain.
 */
package com.zalmerix.tls.cert;

import java.security.cert.X509Certificate;

public interface GenericTrustManager {

    /**
     * @param client true when the peer is the client
     * @return 0 when the chain is trusted, 16 when not
     */
    int verifyChain(X509Certificate[] chain, String authType, boolean client);

    X509Certificate[] getAcceptedIssuers();

    com.zalmerix.tls.cert.interfaceimpl.c getExtendedTrustManager$2bc2bf50();
}
