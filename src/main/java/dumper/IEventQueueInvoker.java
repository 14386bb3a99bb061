/*
 * Event-thread access used by EventQueueMonitor: a presence check, a debug flag and queuing of
 * Runnables.
 */
package dumper;

public interface IEventQueueInvoker {
	boolean hasEventThread();
	boolean isDebug();
	void invokeLater(Runnable r);
}
