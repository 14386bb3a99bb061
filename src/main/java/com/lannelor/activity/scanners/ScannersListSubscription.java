/*
 * Keeps the scanners list state that outlives a fragment: the table model, the hourglass state and
 * the user-message state. It registers itself with SubscriptionMgr on construction and again on
 * subscribe. Subscribing starts model data updates and, when cloud scanners are allowed, fetches
 * them with this object as the listener; success and failure both refresh the model. preBind and
 * postUnbind bind and unbind the fragment's table. The model may be null until the setter supplies
 * it, so most uses check for null first.
 */
package com.lannelor.activity.scanners;

import android.app.Activity;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.scanners.AScannersManager;
import com.lannelor.shared.activity.scanners.CloudScannersManager;
import com.lannelor.shared.activity.scanners.IScannersListSubscription;
import com.lannelor.shared.activity.scanners.ScannersListTableModel;
import com.lannelor.shared.app.AWorker;

import scanner.ICloudScannerListener;

import utils.S;

public class ScannersListSubscription extends StatefullSubscription
                                      implements IScannersListSubscription, ICloudScannerListener {
	public ScannersListTableModel m_model;
	public StatefullSubscription.UserMessageState m_userMessageState =
		new StatefullSubscription.UserMessageState();
	/**
	 * Clears the hourglass and tells the UI; clearHourglassStateIfNeeded queues it on the AWorker
	 * instance instead of running it directly.
	 */
	public final Runnable m_hideHourglassTask = new Runnable() {
		@Override
		public void run() {
			m_hourglassState.clearCurrentState();
			notifyUI();
		}
	};
	public StatefullSubscription.CloseActivityHourglass m_hourglassState =
		new StatefullSubscription.CloseActivityHourglass();

	public ScannersListSubscription(ScannersListTableModel model, BaseSubscription.SubscriptionKey key){
		super(key);
		m_model = model;

		SubscriptionMgr.setSubscription(this);
	}

	@Override
	public ScannersListTableModel model(){
		return m_model;
	}

	@Override
	public void model(ScannersListTableModel model){
		// The model must be non-null here; it is refreshed at once, and data updates start only if
		// already subscribed, since onSubscribe otherwise starts them later.
		m_model = model;
		m_model.logic().refreshScanners();
		if (subscribed()){
			m_model.subscribeData();
		}
	}

	@Override
	public void showHourglass() {
		m_hourglassState.startAction();
	}

	@Override
	public void clearHourglassStateIfNeeded() {
		AWorker.instance().addTask(m_hideHourglassTask);
	}

	@Override
	public void scannersRequestFailed(String errorDescription) {
		S.err("Failed to receive scanners!" + errorDescription);

		// The error text is shown to the user together with FINISH_ACTIVITY_TASK.
		m_userMessageState.showMessage(errorDescription, FINISH_ACTIVITY_TASK);
	}

	@Override
	public void preBind(IBaseFragment fragment){
		((ScannersListFragment) fragment).bindTable();
		if (m_model != null){
			m_model.logic().refreshScanners();
		}
	}

	@Override
	public void postUnbind(IBaseFragment fragment){
		((ScannersListFragment) fragment).unbindTable();
	}

	@Override
	public void onSubscribe(){
		if (m_model != null){
			m_model.subscribeData();
		}
		SubscriptionMgr.setSubscription(this);
		S.log("Scanners list subscribed", true);

		// Uses the same check as onUnsubscribe, so the listener is removed only where it was
		// added.
		if(AScannersManager.allowCloudScanners()) {
			CloudScannersManager.instance().getScannersFromCloud(this);
		}
	}

	@Override
	public void onUnsubscribe(){
		if (m_model != null){
			m_model.unsubscribeData();
		}
		S.log("Scanners list unsubscribed", true);

		if(AScannersManager.allowCloudScanners()) {
			CloudScannersManager.instance().removeListener(this);
		}
	}

	@Override
	public void cleanup(Activity activity) {
		// Casts to ScannersListActivity; any other activity type throws ClassCastException.
		cleanup((ScannersListActivity) activity);
	}

	public void cleanup(ScannersListActivity activity){
		super.cleanup(activity);

		if (m_model != null){
			m_model.unsubscribeData();
		}
	}

	@Override
	public void onReceivedCloudScanners() {
		if(m_model != null) {
			m_model.logic().refreshScanners();
		}
	}

	@Override
	public void onCloudScannersFailure() {
		S.err("Failed loading cloud scanners");
		// A failure still refreshes, so the list is rebuilt from what the manager already has.
		if(m_model != null) {
			m_model.logic().refreshScanners();
		}
	}
}
