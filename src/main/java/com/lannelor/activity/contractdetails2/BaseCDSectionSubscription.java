/*
 * Ties one contract details section, found by id on ContractDetailsActivity2, to the activity's
 * Record through a RecordListener. bind looks up the section and points the listener at it
 * together with its flags; unbind detaches the listener and drops the section. Subscribing
 * registers the listener on the record. Additive market data is requested only when the caller
 * allows it and the record's subscribe or unsubscribe call returns true.
 */
package com.lannelor.activity.contractdetails2;

import android.app.Activity;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.md.RecordListener;

import contract.SecType;

import control.Control;
import control.Record;

import utils.S;

/**
 * Base class for contract details section subscriptions.
 */
public class BaseCDSectionSubscription extends BaseSubscription {

    public BaseCdSectionWrapper m_section;
    public final String         m_id;
    public RecordListener       m_recordListener;
    public Record               m_record;
    public SecType              m_secType;

    public BaseCDSectionSubscription(Activity activity, final String id) {
        super(activity);
        m_recordListener = new RecordListener();
        // The activity must be a ContractDetailsActivity2, or the cast fails; its record is
        // captured once here.
        m_record = ((ContractDetailsActivity2) activity).record();
        m_id = id;
    }

    /**
     * Hook for subclasses that react to expansion.
     */
    public void setExpanded(boolean expanded) {
        // by default we do nothing.
    }

    @Override
    public void bind(Activity activity) {
        bind((ContractDetailsActivity2) activity);
    }

    @Override
    public void unbind(Activity activity) {
        unbind((ContractDetailsActivity2) activity);
    }

    public void bind(ContractDetailsActivity2 activity) {
        section(getSectionFromActivity(activity));
        if (section() == null) {
            // A missing section closes the screen and reports the subscription id.
            activity.finish();
            S.err("No section wrapper for section subscription, id=" + id());
        }
        recordListener().listenableWithFlags(section());
    }

    public BaseCdSectionWrapper getSectionFromActivity(ContractDetailsActivity2 activity) {
        return activity.getSection(id());
    }

    public void unbind(ContractDetailsActivity2 activity) {
        // The listener is detached before the section reference is cleared.
        recordListener().listenable(null);
        section(null);
    }


    @Override
    public void onSubscribe() {
        // Lifecycle subscribes pass true, so they never request market data; only
        // resubscribeOnExpandedStateChange passes false.
        subscribe(true);
    }

    @Override
    public void onUnsubscribe() {
        unsubscribe(true);
    }

    public void subscribe(final boolean dontRequestMarketData) {
        if (m_record.subscribe(recordListener(), true) &&
                !dontRequestMarketData) {
            Control.instance().requestAdditiveMktData(m_record);
        }
    }

    public void unsubscribe(final boolean dontRequestMarketData) {
        // Same rule as subscribe: a request goes out only when the record returns true and
        // requests are allowed.
        if (m_record.unsubscribe(recordListener(), true) && !dontRequestMarketData) {
            Control.instance().requestAdditiveMktData(m_record);
        }
    }

    // if needed (say, when expanding the section we should
    // start waiting for the values for the requested fields again
    public void resubscribeOnExpandedStateChange(BaseCdSectionWrapper sd) {
        // Collapsed sections do nothing; an expanded one gets its flags back on the listener and
        // may trigger a market data request.
        if (sd.isExpanded()) {
            recordListener().listenableWithFlags(sd);
            subscribe(false);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + id();
    }

    public final String id(){
        return m_id;
    }

    public RecordListener recordListener() {
        return m_recordListener;
    }

    public SecType secType() {
        return m_secType;
    }

    public void secType(SecType secType) {
        m_secType = secType;
    }

    public BaseCdSectionWrapper section() {
        return m_section;
    }

    public void section(BaseCdSectionWrapper section) {
        m_section = section;
    }
}
