/*
 * Creates an "SSL3-TLS1.0" context; if the ECCDraft system property equals "9" in any case, it
 * selects ECC draft version 9.
 */
package com.zalmerix.jsse.provider.jdk1_5;

public class TLSContextSpi_jdk15 extends ZalmerixSSLContextSpi_jdk15{

	public TLSContextSpi_jdk15(){
		super("SSL3-TLS1.0");
        if(System.getProperty("ECCDraft") != null && 
		        System.getProperty("ECCDraft").equalsIgnoreCase("9"))
		        base.getTLSSystem().setECCDraftVersion(9);
	}

}
