/*
 * Hourglass state that fetches the disclaimer text for one FYI row and hands it to the list
 * subscription. doAction moves to the UI thread, finds the row's record through the table adapter,
 * and asks the FYI manager for the disclaimer of that record's type. The response text is stored
 * on the record. Then, if the subscription still has a current state, this state is cleared and
 * the text goes to updateDisclaimerText with the stored origin and row id, or an error toast is
 * shown when the text is missing. Cancelling or an error from the request also clears this state.
 */
package com.lannelor.shared.fyi;

import android.content.Context;
import android.widget.Toast;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import feature.fyi.lib.model.DisclaimerMessageList;
import feature.fyi.lib.model.IFYIDisclaimerResponseProcessor;

import fyi.FYIManager;
import fyi.FyiDataRecord;

import utils.S;

public class DisclaimerState extends StatefullSubscription.HourglassState {
	public String m_expandedRowId;
	public BaseFyiTableModelAdapter.Origin m_origin;
	public FyiListSubscription m_subscription;

	public DisclaimerState(BaseFyiTableModelAdapter.Origin origin, String rowId, final FyiListSubscription subscription) {
		// Qualified super call: HourglassState is an inner class of StatefullSubscription, so the
		// given subscription becomes its enclosing instance.
		subscription.super(true);

		// Cancelling the hourglass removes this state from the subscription.
		cancelCallback(new Runnable() {
			@Override
			public void run() {
				subscription.clearStateSync(DisclaimerState.this);
			}
		});

		m_subscription = subscription;
		this.m_origin = origin;
		this.m_expandedRowId = rowId;
	}

	@Override
	public void doAction() {
		m_subscription.tryToRunInUI(new Runnable() {
			@Override
			public void run() {
				requestDisclaimer();
			}
		});
	}

	public final void requestDisclaimer() {
		final FyiDataRecord record;
		BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) m_subscription.tableModel().adapter();
		if (adapter != null) {
			// getRowById returns null for a missing id, which leaves the record null.
			FyiTableRow rowById = adapter.getRowById(m_expandedRowId);
			record = rowById != null ? rowById.dataRecord() : null;
		}
		else {
			record = null;
		}

		// No request is made when the adapter or the row for the stored id is missing.
		if (record == null) {
			return;
		}

		FYIManager manager = SharedFactory.getClient().fyiManager();
		if (manager == null) {
			return;
		}
		manager.getOrRequestDisclaimer(record.type(), new IFYIDisclaimerResponseProcessor() {
			@Override
			public void response(final DisclaimerMessageList response) {
				// Handling goes through tryToRunInUI, since it touches the record, the adapter and
				// the UI.
				m_subscription.tryToRunInUI(new Runnable() {
					@Override
					public void run() {
						processResponse(response);
					}
				});
			}

			private void processResponse(DisclaimerMessageList response) {
				String text = FYIManager.getDisclaimerMessageTextByType(response, record.type());
				// The text is stored on the record before the state check, so it is kept even when
				// nothing is shown; a null current state means the wait has already ended.
				record.disclaimerMessage(text);
				if (m_subscription.currentState() == null) {
					return;
				}
				m_subscription.clearStateSync(DisclaimerState.this);
				// A missing text ends with the unavailable toast instead of an update.
				if (BaseUtils.isNull(text)) {
					showErrorToast();
					return;
				}
				BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) m_subscription.tableModel().adapter();
				if (adapter != null) {
					m_subscription.updateDisclaimerText(adapter, text, m_origin, m_expandedRowId);
				}
			}

			@Override
			public void onOK(int code) {
			}

			@Override
			public void error(String error) {
				// On error the hourglass is cleared and the message is only logged; nothing is
				// shown to the user.
				m_subscription.clearStateSync(DisclaimerState.this);
				S.err(error);
			}
		});
	}

	/**
	 * Uses the application instance as context, so no activity is needed to show the toast.
	 */
	public final void showErrorToast() {
		Context context = SharedFactory.getTwsApp().instance();
		Toast.makeText(context, R.string.DISCLAIMER_MESSAGE_UNAVAILABLE, Toast.LENGTH_LONG).show();
	}

}
