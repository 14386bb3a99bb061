/*
 * Keeps one process-wide set of prompt message strings, backed by a ConcurrentHashMap key set; add
 * skips values that fail BaseUtils.isNotNull and returns whether the message was newly stored.
 */
package control;

import com.connection.util.BaseUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import utils.S;

public abstract class ServerReportablePromptMessagesCache {
    public static final Set CACHE = Collections.newSetFromMap(new ConcurrentHashMap());

    public static boolean add(String message) {
        return BaseUtils.isNotNull(message) ? CACHE.add(message) : false;
    }

    /**
     * A ConcurrentHashMap-backed set throws NullPointerException for a null key, so callers must
     * not pass null here, unlike add, which filters it.
     */
    public static boolean contains(String message) {
        return CACHE.contains(message);
    }

    /**
     * Each element is cast to String as it is read, so a list holding other types fails with
     * ClassCastException partway through.
     */
    public static void addAll(List messages) {
        if (S.isNull(messages)) return;
        for (String msg : (List<String>) messages)
            add(msg);
    }
}
