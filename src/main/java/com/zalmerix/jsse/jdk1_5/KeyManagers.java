/*
 * Chooses the first X509KeyManager from the array given to SSLContext.init as the one key manager
 * for the TLS system. Entries of any other type are skipped, and when no entry qualifies the
 * result is null.
 */
package com.zalmerix.jsse.jdk1_5;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * The JSSE key managers handed to SSLContext.init, as the TLS system takes them.
 *
 */
public final class KeyManagers {

    /**
     * The first X509KeyManager of the array, or null when there is none
     */
    private X509KeyManager keyManager = null;

    /**
     * @param managers JSSE key manager array to search; may be null
     */
    public KeyManagers(KeyManager[] managers) {
        if(managers != null) {
            for(int i = 0; i < managers.length; i++) {
                // instanceof is false for null entries, so those are skipped; break keeps the
                // earliest match.
                if(managers[i] instanceof X509KeyManager) {
                    keyManager = (X509KeyManager)managers[i];
                    break;
                }
            }
        }
    }

    /**
     * @return the key manager for the TLS system, or null when there is none
     */
    public final X509KeyManager getKeyManager() {
        return keyManager;
    }
}
