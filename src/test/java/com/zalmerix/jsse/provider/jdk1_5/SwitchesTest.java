/*
 * Checks that the ZalmerixDebugMode and ZalmerixDebugFlag system properties switch the provider's
 * logging, and that ECCDraft sets the ECC draft version a new context reports. Each property is
 * set before the contexts that must see it are made. System.err goes to one buffer per stage, so
 * the output of each stage is checked apart: debug mode alone logs trust manager setup but no
 * records, and the debug flag adds record lines.
 */
package com.zalmerix.jsse.provider.jdk1_5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmerix.jsse.Jsse;
import com.zalmerix.tls.util.SSLLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SwitchesTest {

    @Test
    void systemPropertiesSwitchTheLogsAndTheEccDraft() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream debugMode = new ByteArrayOutputStream();
        ByteArrayOutputStream debugFlag = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(debugMode, true));
            System.setProperty("ZalmerixDebugMode", "yes");
            new Jsse.Pair(Jsse.context(null, Jsse.trust("trust.p12")), Jsse.context("server.p12", null)).handshake();
            Jsse.context(null, Jsse.trust("trust.p12"));

            System.setErr(new PrintStream(debugFlag, true));
            System.setProperty("ZalmerixDebugFlag", "YES");
            new Jsse.Pair(Jsse.context(null, Jsse.trust("trust.p12")), Jsse.context("server.p12", null)).handshake();

            System.setProperty("ECCDraft", "9");
            // base is reachable because this test is in the provider's own package.
            assertEquals(9, new TLSContextSpi_jdk15().base.getTLSSystem().getECCDraftVersion());
        } finally {
            System.setErr(err);
            System.clearProperty("ZalmerixDebugMode");
            System.clearProperty("ZalmerixDebugFlag");
            System.clearProperty("ECCDraft");
            SSLLog.reset();
        }
        assertTrue(debugMode.toString().contains("Set JSSE trust manager"));
        assertFalse(debugMode.toString().contains("record: type"));
        // Type 22 is the TLS handshake record type, so the flag logs handshake records in both
        // directions.
        assertTrue(debugFlag.toString().contains("read record: type 22"));
        assertTrue(debugFlag.toString().contains("wrote record: type 22"));
    }
}
