/*
 * Drives a Spinner-backed order parameter whose adapter each subclass supplies. initEditor builds
 * the adapter from a copy of the data and installs a listener that updates the label and notifies
 * the callback only on real changes. setData refills the list while trying to keep the current
 * selection, and setValue and setEditorValue push values in from the model. m_lastSelectedItem is
 * shared by all these paths, so selections made by code do not notify the callback again.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannelor.shared.R;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public abstract class OrderParamItemSpinner extends AOrderParamItem
{
	/**
	 * Choices held by this item; setValue may append to it without the adapter seeing the new
	 * entry.
	 */
	public List m_data;
	public ArrayAdapter m_adapter;
	/**
	 * Last item selected or set; a selection equal to it fires no callback.
	 */
	public Object m_lastSelectedItem;

	// ---------------------------------------------------------------------------------

	public OrderParamItemSpinner(Activity activity, ArrayList data,	View container, int editorId, int labelId, OrderChangeCallback callback)
	{
		super(new OrderParamUiResParams().activity(activity).container(container)
		.editorId(editorId).labelId(labelId).callback(callback).data(data));
	}

	public final Spinner getSpinner()
	{
		return (Spinner)editor();
	}

	// ---------------------------------------------------------------------------------

	@Override
	public void initEditor(Activity activity, List data)
	{
		super.initEditor(activity, data);

		m_data = data;
		m_adapter = createSpinnerAdapter(activity, new ArrayList(data));
		getSpinner().setAdapter(m_adapter);
		getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id)
			{
				Object selectedItem = parent.getItemAtPosition(position);
				if (label() != null)
					label().setText(getString(selectedItem));

				// setData and setEditorValue set m_lastSelectedItem before calling setSelection,
				// so the selections they cause end here without notifying.
				if (m_lastSelectedItem == null || !m_lastSelectedItem.equals(selectedItem))
				{
					Object prevValue = m_lastSelectedItem;
					m_lastSelectedItem = selectedItem;
					
					OrderChangeCallback callback = callback();
					// Callbacks that also take the previous value get it, which is null on the
					// first selection.
					if (callback instanceof OrderChangeWithPrevValueCallback)
					{
						((OrderChangeWithPrevValueCallback) callback).onValueChanged(OrderParamItemSpinner.this,
							selectedItem, prevValue);
					} 
					else
					{
						callback.onValueChanged(OrderParamItemSpinner.this, selectedItem);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView parent)
			{
			}
		});
	}

	public void setData(final List data)
	{
		new Runnable()
		{
			@Override
			public void run()
			{
				// applyData ignores null, so a null list refills the adapter from the existing
				// m_data.
				applyData(data);
				
				boolean 
					isSelected = false;
				Object 
					selected = getSpinner().getSelectedItem();
				m_adapter.setNotifyOnChange(false);
				m_adapter.clear();
				// With no data the adapter stays empty, m_lastSelectedItem is left untouched and
				// the control is disabled below.
				if (m_data != null && !m_data.isEmpty())
				{
					for (Object i : m_data)
					{
						m_adapter.add(i);
						
						// The match is by item, so the first new item equal to the old selection
						// is taken.
						if (!isSelected && i.equals(selected))
						{
							setLabelValue(i);
							isSelected = true;
						}
					}
					// Example: with old selection "%" and new list ["amt","%"], "%" stays
					// selected; if the new list lacks it, item 0 is chosen.
					if (isSelected && selected != null)
					{
						m_lastSelectedItem = selected;
						setLabelValue(m_lastSelectedItem);
						getSpinner().setSelection(m_adapter.getPosition(m_lastSelectedItem));
					}
					else if (m_adapter.getCount() > 0)
					{
						m_lastSelectedItem = m_adapter.getItem(0);
						setLabelValue(m_lastSelectedItem);
						getSpinner().setSelection(0);
					}
					else
					{
						m_lastSelectedItem = null;
					}
				}
				// The control is enabled only with two or more choices, so a single choice is
				// shown but cannot be changed.
				setEnabled(m_adapter.getCount() > 1);
				m_adapter.notifyDataSetChanged();
			}
		}.run();
	}

	public abstract OrderParamAdapter createSpinnerAdapter(Activity context, List data);
	public void applyData(List data)
	{
		if (data != null)
		{
			m_data = data;
		}
	}

	// ---------------------------------------------------------------------------------

	public List data()
	{
		return m_data;
	}

	public boolean contains(Object data)
	{
		return m_data.contains(data);
	}

	@Override
	public void setValue(Object value)
	{
		if (m_data == null)
		{
			m_data = new ArrayList();
		}
		if (value!=null && !contains(value))
		{
			m_data.add(value);
		}
		super.setValue(value);
	}

	@Override
	public void setEditorValue(Object value)
	{
		// A null value, or one not in the adapter, still becomes m_lastSelectedItem but leaves the
		// spinner where it is.
		int 
			currentPosition = getSpinner().getSelectedItemPosition(),
			valuePosition = -1;
		m_lastSelectedItem = value;
		if (value == null)
			valuePosition = -1;
		else
			valuePosition = m_adapter.getPosition(value);
		
		if (valuePosition>= 0 && valuePosition != currentPosition)
		{			
			getSpinner().setSelection(valuePosition);
		}
	}

	@Override
	public Object getValue()
	{
		if (isLabel())
			return currentValue();
		Object selectedItem = getSpinner().getSelectedItem();
		// A String item is converted with getObject, logged as unexpected, and the converted
		// object is returned.
		if (selectedItem instanceof String)
		{
			S.err(String.format("OrderParamItemSpinner.getValue: spinner contains String type value '%s'", selectedItem = getObject((String) selectedItem)));
		}
		return selectedItem;
	}

	// ---------------------------------------------------------------------------------
	
	/**
	 * Invalidate spinner.
	 */
	@Override
	public void invalidate()
	{
		super.invalidate();
		m_adapter.notifyDataSetChanged();
	}

	// ---------------------------------------------------------------------------------

	public abstract class OrderParamAdapter extends ArrayAdapter
	{
		public OrderParamAdapter(Context context, int spinnerLayoutId, int spinnerDropDownId, List data)
		{
			// A drop-down id of 0 falls back to the shared spinner_dropdown id.
			super(context, spinnerLayoutId, spinnerDropDownId == 0 ? R.id.spinner_dropdown : spinnerDropDownId, data);
			setDropDownViewResource(R.layout.multiline_drop_down);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = super.getView(position, convertView, parent);

			// The closed spinner shows the item's current value whatever position is passed, in
			// italic when changed() is true.
			if (v instanceof TextView)
			{
				TextView tv =  (TextView) v;
				int typeface;
				typeface = Typeface.NORMAL;
				if (changed())
					typeface = Typeface.ITALIC;

				tv.setTypeface(Typeface.create(tv.getTypeface(), typeface));
				Object type = getValue();
				tv.setText(getString(type));
			}
			return v;
		}
	}
}
