/*
 * Describes one failed or finished connection step: an error code, a text for the user, an
 * internal text, show and notify flags, the ConnectionParams involved, a telemetry flag and a
 * forced-connection-error flag. The three static factories fix the flags for common cases and pass
 * through one of the two constructors. allowReconnect and toString read only the error code and
 * flags, so a failure can be logged and judged without touching the connection.
 */
package com.connection.connect;

public class CommunicationFailure {

    public final int m_errorCode;
    public final String m_userMessage;
    public final String m_internalMessage;
    public boolean m_notify;
    public boolean m_show;
    public ConnectionParams m_connectionParams;
    /**
     * Defaults to true; neither constructor sets it, so only reportTelemetry(boolean) or a direct
     * field write turns it off.
     */
    public boolean m_reportTelemetry=true;
    public boolean m_forcedConnectionError;

    public CommunicationFailure(ConnectionParams connectionParams, String userMessage, String internalMessage, int errorCode, boolean show, boolean notify) {
        // The forced flag is derived from the internal text: true only when it is non-null and
        // contains "SocketBaseIOException" anywhere, e.g. "read: SocketBaseIOException" gives
        // true, while null or "timeout" gives false.
        this(connectionParams, userMessage, internalMessage, internalMessage != null && internalMessage.indexOf("SocketBaseIOException") != -1, errorCode, show, notify);
    }

    public CommunicationFailure(ConnectionParams connectionParams, String userMessage, String internalMessage, boolean forcedConnectionError, int errorCode, boolean show, boolean notify) {
        m_connectionParams = connectionParams;
        m_userMessage = userMessage;
        m_internalMessage = internalMessage;
        m_errorCode = errorCode;
        m_show = show;
        m_notify = notify;
        m_forcedConnectionError = forcedConnectionError;
    }

    @Override
    public String toString() {
        // When the failure is forced, the reconnect flag is left out of the text.
        return "CommunicationFailure[Error " + m_errorCode + ": " + m_internalMessage + (m_show ? ", show" : "") +
               (m_notify ? ", notify" : "") + (m_forcedConnectionError ? ", forced connection error" : " allowReconnect=" + allowReconnect()) + "]";
    }

    public static CommunicationFailure noCoverageError(ConnectionParams connectionParams, String developerMesssage, int errorCode, String xmlUserMessage) {
        // Sets the forced flag to true whatever the message says, and always enables show and
        // notify; the developer message becomes the internal text and the XML message the user
        // text.
        return new CommunicationFailure(connectionParams, xmlUserMessage, developerMesssage, true, errorCode, true, true);
    }

    public static CommunicationFailure createCommonMessage(ConnectionParams connectionParams, String internalMessage, int errorCode, String userMessage) {
        return new CommunicationFailure(connectionParams, userMessage, internalMessage, errorCode, true, true);
    }

    public static CommunicationFailure createInternalNonErrorMessage(ConnectionParams connectionParams, String internalMessage) {
        // Code 0 is outside 2 to 6, so allowReconnect returns true; show() and mustNotify() return
        // false for this failure.
        return new CommunicationFailure(connectionParams, "*This message should not be displayed*", internalMessage, 0, false, false);
    }

    /**
     * Reconnect is refused for exactly the codes 2, 3, 4, 5 and 6; every other value, including 0,
     * negatives and 7, returns true.
     */
    public boolean allowReconnect() {
        return m_errorCode != 3 &&
               m_errorCode != 2 &&
               m_errorCode != 4 &&
               m_errorCode != 5 &&
               m_errorCode != 6;

    }

    public ConnectionParams connectionParams() {
        return m_connectionParams;
    }

    /**
     * m_connectionParams is not final, so this setter can attach a different endpoint after
     * construction.
     */
    public void connectionParams(ConnectionParams connectionParams) {
        m_connectionParams = connectionParams;
    }

    public int errorCode() {
        return m_errorCode;
    }

    public boolean forcedConnectionError() {
        return m_forcedConnectionError;
    }

    public String internalMessage() {
        return m_internalMessage;
    }

    public boolean mustNotify() {
        return m_notify;
    }

    public void reportTelemetry(boolean reportTelemetry) {
        this.m_reportTelemetry = reportTelemetry;
    }

    public boolean reportTelemetry() {
        return m_reportTelemetry;
    }

    public void show(boolean show) {
        m_show = show;
    }

    public boolean show() {
        return m_show;
    }

    public String userMessage() {
        return m_userMessage;
    }


}
