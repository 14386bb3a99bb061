/*
 * Caches, per currency name, the currency pairs that contain it, and fetches missing entries from
 * the server through AvailableCurrenciesCommand. Requests are deduplicated by key: a caller asking
 * for a key that already has a request in flight is added as a listener instead of sending again.
 * On reply, processResponse fills the cache, may record the base currency, notifies listeners and
 * unregisters the command; processError fails the listeners instead.
 */
package beltevia;

import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import messages.tags.FixTags;

import utils.ICallback;
import utils.S;

public class AvailableCurrenciesDataManager {

	public static final int[] DELIMITERS = {FixTags.SYMBOL.fixId()};
	public static final String BASE_CURRENCY = "BASE_CURRENCY";
	public static final AvailableCurrenciesDataManager INSTANCE = new AvailableCurrenciesDataManager();

	/**
	 * Keyed by currency name; each value lists the pairs containing that currency.
	 */
	public final Map m_availableCurrencies;
	/**
	 * In-flight commands keyed by the requested key: a currency name, BASE_CURRENCY, or several
	 * names joined with ",".
	 */
	public final Map m_availableCurrenciesCommands;
	public String m_baseCurrency;

	public AvailableCurrenciesDataManager() {
		m_availableCurrencies = new ConcurrentHashMap<String, List<AvailableCurrencyPair>>();
		m_availableCurrenciesCommands = new ConcurrentHashMap<String, AvailableCurrenciesCommand>();
	}

	public boolean hasBaseCurrency() {
		return BaseUtils.isNotNull(m_baseCurrency);
	}

	public void getOrRequestAvailableCurrenciesForBaseCurrency(AvailableCurrencyCallback callback) {
		getOrRequestAvailableCurrencies(BASE_CURRENCY, callback);
	}

	public synchronized void getOrRequestAvailableCurrencies(String currency, AvailableCurrencyCallback callback) {
		// get
		List l = null;
		// BASE_CURRENCY is a placeholder key resolved through m_baseCurrency, so it hits the cache
		// only once the actual base currency is known.
		if (BaseUtils.equals(BASE_CURRENCY, currency)) {
			String base = m_baseCurrency;
			if (BaseUtils.isNotNull(base)) {
				l = (List) m_availableCurrencies.get(base);
			}
		} else {
			l = (List) m_availableCurrencies.get(currency);
		}
		if (l != null)  {
			callback.done(l);
			return;
		}

		// request
		AvailableCurrenciesCommand cmd = (AvailableCurrenciesCommand) m_availableCurrenciesCommands.get(currency);
		if (cmd == null) {
			cmd = sendAvailableCurrenciesMessage(currency, null);
		}
		// The command sets its flag under this same monitor. If the reply has not arrived, the
		// listener added here is notified by processResponse; otherwise the finished result is
		// delivered directly below.
		synchronized (cmd.responseReceived()) {
			if (!cmd.responseReceived().get()) {
				cmd.addListener(callback);
				return;
			}
		}
		callback.done(cmd.availableCurrencies());
	}

	// request only uncached currencies
	public synchronized void requestAvailableCurrencies(ArrayList currenciesArray, AvailableCurrenciesDataManager.AvailableCurrencyCallback callback) {
		List availableFromCache = new ArrayList();
		// Walks backwards so removing by index does not shift entries not yet visited. Cached
		// names are removed from the caller's own list.
		for (int i = currenciesArray.size() - 1; i >= 0; i--) {
			String currency = (String) currenciesArray.get(i);
			if (m_availableCurrencies.containsKey(currency)) {
				availableFromCache.addAll((List) m_availableCurrencies.get(currency));
				currenciesArray.remove(i);
			}
		}

		if (currenciesArray.isEmpty()) {
			if (callback != null)
				callback.done(availableFromCache);
			return;
		}

		// E.g. [EUR, USD, JPY] with USD cached leaves EUR and JPY, sent as one request under one
		// key. The cached USD pairs travel in the command and are appended to the reply.
		String currency = S.toSeparated(currenciesArray, ",");
		AvailableCurrenciesCommand cmd = (AvailableCurrenciesCommand) m_availableCurrenciesCommands.get(currency);
		if (cmd == null) {
			cmd = sendAvailableCurrenciesMessage(currency, availableFromCache);
		}
		synchronized (cmd.responseReceived()) {
			if (!cmd.responseReceived().get()) {
				if (callback != null)
					cmd.addListener(callback);
				return;
			}
		}
		if (callback != null)
			callback.done(cmd.availableCurrencies());
	}

	public final AvailableCurrenciesCommand sendAvailableCurrenciesMessage(String currency, List availableFromCache) {
		AvailableCurrenciesCommand cmd = new AvailableCurrenciesCommand(this, currency, availableFromCache);
		// Registered before sending so that a reply arriving at once still passes isCommandActive.
		m_availableCurrenciesCommands.put(currency, cmd);
		Control.instance().sendMessage(AvailableCurrenciesMessage.createMessage(currency), cmd);
		return cmd;
	}

	public boolean isCommandActive(AvailableCurrenciesCommand cmd) {
		return m_availableCurrenciesCommands.containsKey(cmd.requestedCurrency());
	}

	public void processResponse(AvailableCurrenciesCommand cmd) {
		List respcurrency = cmd.receivedCurrencies();
		// The base currency is learned only from a BASE_CURRENCY request whose reply names exactly
		// one currency.
		if (BaseUtils.equals(cmd.requestedCurrency(), BASE_CURRENCY) && respcurrency.size() == 1)
			m_baseCurrency = (String) respcurrency.get(0);

		// E.g. received EUR and USD with pairs EUR.USD and EUR.JPY: EUR caches both pairs, USD
		// caches only EUR.USD.
		for (String currency: (List<String>) cmd.receivedCurrencies()) {
			List list = new ArrayList();
			for (AvailableCurrencyPair ccPair: (List<AvailableCurrencyPair>)cmd.availableCurrencies()) {
				if (ccPair.contains(currency)) {
					list.add(ccPair);
				}
			}
			m_availableCurrencies.put(currency, list);
		}

		for (AvailableCurrencyCallback listener : cmd.listeners()) {
			listener.done(cmd.availableCurrencies());
		}
		// Removed after notifying, so callers arriving in between find the finished command and
		// read its result directly.
		m_availableCurrenciesCommands.remove(cmd.requestedCurrency());
	}

	public void processError(AvailableCurrenciesCommand cmd, String err) {
		for (AvailableCurrencyCallback listener : cmd.listeners()) {
			listener.fail(err);
		}
		cmd.listeners().clear();
		// The two-argument remove drops the entry only if it still maps to this command.
		m_availableCurrenciesCommands.remove(cmd.requestedCurrency(), cmd);
		S.err("Available Currencies error response received, error: " + err);
	}

	/**
	 * Drops pending commands and the base currency but keeps the cached pairs.
	 */
	public void cleanUp() {
		m_availableCurrenciesCommands.clear();
		m_baseCurrency = null;
	}

	public Map availableCurrencies() {
		return m_availableCurrencies;
	}

	public String baseCurrency() {
		return m_baseCurrency;
	}

	public void baseCurrency(String baseCurrency) {
		this.m_baseCurrency = baseCurrency;
	}

	public static abstract class AvailableCurrencyCallback implements ICallback {
	}
}
