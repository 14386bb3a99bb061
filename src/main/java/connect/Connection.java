/*
 * Plugs the app's Control singleton, device info, localized text and message types into the
 * library Connection. Login state, logout state and the server host and IP are read from or
 * written to Control. Outgoing messages may be stamped with a server name before sending. Progress
 * and error texts are localized strings resolved once, when the class loads.
 */
package connect;

import com.connection.connect.AuthTimeoutMonitor;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Data;
import com.connection.connect.IConnectionLogic;
import com.connection.connect.IConnectionWrapper;
import com.connection.connect.ISendMessage;
import com.connection.connect.ISender;
import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;

import control.Control;

import lang.CL;

import messages.BaseMessage;
import messages.tags.FixTags;

import utils.BaseDeviceInfo;
import utils.S;
import utils.StringUtils;

public class Connection extends com.connection.connect.Connection {
    // from Connection
    @Override
    public Dispatcher dispatcher() {
        // This cast relies on the dispatcher being the one made by instantiateDispatcher below.
        return (Dispatcher) super.dispatcher();
    }

    public static Control control() {
        return Control.instance();
    }

    // from com.connection.connect.Connection
    @Override
    public boolean logoutSent() {
        return control().logoutSent();
    }

    public final boolean m_sendTelemetry;

    public Connection(ConnectionParams connectionParams, Connection previousConnection, boolean sendTelemetry) {
        super(connectionParams, previousConnection, BaseLog.instance());
        m_sendTelemetry = sendTelemetry;
    }

    @Override
    public ISender createSender() {
        // Names the sender after the connect id; for example, id 7 gives "OUT-7".
        return new Sender(StringUtils.concatAll("OUT-", Long.toString(connectId())), this);
    }

    @Override
    public void onBeforeSendMessage(ISendMessage message) {
        // Unless compact login is on, every outgoing message gets a SERVER_NAME tag. The value
        // falls back to "iserver" when serverName() is null per BaseUtils.isNull.
        if (!Control.COMPACT_LOGIN) {
            String serverName = serverName();
            BaseMessage bm = (BaseMessage) message;
            bm.add(FixTags.SERVER_NAME.mkTag(BaseUtils.isNull(serverName) ? "iserver" : serverName));
        }
    }

    @Override
    public Dispatcher instantiateDispatcher(long connectId, long sessionId, Data data, ConnectionParams connectionParams) {
        // Names the dispatcher after the connect and session ids; for example, 7 and 3 give
        // "IN-7-3".
        return new Dispatcher("IN-" + Long.toString(connectId) + "-" + sessionId, data, connectionParams);
    }

    @Override
    public boolean deviceHasCoverage() {
        return BaseDeviceInfo.instance().haveCoverage();
    }

    @Override
    public IConnectionLogic connectionLogic() {
        return BaseConnectLogic.instance();
    }

    @Override
    public boolean isLoggedIn() {
        return control().isLoggedIn();
    }

    @Override
    public void saveConnectIpHost(IConnectionWrapper wrapper) {
        Control control = control();
        control.setServerHostName(wrapper.getRemoteHostName());
        control.setServerIpAddress(wrapper.getRemoteAddress());
    }

    @Override
    public AuthTimeoutMonitor createAuthTimeoutMonitor() {
        return new AuthTimeoutMonitor(BaseLog.instance()) {
            @Override
            public void disconnect() {
                // The timer may fire after another connection has become active, so it disconnects
                // only when Control's current connection is this one.
                com.connection.connect.Connection connection = Connection.control().connection();
                long connectId = Connection.this.connectId();
                if (connection == Connection.this) {
                    S.warning("Connection.AuthTimeoutMonitor.disconnect by timer connection ID=" + connectId);
                    connection.onDisconnect("Auth not finished in allowed time");
                } else {
                    S.err("Connection.AuthTimeoutMonitor.disconnect: attempt to disconnect by timer from none-active connection ID=" + connectId);
                }
            }

            @Override
            public IConnectionLogic connectionLogic() {
                return Connection.this.connectionLogic();
            }
        };
    }

    @Override
    public IConnectionWrapper createConnectionWrapper() {
        // The wrapper comes from the factory set in BaseConnectionWrapper, so that factory must be
        // installed first.
        BaseConnectionWrapper wrapper = BaseConnectionWrapper.instance(connectionParams());
        wrapper.sendTelemetry(m_sendTelemetry);
        return wrapper;
    }

    public static final String CONNECTION_ERROR_MSG = CL.get(CL.CONNECTION_ERROR_MSG);
    public static final String CONNECTING_STR = CL.get(CL.CONNECTING);
    public static final String INITIAL_RECONNECT = CL.get(CL.INITIAL_RECONNECT);
    public static final String NEXT_ATTEMPT_IN = CL.get(CL.NEXT_RECONNECT_IN);
    public static final String SERVER = CL.get(CL.SERVER);
    public static final String CON_SECONDS = CL.get(CL.CONNECTING_SECONDS);
    public static final String NO_COVERAGE_MSG = CL.get(CL.NO_COVERAGE_MSG);

    @Override
    public void notifyWaitingBeforeNextAttempt(int delay, IConnectionLogic connectionLogic, long fullDelay) {
        // The progress deadline is now plus fullDelay, in milliseconds.
        connectionLogic.notifyProgress(NEXT_ATTEMPT_IN, INITIAL_RECONNECT, System.currentTimeMillis() + fullDelay);
    }

    @Override
    public void notifyConnecting(IConnectionLogic connectionLogic) {
        int attempt = connectionLogic.connectionAttemptForUI();
        // Attempt 1 shows the generic server label and also passes the text as the second
        // argument. Attempt 2 onward shows the real host and passes null there.
        String hostOrServer = attempt > 1 ? connectionParams().host() : SERVER;
        String connectingTo = CL.unite(CONNECTING_STR, hostOrServer);
        // The deadline is now plus the socket open timeout.
        connectionLogic.notifyProgress(connectingTo + CON_SECONDS, attempt > 1 ? null : connectingTo, System.currentTimeMillis() + connectionLogic.socketOpenTimeout());
    }

    public static CommunicationFailure createCommonFailure(ConnectionParams params, String internalMessage, int tcpStage) {
        return CommunicationFailure.createCommonMessage(params, internalMessage, tcpStage, CONNECTION_ERROR_MSG);
    }

    @Override
    public String connectBaseErrorMsg() {
        return CONNECTION_ERROR_MSG;
    }

    @Override
    public String connectNoCoverageErrorMsg() {
        return NO_COVERAGE_MSG;
    }
}
