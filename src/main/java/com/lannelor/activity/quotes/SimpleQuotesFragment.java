/*
 * Base quotes screen that shows one page of quotes at a time through a page swiper whose previous
 * and next checks always return false, so it only re-shows the tracker's current page. On each
 * page change the outgoing page's adapter saves its list state, unsubscribes and drops its row
 * listener, and the incoming adapter loads its page, gets the shared row listener, subscribes,
 * restores its list state and is re-sorted. Page state lives in the quotes subscription's page
 * tracker, so most page lookups return null until a subscription exists. The first resume builds
 * the swiper and either creates the table row listener or reuses the one held by an already active
 * subscription. Subclasses supply the adapter and the progress bar handling.
 */
package com.lannelor.activity.quotes;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.quotes.BaseQuotesAdapter;
import com.lannelor.shared.activity.quotes.IQuotesAdapter;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.activity.quotes.QuotesTableRow;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.ui.IPageProvider;
import com.lannelor.shared.ui.PageSwiper;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.ui.table.CtExpanderDataProvider;
import com.lannelor.shared.ui.table.DividerItemDecoration;
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.shared.util.AccessibilityUtils;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.QueryContractStarter;
import com.connection.util.BaseUtils;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.ChangeTrackableArrayList;
import utils.S;
import ui.table.IExpanderDataProvider;

public abstract class SimpleQuotesFragment<T extends QuotesSubscription> extends BaseQuotesFragment<T>
		implements RootContainerActivity.IRootContainerFragment {

	/**
	 * Swiper that ties page switching to data subscriptions: onBeforeChange releases the current
	 * page, onAfterChange activates the page the tracker points to.
	 */
	public class SimpleQuotePageSwiper extends PageSwiper {

		public SimpleQuotePageSwiper(IPageProvider pageProvider, ViewFlipper swiper) {
			super(pageProvider, swiper, true);
		}

		@Override
		public void animationStarted() {
		}

		@Override
		public void onBeforeChange(PageIndex pageIndex) {
			if (pageTracker() != null) {
				// Saves the list state before unsubscribing, and disables relayout on the layout
				// manager until onAfterChange turns it back on.
				PageControlHolder currPageControlHolder = getCurrPageControlHolder();
				if (currPageControlHolder != null) {
					QuotesAdapter currentAdapter = (QuotesAdapter) currPageControlHolder.pageAdapter();
					currentAdapter.save(currPageControlHolder.listView());
					currentAdapter.unsubscribe();
					currentAdapter.clearRowListener();
					FixedColumnTableLayoutManager lm =
							(FixedColumnTableLayoutManager) currPageControlHolder.listView().getLayoutManager();
					lm.allowRelayout(false);
				}
			} else {
				S.warning("onBeforeChange with no current page");
			}
		}

		@Override
		public void onAfterChange(PageSwiper.PageIndex pageIndex) {
			// resolveIndex ignores the swipe direction and returns the tracker's current index, so
			// switchToPage re-selects that page.
			int page = resolveIndex(pageIndex);
			pageTracker().switchToPage(page);
			PageControlHolder currPageControlHolder = getCurrPageControlHolder();

			// No holder yet for this page means its views have not been built; checkPagesAdded
			// creates them, and the cast below relies on a holder existing afterwards.
			if (currPageControlHolder == null) {
				checkPagesAdded();
				currPageControlHolder = getCurrPageControlHolder();
			}

			QuotesAdapter currentAdapter = (QuotesAdapter) currPageControlHolder.pageAdapter();
			currentAdapter.loadPage(currentAdapter.page());
			currentAdapter.setRowListener(m_tableRowListener);
			// Every page is unsubscribed before the current one subscribes, so at most one page
			// holds market data; a page still subscribed at this point is forced off and logged.
			makeSureAllPagesAreUnsubscribed();
			currentAdapter.subscribe();
			checkDataAvailability();
			final RecyclerView listView = currPageControlHolder.listView();
			FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) (listView.getLayoutManager());
			// Relayout is re-enabled before restoring, undoing the freeze from onBeforeChange, so
			// the restored state is laid out before reAdjust and the page sort run.
			lm.allowRelayout(true);
			currentAdapter.restore(listView);
			lm.reAdjust(false);
			applyPageSort(currentAdapter);
			quotesSubscription().subscribeRows();
		}

		@Override
		public boolean isTherePrevPage() {
			return false;
		}

		@Override
		public boolean isThereNextPage() {
			return false;
		}

		/**
		 * unsubscribeDataSilent(false) returns true only when the page was still subscribed and
		 * had to be forced off; only that case is logged.
		 */
		private void makeSureAllPagesAreUnsubscribed() {
			for (PageControlHolder pageControlHolder : (List<PageControlHolder>) pageHolders()) {
				QuotesAdapter pageAdapter = (QuotesAdapter) pageControlHolder.pageAdapter();
				boolean unsubscribedByForce = pageAdapter.unsubscribeDataSilent(false);
				if (unsubscribedByForce) {
					QuotesTableRow.logMobileplat_2207("page " + pageAdapter.page() +
							" was forcefully unsubscribed while subscribing other page");
				}
			}
		}

		public void applyPageSort() {
			PageControlHolder currPageControlHolder = getCurrPageControlHolder();
			if (currPageControlHolder != null) {
				QuotesAdapter currAdapter = (QuotesAdapter) currPageControlHolder.pageAdapter();
				applyPageSort(currAdapter);
			}
		}

		/**
		 * A sorted adapter is re-sorted 600 ms later on the current holder's list view, and only
		 * if such a holder exists; an unsorted adapter has its sorting reset immediately.
		 */
		private void applyPageSort(final QuotesAdapter currAdapter) {
			if (currAdapter.isSorted()) {
				PageControlHolder controlHolder = m_pageSwiper.getCurrPageControlHolder();
				if (controlHolder != null) {
					// re-sort after a short delay
					controlHolder.listView().postDelayed(new Runnable() {
						@Override
						public void run() {
							currAdapter.reSort();
						}
					}, 600);
				}
			} else {
				currAdapter.resetSorting();
			}
		}
	}

	/**
	 * Null until the first onResumeGuarded, so getCurrPageControlHolder and getCurrentAdapter
	 * return null before then.
	 */
	private SimpleQuotePageSwiper m_pageSwiper;

	public SimpleQuotesFragment() {
		if (Control.logAll()) {
			S.debug("SimpleQuotesFragment()");
		}

	}

	@Override
	public int currentPageIndex() {
		return pageTracker().pageIndex();
	}

	@Override
	public final BaseSubscription.SubscriptionKey createSubscriptionKey() {

		// The quote key gets the activity's key as parent only when the activity is a
		// BaseActivity; otherwise the parent is null.
		if (createSpecificSubscriptionKey()) {
			FragmentActivity activity = getActivity();
			BaseSubscription.SubscriptionKey parentKey = activity instanceof BaseActivity
					? ((BaseActivity) activity).createSubscriptionKey()
					: null;
			return SubscriptionMgr.createQuoteSubscriptionKey().parentKey(parentKey);
		} else {
			return super.createSubscriptionKey();
		}
	}

	/**
	 * Returning false makes createSubscriptionKey fall back to the superclass key.
	 */
	public boolean createSpecificSubscriptionKey() {
		return true;
	}

	@Override
	public T createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
		return (T) (new QuotesSubscription(key, layoutType()));
	}

	@Override
	public boolean isPrivacyModeToggleEnabled() {
		return true;
	}

	/**
	 * Reorders the current page's items to follow the paceables order, then stores the tracker and
	 * reloads the page.
	 */
	@Override
	public void onPageContentChanged(String[] paceables) {
		ChangeTrackableArrayList<QuotePersistentItem> items = getCurrentAdapter().page().quoteItems();
		// Iterates a copy because items is modified inside the loop.
		List<QuotePersistentItem> copy = new ArrayList(items);
		List<String> ids = Arrays.asList(paceables);
		for (QuotePersistentItem quotePersistentItem : copy) {
			String key = quotePersistentItem.uniqueId();
			int index = -1;
			// An item with an id is removed and put back at its position in ids, or dropped if
			// absent; items with a null id stay put. For items [A,B,C] and ids [C,A]: A goes to
			// index 1 giving [B,A,C], B is dropped giving [A,C], C goes to index 0 giving [C,A].
			if (BaseUtils.isNotNull(key)) {
				items.remove(quotePersistentItem);
			}
			if (BaseUtils.isNotNull(key)) {
				index = ids.indexOf(key);
			}
			if (index >= 0) {
				items.add(index, quotePersistentItem);
			}
		}

		pageTracker().store();
		getCurrentAdapter().reloadCurrentPage();

	}

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
		setActivityResult(requestCode, resultCode, data);
	}

	@Override
	public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar twsToolbar) {
		return isNavigationRoot() ? TwsToolbar.defaultMenuOpener() : TwsToolbar.NavDefaultDrawable.BACK;
	}

	@Override
	public boolean isNavigationRoot() {
		return getBaseActivity() != null
				? getBaseActivity().openInRoot()
				: false;
	}

	@Override
	public boolean allowThreeDotMenu() {
		return false;
	}

	@Override
	public void onResumeGuarded() {
		// init is true only on the first resume of this instance; an active subscription keeps its
		// existing row listener, which is repointed at this fragment instead of being replaced.
		final boolean init = m_pageSwiper == null;
		if (init) {
			if (!quotesSubscription().isActive()) {
				m_tableRowListener = new QuotesTableRowListener(this);
				quotesSubscription().tableRowListener(m_tableRowListener);
			} else {
				m_tableRowListener = quotesSubscription().tableRowListener();
				m_tableRowListener.fragment(this);
			}

			m_pageSwiper = new SimpleQuotePageSwiper(this, (ViewFlipper) getView().findViewById(R.id.swiper));
		}

		restoreCurrentPage();
		super.onResumeGuarded();

		// The first-layout sort is requested only on the first resume; doPageSortOnFirstLayout
		// later runs applyPageSort.
		if (init) {
			requestPageSortOnFirstLayout();
		}
	}

	@Override
	public void doPageSortOnFirstLayout() {
		if (m_pageSwiper != null) m_pageSwiper.applyPageSort();
	}

	@Override
	public QuotesAdapter getCurrentAdapter() {
		QuotesAdapter adapter = null;
		if (m_pageSwiper != null) {
			PageSwiper.PageControlHolder currPageControlHolder = getCurrPageControlHolder();
			if (currPageControlHolder != null) {
				adapter = (QuotesAdapter) currPageControlHolder.pageAdapter();
			}
		}
		return adapter;
	}

	@Override
	public void refreshIfNeeded(boolean ignoreInitialTabIndex) {
		QuotesSubscription subscription = quotesSubscription();
		// Does nothing unless the tracker was flagged as updated; the flag is cleared first, then
		// the subscription is dropped, the record listener cleared and the swiper view rebuilt
		// before subscribing again. Assumes m_pageSwiper was already created by onResumeGuarded.
		if (subscription.pageTrackerUpdated()) {
			subscription.pageTrackerUpdated(false);
			subscription.onUnsubscribe();
			subscription.recordListener(null);
			m_pageSwiper.refreshView();
			subscription.onSubscribe();
			checkDataAvailability();
			restoreCurrentPage();
			ignoreInitialTabIndex(ignoreInitialTabIndex);
		}
	}

	@Override
	public void restoreCurrentPage() {
		PageSwiper.PageControlHolder pageControlHolder = getCurrPageControlHolder();
		if (pageControlHolder != null) {
			RecyclerView listView = pageControlHolder.listView();
			// A non-null holder implies the swiper exists, so getCurrentAdapter returns that
			// holder's adapter here.
			getCurrentAdapter().restore(listView);
		}
	}

	// region StartSearch Activity
	@Override
	public boolean startSearch(Activity activity) {
		startActivityForResult(QueryContractStarter.simpleQueryContractIntent(activity),
				ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE);
		return true;
	}

	// endregion StartSearch Activity

	@Override
	public PageSwiper.PageControlHolder getCurrPageControlHolder() {
		return m_pageSwiper != null
				? m_pageSwiper.getCurrPageControlHolder()
				: null;
	}

	@Override
	public abstract void hideProgressBar();

	@Override
	public abstract void showProgressBar();

	@Override
	public boolean allowGlobalSearch() {
		return false;
	}

	@Override
	public void addRowClicked() {
		QuotePage currPage = pageTracker().currPage();
		// Adding a quote is allowed only on watchlist pages, and only when the page already has
		// items or the subscription reports its action as finished.
		if (currPage.isWatchlist()
				&& (!currPage.quoteItems().isEmpty()
				|| (((QuotesSubscription) getSubscription()).getActionFinished())
		)
				) {
			onAddQuote();
		}
	}

	@Override
	public void contractRowClicked(final QuotesTableRow row, final QuotesAdapter adapter, final int rowRadapterPosition) {
		final Record record = row.getRecord();
		// Without a record on the row there is nothing to open, so the click is logged and
		// ignored.
		if (record == null) {
			S.err("SimpleQuotesFragment.contractRowClicked." +
					" Attempt to open Contract Details: record is not set into the Row.");
			return;
		}
		// force contract details subscription when clicking on Quote to make sure we are with latest data
		// when ContractDetailsOpenLogic selects data from local record or subscription
		((QuotesSubscription) getSubscription()).openContractDetails(getActivity(), record, new Runnable() {
			@Override
			public void run() {
				openContractDetails(adapter, row, includeAllContractsInQd());
			}
		});
	}

	@Override
	public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab tab) {
	}


	@Override
	public void onExpandedRowDataUpdate(IExpanderDataProvider dp) {}

	@Override
	public boolean needMarketDataAvailabilityUpdates() {
		return false;
	}

	@Override
	public abstract BaseQuotesAdapter createQuotesAdapter(QuotePage page, boolean contractsDebugProperty);

	@Override
	public IQuotesAdapter getIQuotesAdapter() {
		return getCurrentAdapter();
	}

	@Override
	public PageSwiper.PageControlHolder createPageViewHolder(BaseQuotesAdapter adapter) {
		View pageView = getLayoutInflater().inflate(R.layout.simple_quote_page, null, false);
		final OneWayScrollPaceableRecyclerView listView =
				(OneWayScrollPaceableRecyclerView) pageView.findViewById(R.id.quotes_list);
		return new QuotesPageControlHolder((QuotesAdapter) adapter, pageView, listView, divider());
	}

	@Override
	public Activity activity() {
		return getActivity();
	}

	@Override
	public QuotesPageTracker pageTracker() {
		return quotesSubscription() == null ? null : quotesSubscription().pageTracker();
	}


	@Override
	public int resolveIndex(PageSwiper.PageIndex index) {
		// The requested index is ignored; the tracker's current page is always used.
		return currentPageIndex();
	}

	@Override
	public SimpleQuotePageSwiper pageSwiper() {
		return m_pageSwiper;
	}

	public DividerItemDecoration divider() {
		return new DividerItemDecoration(getContext());
	}

	/**
	 * Null by default, so no extra scroll listener is attached unless a subclass returns one.
	 */
	public RecyclerView.OnScrollListener quotePageScrollListener() {
		return null;
	}

	/**
	 * Holder for one page's list: adds the divider, turns off item animations and horizontal
	 * scrolling, wires row clicks and a vertical scroll listener, and stores the list view as the
	 * page view's tag. destroy removes the click and vertical scroll listeners it added.
	 */
	public class QuotesPageControlHolder extends PageSwiper.PageControlHolder {

		public final VScrollListener m_pageVerticalScrollListener;
		public final OneWayScrollPaceableRecyclerView m_recyclerView;

		public QuotesPageControlHolder(QuotesAdapter adapter, View pageView,
														 OneWayScrollPaceableRecyclerView listView, DividerItemDecoration divider) {
			super(adapter, pageView, listView);
			m_recyclerView = listView;
			listView.addItemDecoration(divider);
			listView.setItemAnimator(null);
			listView.allowHorizontalScroll(false);
			listView.setOnRowClickListener(m_listItemClick);
			m_pageVerticalScrollListener = new VScrollListener();
			listView.addOnScrollListener(m_pageVerticalScrollListener);
			if (quotePageScrollListener() != null) {
				listView.addOnScrollListener(quotePageScrollListener());
			}
			pageView.setTag(listView);
			AccessibilityUtils.setDummyDelegate(listView);
		}

		@Override
		public void onQuotesAdapterChanged() {
			super.onQuotesAdapterChanged();
			// After an adapter change the vertical scroll listener recomputes the visible rows of
			// this page's list.
			m_pageVerticalScrollListener.updateVisibleRows(m_recyclerView, true);
		}

		@Override
		public void destroy() {
			super.destroy();
			final OneWayScrollPaceableRecyclerView rcv = listView();
			rcv.setOnRowClickListener(null);
			rcv.removeOnScrollListener(m_pageVerticalScrollListener);
		}
	}

}
