/*
 * Price row for attached orders. It reports price-cap rule changes as user changes, defers to the
 * parent class for other rule types, and never reports itself as changed.
 */
package com.lannelor.shared.activity.orders;

import android.view.View;

import java.util.ArrayList;

import orders.OrderRulesType;

public abstract class AttachPriceController extends OrderParamItemPrice
{
	public AttachPriceController(OrderEntryDataHolder dataHolder, IOrderEditProvider oep, ArrayList<AOrderParamItem> items, View containerView,
			int textViewId, int labelTextViewId, AOrderParamItem.OrderChangeCallback callback, int dropDownId, int priceEditorId, int minusId,
			int plusId, int rowLabelId, int rowNameTitleId)
	{
		super(dataHolder, oep, items, containerView, textViewId, labelTextViewId, callback, dropDownId, priceEditorId, minusId,
				plusId, rowLabelId, rowNameTitleId);
	}

	@Override
	public boolean changedByUser(OrderRulesType type)
	{
		if(OrderRulesType.priceCapChange(type))
			return true;
		return super.changedByUser(type);
	}

	@Override
	public boolean changed()
	{
		return false;
	}
}
