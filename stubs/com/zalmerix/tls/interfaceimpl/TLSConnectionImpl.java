/*
 * Stand-in for the Zalmerix TLS toolkit, which no registry serves: one TLS connection. An
 * SSLEngine of the JDK's SunJSSE provider does the protocol work; the connection reads records
 * only from its InputSSLIOChannel and writes records only to its OutputSSLIOChannel, and never
 * blocks on them.
 */
package com.zalmerix.tls.interfaceimpl;

import com.zalmerix.nio.InputSSLIOChannel;
import com.zalmerix.nio.OutputSSLIOChannel;
import com.zalmerix.tls.event.HandshakeWouldBlockException;
import com.zalmerix.tls.record.f;
import com.zalmerix.tls.util.SSLLog;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

public final class TLSConnectionImpl {

    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final SSLEngine engine;

    private final InputSSLIOChannel input;

    private final OutputSSLIOChannel output;

    private final f readHandler = new f(this, false);

    private final f writeHandler = new f(this, true);

    /** One record read from the input channel. */
    private final ByteBuffer inNet;

    /** The records of one wrap, on their way to the output channel. */
    private final ByteBuffer outNet;

    /** The plaintext of one record. */
    private final ByteBuffer inApp;

    private boolean started = false;

    private boolean handshakeComplete = false;

    private boolean needClientAuth = false;

    private boolean waitForCloseNotify = true;

    private boolean closeNotifySent = false;

    private boolean closeNotifyReceived = false;

    private boolean debug = false;

    TLSConnectionImpl(SSLEngine engine, InputSSLIOChannel input, OutputSSLIOChannel output) {
        this.engine = engine;
        this.input = input;
        this.output = output;
        inNet = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        outNet = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        inApp = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
    }

    /** Starts the handshake and writes the records that are ready. */
    public void startHandshake() throws IOException {
        started = true;
        engine.beginHandshake();
        flush();
    }

    /**
     * Processes the record that the input channel holds: a handshake record advances the
     * handshake, and what is then ready to send goes to the output channel; an application record
     * is decrypted into b.
     *
     * @return the count of plaintext bytes, 0 when the record carried none, -1 once the peer's
     *         close_notify is in
     */
    public int readRecord(byte[] b, int off, int len) throws IOException {
        inNet.clear();
        while (input.read(inNet) > 0) {
        }
        inNet.flip();
        log("read", inNet);
        inApp.clear();
        while (inNet.hasRemaining()) {
            SSLEngineResult result = engine.unwrap(inNet, inApp);
            handshaken(result);
            flush();
            if (result.getStatus() != SSLEngineResult.Status.OK) {
                break;
            }
        }
        if (engine.isInboundDone()) {
            // The peer's close_notify is answered with one, in TLS 1.3 as in 1.2.
            closeNotifyReceived = true;
            input.close();
            sendCloseNotify();
            return -1;
        }
        inApp.flip();
        int count = Math.min(len, inApp.remaining());
        inApp.get(b, off, count);
        return count;
    }

    /**
     * Before the handshake is complete this starts or advances it and takes nothing; after it,
     * all the bytes go out encrypted.
     *
     * @return the count of bytes taken
     */
    public int writeRecords(byte[] data) throws IOException {
        if (!handshakeComplete) {
            if (!started) {
                startHandshake();
            } else {
                flush();
            }
            return 0;
        }
        ByteBuffer src = ByteBuffer.wrap(data);
        while (src.hasRemaining() && wrap(src).getStatus() == SSLEngineResult.Status.OK) {
        }
        return data.length - src.remaining();
    }

    /** Runs the engine's delegated tasks and writes every record it has ready. */
    private void flush() throws IOException {
        while (true) {
            SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
            if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
            } else if (status != SSLEngineResult.HandshakeStatus.NEED_WRAP
                    || wrap(EMPTY).bytesProduced() == 0) {
                return;
            }
        }
    }

    private SSLEngineResult wrap(ByteBuffer src) throws IOException {
        outNet.clear();
        SSLEngineResult result = engine.wrap(src, outNet);
        handshaken(result);
        outNet.flip();
        log("wrote", outNet);
        while (outNet.hasRemaining()) {
            output.write(outNet);
        }
        return result;
    }

    private void handshaken(SSLEngineResult result) {
        // Stays true: the JDK reports FINISHED again when a TLS 1.3 client reads a ticket.
        if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
            handshakeComplete = true;
        }
    }

    /** With the debug flag, logs the type and length of each record in the buffer. */
    private void log(String direction, ByteBuffer records) {
        for (int p = records.position(); debug && p + 5 <= records.limit();
                p += 5 + (records.getShort(p + 3) & 0xFFFF)) {
            SSLLog.log(3, this, direction + " record: type " + records.get(p) + ", "
                    + (records.getShort(p + 3) & 0xFFFF) + " bytes");
        }
    }

    private void sendCloseNotify() throws IOException {
        engine.closeOutbound();
        flush();
        closeNotifySent = true;
        output.close();
    }

    public f getReadHandler() {
        return readHandler;
    }

    public f getWriteHandler() {
        return writeHandler;
    }

    public boolean isHandshakeComplete() {
        return handshakeComplete;
    }

    /** Sends close_notify and closes the write side. */
    public void closeWriteHandler() throws IOException, HandshakeWouldBlockException {
        sendCloseNotify();
    }

    /** Closes the read side. */
    public void closeReadHandler() {
        try {
            engine.closeInbound();
        } catch (SSLException e) {
            // No close_notify came first; the read side is closed all the same.
            SSLLog.log(3, this, e);
        }
        input.close();
    }

    public boolean isCloseNotifySent() {
        return closeNotifySent;
    }

    public boolean isCloseNotifyReceived() {
        return closeNotifyReceived;
    }

    public boolean isClosed() {
        return !input.isOpen() && !output.isOpen();
    }

    public InputSSLIOChannel getInputSSLIO() {
        return input;
    }

    public OutputSSLIOChannel getOutputSSLIO() {
        return output;
    }

    public void setNeedClientAuth(boolean need) {
        needClientAuth = need;
        engine.setNeedClientAuth(need);
    }

    public void setWantClientAuth(boolean want) {
        // On the JDK's engine setWantClientAuth(false) clears need, so need survives it here.
        if (!needClientAuth) {
            engine.setWantClientAuth(want);
        }
    }

    public void setEnabledCipherSuites(String[] suites) {
        engine.setEnabledCipherSuites(suites);
    }

    public String[] getEnabledCipherSuites() {
        return engine.getEnabledCipherSuites();
    }

    public void setEnableSessionCreation(boolean flag) {
        engine.setEnableSessionCreation(flag);
    }

    public void setWaitForCloseNotify(boolean wait) {
        waitForCloseNotify = wait;
    }

    public boolean isWaitForCloseNotify() {
        return waitForCloseNotify;
    }

    /** From now on the connection logs each record it reads and writes. */
    public void setDebugFlag() {
        debug = true;
    }

    /** @return the connection's negotiated session */
    public d getSession() {
        return new d(engine.getSession());
    }
}
