/*
 * Response handler for SSO-authenticated requests that unregisters its SSO parameters listener for
 * the REUTERS2 web-app type once the request ends, whether through done or fail. A 401 reply is
 * turned into a failure, because credentials were already sent, so that path unregisters the
 * listener as well.
 */
package com.lannelor.shared.logos;

import cqe.BaseHttpCallback;
import cqe.BaseHttpCallbackResult;
import cqe.CqeFailProcessor;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.ICallback;

public abstract class BaseSSOAuthHttpCallback extends CqeFailProcessor implements BaseHttpCallback {
    public String m_id;
    public RestWebAppSsoParamsMgr.ISsoParametersListener m_ssoCallback;

    public BaseSSOAuthHttpCallback(String id, ICallback callback, RestWebAppSsoParamsMgr.ISsoParametersListener ssoCallback) {
        super(callback);
        m_ssoCallback = ssoCallback;
        m_id = id;
    }

    @Override
    public void done(Object result) {
        done((BaseHttpCallbackResult) result);
    }

    /**
     * Overrides that deliver results must call super.done so the listener is unregistered.
     */
    public void done(BaseHttpCallbackResult result) {
        RestWebAppSsoParamsMgr.unregisterListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, m_ssoCallback);
    }

    @Override
    public boolean onAuthRequired(String cookieUrl) {
        fail("Callback id: " + m_id + ", BaseHttpCallback.onAuthRequired(...) is called because " +
                "UNAUTHORIZED(401) response code arrived. We have already got credentials from SSO " +
                "and sent these in the HTTP request so no further authentication required.");

        return false;
    }

    @Override
    public void fail(String errorText) {
        RestWebAppSsoParamsMgr.unregisterListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, m_ssoCallback);
        super.fail(errorText);
    }
}
