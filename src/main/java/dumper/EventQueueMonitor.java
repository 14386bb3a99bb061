package dumper;

import com.lannelor.shared.app.ADeviceInfo;
import com.connection.dumper.ThreadDumpable;
import com.connection.dumper.ThreadsDumper;

import utils.S;

public class EventQueueMonitor {

	private static final long TIMESTAMP_PERIOD = 2000;	// interval for timestamp delivery
	private static final long RESPONSE_TIMEOUT = 500;	// report if timestamp is delivered too long
	public static EventQueueMonitor s_instance;		// singleton

	public final IEventQueueInvoker m_invoker;			// wrapper for EventQueue facilities (activate serves as communication channel)
	public EventQueueMonitorThread m_thread;			// thread for EventQueue controlling
	/**
	 * Read by the monitor thread without synchronization, so a change may not be seen at once.
	 */
	public boolean m_paused;							// main thread notifies EventQueueMonitor about it's moving to background

	/**
	 * The monitor thread starts only when the invoker reports debug mode; otherwise m_thread stays
	 * null and cleanup does nothing.
	 */
	public EventQueueMonitor(IEventQueueInvoker invoker) {
		m_invoker = invoker;

		if (ADeviceInfo.isDailyOrDev())
			ThreadsDumper.instance().safeThreadsCount((byte)15);

		if (!invoker.isDebug()) return;

		m_thread = new EventQueueMonitorThread();
		m_thread.start();
		if (S.extLogEnabled()) S.log("EventQueueMonitor started.");
	}

	public static void onPause() {
		EventQueueMonitor mon = s_instance;
		if (mon == null)
			S.err("onPause: EventQueueMonitor is not activated!");
		else
			mon.pause();
	}

	public static void onResume() {
		EventQueueMonitor mon = s_instance;
		if (mon == null)
			S.err("onResume: EventQueueMonitor is not activated!");
		else
			mon.resume();
	}

	public final void cleanup() {
		if (m_thread != null && m_thread.isAlive()) {
			try {
				m_thread.interrupt();
			} catch (Throwable t) {
				S.err("Error on EventQueue thread cleanup!", t);
			}
			if (S.extLogEnabled()) S.log("EventQueueMonitor stopped.");
		}
	}

	/**
	 * The first call wins; later calls only log an error and keep the first invoker.
	 */
	public static void activate(IEventQueueInvoker invoker) {
		if (s_instance == null)
			s_instance = new EventQueueMonitor(invoker);
		else
			S.err("Duplicate EventQueueMonitor activation call!");
	}

	public static void destroy() {
		EventQueueMonitor mon = s_instance;
		if (mon == null)
			S.err("EventQueueMonitor is not activated!");
		else
			mon.cleanup();
	}

	public final void pause() {
		m_paused = true;
	}

	public final void resume() {
		m_paused = false;
	}

	//---------------- EventQueue Monitor Thread ----------

	public class EventQueueMonitorThread extends ThreadDumpable {
		public final Object m_mutex = new Object();

		public EventQueueMonitorThread() {
			super("EQM");
		}

		@Override
		public void runGuarded() {
			synchronized(m_mutex) {
				Timestamp timestamp = null;
				// Only one timestamp is in flight at a time; a new one is posted only after the
				// previous one has run.
				while (isAlive() && active()) {
					
					// deliver new timestamp if not paused, already delivered and event thread is present
					if (!m_paused && timestamp == null && m_invoker.hasEventThread()) {
						timestamp = new Timestamp(System.currentTimeMillis());
						m_invoker.invokeLater(timestamp);
					}

					// sleep up to the next timestamp in 2 seconds
					try {
						// wait releases m_mutex so Timestamp.run can take it, set the flag and
						// wake this thread early.
						m_mutex.wait(TIMESTAMP_PERIOD);	// always release mutex here to let put timestamp into the queue
					} catch (InterruptedException e) {
						break;
					}

					if (timestamp == null) continue;
					// timestamp was delivered, but maybe is not handled. Calculate delivery time
					long timeDiff = System.currentTimeMillis() - timestamp.m_timestamp;

					reportTimestampDelivery(timestamp, timeDiff);

					// wait for the next timestamp (if not alted above)
					if (timeDiff < TIMESTAMP_PERIOD)
						try {
							Thread.sleep(TIMESTAMP_PERIOD - timeDiff);
						} catch (InterruptedException e) {
							break;
						}

					// An undelivered timestamp is kept, so every later pass reports it again with
					// its growing age.
					if (timestamp.delivered())
						timestamp = null;	// may deliver the next timestamp
				}
			}
		}

		/**
		 * Logs only when the event is still undelivered or took at least RESPONSE_TIMEOUT (500
		 * ms).
		 */
		public final void reportTimestampDelivery(Timestamp timestamp, long timeDiff) {
			if (timestamp.delivered() && timeDiff < RESPONSE_TIMEOUT) return;

			StringBuilder sb = new StringBuilder("....Event ");
			if (!timestamp.delivered())
				sb.append("NOT");
			sb.append(" delivered  in ");
			sb.append(timeDiff);
			sb.append(" ms....");
			if (m_paused)
				sb.append(" paused");

			S.log(sb.toString(), true);
		}

		//----------------- Timestamp -----------------
		public class Timestamp implements Runnable {
			public final long m_timestamp;
			public boolean m_delivered;

			public Timestamp(long timestamp) {
				m_timestamp = timestamp;
			}

			@Override
			public void run() {
				synchronized(m_mutex) {
					m_delivered = true;
					m_mutex.notifyAll();
				}
			}

			public boolean delivered() {
				return m_delivered;
			}
		}
	}
}
