/*
 * Keeps one named worker thread as a static singleton. initInstance creates and initializes it
 * once, tasks are queued through addTask or addTaskSafe, and destroy flushes pending work, stops
 * the thread and clears the reference.
 */
package com.lannelor.shared.app;

import utils.BaseWorker;
import utils.S;

public class AWorker extends BaseWorker {
    public static AWorker s_instance;

    public AWorker() {
        super(" WorkerThread");
    }

    public static void initInstance() {
        // A second call logs an error and keeps the existing worker.
        BaseWorker instance = AWorker.instance();
        if (instance != null) {
            S.err("Worker sub-system is already initialized!");
            return;
        }

        s_instance = new AWorker();
        s_instance.init();
    }

    /**
     * Silently drops the task when no worker exists.
     */
    public static void addTaskSafe(Runnable task) {
        BaseWorker instance = AWorker.instance();
        if (instance != null) {
            instance.registerTask(task);
        }
    }

    public void addTask(Runnable task) {
        registerTask(task);
    }

    public void finishAllTasks() {
        flush();
    }

    public static void destroy() {
        if (s_instance != null) {
            // Pending work is flushed before the thread is stopped; clearing the field afterwards
            // lets initInstance create a new worker.
            s_instance.finishAllTasks();
            s_instance.stopWork();
            s_instance = null;
        }
    }

    @Override
    public void onError(Thread t, Throwable e) {
        // Task errors are passed on to the default uncaught-exception handler.
        Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        exceptionHandler.uncaughtException(t, e);
    }

    public static AWorker instance() {
        return s_instance;
    }
}
