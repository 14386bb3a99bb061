/*
 * Drives the button that expands the attach-order controls, using m_isClicked as its state. A
 * click sets the displayed status and reports it to the callback. The button hides its own
 * container while the controls are shown.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import orders.AttachOrderDisplayStatus;
import orders.AttachOrderDisplayStatus.Status;
import orders.OrderRulesType;

public abstract class AttachOrdersButtonController extends AttachController
{
	public AttachOrdersButtonController(View view, Activity activity, AOrderParamItem.OrderChangeCallback callback, OrderParamItemDropDown pd)
	{
		super(view, activity, callback, pd);

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clicked();
			}
		});
	}

	private void clicked()
	{
		setValue(DISPLAYED_CONTROLS);
		callback().onValueChanged(this, m_isClicked);
	}

	@Override
	public boolean changedByUser()
	{
		return false;
	}

	@Override
	public void inEditMode(boolean inEditMode)
	{
		super.inEditMode(inEditMode);
		// Entering edit mode clears the clicked state; leaving edit mode keeps it.
		m_isClicked = (!inEditMode) & m_isClicked;
	}

	public void setValue(boolean displayed)
	{
		setValue(displayed ? DISPLAYED_CONTROLS : HIDDEN_CONTROLS);
	}

	@Override
	public void setValue(Object value)
	{
		setValue((AttachOrderDisplayStatus)value);
	}
	
	public void setValue(AttachOrderDisplayStatus status)
	{
		// Any status other than HIDDEN_CONTROLS counts as clicked; null counts as not clicked.
		if(status != null)
			switch (status.status())
			{
				case HIDDEN_CONTROLS:
					m_isClicked = false;
					break;
				default:
					m_isClicked = true;
					break;
			}
		else
			m_isClicked = false;

		setContainerVisible(!m_isClicked);
	}

	@Override
	public boolean forceUpdate(OrderRulesType type)
	{
		// A forced update happens for every rule change except price-cap changes.
		return !OrderRulesType.priceCapChange(type);
	}

	@Override
	public AttachOrderDisplayStatus getValue()
	{
		return m_isClicked ? DISPLAYED_CONTROLS : HIDDEN_CONTROLS;
	}

	
	public boolean isClicked()
	{
		return m_isClicked;
	}

	public AttachOrderDisplayStatus HIDDEN_CONTROLS = new AttachOrderDisplayStatus(Status.HIDDEN_CONTROLS, null);
	public AttachOrderDisplayStatus DISPLAYED_CONTROLS = new AttachOrderDisplayStatus(Status.DISPLAYED_CONTROLS, null);
	public boolean m_isClicked;
}
