package com.zalmerix.jsse.jdk1_5;

import com.zalmerix.jsse.jdk1_5.util.ByteBufferChannel;
import com.zalmerix.jsse.jdk1_5.util.b;
import com.zalmerix.net.ssl.impl.i;
import com.zalmerix.nio.InputSSLIOChannel;
import com.zalmerix.nio.OutputSSLIOChannel;
import com.zalmerix.tls.event.HandshakeWouldBlockException;
import com.zalmerix.tls.interfaceimpl.TLSConnectionImpl;
import com.zalmerix.tls.interfaceimpl.k;
import com.zalmerix.tls.util.SSLLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.InvalidParameterException;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * SSLEngine implementation
 *
 * Internally this implementation wraps a TLSConnectionImpl object
 * to provide TLS for usage in blocking or non blocking environments.
 *
 * A sequence of SSLEngine usage would be:
 *
 * 1) instansiacte the SSLEngine
 * 2) setup up all the various connection properties
 * 3) start the handshake (beginHandShake())
 * 4) Enter a loop checking the current handshake status and reacting
 *    accordingly - wrap, unwrap or throw an exception
 * 5) Whenever an SSLEngine operation returns, check the
 *    handshake status to see whether to continue processing
 *
 * i.e.
 *  HandshakeStatus status = engine.getHandshakeStatus();
 *  // process the handshaking message
 *  while (status != HandshakeStatus.FINISHED &&
 *         status != HandshakeStatus.NOT_HANDSHAKING) {
 *      if (status == HandshakeStatus.NEED_UNWRAP) {
 *          if (engine.isInboundDone()) {
 *               throw new Exception("handshake aborted");
 *           }
 *           // the client needs more data to complete
 *           // the handshake before it can send
 *           // further data. If we are here and status is
 *           // NEED_UNWRAP, it implies unwrap() call
 *           // returned with SSLEngineResult.Status.BUFFER_UNDERFLOW
 *          SSLEngineResult r = engine.unwrap(incomingNetData,
 *                                            incomingAppData);
 *          status = r.getHandshakeStatus();
 *          if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
 *               // then allocate a bigger buffer for incomingAppData
 *          }
 *
 *          // Check the result for BUFFER_UNDERFLOW status. In this case, add more
 *          // data which somehow sent by the peer and then retry.
 *          if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERLOW) {
 *              //add more data, and retry unwrap
 *          }
 *      } else if (status == HandshakeStatus.NEED_WRAP) {
 *          SSLEngineResult r = engine.wrap(outgoingAppData,outgoingNetData);
 *          status = sslEngineResult.getHandshakeStatus();
 *          // Check the result for BUFFER_UNDERFLOW status. In this case, add more
 *          // data in outgoingAppData and then retry wrap operation, else transmit
 *          // the contents of outgoingNetData to the peer
 *          if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERLOW) {
 *              //Add more data in outgoingAppData, and retry wrap operation.
 *          }
 *       } else if (status == HandshakeStatus.NEED_TASK) {
 *          if (status == HandshakeStatus.NEED_TASK)
 *              {
 *              Runnable task = engine.getDelegatedTask();
 *                  while (task != null)
 *                  {
 *                      schedule a thread to execute the task; and
 *                      block to wait for the task to complete;
 *                      task = engine.getDelegatedTask();
 *                  }
 *
 *              status = engine.getHandshakeStatus();
 *          }
 *       }
 *
 *      }
 *      // Proceed to (re)check whether engine needs wrap or unwrap...and
 *      // deal with SSLEngineResult.Status.OK or SSLEngineResult.Status.BUFFER_UNDERFLOW
 *      // conditions according to the requested action.
 *      ...
 *
 *
 */
public final class JsseSSLEngine extends SSLEngine
{

    /**
     * The factory which creates the underlying TLS connection.
     *
     */
    k factory = null;

    /**
     * The TLSConnectionImpl which provides TLS functionality.
    *
     */
    TLSConnectionImpl connection = null;

    /**
     * whether to use client or server mode
     */
    boolean clientMode = false;
    /**
     * Set only by setUseClientMode; createConnection refuses to run until it is true, so the
     * default clientMode is never used unset.
     */
    boolean clientModeSet = false;

    /**
     * whether to need client auth
     */
    boolean needClientAuth = false;

    /**
     * whether to want client auth
     */
    boolean wantClientAuth = false;

    /**
     * Whether the FINISHED handshake status has already been returned
     * for the current handshake
     */
    boolean handshakeFinished = false;

    /**
     * A ByteBuffer to read packets into
     * The handshake process takes bytes from this and calls the IO
     * manager with it as necessary
     */
    ByteBufferChannel inputBuffer = null;

    /**
     * A ByteBuffer to write packets to
     * The handshake process writes handshake bytes to this and
     * those bytes are copied to the resulting encrypted bytes buffer
     */
    b outputBuffer = null;

    /**
     * The InputSSLIOChannel which we use to read in data
     */
    InputSSLIOChannel inputChannel;

    /**
     * The OutputSSLIOChannel which we use to write out data
     */
    OutputSSLIOChannel outputChannel;

    /**
     * Scratch buffer that decrypted data is read into before being
     * copied into the application buffers.
     */
    byte tempBuffer[] = new byte[16384];
    
    /**
     * A boolean to keep track of whether an exception has been thrown
     * since the SSLEngine is in an invalid state once one has been ...
     */
    boolean exceptionThrown = false;
    
    /**
     * Whether a closure has been initiated or received
     */
    boolean closed = false;

    /**
     * Cipher suites to enable once the connection is created
     */
    String enabledCiphers[];


    /**
     * Creates an instance of {@code JsseSSLEngine} with the given k.
     *
     * @param f k to be used
     */
    public JsseSSLEngine(k f) {
        super();
        // init() reads the factory, so the factory must be assigned first.
        factory = f;
        init();
    }
   
    /**
     * Creates an instance of {@code JsseSSLEngine} with the given k, peer host and peer port.
     *
     * @param f k to be used
     * @param peerHost peer host
     * @param peerPort peer port
     */
    public JsseSSLEngine(k f, String peerHost, int peerPort){
        // Peer host and port are kept by SSLEngine; createConnection builds the session id from
        // them.
        super(peerHost, peerPort);
        factory = f;
        init();
    }
       
    private void init(){
        // Cloned so this engine's pending list is separate from the array the factory returned.
        enabledCiphers = factory.p().clone();
        connection = null;
        needClientAuth = false;
        wantClientAuth = false;
        clientMode = false;
        // The connection reads and writes only through these channels; wrap and unwrap move bytes
        // between these buffers and the caller's ByteBuffers.
        inputBuffer = new ByteBufferChannel();
        outputBuffer = new b();
        inputChannel = new InputSSLIOChannel(inputBuffer);
        outputChannel = new OutputSSLIOChannel(outputBuffer);
    }

    /**
     * Begins handshake process using
     * TLSConnectionImpl.startHandshake as well as SSLSession and
     * connection creation.
     *
     * @throws SSLException
     * @throws IllegalStateException
     */
    public final void beginHandshake() throws SSLException
    {
        // Once any operation has failed, every later begin, wrap or unwrap fails too.
        checkException();
        //Check for existing connection and/or creates one
        if(connection == null) {
            createConnection();
        }
        //Starts handshake
        try {
            // Cleared so a later handshake reports FINISHED again.
            handshakeFinished = false;
            connection.startHandshake();
        } catch (IOException ex) {
            // An I/O failure during the handshake leaves the engine unusable.
            exceptionThrown = true;
            SSLLog.log(3, this, ex);
            // Only the message is carried into the SSLException, not the cause.
            throw new SSLException(ex.getMessage());
        }
    }

    /**
     * Creates the connection to be used when handshake is activated
     *
     * @throws SSLException
     */
    private void createConnection() throws SSLException
    {
        handshakeFinished = false;
        // With the no-argument constructor the host is null and the port -1, giving "null:-1".
        String sessionId = getPeerHost() + ":" + getPeerPort();
        // Checked after the id is built but before any connection exists, so a failed call leaves
        // connection null.
        if(!clientModeSet) {
            throw new SSLException("use client mode has not been called yet");
        }
        if(clientMode) {
            connection = (TLSConnectionImpl) factory.a(inputChannel,
                    outputChannel, sessionId);
        } else {
            connection = (TLSConnectionImpl) factory.b(inputChannel,
                    outputChannel, sessionId);
            // Client-auth flags are copied only here; changing them after the connection exists
            // does not reach it.
            connection.setNeedClientAuth(needClientAuth);
            connection.setWantClientAuth(wantClientAuth);
        }
        //Offload waiting for CloseNotify to upper layer
        connection.setWaitForCloseNotify(false);
        // The pending list is applied here; from now on setEnabledCipherSuites writes to the
        // connection directly.
        connection.setEnabledCipherSuites(enabledCiphers);

        // Both properties are read at every connection creation and match "YES" in any case.
        if(System.getProperty("ZalmerixDebugMode", "NO").equalsIgnoreCase("YES")) {
            //Debug Zalmerix TLS
            SSLLog.reset();
            SSLLog.setLogVerboseLevel(3);
        }
        if(System.getProperty("ZalmerixDebugFlag", "NO").equalsIgnoreCase("YES")) {
            connection.setDebugFlag();
        }
        //Session creation is always enabled
        connection.setEnableSessionCreation(true);
    }


    /**
     * Closes the inbound side of the connection.
     *
     * @throws IllegalStateException if no connection has been created
     */
    public final void closeInbound() {
        if(connection != null) {
            // Only the read side is closed; the closed flag is left unchanged.
            connection.closeReadHandler();
        } else {
            // Closing before any connection exists marks the engine closed and failed, so later
            // wrap and unwrap calls throw.
            closed = true;
            exceptionThrown = true;
            throw new IllegalStateException("Nothing open to close");
        }
    }

    /**
     * Closes the outbound side of the connection; I/O errors while
     * closing are ignored.
     *
     * @throws IllegalStateException if no connection has been created
     */
    public final void closeOutbound() {
        if(connection != null) {
            try {
                // Close is best effort: I/O errors and a handshake that would block are both
                // dropped.
                connection.closeWriteHandler();
            } catch (IOException ex) {
                // ignore this ...
            } catch (HandshakeWouldBlockException e) {
                // ignore this ...
            }
        } else {
            closed = true;
            exceptionThrown = true;
            throw new IllegalStateException("Nothing open to close");
        }
    }

    /**
     * This engine has no delegated tasks.
     *
     * @return null
     */
    public final Runnable getDelegatedTask() {
        // All work is done inline in wrap and unwrap, so NEED_TASK is never reported.
        return null;
    }

    /**
     * Returns the cached list if no connection has been created yet,
     * otherwise the list enabled on the connection
     *
     * @return enabled cipher suites
     */
    public final String[] getEnabledCipherSuites() {
        // Before a connection exists a copy of the pending list is returned, so callers cannot
        // change it.
        if(connection == null) {
            return enabledCiphers.clone();
        }
        return connection.getEnabledCipherSuites();
    }

    /**
     * Returns the protocols which could be used for this handshake.
     *
     * @return enabled protocols
     */
    public final String[] getEnabledProtocols() {
        // Protocols are read from and written to the factory, not kept per engine.
        return factory.F();
    }

    /**
     * This implementation will always create a session
     * @return true as always
     */
    public final boolean getEnableSessionCreation() {
        return true;
    }

    /**
     * Gets the current HandshakeStatus.
     * This will tell the caller what state the engine is currently in
     *
     * @return the current HandshakeStatus
     */
    public final SSLEngineResult.HandshakeStatus getHandshakeStatus() {
        if(connection != null) {
            // Pending outbound bytes take precedence: they must be wrapped before anything else
            // happens.
            if(outputBuffer.a() > 0) {
                return SSLEngineResult.HandshakeStatus.NEED_WRAP;
            }
            // With nothing to send, an unfinished handshake waits for peer data; FINISHED is
            // reported only by wrap and unwrap.
            if(connection.isHandshakeComplete()) {
                return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
            } else {
                return SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
            }
        }
        // Before the first wrap, unwrap or beginHandshake there is no connection and nothing to
        // do.
        return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
    }

    /**
     * Indicates whether client authentication is required.
     *
     * @return need client auth status
     */
    public final boolean getNeedClientAuth(){
        return needClientAuth;
    }

    /**
     * SSLSession as defined by the JSSE RI session object.
     * The information is retrieved from the session object
     *
     * @return SSLSession
     */
    public final SSLSession getSession() {
        if(connection == null) {
            // A new NullSession is returned on every call until a connection exists.
            return new NullSession();
        } else {
            // A new wrapper is built on every call, so two returned sessions are never the same
            // object.
            return new i((com.zalmerix.tls.interfaceimpl.d)(connection.getSession()));
        }
    }

    /**
     * Allows the application to get the list of cipher suites which
     * the connection supports.  These may not be currently enabled since
     * making changes to this list has no impact on the connection.
     * <p>
     * The list of cipher suites supported by this SSLEngine is
     * what is supported by the connection
     * @return supported cipher suites
     */
    public final String[] getSupportedCipherSuites() {
        return factory.o();
    }

    /**
     * Allows the application to get the list of protocols that
     * the connection supports.  These may not be currently enabled if
     * different values are currently enabled and making changes to this
     * list has no impact on the connection.
     * <p>
     * The list of cipher suites supported by this SSLEngine is
     * what is supported by the connection
     * @return supported protocols
     */
    public final String[] getSupportedProtocols() {
        return factory.G();
    }

    /**
     * Indicate if the engine is set to use Client Mode.
     *
     * @return client mode status
     */
    public final boolean getUseClientMode() {
        return clientMode;
    }

    /**
     * Returns self prescribed client auth setting.
     *
     * @return client auth status
     */
    public final boolean getWantClientAuth() {
        return wantClientAuth;
    }

    /**
     * Event the engine returns when the input side has been closed
     *
     * @return whether the inbound is done
     */

    public final boolean isInboundDone()
    {
        // Inbound is done when the input channel is closed, or when the engine is closed and not
        // waiting for close_notify. createConnection turns that waiting off.
        if(connection != null) {
            if (connection.getInputSSLIO().isOpen() &&
                    (connection.isWaitForCloseNotify() || !closed)) {
                return false;
            }
        } else {
            if (!closed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Event the engine returns when the output side has been closed
     *
     * @return whether the outbound is done
     */
    public final boolean isOutboundDone() {
        if(connection != null) {
            // Once a connection exists only the output channel matters; the closed flag is not
            // consulted.
            if (connection.getOutputSSLIO().isOpen()) {
                return false;
            }
        } else {
            if (!closed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the enabled cipher suites; each must be a supported suite.
     *
     * @param cipherSuites suites to be enabled
     */
    public final void setEnabledCipherSuites(String[] cipherSuites) {
        if(cipherSuites == null) {
            throw new IllegalArgumentException("null");
        }
        // copy is cloned before validation and is what gets stored, so later changes to the
        // caller's array have no effect.
        String[] copy = cipherSuites.clone();
        String[] supported = factory.o();
        // Each entry must be non-null and equal a supported name exactly, case included. An empty
        // array passes and enables nothing.
        for(int i = 0; i < cipherSuites.length; i++) {
            if(cipherSuites[i]  == null) {
                throw new IllegalArgumentException("null");
            }
            boolean invalidCipher = true;
            for(int j = 0; j < supported.length; j++) {
                if(cipherSuites[i].equals(supported[j])) {
                    invalidCipher = false;
                    break;
                }
            }
            if(invalidCipher) {
                throw new IllegalArgumentException("Invalid cipher: " + cipherSuites[i]);
            }
        }
        // Before a connection exists the list waits for createConnection; afterwards it goes
        // straight to the connection.
        if(connection == null) {
            enabledCiphers = copy;
        } else {
            connection.setEnabledCipherSuites(copy);
        }
    }

    /**
     * Rejects SSL2 and passes the protocols on to the factory
     *
     * @param protocols protocols to be enabled
     */

    public final void setEnabledProtocols(String [] protocols) {

        // Only the name "SSL2" is rejected here, in any case; a null array or null entry throws
        // NullPointerException.
        for(int i = 0; i < protocols.length; i++) {
            if(protocols[i].equalsIgnoreCase("SSL2")) {
                throw new InvalidParameterException("SSL2 is not supported.");
            }
        }
        factory.h(protocols);
    }

    /**
     * Disabling session creation is not currently supported
     *
     * @param flag session creation flag
     */
    public final void setEnableSessionCreation(boolean flag) {
        // Only true is accepted, and it changes nothing.
        if(flag == false) {
            throw new InvalidParameterException("Not implemented for setEnabledSessionCreation=" + flag);
        }
    }

    /**
     * Sets whether client authentication is required.
     *
     * @param needClientAuth needClientAuth status
     */
    public final void setNeedClientAuth(boolean needClientAuth) {
        // Takes effect only if set before the connection is created, and only in server mode.
        this.needClientAuth = needClientAuth;
    }

    /**
     * Sets whether this engine works in client mode. It must be called
     * before the connection is created, otherwise an SSLException is
     * thrown then.
     *
     * @param mode is the 'client' mode or not
     */

    public final void setUseClientMode(boolean mode) {
        // The connection's mode is fixed when it is created, so calls after that change only what
        // getUseClientMode reports.
        clientModeSet = true;
        clientMode = mode;
    }

    /**
     * This instructs the engine to ask the client to send
     * its certificate chain, but the session will still continue
     * even if the otherside elects not to send it
     *
     * @param wantClientAuth want client auth status
     */
    public final void setWantClientAuth(boolean wantClientAuth) {
        this.wantClientAuth = wantClientAuth;
    }

    /**
     * This method processes the input TLS data, and may use several
     * bufers stored in the appData Bytebuffer array.
     *
     * @param netData ByteBuffer
     * @param appData ByteBuffer[]
     * @param offset int
     * @param length int
     * @throws SSLException
     * @return SSLEngineResult of unwrap operation
     */
    public final synchronized SSLEngineResult unwrap(ByteBuffer netData,
            ByteBuffer[] appData, int offset,
            int length)
            throws SSLException
    {
        checkException();
        if(connection == null) {
            createConnection();
        }
        // The first unwrap creates the connection before this check; a closed engine returns
        // CLOSED without validating the arguments.
        if (closed) {
            return new SSLEngineResult(SSLEngineResult.Status.CLOSED,
                    SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING, 0, 0);
        }

        checkUnwrapArgs(netData, appData, offset, length);

        // Saved so the caller's limit can be restored and bytesConsumed computed as the change in
        // position.
        final int inPos = netData.position();
        final int inLimit = netData.limit();
        final int remaining = netData.remaining();
        boolean peerClosure = false;
        SSLEngineResult.HandshakeStatus handshakeStatus = null;
        int fragmentLength = 0;
        SSLEngineResult.Status status = SSLEngineResult.Status.OK;        
        try {
            int len = 0;
            int produced = 0;
            // An empty source is an underflow; nothing is consumed.
            if(remaining == 0) {
                status = SSLEngineResult.Status.BUFFER_UNDERFLOW;
            } else {
                // we will check if its worth copying this stuff into the buffer and reading it ...
                if(((fragmentLength = getFragmentLength(netData)) < 0) ||
                        (netData.remaining() < fragmentLength)) {
                    // The header is too short to size the record (-1), or the whole record has not
                    // yet arrived; nothing is consumed.
                    status = SSLEngineResult.Status.BUFFER_UNDERFLOW;
                } else {
                    try {
                        // The limit is cut to one record so the copy into inputBuffer takes no
                        // bytes of a following record; those stay in netData. E.g. a header with
                        // type 23 and length bytes 0x01 0x00 gives 5 + 256 = 261 bytes.
                        netData.limit(inPos + fragmentLength);
                        inputBuffer.setSource(netData);
                        // the output should either be the length of readable data, or the size of the output ...
                        len = getFragmentLength(netData);
                        //Check whether the user provided sufficient space
                        int headroom = 0;
                        // headroom is the total space left in appData[offset] through
                        // appData[offset + length - 1].
                        for(int i = 0; i < length; i++) {
                            headroom += appData[i + offset].remaining();
                        }
                        // This return is inside the try, so the finally below still restores the
                        // limit and resets inputBuffer; the result reports 0 consumed and 0
                        // produced.
                        if(len > headroom) {
                            return new SSLEngineResult(SSLEngineResult.Status.BUFFER_OVERFLOW,
                                    getHandshakeStatus(), 0, 0);
                        }
                        // At most 16384 decrypted bytes per call, the size of tempBuffer.
                        len = connection.getReadHandler().read(tempBuffer, 0, tempBuffer.length);
                        // If the end of the stream is reached, or the application has closed the
                        // stream, then we return the closed status ...
                        if(len > 0) {
                            int left = len;
                            // Fills each destination in order before moving on. E.g. 100 bytes
                            // into buffers with 60 and 80 free puts 60 in the first and 40 in the
                            // second.
                            for(int i = 0; i < length && left > 0; i++) {
                                ByteBuffer bb = appData[i + offset];
                                int bbRemaining = bb.remaining();
                                int runLen = bbRemaining >= left ? left : bbRemaining;
                                // len - left is the count already copied, i.e. the next unread
                                // offset in tempBuffer.
                                bb.put(tempBuffer, len - left, runLen);
                                left -= runLen;
                                produced += runLen;
                            }
                            if(left > 0) {
                                // We still have readable data, but not enough room in the output for it to
                                // all be copied, so set the status to be overflow ...
                                status = SSLEngineResult.Status.BUFFER_OVERFLOW;
                            }
                        } else if(len < 0) {
                            // A negative read count means the peer's stream has ended.
                            peerClosure = true;
                        }
                        if(connection.isClosed()) {
                            peerClosure = true;
                        }
                    } finally {
                        // Runs on every exit, including the overflow return and exceptions, so the
                        // caller's limit is always restored.
                        netData.limit(inLimit);
                        inputBuffer.clearSource();
                    }
                }
            }
            // FINISHED is reported at most once per handshake, and only when no handshake output
            // is still waiting to be wrapped.
            boolean handshakeComplete = connection.isHandshakeComplete();
            if (handshakeComplete && !handshakeFinished) {
                if(outputBuffer.a() <= 0) {
                    //There is nothing to send out
                    handshakeStatus = SSLEngineResult.HandshakeStatus.FINISHED;
                    handshakeFinished = true;
                } else {
                     //Do not return a finished status until all data has been sent
                    handshakeStatus = SSLEngineResult.HandshakeStatus.NEED_WRAP;
                }
            } else {
                if (!handshakeComplete) {
                    if(outputBuffer.a() > 0) {
                        handshakeStatus = SSLEngineResult.HandshakeStatus.NEED_WRAP;
                    } else {
                        handshakeStatus = SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
                    }
                } else {
                    handshakeStatus = SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
                }
            }
            // Measured after the finally restored the limit; this is bytesConsumed.
            len = netData.position() - inPos;
            // Only an OK result can turn into CLOSED; underflow and overflow are reported as they
            // are.
            if(status == SSLEngineResult.Status.OK) {
                //Closed if already closed, the peer closed, or close_notify
                //has been both sent and received
                if(closed || (peerClosure) ||
                        //Livelock check
                        (handshakeStatus != SSLEngineResult.HandshakeStatus.NEED_WRAP &&
                        handshakeStatus != SSLEngineResult.HandshakeStatus.NEED_UNWRAP &&
                        connection.isCloseNotifyReceived() &&
                        connection.isCloseNotifySent()
                    )) {
                    // Sticky: every later unwrap returns CLOSED at once.
                    status = SSLEngineResult.Status.CLOSED;
                    closed = true;
                }
            }
            //Return the result with record layer status and handshake status
            return new SSLEngineResult(status,
                    handshakeStatus, len, produced);
        } catch (IOException e) {
            // Any I/O failure, including an invalid record header, leaves the engine unusable.
            exceptionThrown = true;
            SSLLog.log(3, this, e);
            throw new SSLException(e);
        }
    }

    /**
     * Get TLS Fragment length to allow buffer to be read in one read.
     *
     * @param b ByteBuffer
     * @return length, or -1 if not enough bytes are available
     * @throws IOException
     */
    private static int getFragmentLength(ByteBuffer b)
            throws IOException {
        // we can start parsing the ByteBuffer here ...
        int length = -1;
        // At least two bytes are needed to tell the header formats apart; with fewer the result is
        // -1.
        if(b.remaining() >= 2) {
            int pos = b.position();
            // The first byte of a TLS record is its content type.
            int contentType = b.get(pos) & 0xFF;
            // application data, alert, change cipher spec or handshake record
            if ((contentType == 23) ||
                    (contentType == 21) ||
                    (contentType == 20) ||
                    (contentType == 22)) {
                // A TLS header is 5 bytes; with fewer the result stays -1 and unwrap reports
                // underflow.
                if(b.remaining() >= 5) {
                    // The length in bytes 3 and 4 is big-endian and excludes the header. E.g. 0x00
                    // 0x20 gives 5 + 32 = 37.
                    return 5 + (((b.get(pos + 3) & 0xFF) << 8) |
                        (b.get(pos + 4) & 0xFF));
                }
            } else {
                // Any other first byte is read as an SSLv2-style header. E.g. 0x80 0x2E gives 2 +
                // 46 = 48, and 0x01 0x00 gives 3 + 256 = 259.
                int slen = b.get(pos + 1) & 0xFF;
                // now parse the length
                if ((contentType & 0x80) != 0) {
                    // first bit is set, so its only a two byte header...
                    length = 2 + (((contentType & 0x7F) << 8) | slen);
                } else if ((contentType & 0x40) == 0) {
                    // first two bits are clear, so its a three byte header
                    length = 3 + ((contentType << 8) | slen);
                } else {
                    // Second bit set without the first is not a valid header. unwrap turns this
                    // into an SSLException and marks the engine failed.
                    throw new IOException("Invalid fragment length");
                }
            }
        }
        // Reached with -1 only when fewer than two bytes are available.
        return length;
    }
    
    /**
     * Validate Unwrap arguments
     *
     * @param src
     * @param dsts
     * @param offset
     * @param length
     * @throws IllegalArgumentException
     * @throws IndexOutOfBoundsException
     * @throws ReadOnlyBufferException
     */
    private static void checkUnwrapArgs(ByteBuffer src, ByteBuffer[] dsts,
                        int offset, int length)
            throws IllegalArgumentException, IndexOutOfBoundsException, 
            ReadOnlyBufferException {
        if(src == null || dsts == null) {
            throw new IllegalArgumentException("Null input");
        }
        // Only the upper bound of the range is checked here.
        if(offset + length > dsts.length) {
            throw new IndexOutOfBoundsException("offset + length > dsts.length");
        }
        for(int i = 0; i < length; i++) {
            // Each destination in the range must be non-null and writable.
            ByteBuffer d = dsts[offset++];
            if(d == null) {
                throw new IllegalArgumentException("Null input");
            }
            if(d.isReadOnly()) {
                throw new ReadOnlyBufferException();
            }
        }
    }

    /**
     * Validate Wrap arguments
     *
     * @param appData
     * @param offset
     * @param length
     * @param netData
     * @throws IllegalArgumentException
     * @throws IndexOutOfBoundsException
     * @throws ReadOnlyBufferException
     */

    private static void checkWrapArgs(ByteBuffer[] appData, int offset, int length, ByteBuffer netData) {
        if(appData == null || netData == null) {
            throw new IllegalArgumentException("Null input");
        }
        if(offset + length > appData.length) {
            throw new IndexOutOfBoundsException("offset + length > srcs.length");
        }
        for(int i = 0; i < length; i++) {
            if(appData[offset++] == null) {
                throw new IllegalArgumentException("Null input");
            }
        }
        // Source buffers may be read-only; only the destination must be writable.
        if(netData.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }
    }

    /**
     * Writes the application data to the connection and copies pending
     * outbound records into netData.
     * SSLEngine will perform one wrap request over an entire byte buffer array
     * - so we must adhere to that convention here ...
     *
     * @param appData ByteBuffer[]
     * @param offset int
     * @param length int
     * @param netData ByteBuffer
     * @throws SSLException
     * @return SSLEngineResult
     */
	public final synchronized SSLEngineResult wrap(ByteBuffer[] appData, 
                                    int offset,
                                    int length, 
                                    ByteBuffer netData) 
                                      throws SSLException 
    {
        checkException();
        if(connection == null){
            createConnection();
        }
        // After closure wrap keeps draining pending output; CLOSED is returned only once the
        // buffer is empty.
        if (closed && outputBuffer.a() < 1) {
            // if we're closed, and have dealt with all outbound app data,
            // the return closed ...
            return new SSLEngineResult(SSLEngineResult.Status.CLOSED,
                    SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING,
                    0, 0);
        }
        // Arguments are checked only after the closed check, so a closed engine with nothing
        // pending returns CLOSED even for invalid arguments.
        checkWrapArgs(appData, offset, length, netData);
        try {
            SSLEngineResult.Status status = SSLEngineResult.Status.OK;
            // copy the bytes across ...
            int copied = 0;
            // New application data is taken only when no earlier output is waiting and the write
            // side is open. Otherwise this call only drains the buffer and reports 0 consumed.
            if(outputBuffer.a() == 0 && connection.getWriteHandler().isOpen()) {
                // copy each of the byte buffers ...
                for(int i = 0; i < length; i++) {
                    ByteBuffer apps = appData[offset++];
                    int ppos = apps.position();
                    // Each source buffer is drained completely and written in one call.
                    byte[] data = new byte[apps.remaining()];
                    apps.get(data);
                    // we should probably loop until all data is written or none
                    // is at this point - but thats another TODO ...
                    int wrote = connection.getWriteHandler().write(data);
                    // SSLException is an IOException, so this is caught below, marks the engine
                    // failed and is rethrown wrapped.
                    if(wrote == -1) {
                        // this indicates the write failed
                        throw new SSLException("Unable to write bytes");
                    } else if(wrote > 0) {
                        // Any positive count is taken as the whole buffer consumed.
                        copied += data.length;
                    } else {
                        // Nothing was written, so the position is restored and the bytes are
                        // offered again on the next call.
                        apps.position(ppos);
                    }
                }
                if(length == 0) {
                    //Only if nothing has been written
                    connection.getWriteHandler().write(new byte[0]);
                }
            }
            // now copy the stuff that is in the handshake buffer
            int resultLength = 0;
            if(outputBuffer.a() > 0) {
                // Bytes moved into netData become bytesProduced.
                resultLength = outputBuffer.read(netData);
            } else {
                resultLength = 0;
            }
            SSLEngineResult.HandshakeStatus handshakeStatus;
            // Same derivation as in unwrap: FINISHED at most once, and only with no output
            // pending.
            boolean handshakeComplete = connection.isHandshakeComplete();
            if (handshakeComplete && !handshakeFinished) {
                if(outputBuffer.a() <= 0) {
                    //There is nothing to send out
                    handshakeStatus = SSLEngineResult.HandshakeStatus.FINISHED;
                    handshakeFinished = true;
                } else {
                     //Do not return a finished status until all data has been sent
                    handshakeStatus = SSLEngineResult.HandshakeStatus.NEED_WRAP;
                }
            } else {
                if (!handshakeComplete) {
                    if(outputBuffer.a() > 0) {
                        handshakeStatus = SSLEngineResult.HandshakeStatus.NEED_WRAP;
                    } else {
                        //Handshake messages have been sent
                        handshakeStatus = SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
                    }
                } else {
                    handshakeStatus = SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
                }
            }
            //Livelock check
            if(handshakeStatus != SSLEngineResult.HandshakeStatus.NEED_WRAP &&
                handshakeStatus != SSLEngineResult.HandshakeStatus.NEED_UNWRAP &&
                ((connection.isCloseNotifyReceived() || !connection.isWaitForCloseNotify()) &&
                connection.isCloseNotifySent())) {
                // Unlike unwrap, sending close_notify is enough when waitForCloseNotify is off, as
                // createConnection sets it; the peer's close_notify is not awaited.
                status = SSLEngineResult.Status.CLOSED;
                closed = true;
            }
            return new SSLEngineResult(status, handshakeStatus,
                    copied, resultLength);
        } catch (IOException e) {
            exceptionThrown = true;
            SSLLog.log(3, this, e);
            throw new SSLException(e);
        }
    }

    /**
     * Every failure is permanent: the engine cannot be reused after one.
     */
    private void checkException() throws SSLException {
        if(exceptionThrown) {
            throw new SSLException("An exception has previously been thrown by this ssl engine - it should no longer be used");
        }
    }
}
