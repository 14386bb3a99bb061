/*
 * Hourglass state that fetches the extended HTML for one FYI row and opens it in a dialog.
 * doAction moves to the UI thread, finds the row's record through the table adapter, and requests
 * the HTML by the record's id from the FYI manager. The response HTML is stored on the record.
 * Then, if the subscription still has a current state, this state is cleared and the HTML is shown
 * through the activity's managed dialog, or an error toast is shown when the HTML is missing.
 * Cancelling or an error from the request also clears this state.
 */
package com.lannelor.shared.fyi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import feature.fyi.lib.communication.IFYIHtmlResponseCallback;
import feature.fyi.lib.model.HtmlMsgResp;

import fyi.FYIManager;
import fyi.FyiDataRecord;

import utils.S;

public class ExtendedHtmlState extends StatefullSubscription.HourglassState {
	public String m_expandedRowId;
	public FyiListSubscription m_subscription;

	public ExtendedHtmlState(String rowId, final FyiListSubscription subscription) {
		// Qualified super call, with the subscription as the enclosing instance of the inner
		// HourglassState class.
		subscription.super(true);

		cancelCallback(new Runnable() {
			@Override
			public void run() {
				subscription.clearStateSync(ExtendedHtmlState.this);
			}
		});
		m_subscription = subscription;
		this.m_expandedRowId = rowId;
	}

	@Override
	public void doAction() {
		m_subscription.tryToRunInUI(new Runnable() {
			@Override
			public void run() {
				requestHtml();
			}
		});
	}

	public final void requestHtml() {
		final FyiDataRecord record;
		BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) m_subscription.tableModel().adapter();
		if (adapter != null) {
			// The row may no longer exist for this id; if it does, the record is shared with the
			// callback, which caches the fetched HTML on it.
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
		manager.requestExtendedHTML(record.id(), new IFYIHtmlResponseCallback() {
			@Override
			public void process(final HtmlMsgResp response) {
				m_subscription.tryToRunInUI(new Runnable() {
					@Override
					public void run() {
						processResponse(response);
					}
				});
			}

			private void processResponse(HtmlMsgResp resp) {
				String html = resp.htmlDetails();
				// Stored before the state check, so the HTML is kept on the record even if the
				// wait has already ended and nothing is shown.
				record.extendedHtml(html);
				if (m_subscription.currentState() == null) {
					return;
				}
				m_subscription.clearStateSync(ExtendedHtmlState.this);
				if (BaseUtils.isNull(html)) {
					showErrorToast();
					return;
				}
				// The HTML goes in a Bundle under "extended_html" to Activity.showDialog with
				// FYI_EXTENDED_HTML_DIALOG_ID; nothing is shown when the subscription has no
				// activity.
				Activity activity = m_subscription.activity();
				if (activity != null) {
					Bundle args = new Bundle();
					args.putString("extended_html", html);
					activity.showDialog(FyiListSubscription.FYI_EXTENDED_HTML_DIALOG_ID, args);
				}
			}

			@Override
			public void onOK(int code) {
			}

			@Override
			public void error(String error) {
				// On error the hourglass is cleared and the message is only logged.
				m_subscription.clearStateSync(ExtendedHtmlState.this);
				S.err(error);
			}
		});
	}

	/**
	 * Package-private, unlike the matching method in DisclaimerState.
	 */
	final void showErrorToast() {
		Context context = SharedFactory.getTwsApp().instance();
		Toast.makeText(context, R.string.EXTENDED_HTML_UNAVAILABLE, Toast.LENGTH_LONG).show();
	}

}
