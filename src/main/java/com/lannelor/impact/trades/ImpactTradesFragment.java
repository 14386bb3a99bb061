/*
 * Trades screen variant that turns off custom empty and loading states, local search and sort,
 * seven-day trades and list footers, and uses ImpactTradesAdapter. After the view is created it
 * sets the subscription filter to MAX_DAYS_FLAG days and removes the list dividers.
 */
package com.lannelor.impact.trades;

import amc.datamodel.trades.TradesFilter;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lannelor.activity.trades.TradesAdapter;
import com.lannelor.activity.trades.TradesFragment;
import com.lannelor.shared.util.BaseUIUtil;

public class ImpactTradesFragment extends TradesFragment  {
    public ImpactTradesFragment() {}

    @Override
    public boolean supportsCustomEmptyStatesAndCustomLoading() {
        return false;
    }

    @Override
    public boolean supportsLocalSearchAndLocalSort(){
        return false;
    }

    @Override
    public boolean enableSevenDaysTrades() {
        return false;
    }

    @Override
    public void updateListFooters() {}

    @Override
    public TradesAdapter createAdapter() {
        return new ImpactTradesAdapter(this);
    }

    @Override
    public void onViewCreatedGuarded(final View view, final Bundle savedInstanceState) {
        // Superclass view setup runs before the subscription filter is set and the list is
        // touched.
        super.onViewCreatedGuarded(view, savedInstanceState);

        //Subscribe to the trades of all seven days.
        getOrCreateSubscription().setFilter(TradesFilter.getFilterByDays(MAX_DAYS_FLAG), true);

        ListView tradesList = m_tradesList;
        // When the list view is absent, removing the divider is skipped.
        if (tradesList != null) {
            BaseUIUtil.removeDivider(tradesList);
        }
    }
}
