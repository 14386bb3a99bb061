/*
 * Keeps the PDF chart screen's state in a subscription that outlives the activity instance, and
 * listens for market data and chart replies from APdfManager. onSubscribe re-queries the chart
 * when reconnecting, when the stored expiry differs from the manager's, or when no chart is
 * cached, and then attaches the listener. onLogin and resubscribe set m_reconnect, which
 * onSubscribe reads and then clears. They also record whether the user had adjusted the chart, so
 * the next chart reply shows a reset toast. hasUserUpdate drives the confirm-on-back dialog and
 * the check before the next step.
 */
package com.lannelor.activity.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.SuppressibleDialogEx;
import com.connection.util.BaseUtils;

import messages.MessageProxy;

import pdf.PdfChartReply;
import pdf.PdfChartUserChanges;

import utils.S;

public class PdfChartSubscription extends StatefullSubscription {

	/**
	 * Data types that m_chartDataCallback accepts; acceptData rejects any other type.
	 */
	public static final String DATA_KEYS[] = { 
		PdfDataListener.MARKET_DATA, 
		PdfDataListener.PDF_CHART, };

	/**
	 * Set by onLogin and resubscribe and cleared at the end of onSubscribe; while true the chart
	 * is always re-queried and the flag is passed on to queryPdfChart.
	 */
	public boolean m_reconnect;

	/**
	 * Pending reset toast: true when user adjustments existed at reconnect time; the next
	 * PDF_CHART update consumes it once.
	 */
	public boolean m_showResetToast;
	
	public final StatefullSubscription.ToastState m_resetOnReconnectState = new StatefullSubscription.ToastState(
		R.string.PDF_CHART_RESET_ON_RECONNECT, 
		Toast.LENGTH_LONG);

	public final UserMessageState m_userMessageState = new UserMessageState();
	
	public final ConfirmBackState m_confirmBackState = new ConfirmBackState();
	
	/**
	 * Market data updates only reach the activity, while chart updates also fire any pending reset
	 * toast and call notifyUI.
	 */
	public final PdfDataListener m_chartDataCallback = new PdfDataListener(DATA_KEYS)  {
		
		@Override
		public void onError(final String dataType, final String errorMsg, final Integer errorCode, final boolean failedMessage, final MessageProxy message) {
			// The message state is set whether or not an activity is attached; only the activity
			// call is guarded.
			m_userMessageState.showUserMessage(errorMsg);
			final PdfChartActivity activity = (PdfChartActivity)activity();
			if (activity != null) {
				activity.onError();
			}
		}

		@Override
		public void onUpdate(final String dataType) {
			
			final PdfChartActivity activity = (PdfChartActivity)activity();
			if (BaseUtils.equals(dataType, PdfDataListener.MARKET_DATA)) {
				if (activity != null)
					activity.onMktData();
			} else if (BaseUtils.equals(dataType, PdfDataListener.PDF_CHART)) {
				// The flag is cleared before the toast starts, so a reconnect produces at most one
				// toast.
				if (m_showResetToast) {
					m_showResetToast = false;
					m_resetOnReconnectState.startAction();
				}
				
				notifyUI();
				if (activity != null)
					activity.update();
			}
		}
	};
	
	public final String m_expriry;

	public PdfChartSubscription(final PdfChartActivity pdfChartActivity,
			final BaseSubscription.SubscriptionKey key) {
		super(key);
		// The expiry is fixed when the subscription is built and is compared with the manager's
		// expiry on each subscribe.
		m_expriry = pdfChartActivity.expiry();
		SubscriptionMgr.setSubscription(this);
	}

	public void onLogin() {
		// Read from the currently cached chart, before onSubscribe issues the reconnect query.
		m_showResetToast = hasUserUpdate();
		m_reconnect = true;
	}
	
	@Override
	public void resubscribe() {
		// Both flags are set before delegating, because onSubscribe reads them.
		m_showResetToast = hasUserUpdate();
		m_reconnect = true;
		super.resubscribe();
	}
	
	@Override
	public void onSubscribe() {
		S.log("PdfChartSubscription subscribe() queryPdfChart... ", true);			
		
		final APdfManager pdfManager = APdfManager.instance();
		// Example: a stored expiry "A" against a manager expiry "B" sends a query; the same expiry
		// with a cached chart and no reconnect reuses the cache.
		if (m_reconnect || 
			!BaseUtils.equals(m_expriry, pdfManager.expiry()) || 
			pdfManager.chartData() == null )
		{
			pdfManager.queryPdfChart(m_chartDataCallback, m_expriry, m_reconnect);
		}
		
		// While reconnecting, this is checked again after the query only if no toast is pending
		// yet, so an earlier true is never overwritten.
		if (m_reconnect && !m_showResetToast) 
			m_showResetToast = hasUserUpdate();

		// Attached on every subscribe, including when no query was sent.
		pdfManager.callback(m_chartDataCallback);
		// Cleared so that later subscribes without a reconnect can reuse cached chart data.
		m_reconnect = false;
	}

	/**
	 * True only when a chart is cached and has a custom forward price or a custom volatility; no
	 * cached chart gives false.
	 */
	public static boolean hasUserUpdate() {
		final PdfChartReply chartData = APdfManager.instance().chartData();
		return chartData != null && (chartData.customForwardPrice() != null || chartData.customVolatility() != null);				
	}

	@Override
	public void onUnsubscribe() {
	}

	/**
	 * Sends the user's changes as a custom chart query; the reply arrives through
	 * m_chartDataCallback like any chart update.
	 */
	public void queryChart(final PdfChartUserChanges changes) {
		APdfManager.instance().queryCustomPdfChart(changes, m_chartDataCallback);
	}
	
	/**
	 * Returns true when the confirmation was shown, so the caller should not leave yet; false
	 * means there are no adjustments to lose.
	 */
	public boolean showConfirmBackDlgIfNeeded() {
		final boolean pdfChanged = hasUserUpdate();
		S.log("showConfirmBackDlgIfNeeded() pdfChanged=" + pdfChanged);
		
		if (pdfChanged) {
			m_confirmBackState.showConfirmMessage();
			return true;
		}
		
		return false;
	}

	/**
	 * Returns true only when the user has adjusted the chart; otherwise it shows
	 * TO_BUILD_STRATEGY_MSG and returns false.
	 */
	public boolean checkNext() {
		final boolean ok = hasUserUpdate();
		if (!ok)
			m_userMessageState.showUserMessage(L.getString(R.string.TO_BUILD_STRATEGY_MSG));
		return ok;
	}


	/**
	 * Yes/No confirmation before leaving: OK calls backConfirmed on the activity, cancel does
	 * nothing, and the dialog is built as a suppressible dialog.
	 */
	public final class ConfirmBackState extends ConfirmationState {
		
		public ConfirmBackState() {
			super(R.string.YES, R.string.NO, Integer.MAX_VALUE);
		}

		@Override
		public void onOk() {
			S.log("PdfChartSubscription.ConfirmBackState.onOk()");
			((PdfChartActivity)activity()).backConfirmed();
		}

		public void showConfirmMessage() {
			S.log("PdfChartSubscription.ConfirmBackState.showConfirmMessage()");
			showMessage(L.getString(R.string.ALL_USR_ADJ_WILL_BE_LOST));
		}

		@Override
		public void onCancel() {
		}

		@Override
		public Dialog createOKCancelDiscardDialog(final Activity activity, final String message,
				final int okMsgId, final int cancelMsgId, final int discardMsgId, final Runnable onOk,
				final Runnable onCancel, final Runnable onDiscard) {
			// 79 is the suppressible dialog type shown when leaving customized PDF chart
			return new SuppressibleDialogEx(activity, 
				79, onOk, onCancel, message);
		}
		
	}
}
