/*
 * Tracks one PDF subscription (underlying symbol, expiry and accumulated chart), sends the
 * contract-change, market, custom, strategies and performance requests through Control with
 * m_command, and routes the replies back to one listener. Replies enter through onPdfMessage, or
 * through fail with a reject text, and processResponse first drops those whose symbol or expiry no
 * longer match the stored ones, then dispatches on the type tag. Symbol, expiry, chart and the two
 * cached header rows are shared by the request and reply paths and are read and written under
 * m_lock. Sends and listener callbacks run outside the lock.
 */
package pdf;

import com.connection.util.BaseUtils;

import control.Control;

import java.util.List;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

public class PdfManager {

	public static Control control() {
		return Control.instance();
	}

	public final PdfCommand m_command = new PdfCommand(this);

	/**
	 * Guards m_symbol, m_expiry, m_currentChart and both header rows, and is held only for short
	 * reads and writes, never across a send or a listener call.
	 */
	public final Object m_lock = new Object();

	/**
	 * Volatile because listener() sets it while replies read it; most readers copy it to a local
	 * before the null check, so a concurrent change cannot slip between the check and the call.
	 */
	public volatile IPdfManagerListener m_listener;

	public String m_symbol;
	public String m_expiry;

	/**
	 * Each market or custom PDF reply is merged into this chart. It is cleared when the contract
	 * changes or reset runs, and its data is cleared before a new market request.
	 */
	public PdfChartReply m_currentChart;

	/**
	 * Learned from the first strategies or strategy-details reply and reused to label the columns
	 * of later replies; only reset(true) clears these.
	 */
	public PdfRow m_strategiesHeaderRow;

	public PdfRow m_strategyDetailsHeaderRow;

	public void unsubcribe() {
		subscribeUnderlyingContract("");
	}

	/**
	 * Drops symbol, expiry and chart but keeps the header rows, and stores the new symbol before
	 * sending, so the reply is checked against it.
	 */
	public void subscribeUnderlyingContract(String symbol) {
		synchronized (m_lock) {
			reset(false);
			m_symbol = symbol;
		}
		control().sendMessage(PdfContractChangeMessage.createPdfContractChangeMessage(symbol), m_command);
	}

	/**
	 * Records the expiry and clears chart data before asking for a market PDF. With no stored
	 * underlying it reports a logical error and sends nothing.
	 */
	public void subscribeMarketPdf(String expiry, boolean reconnect) {
		String underlying;
		synchronized (m_lock) {
			m_expiry = expiry;
			underlying = m_symbol;
			if (m_currentChart != null) {
				m_currentChart.resetChartAndCustomData();
			}
		}
		if (underlying == null) {
			notifyLogicalError("Unable to request market pdf due to missing underlying");
			return;
		}
		control().sendMessage(PdfMarketPdfRequestMessage.createPdfMarketPdfRequestMessage(underlying, expiry, reconnect), m_command);
	}

	/**
	 * Clears chart data only when the user changes ask for a reset. The request is skipped with a
	 * logical error if there is no underlying or no change data.
	 */
	public void subscribeCustomPdf(PdfChartUserChanges userChanges) {
		String underlying;
		synchronized (m_lock) {
			underlying = m_symbol;
			if (userChanges.isReset() && m_currentChart != null) {
				m_currentChart.resetChartAndCustomData();
			}
		}
		if (underlying == null || BaseUtils.isNull(userChanges.data())) {
			notifyLogicalError("Unable to request market pdf due to missing underlying");
			return;
		}
		control().sendMessage(PdfCustomPdfRequestMessage.createPdfCustomPdfRequestMessage(userChanges.data()), m_command);
	}

	public void subscribeStrategies(final boolean deltaNeutral, final int numberOfLegs, PdfProbabilityBasis basis, final boolean useUnderlyingLeg,
			PdfPerformanceScannerType type) {
		final PdfStrategiesRequestMessage message = PdfStrategiesRequestMessage.createPdfStrategiesRequestMessage(
			deltaNeutral,
			numberOfLegs,
			basis,
			useUnderlyingLeg,
			type);
		control().sendMessage(message, m_command);
	}

	public void requestPerformance(final List rowIds, PdfPerformanceScannerType scannerType, final String expiry) {
		final PdfPerformanceRequestMessage message = PdfPerformanceRequestMessage.createPdfPerformanceDetailsRequest(
			rowIds,
			scannerType,
			expiry);
		control().sendMessage(message, m_command);
	}

	/**
	 * With all false only per-contract state is dropped; all true also forgets the cached header
	 * rows, so the next rows reply must carry its own header.
	 */
	public final void reset(final boolean all) {
		synchronized (m_lock) {
			m_symbol = null;
			m_expiry = null;
			m_currentChart = null;
			if (all) {
				m_strategiesHeaderRow = null;
				m_strategyDetailsHeaderRow = null;
			}
		}
	}

	public void cleanUp() {
		reset(true);
	}

	public void onPdfMessage(final MessageProxy proxy) {
		// tag 35 holds the message type
		final String type = proxy.tagValue(35);
		// A null reject marks a normal reply, while fail passes the failure text in its place.
		processResponse(proxy, type, null);
	}

	public void fail(String message, final String type, MessageProxy proxy) {
		processResponse(proxy, type, message);
	}

	/**
	 * The key check runs first. Contract-change and chart replies handle their own rejects, and
	 * every other type is dropped when rejected; a rejected message of an unlisted type still
	 * reaches checkRejectError and is reported.
	 */
	public final void processResponse(MessageProxy proxy, String type, String reject) {
		if (checkKeysMismatch(proxy, reject, type)) {
			return;
		}

		if (isContractChange(type)) {
			processContractChange(proxy, type, reject);
		} else if (isMarketPdf(type) || isCustomPdf(type)) {
			processPdfChart(proxy, type, reject);
		} else if (!checkRejectError(proxy, type, reject)) {
			if (isStrategiesRequest(type)) {
				processStrategies(proxy);
			} else if (isPerformanceDetailsRequest(type)) {
				processPerformance(proxy);
			} else if (isMarketUpdate(type)) {
				processMarketUpdate(proxy);
			} else if (isStrategyDetails(type)) {
				processStrategyDetails(proxy);
			}
		}
	}

	public static boolean isProblabMessage(String type) {
		return (isContractChange(type) || isMarketPdf(type) || isCustomPdf(type) || isStrategiesRequest(type) || isPerformanceDetailsRequest(type)
				|| isMarketUpdate(type) || isStrategyDetails(type));
	}

	public static boolean isContractChange(String type) {
		return BaseUtils.equals("PU", type);
	}

	public static boolean isCustomPdf(String type) {
		return BaseUtils.equals(PdfCustomPdfRequestMessage.TYPE, type);
	}

	public static boolean isStrategiesRequest(String type) {
		return BaseUtils.equals(PdfStrategiesRequestMessage.TYPE, type);
	}

	public static boolean isPerformanceDetailsRequest(String type) {
		return BaseUtils.equals("PP", type);
	}

	public static boolean isMarketPdf(String type) {
		return BaseUtils.equals("PM", type);
	}

	public static boolean isMarketUpdate(String type) {
		return BaseUtils.equals(PdfMktUpdate.TYPE, type);
	}

	public static boolean isStrategyDetails(String type) {
		return BaseUtils.equals(PdfStrategyDetailsRequestMessage.TYPE, type);
	}

	/**
	 * Rejects are never filtered. A normal reply is kept when its symbol or its entered symbol
	 * equals the stored symbol, ignoring case, and, except for market updates, its expiry also
	 * matches. Example: with ABC and expiry E stored, a reply for abc with expiry E is kept, and
	 * so is a market update for abc with another expiry; any other type with another expiry is
	 * dropped.
	 */
	public final boolean checkKeysMismatch(final MessageProxy proxy, String reject, String type) {
		if (BaseUtils.isNotNull(reject)) {
			return false;
		}

		final PdfBaseReply reply = new PdfBaseReply(proxy.idMap());
		final String symbolEntered = FixTags.PDF_SYMBOL_ENTERED.fromStream(proxy.idMap());
		String symbol;
		String expiry;
		synchronized (m_lock) {
			symbol = m_symbol;
			expiry = m_expiry;
		}
		boolean mismatch = (!S.equalsIgnoreCase(symbol, reply.symbol()) && !S.equalsIgnoreCase(symbol, symbolEntered))
				|| (!isMarketUpdate(type) && !S.equalsIgnoreCase(expiry, reply.expiry()));

		if (mismatch) {
			S.err("PDF incoming message will be ignored due to symbol/exp missmatch: symbol=" + symbol + " expiry=" + expiry + " msg:"
					+ reply.symbol() + " " + symbolEntered);
		}

		return mismatch;
	}

	/**
	 * On a reject the stored symbol is cleared, so market PDF requests fail with a logical error
	 * until a contract change succeeds. Otherwise the symbol confirmed by the reply replaces the
	 * one sent.
	 */
	public final void processContractChange(final MessageProxy message, String type, String reject) {
		if (checkRejectError(message, type, reject)) {
			synchronized (m_lock) {
				m_symbol = null;
			}
			return;
		}

		final PdfContractChangeReplyMessage msg = new PdfContractChangeReplyMessage(message.idMap());
		synchronized (m_lock) {
			m_symbol = msg.symbol();
		}
		if (m_listener != null) {
			m_listener.onContractChanged(msg);
		}
	}

	/**
	 * A reject is reported but does not stop processing, and a reply without probabilities is
	 * ignored. The reply is merged into the accumulated chart. Under the lock a new PdfChartReply
	 * is built from that chart, and the listener gets it instead of the shared instance.
	 */
	public final void processPdfChart(final MessageProxy message, String type, String reject) {
		checkRejectError(message, type, reject);

		final String probStr = FixTags.PDF_PROBABILITIES.fromStream(message.idMap());
		if (probStr == null) {
			return;
		}

		final PdfChartReply msgReply = new PdfChartReply(message.idMap());

		PdfChartReply copy;
		synchronized (m_lock) {
			if (m_currentChart != null) {
				m_currentChart.merge(msgReply);
			} else {
				m_currentChart = msgReply;
			}
			copy = new PdfChartReply(m_currentChart);
		}
		if (m_listener != null) {
			m_listener.onPdfChart(copy);
		}
	}

	/**
	 * The first reply is parsed without a header, so its own header row is found and cached; later
	 * replies are parsed against the cached header.
	 */
	public final void processStrategies(final MessageProxy proxy) {
		final PdfRow headerRow;
		synchronized (m_lock) {
			headerRow = m_strategiesHeaderRow;
		}
		final PdfStrategiesReply reply = new PdfStrategiesReply(proxy, headerRow);
		if (headerRow == null) {
			synchronized (m_lock) {
				m_strategiesHeaderRow = reply.getHeaderRow();
				if (m_strategiesHeaderRow == null) {
					S.err("Failed to get PDF header row !!!");
				}
			}
		}

		S.debug("PDF strategy rows received:" + reply);

		final IPdfManagerListener listener = m_listener;
		if (listener != null) {
			listener.onStrategiesUpdate(reply);
		}
	}

	/**
	 * Uses the same header caching as processStrategies, with a header slot kept apart from the
	 * strategies one.
	 */
	public final void processStrategyDetails(final MessageProxy proxy) {
		final PdfRow headerRow;
		synchronized (m_lock) {
			headerRow = m_strategyDetailsHeaderRow;
		}
		final PdfStrategyDetailsReply reply = new PdfStrategyDetailsReply(proxy, headerRow);
		if (headerRow == null) {
			synchronized (m_lock) {
				m_strategyDetailsHeaderRow = reply.getHeaderRow();
				if (m_strategyDetailsHeaderRow == null) {
					S.err("Failed to get PDF header row !!!");
				}
			}
		}

		S.debug("PDF strategy details rows received:" + reply);

		final IPdfManagerListener listener = m_listener;
		if (listener != null) {
			listener.onStrategyDetails(reply);
		}
	}

	public final void processPerformance(final MessageProxy proxy) {
		final PdfPerformanceReply reply = new PdfPerformanceReply(proxy.idMap());
		notifyPerformanceUpdate(reply);
	}

	public final void notifyPerformanceUpdate(final PdfPerformanceReply reply) {
		final IPdfManagerListener listener = m_listener;
		if (listener != null) {
			listener.onPerformanceUpdate(reply);
		}
	}

	public final void processMarketUpdate(final MessageProxy proxy) {
		final PdfMktUpdate reply = new PdfMktUpdate(proxy.idMap());
		final IPdfManagerListener listener = m_listener;
		if (listener != null) {
			listener.onMktUpdate(reply);
		}
	}

	public final boolean checkRejectError(MessageProxy message, String type, String reject) {
		boolean reject2 = BaseUtils.isNotNull(reject);
		if (reject2) {
			notifyRejectError(message, type, reject);
		}

		return reject2;
	}

	/**
	 * Problems found before sending reach the listener with no type, code -1 and the flag true,
	 * while server rejects pass false.
	 */
	public final void notifyLogicalError(String err) {
		S.err(err);

		final IPdfManagerListener listener = m_listener;
		if (listener != null) {
			listener.onError(null, err, -1, true, null);
		}
	}

	/**
	 * The error code comes from the ERROR_CODE tag of the rejected message; with no message the
	 * code passed is null.
	 */
	public final void notifyRejectError(MessageProxy message, String type, String reject) {
		S.err(reject);
		final IPdfManagerListener listener = m_listener;
		if (listener != null) {
			listener.onError(type, reject, message == null ? null : Integer.valueOf(FixTags.ERROR_CODE.intFromStream(message.idMap())),
					false,
					message);
		}
	}

	public void listener(final IPdfManagerListener listener) {
		m_listener = listener;
	}

}
