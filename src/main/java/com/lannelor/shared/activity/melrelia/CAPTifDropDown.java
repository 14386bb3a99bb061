/*
 * A time-in-force dropdown that stores the chosen value as its token key and restores it by
 * scanning its data for a matching key. It returns null when there is no match.
 */
package com.lannelor.shared.activity.melrelia;

import android.view.View;

import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.IActivityAndContentViewProvider;
import com.lannelor.shared.activity.orders.TifDropDown;
import com.connection.util.BaseUtils;

import java.util.ArrayList;

import orders.TimeInForce;

public class CAPTifDropDown extends TifDropDown implements ICAPOrderItem<TimeInForce> {

	public CAPTifDropDown(IActivityAndContentViewProvider activityProvider, ArrayList data, View root, int spinnerId,
			int valueTVId, int labelTVId, AOrderParamItem.OrderChangeCallback callback, String info) {
		super(activityProvider, data, root, spinnerId, valueTVId, labelTVId, callback, info);
	}

	@Override
	public String getStringToStore() {
		return getValue().token().key();
	}

	@Override
	public TimeInForce getObjectFromStoredString(String value) {
		for (TimeInForce tif : data()) {
			// The comparison goes through BaseUtils.equals, with the stored value passed as the
			// second argument.
			if (BaseUtils.equals(tif.token().key(), value)){
				return tif;
			}
		}
		return null;
	}

	@Override
	public int containerGap() {
		return 0;
	}
}
