/*
 * Sends REST calls to backend services whose host is resolved at run time from the links cache. It
 * falls back to a fixed default host when no link is cached or the lookup fails. Each public
 * request method builds its path, query parameters and headers, then passes them to
 * resolveAPIHostAndRequest, which appends the path to the host and sends an SSO-enabled task
 * through the shared HTTP requester. Replies arrive as raw bytes and are turned into a string.
 * JSONCallback or JSONArrayCallback may then parse that string before it reaches the caller's
 * callback, and a parse failure is reported through fail.
 */
package com.lannelor.shared.web;

import android.content.Context;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.uar.UserAccessRight;
import com.lannelor.shared.util.TwsThemeUtils;

import control.Control;
import control.LinksCache;

import cqe.CQEManager;

import http.BaseHTTPRequestTaskWithSSO;
import http.HTTPRequester;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import links.ILinksProcessor;
import links.LinkData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import utils.FeaturesHelper;
import utils.ICallback;
import utils.S;

public abstract class ImpactRemoteAPI {

    /**
     * The callback is not wrapped, so it receives the reply as a plain string.
     */
    public static void restoreUserSettings(Context context, ICallback callback) {
        resolveAPIHostAndRequest(context, "tws.proxy/impact/settings/restore", null, "POST",
                null, null,
                callback);
    }

    public static void loadUserSettings(Context context, String accountNumbers, ICallback callback) {
        Map urlParams = new HashMap();
        urlParams.put("accounts", accountNumbers);
        resolveAPIHostAndRequest(context, "tws.proxy/impact/settings/load", null, "GET",
                null, urlParams,
                new JSONCallback(callback));
    }


    /**
     * The user id is sent as the POST body, and the reply must parse as a JSON array.
     */
    public static void fetchCESConfiguration(Context context, String userId, ICallback callback) {
        JSONArrayCallback orig = new JSONArrayCallback(callback);
        resolveAPIHostAndRequest(context, "tws.proxy/ces/config", userId, "POST", null, null, orig);
    }

    public static void requestPopularList(Context context, String userId, ICallback callback) {
        Map urlParams = new HashMap();
        urlParams.put("id", userId);
        resolveAPIHostAndRequest(context, "tws.proxy/impact/popular/get", null, "GET",
                null, urlParams,
                new JSONCallback(callback));
    }

    /**
     * The user id goes out under the "platform" query parameter.
     */
    public static void requestUserApplicationStatus(Context context, String userId, ICallback callback) {
        Map urlParams = new HashMap();
        urlParams.put("platform", userId);
        resolveAPIHostAndRequest(context, "tws.proxy/acesws/applicationStatus", null, "GET",
                null, urlParams,
                new JSONCallback(callback));
    }

    public static void requestUserAccountCapabilities(Context context, String userId, ICallback callback) {
        Map urlParams = new HashMap();
        urlParams.put("accountId", userId);
        resolveAPIHostAndRequest(context, "tws.proxy/acesws/accountCapabilities", null, "GET",
                null, urlParams,
                new JSONCallback(callback));
    }

    /**
     * Incremented by each createHeadersForIFrameRestApi call and never reset here, giving each
     * request its own x-request-id.
     */
    public static int s_discoverRequestCounter;

    /**
     * Uses the iframe link type instead of the REST API one. It adds session headers plus the
     * page's theme, language, time zone, allowed A/B features and title font size, so the reply
     * matches the current UI.
     */
    public static void requestDiscoverMenuItems(Context context, ICallback callback) {
        Map headers = createHeadersForIFrameRestApi();
        Map urlParams = new HashMap(5);
        urlParams.put("theme", TwsThemeUtils.themeToStream(context));
        urlParams.put("lang", LanguageManager.getCurrentAppLang());
        urlParams.put("tz", TimeZone.getDefault().getID());
        urlParams.put("abfeatures", FeaturesHelper.instance().writeAllowedAbFeatures());
        // The size is sent as whole pixels written as a decimal string.
        urlParams.put("font_size", Integer.toString(L.getDimensionPixels(R.dimen.window_title_text_size)));
        resolveAPIHostAndRequest(context, "rest_iframes", "https://dam.broker.example/", "entry_points/discover/handshake", null, "GET",
                headers, urlParams,
                new JSONCallback(callback));
    }

    /**
     * Account numbers are joined with commas into one parameter, so ["A1", "B2"] becomes "A1,B2";
     * the reply comes back as a raw string.
     */
    public static void requestRecurringInvestmentsData(Context context, List accountNumbers, ICallback callback) {
        HashMap urlParams = new HashMap();
        urlParams.put("custacctnumber", String.join(",", accountNumbers));
        resolveAPIHostAndRequest(context, "tws.proxy/recinv/recurringInvestment", null, "GET", null, urlParams, callback);
    }

    public static void requestRecurringInvestmentTradeId(Context context, String orderId, ICallback callback) {
        // The order id is written into the path itself rather than sent as a parameter.
        resolveAPIHostAndRequest(context, MessageFormat.format("tws.proxy/recinv/recurringInvestments/trade/{0}/recurringInvestmentId", orderId), null, "GET", null, null, callback);
    }

    public static void requestUAR(Context context, ICallback callback) {
        // The access-right codes are appended to the path as parameters, and the body stays null
        // while a JSON content type is still declared.
        String path = UserAccessRight.addUARCodesAsParamsToURL("tws.proxy/acesws/userHasAccessRights");
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/json");
        resolveAPIHostAndRequest(context, path, null, "POST", headers, null, callback);
    }

    /**
     * Post-increment means the first request carries x-request-id "0", the next "1", and so on.
     */
    public static Map createHeadersForIFrameRestApi() {
        Map headers = new HashMap(3);
        headers.put("x-ccp-session-id", Control.instance().ccpSessionId());
        headers.put("x-embedded-in", CQEManager.platformValue());
        headers.put("x-request-id", Integer.toString(s_discoverRequestCounter++));
        return headers;
    }

    /**
     * Shorthand for the REST API link type with the default host.
     */
    public static void resolveAPIHostAndRequest(Context context, String path, String reqBody, String method,
                                                 Map headers, Map urlParams,
                                                 ICallback callback) {
        resolveAPIHostAndRequest(context, "rest_api", "https://dam.broker.example/", path, reqBody, method, headers, urlParams, callback);
    }

    public static void resolveAPIHostAndRequest(Context context, String linkType, String defaultAPIHostUrl, String path, String reqBody, String method,
                                                 Map headers, Map urlParams,
                                                 ICallback callback) {
        // The request is built inside the links callbacks, so nothing is sent until the cache
        // answers through onLinks or fail.
        LinksCache.instance().requestLinks(linkType, new ILinksProcessor() {
            @Override
            public void onLinks(Map map) {
                LinkData rl = LinksCache.getSingleLinkFromCache(linkType, map);
                // A missing link falls back to the default host instead of failing the request.
                String url = rl != null ? rl.url() : defaultAPIHostUrl;
                createTaskAndExecute(url, path, reqBody, method,
                        headers, urlParams,
                        context, callback);
            }

            @Override
            public void fail(String err) {
                S.err("ImpactRemoteAPI.resolveAPIHostAndRequest can't receive link with type '" + linkType + "' from iServer. Reason: '" + err + "'");
                // A failed lookup is logged, and the request still goes to the default host.
                createTaskAndExecute(defaultAPIHostUrl, path, reqBody, method, headers, urlParams, context, callback);
            }

            public final void createTaskAndExecute(String apiHostUrl, String endpoint, String reqBody, String method,
                                              Map headers, Map urlParams,
                                              Context context, ICallback callback) {
                // Plain concatenation, so the host must end with a slash: the default host plus
                // "tws.proxy/ces/config" gives one well-formed URL.
                String fullUrl = apiHostUrl + endpoint;
                HTTPRequester requester = HTTPRequester.getInstance();
                RestAPIAccessHTTPTask request = new RestAPIAccessHTTPTask(requester, fullUrl, reqBody, method,
                        headers, urlParams, context);
                requester.sendRequest(request, new ICallback() {
                    @Override
                    public void done(Object data) {
                        // The requester hands back raw bytes, which are decoded with the platform
                        // default charset before reaching the caller.
                        byte[] result = (byte[]) data;
                        callback.done(new String(result));
                    }

                    @Override
                    public void fail(String err) {
                        callback.fail(err);
                    }
                });
            }
        });

    }


    /**
     * Wraps a callback so a successful string reply is parsed into a JSONObject; text that is not
     * an object, such as "[1]", becomes a fail call quoting the text.
     */
    public static class JSONCallback implements ICallback {
        public final ICallback m_origCallback;

        public JSONCallback(ICallback origCallback) {
            this.m_origCallback = origCallback;
        }

        @Override
        public void done(Object result) {
            String s = (String) result;
            try {
                m_origCallback.done(new JSONObject(s));
            } catch (JSONException e) {
                m_origCallback.fail("Can't parse service response to JSON: " + s);
            }
        }

        @Override
        public void fail(String err) {
            m_origCallback.fail(err);
        }
    }


    /**
     * Same as JSONCallback but expects a JSON array, so an object reply becomes a fail call.
     */
    public static class JSONArrayCallback implements ICallback {
        public final ICallback m_origCallback;

        public JSONArrayCallback(ICallback origCallback) {
            this.m_origCallback = origCallback;
        }

        @Override
        public void done(Object result) {
            String s = (String) result;
            try {
                m_origCallback.done(new JSONArray(s));
            } catch (JSONException e) {
                m_origCallback.fail("Can't parse service response to JSON: " + s);
            }
        }

        @Override
        public void fail(String err) {
            m_origCallback.fail(err);
        }
    }

    /**
     * Request task that picks its SSO type from the web-app SSO enum and tags its headers with the
     * web-app action.
     */
    public static class RestAPIAccessHTTPTask extends BaseHTTPRequestTaskWithSSO {

        public RestAPIAccessHTTPTask(HTTPRequester receiver, String url, String message, String method, Map headers, Map params, Context appCtx) {
            super(receiver, url, message, method, headers, params, appCtx);
        }

        @Override
        public RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoTypeForWebApps() {
            return RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
        }

        @Override
        public Map prepareAllHeadersWithSSO(RestWebAppSsoParamsMgr.SsoResponseParamsHolder ssoParams) {
            // The base headers, SSO ones included, are kept, and X-SERVICE is added on top.
            Map headers = super.prepareAllHeadersWithSSO(ssoParams);
            headers.put("X-SERVICE", SsoAction.WEB_APP_ACTION.action());
            return headers;
        }

        @Override
        public String loggerName() {
            return "RestAPIAccessHTTPTask";
        }
    }
}
