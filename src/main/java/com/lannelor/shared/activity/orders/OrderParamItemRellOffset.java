/*
 * Binds the relative-offset price row of the order entry screen to the order data. The constructor
 * wires the row's holder layout, editors and minus/plus controls into the price base class, and
 * update copies the order's relative offset into that price value.
 */
package com.lannelor.shared.activity.orders;

import com.lannelor.shared.R;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;

public class OrderParamItemRellOffset extends OrderParamItemPrice
{
	// ---------------------------------------------------------------------------------

	public OrderParamItemRellOffset(IOrderEditProvider activity, OrderChangeCallback changeCallback, OrderEntryDataHolder dataHolder)
	{
		super(dataHolder, activity, null, activity.findViewById(R.id.LinearLayoutRelOffsetHolder),
			R.id.EditRelOffset, R.id.TextViewRelOffsetValue, changeCallback, R.id.RelOffsetDropDown, R.id.RelOffsetEditor, R.id.RelOffsetMinus, R.id.RelOffsetPlus);
	}
	
	// ---------------------------------------------------------------------------------

	@Override
	public OrderParamItemDescription getFieldDescription()
	{
		return BaseOrderEntryDataHolder.FIELD_REL_OFFSET;
	}

	@Override
	public void update(Object data)
	{
		setPriceValue(((AbstractOrderData)data).getRelOffset());
	}

	@Override
	public void checkVisibility()
	{//if relative order type and view is extended
		// Both conditions must hold: a relative order in the simplified view still keeps the row
		// hidden.
		OrderEntryDataHolder dataHolder = dataHolder();
		setContainerVisible(dataHolder.isRelative() && !dataHolder.isSimplifiedOrderEntryView());
	}

	@Override
	public int hiddenFocusRequesterId()
	{
		return R.id.hidden_focus_requester_rel_offset;
	}
}
