/*
 * Declares a single callback that handles a launchpad click for a given orders/trades page type
 * and returns a boolean.
 */
package com.lannelor.activity.liveorders;

import com.lannelor.shared.orderstrades.OrdersTradesPageType;

public interface ITradeLaunchpadProcessor {
    boolean processTradeLaunchpadClick(OrdersTradesPageType pageType);
}
