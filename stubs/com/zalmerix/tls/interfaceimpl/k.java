/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: the TLS system of one
 * SSLContext. It hands the TLS protocol to an inner SSLContext of the JDK's SunJSSE provider,
 * whose engines do the work of each TLSConnectionImpl and whose factories make the sockets.
 *
 * The toolkit's protocol name ("SSL3-TLS1.0") is not the JDK's, and the JDK disables SSLv3 and
 * TLSv1, so the inner context is the JDK's "TLS" with its own defaults. The JDK has no switch for
 * the ECC draft version: setECCDraftVersion only keeps the value.
 */
package com.zalmerix.tls.interfaceimpl;

import com.zalmerix.nio.InputSSLIOChannel;
import com.zalmerix.nio.OutputSSLIOChannel;
import com.zalmerix.tls.cert.GenericTrustManager;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public final class k {

    private final SSLContext context;

    /** The protocols that connections made from now on enable; the defaults from init on. */
    private String[] protocols = null;

    private int eccDraftVersion = 0;

    public k(String protocol) {
        try {
            context = SSLContext.getInstance("TLS", "SunJSSE");
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Inits the inner context with the key manager (or none), a trust manager that asks the
     * given one about every peer, and the random.
     */
    public void init(X509KeyManager keyManager, final GenericTrustManager trustManager,
            SecureRandom random) throws KeyManagementException {
        X509TrustManager trust = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                if (trustManager.verifyChain(chain, authType, true) != 0) {
                    throw new CertificateException("Client certificate chain is not trusted");
                }
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                if (trustManager.verifyChain(chain, authType, false) != 0) {
                    throw new CertificateException("Server certificate chain is not trusted");
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                // The JDK fails on null when it asks for a client certificate.
                X509Certificate[] issuers = trustManager.getAcceptedIssuers();
                return issuers == null ? new X509Certificate[0] : issuers;
            }
        };
        context.init(keyManager == null ? null : new KeyManager[] { forEngines(keyManager) },
                new TrustManager[] { trust }, random);
        if (protocols == null) {
            protocols = context.getDefaultSSLParameters().getProtocols();
        }
    }

    /**
     * The JDK's engines pick a key only through chooseEngineClientAlias and
     * chooseEngineServerAlias, so a plain X509KeyManager is answered there by its socket methods.
     */
    private static X509ExtendedKeyManager forEngines(final X509KeyManager km) {
        if (km instanceof X509ExtendedKeyManager) {
            return (X509ExtendedKeyManager) km;
        }
        return new X509ExtendedKeyManager() {
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return km.getClientAliases(keyType, issuers);
            }

            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                return km.chooseClientAlias(keyType, issuers, socket);
            }

            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return km.getServerAliases(keyType, issuers);
            }

            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return km.chooseServerAlias(keyType, issuers, socket);
            }

            public X509Certificate[] getCertificateChain(String alias) {
                return km.getCertificateChain(alias);
            }

            public PrivateKey getPrivateKey(String alias) {
                return km.getPrivateKey(alias);
            }

            public String chooseEngineClientAlias(String[] keyType, Principal[] issuers,
                    SSLEngine engine) {
                return km.chooseClientAlias(keyType, issuers, null);
            }

            public String chooseEngineServerAlias(String keyType, Principal[] issuers,
                    SSLEngine engine) {
                return km.chooseServerAlias(keyType, issuers, null);
            }
        };
    }

    /** A client connection; sessionId is "host:port", "null:-1" when unknown. */
    public TLSConnectionImpl a(InputSSLIOChannel in, OutputSSLIOChannel out, String sessionId) {
        return connection(in, out, sessionId, true);
    }

    /** A server connection; sessionId is "host:port", "null:-1" when unknown. */
    public TLSConnectionImpl b(InputSSLIOChannel in, OutputSSLIOChannel out, String sessionId) {
        return connection(in, out, sessionId, false);
    }

    private TLSConnectionImpl connection(InputSSLIOChannel in, OutputSSLIOChannel out,
            String sessionId, boolean client) {
        int colon = sessionId.lastIndexOf(':');
        String host = sessionId.substring(0, colon);
        SSLEngine engine = context.createSSLEngine("null".equals(host) ? null : host,
                Integer.parseInt(sessionId.substring(colon + 1)));
        engine.setUseClientMode(client);
        engine.setEnabledProtocols(protocols);
        return new TLSConnectionImpl(engine, in, out);
    }

    /** @return the supported cipher suites */
    public String[] o() {
        return context.getSupportedSSLParameters().getCipherSuites();
    }

    /** @return the cipher suites enabled by default */
    public String[] p() {
        return context.getDefaultSSLParameters().getCipherSuites();
    }

    /** @return the supported protocols */
    public String[] G() {
        return context.getSupportedSSLParameters().getProtocols();
    }

    /** @return the protocols that connections made from now on enable */
    public String[] F() {
        return protocols.clone();
    }

    /** Sets the protocols that connections made from now on enable. */
    public void h(String[] protocols) {
        this.protocols = protocols.clone();
    }

    public void setECCDraftVersion(int version) {
        eccDraftVersion = version;
    }

    public int getECCDraftVersion() {
        return eccDraftVersion;
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }

    public SSLServerSocketFactory getServerSocketFactory() {
        return context.getServerSocketFactory();
    }

    /** @return the session DB: the inner context, whose client and server caches hold the sessions */
    public SSLContext getSessionDB() {
        return context;
    }
}
