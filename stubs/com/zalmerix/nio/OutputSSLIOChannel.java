/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: the channel that a connection
 * writes its records to.
 */
package com.zalmerix.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public final class OutputSSLIOChannel implements WritableByteChannel {

    private final WritableByteChannel channel;

    private boolean open = true;

    public OutputSSLIOChannel(WritableByteChannel channel) {
        this.channel = channel;
    }

    public int write(ByteBuffer src) throws IOException {
        return channel.write(src);
    }

    public boolean isOpen() {
        return open;
    }

    /** Closes the connection's write side; the channel below keeps what was written. */
    public void close() {
        open = false;
    }
}
