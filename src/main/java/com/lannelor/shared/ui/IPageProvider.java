package com.lannelor.shared.ui;

import android.app.Activity;

import com.lannelor.shared.activity.quotes.BaseQuotesAdapter;
import com.lannelor.shared.activity.quotes.IQuotesProvider;
import com.lannelor.shared.activity.quotes.QuotePage;

/**
 * Basic interface which page provider should be implemented
 */
public interface IPageProvider extends IQuotesProvider {

	/**
	 * Returns owner activity.
	 */
	Activity activity();

	/**
	 * Resolves index of the requested page.
	 */
	int resolveIndex(PageSwiper.PageIndex page);

	/**
	 * Creates view holder instance.
	 */
	PageSwiper.PageControlHolder createPageViewHolder(BaseQuotesAdapter adapter);

	/**
	 * Creates adapter for the given quote page.
	 * {@param forWatchList} watch-list flag.
	 */
	BaseQuotesAdapter createQuotesAdapter(QuotePage quotePage, boolean forWatchList);
}
