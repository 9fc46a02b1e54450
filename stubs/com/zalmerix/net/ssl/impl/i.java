/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: the SSLSession of a connection,
 * every method of which answers from the connection's session d.
 */
package com.zalmerix.net.ssl.impl;

import com.zalmerix.tls.interfaceimpl.d;

import java.security.Principal;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

public final class i implements SSLSession {

    private final SSLSession session;

    public i(d session) {
        this.session = session.getSession();
    }

    public byte[] getId() {
        return session.getId();
    }

    public SSLSessionContext getSessionContext() {
        return session.getSessionContext();
    }

    public long getCreationTime() {
        return session.getCreationTime();
    }

    public long getLastAccessedTime() {
        return session.getLastAccessedTime();
    }

    public void invalidate() {
        session.invalidate();
    }

    public boolean isValid() {
        return session.isValid();
    }

    public void putValue(String name, Object value) {
        session.putValue(name, value);
    }

    public Object getValue(String name) {
        return session.getValue(name);
    }

    public void removeValue(String name) {
        session.removeValue(name);
    }

    public String[] getValueNames() {
        return session.getValueNames();
    }

    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        return session.getPeerCertificates();
    }

    public Certificate[] getLocalCertificates() {
        return session.getLocalCertificates();
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return session.getPeerPrincipal();
    }

    public Principal getLocalPrincipal() {
        return session.getLocalPrincipal();
    }

    public String getCipherSuite() {
        return session.getCipherSuite();
    }

    public String getProtocol() {
        return session.getProtocol();
    }

    public String getPeerHost() {
        return session.getPeerHost();
    }

    public int getPeerPort() {
        return session.getPeerPort();
    }

    public int getPacketBufferSize() {
        return session.getPacketBufferSize();
    }

    public int getApplicationBufferSize() {
        return session.getApplicationBufferSize();
    }
}
