/*
 * Backs one SSLContext with a single k built from the protocol name at construction. engineInitOld
 * passes the chosen key manager, trust manager and random into that k. The socket factories, the
 * session DB and getTLSSystem then all return what that same k holds, so everything an SSLContext
 * hands out shares one TLS system.
 */
package com.zalmerix.jsse.provider;

import com.zalmerix.jsse.jdk1_5.KeyManagers;
import com.zalmerix.jsse.jdk1_5.TrustManagers;
import com.zalmerix.tls.interfaceimpl.k;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The part of the SSLContext SPI shared by every JDK version: it owns the TLS system of one
 * SSLContext.
 *
 */
public class ZalmerixSSLContextSpiBase {

    /**
     * The TLS system, made for the context's protocol when the context is made
     */
    private k tlsSystem = null;

    public ZalmerixSSLContextSpiBase(String protocol) {
        // The TLS system is created eagerly, before init, so getTLSSystem and the factory getters
        // never see null.
        tlsSystem = new k(protocol);
    }

    /**
     * Hands the key manager, the trust manager and the random to the TLS system.
     *
     * @param km key managers given to SSLContext.init
     * @param tm trust managers given to SSLContext.init
     * @param sr random given to SSLContext.init; may be null
     * @throws KeyManagementException
     */
    public void engineInitOld(KeyManagers km, TrustManagers tm, SecureRandom sr)
            throws KeyManagementException {
        // km and tm must be non-null here, although km's key manager may be null when the array
        // had no X509KeyManager; that null is passed on as it is.
        tlsSystem.init(km.getKeyManager(), tm.getTrustManager(), sr);
    }

    public k getTLSSystem() {
        return tlsSystem;
    }

    public SSLSocketFactory engineGetSocketFactory() {
        return tlsSystem.getSocketFactory();
    }

    public SSLServerSocketFactory engineGetServerSocketFactory() {
        return tlsSystem.getServerSocketFactory();
    }

    /**
     * @return the session DB behind the context's client and server session contexts
     */
    public SSLContext getSessionDB() {
        // The SSLContext returned here is the one store behind both the client and server session
        // contexts.
        return tlsSystem.getSessionDB();
    }
}
