/*
 * Base for CQE failure handling that forwards error text to the callback given at construction.
 */
package cqe;

import utils.ICallback;

public abstract class CqeFailProcessor
{
    public CqeFailProcessor(final ICallback callback)
    {
        m_callback = callback;
    }
    public void fail(final String errorText)
    {
        m_callback.fail(errorText);
    }
    public final ICallback m_callback;
}
