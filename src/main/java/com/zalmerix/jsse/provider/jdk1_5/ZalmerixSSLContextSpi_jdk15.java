/*
 * Implements the JSSE SSLContextSpi by forwarding to a ZalmerixSSLContextSpiBase, built with the
 * protocol name that subclasses pass in. engineInit wraps the JSSE key and trust manager arrays
 * before handing them to the base. Engines, socket factories and session contexts all come from
 * the base's TLS system and session database, so everything this context produces shares state
 * held by that one base.
 */
package com.zalmerix.jsse.provider.jdk1_5;

import com.zalmerix.jsse.jdk1_5.JsseSSLEngine;
import com.zalmerix.jsse.jdk1_5.KeyManagers;
import com.zalmerix.jsse.jdk1_5.TrustManagers;
import com.zalmerix.jsse.provider.ZalmerixSSLContextSpiBase;
import com.zalmerix.net.ssl.impl.SSLSessionContextImpl;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class ZalmerixSSLContextSpi_jdk15 extends SSLContextSpi {

    /**
     * Package-private, so subclasses in this package, such as the TLS context, can configure its
     * TLS system right after the super constructor runs.
     */
    ZalmerixSSLContextSpiBase base; 
	public ZalmerixSSLContextSpi_jdk15(String protocol){
		base = new ZalmerixSSLContextSpiBase(protocol);
	}

	

	@Override
	protected void engineInit(KeyManager[] km, TrustManager[] tm,
			SecureRandom sr) throws KeyManagementException {
		base.engineInitOld(new KeyManagers(km), new TrustManagers(tm), sr);
	}

	@Override
	protected SSLSocketFactory engineGetSocketFactory() {
		return base.engineGetSocketFactory();
	}

	@Override
	protected SSLServerSocketFactory engineGetServerSocketFactory() {
		return base.engineGetServerSocketFactory();
	}

	@Override
	protected SSLEngine engineCreateSSLEngine() {
		return new JsseSSLEngine(base.getTLSSystem());
	}

	@Override
	protected SSLEngine engineCreateSSLEngine(String host, int port) {
		return new JsseSSLEngine(base.getTLSSystem(), host, port);
	}

	/**
	 * The server and client session contexts wrap the same session database, and each call returns
	 * a new wrapper.
	 */
	@Override
	protected SSLSessionContext engineGetServerSessionContext() {
		return new SSLSessionContextImpl(base.getSessionDB());
	}

	@Override
	protected SSLSessionContext engineGetClientSessionContext() {
		return new SSLSessionContextImpl(base.getSessionDB());
	}

}
