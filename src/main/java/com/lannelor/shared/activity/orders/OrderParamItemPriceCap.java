/*
 * Edits the price cap of mid-price orders, reusing the limit-price field and adding a "none"
 * state. None is held as PriceRule.NONE_VALUE, parsed from and printed as PriceRule.NONE, used as
 * the default value, and reached by stepping down to zero or one increment. While the editor has
 * focus, getValue pushes the typed text into the stored value, and setValueInEditor clears the
 * editor and marks the row label when none is current.
 */
package com.lannelor.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import control.PriceRule;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;

public abstract class OrderParamItemPriceCap extends OrderParamItemLimitPrice {

	/**
	 * Resolved once, when the class is loaded, through L.
	 */
	public final static String PRICE_CAP = L.getString(R.string.PRICE_CAP);
	
	public OrderParamItemPriceCap(IOrderEditProvider orderEditProvider, OrderChangeCallback controller, OrderEntryDataHolder dataHolder) {
		super(dataHolder, orderEditProvider, null, orderEditProvider.findViewById(R.id.LinearLayoutPriceCap), R.id.EditPriceCap, R.id.TextViewPriceCapValue, controller, R.id.PriceCapDropDown, R.id.PriceCapEditor, R.id.PriceCapMinus, R.id.PriceCapPlus);
	}

	@Override
	public OrderParamItemDescription getFieldDescription() {
		return BaseOrderEntryDataHolder.FIELD_PRICE_CAP;
	}

	@Override
	public void setName() {
		final OrderParamUiHolder.RowLabelWrapper label = rowLabel();
		label.setText(PRICE_CAP);
	}

	@Override
	public Object getPriceFromAbstractOrderData(AbstractOrderData orderData) {
		return orderData.getPriceCap(); 
	}

	@Override
	public void checkVisibility() {
		final OrderEntryDataHolder dataHolder = this.dataHolder();
		// Visible only for mid-price orders outside the simplified entry view.
		final boolean isContainerVisible = dataHolder.isMidPrice() && !dataHolder.isSimplifiedOrderEntryView();
		setContainerVisible(isContainerVisible);
	}
	
	@Override
	public boolean applyDefault() {
		// Starts as none instead of the base class's 0.0.
		setValue(PriceRule.NONE_VALUE);
		return true;
	}
	
	@Override
	public void applyIncrement(boolean plus) {
		if (!plus) {
			final Double value = currentValue();
			// Minus does nothing while the value is none.
			if (PriceRule.isNoneValue(value))
				return;
			// should be set as NONE if the value reaches '0' or a single increment
			final double increment = getPriceIncrement(value);
			// Stepping down from zero or from exactly one increment gives none instead of a lower
			// price; e.g. with an increment of 0.01, a value of 0.01 becomes none, while 0.05
			// steps normally.
			if ((value == 0.0) || (value == increment))
				applyValue(PriceRule.NONE_VALUE);
			else
				super.applyIncrement(plus);
		} else {
			super.applyIncrement(plus);
		}
	}
	
	@Override
	public Double getObject(String strVal) {
		final String strTrimmedValue = safeNotNullTrim(strVal);
		// The none text is checked before base parsing so it maps to NONE_VALUE rather than going
		// through the base parser.
		if (PriceRule.isNone(strTrimmedValue))
			return PriceRule.NONE_VALUE;
		return super.getObject(strTrimmedValue);
	}
	
	@Override
	public String getString(Double value) {
		return PriceRule.isNoneValue (value) ? PriceRule.NONE : super.getString(value); 
	}
	
	@Override
	public Double getValue() {
		final View inlineTextEditor = inlineTextEditor();
		final String valueInPriceCapWidget = safeNotNullTrim(getInnerValue());
		if (PriceRule.isNone(valueInPriceCapWidget))
			return PriceRule.NONE_VALUE;
		// With focus, blank text stores Double.MAX_VALUE when the stored value is the empty
		// sentinel and Double.MIN_VALUE otherwise, and other text is parsed; without focus the
		// stored value is returned as is.
		if (inlineTextEditor.hasFocus()) {
			/* here we should set some non null value in the currentValue() */
			final Double internalValue = currentValue();
			if (BaseUtils.isNull(valueInPriceCapWidget))
				currentValue( PriceRule.isEmptyValue(internalValue)? Double.MAX_VALUE : Double.MIN_VALUE);
			else
				currentValue(getObject(valueInPriceCapWidget));
		}
		return currentValue();
	}
	
	@Override
	public void setValueInEditor(String value) {
		// When none is current and the text is blank or the none text, the editor is left blank
		// and the row label gets the invalid decoration instead of showing text.
		if (
			isNoneItemAllowed() && 
			(BaseUtils.isNull(value)|| PriceRule.isNone(value)) && 
			PriceRule.isNoneValue(currentValue())) {
			inlineTextEditor().setText("");
			applyRowLabelInvalidDecoration(true);
		} else 
			super.setValueInEditor(value);
	}
	
	@Override
	public int hiddenFocusRequesterId() {
		return R.id.hidden_focus_requester_price_cap;
	}
	
	@Override
	public boolean isMidPriceWidgetAllowedToDisplay() {
		return false;
	}

	@Override
	public boolean isNoneItemAllowed() {
		// Makes the base class pass a none item to the drop-down wheel and to the price parser.
		return true;
	}

	@Override
	public boolean isPriceRequired() {
		return true;
	}
}
