/*
 * Drives the trailing unit drop-down, whose choices are the two strings in UNIT, placed in the
 * same holder as the trailing amount. update reads the order's unit as text and selects it,
 * falling back to the first unit. It then writes the raw text to the label and locks the control
 * once a trailing stop limit has triggered. Strings pass through getObject and getString
 * unchanged, and the inline controller uses its own label extend rect with a left edge of -5.
 */
package com.lannelor.shared.activity.orders;

import android.graphics.Rect;

import com.lannelor.shared.R;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orders.AbstractOrderData;

public abstract class OrderParamItemTrailingAmountUnit extends OrderParameterItemStringDropDown
{
	/**
	 * Order matters: item 0, "amt", is the fallback unit in update.
	 */
	public static final List<String>	UNIT = Arrays.asList("amt", "%");
	public final OrderEntryDataHolder m_dataHolder;
	public static final Rect TRAILING_LABEL_EXTEND_RECT = new Rect(-5, LABEL_EXTEND_RECT.top, LABEL_EXTEND_RECT.right, LABEL_EXTEND_RECT.bottom);

	// ---------------------------------------------------------------------------------

	public OrderParamItemTrailingAmountUnit(IOrderEditProvider activity, OrderChangeCallback changeCallback, OrderEntryDataHolder dataHolder)
	{
		super(activity, new ArrayList(UNIT), activity.findViewById(R.id.LinearLayoutTrailingHolder), R.id.SpinnerTrailingUnit,
						R.id.TextViewTrailingUnitValue, R.id.SpinnerTrailingUnitLabel, changeCallback);
		m_dataHolder = dataHolder;
	}

	@Override
	public InlineDropDownController createController(OrderParamUiHolder holder)
	{
		return new InlineDropDownController(holder)
		{
			@Override
			public Rect labelExtendRect()
			{
				return TRAILING_LABEL_EXTEND_RECT;
			}
		};
	}

	// ---------------------------------------------------------------------------------

	@Override
	public void checkVisibility()
	{
		OrderEntryDataHolder dataHolder = m_dataHolder;
		setContainerVisible(dataHolder.isTrailing() && !dataHolder.isSimplifiedOrderEntryView());
	}

	@Override
	public void update(Object data)
	{
		Object unit = ((AbstractOrderData)data).getTrailingAmountUnit();
		String showedValue = (unit != null) ? unit.toString() : "";
		// When isNotNull rejects the text, the first unit is selected, while the label below still
		// receives the raw text.
		setValue(BaseUtils.isNotNull(showedValue) ? showedValue : UNIT.get(0));
		label().setText(showedValue);
		setEnabled(!m_dataHolder.isTrailingStopLmtTriggered());
	}

	@Override
	public String getObject(String str)
	{
		return str;
	}

	@Override
	public String getString(String data)
	{
		return data;
	}

	@Override
	public int hiddenFocusRequesterId()
	{
		return R.id.hidden_focus_requester_trail;
	}

	@Override
	public String toString()
	{
		return "TrailingAmountUnit[OrderParamItemDropDown]";
	}

}
