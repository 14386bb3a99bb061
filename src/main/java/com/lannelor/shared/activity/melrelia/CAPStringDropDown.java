/*
 * A dropdown over StringsPairData pairs, where valTwo is the text shown and valOne is the value
 * stored. getObject matches on the shown text, and getObjectFromStoredString matches on the stored
 * value. Both return null when the input is rejected by BaseUtils.isNotNull or when no pair
 * matches.
 */
package com.lannelor.shared.activity.melrelia;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.IActivityAndContentViewProvider;
import com.lannelor.shared.activity.orders.OrderParamItemDropDown;
import com.connection.util.BaseUtils;

import java.util.List;

import utils.StringsPairData;

public class CAPStringDropDown extends OrderParamItemDropDown implements ICAPOrderItem {

	public CAPStringDropDown(IActivityAndContentViewProvider activityProvider, List data, View root,
			AOrderParamItem.OrderChangeCallback callback) {
		super(activityProvider, data, root, R.id.cap_spinner, R.id.cap_value, R.id.cap_spinner_label, callback);
	}

	public String getString(StringsPairData value) {
		return value.valTwo();
	}

	@Override
	public String getString(Object value) {
		return getString((StringsPairData) value);
	}

	@Override
	public String getStringToStore() {
		return ((StringsPairData) getValue()).valOne();
	}

	@Override
	public StringsPairData getObjectFromStoredString(String translatedValue) {
		if (BaseUtils.isNotNull(translatedValue)) {
			for (StringsPairData data : (List<StringsPairData>) data()){
				if (BaseUtils.equals(translatedValue, data.valOne())){
					return data;
				}
			}
		}
		return null;
	}

	@Override
	public StringsPairData createInvalid(String notAvailableText) {
		// The placeholder uses the same text for both halves, so it shows and stores identically.
		return new StringsPairData(notAvailableText, notAvailableText);
	}

	@Override
	public StringsPairData getObject(String mappedValue) {
		if (BaseUtils.isNotNull(mappedValue)) {
			for (StringsPairData data : (List<StringsPairData>) data()){
				if (BaseUtils.equals(mappedValue, data.valTwo())){
					return data;
				}
			}
		}
		return null;
	}

	@Override
	public int containerGap() {
		return 0;
	}

	@Override
	public int hiddenFocusRequesterId() {
		return R.id.hidden_focus_requester;
	}

	@Override
	public void update(Object data) {
	}
}
