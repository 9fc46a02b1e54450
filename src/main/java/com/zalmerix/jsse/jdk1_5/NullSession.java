/*
 * Gives a session object for an engine with no connection yet; JsseSSLEngine.getSession returns
 * one whenever its connection is null. Its getters report fixed values: an empty id, port -1,
 * protocol "NONE", and invalid status. Calls that would need a real session throw instead, using
 * NullPointerException, SSLPeerUnverifiedException or InvalidParameterException. Its only state is
 * the time captured at construction.
 */
package com.zalmerix.jsse.jdk1_5;

import java.security.InvalidParameterException;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

public final class NullSession implements SSLSession {
    /**
     * Also returned as the last accessed time, since nothing updates it.
     */
    private long creationTime = System.currentTimeMillis();
    public NullSession() {
    }
    public final int getApplicationBufferSize(){
        // Matches the 16384-byte scratch buffer that JsseSSLEngine decrypts into.
        return 16384;
    }

    public final String getCipherSuite() {
        return "SSL_NULL_WITH_NULL_NULL";
    }

    public final long getCreationTime() {
        return creationTime;
    }

    public final byte[] getId() {
        // An empty array rather than null, so a caller checking its length gets 0.
        return new byte[0];
    }

    public final long getLastAccessedTime() {
        return creationTime;
    }

    public final java.security.cert.Certificate[] getLocalCertificates() {
        throw new NullPointerException("Session does not exist");
    }

    public final java.security.Principal getLocalPrincipal() {
        throw new NullPointerException("Session does not exist");
    }

    public final int getPacketBufferSize(){
        // 1029 bytes more than getApplicationBufferSize: 17413 - 16384 = 1029.
        return 17413;
    }

    public final javax.security.cert.X509Certificate[] getPeerCertificateChain() 
                                             throws SSLPeerUnverifiedException {
        throw new SSLPeerUnverifiedException("Peer not verified");
    }
    


    public final java.security.cert.Certificate[] getPeerCertificates()
                                                          throws SSLPeerUnverifiedException {
        throw new SSLPeerUnverifiedException("Peer not verified");
    }

    public final String getPeerHost() {
        throw new NullPointerException("Session does not exist");
    }

    public final int getPeerPort() {
        // Returns a value here, while getPeerHost throws.
        return -1;
    }

    public final java.security.Principal getPeerPrincipal() 
                                             throws SSLPeerUnverifiedException {
        throw new SSLPeerUnverifiedException("Peer not verified");
    }

    public final String getProtocol() {
        return "NONE";
    }

    public final SSLSessionContext getSessionContext() {
        throw new NullPointerException("Session does not exist");
    }

    public final Object getValue(String key) {
        // putValue always throws, so no value is ever stored; this is always null.
        return null;
    }

    public final String[] getValueNames() {
        return new String[0];
    }

    public final void invalidate() {
        throw new NullPointerException("Session does not exist");
    }

    public final boolean isValid() {
        return false;
    }

    public final void putValue(String name, Object value) {
        throw new InvalidParameterException("This is a null session - do not attach values to it");
    }

    public final void removeValue(String name) {
    }

}
