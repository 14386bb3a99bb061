/*
 * Wraps one StatefullSubscription with the alert flows for switching an alert active or inactive
 * and for deleting it, each sent as an async request whose listener picks the next UI state. Every
 * state object is built as an inner instance of that same subscription, so they all report through
 * it. Activation shows m_alertActivateState while pending and clears it on success unless the
 * screen is to close. Deletion starts in DeleteConfirmationState, which asks the user and then
 * calls deleteAlert, and deleteAlert shows m_hourglassState until the reply. Failures are logged
 * with S.err and shown through m_messageState.
 */
package com.lannelor.shared.activity.alerts;

import alerts.ActivateAlert;
import alerts.DeleteAlert;
import alerts.IAlertRequestResponseListener;

import android.app.Activity;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.i18n.L;

import utils.S;
import utils.StringUtils;

public class BaseAlertsSubscriptionLogic {

	public final StatefullSubscription m_baseStateFullSubscription; // delegate

	public StatefullSubscription.SyncMessageState m_messageState;
	public StatefullSubscription.CloseActivityHourglass m_hourglassState;
	/**
	 * Hourglass for activate/deactivate requests only, kept apart from m_hourglassState, which the
	 * delete path uses; processActivatedDeactivated clears it.
	 */
	public StatefullSubscription.CloseActivityHourglass m_alertActivateState;
	public StatefullSubscription.CloseActivityHourglass m_subscriptionState;

	public DeleteConfirmationState m_confirmDeleteState;
	public StatefullSubscription.FinishActivityState m_finishActivityState;

	public final ActivateAlert m_alertActivateRequest;
	public final DeleteAlert m_deleteAlertRequest;
	/**
	 * A second FinishActivityState, distinct from m_finishActivityState: the activation path
	 * starts this one and the delete path starts the other.
	 */
	public StatefullSubscription.BaseState m_closeActivity;

	public BaseAlertsSubscriptionLogic(StatefullSubscription statefullSubscription) {
		m_baseStateFullSubscription = statefullSubscription;
		m_messageState = statefullSubscription.new SyncMessageState();
		m_hourglassState = statefullSubscription.new CloseActivityHourglass();
		m_alertActivateState = statefullSubscription.new CloseActivityHourglass();
		m_subscriptionState = statefullSubscription.new CloseActivityHourglass();
		m_confirmDeleteState = new DeleteConfirmationState();
		m_finishActivityState = statefullSubscription.new FinishActivityState();

		m_alertActivateRequest = new ActivateAlert();
		m_deleteAlertRequest = new DeleteAlert();
		m_closeActivity = statefullSubscription.new FinishActivityState();
	}


	// activate/deactivate alert

	public void activateDeactivateAlert(final Long alertId, final boolean setActive, final boolean closeOnDone) {
		// A null onOk means a successful toggle only clears the activation hourglass.
		activateDeactivateAlert(alertId, setActive, closeOnDone, null);
	}

	public void activateDeactivateAlert(final Long alertId, final boolean setActive, final boolean closeOnDone, final Runnable onOk) {
		// Shown before the request goes out so it is visible while waiting; the success path
		// without closeOnDone clears it through processActivatedDeactivated.
		m_alertActivateState.startAction();
		m_alertActivateRequest.request(alertId, setActive, new IAlertRequestResponseListener() {

			@Override
			public void ok() {
				if (S.extLogEnabled())
					S.log(StringUtils.concatAll("[alertId=", alertId, "] Alert status set to active=", String.valueOf(setActive)));

				// When closing, the hourglass is not cleared here and onOk is not run; the finish
				// state is started instead.
				if (closeOnDone) {
					m_closeActivity.startAction();
				} else {
					processActivatedDeactivated();
					if (onOk != null) {
						onOk.run();
					}
				}
			}

			@Override
			public void fail() {
				// failureReason is read from the shared request object at the moment the failure
				// arrives.
				S.err(StringUtils.concatAll("[alertId=", alertId, ";active=", String.valueOf(setActive), "]failed:", m_alertActivateRequest.failureReason()));

				String msg = L.getString(R.string.ACTIVATION_DEACTIVATION_FAILED);
				if (closeOnDone) {
					// With closeOnDone the message carries the subscription's
					// FINISH_ACTIVITY_TASK, so a failed toggle still heads toward closing the
					// screen.
					m_messageState.showMessage(msg, m_baseStateFullSubscription.FINISH_ACTIVITY_TASK);
				} else {
					showMessage(msg);
				}
			}

		});
	}

	/**
	 * Ends the activation hourglass; the success listener calls it only when the screen is not
	 * closing.
	 */
	public void processActivatedDeactivated(){
		clearStateSync(m_alertActivateState);
	}


	/**
	 * Confirmation step for deletion: it stores the alert id and closeOnDone between the prompt
	 * and the user's answer, OK runs deleteAlert with them, and cancel does nothing.
	 */
	public class DeleteConfirmationState extends StatefullSubscription.ConfirmationState {

		public Long m_alertId;
		public boolean m_closeOnDone;

		public DeleteConfirmationState() {
			// ConfirmationState is an inner class of StatefullSubscription, so its constructor
			// needs an enclosing instance, taken here from the outer logic's delegate.
			m_baseStateFullSubscription.super();
		}

		public void confirmDelete(Long alertId, boolean closeOnDone) {
			// Both fields must be set before the prompt appears, because onOk reads them later.
			m_alertId = alertId;
			m_closeOnDone = closeOnDone;
			showMessage(L.getString(R.string.DELETE_ALERT));
		}

		@Override
		public void onOk() {
			deleteAlert(m_alertId, m_closeOnDone);
		}

		@Override
		public void onCancel() {
			// don't care
		}
	}

	public final void deleteAlert(final Long alertId, final boolean closeOnDone) {
		showHourglass();
		m_deleteAlertRequest.request(alertId, new IAlertRequestResponseListener() {

			@Override
			public void ok() {
				if (S.extLogEnabled())
					S.log(StringUtils.concatAll("[alertId=", alertId, "] deleted successfully"));

				// The hourglass is cleared before any finish is started, so it does not stay on a
				// closing screen.
				clearStateSync(m_hourglassState);

				if (closeOnDone) {
					m_finishActivityState.startAction();
				}
			}

			@Override
			public void fail() {
				S.err(StringUtils.concatAll("[alertId=", alertId, "] Delete failed:", m_deleteAlertRequest.failureReason()));
				// Unlike the activation failure, this text is built from a fixed prefix plus the
				// request's failure reason, and the screen stays open even when closeOnDone was
				// asked.
				showMessage(StringUtils.concatAll("Delete failed:", m_deleteAlertRequest.failureReason()));
			}

		});
	}

	// delegated

	public void showMessage(String message) {
		showMessage(message, null);
	}

	public void showMessage(String message, Runnable task) {
		// A null task selects the one-argument showMessage on the message state.
		if (task == null) {
			m_messageState.showMessage(message);
		} else {
			m_messageState.showMessage(message, task);
		}
	}

	public void showHourglass() {
		m_hourglassState.startAction();
	}

	public Activity activity() {
		return m_baseStateFullSubscription.activity();
	}

	public IBaseFragment fragment() {
		return m_baseStateFullSubscription.fragment();
	}

	public void tryToRunInUI(Runnable task) {
		m_baseStateFullSubscription.tryToRunInUI(task);
	}

	public void clearStateSync(StatefullSubscription.AbstractState state) {
		m_baseStateFullSubscription.clearStateSync(state);
	}

	public void finish() {
		activity().finish();
	}

	// dumb accessors

	public StatefullSubscription baseStateFullSubscription() {
		return m_baseStateFullSubscription;
	}

	public DeleteConfirmationState confirmDeleteState() {
		return m_confirmDeleteState;
	}

	public StatefullSubscription.CloseActivityHourglass hourglassState() {
		return m_hourglassState;
	}

	public StatefullSubscription.SyncMessageState messageState() {
		return m_messageState;
	}

	public StatefullSubscription.CloseActivityHourglass subscriptionState() {
		return m_subscriptionState;
	}

}
