/*
 * Checks locally, with no server query, whether a keyword matches anything in the given page, and
 * reports the outcome exactly once per call through the callback. Only WATCHLIST actually
 * searches: it walks every watchlist page and item and stops at the first item whose description,
 * underlying or symbol starts with the keyword, ignoring case. Every other listed mode reports
 * success straight away.
 */
package com.lannelor.activity.selectcontract;

import amc.persistent.QuotePersistentItem;

import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.connection.util.BaseUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Used to perform local-only search in the specified page (mode)
 */
public class LightweightSearcher
{
	public enum SearchMode
	{
		WATCHLIST,
		PORTFOLIO,
		PARTITIONED_PORTFOLIO,
		ORDERS,
		CALENDAR,
		TRADES,
		ORDERS_AND_TRADES
	}

	public interface ILightWeightSearchCallback
	{
		void onLocalSearchResult(boolean success);
	}

	public final ILightWeightSearchCallback m_callback;

	public LightweightSearcher(ILightWeightSearchCallback searchCallback)
	{
		m_callback = searchCallback;
	}

	/**
	 * Procedure that analyzes all items in the list.
	 * @param mode    current mode
	 * @param keyword search keyword
	 */
	public void performLocalSearch(SearchMode mode, String keyword) {
		switch (mode) {
			case WATCHLIST: {
				// A blank or whitespace-only keyword counts as not found. A null keyword would
				// throw here.
				keyword = keyword.trim();
				final int searchedLen = keyword.length();
				if (searchedLen == 0) {
					m_callback.onLocalSearchResult(false);
					return;
				}

				// Both sides are upper-cased, which makes the prefix match ignore case: the
				// keyword "aa" matches the symbol "AAPL".
				keyword = keyword.toUpperCase();
				List<QuotePage> currList = new QuotesPageTracker("WATCHLIST").pages();
				final int pageCount = currList.size();
				for (int pageIdx = 0; pageIdx < pageCount; ++pageIdx) {
					final QuotePage quotePage = currList.get(pageIdx);
					final CopyOnWriteArrayList<QuotePersistentItem> filteredPageItems = quotePage.quoteItems();
					for (int i = 0; i < filteredPageItems.size(); ++i) {
						QuotePersistentItem filteredQuoteItem = filteredPageItems.get(i);
						boolean found = false;
						final String desc = filteredQuoteItem.description1();
						// The fields are tested in order: description, then underlying, then
						// symbol. A later field is checked only if the earlier ones did not match,
						// and the description is skipped when BaseUtils.isNotNull rejects it.
						if (BaseUtils.isNotNull(desc) && desc.toUpperCase().startsWith(keyword)) {
							found = true;
						}

						if (!found) {
							String underlying = filteredQuoteItem.underlying();
							if (BaseUtils.notNull(underlying).toUpperCase().startsWith(keyword)) {
								found = true;
							}
						}

						if (!found) {
							String symbol = filteredQuoteItem.symbol();
							if (BaseUtils.notNull(symbol).toUpperCase().startsWith(keyword)) {
								found = true;
							}
						}

						if (found) {
							m_callback.onLocalSearchResult(true);
							return;
						}
					}
				}

				// Reached only when no item on any page matched, which includes the case where
				// there are no pages at all.
				m_callback.onLocalSearchResult(false);
				break;
			}
			case PORTFOLIO:
			case PARTITIONED_PORTFOLIO:
			case ORDERS:
			case TRADES:
			case ORDERS_AND_TRADES:
			case CALENDAR: {
				// no local search for these modes, always reported as found
				m_callback.onLocalSearchResult(true);
				break;
			}
			// Every current SearchMode constant is handled above, so this branch is not reached
			// with the present enum. A null mode throws at the switch before getting here.
			default: {
				m_callback.onLocalSearchResult(false);
				break;
			}
		}
	}
}
