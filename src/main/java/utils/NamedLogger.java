/*
 * An ILog that puts a fixed prefix and a space before every message and hands it to the static S
 * logger; logAll comes from Control and error details from Log.
 */
package utils;

import com.connection.util.ILog;

import control.Control;

public class NamedLogger implements ILog {

    public final String m_prefix;

    public final KeyPacer m_noFloodErr;

    public NamedLogger( String prefix) {
        // Defaults to a KeyPacer capacity of 200 and a pace time of 10 * 1000 = 10000 ms.
        this( prefix, 200, 10 * 1000);
    }

    public NamedLogger( String prefix, int maxCapacity, long paceTime) {
        m_prefix = prefix;
        m_noFloodErr = new KeyPacer( maxCapacity, paceTime);
    }

    /**
     * Plain concatenation: addPrefix("x", "P") gives "P x", and a null on either side becomes the
     * text "null".
     */
    public static String addPrefix( String message, String prefix) {
        return prefix + " " + message;
    }

    @Override
    public boolean logAll() {
        return Control.logAll();
    }

    @Override
    public void log( String message) {
        String prefixed = addPrefix( message, m_prefix);
        S.log( prefixed);
    }

    @Override
    public boolean extLogEnabled() {
        return S.extLogEnabled();
    }

    @Override
    public void log( String message, boolean isImportant) {
        String prefixed = addPrefix( message, m_prefix);
        S.log( prefixed, isImportant);
    }

    @Override
    public void debug( String message) {
        String prefixed = addPrefix( message, m_prefix);
        S.debug( prefixed);
    }

    @Override
    public void warning( String message) {
        String prefixed = addPrefix( message, m_prefix);
        S.warning( prefixed);
    }

    @Override
    public void err( String message, Throwable ex) {
        String prefixed = addPrefix( message, m_prefix);
        S.err( prefixed, ex);
    }

    @Override
    public void err( String message) {
        String prefixed = addPrefix( message, m_prefix);
        S.err( prefixed);
    }

    @Override
    public void err( Exception ex) {
        // Only the exception's message is logged, not the exception itself, so no stack trace
        // reaches S here; a null message yields "prefix null".
        String prefixed = addPrefix( ex.getMessage(), m_prefix);
        S.err( prefixed);
    }

    @Override
    public String getErrorDetails( Throwable t) {
        return Log.errorDetails( t);
    }
}
