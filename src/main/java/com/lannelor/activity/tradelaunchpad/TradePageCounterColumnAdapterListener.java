/*
 * Callback that receives the counter type of a tapped trade page counter.
 */
package com.lannelor.activity.tradelaunchpad;

public interface TradePageCounterColumnAdapterListener {
    public void onTradePageCounterClicked(final TradePageCounterType counterType);
}
