/*
 * Runs the provider's sockets over loopback, sharing the client context between engine and socket
 * connections. talk starts an accepting server task, sends "ping", expects "echo ping" back, and
 * returns the client session. The tests cover an untrusted server and the client session context,
 * which lists sessions from both kinds of connection and shares its settings with the server
 * context.
 */
package com.zalmerix.jsse;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

class SocketTest {

    /** The client sends "ping" to the server on 127.0.0.1, which answers "echo ping". */
    private static SSLSession talk(SSLContext server, SSLContext client) throws Exception {
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The accept timeout makes the server task give up instead of blocking forever when no
            // client connects.
            listener.setSoTimeout(10000);
            CompletableFuture<String> served = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket socket = (SSLSocket) listener.accept()) {
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8)).readLine();
                    new PrintWriter(socket.getOutputStream(), true, UTF_8).println("echo " + line);
                    return line;
                } catch (IOException e) {
                    return e.toString();
                }
            });
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory()
                    .createSocket("127.0.0.1", listener.getLocalPort())) {
                socket.setSoTimeout(10000);
                new PrintWriter(socket.getOutputStream(), true, UTF_8).println("ping");
                assertEquals("echo ping",
                        new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8)).readLine());
                assertEquals("ping", served.get(10, TimeUnit.SECONDS));
                return socket.getSession();
            }
        }
    }

    @Test
    void socketsExchangeTextAndRefuseAnUntrustedServer() throws Exception {
        SSLContext client = Jsse.context(null, Jsse.trust("trust.p12"));
        assertEquals("CN=server", talk(Jsse.context("server.p12", null), client).getPeerPrincipal().getName());
        // A failed handshake surfaces as an IOException on the client, since SSLException extends
        // IOException.
        assertThrows(IOException.class, () -> talk(Jsse.context("untrusted.p12", null), client));
    }

    @Test
    void sessionContextsHoldTheClientsSessions() throws Exception {
        SSLContext client = Jsse.context(null, Jsse.trust("trust.p12"));
        Jsse.Pair pair = new Jsse.Pair(client, Jsse.context("server.p12", null));
        pair.handshake();
        // The client reads the server's session ticket with the first data.
        Jsse.Pair.send(pair.server, pair.toClient, pair.client, "hello");
        SSLSession socketSession = talk(Jsse.context("server.p12", null), client);

        // Sessions made by the engine pair and by the socket are both looked up in the client
        // context's session context.
        SSLSessionContext sessions = client.getClientSessionContext();
        List<byte[]> ids = Collections.list(sessions.getIds());
        for (SSLSession session : new SSLSession[] { pair.client.getSession(), socketSession }) {
            assertTrue(ids.stream().anyMatch(id -> Arrays.equals(id, session.getId())));
            assertArrayEquals(session.getId(), sessions.getSession(session.getId()).getId());
        }
        // The values set on the client session context show up on the server session context,
        // because both use the same session DB.
        sessions.setSessionTimeout(600);
        sessions.setSessionCacheSize(7);
        assertEquals(600, client.getServerSessionContext().getSessionTimeout());
        assertEquals(7, client.getServerSessionContext().getSessionCacheSize());
    }
}
