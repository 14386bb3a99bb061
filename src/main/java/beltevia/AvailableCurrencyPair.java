/*
 * Represents one currency pair from a server reply: its symbol, its conidEx and the two currencies
 * split out of the symbol. AvailableCurrenciesDataManager caches these pairs. They are queried for
 * which currencies they contain, for order-sensitive matches, and for the other side relative to a
 * balance.
 */
package beltevia;

import com.connection.util.BaseUtils;

import messages.FixToken;
import messages.tags.FixTags;

import utils.ArrayList;
import utils.S;

public class AvailableCurrencyPair {
	public String m_symbol;
	public String m_conidEx;
	public String m_firstCurrency;
	public String m_secondCurrency;

	public AvailableCurrencyPair(String symbol, String conidEx, String firstCurrency, String secondCurrency) {
		m_symbol = symbol;
		m_conidEx = conidEx;
		m_firstCurrency = firstCurrency;
		m_secondCurrency = secondCurrency;
	}

	/**
	 * Multiplies by the rate from ExchangeRatesDataManager; e.g. 100 at a rate of 1.1 gives 110.
	 */
	public double convert(double amount, CurrencyBalance balance) {
		double exchangeRate = ExchangeRatesDataManager.INSTANCE.exchangeRate(this, balance);
		amount *= exchangeRate;
		return amount;
	}

	public String otherCurrencyName(CurrencyBalance balance) {
		if (balance == null)
			return null;
		// Gives the second currency when the balance is in the first, otherwise the first, even
		// when the balance is in neither. For EUR.USD, EUR gives USD and JPY gives EUR.
		return BaseUtils.equals(m_firstCurrency, balance.currencyName()) ? m_secondCurrency : m_firstCurrency;
	}

	public Boolean match(String firstCurrency, String secondCurrency) {
		// null means no match, TRUE - matched with the same order, FALSE - matched in reverse order
		if (BaseUtils.equals(m_firstCurrency, firstCurrency) && BaseUtils.equals(m_secondCurrency, secondCurrency))
			return Boolean.TRUE;
		// E.g. pair EUR.USD: match(EUR, USD) is TRUE, match(USD, EUR) is FALSE, match(EUR, JPY) is
		// null.
		if (BaseUtils.equals(m_firstCurrency, secondCurrency) && BaseUtils.equals(m_secondCurrency, firstCurrency))
			return Boolean.FALSE;
		return null;
	}

	public boolean contains(String currency) {
		return BaseUtils.equals(m_firstCurrency, currency) || BaseUtils.equals(m_secondCurrency, currency);
	}

	public static AvailableCurrencyPair createCurrencyPair(ArrayList tokens) {
		String symbol = null;
		String conidEx = null;
		String firstCurrency = null;
		String secondCurrency = null;

		for (int i = 0; i < tokens.size(); i++) {
			FixToken token = (FixToken) tokens.get(i);
			if (FixTags.SYMBOL.fixId() == token.tag()) {
				symbol = token.getString();
				if (symbol != null) {
					// split takes a regex, hence the escaped dot. E.g. EUR.USD gives EUR and USD;
					// any other part count is logged and leaves both currencies null.
					String[] currenies = symbol.split("\\.");
					if (currenies.length == 2) {
						firstCurrency = currenies[0];
						secondCurrency = currenies[1];
					} else {
						S.err("Malformed currency pair symbol: " + symbol);
					}
				}
				continue;
			}
			if (FixTags.CONIDEX.fixId() == token.tag()) {
				conidEx = token.getString();
				continue;
			}
		}

		// Other tags are ignored; a pair needs both a two-part symbol and a conidEx.
		if (symbol == null || conidEx == null || firstCurrency == null || secondCurrency == null) {
			S.err("Malformed currency pair. symbol=" + symbol + ", conidEx=" + conidEx);
			return null;
		}

		return new AvailableCurrencyPair(symbol, conidEx, firstCurrency, secondCurrency);
	}

	@Override
	public String toString() {
		return "AvailableCurrencyPair{" + m_firstCurrency + "->" + m_secondCurrency + "}";
	}


	public String conidEx() {
		return m_conidEx;
	}

	public String firstCurrency() {
		return m_firstCurrency;
	}

	public String secondCurrency() {
		return m_secondCurrency;
	}

	public String symbol() {
		return m_symbol;
	}
}
