/*
 * Keeps, for each market data field id, the set of record listeners subscribed to it, plus the
 * list of ids that currently have at least one listener. add and remove keep both structures in
 * step under a lock on the map. The id list they return is what notifyListeners walks to call each
 * subscribed listener once per record update. Listeners that also implement
 * IRecordListenerPartition are kept in a separate list, which gets its own notification and whose
 * partition flags partitionFlags merges.
 */
package mktdata;

import com.connection.util.ILog;

import control.Control;
import control.IRecordListener;
import control.IRecordListenerPartition;
import control.MktDataChangesSet;
import control.Record;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import portfolio.PartitionAllocationFlagsHolder;

import utils.Log;
import utils.NamedLogger;

public class MktDataListeners {
    /**
     * Map from Integer id to a CopyOnWriteArraySet of listeners. The HashMap itself is changed
     * only while holding its own monitor, and a set is never removed once created.
     */
    public final Map m_listenersArr;
    public final List m_partitionListeners;
    /**
     * Ids in the order they first gained a listener. The same list object is returned by add and
     * flags, so callers see later changes.
     */
    public final List m_flags;
    public final ILog m_logger;

    public MktDataListeners() {
        m_listenersArr = new HashMap();
        m_partitionListeners = new CopyOnWriteArrayList();
        m_flags = new CopyOnWriteArrayList();
        m_logger = new NamedLogger("MktDataListeners");
    }


    /**
     * For each id in the listener's flags, under the map lock, an id with no listeners yet is
     * appended to m_flags before the listener is stored. getOrCreateField also registers a dynamic
     * field for any id that has no MktDataField yet.
     */
    public List add(IRecordListener listener) {
        Iterator iterator = listener.flags().flags().iterator();
        while (iterator.hasNext()) {
            Integer next = (Integer) iterator.next();
            synchronized (m_listenersArr) {
                if (getListeners((Integer) MktDataField.getOrCreateField(next).flag()).isEmpty()) {
                    if (!m_flags.contains(next)) {
                        m_flags.add(next);
                    }
                }
                addListener(next, listener);
            }
        }
        if (listener instanceof IRecordListenerPartition) {
            IRecordListenerPartition listener2 = (IRecordListenerPartition)listener;
            if (!m_partitionListeners.contains(listener2)) {
                m_partitionListeners.add(listener2);
            }
        }
        return m_flags;
    }

    /**
     * Reads without the lock first and re-checks under it, so two threads adding the first
     * listener for one id cannot each install a separate set. The monitor is reentrant, so calling
     * this from inside add's synchronized block works.
     */
    public final void addListener(int flag, IRecordListener listener) {
        Set listeners = (Set)m_listenersArr.get(flag);
        if (listeners == null) {
            Map map = m_listenersArr;
            synchronized (map) {
                listeners = (Set)m_listenersArr.get(flag);
                if (listeners == null) {
                    listeners = new CopyOnWriteArraySet();
                    m_listenersArr.put(flag, listeners);
                }
            }
        }
        listeners.add(listener);
    }

    /**
     * Never creates a set. An id with no entry gives the immutable empty set, so callers must not
     * add to the result.
     */
    public final Set getListeners(int flag) {
        Set listeners = (Set)m_listenersArr.get(flag);
        if (listeners == null) {
            Map map = m_listenersArr;
            synchronized (map) {
                listeners = (Set)m_listenersArr.get(flag);
            }
        }
        return listeners == null ? Collections.EMPTY_SET : listeners;
    }

    public void printListeners(Record record) {
        Set listeners = new HashSet();
        m_listenersArr.values().forEach(set -> listeners.addAll((Set) set));
        m_logger.debug("Listeners for record: " + record + (listeners.isEmpty() ? " are absent" : " are present"));
        listeners.forEach((Consumer<IRecordListener>) listener -> {
            m_logger.debug("\tListener: " + listener);
        });
    }

    /**
     * Drops the listener from every set. Because && short-circuits, only sets that actually held
     * it and are now empty have their id removed from m_flags; the empty set stays in the map for
     * reuse.
     */
    public void remove(IRecordListener listener) {
        synchronized (m_listenersArr) {
            m_listenersArr.entrySet().stream()
                    .filter(entry -> {
                        Set set = (Set) ((Map.Entry) entry).getValue();

                        return set.remove(listener)
                                && set.isEmpty();
                    })
                    .forEach(entry -> m_flags.remove(((Map.Entry) entry).getKey()));
        }

        if (listener instanceof IRecordListenerPartition) {
            m_partitionListeners.remove(listener);
        }
    }

    public void notifyListeners(Record record, MktDataChangesSet data) {

        // Walks every subscribed id, not just the changed ones, so each listener currently
        // registered receives the update once.
        notifyListeners(m_flags, record, data);
    }

    public void notifyPartitionListener(Record data) {
        if (!m_partitionListeners.isEmpty()) {
            // The copy-on-write iterator works on a snapshot, so listeners added or removed during
            // the loop do not affect this pass. A failing listener is logged and the rest still
            // run.
            Iterator iterator = m_partitionListeners.iterator();
            while (iterator.hasNext()) {
                IRecordListenerPartition listener = (IRecordListenerPartition)iterator.next();
                try {
                    listener.onRecordChanged(data);
                } catch (Exception exc) {
                    m_logger.err("notifyPartitionListener error: " + Log.errorDetails(exc) + ", partitionListener: " + listener + ", record: " + data, exc);
                }
            }
        }
    }

    public void notifyListeners(Collection flags, Record data, MktDataChangesSet changesSet) {
        // Runs before any listener is called, even when flags is empty.
        Control.instance().marketDataAvailabilityListener();

        Set listeners = null;

        Iterator iterator = flags.iterator();
        while (iterator.hasNext()) {
            Integer next = (Integer) iterator.next();

            Set set = getListeners((Integer) MktDataField.getOrCreateField(next).flag());
            if (set.isEmpty()) {
                // ignore because no any subscriptions
                continue;
            }
            Iterator iterator2 = set.iterator();

            while (iterator2.hasNext()) {
                IRecordListener listener = (IRecordListener)iterator2.next();

                if (listeners == null) {
                    listeners = new HashSet();
                }

                try {
                    // The HashSet records which listeners have been called, so a listener
                    // subscribed to several ids gets one call. It is added before the call, so a
                    // listener that throws is not retried for its other ids.
                    if (listeners.add(listener)) {
                        listener.onRecordChanged(data, changesSet);
                    }
                } catch (Exception exc) {
                    m_logger.err("notify error: " + Log.errorDetails(exc) + ", listener: " + listener + ", record: " + data, exc);
                }
            }
        }
    }

    /**
     * Merges every partition listener's flags into one holder and returns its encoding, or null
     * when there are none.
     */
    public String partitionFlags() {
        if (!m_partitionListeners.isEmpty()) {
            PartitionAllocationFlagsHolder partitionFlags = new PartitionAllocationFlagsHolder();
            Iterator iterator = m_partitionListeners.iterator();
            while (iterator.hasNext()) {
                IRecordListenerPartition listener = (IRecordListenerPartition)iterator.next();
                partitionFlags.addFlags(listener.partitionFlags());
            }
            return partitionFlags.getEncodedFlags();
        } else {
            return null;
        }
    }

    public List flags() {
        return m_flags;
    }
}
