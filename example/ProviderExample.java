/*
 * Registers the ZalmerixJSSE provider, loads a PKCS12 keystore that serves both as the key source
 * (JDK SunX509 key managers) and as the trust source (the provider's X509 trust managers), and
 * builds one provider TLS context that plays both client and server. The context is then exercised
 * twice. First, two in-memory engines are handshaked by alternating wrap and unwrap steps over two
 * record buffers, and the message is sent each way. Second, a server thread and the main thread
 * exchange the message over loopback sockets, and the session's protocol, suite and peer are
 * printed.
 */
import com.zalmerix.jsse.provider.ZalmerixJSSEProvider;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Uses the ZalmerixJSSE provider as an application does: a client and a server SSLEngine in
 * memory, then an SSLSocket and an SSLServerSocket on 127.0.0.1, each sending the message both ways.
 *
 * Usage: java -cp target/classes example/ProviderExample.java KEYSTORE.p12 PASSWORD MESSAGE
 */
public class ProviderExample {

    public static void main(String[] args) throws Exception {
        // The provider has to be registered before the getInstance calls that name "ZalmerixJSSE",
        // or those calls cannot find it.
        Security.addProvider(new ZalmerixJSSEProvider());
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        // Key managers come from the JDK's own SunX509 factory rather than the provider, and the
        // store password doubles as the key password.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", "ZalmerixJSSE");
        // The same keystore is the trust source, so the client accepts the server certificate that
        // this very context presents.
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS", "ZalmerixJSSE");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        engines(context, args[2]);
        sockets(context, args[2]);
    }

    static void engines(SSLContext context, String message) throws Exception {
        // The client engine is told the peer host and port, and its session later reports them;
        // the server engine needs neither.
        SSLEngine client = context.createSSLEngine("localhost", 443);
        client.setUseClientMode(true);
        SSLEngine server = context.createSSLEngine();
        server.setUseClientMode(false);
        // Each buffer stays in write mode between calls: toServer holds records the client wrapped
        // and the server has not yet unwrapped, and toClient the reverse.
        ByteBuffer toServer = ByteBuffer.allocate(1 << 16);
        ByteBuffer toClient = ByteBuffer.allocate(1 << 16);

        // The handshake loop of JsseSSLEngine's class comment, for both engines in turn.
        client.beginHandshake();
        server.beginHandshake();
        HandshakeStatus c = client.getHandshakeStatus();
        HandshakeStatus s = server.getHandshakeStatus();
        // Each pass gives the client one step and then the server one step; the loop ends only
        // when both report FINISHED or NOT_HANDSHAKING.
        while (!done(c) || !done(s)) {
            c = step(client, c, toClient, toServer);
            s = step(server, s, toServer, toClient);
        }
        print("engine", client.getSession());
        System.out.println("engine server received: " + send(client, toServer, server, message));
        System.out.println("engine client received: " + send(server, toClient, client, message));
    }

    /**
     * FINISHED comes only from the call that completes the handshake, and NOT_HANDSHAKING from
     * later queries, so either means this side is done.
     */
    static boolean done(HandshakeStatus status) {
        return status == HandshakeStatus.FINISHED || status == HandshakeStatus.NOT_HANDSHAKING;
    }

    /**
     * For NEED_WRAP, an empty application buffer makes the engine write handshake records into
     * out. For NEED_UNWRAP, in is flipped to read mode, unwrapped into a scratch buffer whose
     * contents are discarded, then compacted back to write mode, so a partial record stays for the
     * next step. Any other status is returned unchanged.
     */
    static HandshakeStatus step(SSLEngine engine, HandshakeStatus status, ByteBuffer in, ByteBuffer out)
            throws Exception {
        if (status == HandshakeStatus.NEED_WRAP) {
            return engine.wrap(ByteBuffer.allocate(0), out).getHandshakeStatus();
        } else if (status == HandshakeStatus.NEED_UNWRAP) {
            in.flip();
            SSLEngineResult result = engine.unwrap(in, ByteBuffer.allocate(1 << 15));
            in.compact();
            return result.getHandshakeStatus();
        }
        return status;
    }

    static String send(SSLEngine from, ByteBuffer net, SSLEngine to, String message) throws Exception {
        from.wrap(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)), net);
        ByteBuffer app = ByteBuffer.allocate(1 << 15);
        net.flip();
        // The empty body is intended: unwrapping repeats while bytes remain and the last call
        // consumed some, so it stops at a partial record, which compact keeps.
        while (net.hasRemaining() && to.unwrap(net, app).bytesConsumed() > 0) {
        }
        net.compact();
        // After the unwraps, app's position equals the number of plaintext bytes decoded.
        return new String(app.array(), 0, app.position(), StandardCharsets.UTF_8);
    }

    static void sockets(SSLContext context, String message) throws Exception {
        try (SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread server = new Thread(() -> {
                // accept blocks in the server thread, so the main thread must already be
                // connecting for this to return.
                try (SSLSocket socket = (SSLSocket) listener.accept()) {
                    System.out.println("socket server received: " + reader(socket).readLine());
                    writer(socket).println(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            server.start();
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory()
                    .createSocket("127.0.0.1", listener.getLocalPort())) {
                // The client writes first and the server reads first, so neither side waits on the
                // other forever.
                writer(socket).println(message);
                String received = reader(socket).readLine();
                // Joining before printing makes the server thread's line appear before the
                // client's.
                server.join();
                print("socket", socket.getSession());
                System.out.println("socket client received: " + received);
            }
        }
    }

    static BufferedReader reader(SSLSocket socket) throws Exception {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    static PrintWriter writer(SSLSocket socket) throws Exception {
        // Auto-flush is on, so every println pushes its line through TLS straight away instead of
        // leaving it buffered.
        return new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    static void print(String side, SSLSession session) throws Exception {
        System.out.println(side + " protocol: " + session.getProtocol() + ", cipher suite: "
                + session.getCipherSuite() + ", peer: " + session.getPeerPrincipal());
    }
}
