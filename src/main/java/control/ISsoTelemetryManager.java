/*
 * Creates an SSO login telemetry holder, then reports and uploads it with the outcome.
 */
package control;

public interface ISsoTelemetryManager {
    LoginTelemetryDataHolder startSsoTelemetry();
    void reportSsoTelemetryAndUpload(LoginTelemetryDataHolder holder, boolean isSSOUsed, String reason);
    void setUserSession(String deviceId);
    void setUserName(String userName);
}
