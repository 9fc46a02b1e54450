/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: its X.509 certificate class,
 * of which only the conversion is called. The JDK's X.509 CertificateFactory reads the
 * certificates.
 */
package com.zalmerix.security.cert.internal.x509;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class X509V3CertImpl {

    private X509V3CertImpl() {
    }

    /**
     * @return the same certificates read again from their encoding, or null for null
     */
    public static X509Certificate[] convertCertificates(X509Certificate[] certs) {
        if (certs == null) {
            return null;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate[] converted = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++) {
                converted[i] = (X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(certs[i].getEncoded()));
            }
            return converted;
        } catch (CertificateException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
