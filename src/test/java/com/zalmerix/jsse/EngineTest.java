/*
 * Checks the provider's SSLEngine through Jsse.Pair: a full handshake, data both ways and
 * close_notify, failure on an untrusted server, need and want client authentication, protocol and
 * suite settings, and the session before and after the handshake. Each test builds fresh contexts
 * from the test keystores.
 */
package com.zalmerix.jsse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerix.jsse.jdk1_5.NullSession;
import com.zalmerix.tls.cert.CertLoader;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.junit.jupiter.api.Test;

class EngineTest {

    @Test
    void handshakeCarriesDataBothWaysAndCloses() throws Exception {
        Jsse.Pair pair = new Jsse.Pair(Jsse.context(null, Jsse.trust("trust.p12")),
                Jsse.context("server.p12", null));
        pair.handshake();
        // Each engine reports FINISHED exactly once, from the call that ended its handshake.
        assertEquals(1, pair.clientFinished);
        assertEquals(1, pair.serverFinished);
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, pair.client.getHandshakeStatus());
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, pair.server.getHandshakeStatus());
        assertEquals("ping", Jsse.Pair.send(pair.client, pair.toServer, pair.server, "ping"));
        assertEquals("pong", Jsse.Pair.send(pair.server, pair.toClient, pair.client, "pong"));
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, pair.client.getHandshakeStatus());

        // closeOutbound alone sends nothing; the next wrap produces close_notify and reports
        // CLOSED.
        pair.client.closeOutbound();
        ByteBuffer app = ByteBuffer.allocate(1 << 15);
        assertEquals(SSLEngineResult.Status.CLOSED,
                pair.client.wrap(ByteBuffer.allocate(0), pair.toServer).getStatus());
        pair.toServer.flip();
        // The server reads the client's close_notify, and its next wrap answers with its own, so
        // both directions end up closed on both engines.
        assertEquals(SSLEngineResult.Status.CLOSED, pair.server.unwrap(pair.toServer, app).getStatus());
        assertEquals(SSLEngineResult.Status.CLOSED,
                pair.server.wrap(ByteBuffer.allocate(0), pair.toClient).getStatus());
        pair.toClient.flip();
        assertEquals(SSLEngineResult.Status.CLOSED, pair.client.unwrap(pair.toClient, app).getStatus());
        assertTrue(pair.client.isInboundDone() && pair.client.isOutboundDone());
        assertTrue(pair.server.isInboundDone() && pair.server.isOutboundDone());
    }

    @Test
    void untrustedServerFailsTheClientsUnwrapForGood() throws Exception {
        Jsse.Pair pair = new Jsse.Pair(Jsse.context(null, Jsse.trust("trust.p12")),
                Jsse.context("untrusted.p12", null));
        // The handshake failure comes out of the client's unwrap of the server certificate.
        assertThrows(SSLException.class, pair::handshake);
        SSLException later = assertThrows(SSLException.class,
                () -> pair.client.wrap(ByteBuffer.allocate(0), pair.toServer));
        // Once failed, the engine rethrows on every later call instead of trying again.
        assertTrue(later.getMessage().contains("previously been thrown"));
    }

    @Test
    void clientAuthentication() throws Exception {
        SSLContext server = Jsse.context("server.p12", Jsse.trust("trust.p12"));
        // The client's key manager is a plain X509KeyManager, which the JDK's engines do not ask.
        CertLoader identity = new CertLoader();
        try (InputStream in = Jsse.class.getResourceAsStream("/client.p12")) {
            identity.loadLocalIdentity(in, Jsse.PASSWORD);
        }
        SSLContext client = SSLContext.getInstance("TLS", "ZalmerixJSSE");
        client.init(new KeyManager[] { identity.getKeyManager() }, Jsse.trust("trust.p12"), null);
        Jsse.Pair need = new Jsse.Pair(client, server);
        need.server.setNeedClientAuth(true);
        need.handshake();
        assertEquals("CN=client", need.server.getSession().getPeerPrincipal().getName());

        Jsse.Pair noKey = new Jsse.Pair(Jsse.context(null, Jsse.trust("trust.p12")), server);
        noKey.server.setNeedClientAuth(true);
        assertThrows(SSLException.class, noKey::handshake);

        Jsse.Pair want = new Jsse.Pair(Jsse.context(null, Jsse.trust("trust.p12")), server);
        // With only want set, the handshake completes without a client certificate, and asking for
        // the peer throws SSLPeerUnverifiedException.
        want.server.setWantClientAuth(true);
        want.handshake();
        assertThrows(SSLPeerUnverifiedException.class, () -> want.server.getSession().getPeerPrincipal());
    }

    @Test
    void settingsReachTheConnection() throws Exception {
        String suite = "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256";
        Jsse.Pair pair = new Jsse.Pair(Jsse.context(null, Jsse.trust("trust.p12")),
                Jsse.context("server.p12", null));
        pair.client.setEnabledProtocols(new String[] { "TLSv1.2" });
        pair.client.setEnabledCipherSuites(new String[] { suite });
        pair.handshake();
        assertEquals("TLSv1.2", pair.server.getSession().getProtocol());
        assertEquals(suite, pair.server.getSession().getCipherSuite());
        assertArrayEquals(new String[] { suite }, pair.client.getEnabledCipherSuites());
    }

    @Test
    void settingsAreRefusedAsTheEngineSays() throws Exception {
        // This engine comes from a context with neither keys nor trust.
        SSLEngine engine = Jsse.context(null, null).createSSLEngine();
        assertThrows(IllegalArgumentException.class,
                () -> engine.setEnabledCipherSuites(new String[] { "TLS_NO_SUCH_SUITE" }));
        assertThrows(IllegalArgumentException.class, () -> engine.setEnabledCipherSuites(null));
        assertThrows(IllegalArgumentException.class,
                () -> engine.setEnabledCipherSuites(new String[] { null }));
        assertThrows(InvalidParameterException.class,
                () -> engine.setEnabledProtocols(new String[] { "TLSv1.2", "ssl2" }));
        // Turning off session creation is refused with InvalidParameterException, and so is any
        // protocol list containing "ssl2".
        assertThrows(InvalidParameterException.class, () -> engine.setEnableSessionCreation(false));
        assertThrows(SSLException.class, engine::beginHandshake);
    }

    @Test
    void sessionBeforeAndAfterTheHandshake() throws Exception {
        Jsse.Pair pair = new Jsse.Pair(Jsse.context(null, Jsse.trust("trust.p12")),
                Jsse.context("server.p12", null));
        // Before the handshake the session is a NullSession rather than null.
        assertTrue(pair.client.getSession() instanceof NullSession);
        pair.handshake();
        SSLSession session = pair.client.getSession();
        // With no protocol restriction the pair negotiates TLSv1.3.
        assertEquals("TLSv1.3", session.getProtocol());
        assertEquals(pair.server.getSession().getCipherSuite(), session.getCipherSuite());
        assertTrue(session.getId().length > 0);
        assertEquals("CN=server",
                ((X509Certificate) session.getPeerCertificates()[0]).getSubjectX500Principal().getName());
        assertEquals("CN=server", session.getPeerPrincipal().getName());
        // Peer host and port are the ones given to createSSLEngine, not values learned from the
        // connection.
        assertEquals("localhost", session.getPeerHost());
        assertEquals(443, session.getPeerPort());
    }
}
