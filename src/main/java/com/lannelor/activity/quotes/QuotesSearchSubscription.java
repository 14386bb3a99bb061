/*
 * Subscription for a temporary quotes page built from a list of contracts rather than from saved
 * pages. Its page tracker loads nothing and does not persist, so init fills the current page from
 * the arguments: the name, optional logo downloads, and one quote for each parcelled contract.
 * When removing a row leaves only auxiliary rows, it tells a predefined quotes fragment that all
 * quotes are gone.
 */
package com.lannelor.activity.quotes;

import amc.persistent.QuotePersistentItem;

import android.os.Bundle;
import android.os.Parcelable;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.activity.quotes.QuotesTableRow;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.logos.CompanyLogoLoader;

import java.util.List;

import utils.ArrayUtils;

public class QuotesSearchSubscription extends QuotesSubscription {

	public QuotesSearchSubscription(BaseSubscription.SubscriptionKey subscriptionKey, String prefix) {
		super(subscriptionKey,prefix);
	}

	@Override
	public QuotesPageTracker createPageTracker(String layoutType) {
		// loadPages does nothing and isPersistable is false, so the page contents come only from
		// init.
		return new QuotesPageTracker(layoutType) {

			@Override
			public void loadPages() {
				// nothing
			}

			@Override
			public boolean isPersistable() {
				return false;
			}
		};
	}

	public void init(Bundle args) {
		// reLoadPages runs first, so currPage refers to the tracker's page before quotes are added
		// to it.
		reLoadPages();
		QuotePage page = pageTracker().currPage();
		if( args != null ) {
			page.name(args.getString("com.lannelor.quotes.pageName"));
			// A missing flag reads as false, and createStartIntent does not set it, so scanner
			// results download no logos.
			boolean showLogos = args.getBoolean("com.lannelor.show_logos");
			Parcelable[] quoteParams = args.getParcelableArray("com.lannelor.quotes.contracts");
			// Each parcel is cast to ContractSelectedParcelable, as createStartIntent writes them,
			// and quotes are added in array order.
			for(Parcelable qp : quoteParams){
				QuotePersistentItem quotePersistentItem = ((ContractSelectedParcelable)qp).quoteItem();
				if( showLogos ) {
					CompanyLogoLoader.instance().downloadLogo(quotePersistentItem, CompanyLogoLoader.CompanyLogoType.WHITE);
				}
				page.addQuote(quotePersistentItem);
			}
		}
	}

	@Override
	public void removeRow(QuotesTableRow quotesTableRow) {
		super.removeRow(quotesTableRow);
		IBaseFragment fragment = fragment();
		// Auxiliary rows do not count. For example, with one regular row and two auxiliary rows,
		// removing the regular row triggers onAllQuotesInvalidated.
		List<QuotesTableRow> regularQuotes = ArrayUtils.filter(rows(),quote-> !((QuotesTableRow)quote).auxiliary());
		if (regularQuotes.isEmpty()) {
			// The Impact fragment is checked first; any other fragment type gets no notification.
			if (fragment instanceof ImpactQuotesPredefinedFragment) {
				((ImpactQuotesPredefinedFragment) fragment).onAllQuotesInvalidated();
			} else if (fragment instanceof QuotesPredefinedFragment) {
				((QuotesPredefinedFragment) fragment).onAllQuotesInvalidated();
			}
		}
	}
}
