/*
 * Implements IOrderEditProvider by forwarding nearly every call to the BaseOrderEditFragment given
 * at construction, so collaborators reach the fragment only through the interface. Most methods
 * delegate one-to-one. A few add logic: costsReportStatsHolder tolerates a missing subscription,
 * the two account updates are posted to the UI thread and skipped when the fragment has no data
 * holder, isOrderProcessState casts the fragment's current subscription, and orderRules creates a
 * subscription if needed. Subclasses decide which subscription getSubscription returns.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.md.IRecordListenable;

import control.Record;

import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.preview.OrderPreviewCostsFlagsHolder;

public abstract class BaseOrderEditProvider implements IOrderEditProvider {

	/**
	 * Fixed for the provider's lifetime; every delegate below goes through this one fragment.
	 */
	public final BaseOrderEditFragment m_baseOeFragment;

	public BaseOrderEditProvider(BaseOrderEditFragment baseFragment ) {
		m_baseOeFragment = baseFragment;
	}

	@Override
	public OrderPreviewCostsFlagsHolder costsReportStatsHolder() {
		BaseOrderEditSubscription subscription = getSubscription();
		// Returns null instead of throwing while no subscription exists.
		return subscription != null? subscription.costsReportStatsHolder() : null;
	}

	/**
	 * Backs costsReportStatsHolder; callers must allow a null result.
	 */
	abstract public BaseOrderEditSubscription getSubscription();

	@Override
	public Activity getActivityIfSafe() {
		return m_baseOeFragment.getActivityIfSafe();
	}
	@Override
	public View findViewById(int id) {
		return  m_baseOeFragment.findViewById(id);
	}
	@Override
	public Activity getActivity() {
		return m_baseOeFragment.getActivity();
	}

	@Override
	public IRecordListenable getSnapshotListenable() {
		return  m_baseOeFragment.snapshotListenable();
	}

	@Override
	public void processOrderRules(OrderRulesResponse rulesResponse, char serverOrderStatus) {
		m_baseOeFragment.processOrderRules(rulesResponse, serverOrderStatus);

	}

	@Override
	public void processIbalgoConfig() {
		m_baseOeFragment.processIbalgoConfig();
	}

	@Override
	public void processIbalgoParameters()
	{
		m_baseOeFragment.processIbalgoParameters();
	}

	@Override
	public Record getRecord() {
		return m_baseOeFragment.record();
	}

	@Override
	public Record getRecordOrSnapshot() {
		return m_baseOeFragment.getRecordOrSnapshot();
	}

	@Override
	public char side() {
		return m_baseOeFragment.side();
	}

	@Override
	public boolean isDataDelayed() {
		return m_baseOeFragment.isDataDelayed();
	}

	@Override
	public IRecordListenable getRecordLisenable() {
		// Returns the fragment itself, unlike getSnapshotListenable, which returns the fragment's
		// snapshot listenable.
		return m_baseOeFragment;
	}

	@Override
	public void onOrderSubmitted(Long orderId) {
		m_baseOeFragment.onOrderSubmitted(orderId);
	}

	@Override
	public void requestSecondaryRules(OrderRulesType rulesType) {
		// The second argument is always false here, whatever the caller.
		m_baseOeFragment.requestSecondaryRules(rulesType, false);
	}

	@Override
	public void updatePositionForAccount(String account) {
		// Posted through BaseTwsPlatform.invokeInUIThread so it can be called from any thread. The
		// data holder is fetched inside the task, so the null check reflects the fragment's state
		// when the task runs, not when it was posted.
		BaseTwsPlatform.invokeInUIThread(() -> {
			BaseOrderEntryDataHolder dataHolder = m_baseOeFragment.dataHolder();
			if (dataHolder != null) {
				dataHolder.updatePositionForAccount(account);
			}
		});
	}

	@Override
	public void updateMarketValueForAccount(String account) {
		BaseTwsPlatform.invokeInUIThread(() -> {
			BaseOrderEntryDataHolder dataHolder = m_baseOeFragment.dataHolder();
			if (dataHolder != null) {
				dataHolder.updateMarketValueForAccount(account);
			}
		});
	}

	@Override
	public boolean isOrderProcessState() {
		// Reads the existing subscription without creating one, and reports false when there is
		// none.
		BaseOrderSubscription subscription = (BaseOrderSubscription) m_baseOeFragment.getSubscription();

		return subscription != null && subscription.isOrderProcessState();
	}

	@Override
	public OrderRulesResponse orderRules() {
		// Uses getOrCreateSubscription, unlike isOrderProcessState, and casts the result to
		// BaseOrderEditSubscription.
		return ((BaseOrderEditSubscription)m_baseOeFragment.getOrCreateSubscription()).orderRules();
	}

	@Override
	public BaseOrderEditFragment.EUCostsDownloadManagerMediator downloadMediator() {
		return m_baseOeFragment.downloadManagerMediator();
	}

	@Override
	public boolean isClosePosition() {
		return m_baseOeFragment.isClosePosition();
	}

	@Override
	public boolean isCloseSide() {
		return m_baseOeFragment.isCloseSide();
	}

	@Override
	public String orderOrigin() {
		return m_baseOeFragment.orderOrigin();
	}

	@Override
	public void requestOrderPreviewWithIbkrEuCostReport() {
		m_baseOeFragment.requestOrderPreviewWithIbkrEuCostReport();
	}

	@Override
	public boolean isOvernight() {
		return m_baseOeFragment.isOvernight();
	}

	@Override
	public ActivityResultLauncher<Intent> registerForActivityResult(ActivityResultCallback<ActivityResult> activityResultCallback) {
		// Wraps the callback in the StartActivityForResult contract. Under AndroidX rules this
		// must be registered before the fragment is started.
		return m_baseOeFragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResultCallback);
	}

	@Override
	public void showOrderConditionsRemoveDialog() {
		m_baseOeFragment.showOrderConditionsRemoveDialog();
	}

	@Override
	public void showAccountNotSelectedDialog() {
		m_baseOeFragment.showAccountNotSelectedDialog();
	}

	/**
	 * Exposes the same fragment that all delegates use.
	 */
	public BaseOrderEditFragment fragment() {
		return m_baseOeFragment;
	}
}
