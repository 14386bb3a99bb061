/*
 * Base for the logging worker. Three ILog front ends (common, IbKey and the push one) each turn a
 * call into a LogRunnable queued with registerTask. When that task runs, it formats the text and
 * writes it to a fixed set of LogImplementation sinks supplied by the concrete subclass. The front
 * ends and the singleton are static, so setup order matters: construct the subclass, then pass it
 * to instance(Log), which installs it, registers the common logger with BaseLog and calls init.
 * Reset and close take outMutex then mutex and call flush before touching the sinks.
 */
package utils;

import com.connection.util.BaseLog;
import com.connection.util.ILog;

import control.Control;

// common stuff for all log implementations
public abstract class Log extends BaseWorker {

    public abstract LogImplementation getSystemLogImplementation();

    public abstract LogImplementation getTraderLogImplementation();

    public abstract LogImplementation getIbKeyLogImplementation();

    public abstract LogImplementation getRaltaRaLogImplementation();

    public abstract boolean needsRaltaRaLog();

    public abstract boolean addLogFiles( TarArchive tarArhchive);


    public static Log s_instance;

    public static ILog s_commonLog;
	public static ILog s_ibKeyLog;
	public static ILog s_raltaRaLog;

    /**
     * Every new Log replaces the static front-end loggers with inner-class instances bound to
     * itself, so after a second construction, calls through them reach the newer Log.
     */
    public Log() {
        super( " LogThread");
        s_commonLog = new CommonLog();
        s_ibKeyLog = new IbKeyLog();
		// needsRaltaRaLog is abstract and is called here, inside the superclass constructor, so the
		// subclass's own fields are not yet initialised when it runs.
		s_raltaRaLog = needsRaltaRaLog() ? new RaltaRaLog() : null;
    }
    
    /**
     * Requires instance(Log) to have run first, since it dereferences s_instance before clearing
     * it.
     */
    public static void destroy() {
        s_instance.stopWork();
        s_instance = null;
    }

    /**
     * Subclasses must return non-null system, trader and IbKey implementations, because only the
     * push log implementation is null-checked here.
     */
    public void applyConfig() {
        getSystemLogImplementation().applyConfig();
        getTraderLogImplementation().applyConfig();
        getIbKeyLogImplementation().applyConfig();
		// The push log implementation may be null when needsRaltaRaLog is false, so it is checked
		// before use.
		LogImplementation raltaRaLog = getRaltaRaLogImplementation();
		if( raltaRaLog != null) {
			raltaRaLog.applyConfig();
		}
    }

    public void resetTraderLog() {
        String threadName = Thread.currentThread().getName();

        // Locks are always taken outMutex first and then mutex, the same order as in the other
        // reset and close methods; flush runs before resetImpl so output queued so far is handled
        // before the trader log is reset.
        synchronized (outMutex()) {
            synchronized (mutex()) {
                flush();
                getTraderLogImplementation().resetImpl( threadName);
            } 
        }
    }

	/**
	 * Same lock order and flush as resetTraderLog, but it resets the IbKey implementation and the
	 * optional push one; the trader and system implementations are left alone.
	 */
	public void resetIbKeyAndPushLog() {
		String threadName = Thread.currentThread().getName();

		synchronized (outMutex()) {
			synchronized (mutex()) {
				flush();
				getIbKeyLogImplementation().resetImpl( threadName);
				LogImplementation raltaRaLogImpl = getRaltaRaLogImplementation();
				if( raltaRaLogImpl != null) {
					raltaRaLogImpl.resetImpl( threadName);
				}
			}
		}
	}

    /**
     * Closes the trader, IbKey and optional push implementations under both locks after a flush;
     * the system implementation is not closed here.
     */
    public void close() {
        synchronized (outMutex()) {
            synchronized (mutex()) {
                flush();
                getTraderLogImplementation().closeImpl();
                getIbKeyLogImplementation().closeImpl();
				LogImplementation raltaRaLogImpl = getRaltaRaLogImplementation();
				if( raltaRaLogImpl != null) {
					raltaRaLogImpl.closeImpl();
				}
            } 
        }
    }

    /**
     * Joins the throwable's message and its class name through StringUtils.concatAll, with ",
     * class: " between them.
     */
    public static String errorDetails(Throwable t) {
        return StringUtils.concatAll(t.getMessage(), ", class: ", t.getClass().getName());
    }
    
    /**
     * Builds prefix + "[" + thread + "]: " + message, e.g. prefix "WARN ", thread "main" and
     * message "x" give "WARN [main]: x"; a null prefix is simply omitted.
     */
    public static String formMessage(String prefix, String message, String threadName) {
        StringBuilder sb = prefix != null ? new StringBuilder(prefix) : new StringBuilder();
        sb.append('[');
        sb.append(threadName);
        sb.append("]: ");
        sb.append(message);
        return sb.toString();
    } // end of formMessage


    public static ILog commonLogInstance() {
        return s_commonLog;
    }

    public static ILog ibKeyLogInstance() {
        return s_ibKeyLog;
    }

	/**
	 * Returns null when the constructing subclass answered false from needsRaltaRaLog.
	 */
	public static ILog raltaRaLogInstance() {
		return s_raltaRaLog;
	}

    /**
     * @return the log instance.
     * */
    public static Log instance() {
        return s_instance;
    }

    /**
     * Must be called after the Log is constructed, because the s_commonLog handed to BaseLog is
     * the one created by the most recent Log constructor; init runs only after the instance is
     * installed.
     */
    public static void instance( Log logInstance) {
        s_instance = logInstance;
        BaseLog.instance( s_commonLog);
        s_instance.init();
    }


	/**
	 * Both fields are set when the task object is created on the calling thread, so run, which
	 * executes whenever the queued task is processed, reports the caller's thread and the creation
	 * time.
	 */
	public abstract static class LogRunnable implements Runnable {
        public final String m_threadName = Thread.currentThread().getName();
        public final long m_millis = System.currentTimeMillis();
    }


    /**
     * Shared ILog behaviour: the short log and err overloads delegate to the two-argument forms
     * that each subclass queues, and extLogEnabled asks the system implementation.
     */
    public abstract class BaseAbstractLog implements ILog {
        @Override
        public boolean logAll() {
            return Control.logAll();
        }

        @Override
        public boolean extLogEnabled() {
            return Log.this.getSystemLogImplementation().extLogEnabledImpl();
        }

        @Override
        public String getErrorDetails( Throwable t) {
            return Log.errorDetails( t);
        }

        @Override
        public void log( String message) {
            log( message, false);
        }

        @Override
        public void err( String message) {
            err( message, null);
        }

        @Override
        public void err( Exception ex) {
            // Passes a null message so the two-argument err falls back to ex.getMessage().
            err( null, ex);
        }
    }


    /**
     * Queues each entry to the system and trader implementations.
     */
    public class CommonLog extends BaseAbstractLog {
        @Override
        public void log( String message, boolean isImportant) {
            registerTask( new LogRunnable() {
                public void run() {
                    String text = formMessage( null, message, m_threadName);
                    Log.this.getSystemLogImplementation().logImpl( text, isImportant, m_millis);
                    Log.this.getTraderLogImplementation().logImpl( text, isImportant, m_millis);
                }
            });
        }

        /**
         * Debug text is passed raw, without formMessage's thread tag and without the capture time.
         */
        @Override
        public void debug( String message) {
            registerTask( new LogRunnable() {
                public void run() {
                    Log.this.getSystemLogImplementation().debugImpl( message);
                    Log.this.getTraderLogImplementation().debugImpl( message);
                }
            });
        }

        @Override
        public void warning( String message) {
            registerTask( new LogRunnable() {
                public void run() {
                    String text = formMessage( "WARN ", message, m_threadName);
                    Log.this.getSystemLogImplementation().warningImpl( text, m_millis);
                    Log.this.getTraderLogImplementation().warningImpl( text, m_millis);
                }
            });
        }

        @Override
        public void err( String message, Throwable ex) {
            registerTask( new LogRunnable() {
                public void run() {
                    String msg;
                    // An explicit message wins; the exception's message is used only when the
                    // message is null and an exception is present, e.g. err(null, ex) logs
                    // ex.getMessage() and err(null, null) formats a null message.
                    if( ex == null || message != null) {
                        msg = message;
                    } else {
                        msg = ex.getMessage();
                    }
                    msg = formMessage( "ERR ", msg, m_threadName);
                    Log.this.getSystemLogImplementation().errImpl( msg, ex, m_millis);
                    Log.this.getTraderLogImplementation().errImpl( msg, ex, m_millis);
                }
            });
        }
    }


    /**
     * Created only when needsRaltaRaLog returned true; every method writes to the system and push
     * implementations and uses the latter without a null check.
     */
    public class RaltaRaLog extends BaseAbstractLog {
        @Override
        public void log( String message, boolean isImportant) {
            registerTask( new LogRunnable() {
                public void run() {
                    String text = formMessage( null, message, m_threadName);
                    Log.this.getSystemLogImplementation().logImpl( text, isImportant, m_millis);
                    Log.this.getRaltaRaLogImplementation().logImpl( text, isImportant, m_millis);
                }
            });
        }

        @Override
        public void debug( String message) {
            registerTask( new LogRunnable() {
                public void run() {
                    Log.this.getSystemLogImplementation().debugImpl( message);
                    Log.this.getRaltaRaLogImplementation().debugImpl( message);
                }
            });
        }

        @Override
        public void warning( String message) {
            registerTask( new LogRunnable() {
                public void run() {
                    String text = formMessage( "WARN ", message, m_threadName);
                    Log.this.getSystemLogImplementation().warningImpl( text, m_millis);
                    Log.this.getRaltaRaLogImplementation().warningImpl( text, m_millis);
                }
            });
        }

        @Override
        public void err( String message, Throwable ex) {
            registerTask( new LogRunnable() {
                public void run() {
                    String msg;
                    // Same message selection as CommonLog.err: the explicit message, else the
                    // exception's message.
                    if( ex == null || message != null) {
                        msg = message;
                    } else {
                        msg = ex.getMessage();
                    }
                    msg = formMessage( "ERR ", msg, m_threadName);
                    // Errors from this logger go to the system log and the push log
                    // implementation, not to the trader log.
                    Log.this.getSystemLogImplementation().errImpl( msg, ex, m_millis);
                    Log.this.getRaltaRaLogImplementation().errImpl( msg, ex, m_millis);
                }
            });
        }
    }


    /**
     * Fans each entry out to the system, trader and IbKey implementations, so IbKey messages also
     * appear in the common logs.
     */
    public class IbKeyLog extends BaseAbstractLog {
        @Override
        public void log( String message, boolean isImportant) {
            registerTask( new LogRunnable() {
                public void run() {
                    String text = formMessage( null, message, m_threadName);
                    Log.this.getSystemLogImplementation().logImpl( text, isImportant, m_millis);
                    Log.this.getTraderLogImplementation().logImpl( text, isImportant, m_millis);
                    Log.this.getIbKeyLogImplementation().logImpl( text, isImportant, m_millis);
                }
            });
        }

        @Override
        public void debug( String message) {
            registerTask( new LogRunnable() {
                public void run() {
                    Log.this.getSystemLogImplementation().debugImpl( message);
                    Log.this.getTraderLogImplementation().debugImpl( message);
                    Log.this.getIbKeyLogImplementation().debugImpl( message);
                }
            });
        }

        @Override
        public void warning( String message) {
            registerTask( new LogRunnable() {
                public void run() {
                    String text = formMessage( "WARN ", message, m_threadName);
                    Log.this.getSystemLogImplementation().warningImpl( text, m_millis);
                    Log.this.getTraderLogImplementation().warningImpl( text, m_millis);
                    Log.this.getIbKeyLogImplementation().warningImpl( text, m_millis);
                }
            });
        }

        @Override
        public void err( String message, Throwable ex) {
            registerTask( new LogRunnable() {
                public void run() {
                    String msg;
                    if( ex == null || message != null) {
                        msg = message;
                    } else {
                        msg = ex.getMessage();
                    }
                    msg = formMessage( "ERR ", msg, m_threadName);
                    Log.this.getSystemLogImplementation().errImpl( msg, ex, m_millis);
                    Log.this.getTraderLogImplementation().errImpl( msg, ex, m_millis);
                    Log.this.getIbKeyLogImplementation().errImpl( msg, ex, m_millis);
                }
            });
        }
    }
}
