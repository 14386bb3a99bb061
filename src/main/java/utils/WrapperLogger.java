/*
 * An ILog decorator that adds a fixed prefix, through NamedLogger.addPrefix, to every message
 * before passing it to the wrapped logger. Flag queries and getErrorDetails pass straight through
 * unchanged.
 */
package utils;

import com.connection.util.ILog;

public class WrapperLogger implements ILog {
    public final ILog m_logger;
    /**
     * The constructor stores wrapperName here, and every message method uses it as the prefix.
     */
    public final String m_prefix;

    public WrapperLogger(ILog logger, String wrapperName) {
        m_logger = logger;
        m_prefix = wrapperName;
    }

    /**
     * logAll and extLogEnabled report the wrapped logger's settings, so the wrapper never changes
     * which messages get logged.
     */
    @Override
    public boolean logAll() {
        return m_logger.logAll();
    }

    @Override
    public void log(String what) {
        m_logger.log(NamedLogger.addPrefix(what, m_prefix));
    }

    @Override
    public void log(String what, boolean impo) {
        m_logger.log(NamedLogger.addPrefix(what, m_prefix), impo);
    }

    @Override
    public boolean extLogEnabled() {
        return m_logger.extLogEnabled();
    }

    @Override
    public void debug(String what) {
        m_logger.debug(NamedLogger.addPrefix(what, m_prefix));
    }

    @Override
    public void warning(String what) {
        m_logger.warning(NamedLogger.addPrefix(what, m_prefix));
    }

    @Override
    public void err(String msg, Throwable t) {
        m_logger.err(NamedLogger.addPrefix(msg, m_prefix), t);
    }

    @Override
    public void err(String msg) {
        m_logger.err(NamedLogger.addPrefix(msg, m_prefix));
    }

    @Override
    public void err(Exception e) {
        // The exception message is forwarded together with the throwable, so the stack trace reaches
        // the wrapped logger.
        m_logger.err(NamedLogger.addPrefix(e.getMessage(), m_prefix), e);
    }

    @Override
    public String getErrorDetails(Throwable e) {
        return m_logger.getErrorDetails(e);
    }
}
