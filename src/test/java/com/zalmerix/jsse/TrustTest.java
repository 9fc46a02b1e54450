/*
 * Checks the X509 trust managers of the ZalmerixJSSE provider built three ways: from a PKCS#12
 * trust store, from the javax.net.ssl.trustStore properties when the factory gets a null key
 * store, and from ZalmerixManagerFactoryParameters whose trusted certificates are loaded, added
 * and removed. The chain helper turns a named PKCS#12 file from Jsse into the one-certificate
 * chain that the trust checks take, and trust builds a manager from parameters. The last test
 * checks how those parameters number identities and trusted certificates by key type.
 */
package com.zalmerix.jsse;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerix.jsse.provider.jdk1_5.ZalmerixManagerFactoryParameters;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

class TrustTest {

    private static X509Certificate[] chain(String name) throws Exception {
        KeyStore ks = Jsse.keyStore(name);
        // The alias is the file name without ".p12", so "server.p12" is read under "server", and
        // the file must hold an entry with a chain there. Copying to length 1 keeps only the leaf
        // and turns the Certificate[] into an X509Certificate[].
        return Arrays.copyOf(ks.getCertificateChain(name.replace(".p12", "")), 1, X509Certificate[].class);
    }

    private static X509TrustManager trust(ManagerFactoryParameters params) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", "ZalmerixJSSE");
        tmf.init(params);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    @Test
    void keyStoreTrustAcceptsItsCertificatesOnly() throws Exception {
        X509TrustManager tm = (X509TrustManager) Jsse.trust("trust.p12")[0];
        tm.checkServerTrusted(chain("server.p12"), "ECDHE_ECDSA");
        tm.checkClientTrusted(chain("client.p12"), "EC");
        assertEquals(2, tm.getAcceptedIssuers().length);
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain("untrusted.p12"), "ECDHE_ECDSA"));
        assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain("untrusted.p12"), "EC"));
        // These three inputs fail with IllegalArgumentException, not CertificateException, as
        // X509TrustManager specifies for an empty chain and for a null or empty auth type.
        assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(new X509Certificate[0], "EC"));
        assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(chain("server.p12"), ""));
        assertThrows(IllegalArgumentException.class, () -> tm.checkClientTrusted(chain("client.p12"), null));
    }

    @Test
    void nullKeyStoreTakesTheSystemTrustStore() throws Exception {
        // A key entry's certificate is trusted too.
        System.setProperty("javax.net.ssl.trustStore", Jsse.path("server.p12"));
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509", "ZalmerixJSSE");
            // The cast picks the init(KeyStore) overload, and with null the provider falls back to
            // the trustStore properties set above.
            tmf.init((KeyStore) null);
            X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
            tm.checkServerTrusted(chain("server.p12"), "ECDHE_ECDSA");
            assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain("client.p12"), "ECDHE_ECDSA"));
        } finally {
            // Cleared in finally so that later tests in the same JVM do not pick up server.p12 as
            // their trust store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void parametersTrustWhatIsLoadedOrAddedAndNotRemoved() throws Exception {
        X509Certificate server = chain("server.p12")[0];
        X509Certificate client = chain("client.p12")[0];
        ZalmerixManagerFactoryParameters params = new ZalmerixManagerFactoryParameters();
        // The MIME encoder breaks the Base64 into lines of 76 characters, so multi-line PEM text
        // is what gets loaded.
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(server.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        params.loadTrustedCertificates(new ByteArrayInputStream(pem.getBytes(US_ASCII)));
        params.addTrustedCertificate(client);
        trust(params).checkServerTrusted(new X509Certificate[] { server }, "ECDHE_ECDSA");

        params.removeTrustedCertificate(server);
        // Built after the removal, this manager must still trust the added client but no longer
        // the server, although the server came in through the PEM stream.
        X509TrustManager tm = trust(params);
        tm.checkClientTrusted(new X509Certificate[] { client }, "EC");
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] { server }, "ECDHE_ECDSA"));
        assertThrows(KeyManagementException.class,
                () -> params.loadTrustedCertificates(new ByteArrayInputStream("junk".getBytes(US_ASCII))));
        // Parameters of any class other than ZalmerixManagerFactoryParameters are refused by the
        // factory's init.
        assertThrows(InvalidAlgorithmParameterException.class, () -> trust(new ManagerFactoryParameters() { }));
    }

    @Test
    void parametersHoldIdentities() throws Exception {
        ZalmerixManagerFactoryParameters params = new ZalmerixManagerFactoryParameters();
        try (InputStream in = Jsse.class.getResourceAsStream("/server.p12")) {
            params.loadLocalIdentity(in, Jsse.PASSWORD);
        }
        X509Certificate[] client = chain("client.p12");
        char[] secret = "secret".toCharArray();
        params.addAuthChain(client, (PrivateKey) Jsse.keyStore("client.p12").getKey("client", Jsse.PASSWORD), secret);
        X509Certificate[] untrusted = chain("untrusted.p12");
        params.addAuthChain(untrusted, Jsse.keyStore("untrusted.p12").getKey("untrusted", Jsse.PASSWORD).getEncoded());

        // Auth chains of one key type are numbered 0, 1, 2 in the order they were added. Past the
        // end, and for a key type that none of them has (RSA here), the result is null.
        assertArrayEquals(chain("server.p12"), params.getAuthChain("EC", 0));
        assertArrayEquals(client, params.getAuthChain("EC", 1));
        assertArrayEquals(untrusted, params.getAuthChain("EC", 2));
        assertNull(params.getAuthChain("EC", 3));
        assertNull(params.getAuthChain("RSA", 0));
        // containsValue compares arrays by identity, so this proves that the map holds this very
        // char array.
        assertTrue(params.getPasswordMap().containsValue(secret));

        params.removeAuthChain(client[0]);
        // Removing the client chain by its leaf moves the untrusted chain down from index 2 to 1.
        assertArrayEquals(untrusted, params.getAuthChain("EC", 1));
        // The server identity and the untrusted chain are left, so the chain added without a
        // password still has a map entry.
        assertEquals(2, params.getPasswordMap().size());

        params.addTrustedCertificate(client[0]);
        params.addTrustedCertificate(untrusted[0]);
        // The server identity loaded above is a key entry, not a trusted certificate, so the first
        // trusted EC certificate is client[0].
        assertEquals(client[0], params.getTrustedCert("EC", 0));
        assertEquals(untrusted[0], params.getTrustedCert("EC", 1));
        assertNull(params.getTrustedCert("EC", 2));
        assertNull(params.getTrustedCert("RSA", 0));
        assertTrue(params.getZalmerixKeyStore().getCertificateEntries().containsValue(client[0]));
        assertThrows(KeyManagementException.class,
                () -> params.loadLocalIdentity(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), Jsse.PASSWORD));
    }
}
