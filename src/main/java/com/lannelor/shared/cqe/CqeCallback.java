/*
 * Turns the completion of a CQE service request into a single Runnable. Both fail and done switch
 * to the UI thread, store the reason or the response, and then run the callback, which reads
 * isRequestFailed() and cqeResponse() to learn the outcome.
 */
package com.lannelor.shared.cqe;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.connection.util.BaseUtils;

import cqe.CqeServiceResponse;

import utils.ICallback;
import utils.S;

public class CqeCallback implements ICallback
{
    public final Runnable m_responseCallback;
    public CqeServiceResponse m_cqeResponse;
    public String m_reason;

    public CqeCallback(Runnable responseCallback)
    {
        m_responseCallback = responseCallback;
    }

    public boolean isRequestFailed() { return BaseUtils.isNotNull(m_reason); }

    @Override
    public void fail(String reason)
    {
        BaseTwsPlatform.invokeInUIThread(() -> {
            m_reason = reason;
            S.err("CQE request fail: " + reason);
            m_responseCallback.run();
        });
    }

    @Override
    public void done(Object response)
    {
        // A response that is not a CqeServiceResponse throws ClassCastException here, on the
        // calling thread.
        done((CqeServiceResponse) response);
    }

    public void done(CqeServiceResponse cqeResponse)
    {
        BaseTwsPlatform.invokeInUIThread(() -> {
            m_cqeResponse = cqeResponse;
            m_responseCallback.run();
        });
    }

    public CqeServiceResponse cqeResponse() { return m_cqeResponse; }
}
