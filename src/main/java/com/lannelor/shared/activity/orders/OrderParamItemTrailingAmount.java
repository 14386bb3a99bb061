/*
 * Binds the trailing amount row to the order data. update shows the order's trailing amount and
 * locks the row once a trailing stop limit has triggered. Order rules set the inline editor's
 * width from the price decimals. priceRule hands out a cached copy of the inherited rule with
 * negative prices disallowed, and an extra label holder is shown or hidden together with the
 * editor.
 */
package com.lannelor.shared.activity.orders;

import android.view.View;

import com.lannelor.shared.R;
import com.connection.util.BaseUtils;

import control.PriceRule;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;
import orders.OrderRulesResponse;

public abstract class OrderParamItemTrailingAmount extends OrderParamItemPrice
{
	public final OrderEntryDataHolder m_dataHolder;
	public PriceRule m_priceRule;
	/**
	 * Extra label view found by id on the activity; it follows the editor's visibility.
	 */
	public final View m_labelHolder;

	// ---------------------------------------------------------------------------------

	public OrderParamItemTrailingAmount(IOrderEditProvider activity, OrderChangeCallback changeCallback, OrderEntryDataHolder dataHolder)
	{
		super(dataHolder, activity, null, activity.findViewById(R.id.LinearLayoutTrailingHolder),
			R.id.EditTrailing, R.id.TextViewTrailingValue, changeCallback, R.id.TrailingDropDown, R.id.TrailingEditor, R.id.TrailingMinus, R.id.TrailingPlus);
		m_labelHolder = activity.findViewById(R.id.trailing_label_holder);
		m_dataHolder = dataHolder;
	}
	
	// ---------------------------------------------------------------------------------

	@Override
	public void update(Object data)
	{
		setPriceValue(((AbstractOrderData)data).getTrailingAmount());
		setEnabled(!m_dataHolder.isTrailingStopLmtTriggered());
	}

	@Override
	public void orderRules(OrderRulesResponse orderRules)
	{
		super.orderRules(orderRules);
		if (orderRules != null)
		{
			// More than 4 decimals gives a 5-em editor and any other count 4 ems; for example, 6
			// decimals gives 5.
			inlineTextEditor().setEms(orderRules.getPriceRule().decimals() > 4 ? 5 : 4);
		}
	}
	
	@Override
	public void applyEditorAndLabelVisibility(boolean showEditor)
	{
		super.applyEditorAndLabelVisibility(showEditor);
		m_labelHolder.setVisibility(showEditor ? View.VISIBLE : View.GONE);
	}

	@Override
	public void checkVisibility()
	{
		OrderEntryDataHolder dataHolder = m_dataHolder;
		setContainerVisible(dataHolder.isTrailing() && !dataHolder.isSimplifiedOrderEntryView());
	}

	@Override
	public PriceRule priceRule()
	{
		PriceRule priceRule = super.priceRule();
		// The copy is rebuilt only when the base rule's decimals or denominator differ from the
		// cached copy, so repeated calls reuse one object. A null base rule returns the last copy
		// made, or null if none was ever made.
		if (priceRule != null && (m_priceRule == null || !BaseUtils.equals(Integer.valueOf(m_priceRule.decimals()), Integer.valueOf(priceRule.decimals()))
				|| !BaseUtils.equals(Integer.valueOf(m_priceRule.denominator()), Integer.valueOf(priceRule.denominator()))))
		{
			(m_priceRule=PriceRule.createCopy(priceRule)).allowNegativePrice(false);// trailing amount may not be negative
		}
		return m_priceRule;
	}

	@Override
	public OrderParamItemDescription getFieldDescription()
	{
		return BaseOrderEntryDataHolder.FIELD_TRAILING;
	}

	@Override
	public int hiddenFocusRequesterId()
	{
		return R.id.hidden_focus_requester_trail;
	}

	@Override
	public String toString()
	{
		return "TrailingAmount[OrderParamItemPrice]";
	}
}
