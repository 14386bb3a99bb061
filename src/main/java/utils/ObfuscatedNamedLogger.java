package utils;

import com.lannelor.shared.util.BaseUIUtil;

/**
 * Same as NamedLogger but use BaseUIUtil.obfuscateUserMentionsForLog(msg) before log,err,warning,debug
 */
public class ObfuscatedNamedLogger extends NamedLogger {
    public ObfuscatedNamedLogger( String prefix) {
        super( prefix);
    }

    @Override
    public void log( String message) {
        super.log( BaseUIUtil.obfuscateUserMentionsForLog( message));
    }

    @Override
    public void log( String message, boolean isImportant) {
        super.log( BaseUIUtil.obfuscateUserMentionsForLog( message), isImportant);
    }

    @Override
    public void err( String message) {
        super.err( BaseUIUtil.obfuscateUserMentionsForLog( message));
    }

    @Override
    public void err( String message, Throwable ex) {
        // The exception is forwarded untouched; only the message text is rewritten.
        super.err( BaseUIUtil.obfuscateUserMentionsForLog( message), ex);
    }

    @Override
    public void err( Exception ex) {
        // Calls NamedLogger's single-string err with the rewritten ex.getMessage(), so the
        // exception object and its stack trace are not passed on.
        super.err( BaseUIUtil.obfuscateUserMentionsForLog( ex.getMessage()));
    }

    @Override
    public void warning( String message) {
        super.warning( BaseUIUtil.obfuscateUserMentionsForLog( message));
    }

    @Override
    public void debug( String message) {
        super.debug( BaseUIUtil.obfuscateUserMentionsForLog( message));
    }
}
