/*
 * Base for SSO-authenticated HTTP callbacks: it fixes the header keys and the service header value
 * sent with each request and starts with no static headers. On cancel it first detaches the
 * CallbackProxy, so late results are dropped, and then runs the base cancel.
 */
package com.lannelor.shared.logos;

import cqe.BaseSSOCallback;
import cqe.HttpRequestExecutorProvider;

import java.util.HashMap;
import java.util.Map;

import ssoserver.SsoAction;

import utils.ICallback;

public abstract class BaseSSOAuthCallback extends BaseSSOCallback {
    public BaseSSOAuthCallback(String name, String url, Map headers, String postQuery, ICallback callback, HttpRequestExecutorProvider.RequestType requestType) {
        super(name, url, headers, postQuery, callback, requestType);
    }

    @Override public Map createStaticHeads()          { return new HashMap<>(); }
    @Override public String getHeaderKeyXYZAB()       { return "X-XYZAB";     }
    @Override public String getHeaderKeyService()     { return "X-SERVICE";   }
    @Override public String getHeaderValueService()   { return SsoAction.WEB_APP_ACTION.action();}
    @Override public String getHeaderKeyUserId()      { return "X-USERID";    }

    @Override
    public void cancel() {
        // Subclasses must pass a CallbackProxy as the callback, or this cast throws.
        CallbackProxy cb = (CallbackProxy) getCallback();
        if (cb != null)
            cb.cancel();
        super.cancel();
    }
}
