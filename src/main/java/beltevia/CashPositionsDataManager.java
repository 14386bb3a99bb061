/*
 * Holds the account's cash balances by currency name, kept current by one subscription command
 * whose request id is saved so it can be removed later. subscribeToCashPositions starts the
 * subscription on first use and registers listeners. processCashPositions merges each message as a
 * full snapshot or an incremental update, and a balance marked as base sets the base currency in
 * AvailableCurrenciesDataManager. Every listener then receives the live cache map.
 */
package beltevia;

import control.Control;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import utils.ICallback;
import utils.S;

public class CashPositionsDataManager {

	public static final CashPositionsDataManager INSTANCE = new CashPositionsDataManager();

	public CashPositionsCommand m_cashPositionsCommand;
	public final Map m_cashPositions;
	public String m_requestId;

	public CashPositionsDataManager() {
		m_cashPositions = new ConcurrentHashMap<String, CurrencyBalance>();
	}

	public void subscribeToCashPositions(CashPositionsCallback callback) {
		CashPositionsCommand cmd = m_cashPositionsCommand;
		if (cmd == null) {
			cmd = sendCashPositionsMessage(true);
		}

		// A null callback still starts the subscription.
		if (callback == null)
			return;

		if (cmd != null)
			cmd.addListener(callback);
		// A late subscriber gets the cached balances at once instead of waiting for the next
		// message. Listeners receive the live map, not a copy.
		if (!m_cashPositions.isEmpty())
			callback.done(m_cashPositions);
	}

	public void unsubscribeFromCashPositions() {
		m_cashPositions.clear();
		// The unsubscribe message carries no request id and no command; the subscription command
		// is then dropped locally.
		sendCashPositionsMessage(false);
		cleanUpCommand();
	}

	public final void cleanUpCommand() {
		CashPositionsCommand cmd = m_cashPositionsCommand;
		if (cmd != null) {
			// Unregisters the command by its saved request id, so later messages see
			// isCommandActive false.
			Control.instance().removeCommand(m_requestId);
			m_requestId = null;
			Control.instance().unsetCommand(cmd);
			m_cashPositionsCommand = null;
		}
	}

	public void processResponse(Map receivedPositions, boolean fullRefresh, CashPositionsCommand cmd) {
		processCashPositions(receivedPositions, fullRefresh);
		for (CashPositionsCallback listener : cmd.listeners()) {
			listener.done(m_cashPositions);
		}
	}

	public void processError(String err, List listeners) {
		for (CashPositionsCallback listener : (List<CashPositionsCallback>) listeners) {
			listener.fail(err);
		}
		S.err("CashPositionsCommand error response received, error: " + err);
	}

	public final void processCashPositions(Map receivedPositions, boolean fullRefresh) {
		if (fullRefresh) {
			m_cashPositions.clear();
			Iterator<Map.Entry> iterator = receivedPositions.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = iterator.next();
				CurrencyBalance newBalance = (CurrencyBalance) entry.getValue();
				setBaseCurrencyIfNeeded(newBalance);
				m_cashPositions.put(entry.getKey(), newBalance);
			}
		} else {
			// Incremental update: e.g. cache {USD, EUR} and message {EUR, JPY} updates EUR in
			// place, adds JPY and keeps USD.
			Iterator<Map.Entry<String, CurrencyBalance>> iterator = m_cashPositions.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, CurrencyBalance> entry = iterator.next();
				String currencyName = entry.getKey();
				CurrencyBalance newBalance = (CurrencyBalance) receivedPositions.get(currencyName);
				if (newBalance == null)
					continue;
				setBaseCurrencyIfNeeded(newBalance);
				CurrencyBalance cashPosition = entry.getValue();
				if (cashPosition == null)
					continue;
				cashPosition.updateWith(newBalance);
				// Merged entries are removed from the received map, which is the caller's map, so
				// only currencies new to the cache remain for putAll.
				receivedPositions.remove(currencyName);
			}
			if (!receivedPositions.isEmpty()) {
				for (Object value : receivedPositions.values())
					setBaseCurrencyIfNeeded((CurrencyBalance) value);
				m_cashPositions.putAll(receivedPositions);
			}
		}
	}

	public final void setBaseCurrencyIfNeeded(CurrencyBalance newBalance) {
		if (newBalance.isBase())
			AvailableCurrenciesDataManager.INSTANCE.baseCurrency(newBalance.currencyName());
	}

	public final CashPositionsCommand sendCashPositionsMessage(boolean subscribe) {
		CashPositionsCommand cmd = null;
		if (subscribe) {
			cmd = new CashPositionsCommand(this);
			m_cashPositionsCommand = cmd;
		}
		String id = Control.instance().sendMessage( CashPositionsMessage.createMessage(subscribe), cmd);
		// Keeps the earlier id when sending returns none.
		if (id != null)
			m_requestId = id;
		return cmd;
	}

	public void cleanUp() {
		cleanUpCommand();
		m_cashPositions.clear();
	}

	public boolean isCommandActive() {
		return m_cashPositionsCommand != null;
	}

	public static abstract class CashPositionsCallback implements ICallback {
	}
}
