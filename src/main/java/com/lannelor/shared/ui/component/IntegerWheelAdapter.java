/*
 * A wheel adapter that takes its range, steps, item count and value-index mapping from a
 * WheelAdapterLogicHolder and formats values with OrderUtils. The constructor calls initSteps
 * before computing the count and maximum length, and only then selects the item for the holder's
 * value.
 */
package com.lannelor.shared.ui.component;

import com.lannelor.shared.activity.orders.OrderUtils;

public class IntegerWheelAdapter extends AbstractWheelAdapter {
	public final WheelAdapterLogicHolder m_holder;
	public final int m_itemsCount;
	public final int m_maxLength;

	public double step() {
		// The step is looked up for the current item, so it can change as the wheel moves.
		return m_holder.getStep(currentItem()); 
	}

	public double min() {
		return m_holder.min(); 
	}
	
	public IntegerWheelAdapter(WheelAdapterLogicHolder holder) {
		m_holder = holder;
		holder.initSteps();
		m_itemsCount = holder.calculateItemsCount();
		m_maxLength = holder.calculateMaxLength();
		updateValue(holder.value());
	}
	
	public void updateValue(double value) {
		// Indices past the end are clamped to the last item; for example, 50 items and an indexOf
		// result of 60 select 49. Negative indices are passed through unchanged.
		currentItem(Math.min(m_itemsCount - 1, indexOf(value)));
	}

	public int indexOf(double value) {
		return m_holder.indexOf(value);
	}

	@Override
	public String getItem(int index) {
		// Returns null for any index outside 0..count-1.
		if (index >= 0 && index < getItemsCount()) {
			return valueToString(getValue(index));
		}
		return null;
	}
	
	public String valueToString(double v) {
		return OrderUtils.valueToString(v);
	}

	public double getValue() {          
			return getValue(currentItem());
	}
	
	public double getValue(int index)  {
		return m_holder.getValue(index);
	}
	
	@Override
	public int getItemsCount() {
		return m_itemsCount;
	}
	
	@Override
	public int getMaximumLength() {
		return m_maxLength;
	}
}
