/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: the key store type that the
 * toolkit's callers pass around.
 */
package com.zalmerix.tls;

import java.security.cert.Certificate;
import java.util.Map;

public interface TLSKeyStore {

    /** @return the trusted certificate entries by alias; the store's own map */
    Map<String, Certificate> getCertificateEntries();
}
