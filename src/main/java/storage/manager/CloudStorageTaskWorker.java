/*
 * Process-wide background worker thread named CloudStorageWorkerThread that runs cloud storage
 * tasks passed to addTask and logs any throwable that crashes it.
 */
package storage.manager;

import utils.BaseWorker;
import utils.S;

public class CloudStorageTaskWorker extends BaseWorker {

	public static volatile CloudStorageTaskWorker s_instance;
	/**
	 * Double-checked locking: the volatile field lets the lock-free fast path return an already
	 * published instance, and the recheck inside the lock stops two threads from each creating
	 * one.
	 */
	public static CloudStorageTaskWorker instance() {
		if (s_instance != null) {
			return s_instance;
		}

		synchronized (CloudStorageTaskWorker.class) {
			if (s_instance == null) {
				s_instance = new CloudStorageTaskWorker();
			}
		}
		return s_instance;
	}

	public CloudStorageTaskWorker() {
		super("CloudStorageWorkerThread");
		init();
	}

	public void addTask(final Runnable task) {
		registerTask(task);
	}

	@Override
	public void onError(final Thread t, final Throwable e) {
		S.err("Cloud Worker craashed", e);
	}
}
