/*
 * Binds a switch to an AttachOrderDisplayStatus value. When the user toggles the switch, the
 * status on the current value becomes ATTACHED_ORDER or DISPLAYED_CONTROLS, and a click reports
 * the switch state to the callback. Programmatic setValue moves the switch while m_settingValue is
 * raised, so the change listener does not rewrite the status. The row and its separator show only
 * when the row is visible and the companion attach-orders button is clicked. Subclasses supply how
 * the status is read from order data.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import orders.AbstractOrderData;
import orders.AttachOrderDisplayStatus;
import orders.AttachOrderDisplayStatus.Status;
import orders.OrderRulesType;

public abstract class AttachOrderSwitchController extends AttachController
{
	public final AttachOrdersButtonController m_attachOrdersBtnCtrl;
	public final View m_separator;
	public final SwitchCompat m_switch;
	/**
	 * Raised only while setValue moves the switch, so the listener skips programmatic changes.
	 */
	private boolean m_settingValue;

	public AttachOrderSwitchController(View root, int editResId, View separator, AttachOrdersButtonController btnCtrl, Activity activity, AOrderParamItem.OrderChangeCallback callback, OrderParamItemDropDown pd)
	{
		super(root, activity, callback, pd);
		m_attachOrdersBtnCtrl = btnCtrl;

		m_switch = root.findViewById(editResId);
		m_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(m_settingValue)
					return;
				AttachOrderDisplayStatus value = (AttachOrderDisplayStatus) currentValue();
				value.status(isChecked ? Status.ATTACHED_ORDER : Status.DISPLAYED_CONTROLS);
			}
		});
		m_switch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				callback().onValueChanged(AttachOrderSwitchController.this, m_switch.isChecked());
			}
		});
		// Tapping anywhere on the row clicks the switch, so the row runs the same click callback
		// as the switch.
		root.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v){
				m_switch.performClick();
		}});
		
		m_separator = separator;
		
		// Starts with controls hidden and the switch unchecked.
		setValue(new AttachOrderDisplayStatus(Status.HIDDEN_CONTROLS, null));
	}
	
	public boolean isChecked()
	{
		return m_switch.isChecked();
	}

	@Override
	public void inEditMode(boolean inEditMode)
	{
		super.inEditMode(inEditMode);
		
		// A switch that was attached is reset to hidden controls on any edit-mode change, and the
		// switch is unchecked to match.
		AttachOrderDisplayStatus value = getValue();
		if(value.status() == Status.ATTACHED_ORDER)
		{
			value.status(Status.HIDDEN_CONTROLS);
			setValue(value);
		}
	}

	@Override
	public void setContainerVisible(boolean visible)
	{
		super.setContainerVisible(visible);
		m_separator.setVisibility( visible ? View.VISIBLE : View.GONE );
	}
	
	@Override
	public void checkVisibility()
	{
		super.checkVisibility();
		// The row shows only while the attach-orders button is clicked.
		setContainerVisible( isVisible() && m_attachOrdersBtnCtrl.isClicked() );
	}

	@Override
	public String getString(Object value)
	{
		return getString((AttachOrderDisplayStatus)value);
	}
	
	public String getString(AttachOrderDisplayStatus value)
	{
		return value.toString();
	}
	
	@Override
	public AttachOrderDisplayStatus getValue()
	{
		return (AttachOrderDisplayStatus)currentValue();
	}

	@Override
	public void setValue(Object value)
	{
		setValue((AttachOrderDisplayStatus)value);
	}
	
	public void setValue(AttachOrderDisplayStatus value)
	{
		// A null value becomes hidden controls, so the switch is unchecked.
		if(value == null)
			value = new AttachOrderDisplayStatus(Status.HIDDEN_CONTROLS, null);
		
		super.setValue(value);

		m_settingValue = true;
		m_switch.setChecked( value.status().attachOrderExpanded() );
		m_settingValue = false;
	}

	@Override
	public void update(Object value)
	{
		super.update(value);
		// The stored value may be a serialized String, which is restored, or a status object;
		// anything else becomes null. The status is applied if one was found or the user has not
		// changed the value, in which case null resets it to hidden. An expanded status also opens
		// the button controller.
		Object abstractValue = getFromAbstractData((AbstractOrderData)value);
		
		AttachOrderDisplayStatus m_status = abstractValue instanceof String ? 
				AttachOrderDisplayStatus.restoreStatus((String) abstractValue) : 
					( abstractValue instanceof AttachOrderDisplayStatus ? (AttachOrderDisplayStatus) abstractValue : null);
		if(m_status != null || !changedByUser())
		{
			setValue(m_status);
			if(m_status!=null && m_status.status().attachOrderExpanded())
				m_attachOrdersBtnCtrl.setValue(true);
		}
	}

	public abstract Object getFromAbstractData(AbstractOrderData value);

	@Override
	public boolean forceUpdate(OrderRulesType type)
	{
		// Skips forced updates on resume and on price-cap changes.
		return !(type == OrderRulesType.ON_RESUME ||
				OrderRulesType.priceCapChange(type));
	}

}
