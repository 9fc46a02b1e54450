/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: an in-memory store of trusted
 * certificate entries and of key entries (chain, private key, password).
 */
package com.zalmerix.tls.interfaceimpl;

import com.zalmerix.tls.TLSKeyStore;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TLSKeyStoreImpl implements TLSKeyStore {

    private final Map<String, Certificate> certificates = new LinkedHashMap<>();

    private final Map<String, KeyStore.PrivateKeyEntry> keyEntries = new LinkedHashMap<>();

    private final Map<String, char[]> passwords = new LinkedHashMap<>();

    public TLSKeyStoreImpl() {
    }

    /** An independent copy of the given store. */
    public TLSKeyStoreImpl(TLSKeyStoreImpl store) {
        certificates.putAll(store.certificates);
        keyEntries.putAll(store.keyEntries);
        passwords.putAll(store.passwords);
    }

    public void setCertificateEntry(String alias, Certificate cert) {
        certificates.put(alias, cert);
    }

    public Map<String, Certificate> getCertificateEntries() {
        return certificates;
    }

    /** @return the key entries by alias; the store's own map */
    public Map<String, KeyStore.PrivateKeyEntry> getKeyEntries() {
        return keyEntries;
    }

    /** @return the key entries' passwords by alias; the store's own map */
    public Map<String, char[]> getPasswords() {
        return passwords;
    }
}
