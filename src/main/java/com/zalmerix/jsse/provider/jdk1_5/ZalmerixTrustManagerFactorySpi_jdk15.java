/*
 * Builds the trusted-certificate store behind the provider's X509 trust manager. It fills a
 * TLSKeyStoreImpl in one of two ways: from a KeyStore, falling back to the system trust store when
 * none is given, or from the key store of provider manager-factory parameters.
 * engineGetTrustManagers then wraps whichever store the most recent init produced.
 */
package com.zalmerix.jsse.provider.jdk1_5;

import com.zalmerix.jsse.jdk1_5.KeyStoreX509TrustManager;
import com.zalmerix.jsse.provider.ZalmerixTrustManagerFactorySpi;
import com.zalmerix.tls.interfaceimpl.TLSKeyStoreImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Enumeration;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

public class ZalmerixTrustManagerFactorySpi_jdk15 extends TrustManagerFactorySpi {

    private TLSKeyStoreImpl tlsKeyStore = null;
    
	@Override
	protected void engineInit(KeyStore ks) throws KeyStoreException {
		tlsKeyStore = new TLSKeyStoreImpl();
		
		if (ks == null)
			ks = ZalmerixTrustManagerFactorySpi.getSystemTrustStore();

		// When there is no system trust store either, the freshly created empty store remains, and
		// the trust manager is built over it.
		if (ks == null) {
			return;
		}
		
        Enumeration<String> e = ks.aliases();
        
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
			
            // Certificate entries are copied, and so are key entries that carry a certificate; a
            // private-key entry contributes only its certificate.
            if (ks.isCertificateEntry(alias) || 
                ((ks.isKeyEntry(alias) && (ks.getCertificate(alias) != null)))) {
				tlsKeyStore.setCertificateEntry(alias, ks.getCertificate(alias));
			}
        }
	}

	@Override
	protected TrustManager[] engineGetTrustManagers() {
		// If neither engineInit overload has run, tlsKeyStore is still null when it is passed to
		// the trust manager.
		return new X509TrustManager[] { new KeyStoreX509TrustManager(tlsKeyStore) };
	}
	
	@Override
    protected void engineInit(ManagerFactoryParameters mfp) throws InvalidAlgorithmParameterException {
        if (mfp instanceof ZalmerixManagerFactoryParameters) {
            ZalmerixManagerFactoryParameters params = (ZalmerixManagerFactoryParameters)mfp;            
            tlsKeyStore = new TLSKeyStoreImpl((TLSKeyStoreImpl)params.getZalmerixKeyStore());
        }
        else {
            throw new InvalidAlgorithmParameterException("Can not initialize the KeyManagerFactory.");
        }
    }

}
