/*
 * Holds one login telemetry record whose setters return this, so values can be chained onto a
 * holder in one expression, each with a same-named getter. The type starts as LOGIN. Its action()
 * supplies the action string: SSO and IBROKER_DH override it, while LOGIN and SCREEN share the
 * default.
 */
package control;

import java.util.List;

public class LoginTelemetryDataHolder {
    public enum TelemetryType {
        LOGIN,
        SCREEN,
        SSO {
            @Override
            public String action() {
                return "sso_login";
            }
        },
        IBROKER_DH {
            @Override
            public String action() {
                return "dh_auth_login";
            }
        };

        /**
         * Default action shared by the constants that don't override it, namely LOGIN and SCREEN.
         */
        public String action() {
            return "login_rest";
        }
    }

    public TelemetryType m_type = TelemetryType.LOGIN;
    public String m_providerName;
    public String m_screen;
    public boolean m_success;
    public String m_reason;
    public List m_checkpoints;
    public String m_sso;

    /**
     * Boolean shortcut onto the String setter: true stores single_step, false stores
     * two_step_fallback.
     */
    public void sso(boolean singleStep) {
        sso(singleStep ? "single_step" : "two_step_fallback");
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show up in this
     * holder.
     */
    public LoginTelemetryDataHolder checkpoints(final List m_checkpoints) {
        this.m_checkpoints = m_checkpoints;
        return this;
    }

    public List checkpoints() {
        return m_checkpoints;
    }

    public LoginTelemetryDataHolder providerName(final String m_providerName) {
        this.m_providerName = m_providerName;
        return this;
    }

    public String providerName() {
        return m_providerName;
    }

    public LoginTelemetryDataHolder reason(final String m_reason) {
        this.m_reason = m_reason;
        return this;
    }

    public String reason() {
        return m_reason;
    }

    public LoginTelemetryDataHolder screen(final String m_screen) {
        this.m_screen = m_screen;
        return this;
    }

    public String screen() {
        return m_screen;
    }

    public LoginTelemetryDataHolder sso(final String sso) {
        m_sso = sso;

        return this;
    }

    public String sso() {
        return m_sso;
    }

    public LoginTelemetryDataHolder success(final boolean m_success) {
        this.m_success = m_success;
        return this;
    }

    public boolean success() {
        return m_success;
    }

    public TelemetryType type() {
        return m_type;
    }

    public LoginTelemetryDataHolder type(final TelemetryType m_type) {
        this.m_type = m_type;
        return this;
    }
}
