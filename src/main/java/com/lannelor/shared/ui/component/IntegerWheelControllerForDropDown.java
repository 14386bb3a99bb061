/*
 * An integer wheel controller for drop-down lists whose wheel items are clickable. Clicking an
 * item with text parses that text into the value and asks the callback to save. Clicking a view
 * without text asks the callback to hide the drop-down. The adapters start with the current item
 * shifted so the current value sits mid-wheel. onClickCallback must be set before any click,
 * because both click outcomes dereference it.
 */
package com.lannelor.shared.ui.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.activity.wheeleditor.IntegerWheelEditorDialogForDropDown;
import com.lannelor.shared.activity.wheeleditor.PriceWheelTextViewContainer;

import utils.NumberUtils;

public class IntegerWheelControllerForDropDown extends IntegerWheelController {
	public IntegerWheelEditorDialogForDropDown.WheelClickCallback m_onClickCallback;
	
	public IntegerWheelControllerForDropDown(ViewGroup container) {
		super(container);
	}

	@Override
	public WheelView createWheelView() {
		return createInnerWheelView(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClicked(v);	
			}
		}, adapters()[0].valueToString(value()));
	}
	
	public WheelView createInnerWheelView(View.OnClickListener listener, String curPrice) {
		return new WheelViewForDropDown(container(), listener, curPrice);
	}

	public void onItemClicked(View v) {
		final TextView text;
		
		// The container case is tested first so its inner price text is used rather than the
		// container itself.
		if (v instanceof PriceWheelTextViewContainer) {
			text = ((PriceWheelTextViewContainer)v).priceTextView();
		} else if (v instanceof TextView) {
			text = (TextView)v;
		} else {
			text = null;
		}
		
		if (text != null) {
  			processClickCallback(text.getText().toString());
		} else {
			m_onClickCallback.hideDropDown();
		}
	}

	public void processClickCallback(String clicked) {
		// Text that cannot be parsed leaves the value unchanged; the result is saved either way.
		value(parseValue(clicked, value()));
		m_onClickCallback.saveResult();
	}

	@Override
	public IntegerWheelAdapter[] createAdapters(WheelAdapterLogicHolder options) {
		return applyCurrentItem(options.visibleItems(), super.createAdapters(options));
	}
	
	public IntegerWheelAdapter[] applyCurrentItem(int visibleItems, IntegerWheelAdapter[] adapters) {
		IntegerWheelAdapter adapter = adapters[0];
		final int middleValueIndex = adapter.currentItem();
		// Example: current item 20 and 5 visible rows give 18. That is then limited to
		// 0..count-visible, so with 22 items it becomes 17.
		int onscreenIndex = middleValueIndex - visibleItems / 2;
		
		// we want price in the middle of the wheel
		if (onscreenIndex >= 0) {
			adapter.currentItem(NumberUtils.limit(onscreenIndex, 0, adapter.getItemsCount() - visibleItems));
			return adapters;
		} else if (adapter.min() > 0) {
			adapter.currentItem(0);
		}
		return adapters;
	}

	public void onClickCallback(IntegerWheelEditorDialogForDropDown.WheelClickCallback callback) {
		m_onClickCallback = callback;
	}
}
