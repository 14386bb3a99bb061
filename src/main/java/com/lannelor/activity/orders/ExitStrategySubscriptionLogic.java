/*
 * Manages the subscriptions behind the exit strategy screen: the market data record (live or
 * snapshot), order status, initial and attach-bracket order rules, and a chart child subscription.
 * Record updates go to m_recordListener, which must be set through recordListener(...) before
 * subscribe, preBind or setSnapshotMode run. Snapshot mode is chosen in the constructor from the
 * record's data availability and can later be switched on by setSnapshotMode, in which case
 * getRealRecord returns the snapshot record. preBind and postUnbind attach the activity to the
 * listener and detach it again.
 */
package com.lannelor.activity.orders;

import android.app.Activity;

import com.lannelor.activity.contractdetails.BasePositionWrapper;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.activity.orders.AttachOrderData;
import com.lannelor.shared.activity.orders.BaseOrderSubscriptionLogic;
import com.lannelor.shared.activity.orders.IBaseOrderEditProvider;
import com.lannelor.shared.activity.orders.OrderStatusSubscriptionHolder;
import com.lannelor.shared.activity.orders.OrderSubscribeHolder;
import com.lannelor.shared.md.RecordListener;
import com.connection.util.BaseUtils;

import control.AbstractRecord;
import control.Control;
import control.IRecordCallback;
import control.MktDataAvailability;
import control.PriceRule;
import control.Record;

import java.util.concurrent.atomic.AtomicBoolean;

import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderStatusRecord;
import orders.OrderTypeToken;
import orders.TimeInForceToken;

import utils.NumberUtils;
import utils.S;

public class ExitStrategySubscriptionLogic extends BaseOrderSubscriptionLogic {
    /**
     * Ensures the position-based rules request is sent at most once. It is set only after a
     * request has actually gone out.
     */
    public final AtomicBoolean m_rulesForPositionSubscribed = new AtomicBoolean();
    public final ParentSubscription m_parentSubscription;
    public final ExitStrategySubscription m_ess;
    public RecordListener m_recordListener;
    public boolean m_snapshotMode;
    public final IBaseOrderEditProvider m_provider;
    public Record m_snapshotRecord;
    /**
     * Updates that arrive before a listener is set are dropped.
     */
    public final IRecordCallback snapshotRecordListener = new IRecordCallback() {
        @Override
        public void onRecordChanged(Record record) {
            // forwards snapshot updates to the record listener
            if (m_recordListener != null) {
                m_recordListener.onRecordChanged(record);
            }
        }
    };

    public ExitStrategySubscriptionLogic(ExitStrategySubscription ess, OrderSubscribeHolder holder) {
        super(holder);
        m_ess = ess;
        AbstractRecord record = holder.record();
        // Snapshot mode is on from the start when market data availability is incomplete with VDR.
        m_snapshotMode = MktDataAvailability.isIncompleteWithVdr(record.mktDataAvailability());
        if (m_snapshotMode) {
            m_snapshotRecord = Control.instance().getSnapshotRecord(getConidEx());
        }
        m_provider = holder.provider();
        m_parentSubscription = ess;
        // The chart child is keyed by the contract's conid/exchange; chartSubscription casts the
        // parent's child to ChartSubscription.
        chartSubscription().key(record.conidExchObj(), record);
    }


    public ChartSubscription chartSubscription() {
        return (ChartSubscription) m_parentSubscription.childSubscription();
    }

    public final String getConidEx() {
        return record().conidExch();
    }


    @Override
    public void onProcessOrderRules(final OrderRulesResponse rules, final char type) {
        m_ess.onRulesLoaded(rules);
    }

    public void requestSecondaryRulesForPosition(OrderRulesResponse primaryRules) {
        if (primaryRules != null && !m_rulesForPositionSubscribed.get()) {
            PriceRule pr = primaryRules.getPriceRule();
            OrderRulesType type = OrderRulesType.ATTACH_BRACKET;
            Record record = record();

            String position = BasePositionWrapper.getPosition(record, m_ess.allocationId());
            Double posDouble = NumberUtils.parseDouble(position);
            // The absolute position is used, so a short position of -100 gives a quantity of 100;
            // a missing or unparsable position gives 0.
            double quantity = posDouble == null ? 0.0 : Math.abs(posDouble.doubleValue());
            String orderType = OrderTypeToken.LIMIT.displayShortName();
            String positionPrice = AttachOrderData.getPriceFromPosition(record, primaryRules);
            // The method returns before setting the flag, so a later call can still send the
            // request once a position price exists.
            if (BaseUtils.isNull(positionPrice)) { //no position
                return;
            }
            String tif = TimeInForceToken.GTC.key();
            Boolean outsideRth = Boolean.FALSE;
            S.log("requestSecondaryRules for position", true);

            // The request is a limit order priced at the position price, GTC, not outside RTH, and
            // with the other fields left null.
            subscribeSecondaryOrderRules(type, OrderPresets.createSecondaryOrderRulesRequest(pr, type, false,
                            quantity, null, null, orderType, positionPrice, null, null, null,
                            null, tif, outsideRth, null, null, null, null));
            m_rulesForPositionSubscribed.set(true);
        }
    }

    public void requestSecondaryRules(OrderStatusRecord osr, OrderRulesResponse pRules) {
        S.log("requestSecondaryRules orderStatusRecord="+osr, true);
        PriceRule pr = pRules.getPriceRule();
        OrderRulesType type = OrderRulesType.ATTACH_BRACKET;
        OrderTypeToken orderType = OrderTypeToken.getByKey(osr.orderType());
        // For MIDPRICE orders the price cap is used as the primary price instead of the limit
        // price.
        int limitPriceFld = orderType == OrderTypeToken.MIDPRICE ? 1 : 0;
        String orderTypeDisplay = orderType.displayShortName();
        Number totalQuantity = osr.getActiveSize();
        boolean isInCash = osr.isInCash();
        String priceCap = osr.priceCap();
        String limitPrice = osr.limitPrice();
        Double primaryPrice = pr.getPriceDoubleOrNull(limitPriceFld == 0 ? limitPrice : priceCap);
        Double stopPrice = pr.getPriceDoubleOrNull(osr.stopPrice());
        Double offset = osr.offset(); Double trail = osr.trailing();
        String tif = TimeInForceToken.GTC.key();
        Boolean outsideRth = Boolean.FALSE;
        String auxPrice = osr.trailingUnit();

        // Cash orders send the size as the cash amount and other orders send it as the quantity;
        // for example a cash order of 500 sends quantity null and cash 500.
        subscribeSecondaryOrderRules(type, OrderPresets.createSecondaryOrderRulesRequest(pr, type, false, !isInCash ? totalQuantity : null,
                isInCash ? totalQuantity : null, osr.displaySize(), orderTypeDisplay, primaryPrice, stopPrice, stopPrice, offset, trail, tif,
                outsideRth, auxPrice, null, null, null));
    }

    public void subscribeOrderRules() {
        subscribeOrderRules(record(), side(), OrderRulesType.INITIAL);
    }

    /**
     * Subscribes the record first, then requests a snapshot in snapshot mode, then subscribes
     * order status when a status holder exists.
     */
    public void subscribe() {
        record().subscribe(m_recordListener);
        if (m_snapshotMode) {
            requestSnapshot();
        }

        OrderStatusSubscriptionHolder statusHolder = statusSubscription();
        if (statusHolder != null) {
            statusHolder.subscribe(false);
        }
    }

    @Override
    public void unsubscribe() {
        // Undoes each step of subscribe before the base class unsubscribes.
        record().unsubscribe(m_recordListener, true);
        if (m_snapshotMode) {
            Control.instance().unsubscribeFromSnapshotMktData(getConidEx());
        }

        OrderStatusSubscriptionHolder statusHolder = statusSubscription();
        if (statusHolder != null) {
            statusHolder.unsubscribe();
        }
        super.unsubscribe();
    }

    @Override
    public void preBind(Activity activity) {
        super.preBind(activity);
        // The activity must be an ExitStrategyActivity, or the cast throws.
        m_recordListener.listenable((ExitStrategyActivity) activity);
        // When already subscribed, the current record is pushed at once so the newly bound
        // activity shows data without waiting for the next update.
        if (m_parentSubscription.subscribed()) {
            if (m_snapshotMode) {
                ((ExitStrategyActivity)activity).updateSnapshotButton();
            }
            m_recordListener.onRecordChanged(getRealRecord());
        }
    }

    public Record getRealRecord() {
        return m_snapshotMode ? getSnapshotRecord() : record();
    }

    public final Record getSnapshotRecord() {
        // Fetched lazily from Control when it was not loaded at construction.
        if (m_snapshotRecord == null) {
            m_snapshotRecord = Control.instance().getSnapshotRecord(getConidEx());
        }
        return m_snapshotRecord;
    }

    @Override
    public void postUnbind(Activity activity) {
        super.postUnbind(activity);
        // Detaches the activity so the listener no longer refers to it after unbinding.
        m_recordListener.listenable(null);
    }

    public void requestSnapshot() {
        // After the request, the activity's snapshot button is refreshed, but only if an activity
        // is currently available.
        Control.instance().subscribeForSnapshotMktData(getConidEx(), snapshotRecordListener, MktDataAvailability.SNAPSHOT);
        Activity ac = m_provider.getActivity();
        if (ac != null) {
            ((ExitStrategyActivity)ac).updateSnapshotButton();
        }
    }

    /**
     * A one-way switch that does nothing when snapshot mode is already on. It pushes the cached
     * snapshot record before requesting a fresh one.
     */
    public void setSnapshotMode() {
        if (!m_snapshotMode) {
            m_snapshotMode = true;
            m_snapshotRecord = Control.instance().getSnapshotRecord(getConidEx());
            m_recordListener.onRecordChanged(m_snapshotRecord);
            requestSnapshot();
        }
    }

    @Override
    public boolean needsRequestForAlgoConfig(OrderRulesResponse rules, OrderRulesType type) {
        // Exit strategy orders never request algo configuration.
        return false;
    }

    public RecordListener recordListener() {
        return m_recordListener;
    }

    public void recordListener(RecordListener recordListener) {
        this.m_recordListener = recordListener;
    }
}
