/*
 * Backs the order entry screen by forwarding almost every call to one OrderSubscriptionLogic,
 * which the constructor builds from an OrderSubscribeHolder loaded with the initial record, side,
 * order type, price and origin. Around that logic it keeps two optional pieces: a child orders
 * table model and a chart price-select subscription. preBind swaps in a provider for the new
 * fragment before the logic binds, and then binds the table. onSubscribe starts account, child
 * order, logic and recurring investment data in that order. onUnsubscribe stops them in roughly
 * the reverse order and calls the base class last.
 */
package com.lannelor.activity.orders;

import account.Account;

import amc.datamodel.orders.OrderChildOrdersLogic;

import android.app.Activity;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.contractdetails.ChildOrdersTableModel;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.liveorders.LiveOrdersTableModel;
import com.lannelor.shared.activity.orders.BaseOrderEditSubscription;
import com.lannelor.shared.activity.orders.IOrderSubscription;
import com.lannelor.shared.activity.orders.OrderSubscribeHolder;
import com.lannelor.shared.activity.orders.OrderSubscriptionLogic;
import com.lannelor.shared.activity.orders.PriceCapData;
import com.lannelor.shared.activity.orders.PriceCapGetPresetResponse;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;

import contract.SecType;

import control.Control;
import control.OrderEntryTelemetryManager;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mktdata.MktDataField;

import orders.ConfirmOrderRequest;
import orders.OrderRulesType;
import orders.OrderTypeToken;

import org.json.JSONObject;

public class OrderSubscription extends BaseOrderEditSubscription implements IOrderSubscription {
	/**
	 * Market data fields for the child orders table. Arrays.asList gives a fixed-size list, so
	 * createOrdersModel hands the model a fresh ArrayList copy instead.
	 */
	public static final List MD_FLAGS = Arrays.asList(MktDataField.SYMBOL, MktDataField.CONTRACT_DESCRIPTION_1, MktDataField.CONTRACT_DESCRIPTION_2,
			MktDataField.LISTING_EXCHANGE, MktDataField.WIDE_PRICE_ATTRIBUTES, MktDataField.CONTRACT_DESCRIPTION_4, MktDataField.IS_EVENT_TRADING);
	/**
	 * Created once in the constructor and never replaced; nearly all public methods here just
	 * delegate to it.
	 */
	public final OrderSubscriptionLogic m_logic;
	/**
	 * Stays null until setChartPriceSelectSubscription runs, so notifyAccountChanged checks it
	 * before forwarding.
	 */
	public ChartPriceSelectSubscription m_chartPriceSelectSubscription;
	/**
	 * Created lazily by createOrdersModel and only when the attach-to-working-order feature is
	 * allowed, so every use checks for null.
	 */
	public ChildOrdersTableModel m_childOrdersModel;

	@Override
	public boolean saveLastSubmittedAccount() {
		return true;
	}

	public String buyingPowerAvailableFunds() {
		return m_logic.buyingPowerAvailableFunds();
	}

	/**
	 * Registers itself with SubscriptionMgr before the logic exists. The same provider goes to
	 * both the holder and the logic, and preBind later replaces the logic's copy.
	 */
	public OrderSubscription(BaseSubscription.SubscriptionKey key, OrderEditFragment fragment, Record record, char side, boolean closePosition, boolean closeSide,
			String comboConidEx, OrderTypeToken initialOrderType, Double initialDominantPrice,
			String orderOrigin, boolean isOCASecondaryOrder) {
		super(key);
		SubscriptionMgr.setSubscription(this);

		OrderEditProvider provider = new OrderEditProvider(fragment);
		OrderSubscribeHolder holder = new OrderSubscribeHolder(this, this, provider);
		holder.record(record).side(side).closePosition(closePosition).closeSide(closeSide).comboConidEx(comboConidEx).initialDominantPrice(initialDominantPrice).
				initialOrderType(initialOrderType).orderOrigin(orderOrigin).isOCASecondaryOrder(isOCASecondaryOrder);
		m_logic = new OrderSubscriptionLogic(holder, provider);
		baseLogic(m_logic);
	}

	public void sameRecord(boolean value) {
		m_logic.sameRecord(value);
	}

	/**
	 * The side is set before resubscribing, so the new subscription already uses the new side.
	 */
	public void side(char value) {
		m_logic.side(value);
		m_logic.resubscribe();
	}

	public void childNavigation(boolean value) {
		m_logic.childNavigation(value);
	}

	/**
	 * Also creates the child orders model for this order id. Nothing happens if the model already
	 * exists or the feature is off.
	 */
	public void initStatusSubscription(Long orderId, boolean isBracketSubmitted) {
		m_logic.initStatusSubscription(orderId, isBracketSubmitted);
		createOrdersModel(orderId);
	}

	@Override
	public void initSubmitStatusSubscription(Long orderId, Long permId, boolean isBracketSubmitted) {
		m_logic.initSubmitStatusSubscription(orderId, permId, isBracketSubmitted);
	}

	@Override
	public void preBind(IBaseFragment fragment) {
		// The cast fails with ClassCastException if this subscription is bound to any other
		// fragment type.
		OrderEditFragment f = (OrderEditFragment) fragment;
		// The provider must wrap the new fragment before m_logic.preBind runs; otherwise the logic
		// would still work through the old fragment.
		updateOrderEditProvider(f);
		m_logic.preBind(f);
		bindTable(f);
	}

	public void updateOrderEditProvider(OrderEditFragment fragment) {
		m_logic.setProvider(new OrderEditProvider(fragment));
	}

	/**
	 * Fragments without an adapter have no table, so binding is skipped for them.
	 */
	public final void bindTable(OrderEditFragment fragment) {
		if (fragment.adapter() != null) fragment.bindTable();
	}

	/**
	 * This overload lets the logic run its own postUnbind, unlike the IBaseFragment overload,
	 * which defers to the base class instead.
	 */
	public void postUnbind(OrderEditActivity activity) {
		m_logic.postUnbind(activity);
		unbindTable(activity.fragment());
	}

	@Override
	public void postUnbind(IBaseFragment fragment) {
		super.postUnbind(fragment);
		unbindTable((OrderEditFragment) fragment);
	}

	public final void unbindTable(OrderEditFragment fragment) {
		if (fragment.adapter() != null) fragment.unbindTable();
	}

	@Override
	public void onSubscribe() {
		subscribeForAccounts();
		subscribeChildOrders();
		m_logic.subscribe();
		logger().log(".onSubscribe", true);
		RecurringInvestmentManager.instance().addRecurringInvestmentsDataListener(m_recInvListener);
	}

	@Override
	public void onUnsubscribe() {
		// Logic and child orders stop before accounts, and the base class unsubscribes last.
		m_logic.unsubscribe();
		unsubscribeChildOrders();
		unSubscribeForAccounts();
		logger().log(".onUnsubscribe", true);
		RecurringInvestmentManager.instance().removeRecurringInvestmentsDataListener(m_recInvListener);
		super.onUnsubscribe();
	}

	/**
	 * Destroys the model but leaves the field set, so a later createOrdersModel call does not
	 * build a new one.
	 */
	public void cleanup(OrderEditActivity activity) {
		if (null != m_childOrdersModel) {
			m_childOrdersModel.destroy();
		}
		super.cleanup(activity);
	}

	@Override
	public void setOrderDoneState(Long orderId, Long premId) {
		m_logic.setOrderDoneState(orderId, premId);
	}

	public PriceCapGetPresetResponse priceCapPreset() {
		return m_logic.priceCapPreset();
	}

	@Override
	public RecordListener snapshotRecordListener() {
		return m_logic.snapshotRecordListener();
	}

	public boolean requestSnapshotMktData() {
		return m_logic.requestSnapshotMktData();
	}

	public void setSnapshotMode() {
		m_logic.setSnapshotMode();
	}

	@Override
	public void snapshotRecordListener(RecordListener listener) {
		m_logic.snapshotRecordListener(listener);
	}

	@Override
	public Record record() {
		return m_logic.record();
	}

	@Override
	public Account account() {
		return m_logic.account();
	}

	/**
	 * The preview request is built from the current orderData() at call time.
	 */
	public void requestOrderPreview() {
		m_logic.requestOrderPreviewData(orderData());
	}

	public void resetOrderPreviewData() {
		m_logic.resetOrderPreviewData();
	}

	public void subscribeOrderRules(Record record, char side, OrderRulesType orderRulesType) {
		m_logic.subscribeOrderRules(record, side, orderRulesType);
	}

	@Override
	public void subscribeSecondaryOrderRules(OrderRulesType orderRulesType, JSONObject secondaryAccountExtra) {
		m_logic.subscribeSecondaryOrderRules(orderRulesType, secondaryAccountExtra);
	}

	/**
	 * The preview is closed after the base enters confirmation state, while setInTransmitState
	 * closes it before.
	 */
	@Override
	public void setTransmitConfirmationState(ConfirmOrderRequest request) {
		super.setTransmitConfirmationState(request);
		m_logic.closeOrderPreview();
	}

	@Override
	public void setMessageState(String message) {
		super.setMessageState(message);
	}

	/**
	 * The subscribed-state check stops a second subscribeData call; nothing happens when no model
	 * exists.
	 */
	public final void subscribeChildOrders(){
		if (m_childOrdersModel != null && !m_childOrdersModel.isOrdersSubscribed()) {
			m_childOrdersModel.subscribeData();
		}
	}

	public final void unsubscribeChildOrders(){
		if (m_childOrdersModel != null && m_childOrdersModel.isOrdersSubscribed()) {
			m_childOrdersModel.unsubscribeData();
		}
	}

	/**
	 * After submission the child orders start streaming and the table is bound, provided the
	 * fragment has an adapter.
	 */
	public void onOrderSubmitted(OrderEditFragment fragment){
		subscribeChildOrders();
		bindTable(fragment);
	}

	/**
	 * Returns null when the feature is disallowed. Once a model exists, the given orderId is
	 * ignored.
	 */
	public ChildOrdersTableModel getOrdersModel(Long orderId) {
		createOrdersModel(orderId);
		return m_childOrdersModel;
	}

	public final void createOrdersModel(Long orderId) {
		// The model is built only once, so a later call with a different orderId keeps the first
		// order's model. The anonymous subclass fixes the logger name and the "oe" server id
		// prefix. The helper's unsubscribe-on-destroy flag is then set to false, leaving
		// unsubscription to unsubscribeChildOrders.
		if ( Control.instance().allowedFeatures().allowAttachToWorkingOrder() && m_childOrdersModel == null) {
			m_childOrdersModel = new ChildOrdersTableModel(orderId, new ArrayList(MD_FLAGS)) {
				@Override
				public String loggerName() {
					return "OrderSubscription.ChildOrdersTableModel";
				}

				@Override
				public String serverIdPrefix() {
					return "oe";
				}

			};
			((OrderChildOrdersLogic)m_childOrdersModel.helper()).unsubscribeOnDestroy(false);
		}
	}

	@Override
	public void setInTransmitState() {
		m_logic.closeOrderPreview();
		super.setInTransmitState();
	}

	/**
	 * The base class is notified first. The chart subscription, if present, then gets the same
	 * account.
	 */
	@Override
	public void notifyAccountChanged(Account account) {
		super.notifyAccountChanged(account);
		if (m_chartPriceSelectSubscription != null) {
			m_chartPriceSelectSubscription.notifyAccountChanged(account);
		}
	}

	/**
	 * Position and market value data are resubscribed first, then buying power and funds on hold
	 * are shown.
	 */
	public void subscribeAccountData() {
		m_logic.resubscribePositionAndMarketValueData();
		m_logic.showBuyingPower();
		m_logic.showFundsOnHold();
	}

	public void resubscribeMarketData() {
		m_logic.reSubscribeMarketData();
	}

	public void requestPriceCapPreset() {
		m_logic.requestPriceCapPreset();
	}

	/**
	 * Saving a preset then requests order rules with the flag true; obtainOrderRulesWithPriceCap
	 * uses false for the same data.
	 */
	public void savePriceCapPreset(PriceCapData priceCapData) {
		m_logic.savePriceCapPreset(priceCapData);
		m_logic.obtainOrderRulesWithPriceCap(priceCapData, true);
	}

	public void obtainOrderRulesWithPriceCap(PriceCapData priceCapData) {
		m_logic.obtainOrderRulesWithPriceCap(priceCapData, false);
	}

	/**
	 * Also registered as a delegate, in addition to being kept for account-change forwarding.
	 */
	public void setChartPriceSelectSubscription(ChartPriceSelectSubscription subscription){
		m_chartPriceSelectSubscription=subscription;
		addDelegate(subscription);
	}

	public void initTelemetryDataHolder(SecType secType, boolean isSnapshot, boolean isRetry) {
		m_logic.initTelemetryDataHolder(secType, isSnapshot, isRetry);
	}

	public void onLimitChanged(OrderEntryTelemetryManager.TouchedBy touchedBy) {
		m_logic.onLimitChanged(touchedBy);
	}

	public void onSizeChanged(OrderEntryTelemetryManager.TouchedBy touchedBy) {
		m_logic.onSizeChanged(touchedBy);
	}

	public void setMode(boolean isIvPreset) {
		m_logic.setMode(isIvPreset);
	}
	
	public ChartPriceSelectSubscription chartPriceSelectSubscription() {
		return m_chartPriceSelectSubscription;
	}

	public ChildOrdersTableModel childOrdersModel() {
		return m_childOrdersModel;
	}

	public void preBind(OrderEditActivity activity){
	}
}
