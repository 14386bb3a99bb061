/*
 * Holds the contract screen's expiry lookup: it queries dates through APdfManager, shows an
 * hourglass that can be canceled, and passes replies on to the activity. m_canceled gates replies:
 * onCancelled and inactivate set it, and each queryDates clears it, so replies that arrive in
 * between are dropped. The subscription also keeps the edited symbol and the selected expiry
 * across activity recreation.
 */
package com.lannelor.activity.pdf;

import android.app.Activity;

import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.StatefullSubscription;

import messages.MessageProxy;

import pdf.PdfExpiry;

import utils.S;

public class PdfContractSubscription extends StatefullSubscription {
	public static final String DATA_KEYS[] = { PdfDataListener.UNDERLYING_EXPIRY, };

	public String m_symbolEdited;
	public PdfExpiry m_selectedItem;
	
	public final Runnable m_cancelCallback = new Runnable() {
		@Override
		public void run() {
			onCancelled();
		}
	};

	/**
	 * The hourglass starts as cancelable; canceling it runs onCancelled through m_cancelCallback.
	 */
	public final HourglassState m_loadingState = new HourglassState(true, m_cancelCallback);
	
	public final UserMessageState m_userMessageState = new UserMessageState(); 
	
	public final PdfDataListener m_callback = new PdfDataListener(DATA_KEYS) {
		@Override
		public void onError(final String dataType, final String errorMsg, final Integer errorCode, final boolean failedMessage, final MessageProxy message) {
			// An error that arrives after a cancel is only logged, never shown to the user.
			if (m_canceled)	{
				S.log("onError() comes when inactive. errorMessage=" + errorMsg, true);
				return;
			}
			m_userMessageState.showUserMessage(errorMsg);
		}

		@Override
		public void onUpdate(final String dataType) {
			if (m_canceled) 
				return;

			// The hourglass is cleared before the UI is notified and the activity is told that
			// dates have loaded.
			m_loadingState.clearCurrentState();
			notifyUI();
			final PdfContractActivity activity = (PdfContractActivity)activity();
			if (activity != null)
				activity.onDatesLoaded();
		}
	};
	public boolean m_canceled;
	

	public PdfContractSubscription(final Activity activity) {
		super(activity);
		SubscriptionMgr.setSubscription(this);
	}

	@Override
	public void onSubscribe() {
		final APdfManager pdfManager = APdfManager.instance();
		pdfManager.callback(m_callback);
	}

	@Override
	public void onUnsubscribe() {
	}
	
	@Override
	public void resubscribe() {
		super.resubscribe();
		// Any loading state left over is cleared after the base resubscribe.
		clearStateSync(m_loadingState);
	}

	public void queryDates(final String symbol) {
		// The old selection is dropped, so a later resume cannot reselect an expiry that belongs
		// to the previous symbol.
		m_selectedItem = null;
		m_loadingState.startAction();
		// Cleared before the query is issued, so its reply is accepted.
		m_canceled = false;
		APdfManager.instance().queryDates(symbol, m_callback);
	}

	public void onCancelled() {
		m_canceled = true;
		m_loadingState.clearCurrentState();
		notifyUI();
		final PdfContractActivity activity = (PdfContractActivity)activity();
		if (activity != null)
			activity.onDatesCancelled();
	}

	public void inactivate() {
		m_canceled = true;
	}
	
	public void saveSelectedItem(final String symbolEdited, final PdfExpiry selectedItem) {
		m_symbolEdited = symbolEdited;
		m_selectedItem = selectedItem;
	}
	public PdfExpiry savedSelectedItem() {
		return m_selectedItem;
	}
	public String symbolEdited() {
		return m_symbolEdited;
	}
	
}
