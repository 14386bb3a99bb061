/*
 * Criteria on time-in-force choices. Every TIF passes for an order that is not yet transmitted.
 * For a transmitted order being modified, only TIFs compatible with the previous order's TIF are
 * kept.
 */
package com.lannelor.shared.activity.orders;

import com.connection.util.BaseUtils;

import java.util.Arrays;
import java.util.List;

import orders.AbstractOrderData;
import orders.TimeInForce;
import orders.TimeInForceToken;

import utils.ICriteria;

public class OrderEntryTifBaseFilter implements ICriteria {

	public final BaseOrderEntryDataHolder m_oeHolder;
	
	public OrderEntryTifBaseFilter(final BaseOrderEntryDataHolder oeHolder) {
		m_oeHolder = oeHolder;
	}

	@Override
	public boolean accept(Object t) {
		return accept((TimeInForce) t);
	}

	public boolean accept(final TimeInForce tif) 
	{
		if (!m_oeHolder.isTransmitted()) {
			return true;
		}
		// cancel replace.
		final AbstractOrderData lastOrderData = m_oeHolder.lastData();
		final String prevOrderTif = 
				lastOrderData != null && lastOrderData.getTIF() != null ? lastOrderData.getTIF().toString() : "";
				
		// With no previous TIF, nothing is accepted for a transmitted order.
		if (BaseUtils.isNull(prevOrderTif)) {
			return false;
		}
		final TimeInForceToken prevToken = TimeInForceToken.getByKey(prevOrderTif, true);
		final List defaultTifs = Arrays.asList(TimeInForceToken.DEFAULT_TIFS);			
		final TimeInForceToken newToken = tif.token();
		// Moving between two default TIFs is allowed. Otherwise the new token must equal the
		// previous one, so a previous TIF outside the defaults admits only itself.
		if (defaultTifs.contains(prevToken) && defaultTifs.contains(newToken)) {
			return true;
		}
		return BaseUtils.equals(prevToken, newToken);
	}

	public BaseOrderEntryDataHolder oeHolder() {
		return m_oeHolder;
	}
}
