/*
 * Section that lists the legs of a contract's record. Its ContractDetailsLegsSubscription is
 * created in onCreateGuarded from the record in the fragment arguments. The subscription calls
 * updateUiFromRecordImpl directly, both when it binds and whenever a leg changes, so these calls
 * skip the base class's resumed and hidden checks.
 */
package com.lannelor.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.handydsa.R;
import com.lannelor.impact.orders.ImpactLegsView;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import java.util.List;

public class ContractDetailsLegsFragment extends BaseMarketDataFragment<ContractDetailsLegsSubscription> {
    protected ImpactLegsView m_legsView;

    @Override
    public void onCreateGuarded(@Nullable final Bundle savedInstanceState) {
        // Creating the subscription here, before any view exists, lets binding push the record as
        // soon as it happens.
        getOrCreateSubscription();
    }

    @Override
    public void onViewCreatedGuarded(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        m_legsView = view.findViewById(R.id.legs);
    }

    @Override
    public void updateUiFromRecordImpl(final Record record) {
        final List<Record> legs = record.getLegsList();
        // An empty legs list hides the legs view.
        final boolean visible = !legs.isEmpty();
        BaseUIUtil.visibleOrGone(m_legsView, visible);
        // The null check covers updates that come through the subscription before
        // onViewCreatedGuarded has found the view.
        if (visible && m_legsView != null) {
            // The whole record is passed, not the list of legs.
            m_legsView.setLegs(record);
        }
    }

    @Override
    public ContractDetailsLegsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        final Bundle bundle = getArguments();
        if (bundle == null) {
            // Throws when there are no arguments, because the parent record comes from them.
            throw new IllegalArgumentException("Fragment has no arguments");
        }
        return new ContractDetailsLegsSubscription(new ContractDetailsData(bundle).record(), key);
    }

    @Override
    public boolean isSectionHidden() {
        return false;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsLegsFragment";
    }
}
