/*
 * Abstract client connection that connects, authenticates, sends and reads on separate threads,
 * and tears itself down. The connect thread opens a socket through a wrapper and stores its
 * streams. It then starts a StreamReader and polls isLoggedIn until the auth timeout, retrying
 * with new parameters after each failure. sendMessage may encrypt a message and queues it on a
 * sender that is created on first use, while write pushes raw bytes to the output stream under
 * m_lock. An external disconnect is one-shot and defers teardown through a
 * ConnectionDestroyTraker; an internal one tears down on the calling thread, so the loop can
 * retry. Subclasses supply the dispatcher, sender, wrapper, connection logic, login state and
 * error texts.
 */
package com.connection.connect;

import com.connection.dumper.FinalazableThread;
import com.connection.jauthentication.FixSecureMessage;
import com.connection.jauthentication.NSSecureMessage;
import com.connection.jauthentication.crypt.ICipherContext;
import com.connection.util.BaseLog;
import com.connection.util.ILog;
import com.connection.util.StatDataNano;
import com.connection.util.SynchronizedBitmask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import utils.S;

public abstract class Connection {
    /**
     * Pause between attempts when the device has no coverage. For example, connectionAttemptForUI
     * 3 gives 1000 ms and 4 gives 5000 ms; see waitIfNeeded.
     */
    public static final long WAIT_ON_COVERAGE_INITIAL_MS = TimeUnit.SECONDS.toMillis(1);
    public static final long WAIT_ON_COVERAGE_MS = TimeUnit.SECONDS.toMillis(5);

    /**
     * No-op callback handed to every StreamReader the connect thread creates.
     */
    public static final IStreamReaderCallback NULL_CALLBACK = new IStreamReaderCallback() {
        public void dataReceived() {
        }
    };
  
    /**
     * When thrown while connecting, the connect loop sets finishConnection, so the attempt ends
     * with an external, destroying disconnect instead of an internal one that allows a retry.
     */
    public static class FinishConnectionException extends IOException {
        public final Exception m_cause;

        public FinishConnectionException(Exception cause) {
            m_cause = cause;
        }

        /**
         * Both getMessage and toString dereference m_cause, so the wrapped exception must be
         * non-null.
         */
        public String getMessage() {
            return "FinishConnectionException: " + m_cause.getMessage();
        }

        public String toString() {
            return "FinishConnectionException: " + m_cause.toString();
        }
    }

    /**
     * Guards m_connected, m_sender, the streams, the wrapper, m_streamReader and listener changes.
     * Resources are detached under it and closed after it is released.
     */
    public final Object m_lock = new Object();

    public String m_serverName;
    /**
     * Passed to instantiateDispatcher and then incremented by every createDispatcher call. The
     * constructor therefore builds attempt 0, and a later restart in startDispatcher builds
     * attempt 1.
     */
    public long m_attemptId;
    public ConnectionParams m_connectionParams;

    public final ILog m_logger;

    /**
     * Volatile because the connect thread reads it without the lock between its blocking steps to
     * notice a destroy that happened meanwhile.
     */
    public volatile boolean m_destroyed;

    public boolean m_connected;
    public IConnectionWrapper m_connectionWrapper;

    public InputStream m_inputStream;
    public OutputStream m_outputStream;
    public ISender m_sender;

    public IConnectionListener m_connectionListener;

    public final Data m_data;
    public ConnectThread m_connectThread;
    public final AuthTimeoutMonitor m_authTimeoutMonitor;
    public StreamReader m_streamReader;

    /**
     * Until startDispatcher sets this, dispatcher() returns null and stopDispatcher does not touch
     * the dispatcher.
     */
    public volatile boolean m_dispatcherStarted;
    public BaseDispatcher m_dispatcher;
  
    /**
     * connectionObj is an earlier connection whose dispatcher hands its pending commands to the
     * new one. createAuthTimeoutMonitor and instantiateDispatcher are overrides called from this
     * constructor, so they run before the subclass's own field initializers.
     */
    public Connection(ConnectionParams connectionParams, Connection connectionObj, ILog logger) {
        m_connectionParams = connectionParams;
        m_logger = logger;
        m_connectThread = new ConnectThread();
        m_authTimeoutMonitor = createAuthTimeoutMonitor();
        m_data = new Data();
        m_dispatcher = createDispatcher(connectionObj);
    }

    /**
     * Builds the dispatcher with the current connect and attempt ids. It then moves the commands
     * still held by the given connection's dispatcher into the new one. When called with this from
     * startDispatcher, m_dispatcher still refers to the old dispatcher at that point.
     */
    public final BaseDispatcher createDispatcher(Connection connection) {
        BaseDispatcher dispatcher = instantiateDispatcher(m_connectId, m_attemptId, m_data, m_connectionParams);

        if (connection != null) {
            BaseDispatcher prevDispatcher = connection.m_dispatcher;
            if (prevDispatcher != null) {
                dispatcher.transferCommands(prevDispatcher);
            }
        }

        ++m_attemptId;

        return dispatcher;
    }

    /**
     * Instance initializers run before the constructor body, so m_connectId is already assigned
     * when the constructor names the connect thread and builds the dispatcher. Ids come from the
     * static counter, starting at 0.
     */
    public final long m_connectId = s_connectCounter++;

    /**
     * Transforms the message first without the lock, then creates the sender or reads it under
     * m_lock, and queues the message after releasing the lock. A message that arrives while
     * disconnected is dropped after an optional log line.
     */
    public void sendMessage(ISendMessage sendMsg) {
        ISendMessage msg = sendMsg;
        ISender sender = null;

        if (m_connectionParams.useSecureConnect()) {
            ICipherContext cipherContext = m_dispatcher.nsMsgHandler().encryptor();

            boolean nsEncrypt = msg.isNsEncryptRequired();
            boolean encrypt = msg.isEncryptRequired();

            // Without a cipher context, a message needing either kind of encryption is not sent.
            // The dispatcher is told of a secure connect error instead.
            if (cipherContext == null && (encrypt || nsEncrypt)) {
                m_logger.err("sendMessage when Secure Connect isn't ready or in progress, breaking connect.");
                m_dispatcher.onSecureConnectError();
                return;
            }

            if (nsEncrypt) {
                String fixEncoded = msg.encodeMessage();

                msg = new NSSecureMessage(
                    cipherContext.encrypt(fixEncoded),
                    msg.isLoggable() ? msg.obfuscateForLog(fixEncoded) : null
                );
            } else if (encrypt) {
                // The shared static timer measures only the encoding step and logs its figures
                // after every encrypted message while it is active.
                if (s_statTimer.m_active) {
                    s_statTimer.enter();
                }

                String fixEncoded = msg.encodeMessage();

                if (s_statTimer.m_active) {
                    s_statTimer.exit();
                }

                if (s_statTimer.m_active) {
                    m_logger.log(s_statTimer.log(), true);
                }

                msg = new FixSecureMessage(
                    cipherContext.encrypt(fixEncoded),
                    msg.isLoggable() ? msg.obfuscateForLog(fixEncoded) : null
                );
            }
        } else {
            // Without secure connect, an encrypt-required message only gets the encryption marker
            // allowed, and only on SSL connections.
            if (msg.isEncryptRequired() && m_connectionParams.isSsl()) {
                msg.allowIncludeEncryptionMarker(true);
            }
        }

        synchronized (m_lock) {
            if (m_connected) {
                // The sender is created and started on the first message sent while connected.
                // destroySender clears it, so a later connected send creates a new one.
                if (m_sender == null) {
                    m_sender = createSender();
                    m_sender.start();
                }

                onBeforeSendMessage(msg);
                sender = m_sender;
            } else {
                if (m_logger.extLogEnabled()) {
                    m_logger.log("unable to send message: not connected; " + msg);
                }
            }
        }

        if (msg != null && sender != null) {
            sender.queueMessage(msg);
        }
    }

    /**
     * The connect thread is built once in the constructor, and this is what starts it. The
     * listener reaches the dispatcher before the thread can report anything.
     */
    public void connect(IConnectionListener connectionListener) {
        synchronized (m_lock) {
            m_connectionListener = connectionListener;
            m_dispatcher.secureConnectListener(m_connectionListener);
            m_connectThread.start();
        }
    }

    public static final StatDataNano s_statTimer = new StatDataNano("Connection - encrypt: ", false);
    public static long s_connectCounter = 0;
  
    /**
     * The listener is copied to a local because an external disconnect can null the field
     * concurrently. Nothing is forwarded once the connection is destroyed.
     */
    public final void log(String logMessage) {
        IConnectionListener connectionListener = m_connectionListener;

        if (!m_destroyed && connectionListener != null) {
            connectionListener.log(logMessage);
        }
    }

    public abstract void onBeforeSendMessage(ISendMessage logonMessage);

    public boolean isConnected() {
        return m_connected;
    }
  
    /**
     * Created on demand and not under m_lock. The connect loop nulls the field after each attempt,
     * and closeConnection nulls it too, so every attempt gets a fresh wrapper.
     */
    public final IConnectionWrapper getOrCreateConnectionWrapper() {
        if (m_connectionWrapper == null) {
            m_connectionWrapper = createConnectionWrapper();
        }
        return m_connectionWrapper;
    }

    /**
     * True when the parameters are a redirect and the current attempt has not completed login. For
     * example, a redirected attempt that timed out gives true, so onDisconnect reports code 4
     * instead of 1.
     */
    public boolean isNoDataDuringRedirect() {
        boolean result;

        synchronized (m_lock) {
            boolean dataReceived = m_connectThread != null && m_connectThread.dataReceived();
            boolean redirected = m_connectionParams != null && m_connectionParams.redirected();
            result = !dataReceived && redirected;
        }

        return result;
    }

    /**
     * Holds this object's monitor, which is separate from m_lock. That lets destroySender's
     * wait(2000) work when the teardown runs within this call.
     */
    public synchronized void disconnect(CommunicationFailure communicationFailure) {
        disconnect(communicationFailure, true);
    }

    /**
     * External calls are one-shot. They clear the listener and set m_destroyed so later calls
     * return early, and they defer teardown until the connect thread reports. Internal calls come
     * from the connect loop after a failed attempt. They keep the listener and the connection
     * alive for a retry, and they tear down on the calling thread.
     */
    public void disconnect(final CommunicationFailure communicationFailure, boolean externalCall) {
        final IConnectionListener connectionListener;
        final ConnectionParams connectionParams;

        synchronized (m_lock) {
            if (m_logger.extLogEnabled()) {
                m_logger.log("Connection.disconnect [" + Long.toString(m_connectId) + "] [" + externalCall + "]" + communicationFailure);
            }

            if (m_destroyed) {
                if (m_logger.extLogEnabled()) {
                    m_logger.log("Already destroyed");
                }
                return;
            } else {
                connectionListener = m_connectionListener;
                connectionParams = m_connectionParams;
                if (externalCall) {
                    // make disconnect one-shot
                    m_connectionListener = null;
                }
                // Cleared under m_lock before any stream is closed, so sendMessage and write stop
                // using the streams first.
                m_connected = false;
                m_serverName = null;
                if (externalCall) {
                    m_destroyed = true;
                }
            }
        }

        Runnable disconnectProc = new Runnable() {
            public void run() {
                finishDisconnect(connectionListener, connectionParams, communicationFailure);
            }
        };

        // The tracker requires only bit 1, so finishDisconnect runs once the connect thread has
        // reported bit 1, or at once if there is no thread. The dispatcher is stopped with the
        // NULL tracker.
        if (externalCall) {
            // finish the disconnect once the connect thread is done
            stopConnectThread(new ConnectionDestroyTraker(disconnectProc, 1L));
            stopDispatcher(ConnectionDestroyTraker.NULL);
        } else {
            disconnectProc.run();
        }
    }

    /**
     * Stops the reader and sender, then closes both streams and the wrapper before notifying the
     * listener. The failure gets the parameters captured at disconnect time if it has none,
     * because the connect loop may replace m_connectionParams for the next attempt.
     */
    public final void finishDisconnect(IConnectionListener connectionListener, ConnectionParams connectionParams, CommunicationFailure communicationFailure) {
        stopStreamReader(ConnectionDestroyTraker.NULL);

        destroySender();
        closeInputStream();
        closeOutputStream();
        closeConnection();

        if (connectionListener != null && communicationFailure.mustNotify()) {
            if (communicationFailure.connectionParams() == null) {
                communicationFailure.connectionParams(connectionParams);
            }
            connectionListener.onDisconnected(communicationFailure, this);
        }
    }

    /**
     * After a logout, it disconnects with code 0. Otherwise it disconnects with code 4 or 1 unless
     * the listener pauses the connection, in which case nothing happens here.
     */
    public void onDisconnect(String reason) {
        if (logoutSent()) {
            disconnect(new CommunicationFailure(connectionParams(), reason, "Logout sent in progress", 0, false, true));
        } else if (!canConnectionBePaused()) {
            disconnect(
                CommunicationFailure.createCommonMessage(
                    connectionParams(), reason,
                    isNoDataDuringRedirect() ? 4 : 1,
                    connectBaseErrorMsg()
                )
            );
        }
    }

    /**
     * When the listener pauses the connection, the no-coverage event is ignored instead of
     * disconnecting.
     */
    public void onNoCoverage(String message) {
        if (!canConnectionBePaused()) {
            disconnect(CommunicationFailure.noCoverageError(connectionParams(), message, 1, connectNoCoverageErrorMsg()));
        }
    }

    /**
     * False when there is no listener, for example after an external disconnect has cleared it, so
     * the callers then disconnect.
     */
    public boolean canConnectionBePaused() {
        IConnectionListener connectionListener = m_connectionListener;
        return connectionListener != null && connectionListener.pauseConnectionIfNeeded();
    }

    public String serverName() {
        return m_serverName;
    }

    public void serverName(String name) {
        m_serverName = name;
    }

    /**
     * Always disconnects externally with the reason "PAUSE" and code 5, regardless of the pause
     * rule used by onDisconnect.
     */
    public void disconnectDueToInactivity() {
        disconnect(CommunicationFailure.createCommonMessage(
            connectionParams(),
            "PAUSE",
            5,
            connectBaseErrorMsg()
        ));
    }

    /**
     * Chooses code 4 for redirected parameters and 5 otherwise, so the same socket error is
     * reported differently during a redirect.
     */
    public final CommunicationFailure createCommonFailure(String message) {
        return CommunicationFailure.createCommonMessage(
            connectionParams(), message,
            connectionParams().redirected() ? 4 : 5,
            connectBaseErrorMsg()
        );
    }

    public CommunicationFailure createNoCoverageFailure() {
        return new CommunicationFailure(connectionParams(), connectNoCoverageErrorMsg(), "Not sufficient coverage", 1, true, true);
    }

    /**
     * Built when the login poll ends without login before the auth timeout; the connect loop then
     * disconnects internally and retries.
     */
    public final CommunicationFailure createTimeoutFailure() {
        return new CommunicationFailure(connectionParams(), connectBaseErrorMsg(), "Auth not finished in allowed time", 2, true, true);
    }

    public class ConnectThread extends FinalazableThread {
        /**
         * Reset at the start of each socket attempt and set only when login is observed.
         * isNoDataDuringRedirect reads it from other threads.
         */
        public volatile boolean m_authFinished;

        public boolean dataReceived() {
            return m_authFinished;
        }

        public ConnectThread() {
            super(connectionThreadNamePrefix() + Long.toString(m_connectId));
        }

        /**
         * Each pass waits, checks coverage, opens the socket, wires the streams, starts the reader
         * and then polls for login. The loop ends on login, destroy, lost coverage, interruption
         * or a stop. On a failure it disconnects internally and moves to the next parameters.
         */
        public void runGuardedInt() {
            if (m_logger.extLogEnabled()) {
                m_logger.log("Connection thread started");
            }

            IConnectionLogic connectionLogic = connectionLogic();
            int attempt = 0;

            while (isAlive() && active()) {
                CommunicationFailure connFailure = null;
                // Coverage is sampled once per pass, and the same value drives the wait length and
                // the no-coverage exit.
                boolean deviceHasCoverage = deviceHasCoverage();

                if (deviceHasCoverage) {
                    connectionLogic.onReconnectionAttempt();
                }

                try {
                    waitIfNeeded(connectionLogic, deviceHasCoverage);
                } catch (InterruptedException ie) {
                    m_logger.log("Interruped while sleeping between reconnect attempt", true);

                    // With coverage, an interrupted wait ends the thread. Without coverage it
                    // falls through to the no-coverage branch, which also ends it.
                    if (deviceHasCoverage) {
                        break;
                    }
                }

                // Lost coverage is never retried. The thread reports it, disconnects externally
                // unless the listener pauses the connection, and stops.
                if (!deviceHasCoverage) {
                    connectionLogic.noCoverageOnReconnect();
                    CommunicationFailure failure = createNoCoverageFailure();
                    if (!canConnectionBePaused()) {
                        disconnect(failure);
                    }
                    break;
                }

                String connectedTo = m_connectionParams.toString();
                boolean finishConnection = false;

                try {
                    m_logger.log("Start connect to " + connectedTo, true);

                    IConnectionWrapper connectionWrapper = getOrCreateConnectionWrapper();

                    // Destroy is checked again after each blocking step. Once the socket is open,
                    // the wrapper is closed before leaving.
                    if (m_destroyed) {
                        if (m_logger.extLogEnabled()) {
                            m_logger.log("Connection already destroyed (socket not opened)");
                        }
                        break;
                    }

                    m_authFinished = false;
                    connectionLogic.onOpeningSocket();
                    notifyConnecting(connectionLogic);
                    connectionWrapper.openSocket();

                    if (m_destroyed) {
                        if (BaseLog.extLogEnabled()) {
                            BaseLog.log("Connection already destroyed (socket opened)");
                        }
                        closeConnection();
                        break;
                    }

                    initConnection(connectionWrapper, connectedTo);

                    if (m_destroyed) {
                        if (BaseLog.extLogEnabled()) {
                            BaseLog.log("Connection already destroyed (connection init)");
                        }
                        closeConnection();
                        break;
                    }

                    // Includes the attempt number, so connect id 7 on attempt 2 gives "SR-7-2"
                    // with the default prefix.
                    String srName = streamReaderThreadNamePrefix() + Long.toString(m_connectId) + "-" + attempt;
                    m_streamReader = new StreamReader(srName, Connection.this, m_inputStream, NULL_CALLBACK, m_logger);
                    m_streamReader.start();

                    if (m_logger.extLogEnabled()) {
                        m_logger.log("StreamReader STARTED: " + srName);
                    }

                    saveConnectIpHost(connectionWrapper);

                    IConnectionListener connectionListener = m_connectionListener;

                    // Listeners are told of the socket connection before login; login is only
                    // awaited below.
                    if (!m_destroyed && connectionListener != null) {
                        connectionListener.onConnected(m_connectId, m_connectionParams.useSecureConnect());
                    }

                    m_authTimeoutMonitor.activate();

                    try {
                        // Polls once a second until login, the auth timeout, or the thread stops;
                        // an interrupt during the sleep lands in the catch below.
                        while (isAlive() && active() && !m_authTimeoutMonitor.isTimeout() && !isLoggedIn()) {
                            Thread.sleep(1000);
                        }
                        // On login the thread ends, while the reader, streams and sender stay in
                        // use.
                        if (isLoggedIn()) {
                            m_authFinished = true;
                            break;
                        } else if (m_destroyed) {
                            if (m_logger.extLogEnabled()) {
                                m_logger.log("Auth not finished, connection already destroyed");
                            }
                            break;
                        } else {
                            connFailure = createTimeoutFailure();
                            m_authTimeoutMonitor.deactivate();
                            if (m_logger.extLogEnabled()) {
                                m_logger.log(connFailure.toString());
                            }
                        }
                    } catch (InterruptedException ex) {
                        connFailure = createCommonFailure("ConnectionThread interrupted while waiting auth finish : " + ex);
                        if (m_logger.extLogEnabled()) {
                            m_logger.log(connFailure.toString());
                        }
                    }
                } catch (InterruptedIOException e) {
                    connFailure = createCommonFailure("Socket timeout: " + connectedTo + ": " + e.getMessage());
                    String message = connFailure.toString();
                    m_logger.err(message);
                    Connection.this.log(message);
                } catch (IOException e) {
                    finishConnection = e instanceof FinishConnectionException;
                    connFailure = createCommonFailure("Error on connecting to (finishConnection=" + finishConnection + ") " + connectedTo + " - " + BaseLog.errorDetails(e));
                    String message = connFailure.toString();
                    m_logger.err(message);
                    Connection.this.log(message);
                }

                // A stopped thread leaves without calling disconnect for the failure of this pass.
                if (!isAlive() || !active()) {
                    m_logger.log("connection thread is interrupted - dont try to reconnect anymore", true);
                    break;
                }

                if (connFailure != null) {
                    disconnect(connFailure, finishConnection);
                }

                // A redirect keeps its parameters for the retry; otherwise the connection logic
                // supplies the next ones.
                if (isAlive() && active()) {
                    if (!m_connectionParams.redirected()) {
                        m_connectionParams = connectionLogic.getNextConnectionParams();
                    }

                    m_connectionWrapper = null;
                }

                ++attempt;
            }

            if (m_logger.extLogEnabled()) {
                m_logger.log("Connection thread finished");
            }
        }

        /**
         * With coverage the logic's timeout is used; a value of 0 or less skips both the
         * notification and the sleep.
         */
        public final void waitIfNeeded(IConnectionLogic connectionLogic, boolean deviceHasCoverage) throws InterruptedException {
            int connAttempt = connectionLogic.connectionAttemptForUI();

            long waitTime;

            if (deviceHasCoverage) {
                waitTime = connectionLogic.getTimeout();
            } else {
                waitTime = connAttempt <= 3 ? WAIT_ON_COVERAGE_INITIAL_MS : WAIT_ON_COVERAGE_MS;
            }

            if (waitTime > 0) {
                notifyWaitingBeforeNextAttempt(connAttempt, connectionLogic, waitTime);
                Thread.sleep(waitTime);
            }
        }

        /**
         * m_connected is set only after both streams are obtained. If getOutputStream throws, the
         * input stream stays stored but the connection is not marked connected.
         */
        public final void initConnection(IConnectionWrapper connectionWrapper, String connectedTo) throws IOException {
            Connection.this.log("ConnectionWrapper OK: " + connectionWrapper);

            m_inputStream = connectionWrapper.getInputStream();

            Connection.this.log("inputStream OK: " + m_inputStream);

            m_outputStream = connectionWrapper.getOutputStream();

            Connection.this.log("outputStream OK: " + m_outputStream);

            m_connected = true;

            m_logger.log("Connected to " + connectedTo, true);
        }
    }

    /**
     * Polled by the connect thread each second while it waits for login.
     */
    public abstract boolean isLoggedIn();
    /**
     * When true, destroySender lets the sender flush before it stops instead of interrupting it,
     * and onDisconnect reports code 0.
     */
    public abstract boolean logoutSent();

    public abstract void notifyWaitingBeforeNextAttempt(int connAttempt, IConnectionLogic connectionLogic, long waitTime);
    public abstract void notifyConnecting(IConnectionLogic connectionLogic);
    public abstract IConnectionWrapper createConnectionWrapper();
    public abstract ISender createSender();

    public abstract String connectBaseErrorMsg();
    public abstract String connectNoCoverageErrorMsg();

    public abstract boolean deviceHasCoverage();
    public abstract IConnectionLogic connectionLogic();
    public abstract BaseDispatcher instantiateDispatcher(long connectId, long attemptId, Data data, ConnectionParams connectionParams);
    public abstract AuthTimeoutMonitor createAuthTimeoutMonitor();

    public abstract void saveConnectIpHost(IConnectionWrapper wrapper);

    /**
     * The connect thread name is this prefix followed by the connect id, for example "CT-7".
     */
    public String connectionThreadNamePrefix() {
        return "CT-";
    }

    public String streamReaderThreadNamePrefix() {
        return "SR-";
    }

    public Data data() {
        return m_data;
    }

    public ConnectionParams connectionParams() {
        return m_connectionParams;
    }

    public interface IStreamReaderCallback {
        void dataReceived();
    }

    /**
     * Detaches the stream under m_lock and closes it after the lock is released; repeated calls
     * find null and do nothing. Close errors are only logged.
     */
    public final void closeOutputStream() {
        OutputStream outputStream;
        
        synchronized (m_lock) {
            outputStream = m_outputStream;
            m_outputStream = null;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                m_logger.err("Error closing output stream - " + e, e);
            }
        }
    }
  
    /**
     * Returns true only when the whole buffer was written and flushed. Holding m_lock keeps
     * concurrent writes from interleaving and keeps the stream from being closed mid-write.
     */
    public boolean write(byte[] buf, String logMessage, boolean needLogMessage) {
        boolean wroteAll = false;
        String error = null;

        synchronized (m_lock) {
            boolean connected = m_connected && m_outputStream != null;
            if (connected) {
                try {
                    m_outputStream.write(buf);
                    m_outputStream.flush();
                    if (needLogMessage) {
                        m_logger.log(S.s_userFriendlyFixLog ? S.replaceFixIdWithName(logMessage) : logMessage, true);
                    }
                    wroteAll = true;
                } catch (Exception e) {
                    error = BaseLog.errorDetails(e);
                    m_logger.err("unable to send message: " + error, e);
                }
            }
        }

        // A write error goes through onDisconnect, which the pause rule can suppress. Writing
        // while not connected always disconnects externally.
        if (error != null) {
            onDisconnect(error);
        } else if (!wroteAll) {
            m_logger.err("Unable send bytes - not connected (connected=" + m_connected + ", destroyed=" + m_destroyed + ")");
            disconnect(CommunicationFailure.createInternalNonErrorMessage(null,"Unable send bytes - not connected"));
        }

        return wroteAll;
    }

    /**
     * A repeated call sets all four bits so the tracker's callback still runs. Otherwise
     * m_destroyed is set first so the connect thread stops at its next check, each part reports to
     * the tracker, and bit 2 is set in finally even if a step throws. The listener is not
     * notified.
     */
    public void destroy(ConnectionDestroyTraker traker) {
        if (m_destroyed) {
            BaseLog.log("Connection already destroyed [" + m_connectId + "]. Ignoring duplicate destroy call", true);
            if (traker != null) {
                traker.setState(15L);
            }
            return;
        }

        try {
            m_logger.log("Connection destroyed [" + Long.toString(m_connectId) + "]", true);

            m_destroyed = true;

            stopConnectThread(traker);
            stopStreamReader(traker);
            destroySender();
            closeInputStream();
            closeOutputStream();
            closeConnection();
            stopDispatcher(traker);

            m_authTimeoutMonitor.cancelTimer();
        } finally {
            if (traker != null) {
                traker.setState(2L);
            }
        }
    }

    public AuthTimeoutMonitor authTimeoutMonitor() {
        return m_authTimeoutMonitor;
    }

    /**
     * After a logout, the sender flushes and the caller waits up to 2 s. wait needs this object's
     * monitor; without it the exception is only logged and there is no pause.
     */
    public final void destroySender() {
        ISender sender;

        synchronized (m_lock) {
            sender = m_sender;
            m_sender = null;
        }

        if (sender != null && sender.isAlive()) {
            if (logoutSent()) {
                sender.flushAndDie();
    
                try {
                    wait(2000);
                } catch (InterruptedException ie) {
                    m_logger.log("Wait on flush and die interrupted", true);
                } catch (IllegalMonitorStateException ex) {
                    m_logger.log("Wait on flush: has no lock", true);
                }
            } else {
                sender.interrupt();
            }
        }
    }

    /**
     * Bit 1 is registered with a running thread or set directly when there is none. The interrupt
     * breaks the reconnect wait and the login poll.
     */
    public final void stopConnectThread(ConnectionDestroyTraker traker) {
        ConnectThread connectThread;
        synchronized (m_lock) {
            connectThread = m_connectThread;
        }

        if (connectThread != null) {
            if (ConnectionDestroyTraker.isNotNull(traker)) {
                connectThread.registerDestroyTracker(traker, 1L);
            }
        } else if (traker != null) {
            traker.setState(1L);
        }

        if (connectThread != null && connectThread.isAlive()) {
            if (m_logger.extLogEnabled()) {
                m_logger.log("Interrupting connection thread");
            }
            connectThread.interrupt();
        }
    }

    /**
     * The reference is cleared, so a second call finds no reader and sets bit 4 directly.
     */
    public final void stopStreamReader(ConnectionDestroyTraker traker) {
        StreamReader streamReader;

        synchronized (m_lock) {
            streamReader = m_streamReader;
            m_streamReader = null;
        }

        if (streamReader != null) {
            if (ConnectionDestroyTraker.isNotNull(traker)) {
                streamReader.registerDestroyTracker(traker, 4L);
            }

            if (streamReader.isAlive()) {
                if (m_logger.extLogEnabled()) {
                    m_logger.log("Started to interrupt StreamReader.");
                }
                streamReader.interrupt();
            }
        } else if (traker != null) {
            traker.setState(4L);
        }
    }

    /**
     * A dispatcher that was started before and has since died or gone inactive is replaced by a
     * new one that takes over its pending commands. A dispatcher is started only when it is
     * neither alive nor active.
     */
    public void startDispatcher() {
        synchronized (m_lock) {
            m_logger.log("Connection [" + m_connectId + "] starting dispatcher", true);
            BaseDispatcher dispatcher = m_dispatcher;

            if (m_dispatcherStarted && dispatcher != null && (!dispatcher.isAlive() || !dispatcher.active())) {
                dispatcher = createDispatcher(this);
                m_dispatcher = dispatcher;
            }

            m_dispatcherStarted = true;

            if (!dispatcher.isAlive() && !dispatcher.active()) {
                dispatcher.startDispatching();
            }
        }
    }

    /**
     * Reads m_dispatcher without m_lock. A started dispatcher gets the tracker for bit 8 and is
     * flushed and interrupted; otherwise bit 8 is set directly.
     */
    public final void stopDispatcher(ConnectionDestroyTraker traker) {
        BaseDispatcher dispatcher = m_dispatcher;

        if (dispatcher != null && m_dispatcherStarted) {
            dispatcher.registerDestroyTracker(traker, 8L);
            dispatcher.flushAndDie();
            dispatcher.interrupt();
        } else if (traker != null) {
            traker.setState(8L);
        }
    }

    /**
     * Same detach-then-close pattern as closeOutputStream.
     */
    public final void closeInputStream() {
        InputStream inputStream;

        synchronized (m_lock) {
            inputStream = m_inputStream;
            m_inputStream = null;
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ex) {
                m_logger.err("Error closing input stream - " + ex, ex);
            }
        }
    }

    /**
     * Also clears m_connectionWrapper, so the next getOrCreateConnectionWrapper builds a new
     * wrapper.
     */
    public final void closeConnection() {
        IConnectionWrapper wrapper;

        synchronized (m_lock) {
            wrapper = m_connectionWrapper;
            m_connectionWrapper = null;
        }

        if (wrapper != null) {
            try {
                wrapper.close();
            } catch (Exception ex) {
                m_logger.err("Error closing connection wrapper - " + ex, ex);
            }
        }
    }

    public boolean isDestroyed() {
        return m_destroyed;
    }

    public long connectId() {
        return m_connectId;
    }

    public BaseDispatcher dispatcher() {
        return m_dispatcherStarted ? m_dispatcher : null;
    }

    public IConnectionWrapper connectionWrapper() {
        return m_connectionWrapper;
    }

    // Runs the done callback once, when all bits of the required state are set.
    // Bits: 1 - connect thread, 2 - destroy finished, 4 - stream reader, 8 - dispatcher.
    public static class ConnectionDestroyTraker extends SynchronizedBitmask {
        /**
         * Has no callback, so bits set on it never run anything; isNotNull keeps it from being
         * registered on threads.
         */
        public final static ConnectionDestroyTraker NULL = new ConnectionDestroyTraker(null);

        /**
         * 15 is the sum of bits 1, 2, 4 and 8, so by default every part must report.
         */
        public long m_requiredState = 15L;
        public Runnable m_done;

        public ConnectionDestroyTraker(Runnable done, long requiredState) {
            this(done);
            m_requiredState = requiredState;
        }

        public ConnectionDestroyTraker(Runnable done) {
            m_done = done;
        }

        @Override
        public void setState(long state) {
            super.setState(state);
            checkDone();
        }

        /**
         * m_done is taken and cleared under the lock, so the callback runs at most once even when
         * two threads set the last bits together. It then runs after the lock is released. For
         * example, with required state 15 and bits 1, 4 and 8 already set, destroy's final bit 2
         * triggers it.
         */
        public final void checkDone() {
            Runnable ready = null;

            synchronized (lock()) {
                if (isStateSet(m_requiredState) && m_done != null) {
                    ready = m_done;
                    m_done = null;
                }
            }

            if (ready != null) {
                ready.run();
            }
        }

        public static boolean isNotNull(ConnectionDestroyTraker traker) {
            return traker != null && traker != ConnectionDestroyTraker.NULL;
        }
    }
}
