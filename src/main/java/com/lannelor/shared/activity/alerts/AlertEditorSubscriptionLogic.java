/*
 * Backs an alert editor screen: it loads one alert's details, sends create or activate requests,
 * and drives the dialog for picking a condition type. subscribe() asks for details only when an id
 * is set and the last known info is not canceled. The details listener merges the reply into
 * m_lastInfo and passes it to updateFromAlertInfo on the UI. createActivateAlert sends through the
 * shared m_sendAlert; on success it either hands off to activateDeactivateAlert or starts
 * m_alertSaved, which clears change flags and then finishes or calls onAlertSubmitted. Subclasses
 * supply the details request, the failure dialog id and title, and the UI hooks.
 */
package com.lannelor.shared.activity.alerts;

import alerts.AlertDetails;
import alerts.AlertInfo;
import alerts.AlertStatus;
import alerts.ConditionType;
import alerts.IAlertRequestResponseListener;
import alerts.SendAlert;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.ActivityRequestCodes;

import java.util.Arrays;
import java.util.List;

import utils.S;
import utils.StringUtils;

abstract public class AlertEditorSubscriptionLogic extends BaseAlertsSubscriptionLogic
{
	/**
	 * While this is null, subscribe sends no details request.
	 */
	public Long m_alertId;

	public void alertId(Long aAlertId)
	{
		m_alertId = aAlertId;
	}

	public AlertInfo m_savedInstance;
	public AlertInfo savedInstance() {
		return m_savedInstance;
	}

	public AlertInfo m_lastInfo;
	public AlertInfo lastInfo() {
		return m_lastInfo;
	}

	public void lastInfo(AlertInfo lastInfo) {
		m_lastInfo = lastInfo;
	}

	/**
	 * Set by saveData, and set back to null by clearSavedData and by each pass of
	 * AlertSavedState.showImpl.
	 */
	public boolean[] m_alertChangedFlags;
	public boolean[] alertChangedFlags() {
		return m_alertChangedFlags;
	}

	public List m_conditionChangedFlags;
	public List conditionChangedFlags() {
		return m_conditionChangedFlags;
	}

	public final IAlertRequestResponseListener m_detailsListener = new IAlertRequestResponseListener()
	{
		public void ok()
		{
			AlertInfo ai = alertDetRequest().data();
			// A reply without an id only clears the busy state; m_lastInfo and the UI are left
			// untouched.
			if (ai.id() == null) {
				clearStateSync(subscriptionState());
				return;
			}
			// The reply is merged into the info already held; it replaces that info outright when
			// there is none yet or when merge returns false.
			if (m_lastInfo == null || !m_lastInfo.merge(ai)) {
				m_lastInfo = ai;
			}
			clearStateSync(subscriptionState());
			tryToRunInUI(new Runnable() {
				public void run() {
					// Reads m_lastInfo when the runnable runs, not when it is posted.
					updateFromAlertInfo(m_lastInfo);
				}
			});
		}
		public void fail()
		{
			S.err(StringUtils.concatAll("[alertId=", m_alertId + "]", alertDetRequest().failureReason()));
			// FINISH_ACTIVITY_TASK is handed over with the message as its follow-up task.
			messageState().showMessage("Details are not loaded: "
					+ alertDetRequest().failureReason(), baseStateFullSubscription().FINISH_ACTIVITY_TASK);
		}
	};

	public IAlertRequestResponseListener detailsListener()
	{
		return m_detailsListener;
	}

	public AlertEditorSubscriptionLogic(StatefullSubscription aSubscription)
	{
		super(aSubscription);
	}

	public class AlertSavedState extends StatefullSubscription.SinglePassUiState
	{
		public boolean m_exitOnDone;
		public Runnable m_onDone;

		public AlertSavedState()
		{
			// Qualified superclass constructor call, which ties this inner state to the enclosing
			// subscription's instance.
			AlertEditorSubscriptionLogic.this.baseStateFullSubscription().super();
		}

		public void showImpl(Activity aContext)
		{
			// Flags are cleared before finish or onAlertSubmitted run, so neither sees stale
			// change flags.
			m_alertChangedFlags = null;
			m_conditionChangedFlags = null;
			if (m_exitOnDone) {
				AlertEditorSubscriptionLogic.this.finish();
			} else {
				AlertEditorSubscriptionLogic.this.onAlertSubmitted();
			}
			if (m_onDone != null) {
				m_onDone.run();
				// Nulled after one run, so a later pass of this state does not repeat the
				// callback.
				m_onDone = null;
			}
		}

		public final void exitOnDone(boolean aExit)
		{
			m_exitOnDone = aExit;
		}

		public final void onDone(Runnable aOnDone)
		{
			m_onDone = aOnDone;
		}
	}

	public void saveData(AlertEntryDataHolder aHolder)
	{
		m_savedInstance = aHolder.getAlertInfo();
		m_alertChangedFlags = aHolder.getAlertFlags();
		m_conditionChangedFlags = aHolder.getConditionFlags();
	}

	/**
	 * One shared instance, so exitOnDone and onDone hold whatever the last caller set before
	 * startAction.
	 */
	public AlertSavedState m_alertSaved = new AlertSavedState();

	public void subscribe()
	{
		// Example: with id 5 and no info loaded yet, the request is sent; once the loaded status
		// is canceled, later calls send nothing.
		if (m_alertId != null && (m_lastInfo == null || !AlertStatus.isCanceled(m_lastInfo.status()))) {
			subscriptionState().startAction();
			alertDetRequest().request(m_alertId, m_detailsListener, true);
		}
	}

	public void unsubscribe()
	{
		alertDetRequest().unsubscribeForAlerts();
	}

	public final SendAlert m_sendAlert = new SendAlert();
	/**
	 * creates or activates alert
	 * @param aCreate true if alert is created. false - if activated
	 * @param aInfo alert data
	 * @param aExitOnDone exit activity if alert is created successfully
	 * @param aProcessActivate true - activate, false - deactivate, null - leave as is
	 */
	public void createActivateAlert(boolean aCreate, AlertInfo aInfo, final boolean aExitOnDone, final Boolean aProcessActivate, final Runnable aOnDone)
	{
		// m_sendAlert is reused for every request, so failureReason and alertId are read from the
		// latest one.
		m_sendAlert.request(aCreate, aInfo, new IAlertRequestResponseListener()
		{
			public void ok()
			{
				onCreateActivateSucceeded(aExitOnDone, aProcessActivate, aOnDone);
			}

			public void fail()
			{
				S.err(StringUtils.concatAll("Alert change failed:", m_sendAlert.failureReason()));
				showMessageWhenFailed();
			}
		});
	}

	public void onCreateActivateSucceeded(boolean aExitOnDone, Boolean aProcessActivate, Runnable aOnDone)
	{
		if (S.extLogEnabled()) {
			S.log("New alert creation success");
		}

		// With an activation choice, the alert id from the send reply is passed on and
		// m_alertSaved is not started here.
		if (aProcessActivate != null) {
			activateDeactivateAlert(m_sendAlert.alertId(), aProcessActivate, aExitOnDone, aOnDone);
		} else {
			m_alertSaved.exitOnDone(aExitOnDone);
			m_alertSaved.onDone(aOnDone);
			m_alertSaved.startAction();
		}
	}

	public void showMessageWhenFailed()
	{
		String message = m_sendAlert.failureReason();
		// The title comes from the subclass resource; the body is the raw failure reason from the
		// send request.
		m_failedState.showMessage(L.getString(failedAlertTitleRes()), message);
	}

	public class ConditionTypeSelectDialogState extends StatefullSubscription.DialogState
	{
		/**
		 * Used as the bind value when the dialog starts without onAddCondition having been called.
		 */
		public String m_logicBind = "n";

		public ConditionTypeSelectDialogState()
		{
			AlertEditorSubscriptionLogic.this.baseStateFullSubscription().super();
		}

		public void onAddCondition(String logicBind) {
			m_logicBind = logicBind;
			startAction();
		}

		public Dialog createDialog()
		{
			Activity context = AlertEditorSubscriptionLogic.this.activity();
			// With no activity, no dialog is built and null is returned.
			if (context != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(true);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling clears this state so the dialog is not shown again.
						AlertEditorSubscriptionLogic.this.clearStateSync(ConditionTypeSelectDialogState.this);
					}
				});

				final ArrayAdapter<ConditionType> adapter = new ArrayAdapter<ConditionType>(AlertEditorSubscriptionLogic.this.activity(),
						R.layout.simple_list_item_custom, Arrays.asList(ConditionType.getAllSupportedTypes()));

				DialogInterface.OnClickListener selectHandler = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						ConditionType type = adapter.getItem(item);
						AlertEditorSubscriptionLogic.this.openConditionEditor(type, m_logicBind);
						// The state is cleared after the editor is opened, so the picker does not
						// reappear.
						AlertEditorSubscriptionLogic.this.clearStateSync(ConditionTypeSelectDialogState.this);
					}
				};

				// -1 leaves no item preselected.
				builder.setSingleChoiceItems(adapter, -1, selectHandler);
				builder.setTitle(L.getString(R.string.CONDITION_TYPE));
				return builder.create();
			}
			return null;
		}
	}
	public ConditionTypeSelectDialogState m_conditionTypeSelect = new ConditionTypeSelectDialogState();

	public void selectCondition(String aLogicBind)
	{
		// Free users skip the picker and always get a price condition.
		if (SharedFactory.getClient().isFreeUser()) {
			openConditionEditor(ConditionType.CONDITION_PRICE, aLogicBind);
		} else {
			m_conditionTypeSelect.onAddCondition(aLogicBind);
		}
	}

	public final void openConditionEditor(ConditionType aType, String aLogicBind)
	{
		Activity context = activity();
		if (context == null) {
			return;
		}
		Intent i = createIntentForConditionEdit();
		// The condition editor receives the type key and the bind value under these extra names.
		i.putExtra("CONDITION_TYPE", aType.key());
		i.putExtra("LOGIC_BIND", aLogicBind);
		startActivityForResult(i, ActivityRequestCodes.ADD_CONDITION_REQUEST);
	}

	public Intent createIntentForConditionEdit()
	{
		return new Intent(activity(), SharedFactory.getClassProvider().getConditionEditActivity());
	}

	public void startActivityForResult(Intent aIntent, int aRequestCode)
	{
		activity().startActivityForResult(aIntent, aRequestCode);
	}

	public abstract void onAlertSubmitted();
	public abstract int failedAlertDlgId();
	public abstract int failedAlertTitleRes();
	public abstract AlertDetails alertDetRequest();
	public abstract void updateFromAlertInfo(AlertInfo aInfo);

	/**
	 * Shows send failures using the dialog id the subclass returns at construction time.
	 */
	public final StatefullSubscription.FailedState m_failedState = baseStateFullSubscription().new FailedState(failedAlertDlgId());

	public void processActivatedDeactivated()
	{
		// After activation or deactivation the editor stays open rather than finishing.
		m_alertSaved.exitOnDone(false);
		m_alertSaved.startAction();
	}

	public void clearSavedData() {
		// m_lastInfo is kept; only the saved edit data and flags are dropped.
		m_savedInstance = null;
		m_alertChangedFlags = null;
		m_conditionChangedFlags = null;
	}
}
