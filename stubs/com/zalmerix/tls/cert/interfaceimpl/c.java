/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: the trust manager over a
 * TLSKeyStore. The JDK's PKIX validation checks each chain against the store's trusted
 * certificates as they are at the time of the check.
 */
package com.zalmerix.tls.cert.interfaceimpl;

import com.zalmerix.tls.TLSKeyStore;
import com.zalmerix.tls.cert.GenericTrustManager;
import com.zalmerix.tls.util.SSLLog;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class c implements GenericTrustManager {

    private final TLSKeyStore keyStore;

    public c(TLSKeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public int verifyChain(X509Certificate[] chain, String authType, boolean client) {
        Map<String, Certificate> trusted = keyStore.getCertificateEntries();
        if (trusted.isEmpty()) {
            return 16;
        }
        try {
            KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
            anchors.load(null, null);
            for (Map.Entry<String, Certificate> entry : trusted.entrySet()) {
                anchors.setCertificateEntry(entry.getKey(), entry.getValue());
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            factory.init(anchors);
            X509TrustManager pkix = (X509TrustManager) factory.getTrustManagers()[0];
            if (client) {
                pkix.checkClientTrusted(chain, authType);
            } else {
                pkix.checkServerTrusted(chain, authType);
            }
            return 0;
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            SSLLog.log(3, this, e);
            return 16;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return keyStore.getCertificateEntries().values().toArray(new X509Certificate[0]);
    }

    public c getExtendedTrustManager$2bc2bf50() {
        return this;
    }
}
