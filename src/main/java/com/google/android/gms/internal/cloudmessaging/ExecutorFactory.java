/*
 * Creates executors backed by one thread each, built with the given thread factory. Each is
 * wrapped so callers cannot cast it back and change its pool settings.
 */
package com.google.android.gms.internal.cloudmessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ExecutorFactory implements zzb {
    @Override
    public final ExecutorService zza(ThreadFactory paramThreadFactory, int paramInt)
    {
        TimeUnit localTimeUnit = TimeUnit.SECONDS;
        LinkedBlockingQueue localLinkedBlockingQueue = new LinkedBlockingQueue();
        // With one core thread, one max thread and an unbounded queue, tasks run one at a time in
        // submission order, and extra tasks wait instead of adding threads.
        ThreadPoolExecutor localThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 60, localTimeUnit, localLinkedBlockingQueue, paramThreadFactory);
        // Lets the single thread end after 60 idle seconds; the next task starts a new one from
        // the factory.
        localThreadPoolExecutor.allowCoreThreadTimeOut(true);

        return Executors.unconfigurableExecutorService(localThreadPoolExecutor);
    }

    @Override
    public final ScheduledExecutorService zza(int paramInt1, ThreadFactory paramThreadFactory, int paramInt2)
    {
        // A scheduled pool with one core thread, so delayed tasks run one at a time.
        return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1, paramThreadFactory));
    }
}
