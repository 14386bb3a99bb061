/*
 * Sends a price change for an existing order. transmitOrderModification checks the price, puts the
 * wrapper into transmit state and subscribes to the order's status record. When the record reports
 * a change, onModifyOrder copies the order's current fields into a new request that carries the
 * new price and submits it. Timeout, failure and warning callbacks are passed to the wrapper's
 * submit processor. m_selectedPrice holds the user's choice, with -1 meaning none yet.
 */
package com.lannelor.shared.activity.alrafen;

import control.Control;
import control.Price;
import control.PriceRule;

import java.util.Map;

import orders.CreateOrderRequest;
import orders.IOrderStatusListener;
import orders.OrderRulesResponse;
import orders.OrderStatusRecord;

public class AlraFenModifyOrderSubscriptionLogic {

	public final IAlraFenModifyOrderSubscription m_myInterface;
	public final OrderRulesResponse m_orderRules;
	/**
	 * -1 marks "no price chosen"; AlraFenModifyOrderLogic.getSelectedPriceStr treats any negative
	 * value as unset.
	 */
	public double m_selectedPrice = -1;

	public AlraFenModifyOrderSubscriptionLogic(IAlraFenModifyOrderSubscription wrapperInterface, OrderRulesResponse orderRules) {
		m_myInterface = wrapperInterface;
		m_orderRules = orderRules;
	}
	
	public void transmitOrderModification(Long orderId, double price) {
		// A rejected price returns without touching transmit state or subscribing.
		if (m_myInterface.validatePrice(price)) {
			final OrderStatusRecord record = new OrderStatusRecord(orderId);
            m_myInterface.setInTransmitState();
            // The request is built only after the record's order fields arrive in orderChanged,
            // because onModifyOrder reads every field from that record.
            record.subscribe(new IOrderStatusListener() {
                @Override
                public void orderChanged() {
                    onModifyOrder(record, price);
                }

                @Override
                public void failOnTimeout() {
                    m_myInterface.orderSubmitProcessor().failOnTimeout();
                }

                @Override
                public void fail(String msg) {
                    m_myInterface.orderSubmitProcessor().fail(msg);
                }

                @Override
                public void submitWarnings(Map parsed, Long errorCode, Long msgId, String msg) {
                    m_myInterface.orderSubmitProcessor().submitWarnings(parsed, errorCode, msgId, msg);
                }

            }, false, 30000L);
		}
	}
	
	public void onModifyOrder(OrderStatusRecord record, double price) {
		final PriceRule priceRule = m_orderRules.getPriceRule();
		// Only the price comes from the caller; all other fields, including record.orderId(), are
		// taken from the existing order so the request refers to it.
		CreateOrderRequest request = new CreateOrderRequest(record.account(),
				record.conidex(),
				record.side(),
				record.getTotalSize(),
				record.displaySize(),
				record.orderType(),
				price,
				getPrice(record.stopPrice(), priceRule),
				record.offset(),
				record.offsetPct(),
				record.trailing(),
				record.tif(),
				record.startTime(),
				record.endTime(),
				record.orderId(),
				record.isOutsideRth(),
				record.optionAcct(),
				record.localOrderId(),
				record.parentOrderId(),
				Boolean.FALSE,
				record.limitPriceOffset(),
				record.trailingUnit(),
				null,
				record.isUsePriceManagementAlgo(),
				false);
		// Marks the request so the modification also applies to child orders.
		request.modifyChildren(Boolean.TRUE);
		request.orderOrigin("mBook");
		Control.instance().submitOrder(request, m_myInterface.orderSubmitProcessor());
	}
	
	/**
	 * Returns null when the rule yields no Price for the string, so the request gets a null stop
	 * price rather than 0.
	 */
	public final Double getPrice (String price, PriceRule priceRule) {
		Price parsedPrice = priceRule.getPrice(price);
		return parsedPrice == null ? null : parsedPrice.valueDouble();
	}

	public OrderRulesResponse orderRules() { return m_orderRules; }

	public double selectedPrice() {
		return m_selectedPrice;
	}

	public void selectedPrice(double selectedPrice) {
		m_selectedPrice = selectedPrice;
	}

}
