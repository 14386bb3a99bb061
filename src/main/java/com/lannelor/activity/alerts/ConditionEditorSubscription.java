/*
 * Holds the alert condition editor's state, handing every query and update to one
 * ConditionEditorSubscriptionLogic tied to the current IConditionEditProvider. It registers itself
 * with SubscriptionMgr when built. Subscribe and unsubscribe do nothing here, so no data feed
 * runs. setProvider lets a new activity instance take over the existing logic and state.
 */
package com.lannelor.activity.alerts;

import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.alerts.ConditionEditorSubscriptionLogic;
import com.lannelor.shared.activity.alerts.IConditionEditProvider;
import com.lannelor.shared.activity.alerts.IConditionEditorSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;

import control.PriceRule;

public class ConditionEditorSubscription extends StatefullSubscription implements IConditionEditorSubscription
{
	public ConditionEditorSubscription(BaseSubscription.SubscriptionKey _key, IConditionEditProvider _provider)
	{
		super(_key);
		// Registers before the logic is created.
		SubscriptionMgr.setSubscription(this);
		m_logic = new ConditionEditorSubscriptionLogic(this, _provider);
	}

	public boolean priceRulesProcessed()
	{
		return m_logic.priceRulesProcessed();
	}

	public PriceRule priceRule() {return m_logic.priceRule();}

	public int percent() {return m_logic.percent();}

	public double getStepForPrice(double _price) {return m_logic.getStepForPrice(_price);}

	@Override
	public void setPercentIfNull(int _value)
	{
		m_logic.setPercentIfNull(_value);
	}

	@Override
	public String conidExch()
	{
		return m_logic.conidExch();
	}

	public double priceValue()
	{
		return m_logic.priceValue();
	}

	@Override
	public String contractDetails()
	{
		return m_logic.contractDetails();
	}

	@Override
	public void setConidExchIfNull(String _conidExch, String _primaryExch, String _contractDetails)
	{
		m_logic.setConidExchIfNull(_conidExch, _primaryExch, _contractDetails);
	}

	@Override
	public void selectedContract(ContractSelectedParcelable contract)
	{
		m_logic.selectedContract(contract);
	}

	@Override
	public void showMessage(String _message)
	{
		m_logic.showMessage(_message);
	}

	/**
	 * Called by the activity when it reuses this subscription, so the logic talks to the live
	 * provider.
	 */
	public void setProvider(IConditionEditProvider _provider)
	{
		m_logic.setProvider(_provider);
	}

	@Override
	public void onSubscribe()
	{

	}

	@Override
	public void onUnsubscribe()
	{

	}

	public final ConditionEditorSubscriptionLogic m_logic;
}
