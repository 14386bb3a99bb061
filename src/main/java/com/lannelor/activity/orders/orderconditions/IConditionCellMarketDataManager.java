/*
 * Contract tracking condition cells for market data: cell add and remove callbacks plus
 * subscription control.
 */
package com.lannelor.activity.orders.orderconditions;

public interface IConditionCellMarketDataManager {
    void onCellAdded(ConditionItemRef conditionItemRef);

    void onCellRemoved(ConditionCellItem conditionCellItem);

    void subscribeIfNeeded();

    void unsubscribe();
}
