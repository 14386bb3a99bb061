/*
 * Backs the FYI list and owns its table model. It registers itself with SubscriptionMgr at
 * construction and again on each subscribe. On subscribe the model shows a loading status, and the
 * active FYI configurations are requested from FYIManager. The model's data is subscribed only
 * when the reply arrives and the subscription is still active. Subscribing needs a paid user as
 * well as the base readiness. Binding a table fragment binds its table, and unbinding unbinds it.
 */
package com.lannelor.activity.fyi;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.app.AutoLogoutMgr;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.fyi.FyiListSubscription;
import com.lannelor.shared.fyi.FyiListTableModel;
import com.lannelor.ui.table.TableListFragment;

import feature.fyi.lib.configuration.IFYIActiveConfigurationResponse;

import fyi.FYIManager;

import java.util.List;

public abstract class BaseFyiSubscription extends FyiListSubscription
{
	/**
	 * There is one model per subscription, and fragments reach it through tableModel().
	 */
	public final FyiListTableModel	m_model	= new FyiListTableModel();

	public BaseFyiSubscription(BaseSubscription.SubscriptionKey key)
	{
		super(key);
		SubscriptionMgr.setSubscription(this);
	}

	@Override
	public boolean isReadyToSubscribe() {
		return super.isReadyToSubscribe() && BaseClient.instance().isPaidUser();
	}

	@Override
	public void onSubscribe()
	{
		SubscriptionMgr.setSubscription(this);

		// The loading status shows until the configuration reply or an error changes it. If there
		// is no FYIManager, the status stays at loading.
		m_model.setEmptyStatus(FyiListTableModel.EmptyStatus.LOADING);
		m_model.fireTableChanged();
		FYIManager fyiManager = Client.instance().fyiManager();
		if(fyiManager != null) {
		    fyiManager.getOrRequestActiveFYIConfigurations(new IFYIActiveConfigurationResponse()
			{
				@Override
				public void process(int i, List list)
				{
					// The reply can arrive after an unsubscribe or during logout. In that case the
					// model's data is not subscribed.
					if (subscribed() && !AutoLogoutMgr.loggingOut()) {
						m_model.subscribeData();
						logger().log("FyiSubscription subscribed", true);
					} else {
						logger().log("FyiSubscription subscribe cancelled", true);
					}

				}

				@Override
				public void error(String s)
				{
					logger().err(s);
					// The error arrives on the reply thread; the table is changed on the UI thread.
					if (subscribed()) {
						m_model.runInUIThread(() -> {
							m_model.setEmptyStatus(FyiListTableModel.EmptyStatus.NO_NOTIFICATIONS);
							m_model.fireTableChanged();
						});
					}
				}

                @Override
                public void onOK(int i) {}
            });
		}
	}

	@Override
	public void onUnsubscribe() {
		m_model.unsubscribeData();
		logger().log("FyiSubscription unsubscribed", true);
	}

	@Override
	public void preBind(IBaseFragment current)
	{
		if (current instanceof com.lannelor.ui.table.TableListFragment) {
			((TableListFragment) current).bindTable();
		}
		// After binding, the empty status is reset to no notifications, replacing any loading
		// status.
		m_model.setEmptyStatus(FyiListTableModel.EmptyStatus.NO_NOTIFICATIONS);
	}

	@Override
	public void postUnbind(IBaseFragment current) {
		if (current instanceof com.lannelor.ui.table.TableListFragment) {
			((TableListFragment) current).unbindTable();
		}
	}

	@Override
	public FyiListTableModel tableModel() {
		return m_model;
	}
}
