/*
 * Adapts a ByteBuffer to the ReadableByteChannel interface so that channel-based readers can
 * consume bytes held in memory. A source is attached with setSource and detached with clearSource.
 * Each read copies bytes from it through a reusable byte array and advances both buffers'
 * positions. close only sets a flag, and every read after that throws.
 */
package com.zalmerix.jsse.jdk1_5.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * 
 * A Simple ByteBuffer Channel. Reads copy the remaining content of the source
 * ByteBuffer into the given buffer, at most as many bytes as the given buffer
 * has room for.
 * 
 * NOTE: <b>close()</b> on this channel will not close() or clear the source
 * ByteBuffer.
 * 
 */

public final class ByteBufferChannel implements ReadableByteChannel {
	/**
	 * Bounce buffer used internal to move data
	 */
	private byte[] bounce = null;

	/**
	 * Source byte buffer content from which to read
	 */
	private ByteBuffer source = null;

	/**
	 * Is closed?
	 */
	private boolean closed = false;

	public final void setSource(ByteBuffer buf) {
		source = buf;
	}

	public final void clearSource() {
		source = null;
	}

	/**
	 * Returns 0 rather than -1 when no source is set or either buffer has nothing left, so a
	 * caller never sees end-of-stream from this channel.
	 */
	public final int read(ByteBuffer buf) throws IOException {
		if (closed) {
			throw (new IOException("Channel is closed"));
		}

		if (source == null) {
			return (0);
		}

		int sourceSize = source.remaining();
		int destSize = buf.remaining();

		if ((sourceSize == 0) || (destSize == 0)) {
			return (0);
		}

		// Read up to size bytes
		int nread = (sourceSize > destSize) ? destSize : sourceSize;

		// The bounce array only grows: a 10-byte read followed by a 4-byte read reuses the 10-byte
		// array.
		if ((bounce == null) || (bounce.length < nread)) {
			bounce = new byte[nread];
		}

		// Read a bunch of bytes from the buffer
		source.get(bounce, 0, nread);
		// Write them into the second buffer
		buf.put(bounce, 0, nread);

		return (nread);
	}

	public final void close() throws IOException {
		closed = true;
	}

	public final boolean isOpen() {
		return (!closed);
	}
}
