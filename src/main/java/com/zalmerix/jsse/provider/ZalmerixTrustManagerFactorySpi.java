/*
 * Finds and loads the trust store used when no trust managers or keystore are given, guided by the
 * javax.net.ssl.trustStore* system properties and the JDK's own files.
 */
package com.zalmerix.jsse.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Trust manager factory support shared by every JDK version.
 *
 */
public final class ZalmerixTrustManagerFactorySpi {

    /**
     * The KeyStore that TrustManagerFactory.init((KeyStore) null) falls back to: the file named
     * by javax.net.ssl.trustStore (type javax.net.ssl.trustStoreType, else the default type;
     * password javax.net.ssl.trustStorePassword), else the JDK's lib/security/jssecacerts, else
     * its cacerts.
     *
     * @return the system trust store, or null when there is none
     * @throws KeyStoreException if the store cannot be read
     */
    public static KeyStore getSystemTrustStore() throws KeyStoreException {
        File file;
        String name = System.getProperty("javax.net.ssl.trustStore");
        // An explicit trustStore property disables the jssecacerts and cacerts fallback, so a
        // missing named file yields null.
        if(name != null) {
            file = new File(name);
        } else {
            File security = new File(new File(System.getProperty("java.home"), "lib"), "security");
            file = new File(security, "jssecacerts");
            // jssecacerts wins whenever it exists as a regular file; cacerts is used only when it
            // does not.
            if(!file.isFile()) {
                file = new File(security, "cacerts");
            }
        }
        // A missing store gives null rather than an exception, so callers must handle having no
        // trust at all.
        if(!file.isFile()) {
            return null;
        }
        KeyStore ks = KeyStore.getInstance(
                System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
        // Without the password property, the store is loaded with a null password, which skips the
        // integrity check.
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password == null ? null : password.toCharArray());
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
        return ks;
    }
}
