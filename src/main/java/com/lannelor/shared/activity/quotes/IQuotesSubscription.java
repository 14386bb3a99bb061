/*
 * Quotes subscription contract that exposes its page tracker, rows, subscribed state and
 * WatchlistToCcpStorageMgr listener, plus a callback for tracker updates.
 */
package com.lannelor.shared.activity.quotes;

import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;

import java.util.List;

public interface IQuotesSubscription {
    QuotesPageTracker pageTracker();

    boolean subscribed();

    List rows();

    WatchlistToCcpStorageMgr.IWatchlistFromCcpListener watchlistFromCcpListener();

    void pageTrackerUpdated(boolean create);
}
