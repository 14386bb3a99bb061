package control;

/**
 * External services that know the app under their own name (see AppType.nameForExternalService).
 */
public enum AppServiceType {
    TELEMETRY,
    AB_FEATURE_REST
}
