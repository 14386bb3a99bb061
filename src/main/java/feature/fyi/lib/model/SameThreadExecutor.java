/*
 * Runs every task synchronously on the calling thread, so submit and invokeAll inherited from
 * AbstractExecutorService finish the work before returning; shutdown only sets a flag, which both
 * isShutdown and isTerminated report.
 */
package feature.fyi.lib.model;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SameThreadExecutor extends AbstractExecutorService
{
    public final AtomicBoolean m_shutdown = new AtomicBoolean();

    public SameThreadExecutor()
    {
        super();
    }

    @Override
    public void shutdown()
    {
        m_shutdown.set(true);
    }

    @Override
    public List shutdownNow()
    {
        shutdown();
        // No task is ever queued, so there is never pending work to hand back.
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown()
    {
        return m_shutdown.get();
    }

    @Override
    public boolean isTerminated()
    {
        return m_shutdown.get();
    }

    @Override
    public void execute(Runnable command)
    {
        command.run();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit)
    {
        // Returns true at once because each task has already finished by the time its execute call
        // returned.
        return true;
    }
}
