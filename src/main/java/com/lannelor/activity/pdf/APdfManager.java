/*
 * Bridges the library PdfManager and the screens. Query methods record the current PdfDataListener
 * and request state, then forward the request to the PdfManager obtained from Control. The library
 * answers through the IPdfManagerListener methods, each of which posts to m_handler, so cached
 * fields are written and the listener notified on the handler's thread. The shared instance must
 * be created by init() before instance() is used; its constructor registers it as the library's
 * listener.
 */
package com.lannelor.activity.pdf;

import android.os.Handler;

import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.SubscriptionMgr;
import com.connection.connect.UserType;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import login.UserCredentials;

import messages.MessageProxy;

import pdf.IPdfManagerListener;
import pdf.PdfChartReply;
import pdf.PdfChartUserChanges;
import pdf.PdfContractChangeReplyMessage;
import pdf.PdfExpiry;
import pdf.PdfManager;
import pdf.PdfMktUpdate;
import pdf.PdfPerformanceReply;
import pdf.PdfPerformanceScannerType;
import pdf.PdfProbabilityBasis;
import pdf.PdfStrategiesReply;
import pdf.PdfStrategyDetailsReply;

import utils.S;

/*
 * PdfManager- Bridge between the PdfManager (from the lib) and activities
 */
public class APdfManager implements IPdfManagerListener {
	public static APdfManager INSTANCE;

	/**
	 * Created on the thread that constructs the instance, so every posted reply runs on that
	 * thread's Looper.
	 */
	public final Handler m_handler = new Handler();
	/**
	 * Only one listener at a time: each query method replaces it, and a posted notification goes
	 * to whichever listener is set when the Runnable runs.
	 */
	public volatile PdfDataListener m_callback;

	// PDF data
	public String m_delayedSymbol;
	public String m_symbol;
	/**
	 * reset() sets this to null, so expiries() returns null until the next onContractChanged.
	 */
	public List m_expiries = new ArrayList();
	public String m_expiry;
	public PdfChartReply m_chartData;
	public PdfStrategiesReply m_strategiesData;
	public PdfPerformanceReply m_performanceData;
	public PdfMktUpdate m_mktUpdate;
	public boolean m_chartLoading;
	public boolean m_canUseStockLeg;

	public APdfManager() {
		pdfMgr().listener(this);
	}

	public static Control control() {
		return Control.instance();
	}

	public static PdfManager pdfMgr() {
		return control().pdfManager();
	}

	/**
	 * Creates the instance only once; instance() returns null before this runs.
	 */
	public static void init() {
		if (INSTANCE == null)
			INSTANCE = new APdfManager();
	}

	public void unsubscribe() {
		pdfMgr().unsubcribe();
		reset();
		// Cleared last, so Runnables already posted by earlier replies find no listener and notify
		// nobody.
		m_callback = null;
	}

	public void reset() {
		reset(false);
	}

	/**
	 * Performance data and the market update survive this reset.
	 */
	public void reset(boolean bCleanUpPdf) {
		m_symbol = null;
		m_expiries = null;
		m_expiry = null;
		resetChart();
		if (bCleanUpPdf) {
			pdfMgr().cleanUp();
		}
	}

	public void onLogin() {
		{
			final PdfChartSubscription subCh = (PdfChartSubscription) SubscriptionMgr.getSubscriptionByKey(SubscriptionMgr.PDF_CHART);
			if (subCh != null)
				subCh.onLogin();
		}

		final String delayed = m_delayedSymbol;
		if (delayed != null) {
			// perform any delayed underlying contract query
			m_delayedSymbol = null;
			S.log("Delayed PDF contract request start:"+delayed, true);
			// m_delayedSymbol is cleared before the replay because queryDatesInt stores it again
			// if login or connection is still not ready.
			queryDatesInt(delayed);
		}
	}

	public void queryDates(String symbol, PdfDataListener callback) {
		m_callback = callback;
		queryDatesInt(symbol);
	}

	/**
	 * In standalone mode without completed login or connection, nothing is sent: a free trial
	 * login is started unless one is under way, and only the latest symbol is kept for onLogin to
	 * replay.
	 */
	public final void queryDatesInt(String symbol) {
		if ((Control.standaloneProbLab())
				&& (!Client.instance().isLoginDone() || !control().isConnected())) {
			if (!Client.instance().isLoginStarted()) {
				// start trial login
				Client.instance().login(UserCredentials.FREE, UserType.PROB_LAB);
			}
			m_delayedSymbol = symbol;
			S.log("Delaying PDF contract request till login done:"+symbol, true);
			return;
		}
		reset();
		m_symbol = symbol;
		m_delayedSymbol = null;
		pdfMgr().subscribeUnderlyingContract(m_symbol);
	}

	public void queryPdfChart(PdfDataListener callback, String expiry, boolean bHasChanges) {
		m_callback = callback;
		m_expiry = expiry;
		// Clearing the chart and setting the loading flag lets the immediate notification show a
		// loading state.
		m_chartData = null;
		m_chartLoading = true;

		pdfMgr().subscribeMarketPdf(m_expiry, bHasChanges);
		// quick feedback on chart loading
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				notifyListener("PM_PC");
			}
		});
	}

	public void queryCustomPdfChart(PdfChartUserChanges changes, PdfDataListener callback) {
		m_callback = callback;
		m_chartLoading = true;
		// The previous chart is kept unless the changes are a reset.
		if (changes.isReset())
			m_chartData = null;

		pdfMgr().subscribeCustomPdf(changes);
	}

	public void queryStrategies(PdfDataListener callback, boolean bOptions,
			int iDaysFwd, boolean canUseStockLeg, PdfPerformanceScannerType type) {

		m_callback = callback;
		// The stock leg is allowed only if the caller asks and the last contract permitted it,
		// e.g. true & false gives false.
		canUseStockLeg &= m_canUseStockLeg;
		m_strategiesData = null;
		pdfMgr().subscribeStrategies(bOptions, iDaysFwd, PdfProbabilityBasis.MyForecast, canUseStockLeg, type);
	}

	public void queryPerformance(String strategyId, PdfPerformanceScannerType type, PdfDataListener callback) {
		m_callback = callback;
		List strats = new ArrayList();
		strats.add(strategyId);
		// Uses the current expiry, which is null after reset() until a contract change or chart
		// query sets it.
		pdfMgr().requestPerformance(strats, type, m_expiry);
	}

	@Override
	public void onError(final String source, final String mess, final Integer errorCode, final boolean bSystemEvent, final MessageProxy rejectedMsg) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				PdfDataListener callback = m_callback;
				if (callback != null) {
					callback.onError(source, mess, errorCode, bSystemEvent, rejectedMsg);
				}
			}
		});
	}

	@Override
	public void onContractChanged(final PdfContractChangeReplyMessage change) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				m_expiries = Arrays.asList(change.expryList());
				m_symbol = change.symbol();
				m_canUseStockLeg = change.canUseStockLeg();
				m_mktUpdate = null;

				// select the default expiry, if any
				for (final Iterator it = m_expiries.iterator(); it.hasNext();) {
					// Every expiry is checked, so with several default flags the last wins; with
					// none, m_expiry keeps its current value.
					PdfExpiry exp = (PdfExpiry) (it.next());
					if (exp.defaultExp())
						m_expiry = exp.expiry();
				}

				notifyListener("PU");
			}
		});
	}

	@Override
	public void onPdfChart(final PdfChartReply chart) {
		// Cleared on the library's thread while m_chartData is set later by the posted Runnable,
		// so isChartLoading() can be false while chartData() is still null.
		m_chartLoading = false;
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				m_chartData = chart;
				notifyListener("PM_PC");
			}
		});
	}

	@Override
	public void onStrategiesUpdate(final PdfStrategiesReply strats) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				m_strategiesData = strats;
				notifyListener(PdfStrategiesReply.TYPE);
			}
		});
	}

	@Override
	public void onPerformanceUpdate(final PdfPerformanceReply perf) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				m_performanceData = perf;
				notifyListener("PP");
			}
		});
	}

	@Override
	public void onMktUpdate(final PdfMktUpdate update) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				m_mktUpdate = update;
				notifyListener(PdfMktUpdate.TYPE);
			}
		});
	}

	@Override
	public void onStrategyDetails(final PdfStrategyDetailsReply stratDetails) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				notifyListener(PdfStrategyDetailsReply.TYPE);
			}
		});
	}

	public final void notifyListener(final String type) {
		// Reading the volatile field once keeps a concurrent unsubscribe from nulling it between
		// the check and the calls.
		final PdfDataListener callback = m_callback;
		if (callback == null)
			return;

		if (callback.acceptData(type))
			callback.onUpdate(type);
	}

	public static APdfManager instance() {
		return INSTANCE;
	}

	public void callback(PdfDataListener callback) {
		m_callback = callback;
	}

	public PdfChartReply chartData() {
		return m_chartData;
	}

	public List expiries() {
		return m_expiries;
	}

	public String expiry() {
		return m_expiry;
	}

	public boolean isChartLoading() {
		return m_chartLoading;
	}

	public PdfMktUpdate mktUpdate() {
		return m_mktUpdate;
	}

	public PdfPerformanceReply performanceData() {
		return m_performanceData;
	}

	public void resetChart() {
		m_chartData = null;
		m_strategiesData = null;
	}

	public PdfStrategiesReply strategiesData() {
		return m_strategiesData;
	}

	public String symbol() {
		return m_symbol;
	}
}
