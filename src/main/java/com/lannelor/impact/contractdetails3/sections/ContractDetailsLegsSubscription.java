/*
 * Keeps a legs section current. onSubscribe registers one listener with every leg of the parent
 * record for description, company, sec type and symbol fields, and onUnsubscribe removes it.
 * preBind stores the fragment and renders it right away. Each later leg change is posted to the UI
 * thread and re-renders the bound fragment with the whole parent record. postUnbind clears the
 * fragment so that later callbacks do nothing.
 */
package com.lannelor.impact.contractdetails3.sections;

import androidx.annotation.NonNull;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.app.BaseTwsPlatform;

import control.Control;
import control.IRecordListener;
import control.Record;

import java.util.List;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

public class ContractDetailsLegsSubscription extends StatefullSubscription {
    public final IRecordListener m_recordListener;

    public final Record m_parentRecord;

    public BaseMarketDataFragment m_screen;

    public ContractDetailsLegsSubscription(final Record parentRecord, @NonNull final BaseSubscription.SubscriptionKey key) {
        super(key);
        this.m_parentRecord = parentRecord;
        // One listener instance is shared by all legs, so any leg's change triggers the same
        // re-render.
        this.m_recordListener = new IRecordListener() {
            @Override
            public FlagsHolder flags() {
                return new FlagsHolder(MktDataField.CONTRACT_DESCRIPTION_1, MktDataField.CONTRACT_DESCRIPTION_2, MktDataField.CONTRACT_DESCRIPTION_4, MktDataField.COMPANY_NAME, MktDataField.SEC_TYPE, MktDataField.SYMBOL);
            }

            @Override
            public void onRecordChanged(Record record) {
                // The render is posted to the UI thread. m_screen is checked there because an
                // unbind can happen before the posted task runs.
                BaseTwsPlatform.invokeInUIThread(() -> {
                    if (m_screen != null) {
                        // The parent record is rendered, not the leg that changed, so the whole
                        // legs view is redrawn.
                        m_screen.updateUiFromRecordImpl(m_parentRecord);
                    }
                });
            }
        };
    }

    @Override
    public void preBind(final IBaseFragment client) {
        super.preBind(client);
        // The client must be a BaseMarketDataFragment, or this cast throws.
        m_screen = (BaseMarketDataFragment) client;
        m_screen.updateUiFromRecordImpl(m_parentRecord);
    }

    @Override
    public void postUnbind(final IBaseFragment client) {
        m_screen = null;
        super.postUnbind(client);
    }

    @Override
    public void onSubscribe() {
        for (final Record leg : (List<Record>) m_parentRecord.getLegsList()) {
            // More market data is requested only for legs whose subscribe call returns true.
            if (leg.subscribe(m_recordListener, true)) {
                Control.instance().requestAdditiveMktData(leg);
            }
        }
    }

    @Override
    public void onUnsubscribe() {
        for (final Record leg : (List<Record>) m_parentRecord.getLegsList()) {
            if (leg.unsubscribe(m_recordListener, true)) {
                // The same request is sent for each leg whose unsubscribe call returns true.
                Control.instance().requestAdditiveMktData(leg);
            }
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetailsLegsSubscription";
    }
}
