/*
 * Abstract base for price fields edited through a wheel editor, parsing and formatting text by the
 * OrderRulesResponse passed to orderRules(). Until rules arrive, applyValue only restores the
 * previous text and logs an error, and the drop-down shows nothing. Empty and none states are
 * PriceRule sentinel values rather than null. Steps come from the order rules at the current
 * price, and empty fields start from a value derived from the provider's market record and order
 * side. Subclasses change behaviour through the boolean and value hooks near the end (required,
 * empty allowed, none item, bid/ask decoration, max value, price-specific text setup).
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.activity.wheeleditor.PriceWheelEditorDialogForDropDown;
import com.lannelor.shared.ui.component.PriceWheelEditorController;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Price;
import control.PriceRule;

import java.util.ArrayList;

import orders.OrderRulesResponse;

import utils.S;

public abstract class OrderParamItemPrice extends OrderParamItemWheelEditor<Double> {

	/**
	 * Supplies the market record or snapshot, the order side and the content view for the dialog
	 * and the initial value.
	 */
	public final IOrderEditProvider m_provider;
	public OrderRulesResponse m_orderRules;

	public OrderParamItemPrice(OrderEntryDataHolder dataHolder, IOrderEditProvider orderEditProvider, ArrayList supportListeners, View containerView, int textViewId, int labelTextViewId, OrderChangeCallback orderChangeCallback, int dropDownId, int priceEditorId, int minusId, int plusId) {
		super(dataHolder, orderEditProvider.getActivity(), supportListeners, containerView, textViewId, labelTextViewId, dropDownId, priceEditorId, minusId, plusId, orderChangeCallback);
		this.m_provider=orderEditProvider;
	}
	
	/**
	 * Also sets the row label from a string resource, but only when the found view is a TextView.
	 */
	public OrderParamItemPrice(OrderEntryDataHolder dataHolder, IOrderEditProvider orderEditProvider, ArrayList supportListeners, View containerView, int textViewId, int labelTextViewId, OrderChangeCallback orderChangeCallback, int dropDownId, int priceEditorId, int minusId, int plusId, int rowLabelId, int rowNameTitleId) {
		this(dataHolder, orderEditProvider, supportListeners, containerView, textViewId, labelTextViewId, orderChangeCallback, dropDownId, priceEditorId, minusId, plusId);
		final View nameLabel = containerView.findViewById(rowLabelId);
		if (nameLabel instanceof TextView)
			((TextView) nameLabel).setText(rowNameTitleId);
	}
	
	public void setPriceValue(Object newVal) {
		// Doubles are used directly; other objects go through their string form, and null becomes
		// an empty string, which getObject maps to EMPTY_VALUE.
		setValue( newVal instanceof Double ? (Double)newVal : getObject(newVal != null ? newVal.toString() : ""));
	}	
	
	@Override
	public Double getObject(String str) {
		final String trimmedStr = safeNotNullTrim(str);
		// Blank and unparsable text both map to the EMPTY_VALUE sentinel, never to null.
		if (BaseUtils.isNull(trimmedStr))
			return control.PriceRule.EMPTY_VALUE;
		try {
			return parsePriceValue(trimmedStr);
		} catch(NumberFormatException nfe){
			return control.PriceRule.EMPTY_VALUE;
		}
	}
	
	public Double parsePriceValue(String strTrimmedValue) {
		return OrderUtils.parsePriceValue(strTrimmedValue, m_orderRules);
	}

	public String getString(Double value){
		return OrderUtils.getPriceString(value, priceRule(), isEmptyAllowed());
	}
	
	public String getDisplayString(Double value) {
		// The empty sentinel is shown as blank text rather than as its numeric value.
		if (control.PriceRule.isEmptyValue(value))
			return "";
		return super.getDisplayString(value);
	}
	
	@Override
	public Double getValue() {
		/* get the value from the widget & calculate it again */
		final String currentValue = BaseUIUtil.removeUnicodeFormattingCharacters(getInnerValue());
		// Widget text, stripped of Unicode formatting characters, counts as empty only when
		// isEmptyAllowed(); otherwise the superclass computes the value.
		if (BaseUtils.isNull(safeNotNullTrim(currentValue)) && isEmptyAllowed())
			return PriceRule.EMPTY_VALUE;
		return super.getValue();
	}
	
	public PriceRule priceRule() {
		return m_orderRules != null ? m_orderRules.getPriceRule() : null;
	}

	public double getPriceIncrement(Double anchorPrice) {
		return OrderUtils.getPriceIncrement(anchorPrice, orderRules());
	}
	
	@Override
	public void applyValue(String value) {
		PriceRule priceRule = priceRule();
		// Captured before parsing so rejected input can be replaced by the old value's formatted
		// text, or cleared if the old value is invalid.
		Double oldvalue = currentValue();
		if (priceRule != null) { 
			// The flags tell the parser whether an empty or none entry is acceptable; a null
			// result means the text was rejected.
			control.Price priceObject = PriceWheelEditorController.parsePriceValue(BaseUIUtil.removeUnicodeFormattingCharacters(value), isPriceRequired(), isEmptyAllowed(), isNoneItemAllowed(), priceRule);
			
			if (priceObject != null) 
				applyValue(priceObject.valueDouble());
			else {
				String toDisplay = isValidValue(oldvalue) ? getString(oldvalue) : "";
				setValueInEditor(toDisplay);
			}
			
		} else { 
			String toDisplay = isValidValue(oldvalue) ? getString(oldvalue) : "";
			setValueInEditor(toDisplay);
			/* Rules are expected to be always defined; report the missing rules. */
			S.err("Price rules are not defined. Cannot apply value.");
		}
	}

	@Override
	public void applyIncrement(boolean plus) {
		Double curVal = getValue();
		// Null steps from 0.0, while the empty and none sentinels step from getInitValue().
		if (curVal == null)
			curVal = 0.0;
		else if (control.PriceRule.isEmptyValue(curVal) || control.PriceRule.isNoneValue(curVal))
			curVal = getInitValue();
		// The step is looked up for the current price, so it can differ from price to price.
		Double increment = getPriceIncrement(curVal);
		Price newPrice = 	
			plus ? PriceWheelEditorController.onPlus(curVal, priceRule(), increment) :
			PriceWheelEditorController.onMinus(curVal, priceRule(), increment);
		
		final Double newValue = newPrice.valueDouble();
		applyValue(newValue);
	}

	@Override
	public void showDropDownDialog(Activity activity, View anchor) {
		Double currentValue = S.safeUnbox(getValue(), 0.0);
		// Zero, none and empty all count as no existing price; the wheel then opens at the initial
		// value and exists=false is passed to the dialog.
		final boolean exists = !(currentValue == 0 || PriceRule.isNoneValue(currentValue) || PriceRule.isEmptyValue(currentValue));
		if (!exists) {
			currentValue = getInitValue();
		}
		final control.PriceRule priceRule = priceRule();
		// Without a price rule no dialog is created.
		if (priceRule != null) {
			displayingDialog(createDialogForDropDown(activity, anchor, priceRule, priceRule.getPrice(currentValue), priceRule.getPrice(getPriceIncrement(currentValue)), exists));
		}
	}

	public Dialog createDialogForDropDown(Activity activity, View anchorView, PriceRule priceRule, Price price, Price increment, 
			boolean exists) {
		return new PriceWheelEditorDialogForDropDown(
				activity, priceRule, price, increment, maxValue(), this, decorateWithBidAsk()? m_provider.getRecordOrSnapshot() : null,
						m_provider.contentView(), anchorView, isNoneItemAllowed(), dataHolder(), exists);
	
	}

	public Double getInitValue() {
		return OrderUtils.getPriceInitValue(m_provider.getRecordOrSnapshot(), m_provider.side(), orderRules());
	}

	/**
	 * The hooks below give the defaults: no none item, no bid/ask decoration, no maximum, price
	 * required and empty not allowed.
	 */
	public boolean isNoneItemAllowed() {
		return false;
	}
	
	public boolean decorateWithBidAsk() {
		return false;
	}
	
	public Price maxValue() {
		return null;
	}

	@Override
	public boolean isValidValue(Double value) {
		//note that value==null --> the field is empty and that's ok when the price is not required
		return S.isNull(value) && !isPriceRequired() || OrderUtils.isValidDouble(value);
	}
	
	public boolean isPriceRequired() {
		return true;
	}
	
	@Override
	public boolean applyDefault() {
		// The default is 0.0, which showDropDownDialog treats as no existing price.
		setValue(0.0);
		return true;
	}
	
	@Override
	public void orderRules(OrderRulesResponse orderRules) {
		m_orderRules = orderRules;
		// The text field is set up only if an inline editor exists and
		// setupPriceSpecificDocument() allows it.
		if (inlineTextEditor() != null) {
			if (setupPriceSpecificDocument())
				BaseUIUtil.setupPriceTextField(inlineTextEditor(), priceRule());
		}
	}

	public boolean setupPriceSpecificDocument() {
		return true;
	}

	public boolean isEmptyAllowed() {
		return false;
	}
}
