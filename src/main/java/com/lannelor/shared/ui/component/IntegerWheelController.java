/*
 * Edits one double value through a wheel, a text field and minus/plus buttons. init widens
 * unbounded holder limits, builds the adapters, and sets the button step to ten times the holder
 * step. It then initialises the base controller with "-N"/"+N" labels. init must run before any
 * handler, because every handler uses m_adapters[0]. Text commits and button presses update
 * m_value, the text and the wheel; a wheel change updates only m_value and the text.
 */
package com.lannelor.shared.ui.component;

import android.text.method.DigitsKeyListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.connection.util.BaseUtils;

public abstract class IntegerWheelController extends BaseWheelEditorController {
	public IntegerWheelAdapter m_adapters[];
	public double m_value = 100;
	public int m_buttonStep;
	
	public void init(WheelAdapterLogicHolder holder) {
		final double min, max;
		final double value = holder.value();
		double tmpMax = holder.max();
		double tmpMin = holder.min();
		// A max of Double.MAX_VALUE means unbounded. It is capped at 1e6 unless the value is
		// already 1e6 or more.
		if (tmpMax == Double.MAX_VALUE) {
			max = value < 1e6 ? 1e6 : Double.MAX_VALUE;
		} else {
			max = tmpMax;
		}
		// Double.MIN_VALUE is the smallest positive double, used here as a "no minimum" marker. It
		// becomes -1e6, or the value itself when the value is at or below -1e6.
		if (tmpMin == Double.MIN_VALUE) {
			min = value > -1e6 ? -1e6 : value;
		} else {
			min = tmpMin;
		}

		WheelAdapterLogicHolder adaptersOptions = holder.createCopy();
		adaptersOptions.max(max).min(min);
		m_adapters = createAdapters(adaptersOptions);
		// Truncated to int, so a holder step of 0.5 gives a button step of 5.
		m_buttonStep = (int) (holder.step() * 10);
		m_value = holder.value();		

		int itemsCount = m_adapters[0].getItemsCount();
		int visibleItems = adaptersOptions.visibleItems();
		// The visible row count never exceeds the number of items.
		super.init(new Options(("-" + m_buttonStep), ("+" + m_buttonStep), (itemsCount >= visibleItems ? visibleItems : itemsCount)), m_adapters);
		updateText();
	}

	public void writeToBuffer(StringBuffer buf, double value) {
		buf.append(value);
	}
	
	public IntegerWheelAdapter[] createAdapters(final WheelAdapterLogicHolder options) {
		// Repeats the ±1e6 caps so options passed in directly with unbounded limits also get a
		// finite wheel.
		double max = options.max() == Double.MAX_VALUE ? 1e6 : options.max();		
		double min = options.min() == Double.MIN_VALUE ? -1e6 : options.min();		
		final WheelAdapterLogicHolder copy = options.createCopy().max(max).min(min);
		return new IntegerWheelAdapter[] { new IntegerWheelAdapter(copy) }; 
	}

	@Override
	public void onTextCommit(CharSequence editableStr) {
		m_value = parseValue(editableStr, m_value);	
		updateText();
		updateWheel();
	}
	
	public double parseValue(CharSequence str, double currentValue) {
		return parseInValue(str, currentValue);
	}

	@Override
	public void onMinus() {
		m_value = onMinus(m_value, m_buttonStep, m_adapters[0].step());
		updateText();
		updateWheel();
	}

	@Override
	public void onPlus() {
		m_value = onPlus(m_value, m_buttonStep, m_adapters[0].step());
		updateText();
		updateWheel();
	}

	@Override
	public void onPickerChange() {
		m_value = m_adapters[0].getValue();
		updateText();
	}

	public static double verifyValue(double value, double min, boolean allowZero) {
		// Raises the value to at least min, except that zero is kept when allowZero is set;
		// callers pass the adapter step as min.
		return value != 0 || !allowZero ? Math.max(value, min) : value;
	}

	public void updateWheel() {
		m_adapters[0].updateValue(m_value);
		invalidateWheelHolder();
	}

	public void updateText() {
		StringBuffer buf = editBuffer();
		buf.setLength(0);
		writeToBuffer(buf, m_value);
		updateText(buf);
	}	

	public IntegerWheelController(ViewGroup container) {
		super(container);
	}

	@Override
	public Double getValue() {
		return m_value; 
	}

	@Override
	public void setupTextField(EditText current) {
		if (current != null) {		
			// Accepts unsigned digits only, with no decimal point.
			current.setKeyListener(new DigitsKeyListener(false, false));			
		}		
	}
	
	public static double parseInValue(CharSequence editableStr, double currentVal) {
		// Empty or unparsable text returns currentVal; "abc" keeps the current value.
		String str = editableStr.toString().trim();
		if (BaseUtils.isNotNull(str)) {
			try {
				return Double.parseDouble(str);
			} catch (NumberFormatException nfe) {
				// we will show current value
			}
		}
		return currentVal;
	}	

	public static double onMinus(double value, double buttonStep, double step) {
		return onMinus(value, buttonStep, step, false);
	}

	public static double onMinus(double value, double buttonStep, double step, boolean allowZero) {
		// Snaps down to the previous multiple: with value 137 and button step 10, dif is 7, giving
		// 130; from 130, dif is 0, giving 120.
		double dif = value % buttonStep;
		return verifyValue(value - (dif != 0 ? dif : buttonStep), step, allowZero);
	}

	public static double onPlus(double value, double buttonStep, double step) {
		// Snaps up to the next multiple: 137 becomes floor(13.7)*10+10 = 140, and 140 becomes 150.
		return floor(verifyValue(Math.floor(value / buttonStep) * buttonStep + buttonStep, step, false), buttonStep);
	}
	
	public static double floor(double value, double step) {
		// In double arithmetic this returns the value itself up to rounding; for example, 140 / 10
		// * 10 = 140.
		return value / step * step;
	}

	public IntegerWheelAdapter[] adapters() {
		return m_adapters;
	}
	
	public double value() {
		return m_value;
	}

	public void value(double v) {
		m_value = v;
	}
}
