/*
 * Keeps the alerts table model for the list fragment and ties its data feed to the subscription
 * lifecycle: onSubscribe starts the model's data, and onUnsubscribe stops it. The constructor
 * registers the instance with SubscriptionMgr. Binding and unbinding drive the fragment's table
 * around the bind, and cleanup destroys the model.
 */
package com.lannelor.activity.alerts;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.alerts.AlertsTableModel;
import com.lannelor.shared.activity.alerts.BaseAlertsSubscriptionLogic;
import com.lannelor.shared.activity.alerts.IAlertsSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;

import utils.S;

public class AlertsSubscription extends BaseAlertsSubscription implements IAlertsSubscription
{
	public AlertsSubscription(AlertsTableModel _model, BaseSubscription.SubscriptionKey _key)
	{
		super(_key);
		// Registration happens before m_model is assigned; the base constructor has already built
		// the logic through createLogic.
		SubscriptionMgr.setSubscription(this);
		m_model = _model;
	}

	@Override
	public BaseAlertsSubscriptionLogic createLogic(StatefullSubscription _sub)
	{
		return new BaseAlertsSubscriptionLogic(_sub);
	}

	@Override
	public void onSubscribe()
	{
		m_model.subscribeData();
		S.log("Alerts subscribed", true);
	}

	@Override
	public void onUnsubscribe()
	{
		m_model.unsubscribeData();
		S.log("Alerts unsubscribed", true);
	}

	@Override
	public void cleanup(IBaseFragment _provider)
	{
		// The model is destroyed before the base cleanup runs.
		m_model.destroy();
		super.cleanup(_provider);
	}

	@Override
	public void preBind(IBaseFragment _provider)
	{
		((AlertsListFragment)_provider).bindTable();
	}

	@Override
	public void postUnbind(IBaseFragment _provider)
	{
		((AlertsListFragment)_provider).unbindTable();
	}

	public AlertsTableModel model() {return m_model;};

	public AlertsTableModel m_model;
}
