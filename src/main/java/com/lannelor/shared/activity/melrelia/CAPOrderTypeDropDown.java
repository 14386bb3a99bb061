/*
 * An order-type dropdown that stores the chosen type as its token key and, on restore, finds the
 * type in its own data list with the same key.
 */
package com.lannelor.shared.activity.melrelia;

import android.view.View;

import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.IActivityAndContentViewProvider;
import com.lannelor.shared.activity.orders.OrderTypeDropDown;

import java.util.ArrayList;

import orders.OrderType;

public class CAPOrderTypeDropDown extends OrderTypeDropDown implements ICAPOrderItem<OrderType> {

	public CAPOrderTypeDropDown(IActivityAndContentViewProvider avProvider, ArrayList data, View root, int spinnerId,
			int valueTVId, int labelTVId, AOrderParamItem.OrderChangeCallback callback) {
		super(avProvider, data, root, spinnerId, valueTVId, labelTVId, callback);
	}

	@Override
	public String getStringToStore() {
		return getValue().token().key();
	}

	@Override
	public OrderType getObjectFromStoredString(String value) {
		// This is a linear search over the current choices; it returns null when the stored key is
		// not among them.
		for (OrderType type: data()){
			if (type.token().key().equals(value)){
				return type;
			}
		}
		return null;
	}

	@Override
	public int containerGap() {
		return 0;
	}
}
