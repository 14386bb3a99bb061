/*
 * Offers the buttons that start adding a condition: a lone add button while the list is empty,
 * otherwise Or and And buttons, switched by firstCondition. Each click passes a one-letter logic
 * bind, "a" for And, "o" for Or and "n" for add, to the provider's showConditionSelect. The item
 * holds no value: getValue returns null and its update, data and label methods do nothing, while
 * getObject maps a display name to a ConditionType.
 */
package com.lannelor.shared.activity.alerts;

import alerts.ConditionType;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;

public class AlertNewConditionParamItem extends AOrderParamItem<ConditionType, ConditionType>
{
	public IAlertEditProvider m_provider;

	public final View m_add;
	public final View m_or;
	public final View m_and;

	public AlertNewConditionParamItem(IAlertEditProvider aAlertEditActivity, ArrayList aData, View aRoot, int aAddId)
	{
		// Built with the dummy callback instead of the form's shared one, and with label id -1.
		super(new OrderParamUiResParams().activity(aAlertEditActivity.getActivity()).data(aData).container(
			aRoot).editorId(aAddId).labelId(-1).callback(AOrderParamItem.OrderChangeCallback.DUMMY_CALLBACK));

		m_provider = aAlertEditActivity;
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Any view other than And or Or, here only the add button, yields "n".
				String logicBind = v == m_and ? "a" : v == m_or ? "o"
					: "n";
				startConditionEditActivity(logicBind);
			}
		};

		m_add = aRoot.findViewById(R.id.add_condition);
		m_add.setOnClickListener(listener);

		m_or = aRoot.findViewById(R.id.add_condition_or);
		m_or.setOnClickListener(listener);

		m_and = aRoot.findViewById(R.id.add_condition_and);
		m_and.setOnClickListener(listener);
	}

	public String getString(ConditionType value)
	{
		return value.displayName();
	}

	@Override
	public void update(Object value)
	{

	}

	public void setData(List values)
	{

	}

	@Override
	public ConditionType getValue()
	{
		return null;
	}


	@Override
	public void processLabel()
	{

	}

	@Override
	public ConditionType getObject(String value)
	{
		return ConditionType.getByDisplayName(value);
	}

	@Override
	public void setLabelValue(ConditionType aValue)
	{

	}

	@Override
	public void setEditorValue(ConditionType aValue)
	{

	}

	public void firstCondition(boolean firstCondition)
	{
		BaseUIUtil.visibleOrGone(m_add, firstCondition);
		BaseUIUtil.visibleOrGone(m_or, !firstCondition);
		BaseUIUtil.visibleOrGone(m_and, !firstCondition);
	}

	public final void startConditionEditActivity(String previousRowLogicBind)
	{
		m_provider.showConditionSelect(previousRowLogicBind);
	}

}
