/*
 * An order-time parameter bound to the manual date and time views. It stores the item's combined
 * string value and restores a Calendar with getValueFromCombinedString. restoreField loads a
 * stored string and then refreshes the views.
 */
package com.lannelor.shared.activity.melrelia;

import android.app.Activity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.IManualOrderTimeAvailabilityProvider;
import com.lannelor.shared.activity.orders.OrderParamItemOrderTime;

import java.util.Calendar;

public class CAPOrderTimeItem extends OrderParamItemOrderTime implements ICAPOrderItem<Calendar> {

	public void restoreField(String value){
		// adjustUI must run after setFromString, because otherwise the date and time views keep
		// showing the previous value.
		setFromString(value);
		adjustUI();
	}

	@Override
	public String getStringToStore() {
		return getStringValue();
	}

	@Override
	public Calendar getObjectFromStoredString(String value) {
		return getValueFromCombinedString(value);
	}

	public CAPOrderTimeItem(IManualOrderTimeAvailabilityProvider orderProvider, Activity activity, View root,
			AOrderParamItem.OrderChangeCallback orderChangeCallback) {
		super(orderProvider, activity, root, R.id.manual_order_date, R.id.manual_order_time, orderChangeCallback);
	}

	@Override
	public int containerGap() {
		return 0;
	}
}
