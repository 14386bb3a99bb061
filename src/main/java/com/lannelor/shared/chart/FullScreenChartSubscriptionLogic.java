/*
 * Ties one record to a chart subscription. The constructor keys the parent's child chart
 * subscription by the record's contract and exchange. A RecordListener is set afterwards through
 * recordListener(...) and receives the record's updates. bind, unbind, subscribe and unsubscribe
 * all use that listener, so it must be set before any of them is called.
 */
package com.lannelor.shared.chart;

import android.app.Activity;

import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.md.RecordListener;

import control.Record;

import utils.S;

public class FullScreenChartSubscriptionLogic {
    public RecordListener m_recordListener;
    public final ParentSubscription m_parentSubscription;
    public final Record m_record;

    public FullScreenChartSubscriptionLogic(ParentSubscription parentSubscription, Record record) {
        m_record = record;
        m_parentSubscription = parentSubscription;
        chartSubscription().key(record.conidExchObj(), record);
    }

    public ChartSubscription chartSubscription() {
        // Casts the parent's child subscription to ChartSubscription, so it fails if the child is
        // of another type.
        return (ChartSubscription) m_parentSubscription.childSubscription();
    }

    public void bind(IRecordListenable provider) {
        m_recordListener.listenable(provider);
        // Pushes the current record at once, so the new target has data before the next update
        // arrives.
        m_recordListener.onRecordChanged(m_record);
    }

    public void unbind(Activity activity) {
        // Only detaches the target; the record keeps the listener subscribed until unsubscribe.
        m_recordListener.listenable(null);
    }


    public void subscribe() {
        m_record.subscribe(m_recordListener);
        S.log("FullScreenChartSubscription subscribed", true);
    }

    public void unsubscribe() {
        m_record.unsubscribe(m_recordListener);
        S.log("FullScreenChartSubscription unsubscribed", true);
    }

    public RecordListener recordListener() {
        return m_recordListener;
    }

    public void recordListener(RecordListener recordListener) {
        m_recordListener = recordListener;
    }
}
