/*
 * Parent subscription for a contract details screen, bound to one Record. The constructor keys its
 * chart child to the record's contract. If a registered subscription with the same key holds a
 * different contract, it is marked unsubscribed and a warning is logged. Subscribing attaches
 * m_recordListener to the record and, for bonds and bills, requests contract details once;
 * unsubscribing detaches it. recordListener(...) must be called before preBind or subscribing,
 * since both use the listener without a null check.
 */
package com.lannelor.activity.contractdetails2;

import android.app.Activity;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.md.RecordListener;
import com.connection.util.BaseUtils;

import contract.ContractDetails;
import contract.IContractDetailsProcessor;
import contract.SecType;

import control.Control;
import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;
import mktdata.UDataFlagMask;

import utils.S;

public abstract class BaseContractDetailsSubscription extends ParentSubscription {
    public boolean m_childNavigation;
    public RecordListener m_recordListener;
    /**
     * Set to true when the details request succeeds or fails; it stays false while a request is
     * pending.
     */
    public boolean m_contractDetailsRequested = false;
    public final Record m_record;

    public ChartSubscription getChartSubscription() {
        return (ChartSubscription)childSubscription();
    }

    public BaseContractDetailsSubscription(final BaseSubscription.SubscriptionKey key, final Record record) {
        super(key);

        m_record = record;

        // The chart child is available here because super(key) has already run.
        final ChartSubscription chartSubscription = getChartSubscription();
        if (chartSubscription != null) {
            chartSubscription.key(m_record.conidExchObj(), record);
        }

        final BaseContractDetailsSubscription sub = (BaseContractDetailsSubscription) SubscriptionMgr.getSubscriptionByKey(
                subscriptionKey());
        if (sub != null) {
            // An older subscription registered under the same key but tracking another contract is
            // switched off rather than reused.
            if (!sub.sameContract(record)) {
                sub.setSubscribed(false);
                S.warning("BaseContractDetailsSubscription subscription with same key but different record found!");
            }
        }
    }

    /**
     * Matches records by conidExch using BaseUtils.equals.
     */
    public boolean sameContract(final Record rec) {
        return BaseUtils.equals(m_record.conidExch(), rec.conidExch());
    }

    public Record record() {
        return m_record;
    }

    ////////////////////////////////////////////////
    ///////////  overriden methods /////////////////
    ////////////////////////////////////////////////

    public void preBind(final Activity context, final IRecordListenable record) {
        // Points the listener at the bound listenable and pushes the current record at once, so
        // the screen fills before the next update arrives.
        super.preBind(context);
        m_recordListener.listenable(record);
        m_recordListener.onRecordChanged(record());
    }

    public void preBind(final IBaseFragment fragment, final IRecordListenable record) {
        super.preBind(fragment);
        m_recordListener.listenable(record);
        m_recordListener.onRecordChanged(record());
    }

    @Override
    public void postUnbind(final Activity act)     {
        // Detaches the listener before the parent subscription unbinds.
        act.removeDialog(40);
        m_recordListener.listenable(null);
        super.postUnbind(act);
    }

    @Override
    public void cleanup(Activity act)     {
        // The chart child is cleaned up before the parent's own cleanup.
        final ChartSubscription chartSubscription = getChartSubscription();
        if (chartSubscription != null) {
            chartSubscription.cleanup();
        }
        super.cleanup(act);
    }

    @Override
    public void onSubscribe() {
        // The record listener is subscribed before the parent's subscribe logic runs.
        record().subscribe(m_recordListener, true);
        super.onSubscribe();

        // bonds and bills need their contract details requested once
        if (SecType.isBondOrBill(SecType.get(record().secType()))) {
            if (!m_contractDetailsRequested) {
                requestContractDetails();
            }
        }
    } //  onSubscribe()

    @Override
    public void postSubscribed(final boolean firstSubscribe) {
        // Market data is requested only on the first subscribe.
        if (firstSubscribe) {
            Control.instance().requestMktData();
        }
    }

    @Override
    public void onUnsubscribe() {
        // The child-navigation flag applies to this unsubscribe only and is reset afterwards.
        record().unsubscribe(m_recordListener, m_childNavigation);
        m_childNavigation = false;
        super.onUnsubscribe();
    }

    ////////////////////////////////////////////////
    ////////////////// PRIVATE METHODS /////////////
    ////////////////////////////////////////////////
    private void requestContractDetails() {
        final IContractDetailsProcessor processor = new IContractDetailsProcessor() {
            @Override
            public void onTypeMenu(final ContractDetails cd) {
                // Stores the details on the record, pushes the updated record to the listener, and
                // marks the request done.
                record().contractDetails(cd);
                m_recordListener.onRecordChanged(record());
                m_contractDetailsRequested = true;
            }

            @Override
            public void fail(final String reason) {
                m_contractDetailsRequested = true;
            }
        };

        // Builds a field mask containing only CATEGORY and encodes it as a base64 stream for the
        // request.
        final String flags =
                UDataFlagMask.toBase64Stream(
                        UDataFlagMask.createFromBits(
                                new FlagsHolder(MktDataField.CATEGORY)));

        record().requestContractDetailsForced(processor, flags);
    }


    public void childNavigation(final boolean childNavigation) {
        this.m_childNavigation = childNavigation;
    }

    public RecordListener recordListener() {
        return m_recordListener;
    }

    public void recordListener(final RecordListener recordListener) {
        m_recordListener = recordListener;
    }
}
