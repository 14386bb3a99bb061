/*
 * A process-wide singleton that turns a CQE service name into an SSO-authenticated HTTP request
 * and keeps the outcome. requestService first obtains the service list (cached, or fetched from
 * the base URL), finds the descriptor by name and checks its required parameters. It then builds
 * the URL from the descriptor's endpoint and the base URL, where the base is the debug override or
 * the "cqe" link. send registers a CqeSsoCallback with RestWebAppSsoParamsMgr, and the HTTP result
 * returns through that callback's createHttpCallback. Parsed responses are stored by service id.
 * The pending-tasks descriptor and toast change only in pendingTasks, which then notifies the
 * listeners.
 */
package cqe;

import android.app.Activity;
import android.content.Context;

import com.connection.util.BaseUtils;
import com.connection.util.ILog;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;

import control.Control;
import control.LinksCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import links.ILinksProcessor;
import links.LinkData;
import links.LinkType;

import messages.MapIntToString;
import messages.tags.FixTags;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import utils.ICallback;
import utils.NamedLogger;
import utils.SimulationValueHolder;

/**
 * Client of the CQE REST services, which explain order rejects, trade liquidations and the like and
 * give the client portal's pending tasks. The service list comes from the "cqe" link and is cached
 * by CQEServicesCacheManager; every request is SSO authenticated (CQE type). A service's answer is
 * a CqeServiceResponse, also kept by service id for getCachedResponse.
 */
public class CQEManager {

    /** the pending tasks of the client portal; also the service of the pending tasks toast */
    public static final String PENDING_PORTAL_TASKS = "pending_portal_tasks";
    /**
     * This service id is requested first by serviceCQEonLogin.
     */
    public static final String LOGIN_MESSAGES = "login_messages";

    /**
     * While on, requestService adds mock=true to the parameters of every service call.
     */
    public static final SimulationValueHolder s_useMocks = new SimulationValueHolder("Use CQE mocks");
    /** debug override of the "cqe" link */
    public static String s_debugURL;

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final CQEManager s_instance = new CQEManager();

    /** Told when the pending tasks descriptor changes. */
    public interface CqePendingTasksListener {
        void onPendingTasksChanged();
    }

    /**
     * Holds the last parsed response per service id. It is replaced on each success, left
     * unchanged on failure and cleared by cleanup.
     */
    private final Map<String, CqeServiceResponse> m_responses = new ConcurrentHashMap<String, CqeServiceResponse>();
    /**
     * Copy-on-write iteration works on a snapshot, so a listener may remove itself inside
     * onPendingTasksChanged.
     */
    private final List<CqePendingTasksListener> m_pendingTasksListeners = new CopyOnWriteArrayList<CqePendingTasksListener>();
    /** SSO listeners are held weakly by RestWebAppSsoParamsMgr, so requests in flight are kept here */
    private final Set<CqeSsoCallback> m_inFlight = Collections.newSetFromMap(new ConcurrentHashMap<CqeSsoCallback, Boolean>());
    /**
     * Starts as FAILED_OR_UNKNOWN and returns to it on a failed or empty answer and on cleanup. It
     * is volatile so that readers see the descriptor written by a callback.
     */
    private volatile PendingTaskDescriptor m_pendingTasks = PendingTaskDescriptor.FAILED_OR_UNKNOWN;
    /**
     * null means there is no toast. The value stays until resetPendingTaskMessage or the next
     * pendingTasks call replaces it.
     */
    private volatile CQEToastMessage m_pendingTaskMessage;
    /**
     * Replaced by debugLogger; passing null there restores this default.
     */
    private ILog m_logger = new NamedLogger("CQEManager");

    public static CQEManager getInstance() {
        return s_instance;
    }

    /** the platform name given to the web services */
    public static String platformValue() {
        return "android";
    }

    /** the CQE additional data (JSON) of each repeating group, in order; empty when there is none */
    public static List cqeAdditionalDataAsList(MapIntToString groups) {
        // A null from getArr becomes a new empty list, so callers can iterate without a null
        // check.
        List list = groups.getArr(FixTags.CQE_JSON_PAYLOAD.fixId());
        return list != null ? list : new ArrayList();
    }

    /** After login: shows the CQE login messages if the user has any, else asks for the pending tasks. */
    public static void serviceCQEonLogin(final Activity activity) {
        // Without this feature, neither the login messages nor the pending tasks are requested.
        if (!Control.instance().allowedFeatures().allowRequestPendingTasks()) {
            return;
        }
        // The pending-tasks fallback gets the application context. The activity itself is used
        // only to start the login messages screen.
        final Context appContext = activity.getApplicationContext();
        getInstance().requestService(activity, LOGIN_MESSAGES, null, null, null, new ICallback() {
            @Override
            public void done(Object result) {
                CqeServiceResponse response = (CqeServiceResponse) result;
                // Boolean.TRUE.equals treats a null flag as false. Both the flag and a non-empty
                // link are needed, otherwise the pending tasks are requested instead, so at most
                // one of the two follows each login.
                if (Boolean.TRUE.equals(response.hasLoginMessages()) && BaseUtils.isNotNull(response.link())) {
                    IUserPersistentStorage storage = UserPersistentStorage.instance();
                    if (storage != null) {
                        // The timestamp is written before the screen starts. It is skipped when
                        // there is no user storage.
                        storage.lastShownCQELoginMessages(System.currentTimeMillis());
                    }
                    SharedFactory.getCQELoginMessageHelper().startActivity(activity, response.link());
                } else {
                    requestCQEpendingTasks(appContext);
                }
            }

            @Override
            public void fail(String message) {
                // A failed login messages request still asks for the pending tasks, so that
                // request happens whichever way the first one ends.
                getInstance().m_logger.err("login messages request failed: " + message);
                requestCQEpendingTasks(appContext);
            }
        });
    }

    /** Asks for the portal's pending tasks; the answer replaces the descriptor and the toast message. */
    public static void requestCQEpendingTasks(Context context) {
        final CQEManager manager = getInstance();
        manager.requestService(context, PENDING_PORTAL_TASKS, null, null, null, new ICallback() {
            @Override
            public void done(Object result) {
                CqeServiceResponse response = (CqeServiceResponse) result;
                // optInt gives 0 when "qty" is missing or not a number. For example {"qty":3}
                // gives 3 tasks, and a missing value gives 0, which is treated as no tasks.
                int qty = response.allData().optInt("qty", 0);
                // Both noResolution and a non-positive count reset the state to unknown and clear
                // the toast.
                if (Boolean.TRUE.equals(response.noResolution()) || qty <= 0) {
                    manager.pendingTasks(PendingTaskDescriptor.FAILED_OR_UNKNOWN, null);
                } else {
                    PendingTaskDescriptor descriptor = new PendingTaskDescriptor(response.link(), qty, response.text(), response.linkCaption());
                    // The toast carries the descriptor's own message, URL and caption under the
                    // pending tasks service id.
                    manager.pendingTasks(descriptor, new CQEToastMessage(PENDING_PORTAL_TASKS, descriptor.message(), descriptor.URL(), descriptor.linkCaption()));
                    IUserPersistentStorage storage = UserPersistentStorage.instance();
                    if (storage != null) {
                        // The answer time is stored only for an answer that has tasks.
                        storage.lastAnswerCQEportalPendingTasks(System.currentTimeMillis());
                    }
                }
            }

            @Override
            public void fail(String message) {
                manager.m_logger.err("pending tasks request failed: " + message);
                // A failure is treated exactly like "no tasks", so listeners are notified either
                // way.
                manager.pendingTasks(PendingTaskDescriptor.FAILED_OR_UNKNOWN, null);
            }
        });
    }

    /**
     * Both fields are set before any listener runs. Listeners run synchronously on the thread that
     * delivered the answer.
     */
    private void pendingTasks(PendingTaskDescriptor descriptor, CQEToastMessage message) {
        m_pendingTasks = descriptor;
        m_pendingTaskMessage = message;
        for (CqePendingTasksListener listener : m_pendingTasksListeners) {
            listener.onPendingTasksChanged();
        }
    }

    public PendingTaskDescriptor portalPendgingTaskDescriptor() {
        return m_pendingTasks;
    }

    /** the pending tasks toast not shown yet, or null */
    public CQEToastMessage getPendingTaskMessage() {
        return m_pendingTaskMessage;
    }

    public void resetPendingTaskMessage() {
        m_pendingTaskMessage = null;
    }

    public void addPendingTaskChangeListener(CqePendingTasksListener listener) {
        m_pendingTasksListeners.add(listener);
    }

    public void removePendingTaskChangeListener(CqePendingTasksListener listener) {
        m_pendingTasksListeners.remove(listener);
    }

    /**
     * Returns null when the service never answered, failed before its first answer, or was cleared
     * by cleanup.
     */
    public CqeServiceResponse getCachedResponse(String serviceId) {
        return m_responses.get(serviceId);
    }

    /** true when CQE is allowed and the (cached) service list names the service */
    public boolean isPossibleToResolve(String serviceId) {
        // Looks only at the cached list and never fetches it, so this stays false until
        // requestServicesList or requestService has filled the cache.
        return Control.instance().allowedFeatures().allowCQE() && findService(CQEServicesCacheManager.getInstance().get(), serviceId) != null;
    }

    public void debugLogger(ILog logger) {
        m_logger = logger != null ? logger : new NamedLogger("CQEManager");
        // The cache manager receives the argument as given, including null. Only this class falls
        // back to a NamedLogger.
        CQEServicesCacheManager.getInstance().debugLogger(logger);
    }

    /** Forgets the answers and the pending tasks (logout). */
    public void cleanup() {
        m_responses.clear();
        // Drops the references the manager holds to requests still waiting for SSO or HTTP. The
        // reset below also notifies the pending-tasks listeners.
        m_inFlight.clear();
        pendingTasks(PendingTaskDescriptor.FAILED_OR_UNKNOWN, null);
    }

    /** Loads the service list into the cache if it is not there. */
    public void requestServicesList() {
        // The outcome is only logged, so callers cannot learn whether it failed.
        requestServicesList(new ICallback() {
            @Override
            public void done(Object result) {
                m_logger.debug("services list: " + result);
            }

            @Override
            public void fail(String message) {
                m_logger.err("services list request failed: " + message);
            }
        });
    }

    /** Gives the Set of CqeServiceDescriptor, from the cache or else from the "cqe" link. */
    public void requestServicesList(final ICallback callback) {
        Set cached = CQEServicesCacheManager.getInstance().get();
        // A cache hit answers synchronously on the caller's thread, with no network request.
        if (cached != null) {
            callback.done(cached);
            return;
        }
        withBaseUrl(new ICallback() {
            @Override
            public void done(Object baseUrl) {
                // The list is read from the base URL itself. "services" serves only as the label
                // in the log and in the SSO callback, and a null context makes send use the app
                // instance.
                send(null, "services", (String) baseUrl, null, new ICallback() {
                    @Override
                    public void done(Object raw) {
                        try {
                            // put parses the raw text. Malformed JSON becomes a failure, and
                            // otherwise the caller receives the Set now held by the cache.
                            CQEServicesCacheManager.getInstance().put((String) raw);
                            callback.done(CQEServicesCacheManager.getInstance().get());
                        } catch (JSONException e) {
                            callback.fail("Wrong services list: " + e.getMessage());
                        }
                    }

                    @Override
                    public void fail(String message) {
                        callback.fail(message);
                    }
                });
            }

            @Override
            public void fail(String message) {
                callback.fail(message);
            }
        });
    }

    /** Gives the CqeServiceDescriptor of the service; requestIfMissing asks for the list when it is not cached. */
    public void getServiceDescriptorByName(final String serviceId, final ICallback callback, boolean requestIfMissing) {
        // A null set, from an empty cache that was not fetched, falls through to the "not found"
        // failure.
        ICallback withList = new ICallback() {
            @Override
            public void done(Object services) {
                CqeServiceDescriptor descriptor = findService((Set) services, serviceId);
                if (descriptor != null) {
                    callback.done(descriptor);
                } else {
                    callback.fail("CQE service not found: " + serviceId);
                }
            }

            @Override
            public void fail(String message) {
                callback.fail(message);
            }
        };
        Set cached = CQEServicesCacheManager.getInstance().get();
        // When the list is not cached and requestIfMissing is false, findService receives null and
        // the call fails as "not found" without a request.
        if (cached != null || !requestIfMissing) {
            withList.done(cached);
        } else {
            requestServicesList(withList);
        }
    }

    /**
     * Calls the service with the given parameters (query, or with additionalData a JSON body) and
     * gives its CqeServiceResponse. Fails when a parameter the service requires is missing.
     */
    public void requestService(final Context context, final String serviceId, final Map params, final Map restServiceParams,
                               final JSONObject additionalData, final ICallback callback) {
        getServiceDescriptorByName(serviceId, new ICallback() {
            @Override
            public void done(Object result) {
                CqeServiceDescriptor descriptor = (CqeServiceDescriptor) result;
                // Parameters are merged in order: params, then restServiceParams, then mock. A
                // later source wins a shared key, so params {a:1} and restServiceParams {a:2} send
                // a=2.
                final Map all = new HashMap();
                if (params != null) {
                    all.putAll(params);
                }
                if (restServiceParams != null) {
                    all.putAll(restServiceParams);
                }
                if (s_useMocks.get()) {
                    all.put("mock", "true");
                }
                // The required check runs on the merged map. The first missing name fails the call
                // before any URL is built or request sent.
                for (Object required : descriptor.requiredParams()) {
                    if (!all.containsKey(required)) {
                        callback.fail("CQE service " + serviceId + " misses parameter " + required);
                        return;
                    }
                }
                final String endPoint = descriptor.endPoint();
                withBaseUrl(new ICallback() {
                    @Override
                    public void done(Object baseUrl) {
                        // An endpoint starting with "http" (https included) is used as it is. Any
                        // other endpoint is appended to the base URL with no separator added, so
                        // base "B/" and endpoint "x" give "B/x".
                        String url = endPoint.startsWith("http") ? endPoint : baseUrl + endPoint;
                        String body = null;
                        if (additionalData != null) {
                            try {
                                // With additionalData, the parameters go into the JSON body next
                                // to "additional_data" and the URL gets no query. Without it, they
                                // go into the query and the body stays null.
                                body = new JSONObject(all).put("additional_data", additionalData).toString();
                            } catch (JSONException e) {
                                callback.fail(e.getMessage());
                                return;
                            }
                        } else {
                            url = withQuery(url, all);
                        }
                        send(context, serviceId, url, body, new ICallback() {
                            @Override
                            public void done(Object raw) {
                                try {
                                    // The response is stored before the callback runs, so
                                    // getCachedResponse already returns it inside callback.done.
                                    CqeServiceResponse response = CqeServiceResponse.parseJson((String) raw);
                                    m_responses.put(serviceId, response);
                                    callback.done(response);
                                } catch (JSONException e) {
                                    callback.fail("Wrong CQE response: " + e.getMessage());
                                }
                            }

                            @Override
                            public void fail(String message) {
                                callback.fail(message);
                            }
                        });
                    }

                    @Override
                    public void fail(String message) {
                        callback.fail(message);
                    }
                });
            }

            @Override
            public void fail(String message) {
                callback.fail(message);
            }
        }, true);
    }

    /**
     * A linear search in which the first matching name wins among duplicates. A null set gives
     * null.
     */
    private static CqeServiceDescriptor findService(Set services, String serviceId) {
        if (services != null) {
            for (Object o : services) {
                CqeServiceDescriptor descriptor = (CqeServiceDescriptor) o;
                if (BaseUtils.equals(descriptor.name(), serviceId)) {
                    return descriptor;
                }
            }
        }
        return null;
    }

    private static String withQuery(String url, Map params) {
        StringBuilder sb = new StringBuilder(url);
        // Uses '?' unless the URL already holds one. The URL "u" with a=1 and b="x y" becomes
        // "u?a=1&b=x+y". The order follows the map's iteration, an empty map leaves the URL
        // unchanged, and a null value is sent as "null".
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                sb.append(separator).append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"))
                  .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** the debug override or the URL of the "cqe" link */
    private void withBaseUrl(final ICallback callback) {
        // A set debug URL is used without asking LinksCache.
        if (BaseUtils.isNotNull(s_debugURL)) {
            callback.done(s_debugURL);
            return;
        }
        LinksCache.instance().requestLinks(LinkType.CQE.linkType(), new ILinksProcessor() {
            @Override
            public void fail(String error) {
                callback.fail(error);
            }

            @Override
            public void onLinks(Map links) {
                // Only the single CQE link is used. A missing link or a link with no URL fails the
                // call.
                LinkData link = LinksCache.getSingleLinkFromCache(LinkType.CQE.linkType(), links);
                if (link != null && BaseUtils.isNotNull(link.url())) {
                    callback.done(link.url());
                } else {
                    callback.fail("No CQE link");
                }
            }
        });
    }

    private void send(Context context, String serviceId, String url, String body, ICallback callback) {
        m_logger.log("request " + serviceId + ": " + url);
        // Each call gets its own callback, which is added to m_inFlight before registration. It
        // stays referenced until the HTTP callback, an SSO error or invalid parameters remove it.
        CqeSsoCallback sso = new CqeSsoCallback(serviceId, url, body, callback);
        m_inFlight.add(sso);
        RestWebAppSsoParamsMgr.requestOrGetSsoParams(context != null ? context : SharedFactory.getTwsApp().instance(),
                RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE, sso);
    }

    /** sends one request once the CQE SSO parameters are there; gives the response body */
    private final class CqeSsoCallback extends BaseSSOCallback {
        CqeSsoCallback(String serviceId, String url, String body, ICallback callback) {
            super(serviceId, url, null, body, callback, HttpRequestExecutorProvider.RequestType.CQE);
        }

        @Override
        public void onSsoParams(RestWebAppSsoParamsMgr.SsoResponseParamsHolder params) {
            // Removes itself as a CQE listener before handing the parameters on.
            RestWebAppSsoParamsMgr.unregisterListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE, this);
            super.onSsoParams(params);
            // With valid parameters the callback stays in m_inFlight until the HTTP callback's
            // done or fail removes it. With invalid parameters it is removed here.
            if (!params.isValid()) {
                m_inFlight.remove(this);
            }
        }

        @Override
        public void onSsoError(String errorText, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode code) {
            RestWebAppSsoParamsMgr.unregisterListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE, this);
            // An SSO error ends the request. It is removed from m_inFlight before the error is
            // passed on.
            m_inFlight.remove(this);
            super.onSsoError(errorText, code);
        }

        @Override
        public BaseHttpCallback createHttpCallback(final ICallback callBack) {
            return new BaseHttpCallback() {
                @Override
                public void done(Object result) {
                    m_inFlight.remove(CqeSsoCallback.this);
                    // Only the response body text reaches the caller. requestService and
                    // requestServicesList then parse it as JSON.
                    callBack.done(((BaseHttpCallbackResult) result).responseData());
                }

                @Override
                public void fail(String message) {
                    m_inFlight.remove(CqeSsoCallback.this);
                    callBack.fail(message);
                }

                @Override
                public boolean onAuthRequired(String wwwAuthenticateHeader) {
                    return false;
                }
            };
        }

        /**
         * No static headers are added. These methods give the header names, and the service value
         * is the CQE login action.
         */
        @Override public Map createStaticHeads() { return new HashMap(); }
        @Override public String getHeaderKeyXYZAB() { return "X-XYZAB"; }
        @Override public String getHeaderKeyUserId() { return "X-USERID"; }
        @Override public String getHeaderKeyService() { return "X-SERVICE"; }
        @Override public String getHeaderValueService() { return SsoAction.CQE_LOGIN_ACTION.action(); }
    }
}
