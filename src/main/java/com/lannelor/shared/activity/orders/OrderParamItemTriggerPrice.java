/*
 * Binds the trigger-price row, shown only for MIT or LIT orders outside the simplified view. The
 * row is decorated with bid/ask and locked once a trailing stop limit has triggered. Which order
 * field it shows depends on the subclass's answer from checkTransmitted.
 */
package com.lannelor.shared.activity.orders;

import com.lannelor.shared.R;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;

public abstract class OrderParamItemTriggerPrice extends OrderParamItemPrice
{
	// ---------------------------------------------------------------------------------
	
	public OrderParamItemTriggerPrice(IOrderEditProvider activity, OrderChangeCallback changeCallback, OrderEntryDataHolder dataHolder)
	{
		super(dataHolder, activity, null, activity.findViewById(R.id.LinearLayoutTriggerHolder),
				R.id.EditTrigger, R.id.TextViewTriggerValue, changeCallback, R.id.TriggerPriceDropDown, R.id.TriggerPriceEditor, R.id.TriggerPriceMinus, R.id.TriggerPricePlus);
	}

	// ---------------------------------------------------------------------------------

	@Override
	public boolean decorateWithBidAsk()
	{
		return true;
	}

	@Override
	public OrderParamItemDescription getFieldDescription()
	{
		return BaseOrderEntryDataHolder.FIELD_TRIGGER_PRICE;
	}

	@Override
	public void checkVisibility()
	{
		OrderEntryDataHolder dataHolder = dataHolder();
		setContainerVisible(dataHolder.isMitOrLit() && !dataHolder.isSimplifiedOrderEntryView());
	}

	@Override
	public void update(Object data)
	{
		// When checkTransmitted is true, the order's stop price is shown in place of its trigger
		// price.
		setPriceValue(checkTransmitted() ? ((AbstractOrderData) data).getStopPrice() : ((AbstractOrderData) data).getTriggerPrice());
		setEnabled(!dataHolder().isTrailingStopLmtTriggered());
	}

	/**
	 * Chooses the order field that update reads; each subclass decides.
	 */
	public abstract boolean checkTransmitted();

	@Override
	public int hiddenFocusRequesterId()
	{
		return R.id.hidden_focus_requester_trigger_price;
	}
}
