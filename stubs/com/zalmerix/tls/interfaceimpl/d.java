/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: the negotiated session of a
 * TLSConnectionImpl, the session of its JDK engine.
 */
package com.zalmerix.tls.interfaceimpl;

import javax.net.ssl.SSLSession;

public final class d {

    private final SSLSession session;

    d(SSLSession session) {
        this.session = session;
    }

    public SSLSession getSession() {
        return session;
    }
}
