/*
 * Calls a portfolio table host makes available to its adapter. These cover making a subscription
 * key, getting an existing subscription, handling position clicks and actions, viewport sync, and
 * the row count used to size the table model.
 */
package com.lannelor.activity.portfolio;

import amc.table.BaseTableRow;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.ui.table.IBaseTableAdapterContext;

import portfolio.Position;

public interface IBasePortfolioTableContext extends IBaseTableAdapterContext {
    BaseSubscription.SubscriptionKey createSubscriptionKey();

    IBasePortfolioSubscription getBasePortfolioSubscription();

    void onPositionItemClick(final int menuId, final BaseTableRow row, final Position position);

    void viewportSynch(final boolean vpLoaded);

    int getViewportRowsCount();

    void onPositionClickAction(Position position);
}
