/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: the read or the write handler
 * of a TLSConnectionImpl, which carries application data through the connection's records.
 */
package com.zalmerix.tls.record;

import com.zalmerix.tls.interfaceimpl.TLSConnectionImpl;

import java.io.IOException;

public final class f {

    private final TLSConnectionImpl connection;

    /** Whether this is the write handler. */
    private final boolean write;

    public f(TLSConnectionImpl connection, boolean write) {
        this.connection = connection;
        this.write = write;
    }

    /** @see TLSConnectionImpl#readRecord(byte[], int, int) */
    public int read(byte[] b, int off, int len) throws IOException {
        return connection.readRecord(b, off, len);
    }

    /** @see TLSConnectionImpl#writeRecords(byte[]) */
    public int write(byte[] data) throws IOException {
        return connection.writeRecords(data);
    }

    /** @return whether this handler's side of the connection is open */
    public boolean isOpen() {
        return write ? connection.getOutputSSLIO().isOpen() : connection.getInputSSLIO().isOpen();
    }
}
