/*
 * Handles the server's reply to one available-currencies request for
 * AvailableCurrenciesDataManager. The manager creates and registers the command, then sends the
 * request. ok() parses the echoed currency names and the offered pairs, appends pairs the manager
 * already had cached, marks the response received, and hands itself back so the manager can cache
 * the pairs and notify the listeners. fail() marks the response and routes the error to the
 * manager.
 */
package beltevia;

import command.BaseOkFailCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.FixParsingHelper;
import messages.FixToken;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

public class AvailableCurrenciesCommand extends BaseOkFailCommand {

	public String m_requestedCurrency;
	public List m_availableCurrencies;
	public List m_receivedCurrencies;
	public AvailableCurrenciesDataManager m_dataManager;
	public List<AvailableCurrenciesDataManager.AvailableCurrencyCallback> m_listeners;
	/**
	 * Set under its own monitor when a reply or failure arrives. The manager checks it under the
	 * same monitor before adding a listener, so each callback is either registered in time to be
	 * notified or answered directly.
	 */
	public final AtomicBoolean m_responseReceived;
	public final List m_availableFromCache;

	public AvailableCurrenciesCommand(AvailableCurrenciesDataManager dataManager, String currency, List availableFromCache) {
		m_responseReceived = new AtomicBoolean(false);
		m_listeners = new CopyOnWriteArrayList<AvailableCurrenciesDataManager.AvailableCurrencyCallback>();
		m_dataManager = dataManager;
		m_requestedCurrency = currency;
		m_availableFromCache = availableFromCache;
	}

	@Override
	public void ok(MessageProxy m) {
		// Active only means some command is still registered under the same currency key. After
		// the manager's cleanUp empties the registry, late replies are dropped here.
		if (!m_dataManager.isCommandActive(this)) {
			S.warning("Ignoring Available Currencies message as the command has been removed from AvailableCurrenciesDataManager.");
			return;
		}

		m_receivedCurrencies = new ArrayList();
		// The first token of each group split at the available-currency-symbol tag is taken as one
		// currency name echoed back by the server.
		Iterator iterator = FixParsingHelper.splitByMarkersToList(new int[]{FixTags.AVAILABLE_CURRENCY_SYMBOL.fixId()}, m.message(), false).iterator();
		while (iterator.hasNext()) {
			utils.ArrayList m_tokens = (utils.ArrayList) iterator.next();
			FixToken token = (FixToken) m_tokens.get(0);
			m_receivedCurrencies.add(token.getString());
		}

		m_availableCurrencies = new ArrayList<AvailableCurrencyPair>();
		// Each group split at the symbol tag becomes one pair; groups that yield null are skipped.
		iterator = FixParsingHelper.splitByMarkersToList(AvailableCurrenciesDataManager.DELIMITERS, m.message(), false).iterator();
		while (iterator.hasNext()) {
			utils.ArrayList m_tokens = (utils.ArrayList) iterator.next();
			AvailableCurrencyPair pair = AvailableCurrencyPair.createCurrencyPair(m_tokens);
			if (pair != null) {
				m_availableCurrencies.add(pair);
			}
		}

		if (m_availableFromCache != null) {
			m_availableCurrencies.addAll(m_availableFromCache);
		}

		// Both result lists are assigned before the flag is set, so a caller that sees it true can
		// read them at once.
		synchronized (m_responseReceived) {
			m_responseReceived.set(true);
		}
		m_dataManager.processResponse(this);
		// Listeners were already notified inside processResponse.
		m_listeners.clear();
	}

	@Override
	public void fail(String err) {
		synchronized (m_responseReceived) {
			m_responseReceived.set(true);
		}
		m_dataManager.processError(this, err);
	}

	public void addListener(AvailableCurrenciesDataManager.AvailableCurrencyCallback callback) {
		m_listeners.add(callback);
	}

	public List availableCurrencies() {
		return m_availableCurrencies;
	}

	public List<AvailableCurrenciesDataManager.AvailableCurrencyCallback> listeners() {
		return m_listeners;
	}

	public List receivedCurrencies() {
		return m_receivedCurrencies;
	}

	public String requestedCurrency() {
		return m_requestedCurrency;
	}

	public AtomicBoolean responseReceived() {
		return m_responseReceived;
	}
}
