/*
 * Callbacks a watchlist subscription uses to drive progress display, open the library on a tab,
 * and request refreshes.
 */
package com.lannelor.activity.quotes;

import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;

public interface IWatchlistSubscriptionListener {
    void showProgressBar();
    void hideProgressBar();
    void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab tab);
    void refreshIfNeeded(boolean selectDefaultWatchlist);
}
