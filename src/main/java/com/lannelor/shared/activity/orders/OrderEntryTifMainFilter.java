/*
 * Adds to the base TIF rules a check that the TIF supports the holder's current order type, using
 * MainOrderTif.acceptsByOrderType. A TIF with no supported-types list passes that check.
 */
package com.lannelor.shared.activity.orders;

import java.util.List;

import orders.OrderTypeToken;
import orders.TimeInForce;

import utils.S;

public class OrderEntryTifMainFilter extends OrderEntryTifBaseFilter {

	public OrderEntryTifMainFilter(BaseOrderEntryDataHolder oeHolder) {
		super(oeHolder);
	}

	@Override
	public boolean accept(final TimeInForce tif) 
	{
		if (super.accept(tif) == false) {
			return false;
		}		
		final OrderTypeToken orderType = oeHolder().orderTypeToken();
		final List orderTypes = tif != null ? tif.supportedOrderTypes() : null;
		return S.isNull(orderTypes) || MainOrderTif.acceptsByOrderType(orderTypes, orderType); 				
	}

}
