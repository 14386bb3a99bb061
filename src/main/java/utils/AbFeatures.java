/*
 * Tracks whether feature data has been saved and whether a feature request is in flight, and keeps
 * the callbacks to run when data arrives. Subclasses decide how to request features, and
 * shouldRequestFeatures lets them skip a request while data is saved or one is pending. The
 * listener list is a CopyOnWriteArrayList, so listeners can be added or cleared while a
 * notification is running.
 */
package utils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbFeatures {

    public AbFeatures(String loggerName) {
	m_logger = new NamedLogger(loggerName);
    }
    
    public int listenersSize() {
	return m_listeners.size();
    }

    public boolean shouldRequestFeatures() {
	// True only when nothing is saved and no request is pending; the pending flag is the shared
	// AtomicBoolean exposed by requestPending().
	return !m_featuresSaved && !m_requestPending.get();
    }

    public void clearListeners() {
	m_listeners.clear();
    }

    public void addListener(FeaturesHelper.IFeatureCallback listener) {
	if (!m_listeners.contains(listener)) {
	    m_listeners.add(listener);
	}
    }

    public abstract void requestFeaturesIfNeeded(FeaturesHelper.IFeatureCallback cb);

    /**
     * Clearing the saved flag makes shouldRequestFeatures true again once no request is pending.
     */
    public void allowReRequestFeatures() {
	featuresSaved(false);
    }

    /**
     * notifies listeners and optionally clears them
     */
    public void notifyListeners(boolean log) {
	logger().log("Notify AB features listeners: " + m_listeners.size(), true);
	// The iterator walks a snapshot of the list, so listeners added during a callback are not
	// called in this round.
	Iterator it = m_listeners.iterator();
	while (it.hasNext()) {
	    FeaturesHelper.IFeatureCallback listener = (FeaturesHelper.IFeatureCallback) it.next();
	    listener.onReceiveData();
	}

	// When the flag is true, every listener is removed after the loop, including any added during
	// the callbacks.
	if (log) {
	    clearListeners();
	}

    }

    public void featuresSaved(boolean featuresSaved) {
	m_featuresSaved = featuresSaved;
    }

    public boolean featuresSaved() {
	return m_featuresSaved;
    }
    
    public NamedLogger logger() {
	return m_logger;
    }
    
    public AtomicBoolean requestPending() {
        return m_requestPending;
    }


    public boolean m_featuresSaved = false;
    public final AtomicBoolean m_requestPending = new AtomicBoolean(false);
    public final List m_listeners = new CopyOnWriteArrayList();
    public final NamedLogger m_logger;

}
