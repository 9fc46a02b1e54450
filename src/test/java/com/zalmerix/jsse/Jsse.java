/*
 * Holds the shared test setup. The static block registers the provider, keyStore loads a classpath
 * PKCS12 with PASSWORD, trust and context build provider trust managers and TLS contexts, and Pair
 * drives a client and a server engine against each other through two record buffers. handshake
 * repeats step with a bound on the rounds and counts FINISHED per side, and send moves one message
 * across.
 */
package com.zalmerix.jsse;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.zalmerix.jsse.provider.ZalmerixJSSEProvider;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * What the tests share: the provider as an application registers it, the keystores under
 * src/test/resources (password "changeit"; trust.p12 trusts server and client, not untrusted),
 * and two engines driven against each other in memory.
 */
public final class Jsse {

    public static final char[] PASSWORD = "changeit".toCharArray();

    static {
        // Registration happens once, when the class is loaded, so any test that touches Jsse can
        // ask for "ZalmerixJSSE".
        Security.addProvider(new ZalmerixJSSEProvider());
    }

    public static KeyStore keyStore(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Jsse.class.getResourceAsStream("/" + name)) {
            // If the resource is missing, the stream is null and load yields an empty keystore
            // rather than failing.
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    public static String path(String name) {
        // This gives a filesystem path, so the resource must be a plain file, not an entry inside
        // a jar, for use as the trustStore property.
        return Jsse.class.getResource("/" + name).getPath();
    }

    /** The provider's X509 trust managers over the named keystore. */
    public static TrustManager[] trust(String name) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", "ZalmerixJSSE");
        tmf.init(keyStore(name));
        return tmf.getTrustManagers();
    }

    /** A provider's TLS context with the JDK's SunX509 key managers over the named keystore, if any. */
    public static SSLContext context(String keys, TrustManager[] tm) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS", "ZalmerixJSSE");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys == null ? null : keyStore(keys), PASSWORD);
        context.init(keys == null ? null : kmf.getKeyManagers(), tm, null);
        return context;
    }

    /** A client engine for localhost:443 and a server engine, with the records between them. */
    public static final class Pair {
        public final SSLEngine client;
        public final SSLEngine server;
        /**
         * Each buffer is 64 KiB and stays in write mode between steps; toServer carries client
         * records and toClient carries server records.
         */
        public final ByteBuffer toServer = ByteBuffer.allocate(1 << 16);
        public final ByteBuffer toClient = ByteBuffer.allocate(1 << 16);
        /**
         * Counts how often each side saw FINISHED; a correct handshake leaves both at 1.
         */
        public int clientFinished;
        public int serverFinished;

        public Pair(SSLContext clientContext, SSLContext serverContext) {
            client = clientContext.createSSLEngine("localhost", 443);
            client.setUseClientMode(true);
            server = serverContext.createSSLEngine();
            server.setUseClientMode(false);
        }

        /** Drives both engines as JsseSSLEngine's class comment shows until both are done. */
        public void handshake() throws SSLException {
            client.beginHandshake();
            server.beginHandshake();
            HandshakeStatus c = client.getHandshakeStatus();
            HandshakeStatus s = server.getHandshakeStatus();
            // At most 50 rounds, so an engine that stalls, for example on NEED_TASK, ends in the
            // exception below instead of looping forever.
            for (int i = 0; i < 50 && !(done(c) && done(s)); i++) {
                c = step(client, c, toClient, toServer);
                s = step(server, s, toServer, toClient);
            }
            if (!(done(c) && done(s))) {
                throw new SSLException("Handshake did not finish: " + c + ", " + s);
            }
        }

        private static boolean done(HandshakeStatus status) {
            return status == HandshakeStatus.FINISHED || status == HandshakeStatus.NOT_HANDSHAKING;
        }

        /**
         * Wraps on NEED_WRAP, or flips, unwraps and compacts on NEED_UNWRAP, then counts a
         * FINISHED result against whichever engine it stepped; any other status is returned
         * untouched.
         */
        private HandshakeStatus step(SSLEngine engine, HandshakeStatus status, ByteBuffer in,
                ByteBuffer out) throws SSLException {
            SSLEngineResult result;
            if (status == HandshakeStatus.NEED_WRAP) {
                result = engine.wrap(ByteBuffer.allocate(0), out);
            } else if (status == HandshakeStatus.NEED_UNWRAP) {
                in.flip();
                result = engine.unwrap(in, ByteBuffer.allocate(1 << 15));
                in.compact();
            } else {
                return status;
            }
            if (result.getHandshakeStatus() == HandshakeStatus.FINISHED) {
                if (engine == client) {
                    clientFinished++;
                } else {
                    serverFinished++;
                }
            }
            return result.getHandshakeStatus();
        }

        /** Wraps the text on one engine and unwraps all that is waiting on the other. */
        public static String send(SSLEngine from, ByteBuffer net, SSLEngine to, String text)
                throws SSLException {
            from.wrap(ByteBuffer.wrap(text.getBytes(UTF_8)), net);
            ByteBuffer app = ByteBuffer.allocate(1 << 15);
            net.flip();
            // Unwrapping continues until the buffer is empty or a call consumes nothing, so
            // non-application records sitting ahead of the data, such as a session ticket, are
            // handled too.
            while (net.hasRemaining() && to.unwrap(net, app).bytesConsumed() > 0) {
            }
            net.compact();
            return new String(app.array(), 0, app.position(), UTF_8);
        }
    }
}
