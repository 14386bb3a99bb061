/*
 * An integer wheel editor for a percentage amount that is kept between 1 and 100, with an
 * increment of 25. While the inline editor has focus it shows the bare number, and otherwise it
 * shows the number inside the CLOSE_X_PERCENT template. Typed text is parsed, truncated to an int
 * and clamped, and the value is stored as its integer string and restored through getObject.
 */
package com.lannelor.shared.activity.melrelia;

import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.wheeleditor.IntegerWheelEditor;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.IntegerWheelController;
import com.lannelor.shared.ui.component.WheelAdapterLogicHolder;

import java.util.List;
import java.util.UnknownFormatConversionException;

public class AmountDropDown extends IntegerWheelEditor implements ICAPOrderItem<Integer> {

	public static final String CLOSE_X_PERCENT = L.getString(R.string.CLOSE_X_PERCENT);

	public AmountDropDown(ViewGroup vg, Activity activity, List data, View root, AOrderParamItem.OrderChangeCallback callback,
			TextWatcher watcher) {
		super(vg, null, activity, data, root, Integer.MAX_VALUE, R.id.cap_value, R.id.cap_dropdown, R.id.cap_editor,
				Integer.MAX_VALUE, Integer.MAX_VALUE, callback);
		TextView editor = inlineTextEditor();
		// The text watcher is attached only when both the inline editor and a watcher exist.
		if (editor != null && watcher != null) editor.addTextChangedListener(watcher);
	}

	public String getDisplayString(Integer value) {
		try {
			View editor = inlineTextEditor();
			boolean focus = editor != null && editor.hasFocus();
			// A null value shows as empty text.
			return value == null ? "" : (focus ? value.toString() : String.format(CLOSE_X_PERCENT, value.toString()));
		} catch (UnknownFormatConversionException e) {
			return value.toString();
		}
	}

	@Override
	public void applyValue(String value) {
		Integer current = currentValue();
		// When there is no current value, the increment (25) is used as the base for parsing.
		if (current == null) current = increment();
		applyValue(getValidIntegerValue(Double.valueOf(IntegerWheelController.parseInValue(value, current.intValue())).intValue()));
	}

	public final Integer getValidIntegerValue(Integer i) {
		// For example, null, 0 or -5 become 1 and 150 becomes 100, while 60 stays 60.
		return (i == null || i < 1) ? 1 : Math.min(i, max());
	}

	@Override
	public void update(Object data) {
	}

	@Override
	public String getStringToStore() {
		return getValue().toString();
	}

	@Override
	public Integer getObjectFromStoredString(String value) {
		return getObject(value);
	}

	@Override
	public WheelAdapterLogicHolder createInitValues() {
		// The wheel starts at the current value with a step of 25 and a range of 25 to 100,
		// narrower than the 1 lower bound that typed input may reach.
		WheelAdapterLogicHolder holder = new WheelAdapterLogicHolder(getValue().doubleValue(), 25d);
		holder.min(25d).max(100d);
		return holder;
	}

	@Override
	public Integer max() {
		return 100;
	}

	@Override
	public Integer increment() {
		return 25;
	}

	@Override
	public Integer getObject(String print) {
		return getValidIntegerValue(IntegerWheelEditor.getPureInteger(print));
	}

	@Override
	public int containerGap() {
		return 0;
	}

	@Override
	public int hiddenFocusRequesterId() {
		return R.id.hidden_focus_requester;
	}
}
