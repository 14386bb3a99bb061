/*
 * Ties the market-data section of the contract-details screen to its record subscription. bind
 * looks the section up in the activity and finishes the activity when it is missing. Subscribing
 * waits until a section is bound and its security type is known, then registers the section's
 * flags with the record listener before subscribing.
 */
package com.lannelor.activity.contractdetails2;

import android.app.Activity;

import com.lannelor.shared.persistent.CdSectionWrapperId;

import contract.SecType;

import utils.S;

public class MktDataCDSectionSubscription extends BaseCDSectionSubscription {
    public MktDataCDSectionSubscription(Activity activity) {
        super(activity, CdSectionWrapperId.MKT_DATA.id());
    }

    @Override
    public void bind(ContractDetailsActivity2 activity) {
        BaseCdSectionWrapper wrapper = getSectionFromActivity(activity);
        if (wrapper == null) {
            activity.finish();
            S.err("No section wrapper for section subscription, id=" + id());
        }
        section(wrapper);
    }

    @Override
    public void onSubscribe() {
        recordListener().listenableWithFlags(section());
        super.subscribe(false);
    }

    @Override
    public boolean isReadyToSubscribe() {
        return section() != null && !SecType.isNULL(secType());
    }

    @Override
    public void bind(Activity activity) {
        bind((ContractDetailsActivity2)activity);
    }
}
