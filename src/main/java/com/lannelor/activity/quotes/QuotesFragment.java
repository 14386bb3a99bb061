/*
 * Drives a quotes screen that shows watchlist and scanner pages: it keys its subscription under
 * the host activity's key, creates a QuotesSubscription, and builds one IntQuotesAdapter per
 * QuotePage. Each adapter logs subscription changes, rechecks rows after changes, and after a
 * restore posts a one-off landscape scroll that brings an empty page's ADD row into view. The
 * adapter's fake-row holder picks which of the loading, add, empty and copy views to show from the
 * page's read-only flag, its items, the subscription's action-finished flag and the CCP feature
 * flags. The fragment also reorders the current page from an id array, copies quotes into other
 * pages, and builds the overflow menu as a list of PageConfigContext entries. m_handler and each
 * adapter's m_fakeRowAdjusted flag are shared between restore and onSymbolsEdited.
 */
package com.lannelor.activity.quotes;

import amc.persistent.QuotePersistentItem;
import amc.table.BaseTableRow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.fenlemex.ScannersWebAppActivity;
import com.lannelor.activity.fenlemex.WatchlistLibraryWebAppActivity;
import com.lannelor.activity.fenlemex.WatchlistLibraryWebAppSubscription;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.configmenu.PageConfigContext.PageConfigType;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesTableRow;
import com.lannelor.shared.activity.scanners.AScannersManager;
import com.lannelor.shared.activity.scanners.EditFiltersActLogic;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.crypto.ContractClarificationUILogic;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.PageSwiper;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.ICriteria;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import crypto.ContractClarificationOrigin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.ChangeTrackableArrayList;
import utils.S;

public class QuotesFragment extends BaseRegularQuotesFragment<QuotesSubscription> implements RootContainerActivity.IRootContainerFragment
{
	/**
	 * Created with no Looper argument, so it posts to the creating thread's Looper; restore uses
	 * it so the fake-row check runs in a later message than the restore call itself.
	 */
	private final Handler m_handler = new Handler();

	@Override
	public BaseSubscription.SubscriptionKey createSubscriptionKey()
	{
		FragmentActivity parent = getActivity();

		// When the host is not a BaseActivity the key gets a null parent rather than failing.
		return SubscriptionMgr.createQuoteSubscriptionKey().parentKey(parent instanceof BaseActivity ? ((BaseActivity)parent).createSubscriptionKey() : null);
	}

	@Override
	public void onResumeGuarded()
	{
		// Read before super.onResumeGuarded runs; if no swiper existed at that moment the sort is
		// deferred to the first layout instead of being applied now.
		boolean applyPageSortDelayed = pageSwiper() == null;

		super.onResumeGuarded();

		if(applyPageSortDelayed)
		{
			requestPageSortOnFirstLayout();
		}
	}

	@Override
	public void doPageSortOnFirstLayout()
	{
		QuotePageSwiper pageSwiper = pageSwiper();

		// If the swiper still does not exist at first layout, the sort is simply skipped.
		if(pageSwiper != null)
		{
			pageSwiper.applyPageSort();
		}
	}

	@Override
	public void onPostResumeGuarded()
	{
		super.onPostResumeGuarded();

		displayImportDialogIfNeeded();
	}

	@Override
	public void onSymbolsEdited(Intent data)
	{
		super.onSymbolsEdited(data);

		// The cast relies on createQuotesAdapter producing only IntQuotesAdapter instances.
		IntQuotesAdapter adapter = (IntQuotesAdapter)getCurrentAdapter();

		if(adapter != null)
		{
			// first update Fake row ADD button layout
			adapter.fakeRowAdjusted(false);

			// Then restore current page layout
			restoreCurrentPage();
		}
	}

	@Override
	public QuotesSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... data)
	{
		return new QuotesSubscription(subscriptionKey, layoutType());
	}

	@Override
	public QuotesAdapter createQuotesAdapter(QuotePage page,boolean activeInView)
	{
		return new IntQuotesAdapter(page, activeInView);
	}

	public class IntQuotesAdapter extends RegularQuotesAdapter
	{
		/**
		 * Same page object handed to the super constructor, kept here so restore, the log calls
		 * and the fake-row holder can read it directly.
		 */
		public final QuotePage m_page;
		/**
		 * Set to true once restore has tried the landscape scroll for an empty page, so later
		 * restores do not scroll again; reset only through fakeRowAdjusted.
		 */
		public boolean m_fakeRowAdjusted = false;

		@Override
		public void notifyChange(BaseTableRow tableRow)
		{
			// Routes the untyped callback to the QuotesTableRow overload so the no-sec-type
			// recheck also runs; the cast assumes every row here is a QuotesTableRow.
			notifyChange((QuotesTableRow) tableRow);
		}

		@Override
		public BaseFixedColumnTableRowAdapter.FakeRowViewHolder createFakeRowViewHolder(View itemView)
		{
			return new QuotesFakeRowViewHolder(itemView);
		}

		/**
		 * This override and the next three only log the page, and the prior m_subscribed value
		 * where relevant, before delegating unchanged to the base adapter.
		 */
		@Override
		public void setSubscribed()
		{
			QuotesTableRow.logMobileplat_2207("OnResume->IntQuotesAdapter.setSubscribed:" + m_page);

			super.setSubscribed();
		}

		@Override
		public void subscribe()
		{
			QuotesTableRow.logMobileplat_2207(String.format("IntQuotesAdapter.subscribe: %s (prev subscribed=%s)", m_page, m_subscribed));

			super.subscribe();
		}

		@Override
		public void unsubscribeData(boolean callHelper)
		{
			QuotesTableRow.logMobileplat_2207(String.format("IntQuotesAdapter.unsubscribeData: %s, prev subscribed=%s", m_page, m_subscribed));

			super.unsubscribeData(callHelper);
		}

		@Override
		public void reloadCurrentPage()
		{
			QuotesTableRow.logMobileplat_2207("IntQuotesAdapter.reloadCurrentPage:" + m_page);

			super.reloadCurrentPage();
		}

		public IntQuotesAdapter(QuotePage page, boolean wasSubscribed)
		{
			// The subscription passed here is the one getSubscription returns when the adapter is
			// built, and "WATCHLIST" is passed to the base adapter as is.
			super(QuotesFragment.this, page, wasSubscribed, QuotesFragment.this.m_tableRowListener, QuotesFragment.this.getSubscription(), "WATCHLIST");

			m_page = page;
		}

		@Override
		public void notifyChange(QuotesTableRow tableRow)
		{
			super.notifyChange(tableRow);

			// Runs after every row update, leaving the subscription to decide whether rows lacking
			// security types need another check.
			QuotesFragment.this.getSubscription().recheckRowsWithNoSecTypesIfNeeded();
		}

		@Override
		public void restore(final RecyclerView listView)
		{
			super.restore(listView);

			// The fragment may have stopped being resumed by the time this message runs, so the
			// body bails out early in that case.
			m_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(!isResumed())
					{
						S.warning("QuotesAdapter restore ignored since fragment already detached from activity");
						return;
					}
					int pageItems = page().quoteItems().size();

					// Child index 1 is treated as the fake ADD row; the check below needs at least
					// two children before using it.
					final View fakeRow = listView.getChildAt(1);

					if(pageItems == 0 && listView.getChildCount() > 1)
					{
						if(fakeRow != null)
						{
							// Only the first qualifying restore scrolls. In portrait the flag
							// stays false, so a later landscape restore can still scroll.
							if(!m_fakeRowAdjusted)
							{
								if(!BaseUIUtil.inPortraitNow(QuotesFragment.this.getContext()))
								{
									// Set before the holder lookup, so a missing holder also
									// counts as adjusted and is not retried.
									m_fakeRowAdjusted = true;

									final PageSwiper.PageControlHolder pageControlHolder = pageSwiper().getCurrPageControlHolder();

									if(pageControlHolder != null)
									{
										// This shadows the restore parameter and is the swiper's
										// current page list, which is the view that gets scrolled.
										OneWayScrollPaceableRecyclerView listView = pageControlHolder.listView();

										int size = listView.getHeight();
										// Half the list height, e.g. a 900 px list scrolls 450 px;
										// integer division drops the half pixel for odd heights.
										int scrollFor = size / 2;

										listView.smoothScrollBy(0, scrollFor);
									}
								}
							}
						}
						else
						{
							S.err("no ADD contract row found to adjust for page " + page());
						}
					}
				}
			});
		}

		@Override
		public int getHorizontalPaddingsSumm()
		{
			// Removes 2 dp from the base padding sum; at density 2.75 that is 5.5 px, and the int
			// cast truncates the result.
			return (int)(super.getHorizontalPaddingsSumm() - BaseUIUtil.density() * 2f);
		}

		private boolean isPageContainsVisibleItems()
		{
			// True when at least one page item passes VISIBLE_QUOTE_ITEM_FILTER, so hidden items
			// alone count as an empty page.
			return !BaseUIUtil.filterList(m_page.quoteItems(), VISIBLE_QUOTE_ITEM_FILTER).isEmpty();
		}

		public void fakeRowAdjusted(boolean val)
		{
			m_fakeRowAdjusted = val;
		}

		public class QuotesFakeRowViewHolder extends BaseFixedColumnTableRowAdapter.FakeRowViewHolder implements View.OnClickListener
		{
			public final View m_addContractView;
			public final View m_emptyWatchlistView;
			public final View m_copyListView;
			public final TextView m_loadingView;
			public final ContractClarificationUILogic m_contractClarificationLogic;
			public final View m_fabPlaceHolder;

			@Override
			public void onClick(View v)
			{
				// The add button, the add view and the copy view all share this handler and send
				// the row position to onRowClick.
				onRowClick(m_position); // handle FAKE-ROW click
			}

			public QuotesFakeRowViewHolder(View itemView)
			{
				super(itemView);

				// Each view lookup may return null depending on the inflated layout, which is why
				// listeners are attached only when found.
				Button add = itemView.findViewById(R.id.add_contract_button);

				if(add != null)
				{
					add.setOnClickListener(this);
				}

				m_loadingView = itemView.findViewById(R.id.FAKE_ROW_LOADING);
				m_addContractView = itemView.findViewById(R.id.FAKE_ROW_ADD);
				m_emptyWatchlistView = itemView.findViewById(R.id.FAKE_ROW_EMPTY);
				m_copyListView = itemView.findViewById(R.id.FAKE_ROW_COPY);
				m_contractClarificationLogic = new ContractClarificationUILogic(itemView, -1);
				m_fabPlaceHolder = itemView.findViewById(R.id.fab_placeholder);

				if(m_addContractView != null)
				{
					m_addContractView.setOnClickListener(this);
				}

				if(m_copyListView != null)
				{
					m_copyListView.setOnClickListener(this);
				}
			}

			@Override
			public void onBindViewHolderInt()
			{
				if(Control.logAll())
				{
					S.log("Quotes row inflate fake views add:" + m_addContractView + " empty:" + m_emptyWatchlistView);
				}

				QuotesSubscription quotesSubscription = QuotesFragment.this.getSubscription();

				// The watchlist fake-row logic runs only when all four views exist; layouts
				// missing the empty view fall to the scanner branch below.
				if(m_loadingView != null && m_addContractView != null && m_emptyWatchlistView != null && m_copyListView != null)
				{
					List<String> conidExes = quotesSubscription.contractClarificationTypes();

					if(!m_page.pageReadOnly())
					{
						// An editable page with visible items shows ADD and the FAB placeholder;
						// otherwise it shows loading until the subscription action finishes, then
						// the empty message.
						if(isPageContainsVisibleItems())
						{
							m_fabPlaceHolder.setVisibility(View.VISIBLE);
							m_addContractView.setVisibility(View.VISIBLE);
							m_emptyWatchlistView.setVisibility(View.GONE);
							m_loadingView.setVisibility(View.GONE);

							// Clarification requests go out for editable pages with visible items
							// and for read-only pages, but not for editable pages that show the
							// empty or loading state.
							if(!conidExes.isEmpty())
							{
								contractClarification(conidExes);
							}
						}
						else
						{
							final boolean isLoading = !quotesSubscription.getActionFinished();

							m_fabPlaceHolder.setVisibility(View.GONE);
							m_addContractView.setVisibility(View.GONE);
							m_emptyWatchlistView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
							m_loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
						}

						// The copy view is only for read-only pages, so editable pages always hide
						// it.
						m_copyListView.setVisibility(View.GONE);
					}
					else
					{
						m_fabPlaceHolder.setVisibility(View.GONE);
						m_addContractView.setVisibility(View.GONE);
						m_emptyWatchlistView.setVisibility(View.GONE);

						if(!conidExes.isEmpty())
						{
							contractClarification(conidExes);
						}

						// show Copy button only if CCP
						boolean isCcp = control.Control.instance().allowedFeatures().allowCCPWatchlists();

						// On a read-only page, copying to the user's own list is offered only when
						// CCP watchlists are allowed.
						m_copyListView.setVisibility(isCcp ? View.VISIBLE : View.GONE);

						// Unlike the editable branch, loading here also requires the page to have
						// no items at all, so a read-only page that already has items never shows
						// loading.
						boolean isLoading = !quotesSubscription.getActionFinished() && m_page.quoteItems().isEmpty();

						m_loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
					}

					if(Control.logAll())
					{
						S.log("Quotes row inflated fake views container:" + itemView + " add:" + m_addContractView + " empty:" + m_emptyWatchlistView);
					}

					// The item cap overrides any ADD visibility set above; it counts every item,
					// visible or not.
					if(m_page.quoteItems().size() >= QuotePage.MAX_QUOTE_ITEMS)
					{
						m_addContractView.setVisibility(View.GONE);
					}
				} // if (m_loadingView != null && m_addContractView != null && m_emptyWatchlistView != null && m_copyListView != null)

				// for Scanner
				if (m_emptyWatchlistView == null && m_page.isScanner())
				{
					// The scanner message shows only on an empty page, reading LOADING until the
					// subscription action finishes and NO_DATA after; the spacer is shown only
					// when the page has items and is touched only if the text view exists.
					boolean emptyList = m_page.quoteItems().size() == 0;
					TextView scannListView = itemView.findViewById(R.id.empty_list_view_text);

					if (scannListView != null)
					{
						BaseUIUtil.visibleOrGone(scannListView, emptyList);
						scannListView.setText(quotesSubscription.getActionFinished() ? R.string.NO_DATA : R.string.LOADING);

						BaseUIUtil.visibleOrGone(itemView.findViewById(R.id.scanner_fakerow_spacer), !emptyList);
					}
				}
			}

			public void contractClarification(List<String> conidExes)
			{
				// Every request from this holder uses the CONTRACT origin.
				m_contractClarificationLogic.requestClarifications(conidExes, ContractClarificationOrigin.CONTRACT);
			}
		}
	}

	@Override
	public void addOrRemoveFabPlaceHolder()
	{
		// align fake row fab_placeholder by Fab state
		RecyclerView.Adapter adapter = getCurrentAdapter();

		if(adapter != null)
		{
			// A full rebind is what makes the fake row rerun onBindViewHolderInt and recompute its
			// FAB placeholder visibility.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean displayImportDialog()
	{
		return displayImportDialogIfNeeded();
	}

	@Override
	public void onPageContentChanged(String[] arr)
	{
		ChangeTrackableArrayList<QuotePersistentItem> pageQuotes = getCurrentAdapter().page().quoteItems();

		// The loop removes from and inserts into pageQuotes, so it walks a snapshot to keep
		// iteration stable.
		List<QuotePersistentItem> pageQuotesCopy = new ArrayList<>(pageQuotes);

		List<String> watchlistIds = Arrays.asList(arr);

		// Items with a non-null id are removed and reinserted at their index in arr, ids not in
		// arr are dropped, and null-id items stay in place. Example: page [A,B,C], arr [C,A]: A
		// goes to [B,A,C], B goes to [A,C], C goes to [C,A].
		for(QuotePersistentItem quote: pageQuotesCopy)
		{
			String id = quote.uniqueId();

			if(BaseUtils.isNotNull(id))
			{
				pageQuotes.remove(quote);
			}

			int newPosition = BaseUtils.isNotNull(id) ? watchlistIds.indexOf(id) : -1;

			if(newPosition >= 0)
			{
				pageQuotes.add(newPosition, quote);
			}
		}

		// The reordered page is persisted before the adapter reloads from it.
		pageTracker().store();

		getCurrentAdapter().reloadCurrentPage();
	}

	@Override
	public void moveQuoteRows(String[] watchlistIdsOrNames, Object[] watchlistIdPerQuoteIdsAray)
	{
		// This holds the current page's items only. Quotes are looked up there
		// by uniqueId and then appended to the target page.
		ChangeTrackableArrayList<QuotePersistentItem> currentPageQuotes = getCurrentAdapter().page().quoteItems();

		for(int i = 0; i < watchlistIdsOrNames.length; i++)
		{
			final String watchlistIdOrName = watchlistIdsOrNames[i];
			final List<String> quoteIds = Arrays.asList((String[])watchlistIdPerQuoteIdsAray[i]);

			List<QuotePersistentItem> quotes = BaseUIUtil.filterList(currentPageQuotes, new ICriteria<QuotePersistentItem>()
			{
				@Override
				public boolean accept(QuotePersistentItem item)
				{
					return quoteIds.contains(item.uniqueId());
				}
			});

			// A page matches on pageId when it has one, otherwise on its name; only the first
			// match is used below.
			List<QuotePage> pages = BaseUIUtil.filterList(pageTracker().pages(), new ICriteria<QuotePage>()
			{
				@Override
				public boolean accept(QuotePage page)
				{
					String pageId = page.pageId();

					if(BaseUtils.isNotNull(pageId))
					{
						return BaseUtils.equals(pageId, watchlistIdOrName);
					}
					else
					{
						return BaseUtils.equals(page.name(), watchlistIdOrName);
					}
				}
			});

			if(!BaseUtils.isNull(pages))
			{
				// Add only contracts that are missing
				QuotePage page = pages.get(0);

				List<QuotePersistentItem> currentQuotes = page.quoteItems();
				// Quotes whose conidEx already exists on the target page are skipped. The current
				// page is left unchanged here, so quotes are copied rather than taken out of it.
				List<QuotePersistentItem> contractsToAdd = BaseUIUtil.filterList(quotes, new ICriteria<QuotePersistentItem>()
				{
					@Override
					public boolean accept(QuotePersistentItem item)
					{
						for(QuotePersistentItem currentQuote : currentQuotes)
						{
							if(BaseUtils.equals(currentQuote.conidEx(), item.conidEx()))
							{
								return false;
							}
						}

						return true;
					}
				});

				page.quoteItems().addAll(contractsToAdd);

				S.log(String.format("QuotesFragment.moveQuoteRows '%s' to '%s'", quotes, page));
			}
			else
			{
				S.err(String.format("QuotesFragment.moveQuoteRows failed: didn't find '%s' watchlist", watchlistIdOrName));
			}
		}
	}

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data)
	{
		// All activity results are handed to setActivityResult without filtering by request code.
		setActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String getTitle()
	{
		return L.getString(R.string.WATCHLISTS);
	}

	@Override
	public List<PageConfigContext> configItemsList()
	{
		List<PageConfigContext> list = new ArrayList<>();

		// The menu is empty while an animation runs or when the host is not a BaseActivity.
		if(isAnimationRunning())
		{
			S.debug("animation is running - no Page Configurable");
			return list;
		}

		FragmentActivity parentActivity = getActivity();

		if(!(parentActivity instanceof BaseActivity))
		{
			return list;
		}

		final BaseActivity activity = (BaseActivity)parentActivity;
		final QuotePage currPage = pageTracker().currPage();

		// Watchlists offer add (below MAX_QUOTE_ITEMS), edit (when not empty) and rename when
		// editable; read-only watchlists offer only save-as, and only under CCP.
		if(currPage.isWatchlist())
		{
			if(!currPage.pageReadOnly())
			{
				if(currPage.quoteItems().size() < QuotePage.MAX_QUOTE_ITEMS)
				{
					list.add(new PageConfigContext(R.string.ADD_INSTRUMENT,PageConfigType.ACTION,this::onAddQuote, null, "AddInstrument", R.drawable.ic_tws_overflow_add));
				}

				if(!currPage.quoteItems().isEmpty())
				{
					list.add(new PageConfigContext(R.string.EDIT_INSTRUMENTS,PageConfigType.ACTION,()->openEditPage(activity), null, "EditSymbols", R.drawable.watchlist_edit));
				}

				list.add(new PageConfigContext(R.string.RENAME_WATCHLIST,PageConfigType.ACTION,()->showDialog(5), null, "EditWatchlistName", R.drawable.ic_rename));
			}
			else  if(control.Control.instance().allowedFeatures().allowCCPWatchlists())
			{
				// allow Copy to own Library for read-only watchlist
				list.add(new PageConfigContext(R.string.SAVE_AS_WATCHLIST,PageConfigType.ACTION,this::copyCurrentPage, null, "SaveAsWatchlist", R.drawable.ic_duplicate));
			}
		}
		else if(control.Control.instance().allowedFeatures().allowCCPScanners() && currPage.isScanner())
		{
			// Scanner-specific
			list.add(new PageConfigContext(R.string.SAVE_AS_WATCHLIST,PageConfigType.ACTION,this::copyCurrentPage, null, "SaveAsWatchlist", R.drawable.ic_duplicate));

			// Scanner edit and rename need an editable page whose filter params
			// EditFiltersActLogic accepts; rename reuses dialog 5 with a bundle that switches its
			// title to RENAME_SCANNER.
			if(!currPage.pageReadOnly() && EditFiltersActLogic.canEditScanner(currPage.scannerJsonParams()))
			{
				Runnable onEditScannerClick = () ->
				{
					if(activity.getContext() != null)
					{
						startActivityForResult(AScannersManager.createEditScannerIntent(activity, currPage.name(), currPage.scannerJsonParams()), ActivityRequestCodes.EDIT_SCANNER_REQUEST);
					}
				};

				list.add(new PageConfigContext(R.string.EDIT_SCANNER, PageConfigType.ACTION, onEditScannerClick, null, "EditScanner", R.drawable.watchlist_edit));

				Runnable onEditScannerNameClick = () -> {
					Bundle bundle = new Bundle();
					bundle.putInt("BaseQuotesFragment.Dialog.Rename.PageTitle", R.string.RENAME_SCANNER);
					showDialog(5, bundle);
				};

				list.add(new PageConfigContext(R.string.RENAME_SCANNER, PageConfigType.ACTION, onEditScannerNameClick, null, "EditScannerName", R.drawable.ic_rename));
			}
		}

		{
			// Three identical separators with top and bottom margins split the menu into page
			// actions, list-wide actions and the sync switch.
			PageConfigContext separator = new PageConfigContext(PageConfigType.SEPARATOR);

			separator.addSeparatorMarginTop(true);
			separator.addSeparatorMarginBottom(true);

			list.add(separator);
		}

		// New watchlist
		{
			// add a page only while the page limit is not reached
			Runnable onAddPage = ()->

			{
				// The page limit is checked when the item is tapped, not when the menu is built,
				// so the item always appears.
				if(pageTracker().pagesCount() < pageNumberLimit())
				{
					showDialog(103);
				}
				else
				{
					BaseUIUtil.showSnackbarWithCheckMark(activity,getView(),L.getString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, Integer.toString(pageNumberLimit())),false);
				}
			};

			list.add(new PageConfigContext(R.string.NEW_WATCHLIST,PageConfigType.ACTION,onAddPage, null, "CreateNewWatchlist", R.drawable.ic_watchlist_new));
		}

		if(control.Control.instance().allowedFeatures().allowCCPScanners())
		{
			Runnable onAddScanner = ()->
			{
				Context context = getContext();

				if(context != null)
				{
					startActivity(new Intent(context, ScannersWebAppActivity.class));
				}
			};

			list.add(new PageConfigContext(R.string.NEW_ADVANCED_SCANNER,PageConfigType.ACTION,onAddScanner, null, "CreateScanner", R.drawable.ic_scanner));
		}

		// Managing the watchlist library needs both the CCP watchlist feature and a paid user.
		if(control.Control.instance().allowedFeatures().allowCCPWatchlists() && Client.instance().isPaidUser())
		{
			Runnable onBrowseLists = ()->
			{
				if(activity.getContext() != null)
				{
					Intent intent = WatchlistLibraryWebAppActivity.createIntent(activity, WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_MONITOR, WatchlistToCcpStorageMgr.LibraryTab.USER);

					startActivity(intent);
				}
			};

			list.add(new PageConfigContext(R.string.MANAGE_WATCHLISTS,PageConfigType.ACTION,onBrowseLists, null, "BrowseLists", R.drawable.ic_watchlist_manage));
		}

		Runnable onColumnsConfigure = ()->onColumnsConfigure(activity);
		list.add(new PageConfigContext(R.string.MANAGE_COLUMNS,PageConfigType.ACTION,onColumnsConfigure, null, "EditColumns", R.drawable.ic_manage_columns));

		list.add(new PageConfigContext(R.string.MANAGE_TABS,PageConfigType.ACTION,this::openTabEditPage, null, "ManageTabs", R.drawable.ic_manage_tabs));

		// UIUtil appends the privacy-mode entry in this position, before the column-sync section.
		UIUtil.setupPrivacyModeMenuItem(activity, list);

		{
			PageConfigContext separator = new PageConfigContext(PageConfigType.SEPARATOR);

			separator.addSeparatorMarginTop(true);
			separator.addSeparatorMarginBottom(true);

			list.add(separator);
		}

		// The dialog id depends on the sync setting at tap time, while the switch state below is
		// captured when the menu is built.
		final Runnable syncColumns = ()->showDialog(Config.INSTANCE.syncColumnsLayout() ? 202 : 80);

		list.add(new PageConfigContext(L.getString(R.string.SYNC_COLUMNS),PageConfigType.SWITCH_DISMISS,syncColumns, Config.INSTANCE.syncColumnsLayout(), "SyncWatchlistColumns"));

		// add separator
		{
			PageConfigContext separator = new PageConfigContext(PageConfigType.SEPARATOR);

			separator.addSeparatorMarginTop(true);
			separator.addSeparatorMarginBottom(true);

			list.add(separator);
		}

		return list;
	}
}
