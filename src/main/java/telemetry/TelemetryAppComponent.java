package telemetry;

/**
 * Screens that report telemetry under a fixed component name; Empty means the name comes from the class.
 */
public enum TelemetryAppComponent {
    Empty,
    TradeWorldwide
}
