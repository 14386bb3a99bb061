/*
 * A NamedLogger that first logs through the parent as usual and then forwards the same call to any
 * number of extra ILog targets held in a copy-on-write ListenersList. Targets receive the text
 * with this logger's prefix already added, so a target that adds its own prefix puts it in front
 * of this one. Targets may be added and removed while calls are in progress; each call uses the
 * target set as it stood when notification began.
 */
package utils;

import com.connection.util.BaseError;
import com.connection.util.ILog;

public class MultiTargetLogger extends NamedLogger {
    /**
     * addIfAbsent keeps targets unique by equals, so adding the same logger twice still delivers
     * each message once.
     */
    public final ListenersList m_targets = new ListenersList();

    public MultiTargetLogger( String prefix) {
        super( prefix);
    }

    public void addTarget( ILog target) {
        m_targets.addIfAbsent( target);
    }

    public void removeTarget( ILog target) {
        m_targets.remove( target);
    }

    @Override
    public void log( String message) {
        // The parent writes to the global log; each target then gets "prefix message", e.g. prefix
        // "FIX" and message "up" become "FIX up".
        super.log( message);
        final String newMessage = addPrefix( message, m_prefix);
        m_targets.notifyListeners( new ListenersList.IListenerAction() {
            public void doAction( Object listener) {
                ((ILog) listener).log( newMessage);
            }
        });
    }

    @Override
    public void log( String message, boolean isImportant) {
        super.log( message, isImportant);
        final String newMessage = addPrefix( message, m_prefix);
        m_targets.notifyListeners( new ListenersList.IListenerAction() {
            public void doAction( Object listener) {
                ((ILog) listener).log( newMessage, isImportant);
            }
        });
    }

    @Override
    public void err( Exception ex) {
        super.err( ex);
        // Targets get ex.toString() (class name plus message) together with the exception itself,
        // while the parent logs only ex.getMessage().
        final String newMessage = addPrefix( ex.toString(), m_prefix);
        m_targets.notifyListeners( new ListenersList.IListenerAction() {
            public void doAction( Object listener) {
                ((ILog) listener).err( newMessage, ex);
            }
        });
    }

    @Override
    public void err( String message) {
        super.err( message);
        final String newMessage = addPrefix( message, m_prefix);
        m_targets.notifyListeners( new ListenersList.IListenerAction() {
            public void doAction( Object listener) {
                ((ILog) listener).err( newMessage);
            }
        });
    }

    @Override
    public void err( String message, final Throwable ex) {
        super.err( message, ex);
        final String newMessage = addPrefix( message, m_prefix);
        m_targets.notifyListeners( new ListenersList.IListenerAction() {
            public void doAction( Object listener) {
                ((ILog) listener).err( newMessage, ex);
            }
        });
    }

    @Override
    public void err( final BaseError error) {
        // Unlike the other methods, the BaseError is forwarded to targets unchanged, with no
        // prefix added.
        super.err( error);
        m_targets.notifyListeners( new ListenersList.IListenerAction() {
            public void doAction( Object listener) {
                ((ILog) listener).err( error);
            }
        });
    }

    @Override
    public void warning( String message) {
        super.warning( message);
        final String newMessage = addPrefix( message, m_prefix);
        m_targets.notifyListeners( new ListenersList.IListenerAction() {
            public void doAction( Object listener) {
                ((ILog) listener).warning( newMessage);
            }
        });
    }

    @Override
    public void debug( String message) {
        super.debug( message);
        final String newMessage = addPrefix( message, m_prefix);
        m_targets.notifyListeners( new ListenersList.IListenerAction() {
            public void doAction( Object listener) {
                ((ILog) listener).debug( newMessage);
            }
        });
    }
}
