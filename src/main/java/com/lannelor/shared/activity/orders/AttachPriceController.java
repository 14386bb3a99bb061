package com.lannelor.shared.activity.orders;

import android.view.View;

import java.util.ArrayList;

import orders.OrderRulesType;

public abstract class AttachPriceController extends OrderParamItemPrice
{
	public AttachPriceController(OrderEntryDataHolder dataHolder, IOrderEditProvider oep, ArrayList<AOrderParamItem> items, View containerView,
			int iconResId, int editResId, AOrderParamItem.OrderChangeCallback callback, int id_price_changed, int id_minus_plus_ll, int id_minus,
			int id_editFrame, int id_text, int id_plus, int id_border)
	{
		super(dataHolder, oep, items, containerView, iconResId, editResId, callback, id_price_changed, id_minus_plus_ll, id_minus,
				id_editFrame, id_text, id_plus, id_border);
	}

	@Override
	public boolean changedByUser(OrderRulesType type)
	{
		// A price cap change counts as a user change, so it does not overwrite the attached price.
		if(OrderRulesType.priceCapChange(type))
			return true;
		return super.changedByUser(type);
	}

	@Override
	public boolean changed()
	{
		// Always false, so this price never reports itself as changed.
		return false;
	}
}
