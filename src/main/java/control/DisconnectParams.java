/*
 * A mutable set of disconnect options, with chainable setters that return this and matching
 * getters, for example new DisconnectParams().sendLogoutMsg(true).isRedirect(false).
 */
package control;

/**
 * Logout params
 */
public class DisconnectParams {
    /**
     * True if a logout message should be sent
     */
    public boolean m_sendLogoutMsg;
    /**
     * This is the only option that defaults to true, so callers must pass false explicitly to turn
     * it off; the other three default to false.
     */
    public boolean m_cleanCompetitionFlag = true;
    public boolean m_reportTelemetry;
    /**
     * redirection
     */
    public boolean m_isRedirect;

    @Override
    public String toString() {
        // Lists all four flags and is used for logging the chosen options.
        return "DisconnectParams{" +
                "sendLogoutMsg=" + m_sendLogoutMsg +
                ", cleanCompetitionFlag=" + m_cleanCompetitionFlag +
                ", reportTelemetry=" + m_reportTelemetry +
                ", isRedirect=" + m_isRedirect +
                '}';
    }

    public DisconnectParams cleanCompetitionFlag(boolean cleanCompetitionFlag) {
        m_cleanCompetitionFlag = cleanCompetitionFlag;
        return this;
    }

    public boolean cleanCompetitionFlag() {
        return m_cleanCompetitionFlag;
    }

    public DisconnectParams isRedirect(boolean isRedirect) {
        this.m_isRedirect = isRedirect;
        return this;
    }

    public boolean isRedirect() {
        return m_isRedirect;
    }

    public DisconnectParams reportTelemetry(boolean reportTelemetry) {
        this.m_reportTelemetry = reportTelemetry;
        return this;
    }

    public boolean reportTelemetry() {
        return m_reportTelemetry;
    }

    public DisconnectParams sendLogoutMsg(boolean sendLogoutMsg) {
        this.m_sendLogoutMsg = sendLogoutMsg;
        return this;
    }

    public boolean sendLogoutMsg() {
        return m_sendLogoutMsg;
    }
}
