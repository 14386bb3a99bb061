/*
 * Waits for SSO parameters, then builds request headers and sends one HTTP request for a service
 * through the shared requester. The constructor captures the service, URL, extra headers, body,
 * caller callback and request type. Once the SSO manager delivers parameters, onSsoParams merges
 * the headers and hands a callback from createHttpCallback to the requester. Subclasses supply
 * header names, static headers and the HTTP callback. cancel detaches the listener and clears the
 * callback, after which later SSO results are ignored.
 */
package cqe;

import java.util.Map;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.ICallback;

public abstract class BaseSSOCallback implements RestWebAppSsoParamsMgr.ISsoParametersListener
{
    public BaseSSOCallback(final String serviceId, final String serviceURL,
                           final Map headerMap, final String postBody , final ICallback callBack, final HttpRequestExecutorProvider.RequestType type)     {
        m_serviceId = serviceId;
        m_serviceURL = serviceURL;
        m_serviceHeaders = headerMap;
        m_requestBody = postBody;
        m_callBack = callBack;
        m_type = type;
    }
    public ICallback getCallback()
    {
        return m_callBack;
    }
    @Override
    public void onSsoParams(final RestWebAppSsoParamsMgr.SsoResponseParamsHolder params)
    {
        // A null callback means cancel has run, so late SSO results are dropped silently.
        if (null != m_callBack)
        {
            if (!params.isValid())
            {
                m_callBack.fail("SSO token is invalid: " + params);
            }
            else
            {
                // createStaticHeads must return a mutable map, because the token, user and service
                // headers are put into it.
                final Map headers = createStaticHeads();
                headers.put(getHeaderKeyXYZAB(), params.xyzabToken());
                headers.put(getHeaderKeyUserId(), params.userId());
                headers.put(getHeaderKeyService(), getHeaderValueService());
                // Caller headers are added last, so a caller key equal to a static or SSO header
                // replaces that value.
                if(m_serviceHeaders!= null)
                {
                    headers.putAll(m_serviceHeaders);
                }
                ExecutedHTTPRequester.getInstance().sendRequest(
                        m_serviceId, m_serviceURL, headers, m_requestBody,
                        createHttpCallback(m_callBack), HttpRequestExecutorProvider.httpRequestExecutor(m_type));
            }
        }
    }
    @Override
    public void onSsoError(String errorText, final RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode code)
    {
        if (null != m_callBack)
        {
            m_callBack.fail(errorText);
        }
    }
    public void cancel()
    {
        // Checking the callback first keeps a second cancel from unregistering the listener again.
        if (null != m_callBack)
        {
            RestWebAppSsoParamsMgr.unregisterListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this);
        }
        m_callBack = null;
    }
    public abstract BaseHttpCallback createHttpCallback(ICallback callBack);
    public abstract String getHeaderKeyService();
    public abstract String getHeaderKeyXYZAB();
    public abstract String getHeaderKeyUserId();
    public abstract Map createStaticHeads();
    public abstract String getHeaderValueService();
    public final String m_serviceId;
    public final String m_serviceURL;
    public final Map m_serviceHeaders;
    public ICallback m_callBack = null;
    public final String m_requestBody;
    public HttpRequestExecutorProvider.RequestType m_type;
}
