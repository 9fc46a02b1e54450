/*
 * Checks how the provider plugs into the JCA: service lookup, that every server-trust decision
 * goes through the trust manager passed to init, and the fallback to the system trust store,
 * driven by javax.net.ssl properties that are cleared after each test.
 */
package com.zalmerix.jsse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerix.jsse.jdk1_5.JsseSSLEngine;
import com.zalmerix.jsse.provider.ZalmerixJSSEProvider;

import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProviderTest {

    /**
     * The properties are process-wide, so they are cleared to keep later tests on their own trust
     * settings.
     */
    @AfterEach
    void clearTrustStore() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    void registersTlsContextAndX509TrustManagerFactory() throws Exception {
        Security.addProvider(new ZalmerixJSSEProvider());
        assertEquals("ZalmerixJSSE", SSLContext.getInstance("TLS", "ZalmerixJSSE").getProvider().getName());
        assertEquals("ZalmerixJSSE",
                TrustManagerFactory.getInstance("X509", "ZalmerixJSSE").getProvider().getName());
        assertTrue(Jsse.context(null, null).createSSLEngine() instanceof JsseSSLEngine);
    }

    @Test
    void everyTrustDecisionGoesThroughTheGivenTrustManager() throws Exception {
        // The provider's X509 trust manager over trust.p12 is the first entry of the factory's
        // array.
        X509TrustManager provider = (X509TrustManager) Jsse.trust("trust.p12")[0];
        int[] asked = new int[1];
        X509TrustManager counting = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                asked[0]++;
                provider.checkServerTrusted(chain, authType);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return provider.getAcceptedIssuers();
            }
        };
        new Jsse.Pair(Jsse.context(null, new TrustManager[] { counting }),
                Jsse.context("server.p12", null)).handshake();
        // The handshake checks the server chain exactly once, and it does so through the wrapper
        // given to init.
        assertEquals(1, asked[0]);
    }

    @Test
    void missingTrustManagersFallBackToTheSystemTrustStore() throws Exception {
        SSLContext server = Jsse.context("server.p12", null);
        // With no trust managers given, the client reads this store through the system properties.
        System.setProperty("javax.net.ssl.trustStore", Jsse.path("trust.p12"));
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        new Jsse.Pair(Jsse.context(null, null), server).handshake();
        // An array holding only a non-X509 TrustManager falls back to the same system store.
        new Jsse.Pair(Jsse.context(null, new TrustManager[] { new TrustManager() { } }), server)
                .handshake();

        System.setProperty("javax.net.ssl.trustStore", Jsse.path("untrusted.p12"));
        Jsse.Pair untrusted = new Jsse.Pair(Jsse.context(null, null), server);
        assertThrows(SSLException.class, untrusted::handshake);
    }
}
