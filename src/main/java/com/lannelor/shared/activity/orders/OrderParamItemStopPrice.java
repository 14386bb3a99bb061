/*
 * Binds the stop-price row to the order data. update copies the order's stop price and locks the
 * row once a trailing stop limit has triggered. The row is shown only when a stop price is
 * supported outside the simplified view, and its price is decorated with bid/ask.
 */
package com.lannelor.shared.activity.orders;

import com.lannelor.shared.R;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;

public class OrderParamItemStopPrice extends OrderParamItemPrice
{
	// ---------------------------------------------------------------------------------

	public OrderParamItemStopPrice(IOrderEditProvider activity, OrderChangeCallback changeCallback, OrderEntryDataHolder dataHolder)
	{
		super(dataHolder, activity, null, activity.findViewById(R.id.LinearLayoutStopHolder),
				R.id.EditStop, R.id.TextViewStopValue, changeCallback, R.id.StopPriceDropDown, R.id.StopPriceEditor, R.id.StopPriceMinus, R.id.StopPricePlus);
	}

	// ---------------------------------------------------------------------------------

	@Override
	public OrderParamItemDescription getFieldDescription()
	{
		return BaseOrderEntryDataHolder.FIELD_STOP_PRICE;
	}

	/**
	 * This method and isPriceRequired both turn on isTrailingStop: a trailing stop may leave the
	 * stop price empty and optional, while any other order needs one.
	 */
	@Override
	public boolean isEmptyAllowed()
	{
		return dataHolder().isTrailingStop();
	}

	@Override
	public void checkVisibility()
	{
		OrderEntryDataHolder dataHolder = dataHolder();
		setContainerVisible(dataHolder.isStopPriceSupported() && !dataHolder.isSimplifiedOrderEntryView());
	}

	@Override
	public void update(Object data)
	{
		setPriceValue(((AbstractOrderData)data).getStopPrice());
		setEnabled(!dataHolder().isTrailingStopLmtTriggered());
	}
	
	@Override
	public boolean isPriceRequired()
	{
		return !dataHolder().isTrailingStop();
	}

	@Override
	public boolean decorateWithBidAsk()
	{
		return true;
	}

	@Override
	public int hiddenFocusRequesterId()
	{
		return R.id.hidden_focus_requester_stp_price;
	}
}
