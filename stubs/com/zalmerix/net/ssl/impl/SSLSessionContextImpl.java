/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: the SSLSessionContext over a
 * TLS system's session DB. It hands on to the client and server session caches of the JDK's
 * inner SSLContext.
 */
package com.zalmerix.net.ssl.impl;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

public final class SSLSessionContextImpl implements SSLSessionContext {

    private final SSLSessionContext client;

    private final SSLSessionContext server;

    public SSLSessionContextImpl(SSLContext sessionDB) {
        client = sessionDB.getClientSessionContext();
        server = sessionDB.getServerSessionContext();
    }

    public SSLSession getSession(byte[] id) {
        SSLSession session = client.getSession(id);
        return session != null ? session : server.getSession(id);
    }

    public Enumeration<byte[]> getIds() {
        List<byte[]> ids = Collections.list(client.getIds());
        ids.addAll(Collections.list(server.getIds()));
        return Collections.enumeration(ids);
    }

    public void setSessionTimeout(int seconds) {
        client.setSessionTimeout(seconds);
        server.setSessionTimeout(seconds);
    }

    public int getSessionTimeout() {
        return client.getSessionTimeout();
    }

    public void setSessionCacheSize(int size) {
        client.setSessionCacheSize(size);
        server.setSessionCacheSize(size);
    }

    public int getSessionCacheSize() {
        return client.getSessionCacheSize();
    }
}
