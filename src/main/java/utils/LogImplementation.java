/*
 * Abstract sink that Log's front-end loggers write to: message, debug, warning and error calls
 * with their capture time, plus config, reset, close and external-log checks driven by Log.
 */
package utils;

public abstract class LogImplementation {

    public abstract void applyConfig();
    public abstract void logImpl( String message, boolean isImportant, long millis);
    public abstract void debugImpl( String message);
    public abstract void warningImpl( String message, long millis);
    public abstract void errImpl( String message, Throwable ex, long millis);
    public abstract void resetImpl( String threadName);
    public abstract void closeImpl();
    public abstract boolean extLogEnabledImpl();
}
