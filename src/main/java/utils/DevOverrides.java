/*
 * Default switches for development-only behavior; subclasses override the getters, and init
 * rejects an enabled set on a non-development build.
 */
package utils;

/**
 * Dev overrides must NOT be enabled on a non-development version.
 */
public abstract class DevOverrides {
    public void init() {
        // With the defaults in this class this never throws; it throws only when a subclass
        // enables overrides and BaseDeviceInfo reports a non-development version.
        if (overridesEnabled() && !BaseDeviceInfo.instance().isDevelopmentVersion())
            throw new IllegalStateException("DevOverrides are enabled on non-development version!");
    }

    public boolean suppressIBBotPopup()  { return false; }
    public boolean closeOrderOnTimeout() { return true;  }
    public boolean allowOpeningFilledOrderStatus() { return false; }
    public boolean disableTelemetry()    { return false; }
    public boolean omitHeartbeatMessages() { return false; }
    public boolean omitOrdersSubscriptionMessages() { return false; }

    /**
     * Returns false here, so init passes unless a subclass turns this on.
     */
    public boolean overridesEnabled() { return false; }
}
