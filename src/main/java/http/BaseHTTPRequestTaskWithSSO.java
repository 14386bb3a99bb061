/*
 * Gets SSO parameters before the request is sent and again after a 401, adds them to the headers
 * and query parameters, and resubmits the task. init does not call the base init; while the task
 * is not ready it asks RestWebAppSsoParamsMgr for parameters of ssoTypeForWebApps() with this task
 * as listener, so unless onSsoParams has already marked it ready, run returns without connecting.
 * onSsoParams unregisters the listener and, for a valid holder, adds the headers, marks the task
 * ready and calls sendRequest. onSsoError unregisters and reports the error.
 */
package http;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ssoserver.RestWebAppSsoParamsMgr;

public abstract class BaseHTTPRequestTaskWithSSO extends BaseHTTPRequestTask implements RestWebAppSsoParamsMgr.ISsoParametersListener {
    public final Context m_context;

    public BaseHTTPRequestTaskWithSSO(HTTPRequester httpCommunication,
                                                 String url,
                                                 String requestBody,
                                                 Map<String, String> addedHeaders,
                                                 Map<String, String> addedUrlParams,
                                         Context context) {
        super(httpCommunication, url, requestBody, addedHeaders, addedUrlParams);
        m_context = context;
    }

    public BaseHTTPRequestTaskWithSSO(HTTPRequester httpCommunication,
                                                 String url,
                                                 String requestBody,
                                                 String requestType,
                                                 Map<String, String> addedHeaders,
                                                 Map<String, String> addedUrlParams,
                                         Context context) {
        super(httpCommunication, url, requestBody, requestType, addedHeaders, addedUrlParams);
        m_context = context;
    }

    @Override
    public void init() {
        // Skipped once onSsoParams has set the flag, so the resubmitted run goes straight to the
        // request without asking for parameters again.
        if (!m_readyForExecute) {
            m_logger.log(".init");
            RestWebAppSsoParamsMgr.requestOrGetSsoParams(m_context,
                    ssoTypeForWebApps(),
                    this
            );
        }
    }

    public abstract RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoTypeForWebApps();

    @Override
    public void onSsoError(String error, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode errorCode) {
        m_logger.err(".onSsoError error = " + error + " errorCode = " + errorCode);
        RestWebAppSsoParamsMgr.unregisterListener(ssoTypeForWebApps(), this);
        m_requester.notifyError(this, error);
    }

    @Override
    public boolean onAuthRequired() {
        m_logger.log(".onAuthRequired");
        // Returning true stops tryToAuthorize from reporting an error; the request is repeated
        // only when onSsoParams calls sendRequest, and the new X-XYZAB and X-USERID values replace
        // the old ones because put overwrites existing keys.
        RestWebAppSsoParamsMgr.requestOrGetSsoParams(m_context,
                ssoTypeForWebApps(),
                this,
                true
        );
        return true;
    }

    @Override
    public void onSsoParams(RestWebAppSsoParamsMgr.SsoResponseParamsHolder ssoRespHolder) {
        m_logger.log(".onSsoParams ssoRespHolder = " + ssoRespHolder);
        RestWebAppSsoParamsMgr.unregisterListener(ssoTypeForWebApps(), this);
        // An invalid holder ends the task with an error and leaves it not ready.
        if (!ssoRespHolder.isValid()) {
            m_requester.notifyError(this, "SSO token is invalid: " + ssoRespHolder);
        } else {
            m_headers.putAll(mandatoryHeaders());
            m_headers.putAll(prepareAllHeadersWithSSO(ssoRespHolder));
            m_urlParams.putAll(prepareAllParamsWithSSO(ssoRespHolder));
            m_readyForExecute = true;
            m_requester.sendRequest(this);
        }
    }

    public Map<String, String> prepareAllHeadersWithSSO(RestWebAppSsoParamsMgr.SsoResponseParamsHolder ssoRespHolder) {
        Map<String, String> resHeaders = new HashMap<>();
        resHeaders.put("X-XYZAB", ssoRespHolder.xyzabToken());
        resHeaders.put("X-USERID", ssoRespHolder.userId());
        return resHeaders;
    }

    public Map<String, String> prepareAllParamsWithSSO(RestWebAppSsoParamsMgr.SsoResponseParamsHolder ssoRespHolder) {
        // Adds no query parameters unless a subclass overrides this.
        return new HashMap<>();
    }
}
