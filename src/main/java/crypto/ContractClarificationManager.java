/*
 * Caches contract clarification texts and delivers them to waiting listeners.
 * requestContractClarification answers from m_cache when a text (or null) is stored, and queues
 * the listener when the "CLARIFICATION_REQUESTED" marker shows a request in flight. Otherwise it
 * sends a request through Control with a processor that stores the answer and calls
 * notifyListeners. Answers are cached per full key, while listeners and dismissal timestamps are
 * grouped by the shorter key. dismissContractClarification nulls cached texts and records the
 * time, which later requests send as lastTimestamp.
 */
package crypto;

import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.Control;
import control.Side;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import orders.OrderType;
import orders.TimeInForceToken;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ArrayUtils;
import utils.S;

public final class ContractClarificationManager {

    // <key, text>, null if no clarification needed
    // key is cacheKey(clarificationType, origin, side, ex, oType, timeInForce)
    public final Map<String, String> m_cache = new HashMap<>();
    // <key, ClarificationListeners>
    // key is shortCacheKey(clarificationType, origin, side, ex)
    public final Map<String, List<WeakReference<ClarificationListener>>> m_listeners = new HashMap<>();

    public static ContractClarificationManager instance;

    public static ContractClarificationManager getInstance() {
        if (instance == null) {
            instance = new ContractClarificationManager();
        }
        return instance;
    }

    /**
     * Passes Side.NO_SIDE and nulls, so no contract, order type or time in force enters the keys.
     */
    public void requestContractClarification(String clarificationType, ContractClarificationOrigin origin, ClarificationListener listener) {
        requestContractClarification(clarificationType, origin, Side.NO_SIDE, null, null, null, listener);
    }

    /**
     * Several full keys can share one listener list under a short key, which is why each listener
     * carries the full key it waits for.
     */
    public void requestContractClarification(String clarificationType, ContractClarificationOrigin origin, Side side, OrderType oType, ConidEx contract, TimeInForceToken timeInForce, ClarificationListener listener) {
        final String listenerKey = shortCacheKey(clarificationType, origin, side, contract);
        final String cacheKey = cacheKey(clarificationType, origin, side, contract, oType, timeInForce);
        if (m_cache.containsKey(cacheKey)) {
            String text = m_cache.get(cacheKey);
            // A null entry, left by a failure or a dismissal, also takes this branch, so the
            // listener gets null with previouslyShown true.
            if (!"CLARIFICATION_REQUESTED".equals(text)) {
                listener.onClarification(clarificationType, text, true);
            } else {
                // Joins a request already in flight; if no list exists under the short key, the
                // listener is not registered.
                List<WeakReference<ClarificationListener>> values = m_listeners.get(listenerKey);
                if (S.isNotNull(values)) {
                    List<WeakReference<ClarificationListener>> found = ArrayUtils.filter(values, wk -> listener == wk.get());
                    // The key is set even when the listener is already listed, so a listener
                    // waiting on another full key under this short key switches to this one; the
                    // found check only prevents a second entry.
                    listener.setKey(cacheKey);
                    if (found.isEmpty()) {
                        values.add(new WeakReference<>(listener));
                    }
                }
            }
        } else {
            // marks the request as in flight until the answer arrives
            m_cache.put(cacheKey, "CLARIFICATION_REQUESTED");
            List<WeakReference<ClarificationListener>> listeners;
            if (m_listeners.containsKey(listenerKey)) {
                listeners = m_listeners.get(listenerKey);
            } else {
                listeners = new ArrayList<>();
            }
            // The listener remembers the full key; notifyListeners only answers the listeners whose
            // key equals the one for the completed request.
            listener.setKey(cacheKey);
            listeners.add(new WeakReference<>(listener));
            m_listeners.put(listenerKey, listeners);

            IUserPersistentStorage storage = UserPersistentStorage.instance();
            // The stored timestamp is looked up by the short key, under which
            // dismissContractClarification writes it. A missing entry sends 0.
            long lastTimestamp = storage == null ? 0 : getTimestampJson(storage).optLong(listenerKey, 0);
            // Each callback stores the result in m_cache before notifyListeners, so a listener
            // that requests again from its callback hits the cache.
            IContractClarificationProcessor iContractClarificationProcessor = new IContractClarificationProcessor() {
                @Override
                public void onClarification(ContractClarificationResponse response) {
                    BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
                        final String text = response.contractClarificationText();
                        m_cache.put(cacheKey, text);
                        notifyListeners(clarificationType, listenerKey, cacheKey, text);
                    });
                }

                @Override
                public void onFail(String errString) {
                    BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
                        // Caching null makes canBeRequested return false for this key and answers
                        // later requests with null at once, until reset.
                        m_cache.put(cacheKey, null);
                        notifyListeners(clarificationType, listenerKey, cacheKey, null);
                        S.err("Contract clarification request failed: " + errString);
                    });
                }
            };
            Control.instance().requestContractClarification(clarificationType, origin, lastTimestamp, side, oType, contract, timeInForce, iContractClarificationProcessor);
        }
    }

    /**
     * Every live listener whose key matches gets the text and is removed from the list under
     * listenerKey; the list is dropped once empty, so other waiters on that short key stay.
     */
    public final void notifyListeners(String type, String listenerKey, String cacheKey, String text) {
        List<WeakReference<ClarificationListener>> values = m_listeners.get(listenerKey);
        if (S.isNotNull(values)) {
            // Iterating over a copy allows removing from values inside the loop; cleared weak
            // references are skipped and left in place.
            for (WeakReference<ClarificationListener> wrl : new ArrayList<>(values)) {
                ClarificationListener listener = wrl.get();
                if (listener == null) {
                    continue;
                }
                if (BaseUtils.equals(cacheKey, listener.getKey())) {
                    // previouslyShown is false here, marking a fresh reply rather than a cached
                    // one.
                    listener.onClarification(type, text, false);
                    values.remove(wrl);
                }
            }
            if (values.isEmpty()) {
                m_listeners.remove(listenerKey);
            }
        }
    }

    public boolean canBeRequested(String clarificationType, ContractClarificationOrigin origin) {
        return canBeRequested(clarificationType, origin, Side.NO_SIDE, null, null, null);
    }

    /**
     * True when the key was never requested, is in flight, or holds a text; false only when the
     * cached value is null, after a failure, a dismissal or a null text in the reply.
     */
    public boolean canBeRequested(String clarificationType, ContractClarificationOrigin origin, Side side, OrderType oType, ConidEx contract, TimeInForceToken timeInForce) {
        final String cacheKey = cacheKey(clarificationType, origin, side, contract, oType, timeInForce);
        return !m_cache.containsKey(cacheKey) || m_cache.get(cacheKey) != null;
    }

    /**
     * Works at short-key level, so it covers every order type and time in force cached for this
     * type, origin, side and contract.
     */
    public void dismissContractClarification(String clarificationType, ContractClarificationOrigin origin, Side side, ConidEx ex) {
        String cackeKeyPrefix = shortCacheKey(clarificationType, origin, side, ex);
        // The short key itself starts with the prefix too. Calling put on an existing key while
        // iterating does not change the map's structure, so no ConcurrentModificationException is thrown.
        for (Map.Entry<String, String> entry : m_cache.entrySet()) {
            if (entry.getKey().startsWith(cackeKeyPrefix)) {
                m_cache.put(entry.getKey(), null);
            }
        }

        IUserPersistentStorage mgr = UserPersistentStorage.instance();
        if (mgr != null) {
            // This is the object held in m_timestampJson, so later requests see the new timestamp
            // without rereading storage; the whole object is then written back as a string.
            JSONObject json = getTimestampJson(mgr);
            try {
                json.put(cackeKeyPrefix, System.currentTimeMillis());
            } catch (JSONException e) {
                S.err("Error during adding new timestamp.", e);
            }
            mgr.contractClarificationTimestamp(json.toString());
        }
    }

    public void removeClarificationListener(String clarificationType, ContractClarificationOrigin origin, Side side, ConidEx ex, ClarificationListener listener) {
        String cackeKeyPrefix = shortCacheKey(clarificationType, origin, side, ex);
        List<WeakReference<ClarificationListener>> listeners = m_listeners.get(cackeKeyPrefix);
        if (S.isNotNull(listeners)) {
            List<WeakReference<ClarificationListener>> final_listeners = listeners;
            List<WeakReference<ClarificationListener>> found = ArrayUtils.filter(final_listeners, wk -> listener == wk.get());
            if (S.isNotNull(found)) {
                listeners.removeAll(found);
            }
        }
    }

    /**
     * The parts are joined without separators. Example: type "A" and origin "B" with no contract
     * and an undefined side give short key "AB"; an order type whose token key is "L" then gives
     * "ABL", and a time in force adds its string form.
     */
    public final String cacheKey(String clarificationType, ContractClarificationOrigin origin, Side side, ConidEx contract, OrderType orderType, TimeInForceToken timeInForce) {
        String key = shortCacheKey(clarificationType, origin, side, contract);
        if (!OrderType.isNull(orderType)) {
            key += orderType.token().key();
        }
        if (timeInForce != null) {
            key += timeInForce;
        }
        return key;
    }

    /**
     * Type and origin are always included, so origin must be non-null; the contract's
     * conIdExchange and the side code follow only when set.
     */
    public final String shortCacheKey(String clarificationType, ContractClarificationOrigin origin, Side side, ConidEx contract) {
        String key = clarificationType + origin.origin();
        if (!ConidEx.isNull(contract)) {
            key += contract.conIdExchange();
        }
        if (Side.defined(side)) {
            key += side.code();
        }
        return key;
    }

    /**
     * Clearing m_timestampJson makes the next getTimestampJson reparse storage. Replies still in
     * flight write into the emptied cache when they arrive.
     */
    public void reset() {
        m_listeners.clear();
        m_cache.clear();
        m_timestampJson = null;
    }

    /**
     * previouslyShown is true for a cached answer and false for a fresh reply; the text may be
     * null.
     */
    public abstract static class ClarificationListener {

        public String m_key = "";

        public final String getKey() {
            return m_key;
        }

        public final void setKey(String key) {
            this.m_key = key;
        }

        public void onClarification(String clarificationType, String text, boolean previouslyShown) {
        }

    }

    /////////////////////////////////////
    /////// Timestamp logic /////////////
    //
    public JSONObject m_timestampJson;

    /**
     * Parses once and keeps the result; later calls ignore mgr until reset clears m_timestampJson.
     */
    public final JSONObject getTimestampJson(IUserPersistentStorage mgr) {
        if (m_timestampJson != null) {
            return m_timestampJson;
        }
        String unParsedTimestamp = mgr.contractClarification();
        JSONObject json;
        try {
            // A missing or unparsable stored string yields an empty object, so every lookup falls
            // back to timestamp 0.
            json = BaseUtils.isNotNull(unParsedTimestamp) ? new JSONObject(unParsedTimestamp) : new JSONObject();
        } catch (JSONException e) {
            S.err("Error during parsing unParsedTimestamp", e);
            json = new JSONObject();
        }
        m_timestampJson = json;
        return m_timestampJson;
    }

}
