/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: loads trusted certificates and
 * local identities into a TLSKeyStoreImpl. The JDK's CertificateFactory, KeyStore and KeyFactory
 * read them.
 */
package com.zalmerix.tls.cert;

import com.zalmerix.tls.TLSKeyStore;
import com.zalmerix.tls.cert.interfaceimpl.c;
import com.zalmerix.tls.interfaceimpl.TLSKeyStoreImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.X509KeyManager;

public final class CertLoader {

    private final TLSKeyStoreImpl keyStore = new TLSKeyStoreImpl();

    /** Numbers the aliases of the entries this loader makes. */
    private int aliasCount = 0;

    /** Reads one or more PEM or DER certificates into trusted entries. */
    public void loadTrustedCertificates(InputStream in) throws KeyManagementException {
        try {
            Collection<? extends Certificate> certs =
                    CertificateFactory.getInstance("X.509").generateCertificates(in);
            if (certs.isEmpty()) {
                throw new KeyManagementException("No certificate in the stream");
            }
            for (Certificate cert : certs) {
                addTrustedCertificate((X509Certificate) cert);
            }
        } catch (GeneralSecurityException e) {
            throw new KeyManagementException(e);
        }
    }

    /** Reads the key entries of a PKCS#12 identity; the password opens the file and the keys. */
    public void loadLocalIdentity(InputStream in, char[] password) throws KeyManagementException {
        try {
            KeyStore identity = KeyStore.getInstance("PKCS12");
            identity.load(in, password);
            for (String alias : Collections.list(identity.aliases())) {
                if (identity.isKeyEntry(alias)) {
                    Certificate[] chain = identity.getCertificateChain(alias);
                    addAuthChain(Arrays.copyOf(chain, chain.length, X509Certificate[].class),
                            (PrivateKey) identity.getKey(alias, password), password);
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new KeyManagementException(e);
        }
    }

    public void addAuthChain(X509Certificate[] chain, PrivateKey key, char[] password) {
        String alias = "key" + aliasCount++;
        keyStore.getKeyEntries().put(alias, new KeyStore.PrivateKeyEntry(key, chain));
        keyStore.getPasswords().put(alias, password);
    }

    /** Adds a chain with its PKCS#8-encoded private key, which has no password. */
    public void addAuthChain(X509Certificate[] chain, byte[] encodedKey) {
        try {
            KeyFactory factory = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm());
            addAuthChain(chain, factory.generatePrivate(new PKCS8EncodedKeySpec(encodedKey)), null);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Removes the key entries whose chain starts with the given certificate. */
    public void removeAuthChain(X509Certificate cert) {
        Map<String, KeyStore.PrivateKeyEntry> entries = keyStore.getKeyEntries();
        for (String alias : new ArrayList<>(entries.keySet())) {
            if (entries.get(alias).getCertificate().equals(cert)) {
                entries.remove(alias);
                keyStore.getPasswords().remove(alias);
            }
        }
    }

    public void addTrustedCertificate(X509Certificate cert) {
        keyStore.setCertificateEntry("cert" + aliasCount++, cert);
    }

    public void removeTrustedCertificate(X509Certificate cert) {
        keyStore.getCertificateEntries().values().removeIf(cert::equals);
    }

    public TLSKeyStore getKeyStore() {
        return keyStore;
    }

    /** @return the key entries' passwords by alias */
    public Map<String, char[]> getPasswordMap() {
        return keyStore.getPasswords();
    }

    /** @return a key manager over the key entries */
    public X509KeyManager getKeyManager() {
        return new X509KeyManager() {
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                List<String> aliases = new ArrayList<>();
                for (Map.Entry<String, KeyStore.PrivateKeyEntry> e : keyStore.getKeyEntries().entrySet()) {
                    if (e.getValue().getPrivateKey().getAlgorithm().equals(keyType)) {
                        aliases.add(e.getKey());
                    }
                }
                return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
            }

            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
                for (String keyType : keyTypes) {
                    String[] aliases = getClientAliases(keyType, issuers);
                    if (aliases != null) {
                        return aliases[0];
                    }
                }
                return null;
            }

            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return getClientAliases(keyType, issuers);
            }

            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return chooseClientAlias(new String[] { keyType }, issuers, socket);
            }

            public X509Certificate[] getCertificateChain(String alias) {
                KeyStore.PrivateKeyEntry entry = keyStore.getKeyEntries().get(alias);
                return entry == null ? null : (X509Certificate[]) entry.getCertificateChain();
            }

            public PrivateKey getPrivateKey(String alias) {
                KeyStore.PrivateKeyEntry entry = keyStore.getKeyEntries().get(alias);
                return entry == null ? null : entry.getPrivateKey();
            }
        };
    }

    /** @return a trust manager over the store's trusted certificates */
    public GenericTrustManager getTrustManager() {
        return new c(keyStore);
    }
}
