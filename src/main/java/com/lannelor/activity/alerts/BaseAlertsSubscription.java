/*
 * Base for alert subscriptions that hold a BaseAlertsSubscriptionLogic, built once by the
 * subclass's createLogic. Message state, delete confirmation, activation and messages all go to
 * that logic.
 */
package com.lannelor.activity.alerts;

import com.lannelor.shared.activity.alerts.BaseAlertsSubscriptionLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;

public abstract class BaseAlertsSubscription extends StatefullSubscription
{
	public BaseAlertsSubscription(BaseSubscription.SubscriptionKey _key)
	{
		// Defaults to a ref-counted subscription.
		this(_key, true);
	}

	public BaseAlertsSubscription(BaseSubscription.SubscriptionKey _key, boolean _refCounted)
	{
		super(_key, _refCounted);
		// createLogic runs inside the constructor, before any subclass field is assigned, so
		// implementations may use only their argument.
		m_logic = createLogic(this);
	}

	public StatefullSubscription.SyncMessageState messageState()
	{
		return m_logic.messageState();
	}

	public BaseAlertsSubscriptionLogic.DeleteConfirmationState confirmDeleteState()
	{
		return m_logic.confirmDeleteState();
	}

	public void activateDeactivateAlert(Long _alertId, boolean _activate, boolean _showMessage)
	{
		m_logic.activateDeactivateAlert(_alertId, _activate, _showMessage);
	}

	public void showMessage(String _message)
	{
		// Shows the message with a null second argument.
		m_logic.showMessage(_message, null);
	}

	abstract public BaseAlertsSubscriptionLogic createLogic(StatefullSubscription _sub);

	public BaseAlertsSubscriptionLogic logic()
	{
		return m_logic;
	}

	public final BaseAlertsSubscriptionLogic m_logic;
}
