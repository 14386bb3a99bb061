/*
 * Keeps the account's trade list in step with a server trade subscription and tells one listener
 * when it changes. subscribeData issues a request through Control with m_tradesProcessor as the
 * callback. Replies are applied on the event thread that subclasses supply: a first message
 * replaces the list, later ones are merged into it, and UPDATE is fired. unsubscribeData sends an
 * unsubscribe request through the same request slot, since requestTrades drops the previous
 * command first. m_subscribed guards against double subscription, and m_responseReceived tells
 * callers whether a reply or failure has arrived.
 */
package amc.datamodel.trades;

import account.Account;

import com.lannelor.shared.util.IBaseCallBack;
import com.ib.utils.NamedRunnable;

import control.Control;
import control.LoginTelemetryManager;

import java.util.ArrayList;
import java.util.List;

import mktdata.FlagsHolder;
import mktdata.UDataFlagMask;

import trades.ITradesProcessor;
import trades.Trade;
import trades.TradesCommand;
import trades.TradesReplyMessage;

import utils.NamedLogger;
import utils.S;

public abstract class TradesDataModel  {
	public enum TradesUpdateEvents{
		CLEANUP,
		UPDATE,
		LOADING
	}

	public List m_tradesList = new ArrayList();
	public IBaseCallBack m_changeListener;

	public final NamedLogger m_logger = new NamedLogger("TradesDataModel.");
	public boolean m_responseReceived;
	public boolean m_subscribed;
	public String m_requestId;
	public TradesFilter m_filter;

	public static Control control() {return Control.instance();}
	
	public abstract FlagsHolder flags();
	public abstract void runInEventThread(Runnable run); 
	public abstract void showMsg(String errMsg);
	
	public List tradesList() {
		return m_tradesList;
	}
				
	/**
	 * The listener is read when the runnable runs on the event thread, not when the event is
	 * fired, so a listener that is null at that moment drops the event.
	 */
	public void fireTableChanged(final TradesUpdateEvents event) {
		runInEventThread(new NamedRunnable("TradesTableModel.fireTableChanged()") {
			@Override
			public void run() {
				if (m_changeListener != null) {
					m_changeListener.done(event);
				}
			}
		});
	}	

	public void subscribeData(TradesFilter filter) {
		// The filter is stored before the null default is applied, so m_filter stays null when the
		// request uses today's trades. It is also replaced while already subscribed, without
		// sending a new request.
		m_filter = filter;
		if (!m_subscribed) {
			m_responseReceived = false;
			
			clearData();
			Account acc = control().account(); 
			// With no account nothing is requested and m_subscribed stays false, so a later call
			// retries.
			if (acc != null) {
				if (filter == null) {
					filter = TradesFilter.getTodayTrades();
				}
				
				fireTableChanged(TradesUpdateEvents.LOADING);
				
				requestTrades(acc.accountOrAllocId(), UDataFlagMask.createFromBits(flags()), 
						filter.tradesDayFlags(), filter.symbol(), filter.conIdEx(), filter.orderId(), m_tradesProcessor);

				m_subscribed = true; 
			}
		}
	}

	public final void requestTrades(String accountOrAllocId, UDataFlagMask flags, int splitDayFlags, String symbol, String conIdEx, long orderId, ITradesProcessor callback) {
		// Removing the old command first keeps only one trades request id live per model.
		control().removeCommand(m_requestId);
		m_requestId = control().requestTrades(accountOrAllocId, flags, splitDayFlags, symbol, conIdEx, orderId, callback);
	}

	public void unsubscribeData() {
		if (m_subscribed) {
			// Long.MAX_VALUE is the same value TradesFilter uses as its default orderId.
			requestTrades(null, UDataFlagMask.UNSUBSCRIBE, 0, null, null, Long.MAX_VALUE, 
					new ITradesProcessor() {
						public final void clean() {
							control().removeCommand(m_requestId);
							m_requestId = null; 
							control().unsetCommand(new TradesCommand(null));
						}

						@Override
						public void onTrades(TradesReplyMessage msg) {
							if (m_logger.extLogEnabled()) {
								m_logger.debug("requestTrades.unsubscribe.OK: " + msg);	
							}
							m_responseReceived = false;
							clean();
						}

						@Override			
						public void fail(String error) {
							m_responseReceived = false;
							clean();
							error = "unsubscribeTrades.fail: " + error;
							m_logger.err(error);
							showMsg(error);
						}
					});
				
			// Cleared at once, without waiting for the unsubscribe reply.
			m_subscribed = false;
		}
	}
		
	
	
	public void clearData() {
		m_tradesList.clear();
		fireTableChanged(TradesUpdateEvents.CLEANUP);
	}	

	
	public final ITradesProcessor m_tradesProcessor = new ITradesProcessor() {
		@Override
		public void onTrades(final TradesReplyMessage msg) {
			if (m_logger.extLogEnabled()) {
				m_logger.debug("requestTrades.OK: " + msg);	
			}
			
			runInEventThread(new NamedRunnable("TradesTableModel.onTrades") {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					boolean first = msg.first();
					List<Trade> trades = msg.trades();
					if (first) {
						m_tradesList.clear();
						m_tradesList.addAll(trades);
						LoginTelemetryManager.getInstance().reportPostLoginTelemetry("trades");
					} else {
						// New trades are collected separately and appended after the loop, and
						// matches rely on Trade.equals. For example, a list [A, B] and a message
						// [B', C], with B' equal to B, updates B in place and yields [A, B, C].
						List<Trade> newTradeList = new ArrayList<Trade>();
						for (Trade trade : trades) {
							int idx = m_tradesList.indexOf(trade); 
							if (idx < 0) {
								newTradeList.add(trade);
							} else {
								Trade trd = (Trade) m_tradesList.get(idx);
								if (trd != null) {
									trd.update(trade);
								}
							}
						}
						if (!S.isNull(newTradeList)) {
							m_tradesList.addAll(newTradeList);
						}
					}
					m_responseReceived = true;
					fireTableChanged(TradesUpdateEvents.UPDATE); 					
				}
			});
		}

		@Override
		public void fail(String err) {
			// A failure also counts as a response, so callers polling responseReceived stop
			// waiting. Unlike onTrades, this runs on the caller's thread rather than the event
			// thread.
			m_responseReceived = true;
			err = "requestTrades.fail: " + err;
			m_logger.warning(err);
			showMsg(err);
		}
	};
	
	public boolean hasZeroCommissionTrades() {
		for (Trade trade : (List<Trade>) m_tradesList) {
			// Only zero-commission trades whose side is 'S' count.
			if (trade.isZeroCommission() && Character.valueOf('S').equals(trade.side())) {
				return true;
			}
		}
		return false;
	}
	
	public void changeListener(IBaseCallBack l) {
		m_changeListener = l;
	}

	public boolean responseReceived() {
		return m_responseReceived;
	}
	
}
