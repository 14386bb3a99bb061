package feature.fyi.lib.model;

import java.util.concurrent.Executor;

/**
 * Runs the work of the FYI model (listener notifications) on its executor.
 */
public class FYIEngine
{
    private final Executor m_executor;

    public FYIEngine(final Executor executor)
    {
        m_executor = executor;
    }

    public void schedule(final Runnable task)
    {
        m_executor.execute(task);
    }
}
