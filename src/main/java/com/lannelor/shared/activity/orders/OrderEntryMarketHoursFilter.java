/*
 * Criteria that decide which MarketHours choices order entry offers, from the holder's current
 * order type and its last order rules.
 */
package com.lannelor.shared.activity.orders;

import com.lannelor.shared.activity.orders.oe2.MarketHours;

import orders.OrderRulesResponse;
import orders.OrderType;

import utils.ICriteria;

public class OrderEntryMarketHoursFilter implements ICriteria {

	public final BaseOrderEntryDataHolder m_oeHolder;

	public OrderEntryMarketHoursFilter(BaseOrderEntryDataHolder oeHolder) {
		m_oeHolder = oeHolder;
	}
	
	@Override
	public boolean accept(Object t) {
		return accept((MarketHours) t);
	}

	public boolean accept(MarketHours type) {
		// Extended hours pass when no order type is set yet or when the order type allows trading
		// outside regular hours.
		if (type == MarketHours.EXTENDED) {
			final OrderType orderType = oeHolder().orderType(); 
			return orderType == null || orderType.allowsOutsideRTH();
		}
		if (type == MarketHours.OVERNIGHT) {
			// Overnight requires order rules to be present and marked overnight-eligible, and the
			// holder's overnight switch to be allowed. Every other value passes.
			final OrderRulesResponse lastOrderRules = m_oeHolder.lastOrderRules();
			return lastOrderRules != null && lastOrderRules.overnightEligible() && m_oeHolder.allowOvernightTradingSwitch();
		}
		return true;
	}
	
	public BaseOrderEntryDataHolder oeHolder() {
		return m_oeHolder;
	}

}
