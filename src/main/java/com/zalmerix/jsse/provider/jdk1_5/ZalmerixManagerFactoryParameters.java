/*
 * Holds certificates, private keys and passwords for the provider's manager factories. Every
 * mutating call goes to one CertLoader that the constructor creates. Trusted certificates and
 * local identities are added or removed through it, and the trust manager factory later reads its
 * key store through getZalmerixKeyStore. The two lookup methods choose an entry by key algorithm
 * and a zero-based position.
 */
package com.zalmerix.jsse.provider.jdk1_5;

import com.zalmerix.security.cert.internal.x509.X509V3CertImpl;
import com.zalmerix.tls.TLSKeyStore;
import com.zalmerix.tls.cert.CertLoader;
import com.zalmerix.tls.util.SSLLog;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.ManagerFactoryParameters;

public class ZalmerixManagerFactoryParameters implements
		ManagerFactoryParameters {
	private CertLoader certLoader = null;

	public ZalmerixManagerFactoryParameters() {
		certLoader = new CertLoader();
	}

	public final void loadTrustedCertificates(InputStream in)
			throws KeyManagementException {
		certLoader.loadTrustedCertificates(in);
	}

	public TLSKeyStore getZalmerixKeyStore() {
		return certLoader.getKeyStore();
	}

	public Map getPasswordMap() {
		return certLoader.getPasswordMap();
	}

	public void addAuthChain(X509Certificate[] chain, byte encodedKey[]) {
		certLoader.addAuthChain(chain, encodedKey);
	}

	public void addAuthChain(X509Certificate[] chain, PrivateKey key,
			char[] pwd) {
		certLoader.addAuthChain(chain, key, pwd);
	}

	public void removeAuthChain(X509Certificate tcert) {
		certLoader.removeAuthChain(tcert);
	}

	public final void loadLocalIdentity(InputStream in, char[] password)
			throws KeyManagementException {
		certLoader.loadLocalIdentity(in, password);
	}

	public void addTrustedCertificate(X509Certificate cert)
			throws CertificateException {
		certLoader.addTrustedCertificate(cert);
	}

	public void removeTrustedCertificate(X509Certificate cert) {
		certLoader.removeTrustedCertificate(cert);
	}

	public X509Certificate[] getAuthChain(String keyType, int index) {
		// Looks up client aliases for the key type first, then server aliases;
		// the second argument selects which alias to use
		String aliases[] = certLoader.getKeyManager().getClientAliases(keyType,
				null);
		if (aliases == null) {
			aliases = certLoader.getKeyManager()
					.getServerAliases(keyType, null);
		}
		// A null result is logged at level 3 only when neither the client nor the server alias
		// lookup found anything for keyType.
		if (aliases == null) {
			SSLLog.log(3, this, "TLSSystem returning NULL for "
					+ keyType);
			return null;
		}
		// The index is zero-based, so an index equal to or beyond the alias count returns null;
		// with two aliases, only 0 and 1 yield a chain.
		if (index >= aliases.length) {
			SSLLog.log(3, this, "TLSSystem returning NULL for"
					+ keyType);
			return null;
		}
		X509Certificate[] certificateChain = certLoader.getKeyManager()
				.getCertificateChain(aliases[index]);
		SSLLog.log(3, this, "Returning chain of "
				+ certificateChain.length + " certs for " + keyType);

		return certificateChain;

	}

	/**
	 * Counts only the accepted issuers whose public-key algorithm equals type, and decrements
	 * index on each match. With type "RSA" and index 1, it returns the second RSA certificate and
	 * skips certificates of other algorithms in between. It returns null when the conversion gives
	 * null or fewer than index + 1 certificates match.
	 */
	public X509Certificate getTrustedCert(String type, int index) {
		X509Certificate[] certs = X509V3CertImpl
				.convertCertificates(certLoader.getTrustManager()
						.getAcceptedIssuers());

		if (certs == null)
			return null;
		for (int idx = 0; idx < certs.length; idx++)
			if (certs[idx].getPublicKey().getAlgorithm().equals(type) && index-- == 0)
				return certs[idx];
		return null;
	}
}
