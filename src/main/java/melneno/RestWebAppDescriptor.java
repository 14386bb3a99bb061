/*
 * Keeps one descriptor per web app type in a static HashMap that byType reads. createDescriptors
 * parses a JSON config holding a "webapps" array. It clears the map only once that array is found,
 * adds an entry for each element with a known type and a non-empty url, and then runs the
 * registered listeners through BaseUIUtil.invokeInUiThreadIfNeeded. Listeners live in a
 * copy-on-write list, so they can be added or removed while a notification is running.
 */
package melneno;

import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.S;

/**
 * descriptor object for the webapps constructed from webapp json description
 */
public class RestWebAppDescriptor {

    /**
     * The map is raw-typed and keyed by RestWebAppType, so the cast in byType depends on only
     * descriptors being stored in it. A later createDescriptor for the same type replaces the
     * earlier entry.
     */
    public final static Map s_allRestWebApps = new HashMap<RestWebAppType, RestWebAppDescriptor>();

    public static RestWebAppDescriptor byType(RestWebAppType type) {
        RestWebAppDescriptor result = (RestWebAppDescriptor) s_allRestWebApps.get(type);
        // A missing type is logged and null is returned, so callers must handle null.
        if (result == null) {
            S.log("RestWebAppDescriptor.byType webapp descriptor for type " + type.codeName() + " not found");
        }
        return result;
    }

    public static void createDescriptors(String webappJson) {
        try {
            // optJSONArray returns null when the key is absent or is not an array. That takes the
            // else branch and keeps the previous descriptors. Malformed JSON throws JSONException,
            // which is rethrown unchanged.
            final JSONArray wa = new JSONObject(webappJson).optJSONArray("webapps");
            if (wa != null) {
                // Because clearing happens only after the array is found, an empty array leaves no
                // descriptors at all.
                cleanup();
                for (int i = 0; i < wa.length(); i++) {
                    final JSONObject desc = wa.optJSONObject(i);
                    if (desc != null) {
                        final String strType = desc.optString("type");
                        final RestWebAppType type = RestWebAppType.byCodeName(strType);
                        // A missing or unrecognised type string resolves to UNKNOWN and is skipped
                        // with a log line.
                        if (type != RestWebAppType.UNKNOWN) {
                            final String url = desc.optString("url");
                            if (BaseUtils.isNull(url)) {
                                S.log("RestWebAppDescriptor.createDescriptors no URI for webapp : " + strType);
                            } else {
                                // The sso flag is inverted, and a missing "sso" key reads as
                                // false. So SSO authentication is skipped unless the entry says
                                // "sso": true.
                                createDescriptor(
                                        type,
                                        new RestWebAppDataHolder()
                                                .baseUrl(url)
                                                .relUrl(null)
                                                .skipSsoAuthentication(!desc.optBoolean("sso")));
                            }
                        } else {
                            S.log("RestWebAppDescriptor.createDescriptors unknown webapp type: " + strType);
                        }
                    }
                }
            } else {
                S.err("HomepageSubscription.setupURL No webapps section found in columns config file");
            }
            // Listeners are notified even when no webapps section was found.
            BaseUIUtil.invokeInUiThreadIfNeeded(RestWebAppDescriptor::notifyListeners);
        }
        catch (Throwable t) {
            // sneakyThrow always throws, so the throw here is never reached with a returned value.
            // Its only role is to satisfy the compiler.
            throw sneakyThrow(t);
        }
    }

    public static RestWebAppDescriptor createDescriptor(RestWebAppType type, RestWebAppDataHolder restWebAppDataHolder) {
        final RestWebAppDescriptor restWebAppDescriptor = new RestWebAppDescriptor(type, restWebAppDataHolder);
        s_allRestWebApps.put(type, restWebAppDescriptor);
        return restWebAppDescriptor;
    }

    public static void cleanup() {
        s_allRestWebApps.clear();
    }

    public final RestWebAppType m_type;
    public final RestWebAppDataHolder m_webAppData;

    public RestWebAppDescriptor(RestWebAppType type, RestWebAppDataHolder holder) {
        m_type = type;
        m_webAppData = holder;
    }

    public final static List<Runnable> s_listeners = new CopyOnWriteArrayList<>();

    public static void addListener(Runnable listener) {
        // A listener that is already present is not added again.
        if (!s_listeners.contains(listener)) {
            s_listeners.add(listener);
        }
    }

    public static void removeListener(Runnable listener) {
        s_listeners.remove(listener);
    }

    public static void notifyListeners() {
        // Iteration runs over a snapshot of the list, so a listener may remove itself while it
        // runs. A listener that throws stops the remaining ones.
        for (final Runnable r : s_listeners) {
            r.run();
        }
    }

    public RestWebAppDataHolder restWebAppDataHolder() {
        return m_webAppData;
    }

    // rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op at run time, so the original throwable propagates
        // without being wrapped.
        throw (T) thrown;
    }
}
