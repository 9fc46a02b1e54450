/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: the checked exception that a
 * connection's close throws when the handshake would block.
 */
package com.zalmerix.tls.event;

public class HandshakeWouldBlockException extends Exception {

    private static final long serialVersionUID = 1L;
}
