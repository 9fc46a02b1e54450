/*
 * Declares the "ZalmerixJSSE" provider and maps exactly two services to implementation class
 * names: SSLContext "TLS" and TrustManagerFactory "X509".
 */
package com.zalmerix.jsse.provider;

import java.security.Provider;

/**
 * The ZalmerixJSSE provider. An application registers it with
 * {@code Security.addProvider(new ZalmerixJSSEProvider())} and asks for
 * {@code SSLContext.getInstance("TLS", "ZalmerixJSSE")} or
 * {@code TrustManagerFactory.getInstance("X509", "ZalmerixJSSE")}.
 *
 */
public final class ZalmerixJSSEProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public ZalmerixJSSEProvider() {
        super("ZalmerixJSSE", "1.0", "Zalmerix JSSE provider (SSLContext TLS, TrustManagerFactory X509)");
        // The JCA instantiates these classes by name only when getInstance requests the service,
        // so a wrong class name shows up only at that point.
        put("SSLContext.TLS", "com.zalmerix.jsse.provider.jdk1_5.TLSContextSpi_jdk15");
        put("TrustManagerFactory.X509",
                "com.zalmerix.jsse.provider.jdk1_5.ZalmerixTrustManagerFactorySpi_jdk15");
    }
}
