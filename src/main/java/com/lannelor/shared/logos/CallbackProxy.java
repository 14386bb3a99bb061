/*
 * Wraps an ICallback so it can be detached: once cancel nulls the target, later done and fail
 * calls are dropped.
 */
package com.lannelor.shared.logos;

import com.lannelor.shared.util.IBaseCallBack;

import utils.ICallback;

public class CallbackProxy implements ICallback {
    public ICallback m_callback;

    public CallbackProxy(ICallback callback) { m_callback = callback; }

    @Override
    public void fail(String str) {
        // Read once into a local, so a cancel between the check and the call cannot cause a null
        // dereference.
        ICallback callback = m_callback;
        if (callback != null)
            callback.fail(str);
    }

    @Override
    public void done(Object result) {
        IBaseCallBack callback = m_callback;
        if (callback != null)
            callback.done(result);
    }

    public void cancel() {
        m_callback = null;
    }
}
