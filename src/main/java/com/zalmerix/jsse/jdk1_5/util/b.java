/*
 * Acts as a growable FIFO of bytes. write appends everything remaining in the source buffer, and
 * read moves bytes from the front into the caller's buffer, then shifts the rest down to index 0.
 * Closing only refuses writes; a() and read still see what is waiting.
 */
package com.zalmerix.jsse.jdk1_5.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.WritableByteChannel;

/**
 * 
 * The output buffer of JsseSSLEngine: a channel that keeps every byte written
 * to it until it is read out into a ByteBuffer.
 * 
 * NOTE: <b>close()</b> on this channel refuses further writes, but the bytes
 * still waiting stay readable.
 * 
 */

public final class b implements WritableByteChannel {
	/**
	 * Bytes waiting to be read, from index 0
	 */
	private byte[] waiting = new byte[0];

	/**
	 * How many bytes of waiting are in use
	 */
	private int count = 0;

	/**
	 * Is closed?
	 */
	private boolean closed = false;

	public final int write(ByteBuffer buf) throws IOException {
		if (closed) {
			throw (new ClosedChannelException());
		}

		int nwrite = buf.remaining();

		// Growth is to twice the old length or to exactly what is needed, whichever is larger. For
		// example, a first 5-byte write grows 0 to 5, and a further 3 bytes grow it to max(10, 8)
		// = 10.
		if (count + nwrite > waiting.length) {
			byte[] grown = new byte[Math.max(2 * waiting.length, count + nwrite)];
			System.arraycopy(waiting, 0, grown, 0, count);
			waiting = grown;
		}
		buf.get(waiting, count, nwrite);
		count += nwrite;

		return (nwrite);
	}

	/**
	 * @return how many bytes wait to be read
	 */
	public final int a() {
		return (count);
	}

	/**
	 * Moves as many waiting bytes as fit into the given buffer.
	 * 
	 * @return the count of bytes moved
	 */
	public final int read(ByteBuffer buf) {
		// This moves the smaller of the waiting count and the buffer's free room; an empty queue
		// or a full buffer moves 0.
		int nread = (count > buf.remaining()) ? buf.remaining() : count;

		buf.put(waiting, 0, nread);
		// The leftover bytes are shifted to index 0 to keep the front-of-array invariant, at a
		// cost proportional to what remains.
		System.arraycopy(waiting, nread, waiting, 0, count - nread);
		count -= nread;

		return (nread);
	}

	public final void close() throws IOException {
		closed = true;
	}

	public final boolean isOpen() {
		return (!closed);
	}
}
