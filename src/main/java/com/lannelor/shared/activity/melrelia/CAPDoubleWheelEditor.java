/*
 * Adapts DoubleWheelEditor to ICAPOrderItem. The stored string is the editor's own display text
 * for the current value, and it is read back through getObject, so a round trip works only while
 * getString and getObject stay inverses of each other. Subclasses supply the remaining wheel
 * behaviour.
 */
package com.lannelor.shared.activity.melrelia;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.OrderEntryDataHolder;
import com.lannelor.shared.activity.wheeleditor.DoubleWheelEditor;

import java.util.ArrayList;

public abstract class CAPDoubleWheelEditor extends DoubleWheelEditor implements ICAPOrderItem<Double> {

	public CAPDoubleWheelEditor(ViewGroup vg, OrderEntryDataHolder holder, Activity context, ArrayList data,
			View root, int editEmptyId, int editNoInputId, int wheelId, int labelId, int imageViewId,
			int hiddenRequesterId, AOrderParamItem.OrderChangeCallback callback) {
		super(vg, holder, context, data, root, editEmptyId, editNoInputId, wheelId, labelId, imageViewId,
				hiddenRequesterId, callback);
	}

	@Override
	public String getStringToStore() {
		return getString(getValue());
	}

	@Override
	public Double getObjectFromStoredString(String value) {
		return getObject(value);
	}

	@Override
	public int containerGap() {
		return 0;
	}
}
