package com.lannelor.shared.contractdetails;

import android.os.Handler;

import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.md.RecordListener;

import contract.ContractDetailsOpenLogic;

import control.Control;
import control.IRecordListener;
import control.Record;

import mktdata.FlagsHolder;

/**
 * Preloads a record by subscribing to it for a short time. The listener is notified once the record has its
 * security type; the subscription is dropped then, or after two seconds at the latest. The record keeps its data
 * after unsubscribing.
 */

public class RecordPreloader {
    /**
     * Starts from the mandatory data flags of the contract details logic; the constructor adds the
     * caller's flags on top.
     */
    public final FlagsHolder m_flags = new FlagsHolder(ContractDetailsOpenLogic.mandatoryDataFlags());
    public IRecordListener m_recordListener;

    public RecordPreloader(FlagsHolder flags) {
        m_flags.addAll(flags);
    }

    public void preloadRecord(String conId, IRecordListenable listenable) {
        Record record = Control.instance().getRecord(conId);
        subscribeOnRecordUpdate(record, listenable);
    }

    public final void subscribeOnRecordUpdate(Record record, IRecordListenable listenable) {
        final IRecordListener[] listener = new IRecordListener[1];
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Drops this timeout task so it cannot fire again, then ends the subscription even
                // if no security type ever arrived.
                handler.removeCallbacks(this);
                record.unsubscribe(listener[0]);
            }
        }, 2000);

        // Only an update carrying a security type is passed on, and it ends the subscription at
        // once, so the listener is told at most once.
        m_recordListener = new RecordListener(update -> {
            if (update.secType() != null) {
                listenable.updateFromRecord(update);
                update.unsubscribe(listener[0]);
            }
        }, m_flags);
        listener[0] = m_recordListener;

        // Must be set before subscribing so the preloaded data stays in the record after either
        // unsubscribe path runs.
        record.keepDataOnUnsubscribe(true);
        record.subscribe(m_recordListener);
    }
}
