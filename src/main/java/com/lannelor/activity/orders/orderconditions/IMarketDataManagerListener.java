/*
 * Single no-argument callback, invoked when market data changes.
 */
package com.lannelor.activity.orders.orderconditions;

public interface IMarketDataManagerListener {
    void onMarketDataChanged();
}
