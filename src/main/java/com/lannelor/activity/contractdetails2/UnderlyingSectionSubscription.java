/*
 * Manages market data for the underlying contract shown in the contract details underlying
 * section. The record is created once, from the first non-empty key, and subscribed with a
 * RecordListener. bind attaches that listener to the current section view and replays the current
 * record so the view fills in at once; unbind detaches it. In subscribe and unsubscribe,
 * keepExistingRequest decides whether a market-data request is sent to Control.
 */
package com.lannelor.activity.contractdetails2;

import android.app.Activity;

import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.connection.util.BaseUtils;

import control.Control;
import control.Record;

public class UnderlyingSectionSubscription extends BaseCDSectionSubscription {
    public Record m_underlyingRecord;
    /**
     * Created once and reused across view bindings; only its listenable target changes on bind and
     * unbind.
     */
    public RecordListener m_underlyingRecordListener = new RecordListener();

    public void bind(Activity activity) {
        bind((ContractDetailsActivity2)activity);
    }

    public void unbind(Activity activity) {
        unbind((ContractDetailsActivity2)activity);
    }

    public UnderlyingSectionSubscription(Activity activity) {
        super(activity, CdSectionWrapperId.UNDERLYING.id());
    }

    @Override
    public void bind(ContractDetailsActivity2 activity) {
        super.bind(activity);
        UnderlyingSectionWrapper section = (UnderlyingSectionWrapper)section();
        // Assumes the section view exists at bind time, since it is dereferenced without a check.
        m_underlyingRecordListener.listenableWithFlags(section.underlyingRecordListenable());
        if (m_underlyingRecord != null) {
            m_underlyingRecordListener.onRecordChanged(m_underlyingRecord);
        }
    }

    @Override
    public void unbind(ContractDetailsActivity2 activity) {
        super.unbind(activity);
        m_underlyingRecordListener.listenable(null);
    }

    public void setUnderlyingRecordAndSubscribeIfNeeded(String underlyingKey) {
        // Only the first non-empty key creates the record; later keys are ignored while a record
        // exists.
        if ((BaseUtils.isNotNull(underlyingKey)) && (m_underlyingRecord == null)) {
            m_underlyingRecord = Control.instance().getRecord(underlyingKey);
            subscribeUnderlying(false);
        }
    }

    @Override
    public void subscribe(boolean keepExistingRequest) {
        super.subscribe(keepExistingRequest);
        subscribeUnderlying(keepExistingRequest);
    }

    @Override
    public void unsubscribe(boolean keepExistingRequest) {
        super.unsubscribe(keepExistingRequest);
        unsubscribeUnderlying(keepExistingRequest);
    }

    public final void subscribeUnderlying(boolean keepExistingRequest) {
        // The request is sent only when the listener subscription changed and the caller does not
        // keep the existing request; the checks short-circuit in that order.
        if ((m_underlyingRecord != null) && m_underlyingRecord.subscribe(m_underlyingRecordListener, true) && (! keepExistingRequest)) {
            Control.instance().requestAdditiveMktData(m_underlyingRecord);
        }
    }

    public final void unsubscribeUnderlying(boolean keepExistingRequest) {
        if (m_underlyingRecord != null) {
            m_underlyingRecord.unsubscribe(m_underlyingRecordListener, true);
            if (! keepExistingRequest) {
                //submit changes in the list of MktDataFields
                Control.instance().requestAdditiveMktData(m_underlyingRecord);
            }
        }
    }

    @Override
    public void resubscribeOnExpandedStateChange(BaseCdSectionWrapper sectionWrapper) {
        UnderlyingSectionWrapper section = (UnderlyingSectionWrapper) sectionWrapper;
        // Acts only while expanded. The listener is reattached with the section's flags first, so
        // the fresh subscription and request cover the fields the section needs.
        if ((m_underlyingRecord != null) && section.isExpanded()) {
            m_underlyingRecordListener.listenableWithFlags(section.underlyingRecordListenable());
            subscribeUnderlying(false);
        }
    }

    public Record underlyingRecord() {
        return m_underlyingRecord;
    }
}
