/*
 * Edits the relative offset percent of an order through a wheel editor, converting between field
 * text and a Double. An optional PriceRule, set through rule(), switches parsing, formatting,
 * stepping and the drop-down wheel from plain doubles to rule-based Price values, and m_increment,
 * set through increment(), is the step for both the plus/minus buttons and the wheel. The
 * container is shown only for relative orders outside the simplified entry view.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.wheeleditor.PriceWheelEditorDialogForDropDown;
import com.lannelor.shared.ui.component.PriceWheelEditorController;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Price;
import control.PriceRule;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;

public class OrderParamItemPercent extends OrderParamItemWheelEditor<Double> {

	/**
	 * Step size handed to onPlus/onMinus and, converted by the rule, to the drop-down wheel.
	 */
	public Double m_increment = 1.0;
	/**
	 * When null, text is parsed and printed as a plain double; otherwise the rule produces the
	 * Price used for parsing, formatting and the wheel.
	 */
	public PriceRule m_rule;

	public OrderParamItemPercent(IOrderEditProvider orderEditProvider, OrderChangeCallback orderChangeCallback,
			OrderEntryDataHolder dataHolder) {
		super(dataHolder, orderEditProvider.getActivity(), null, orderEditProvider.findViewById(R.id.LinearLayoutRelPctHolder), R.id.EditRelPct, R.id.TextViewRelPctValue, R.id.RelPctDropDown, R.id.RelPctEditor, R.id.RelPctMinus, R.id.RelPctPlus, orderChangeCallback);
	}
	
	@Override
	public Double getObject(String strVal) {
		// Blank input maps to null, which isValidValue accepts as an empty field.
		if (BaseUtils.isNull(strVal))
			return null;
		
		String strTrimmedValue = strVal.trim();
		Double newPct;
		try {
			if (m_rule == null)
				newPct = Double.parseDouble(strTrimmedValue);
			else{
				control.Price price = m_rule.getPrice(strTrimmedValue);
				// With a rule, text the rule cannot turn into a Price becomes 0.0 instead of null.
				newPct = price != null ? price.valueDouble() : 0.0;
			}
		} catch (NumberFormatException e) {
			// Unparsable text becomes Double.MAX_VALUE, which keeps it distinct from the null of
			// an empty field.
			newPct = Double.MAX_VALUE;
		}
		return newPct;
	}
	
	public String getString(Double value){
		String strVal = "";
		if (m_rule == null)
			strVal = value != null ? value.toString() : "";
		else {
			// if a rule was specified then we have Price object
			if (m_rule.getPrice(value) != null)
				strVal = OrderUtils.getPriceString(value, m_rule);
			else
				strVal = "";
		}

		// Whatever the branch, the text is forced to left-to-right direction before it is
		// returned.
		return BaseUIUtil.forceLTRTextDirection(strVal).toString();
	}

	@Override
	public OrderParamItemDescription getFieldDescription() {
		return BaseOrderEntryDataHolder.FIELD_REL_PCT;
	}

	@Override
	public void update(Object data) {
		// A Double is used as is; any other value goes through BaseUtils.notNull and its string
		// form, then getObject.
		Object newVal = ((AbstractOrderData) data).getRelOffsetPct();
		if (newVal instanceof Double)
			setValue( (Double)newVal);
		else {
			newVal =  BaseUtils.notNull(newVal);
			setValue( getObject(newVal.toString()));
		}
	}

	@Override
	public void checkVisibility() {
		final OrderEntryDataHolder dataHolder = this.dataHolder();
		final boolean isContainerVisible = dataHolder.isRelative() && !dataHolder.isSimplifiedOrderEntryView();
		setContainerVisible(isContainerVisible);
	}
	
	@Override
	public void applyValue(String value) {
		applyValue(getObject(value));
	}
	
	@Override
	public void applyIncrement(boolean plus) {
		Double curVal = getValue();
		// An empty field steps from 0.0, so the first press starts from zero.
		if (curVal==null)
			curVal = 0.0;
		Price newVal =
			plus ? PriceWheelEditorController.onPlus(curVal, m_rule, m_increment) :
			PriceWheelEditorController.onMinus(curVal, m_rule, m_increment);
		
		applyValue(newVal.valueDouble());
	}
	
	@Override
	public void showDropDownDialog(Activity activity, View anchor) {
		
		// Only one dialog is shown at a time; a request while one is displayed is ignored.
		if (displayingDialog() != null)
			return;
		
		Double currentValue = getValue();
		
		// An invalid or empty value opens the wheel at 0.0.
		if (!isValidValue(currentValue) || (currentValue == null))
			currentValue = 0.0;
		
		// The wheel works on Price objects, so both the current value and the step are converted
		// through the rule.
		control.Price price = m_rule.getPrice(currentValue);
		control.Price increment = m_rule.getPrice(m_increment);
		
		Dialog dialog = new PriceWheelEditorDialogForDropDown(
				activity, m_rule, price, increment, null, this, null,
				dataHolder().provider().contentView(), anchor, false, dataHolder(), true);
		displayingDialog(dialog);
	}	

	@Override
	public boolean isValidValue(Double newValue) {
		//note that newValue==null --> the field is empty and that's ok...
		return newValue == null || OrderUtils.isValidDouble(newValue);
	}
	
	@Override
	public int hiddenFocusRequesterId() {
		return R.id.hidden_focus_requester_rel_pct;
	}

	public void rule(PriceRule rule) {
		m_rule = rule;
	}

	public void increment(Double increment) {
		m_increment = increment;
	}
}
