/*
 * Builds a vertical list of checkbox rows from a list of ModelWrapper models and keeps each
 * model's selected flag in step with its checkbox. inflate must run before applySelection, because
 * inflate fills the view list that applySelection reads, while selection and numSelected read only
 * the models. Subclasses supply the row layout, the label text, the reaction to a check change and
 * any per-row changes to the layout.
 */
package com.lannelor.shared.activity.storage;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.lannelor.shared.R;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public abstract class BaseMultichoiceAdapter
{

	/**
	 * Models in display order; every use casts an element to ModelWrapper.
	 */
	public List							m_modelList;

	/**
	 * Checkboxes in the same order as the models; null until inflate has run.
	 */
	public List							m_viewList;

	public BaseMultichoiceAdapter(List modelList)
	{
		m_modelList = modelList;
	}

	public void inflate(LinearLayout content)
	{
		// Clearing the container and building a new view list lets inflate run again without
		// duplicating rows.
		content.removeAllViews();
		m_viewList = new ArrayList(m_modelList.size());
		for (int i = 0; i < m_modelList.size(); i++)
		{
			final ModelWrapper wrapper = (ModelWrapper)m_modelList.get(i);
			final View item = View.inflate(content.getContext(), layoutRes(), null);

			final CheckBox checkbox = (CheckBox)item.findViewById(R.id.check_id);
			checkbox.setChecked(wrapper.selected());
			checkbox.setEnabled(!wrapper.disabled());

			String label = getItemLabel(wrapper);
			View.OnClickListener listener = new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					if (!wrapper.disabled()) checkbox.toggle(); // if not disabled, allow toggle item including text label
				}
			};

			checkbox.setText(label);
			item.setOnClickListener(listener);
			m_viewList.add(checkbox);
			content.addView(item);

			// The listener is attached after the initial setChecked, so that call does not reach
			// onCheckChanged. A setChecked call made later, including one in customLayoutHandle,
			// goes through the listener and updates the model.
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					wrapper.selected(isChecked);
					onCheckChanged(buttonView, wrapper);
				}
			});

			customLayoutHandle(item, wrapper);
			wrapper.disabled();
		}
	}

	public boolean[] selection()
	{
		boolean[] res = new boolean[m_modelList.size()];
		for (int i = 0; i < m_modelList.size(); i++)
		{
			res[i] = ((ModelWrapper)m_modelList.get(i)).selected();
		}
		return res;
	}

	public void applySelection(boolean[] selection)
	{
		// On a length mismatch nothing changes; otherwise each setChecked fires the row listener,
		// so the models follow the new selection.
		if (selection.length != m_viewList.size())
		{
			S.warning("Selection size " + selection.length + " does not match number of items " + m_viewList.size());
			return;
		}
		for (int i = 0; i < m_viewList.size(); i++)
		{
			((CheckBox)m_viewList.get(i)).setChecked(selection[i]);
		}
	}

	/**
	 * Counts disabled models as well as enabled ones if their selected flag is set.
	 */
	public int numSelected()
	{
		int res = 0;
		for (Object objModel : modelList())
		{
			ModelWrapper m = (ModelWrapper)objModel;
			if (m.selected())
			{
				res++;
			}
		}
		return res;
	}

	public List modelList()
	{
		return m_modelList;
	}

	public abstract int layoutRes();

	public abstract String getItemLabel(ModelWrapper wrapper);

	public abstract void onCheckChanged(CompoundButton buttonView, ModelWrapper wrapper);

	public abstract void customLayoutHandle(View root, ModelWrapper wrapper);

	public static abstract class ModelWrapper
	{

		public Object	m_item;
		public boolean	m_selected;
		public boolean	m_disabled;

		public ModelWrapper(Object item, boolean selected, boolean disabled)
		{
			m_selected = selected;
			m_item = item;
			m_disabled = disabled;
		}

		public boolean disabled()
		{
			return m_disabled;
		}

		public Object item()
		{
			return m_item;
		}

		public void selected(boolean selected)
		{
			m_selected = selected;
		}

		public boolean selected()
		{
			return m_selected;
		}
	}
}
