/*
 * Quotes fragment for a fixed list of contracts passed in its arguments. It creates a
 * QuotesSearchSubscription initialised from those arguments, hides the page tabs on every resume,
 * and takes its title from the current page's name.
 */
package com.lannelor.activity.quotes;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.activity.quotes.QuotesTableRow;

import control.Control;

public class QuotesSearchFragment extends BaseRegularQuotesFragment<QuotesSearchSubscription> {

	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();
		// Runs after the parent's resume work, every time the fragment resumes.
		hideTabs();
	}

	@Override
	public QuotesSearchSubscription createSubscription(BaseSubscription.SubscriptionKey key,Object... params) {
		QuotesSearchSubscription subscription = new QuotesSearchSubscription(createSubscriptionKey(), layoutType());
		subscription.init(getArguments());
		return subscription;
	}

	@Override
	public void onListItemClick(int index, RecyclerView.Adapter adapter) {
		QuotesTableRow row = (QuotesTableRow) ((QuotesAdapter)adapter).getSortedRowItem(index);
		// When the attribution feature is on, auxiliary rows ignore taps and do not open contract
		// details.
		if( Control.instance().allowedFeatures().showGfisAttribution() && row.auxiliary() ) {
			return;
		}
		super.onListItemClick(index, adapter);
	}

	@Override
	public String getTitle() {
		QuotesPageTracker tracker = pageTracker();
		return tracker.getPageName(tracker.currPage());
	}
}
