/*
 * Trades list variant with its own adapter and without the seven-day option. It applies a fixed
 * day filter once the view is created and adds a gfis footer row below non-empty trades when that
 * feature is on.
 */
package com.lannelor.activity.trades;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lannelor.handydsa.R;

import core.AccountManager;

import data.trades.filter.TradeFilter;

public class ImpactTradesFragment extends TradesFragment {

    private static final int MAX_DAYS_FLAG = 127;
    private View m_gfisView;
    
    @Override
    protected TradesAdapter createAdapter() {
        return new ImpactTradesAdapter(this);
    }

    @Override
    protected boolean enableSevenDaysTrades() {
        return false;
    }
    
    @Override
    public void onViewCreatedGuarded(View v, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(v, savedInstanceState);
        // Applied after the base setup so the list and subscription the filter acts on already
        // exist.
        filter(TradeFilter.forDays(MAX_DAYS_FLAG), true);
    }    
    
    @Override
    protected void updateListFooters() {
        super.updateListFooters();
        
        if (rootView() == null)
            return;
        
        ListView list = m_tradesList;            
        if (AccountManager.instance().features().gfisEnabled()) {
            // The footer is inflated once and reused; removing it before re-adding keeps repeated
            // footer updates from stacking copies, and it is added unselectable only when the
            // trades model has rows.
            if (m_gfisView != null) {
                list.removeFooterView(m_gfisView);
            } else {
                m_gfisView = getLayoutInflater().inflate(R.layout.gfis_row, null);
            }
            if(!getSubscription().tradesModel().isEmpty())
            list.addFooterView(m_gfisView, null, false);
        }

    }     
}
