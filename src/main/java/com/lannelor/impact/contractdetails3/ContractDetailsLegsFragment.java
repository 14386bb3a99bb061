/*
 * Market data section that lists the legs of a contract. onCreateGuarded reads contract data from
 * the arguments and creates a LegsSubscription for that contract. After view creation it finds the
 * legs view, and each rendered record shows that view only when the record has legs.
 */
package com.lannelor.impact.contractdetails3;

import android.os.Bundle;
import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.impact.orders.ImpactLegsView;

import contractdetails.ContractDetailsData;

import views.ViewUtils;

import core.MarketDataRecord;

import subscription.Subscription;
import subscription.Subscription.SubscriptionKey;

public class ContractDetailsLegsFragment extends BaseMarketDataFragment {

    private ContractDetailsData m_contractDetailsData;
    public ImpactLegsView m_legsView;

    @Override
    public Subscription createSubscription(SubscriptionKey key, Object... args) {
        // Depends on m_contractDetailsData, which onCreateGuarded assigns just before calling
        // getOrCreateSubscription.
        return new LegsSubscription(m_contractDetailsData.getContract(), key);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_contractDetailsData = new ContractDetailsData(getArguments());
        getOrCreateSubscription();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // Does not call super, so the base title lookup is skipped and m_titleView stays unset for
        // this section.
        m_legsView = view.findViewById(R.id.legs);
    }

    @Override
    public void updateUiFromRecordImpl(MarketDataRecord data) {
        // An empty legs list hides the view and leaves its content untouched.
        boolean isVisible = !data.getLegs().isEmpty();
        ViewUtils.setVisible(m_legsView, isVisible);
        if (isVisible) {
            m_legsView.setLegs(data);
        }
    }

    @Override
    public boolean isSectionHidden() {
        return false;
    }
}
