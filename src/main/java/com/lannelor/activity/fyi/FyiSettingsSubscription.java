/*
 * Backs the FYI settings screen. It passes subscribe, unsubscribe, data access and saving to a
 * FyiSettingsSubscriptionLogic made in the constructor. It subscribes only for a paid user, and
 * never when logged out.
 */
package com.lannelor.activity.fyi;

import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.fyi.FyiSettingsSubscriptionLogic;
import com.lannelor.shared.fyi.IFyiSettingsSubscription;

public class FyiSettingsSubscription extends StatefullSubscription implements IFyiSettingsSubscription
{
	public final FyiSettingsSubscriptionLogic m_fyiLogic;

	public FyiSettingsSubscription(BaseSubscription.SubscriptionKey key)
	{
		super(key);
		SubscriptionMgr.setSubscription(this);
		// The logic is created after the registration with SubscriptionMgr, so m_fyiLogic is still
		// null during that call.
		m_fyiLogic = createLogic(this);
	}

	public static FyiSettingsSubscriptionLogic createLogic(StatefullSubscription subscription) {
		return new FyiSettingsSubscriptionLogic(subscription);
	}
	
	@Override
	public boolean isReadyToSubscribe() {
		return super.isReadyToSubscribe() && BaseClient.instance().isPaidUser();
	}
	
	@Override
	public void onSubscribe() {
		m_fyiLogic.subscribe();
	}

	@Override
	public void onUnsubscribe() {
		m_fyiLogic.unsubscribe();
	}
	
	@Override
	public boolean subscribeWhenNotLoggedin() {
		return false;
	}

	@Override
	public FyiSettingsSubscriptionLogic.FYIConfigurationData getData() {
		return m_fyiLogic.getData();
	}

	@Override
	public void saveFyiConfigIfChanged() {
		// saveFyiConfig is called with no change check in this class.
		m_fyiLogic.saveFyiConfig();
	}	
}
