/*
 * Base for a named service that runs over the web-socket connection obtained from Control. It
 * keeps three things: a map from request id to command, a queue of requests waiting for the
 * service to connect, and the service's own state. sendMessage registers the command, then sends
 * at once when CONNECTED, or queues and starts connecting otherwise. A CONNECTED frame flushes the
 * queue, MESSAGE frames go to commands by their subscription header, and an ERROR frame marks the
 * service disconnected and may start a reconnect thread whose delay grows by one second up to
 * thirty. cleanup clears all of this.
 */
package ws.services;

import com.connection.util.ILog;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import utils.MultiTargetLogger;
import utils.WrapperLogger;

import ws.StompMessage;
import ws.StompRequest;
import ws.WebSocketConnection;

/**
 * Service uses WebSocketConnection to send requests and events
 */

public abstract class BaseWebSocketService {

    /**
     * The frame actions this layer understands. getByName maps a frame's action text to one of
     * them.
     */
    public enum MessageType {

        CONNECTED("CONNECTED"),

        MESSAGE("MESSAGE"),

        ERROR("ERROR"),
        ;

        private final String m_name;

        MessageType(String name) {
            m_name = name;
        }

        /**
         * A linear, case-sensitive match on the wire name. It returns null for any other text,
         * including null input.
         */
        public static MessageType getByName(String name) {
            for (MessageType value : MessageType.values()) {
                if (value.m_name.equals(name)) {
                    return value;
                }
            }
            return null;
        }
    }


    /**
     * A per-request handler. The three lifecycle hooks do nothing by default, and onMessage
     * returns true when the command should be removed from the map.
     */
    protected interface ICommand {

        default void onSocketConnected() {

        }

        default void onServiceConnected() {

        }

        default void onSocketDisconnected() {

        }

        boolean onMessage(StompMessage message);
    }

    /**
     * Gives each command its own log prefix, loggerPrefix@hashCode, so lines from several live
     * commands can be told apart.
     */
    protected abstract static class AbstractCommand implements ICommand {

        private final WrapperLogger m_logger;

        public AbstractCommand(ILog logger, String loggerPrefix) {
            m_logger = new WrapperLogger(logger,
                    loggerPrefix + "@" + hashCode());
        }

        protected ILog logger() {
            return m_logger;
        }
    }

    private final MultiTargetLogger m_logger;

    private final String m_serviceName;
    /**
     * The suffix counter for reconnect thread names. cleanup resets it.
     */
    private final AtomicInteger m_reconnectCounter = new AtomicInteger();
    /**
     * The source of the number in request ids. cleanup resets it, so ids repeat after a cleanup.
     */
    private final AtomicInteger m_requestCounter = new AtomicInteger();

    /**
     * Requests made while the service is not CONNECTED. The next CONNECTED frame sends them in the
     * order they were queued. Guarded by m_pendingRequestsLock.
     */
    private final List<StompRequest.MessageRequest> m_pendingRequests = new ArrayList<>();

    private final Object m_pendingRequestsLock = new Object();

    /**
     * Keyed by request id. A reply is matched to its entry through the reply's subscription
     * header. Guarded by m_commandsLock.
     */
    private final Map<String, ICommand> m_commands = new HashMap<>();

    private final Object m_commandsLock = new Object();
    /**
     * The service-level state, kept separate from the socket's own state. The socket can be
     * CONNECTED while this is still CONNECTING, waiting for the service's CONNECTED frame.
     */
    protected WebSocketConnection.State m_state = WebSocketConnection.State.DISCONNECTED;

    /**
     * The delay in ms before the next reconnect attempt. It is 0 after a successful connect and
     * grows by 1000 for each disconnect, up to 30000.
     */
    private long m_reconnectTimeout = 0;

    private ServiceReconnectionThread m_reconnectThread;

    protected BaseWebSocketService(String serviceName) {
        m_logger = new MultiTargetLogger(
                "WS-Service[" + serviceName + "]@" + hashCode());
        if (Control.logAll()) {
            m_logger.log("created name=" + serviceName);
        }
        m_serviceName = serviceName;
    }

    protected abstract String requestPrefix();

    /**
     * With the prefix "transactions-trades" and the counter at 3, this gives
     * "transactions-trades-3". getAndIncrement gives concurrent callers distinct numbers.
     */
    protected String nextRequestId() {
        return requestPrefix() + '-' + m_requestCounter.getAndIncrement();
    }

    public boolean hasClients() {
        return !m_commands.isEmpty();
    }

    /**
     * Runs when the socket itself connects. If any commands are still registered, the service
     * connect is sent again so they can receive replies.
     */
    public void onSocketConnected() {
        m_logger.log(".onSocketConnected");
        synchronized (m_commandsLock) {
            m_logger.log(".onSocketConnected commands num " + m_commands.size());
            for (ICommand command : m_commands.values()) {
                command.onSocketConnected();
            }
            if (!m_commands.isEmpty()) {
                m_logger.log(".onSocketConnected We have commands: " +
                        "startConnectingToService...");
                startConnectingToService();
            }
        }
    }

    /**
     * Only the state and the command hooks change here. No reconnect is scheduled, and queued
     * requests stay queued for the next connect.
     */
    public void onSocketDisconnected() {
        m_logger.log(".onSocketDisconnected");
        setServiceState(WebSocketConnection.State.DISCONNECTED);
        synchronized (m_commandsLock) {
            for (ICommand command : m_commands.values()) {
                command.onSocketDisconnected();
            }
        }
    }

    /**
     * Handles one frame addressed to this service. Unknown actions are logged and dropped.
     */
    public void onMessage(StompMessage message) {
        String type = message.getAction();
        m_logger.log(".onMessage action=" + type + " message=" + message);

        MessageType messageType = MessageType.getByName(type);
        if (messageType == null) {
            m_logger.err(".onMessage Unknown message type=" + type);
            return;
        }

        switch (messageType) {
            case CONNECTED:
                onServiceConnected();
                break;
            case MESSAGE:
                String id = message.getHeader("subscription");
                // This lookup runs under m_commandsLock, since other threads add and remove
                // entries under that lock.
                ICommand command;
                synchronized (m_commandsLock) {
                    command = m_commands.get(id);
                }
                if (Control.logAll()) {
                    m_logger.log(" id=" + id + " command=" + command);
                }
                if (command != null) {
                    // The command runs outside the lock. Its entry is removed only if it returns
                    // true; otherwise it stays for later frames with the same id.
                    boolean removeCommand = command.onMessage(message);
                    if (removeCommand) {
                        synchronized (m_commandsLock) {
                            m_commands.remove(id);
                            if (Control.logAll()) {
                                m_logger.log(" command with id=" + id
                                             + " removed; remained "
                                             + m_commands.size() + " commands");
                            }
                        }
                    }
                } else {
                    m_logger.err("message with not expected id=" + id
                                 + ": ignored. " +
                                 "waiting for ids: " + new ArrayList<>(
                            m_commands.keySet()));
                }
                break;
            case ERROR:
                // An ERROR frame is treated as loss of the service connection and is not passed to
                // any command.
                onServiceDisconnected();
                break;
        }
    }

    protected void addCommand(String requestId, ICommand command) {
        if (Control.logAll()) {
            m_logger.log(".addCommand requestId=" + requestId + " command="
                         + command);
        }
        synchronized (m_commandsLock) {
            m_commands.put(requestId, command);
        }
    }

    public void removeCommand(String requestId) {
        if (Control.logAll()) {
            m_logger.log(".removeCommand requestId=" + requestId);
        }
        synchronized (m_commandsLock) {
            m_commands.remove(requestId);
        }
    }

    /**
     * Resets the backoff, marks the service CONNECTED, calls each command's hook, then sends every
     * queued request in order and empties the queue.
     */
    private void onServiceConnected() {
        m_logger.log(".onServiceConnected");
        m_reconnectTimeout = 0;

        // The state is set before the queue lock is taken. Because sendMessage rechecks the state
        // under that lock, a concurrent request is either queued in time for this flush or sent
        // directly.
        setServiceState(WebSocketConnection.State.CONNECTED);

        synchronized (m_commandsLock) {
            for (ICommand command : m_commands.values()) {
                command.onServiceConnected();
            }
        }

        synchronized (m_pendingRequestsLock) {
            for (StompRequest request : m_pendingRequests) {
                Control.instance().getWsConnection().sendMessage(request);
            }
            m_pendingRequests.clear();
        }
    }

    private void onServiceDisconnected() {
        m_logger.log(".onServiceDisconnected");
        setServiceState(WebSocketConnection.State.DISCONNECTED);

        // Commands get the disconnect hook, iterated under m_commandsLock.
        synchronized (m_commandsLock) {
            for (ICommand command : m_commands.values()) {
                command.onSocketDisconnected();
            }
        }

        // With no registered commands, nobody is waiting for replies, so no reconnect is
        // scheduled.
        if (!hasClients()) {
            m_logger.log(".onServiceDisconnected" +
                    " skipped reconnecting since no active commands");
            return;
        }

        Control control = Control.instance();
        if (!control.isConnected()) {
            m_logger.log(".onServiceDisconnected" +
                    " skipped reconnecting since Control is not connected");
            return;
        }

        WebSocketConnection.State wsState =
                control.getWsConnection().state();

        // A reconnect is scheduled only when the socket is up. If the socket is down,
        // onSocketConnected starts the service connect when it runs with commands present.
        if (wsState == WebSocketConnection.State.CONNECTED) {
            startReconnectingToService();
        } else {
            m_logger.log(".onServiceDisconnected" +
                    " skipped reconnecting" +
                    " since webSocket state is not CONNECTED (" + wsState + ")");
        }
    }


    private void startReconnectingToService() {
        // The backoff grows by one second per call and is then capped: 0 → 1000, 1000 → 2000, and
        // so on until 29000 → 30000, after which it stays at 30000.
        long reconnectTimeout = m_reconnectTimeout + 1000L;
        if (reconnectTimeout > 30000) {
            reconnectTimeout = 30000;
        }
        m_logger.log(".onServiceDisconnected" +
                " reconnectTimeout: " + m_reconnectTimeout +
                " -> " + reconnectTimeout);
        m_reconnectTimeout = reconnectTimeout;
        // The earlier reconnect thread, if any, is stopped before the new one starts, so repeated
        // errors leave at most one pending connect per service.
        synchronized (ServiceReconnectionThread.class) {
            if (m_reconnectThread != null) {
                m_reconnectThread.stopThread();
            }
            m_reconnectThread = new ServiceReconnectionThread();
            m_reconnectThread.start();
        }
    }

    private void setServiceState(WebSocketConnection.State state) {
        m_logger.log(".setState" +
                ": currentState=" + m_state +
                " -> state=" + state);
        m_state = state;
    }

    /**
     * Registers the command first, then acts on the service state: it sends at once, queues, or
     * queues and starts connecting. The command stays registered in every branch, so replies after
     * a later connect still find it.
     */
    public void sendMessage(StompRequest.MessageRequest message,
                            ICommand command) {

        m_logger.log(".sendMessage message=" + message);

        WebSocketConnection webSocketConnection =
                Control.instance().getWsConnection();
        webSocketConnection.addServiceIfNeeded(this);

        addCommand(message.requestId(), command);

        switch (m_state) {
            case CONNECTED:
                m_logger.log(".sendMessage " +
                        " CONNECTED: sendMessage to webSocketConnection");
                webSocketConnection.sendMessage(message);
                break;
            case CONNECTING:
                m_logger.log(".sendMessage " +
                        " CONNECTING: add message to pendingRequests");
                synchronized (m_pendingRequestsLock) {
                    // The state is rechecked under the queue lock, because onServiceConnected may
                    // have set CONNECTED and flushed the queue since the switch read CONNECTING.
                    // Sending directly keeps the message from sitting in a queue that has already
                    // been flushed.
                    if (m_state == WebSocketConnection.State.CONNECTED) {
                        webSocketConnection.sendMessage(message);
                    } else {
                        m_pendingRequests.add(message);
                    }
                }
                break;
            case ERROR:
            case DISCONNECTED:
                m_logger.log(".sendMessage " + m_state +
                        ": add message to pendingRequests" +
                        " and startConnecting...");
                synchronized (m_pendingRequestsLock) {
                    m_pendingRequests.add(message);
                }
                startConnectingToService();
                break;
        }
    }

    /**
     * Marks the service CONNECTING, then takes one of two paths. If the socket is up, it sends the
     * STOMP connect request for this service; otherwise it asks the socket to connect, and the
     * service connect follows in onSocketConnected.
     */
    private void startConnectingToService() {
        m_logger.log(".startConnectingToService");
        setServiceState(WebSocketConnection.State.CONNECTING);

        WebSocketConnection webSocketConnection =
                Control.instance().getWsConnection();
        WebSocketConnection.State wsState = webSocketConnection.state();
        if (wsState == WebSocketConnection.State.CONNECTED) {
            if (Control.logAll()) {
                m_logger.log(".startConnectingToService"
                        + " CONNECTED: send connectRequest...");
            }
            StompRequest.ConnectionRequest connectRequest =
                    new StompRequest.ConnectionRequest(serviceName());
            webSocketConnection.sendMessage(connectRequest);
        } else {
            if (Control.logAll()) {
                m_logger.log(".startConnectingToService"
                        + " state=" + wsState + "; startConnecting...");
            }
            webSocketConnection.startConnecting();
        }
    }

    public String serviceName() {
        return m_serviceName;
    }

    /**
     * Drops queued requests and commands without notifying their listeners, stops any pending
     * reconnect, and resets both counters so request ids restart at 0.
     */
    public void cleanup() {
        m_logger.log(".cleanup");
        setServiceState(WebSocketConnection.State.DISCONNECTED);
        synchronized (m_pendingRequestsLock) {
            m_pendingRequests.clear();
        }
        synchronized (m_commandsLock) {
            m_commands.clear();
        }

        if (m_reconnectThread != null) {
            synchronized (ServiceReconnectionThread.class) {
                if (m_reconnectThread != null) {
                    m_reconnectThread.stopThread();
                    m_reconnectThread = null;
                }
            }
        }

        m_requestCounter.set(0);
        m_reconnectCounter.set(0);
    }

    public MultiTargetLogger logger() {
        return m_logger;
    }

    private class ServiceReconnectionThread extends Thread {

        /**
         * Cleared by stopThread. It is checked after the sleep, so a thread stopped just as its
         * sleep ended still does not connect.
         */
        private boolean m_active = true;

        public ServiceReconnectionThread() {
            super("ServiceReconnectionThread-" +
                    m_serviceName +
                    "-" + m_reconnectCounter.getAndIncrement());
        }

        @Override
        public void run() {
            try {
                m_logger.log(" " + getName() + " run()" +
                        "  sleep " + m_reconnectTimeout + "ms...");
                // Sleeps for the backoff that startReconnectingToService set before calling start.
                // An interrupt from stopThread ends the sleep and skips the connect.
                sleep(m_reconnectTimeout);
                if (m_active) {
                    startConnectingToService();
                }
            } catch (InterruptedException e) {
                m_logger.log(" " + getName() + " interrupted");
            }
        }

        void stopThread() {
            m_active = false;
            interrupt();
        }
    }
}
