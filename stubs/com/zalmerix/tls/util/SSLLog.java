/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: its log, written to
 * System.err and silent until a verbose level is set.
 */
package com.zalmerix.tls.util;

public final class SSLLog {

    /** Messages of this level and below are written; 0 writes none of the toolkit's. */
    private static int verboseLevel = 0;

    private SSLLog() {
    }

    public static void setLogVerboseLevel(int level) {
        verboseLevel = level;
    }

    /** Makes the log silent again. */
    public static void reset() {
        verboseLevel = 0;
    }

    public static void log(int level, Object source, String message) {
        if (level <= verboseLevel) {
            System.err.println("[" + source.getClass().getName() + "] " + message);
        }
    }

    public static void log(int level, Object source, Throwable t) {
        log(level, source, String.valueOf(t));
    }
}
