/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: the channel that a connection
 * reads its records from.
 */
package com.zalmerix.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public final class InputSSLIOChannel implements ReadableByteChannel {

    private final ReadableByteChannel channel;

    private boolean open = true;

    public InputSSLIOChannel(ReadableByteChannel channel) {
        this.channel = channel;
    }

    public int read(ByteBuffer dst) throws IOException {
        return channel.read(dst);
    }

    public boolean isOpen() {
        return open;
    }

    /** Closes the connection's read side; the channel below is left as it is. */
    public void close() {
        open = false;
    }
}
