/*
 * Logger base that puts a fixed prefix and a space before each message and hands it to the
 * subclass write methods. The NoFlood variants ask a per-logger KeyPacer first, so a repeated key
 * is dropped until its pace interval (10 seconds by default) has passed; the pacer tracks up to
 * 200 keys by default.
 */
package com.ib.utils;

import java.util.concurrent.TimeUnit;

public abstract class BaseNamedLogger {
    public final String m_prefix;
    public final KeyPacer m_noFloodErr;

    public BaseNamedLogger(String prefix) {
        this(prefix, 200, TimeUnit.SECONDS.toMillis(10));
    }

    public BaseNamedLogger(String prefix, long keyPaceMs) {
        this(prefix, 200, keyPaceMs);
    }

    public BaseNamedLogger(String prefix, int capacity, long keyPaceMs) {
        m_prefix = prefix;
        m_noFloodErr = new KeyPacer(capacity, keyPaceMs);
    }

    public void log(String text, boolean bothStdErrAndOut) {
        writeLog(addPrefix(text, m_prefix), bothStdErrAndOut);
    }

    public static String addPrefix(String text, String prefix) {
        // A null prefix or text appears as the word null, as string concatenation renders it.
        return prefix + ' ' + text;
    }

    public void log(String text) {
        writeLog(addPrefix(text, m_prefix));
    }

    public void debug(String text) {
        writeDebug(addPrefix(text, m_prefix));
    }

    public void warning(String text) {
        writeWarning(addPrefix(text, m_prefix));
    }

    /**
     * Messages under the same key share one pacer slot, so different texts under that key suppress
     * each other.
     */
    public void warningNoFlood(String key, String text) {
        if (keyBelowFloodLimit(key)) {
            writeWarning(addPrefix(text, m_prefix));
        }
    }

    public void err(String text, Throwable th) {
        writeError(addPrefix(text, m_prefix), th);
    }

    public void err(String text) {
        writeError(addPrefix(text, m_prefix), null);
    }

    public void errNoFlood(String key, String text) {
        if (keyBelowFloodLimit(key)) {
            writeError(addPrefix(text, m_prefix), null);
        }
    }

    public final boolean keyBelowFloodLimit(String key) {
        return m_noFloodErr.allowed(key);
    }

    public abstract void writeLog(String text);

    public abstract void writeLog(String text, boolean useBothStreams);

    public abstract void writeError(String text, Throwable th);

    public abstract void writeDebug(String text);

    public abstract void writeWarning(String text);
}
