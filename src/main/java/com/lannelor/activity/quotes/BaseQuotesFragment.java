/*
 * Shows quote watchlists as swipeable pages of fixed-column tables and keeps each page's
 * market-data subscription in step with what is on screen. The resume path reloads pages when
 * flagged, replays any pending activity result, restores the current page, subscribes the adapter
 * and subscribes rows once now and once more after the next layout. A nested scroll listener keeps
 * a frame of rows around the visible ones marked visible and resubscribes when that frame moves.
 * Contract search results and page edits come back through activity results or
 * onPageContentChanged and are merged into the current page's rows and the page tracker.
 * Subclasses supply the adapter, page tracker, page swiper and click handling.
 */
package com.lannelor.activity.quotes;

import amc.persistent.QuotePersistentItem;
import amc.table.BaseQuotesTableRow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.base.FragmentMode;
import com.lannelor.activity.base.ISharedBaseActivity;
import com.lannelor.activity.quotes.edit.QuotesPageEditActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.impact.quotes.ImpactQuotesPageEditActivity;
import com.lannelor.shared.activity.base.ExpandedRowSubscription;
import com.lannelor.shared.activity.base.IMarketDataAvailabilityDialogCallback;
import com.lannelor.shared.activity.base.MarketDataAvailabilityStorage;
import com.lannelor.shared.activity.quotes.BaseQuotesAdapter;
import com.lannelor.shared.activity.quotes.IQuotesAdapter;
import com.lannelor.shared.activity.quotes.IQuotesProvider;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.activity.quotes.QuotesTableFakeRow;
import com.lannelor.shared.activity.quotes.QuotesTableRow;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.IPageProvider;
import com.lannelor.shared.ui.PageSwiper;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.lannelor.shared.util.QueryContractStarter;
import com.lannelor.ui.table.LayoutManager;
import com.connection.util.BaseUtils;

import control.AbstractRecord;
import control.AllowedFeatures;
import control.Control;
import control.MktDataAvailability;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import scanner.CodeText;

import ui.table.IExpanderDataProvider;

import utils.AdvErrorDialogData;
import utils.BaseDeviceInfo;
import utils.S;
import utils.SimulationValueHolder;

public abstract class BaseQuotesFragment<T extends QuotesSubscription> extends BaseFragment<T> implements IPageProvider, IMarketDataAvailabilityDialogCallback, ExpandedRowSubscription.IExpandedRowDataReceiver, IWatchlistSubscriptionListener, IQuotesProvider {
    /**
     * Holds the markets gathered for the market-data availability prompt; it comes from the saved
     * state on re-creation and is written back under the same key in onSaveInstanceGuarded.
     */
    private MarketDataAvailabilityStorage m_dataAvailabilityStorage;

    /**
     * Non-null while the availability prompt exists, so showDataAvailabilityDialog only updates
     * its message instead of opening a second prompt; clearStorage resets it.
     */
    private AlertDialog m_mktDataDialog;
    private View m_rootView;
    /**
     * True when the fragment is re-created from saved state; onResumeGuarded passes it to
     * refreshIfNeeded.
     */
    private boolean m_ignoreInitialTabIndex;
    /**
     * Lower bound for the margin of rows subscribed above and below the visible ones; with a
     * viewport of 8 rows the margin is max(5, 8 / 2) = 5.
     */
    public static final int MIN_EXTRA_ROWS_TO_SUBSCRIBE = 5;

    /**
     * Zero means not yet computed; getViewportRowsCount fills it on first use.
     */
    private int m_viewportRowsCount;
    /**
     * When true, updateVisibleRows treats only the first visible row as visible and uses a margin
     * of one row.
     */
    public static boolean s_simulateShortVisibleQuotesFrame = false;
    /**
     * Pending result handler, set by setActivityResult and run in onResumeGuarded; it clears
     * itself before handling the result, so it runs once.
     */
    private Runnable m_onActivityResultRunnable;
    /**
     * Pending handler for contract search results; it runs in onPostResumeGuarded and clears
     * itself the same way.
     */
    private Runnable m_onActivityResultRunnableDelayed;

    protected QuotesTableRowListener m_tableRowListener;

    /**
     * Row click callback for the table adapters; it forwards the clicked position and adapter to
     * onListItemClick.
     */
    protected final BaseFixedColumnTableRowAdapter.RowClickListener m_listItemClick = (pos, parent) -> onListItemClick(pos, parent);

    /**
     * Picked in onCreateGuarded from the fragment mode; it decides how contract details and search
     * activities are launched.
     */
    private IQuotesBehaviour m_behaviour;

    public BaseQuotesFragment() {
        if (Control.logAll()) {
            S.debug("BaseQuotesFragment()");
        }
    }

    @Override
    public QuotesSubscription quotesSubscription() {
        return getSubscription();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // A non-null bundle means the fragment is being re-created, so the initial tab index from
        // the launch is ignored.
        m_ignoreInitialTabIndex = savedInstanceState != null;

        m_behaviour = FragmentMode.isSingleFragmentMode() ? new QuotesBehaviourSingle() : new QuotesBehaviourMultiple();

        // The key must match the one used in onSaveInstanceGuarded, or the gathered markets are
        // lost on re-creation.
        m_dataAvailabilityStorage = savedInstanceState != null ? savedInstanceState.<MarketDataAvailabilityStorage>getParcelable("com.lannelor.form.quotes.mktDataAvailability") : new MarketDataAvailabilityStorage();
        // The subscription must exist before onResumeGuarded, which goes through
        // quotesSubscription() on every resume.
        getOrCreateSubscription();
    }

    /**
     * Derived once from the longest screen side of the host activity and cached, since a zero
     * cache value means not computed.
     */
    public int getViewportRowsCount() {
        if (m_viewportRowsCount == 0) {
            m_viewportRowsCount = BaseUIUtil.calcQuotesViewportRowsCount(BaseUIUtil.screenLongestSide(activity()), true);
        }
        return m_viewportRowsCount;
    }

    public void doPageSortOnFirstLayout() {
    }

    /**
     * Runs doPageSortOnFirstLayout once, after the next global layout, when rows have been laid
     * out; the listener removes itself first so later layouts do not sort again. Needs m_rootView,
     * so call it only after onViewCreatedGuarded.
     */
    public void requestPageSortOnFirstLayout() {
        final ViewTreeObserver.OnGlobalLayoutListener pageSortLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                doPageSortOnFirstLayout();
            }
        };
        m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(pageSortLayoutListener);
    }

    /**
     * Acts only when the launching intent carries an added-quote conidExch and the subscription
     * has not scrolled yet; the lookup waits for the first layout so the adapter rows exist.
     */
    private void applyScrollToItemIfNeeded() {
        if (getActivity().getIntent().hasExtra("com.lannelor.quotes.addedquoteconidex") && !getSubscription().pageScrolledToItemAtStart()) {
            m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    m_rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Intent intent = getActivity().getIntent();
                    final String conidExch = intent.getStringExtra("com.lannelor.quotes.addedquoteconidex");
                    QuotePersistentItem item = getRowByConidFromRows((List) getCurrentAdapter().rows(), conidExch);
                    // The flag is set before the result is checked, so a quote that cannot be
                    // found is not looked up again on a later layout.
                    getSubscription().pageScrolledToItemAtStart(true);
                    // Outside daily or dev builds a missing row is logged and no scroll is
                    // scheduled.
                    if (item == null && !BaseDeviceInfo.instance().isDailyOrDevBuild()) {
                        S.err("Failed to locate scroll to item for conid!" + conidExch);
                        return;
                    }
                    delayedScrollToItem(item);
                }
            });
        }
    }

    /**
     * Waits 1000 ms, then does nothing if the fragment is detached or not resumed; the row index
     * is looked up again at that point because sorting may have moved the row during the delay.
     */
    private void delayedScrollToItem(final QuotePersistentItem item) {
        m_rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;

                if (isResumed()) {
                    QuotesAdapter adapter = getCurrentAdapter();
                    int idx = adapter.indexOfRow(item);
                    if (idx != -1) {
                        scrollToRowInt(adapter, idx, item);
                    }
                }
            }
        }, 1000);
    }

    /**
     * This base version only scrolls the current page's list to idx; the adapter and item are
     * passed for overrides.
     */
    public void scrollToRowInt(QuotesAdapter adapter, int idx, QuotePersistentItem item) {
        PageSwiper.PageControlHolder hld = getCurrPageControlHolder();
        if (hld != null) {
            hld.listView().smoothScrollToPosition(idx);
        }
    }

    /**
     * Linear scan that returns the first row's quote item whose conidExch equals conidEx, or null
     * when no row matches.
     */
    public static QuotePersistentItem getRowByConidFromRows(List<QuotesTableRow> rows, String conidEx) {
        for (int i = 0; i < rows.size(); i++) {
            QuotePersistentItem quoteItem = rows.get(i).quoteItem();
            String quoteConidExch = quoteItem != null || BaseDeviceInfo.instance().isDailyOrDevBuild() ? quoteItem.getConidExch() : null;
            if (BaseUtils.equals(quoteConidExch, conidEx)) {
                return quoteItem;
            }
        }
        return null;
    }

    @Override
    public void onViewCreatedGuarded(View rootView, Bundle savedInstanceState) {
        // Kept for the layout listeners and posted runnables used by the scroll, sort and
        // resubscribe steps.
        m_rootView = rootView;
        applyScrollToItemIfNeeded();
    }

    @Override
    public void onResumeGuarded() {
        // Pages are reloaded from storage only when the subscription flagged it; the flag is
        // cleared afterwards so the next resume does not reload again.
        if (quotesSubscription().needPageRefresh()) {
            pageTracker().reLoadPages(false);
            quotesSubscription().pageTrackerUpdated(true);
            quotesSubscription().needPageRefresh(false);
        }
        refreshIfNeeded(m_ignoreInitialTabIndex);

        // A result that arrived while paused is handled here, before the current page is restored,
        // so added contracts land in the rows that are about to be shown.
        if (m_onActivityResultRunnable != null) {
            m_onActivityResultRunnable.run();
        }

        restoreCurrentPage();

        QuotesAdapter adapter = getCurrentAdapter();
        adapter.notifyChange();
        super.onResumeGuarded();

        // When contract PnL is not allowed, the adapter is unsubscribed, the PnL columns are
        // removed from this page's layout, and it subscribes again so the request matches the
        // remaining columns.
        if (!Client.instance().allowContractPnl()) {
            adapter.unsubscribeData(false);
            LayoutManager.getPageLayout(adapter.page(), layoutType()).removePnlColumns();
            adapter.subscribe();
            adapter.notifyChange();
        }
        // Marks the adapter as subscribed; the scroll listener only resubscribes rows while this
        // holds.
        adapter.setSubscribed();
        QuotesTableRow.logMobileplat_2207("BaseQuotesFragment.onResumeGuarded: setSubscribed " + adapter);

        checkDataAvailability();

        if (Control.logAll()) {
            S.log("BaseQuotesFragment.onResumeGuarded() -> subscribeRows...");
        }
        quotesSubscription().subscribeRows();

        // subscribe the rows once more after the next layout pass
        View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself first, so the rows are resubscribed once per resume
                // and not on every later layout.
                m_rootView.removeOnLayoutChangeListener(this);
                quotesSubscription().subscribeRows();
            }
        };
        m_rootView.addOnLayoutChangeListener(layoutListener);
    }

    @Override
    public void onPostResumeGuarded() {
        // Search contract results are handled after resume completes, unlike other results, which
        // run inside onResumeGuarded.
        if (m_onActivityResultRunnableDelayed != null) {
            m_onActivityResultRunnableDelayed.run();
        }
    }

    @Override
    public void onPauseGuarded() {
        // Page state is stored before the base pause handling; a null tracker is skipped.
        QuotesPageTracker tracker = pageTracker();
        if (tracker != null) {
            tracker.store();
        }
        super.onPauseGuarded();
    }

    /**
     * Only free users are checked: the current page's rows are scanned, rows without a record or
     * availability value are skipped, the first delayed row ends the scan with delayed true and
     * real-time false, and real-time rows set the real-time flag.
     */
    public void checkDataAvailability() {
        boolean delayedMarketData = false;
        boolean realTimeMarketData = false;
        Client.instance().getMktDataStatus();

        boolean isFree = Client.instance().isFreeUser();
        if (isFree) {
            List<QuotesTableRow> rows = (List) getCurrentAdapter().rows();
            for (QuotesTableRow quotesTableRow : rows) {
                AbstractRecord record = quotesTableRow.record();
                String time = record == null ? null : record.mktDataAvailability();
                if (time != null) {
                    if (MktDataAvailability.isDelayed(time)) {
                        delayedMarketData = true;
                        realTimeMarketData = false;
                        break;
                    } else if (MktDataAvailability.isRealtime(time)) {
                        realTimeMarketData = true;
                    }
                }
            }
            if (delayedMarketData) {
                MktDataAvailability status = MktDataAvailability.BLANK;
            } else if (realTimeMarketData) {
                MktDataAvailability status = MktDataAvailability.BLANK;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(final int id, Bundle args, final Activity activity) {
        switch (id) {
        case 6: // market data availability prompt
            // The dialog is kept in m_mktDataDialog so new markets update its text instead of
            // opening another prompt.
            m_mktDataDialog = MarketDataAvailabilityStorage.createMarkedDataPromptDialog(activity, this);
            return m_mktDataDialog;
        case 182: // scanner request errors
            // The error text is read from the dialog arguments under the scanner errors key.
            String rt_errors_message = args.getString("com.lannelor.activity.scanner.rt_errors");
            AdvErrorDialogData dialogData = new AdvErrorDialogData(L.getString(R.string.SCANNER_REQUEST_FAILED), rt_errors_message, true);
            return BaseUIUtil.createAdvErrorDialog(activity, 182, dialogData);
        default:
            return super.onCreateDialog(id, args, activity);
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Same key that onCreateGuarded reads back.
        outState.putParcelable("com.lannelor.form.quotes.mktDataAvailability", m_dataAvailabilityStorage);
        QuotesAdapter adapter = getCurrentAdapter();
        // Row and subscription state are saved only when both the adapter and the current page's
        // list view exist.
        if (adapter != null) {
            OneWayScrollPaceableRecyclerView view = getCurrentRecyclerView();
            if (view != null) {
                adapter.save(view);
                adapter.saveSubscription();
            }
        }
    }

    /**
     * Only successful contract search or redirect results that carry data add contracts; all other
     * results are ignored here.
     */
    public void onActivityResultInt(int requestCode, int resultCode, Intent dataIntent) {

        if (resultCode == Activity.RESULT_OK && (requestCode == ActivityRequestCodes.REQUEST_CONTRACT_SEARCH || requestCode == ActivityRequestCodes.REDIRECT_TO_TARGET_ACTIVITY)) {
            if (dataIntent != null) {
                onAddContracts(dataIntent);
            }
        }
    }

    /**
     * A single contract extra takes priority; the bulk array is read only when it is absent. Three
     * bulk parcels, for example, become a three-element array, each entry cast to
     * ContractSelectedParcelable, and adding starts at index 0.
     */
    private void onAddContracts(Intent intent) {
        Bundle extras = intent.getExtras();
        ContractSelectedParcelable[] parcelables = null;
        if (extras != null) {
            ContractSelectedParcelable param = extras.getParcelable("com.lannelor.contractdetails.data");
            if (param != null) {
                parcelables = new ContractSelectedParcelable[] { param };
            }

            //use array
            if (parcelables == null) {
                int cnt = 0;
                Parcelable[] parcels = extras.getParcelableArray("com.lannelor.contractdetails.data.bulk");
                if (parcels != null && parcels.length > 0) {
                    parcelables = new ContractSelectedParcelable[parcels.length];
                    for (Parcelable parcel : parcels) {
                        parcelables[cnt++] = (ContractSelectedParcelable) parcel;
                    }
                }
            }
        }
        if (parcelables != null) {
            addContracts(parcelables, 0);
        }
    }

    /**
     * Hook for a contract that belongs to a page other than the current one; it receives that
     * contract's index so an override can carry on from there. Empty here.
     */
    public void addContractToNewPage(QuotesPageTracker tracker, ContractSelectedParcelable[] parcelables, int pageIndex, int startIndex) {}

    /**
     * Adds each contract from startIndex onward to the page the tracker picks for it. With a page
     * swiper, a contract for another page hands over to addContractToNewPage and returns at once,
     * skipping the re-layout and scroll below. Without a swiper, the current subscription is
     * dropped and the page switched; pageIndex() then refers to the new page for the contracts
     * that follow.
     */
    public void addContracts(ContractSelectedParcelable[] parcelables, int startIndex) {

        QuotesPageTracker tracker = pageTracker();
        QuotePersistentItem firstItem = null;
        for (int i = startIndex; i < parcelables.length; i++) {
            QuotePersistentItem item = parcelables[i].quoteItem();
            int pageIndex = tracker.findPageForQuote(item);
            // The tracker returns -2 when the quote cannot be added; a short toast is shown and
            // the loop carries on with the next contract.
            if (pageIndex == -2) {

                int valueString = R.string.CANT_ADD_INSTRUMENTS;
                Toast.makeText(getContext(), valueString, Toast.LENGTH_SHORT).show();

            } else if (pageSwiper() != null) {
                if (pageIndex != tracker.pageIndex()) {
                    addContractToNewPage(tracker, parcelables, pageIndex, i);
                    return;
                } else {
                    QuotesAdapter adapter = getCurrentAdapter();
                    // Only the first contract added to the current page is remembered, so the list
                    // scrolls to it once the loop ends.
                    if (firstItem == null) {
                        firstItem = item;
                    }
                    adapter.addRow(item);
                    // A symbol-sorted page is re-sorted so the new row lands in order; any other
                    // sorting is reset.
                    if (adapter.isSortedBySymbol()) {
                        adapter.reSort();
                    } else {
                        adapter.resetSorting();
                    }
                }
            } else {
                if (pageIndex != tracker.pageIndex()) {
                    QuotesSubscription subscription = getSubscription();
                    // The old subscription is unsubscribed and removed from the manager before the
                    // switch, so the new page gets a fresh subscription.
                    subscription.onUnsubscribe();
                    SubscriptionMgr.removeSubscription(createSubscriptionKey());
                    tracker.switchToPage(pageIndex);
                    // The quote goes into the new page's stored items instead of a live row.
                    QuotesPageTracker.addQuote(tracker.currPage(), item);
                } else {
                    QuotesSubscription subscription = getSubscription();
                    subscription.addRow(new QuotesTableRow(item));
                }
            }
        }

        PageSwiper.PageControlHolder hld = getCurrPageControlHolder();
        if (hld != null) {
            // The layout manager must be a FixedColumnTableLayoutManager; it is re-adjusted so the
            // added rows are measured before the delayed scroll.
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) hld.listView().getLayoutManager();
            layoutManager.reAdjust(true);
            if (firstItem != null) {
                delayedScrollToItem(firstItem);
            }
        }
    }

    /**
     * Auxiliary rows act as the add-quote row; rows whose quote item is not initialized ignore the
     * click.
     */
    public void onListItemClick(int pos, RecyclerView.Adapter parent) {
        QuotesAdapter adapter = (QuotesAdapter) parent;
        QuotesTableRow row = (QuotesTableRow) adapter.getSortedRowItem(pos);
        if (row.auxiliary()) {
            addRowClicked();
            return;
        }
        QuotePersistentItem quoteItem = row.quoteItem();
        if (quoteItem.isInitialized()) {
            contractRowClicked(row, adapter, pos);
        }
    }

    public abstract void addRowClicked();

    public abstract void contractRowClicked(QuotesTableRow row, final QuotesAdapter adapter, final int clickedRowIdx);

    @Override
    public abstract void hideProgressBar();

    @Override
    public abstract void showProgressBar();

    /**
     * Builds the list of page contracts passed to contract details. With 12 items, a header row
     * and an auxiliary last row, rowCount becomes 12 - 1 - 1 = 10. If the first row is auxiliary
     * too, indexStart is 1. Each slot from indexStart up to rowCount - 1 takes the sorted row at
     * that index.
     */
    public void openContractDetails(QuotesAdapter adapter, QuotesTableRow row, boolean allowAllContracts) {
        if (row == null) {
            S.err("Attempt to open Contract Details for null row");
        }
        QuotePersistentItem current = row.quoteItem();
        if (current == null) {
            S.err("Failed to open Contract Details since row is undefined or fake.");
            return;
        }

        // Contract details needs the row's record for the position context of the selected
        // contract.
        Record record = row.getRecord();
        if (record == null) {
            S.err("Attempt to open Contract Details: record is not set into the Row.");
            return;
        }

        int rowCount = adapter.getItemCount() - (adapter.firstRowAsHeader() ? 1 : 0);
        if (((QuotesTableRow) adapter.getRowItem(rowCount - 1)).auxiliary()) {
            --rowCount;
        }
        int indexStart = ((QuotesTableRow) adapter.getRowItem(0)).auxiliary() ? 1 : 0;

        ContractSelectedParcelable[] parcelables = new ContractSelectedParcelable[rowCount];
        for (int i = indexStart; i < rowCount; i++) {
            QuotesTableRow quotesTableRow = (QuotesTableRow) adapter.getSortedRowItem(i);
            parcelables[i] = new ContractSelectedParcelable(quotesTableRow.quoteItem());
        }
        Intent intent = createOpenContractDetailsIntent(current, record, parcelables, allowAllContracts);
        m_behaviour.openContractDetails(intent);
    }

    /**
     * The counter ties the intent to the contract list stored by ContractDetailsUtils; when
     * allowAllContracts is false no list is stored and only the counter travels with the intent.
     */
    public Intent createOpenContractDetailsIntent(QuotePersistentItem current, Record record, ContractSelectedParcelable[] parcelables, boolean allowAllContracts) {
        Intent intent = new Intent(TwsApp.instance(), SharedFactory.getClassProvider().getContractDetailsActivity());

        final ContractSelectedParcelable parcel = new ContractSelectedParcelable(current, record.positionContextRequest());
        intent.putExtra("com.lannelor.contractdetails.data", parcel);

        final int counterValue = ISharedBaseActivity.getNextActivityCounter();

        if (allowAllContracts) {
            ContractDetailsUtils.setContractsListForCDWithId(counterValue, parcelables);
        }
        intent.putExtra("com.lannelor.intent.counter", counterValue);
        return intent;
    }

    public void onAddQuote() {
        // A null symbol opens the contract search with no preset symbol.
        onAddQuote(null);
    }

    public void onAddQuote(String symbol) {
        Context context = getContext();
        // Does nothing when the fragment is not attached to a context.
        if (context != null) {
            Intent intent = QueryContractStarter.addQuoteIntent(context, false, null, symbol);
            m_behaviour.displayContractSearch(intent);
        }
    }

    public void onQuotesAdapterChanged() {
        QuotesTableRow.logMobileplat_2207("BQF.onQuotesAdapterChanged() updateVisibleRows...");
        // Posted to the root view's queue, so the page holder reacts after the current change has
        // been applied.
        m_rootView.post(() -> {
            PageSwiper.PageControlHolder hld = getCurrPageControlHolder();
            if (hld != null) {
                hld.onQuotesAdapterChanged();
            }
        });
    }

    private OneWayScrollPaceableRecyclerView getCurrentRecyclerView() {
        PageSwiper.PageControlHolder hld = getCurrPageControlHolder();
        return hld != null ? hld.listView() : null;
    }

    /**
     * Builds the edit screen's extras: the current page's unique id and name, plus the names and
     * quote counts of the other editable pages.
     */
    public void openEditPage(BaseActivity activity) {
        List<String> otherPageList = new ArrayList<>();
        QuotesPageTracker tracker = pageTracker();
        // Sized one less than the page count because the current page is skipped; read-only pages
        // are skipped too, which leaves zeros at the end. With 4 pages, page 1 current and page 3
        // read-only, the names are pages 0 and 2 and the sizes are [n0, n2, 0].
        int[] otherPageListSizes = new int[tracker.pages().size() - 1];
        int pageNum = 0;
        for (QuotePage page : tracker.pages()) {
            String name = tracker.getPageName(page);

            // fall back to lookup by name when the page is not in the list
            int indexOfPage = tracker.pages().indexOf(page);
            if (indexOfPage < 0) {
                indexOfPage = tracker.getPageIndex(name);
            }

            int pageIndex = indexOfPage;
            if (pageIndex == currentPageIndex()) {
                continue;
            }

            boolean readOnly = page.pageReadOnly();
            if (readOnly) {
                continue;
            }

            String id = page.pageId();
            // A page id is preferred over the display name when one is set.
            name = BaseUtils.isNotNull(id) ? id : name;
            otherPageList.add(name);
            otherPageListSizes[pageNum++] = page.quoteItems().size();
        }

        boolean impactBuild = AllowedFeatures.impactBuild();
        // Impact builds use their own page edit activity.
        Intent intent = new Intent(activity, impactBuild ? ImpactQuotesPageEditActivity.class : QuotesPageEditActivity.class);
        QuotePage currentPage = getCurrentAdapter().page();
        String[] uniqueId = currentPage.getOrCreateUniqueId();
        intent.putExtra("com.lannelor.form.quotes.quotesPageContent", uniqueId);
        String pageId = currentPage.pageId();
        String nameOrID = BaseUtils.isNotNull(pageId) ? pageId : currentPage.name();
        intent.putExtra("com.lannelor.form.quotes.id_or_name", nameOrID);
        intent.putExtra("com.lannelor.form.quotes.quotesOtherPageList", otherPageList.toArray(new String[otherPageList.size()]));
        intent.putExtra("com.lannelor.form.quotes.quotesOtherPageListSize", otherPageListSizes);
        if (activity != null) {
            final int requestCode = ActivityRequestCodes.REQUEST_EDIT_QUOTE_PAGE;
            activity.startActivityForResult(intent, requestCode);
        } else {
            S.err("BaseQuotesFragment.openEditPage can't start page edit activity due no ref to activity");
        }
    }

    public void onPageContentChanged(String[] newConidExchs) {
        QuotesAdapter adapter = getCurrentAdapter();
        if (pageSwiper() != null && adapter != null) {
            // merge returns false when no rows are left; the swiper then rebuilds the view instead
            // of notifying the adapter.
            if (merge((List) adapter.rows(), newConidExchs)) {
                if (adapter.isSortedBySymbol()) {
                    adapter.reSort();
                } else {
                    adapter.resetSorting();
                }
                adapter.notifyChange();
            } else {
                pageSwiper().refreshView();
            }
        } else if (!merge(getSubscription().rows(), newConidExchs) && pageSwiper() != null) {
            pageSwiper().refreshView();
        }
    }

    /**
     * Brings pageRows in line with the new conidExch order. For current rows [A, B, C, fake] and
     * new [C, A, D], B is unsubscribed, the page is refilled with C then A, and pageRows becomes
     * [C, A, fake]. D is skipped because no existing row holds it. Returns whether any row is
     * left.
     */
    private boolean merge(List<QuotesTableRow> pageRows, String[] newConidExchs) {
        List<QuotesTableRow> toUnsubsribe = new ArrayList<>();
        String[] currentConidExchs = getConidExchArray(pageRows);
        //get rows to unsubscribe
        for (int i = 0; i < currentConidExchs.length; i++) {
            String conidExch = currentConidExchs[i];
            // Null entries come from auxiliary rows, which have no quote item.
            if (conidExch == null) {
                continue;
            }
            if (getQuoteIndex(newConidExchs, conidExch) == -1) {
                toUnsubsribe.add(pageRows.get(i));
            }
        }

        getSubscription().unsubscribeAndDelete(toUnsubsribe);

        // Rebuilt after the unsubscribe call so the indexes match pageRows as it stands at this
        // point.
        currentConidExchs = getConidExchArray(pageRows);
        QuotePage currPage = getSubscription().pageTracker().currPage();
        // The page's stored items are cleared and refilled below in the new order.
        currPage.clear();

        // The list is reused to collect the rows that are kept, in the new order.
        toUnsubsribe.clear();
        for (String conidExchStr : newConidExchs) {
            if (conidExchStr == null) {
                continue;
            }
            int originIndex = getQuoteIndex(currentConidExchs, conidExchStr);
            //existing quote
            if (originIndex != -1) {
                BaseQuotesTableRow row = pageRows.get(originIndex);
                QuotePersistentItem item = row.quoteItem();
                QuotesPageTracker.addQuote(currPage, item);
                toUnsubsribe.add((QuotesTableRow) row);
            }
        }

        pageRows.clear();
        pageRows.addAll(toUnsubsribe);
        boolean notEmpty = !pageRows.isEmpty();
        if (notEmpty) {
            // A trailing fake row is added only when real rows remain.
            pageRows.add(new QuotesTableFakeRow());
        }
        // The new page content is persisted, then the adapter may expand a lone remaining row.
        pageTracker().store();
        getCurrentAdapter().expandSingleRowIfNecessary();
        return notEmpty;
    }

    /**
     * Returns the first index whose non-null entry equals conidExch, or -1 when none does.
     */
    private static int getQuoteIndex(String[] newConidExchs, String conidExch) {
        for (int i = 0; i < newConidExchs.length; i++) {
            String conidExchStr = newConidExchs[i];
            if (conidExchStr == null) {
                continue;
            }
            if (conidExchStr.equals(conidExch)) {
                return i;
            }
        }
        return -1;
    }

    public static String[] getConidExchArray(List<QuotesTableRow> rows) {
        // The array has the same length as rows and holds null at auxiliary positions, so its
        // indexes line up with row indexes.
        String[] conidExchs = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            QuotesTableRow row = rows.get(i);
            if (!row.auxiliary()) {
                QuotePersistentItem item = row.quoteItem();
                String conidExch = item.getConidExch();
                conidExchs[i] = conidExch;
            }
        }
        return conidExchs;
    }

    @Override
    public IQuotesAdapter getIQuotesAdapter() {
        return getCurrentAdapter();
    }

    @Override
    public void showDataAvailabilityDialog(String supportedMkt, CodeText noMktDataCode) {
        // Each report adds a market to the storage; the dialog is created only for the first,
        // later ones update its message.
        m_dataAvailabilityStorage.add(supportedMkt, noMktDataCode);
        if (m_mktDataDialog == null) {
            showDialog(6);
        } else {
            m_mktDataDialog.setMessage(m_dataAvailabilityStorage.getMessage());
        }
    }

    @Override
    public void onDataAvailabilitySelected(boolean permanentFlag) {
        // The chosen markets are stored with the permanent flag, then the prompt state is reset.
        m_dataAvailabilityStorage.storeItems(permanentFlag);
        clearStorage();
    }

    @Override
    public void clearStorage() {
        // Clearing the storage and dropping the dialog lets the next report open a fresh prompt;
        // the adapter is redrawn afterwards.
        m_dataAvailabilityStorage.clear();
        m_mktDataDialog = null;
        getActivity().removeDialog(6);
        getCurrentAdapter().notifyDataSetChanged();
    }

    @Override
    public String getMdDialogMessage() {
        return m_dataAvailabilityStorage.getMessage().toString();
    }

    public boolean includeAllContractsInQd() {
        // Default: contract details gets the whole page list.
        return true;
    }
    
    public IQuotesBehaviour behaviour() {
        return m_behaviour;
    }

    @Override
    public abstract void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab tab);

    public MarketDataAvailabilityStorage marketDataAvailabilityStorage() {
        return m_dataAvailabilityStorage;
    }

    @Override
    public abstract void onExpandedRowDataUpdate(IExpanderDataProvider symbol);

    /**
     * Keeps a frame of rows from m_firstVisibleRow to m_lastVisibleRow marked visible and
     * resubscribes rows when the frame moves. Fling scrolls are held back until the list comes to
     * rest.
     */
    public class VScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Bounds of the current frame in sorted-row positions, margin included; both start at 0.
         */
        public int m_firstVisibleRow = 0;
        public int m_lastVisibleRow = 0;

        /**
         * Latest scroll state reported by the RecyclerView.
         */
        public int m_lastState;

        /**
         * Set while a fling settles, so the update is made once when scrolling goes idle.
         */
        public boolean m_flingBlock;

        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            m_lastState = newState;
            boolean scrollIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
            // Rows are updated on idle only after a blocked fling, since ordinary scrolls update
            // rows in onScrolled.
            if (m_flingBlock && scrollIdle) {
                m_flingBlock = false;//reset
                if (Control.logAll()) {
                    S.log("SCROLL_STATE_IDLE -> subscribeRows...");
                }
                updateVisibleRows(view, false);
            }
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) view.getLayoutManager();
            int firstVisibleRow = layoutManager.firstVisibleRow();
            int lastVisibleRow = layoutManager.lastVisibleRow();

            boolean logAll = Control.logAll();

            if (logAll) {
                S.log("onScrolled: first=" + firstVisibleRow + "; last=" + lastVisibleRow + "; lastState=" + m_lastState + "; flingBlock=" + m_flingBlock);
            } else if (ADeviceInfo.isDailyOrDev()) {
                QuotesTableRow.logMobileplat_2207("BQF.onScrolled() dx=" + dx + "; dy=" + dy + "; first=" + firstVisibleRow + "; last=" + lastVisibleRow + "; m_lastState=" + m_lastState + "; flingBlock=" + m_flingBlock);
            }

            // While the list settles after a fling, updates are skipped to avoid resubscribing on
            // every frame.
            if (m_lastState == RecyclerView.SCROLL_STATE_SETTLING) {//fling case
                QuotesTableRow.logMobileplat_2207("BQF.onScrolled() updateVisibleRows ignored: flingBlock: lastState == RecyclerView.SCROLL_STATE_SETTLING");
                m_flingBlock = true;//block until IDLE
                return;
            }

            m_flingBlock = false;//reset
            updateVisibleRows(view, false);
        }

        public void updateVisibleRows(RecyclerView view, boolean force) {
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) view.getLayoutManager();
            // Layout manager positions are shifted down by one to index the sorted rows.
            final int offset = 1;
            final int firstVisibleRow = layoutManager.firstVisibleRow() - offset;
            final int lastVisibleRow = s_simulateShortVisibleQuotesFrame ? firstVisibleRow : layoutManager.lastVisibleRow() - offset;

            if (S.extLogEnabled() && SimulationValueHolder.dailyOrDevOrBeta()) {
                S.log(" updateVisibleRows: force=" + force + "; first=" + firstVisibleRow + "; last=" + lastVisibleRow + "; current: first=" + m_firstVisibleRow + "; last=" + m_lastVisibleRow);
            } else {
                QuotesTableRow.logMobileplat_2207("BQF.updateVisibleRows() force=" + force + "; first=" + firstVisibleRow + "; last=" + lastVisibleRow + "; current: first=" + m_firstVisibleRow + "; last=" + m_lastVisibleRow);
            }
            BaseQuotesAdapter adapter = (BaseQuotesAdapter) view.getAdapter();
            if (adapter != null) {
                List<QuotesTableRow> allRows = (List) adapter.getSortedRows();
                // A copy is used so the loops work on a fixed snapshot of the sorted rows.
                List<QuotesTableRow> rows = new ArrayList<>(allRows);
                int size = rows.size();
                // When the visible rows lie inside the current frame and no update is forced, the
                // frame is kept; only rows whose visibility is still unset are fixed, and if none
                // were, the method returns without resubscribing.
                if (firstVisibleRow >= m_firstVisibleRow && m_lastVisibleRow >= lastVisibleRow && !force) {
                    boolean anyFixed = false;//keep track whether rows were fixed to avoid resubscription
                    for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
                        // Visible positions can run past the row list, for example while rows are
                        // being removed.
                        if (i >= size) {
                            break;//overflow rows size
                        }
                        QuotesTableRow row = rows.get(i);
                        if (row.isRowVisible() == null) {
                            boolean visible = m_firstVisibleRow <= i && i <= m_lastVisibleRow;
                            QuotesTableRow.logMobileplat_2207("BQF.updateVisibleRows() - all visible rows are inside of subscribed rows frame, row[" + i + "] visibility is null, set to " + visible);
                            row.rowVisible(visible);
                            anyFixed = true;
                        }
                    }
                    if (!anyFixed) {
                        return;
                    }
                } else {
                    // A new frame is built around the visible rows. With a viewport of 12 rows the
                    // margin is max(5, 6) = 6, so visible rows 20 to 29 give a frame of 14 to 35,
                    // clamped to 0 and to the adapter's item count; every row is then marked by
                    // whether it falls inside the frame.
                    int viewportRowsCount = getViewportRowsCount();
                    int extraRowsToSubscribe = s_simulateShortVisibleQuotesFrame ? 1 : Math.max(MIN_EXTRA_ROWS_TO_SUBSCRIBE, viewportRowsCount / 2);
                    int totalSize = adapter.getItemCount();
                    m_firstVisibleRow = Math.max(0, firstVisibleRow - extraRowsToSubscribe);
                    m_lastVisibleRow = Math.min(lastVisibleRow + extraRowsToSubscribe, totalSize);

                    S.log(" updateVisibleRows: new frame: firstVisibleRow=" + m_firstVisibleRow + "; lastVisibleRow=" + m_lastVisibleRow + "; viewportRowsCount=" + viewportRowsCount + "; extraRowsToSubscribe=" + extraRowsToSubscribe, true);

                    for (int i = 0; i < size; i++) {
                        QuotesTableRow row = rows.get(i);
                        boolean visible = m_firstVisibleRow <= i && i <= m_lastVisibleRow;
                        row.rowVisible(visible);
                    }
                }
                // Rows are resubscribed only while the adapter is still subscribed; after an
                // unsubscribe the update is only logged.
                if (adapter.subscribed()) {
                    quotesSubscription().subscribeRows();
                } else {
                    S.warning("VScrollListener.updateVisibleRows skipped subscribe since already unsubscribed");
                }
            }
        }
    }

    /**
     * Used when the fragment does not run in single-fragment mode; its search methods start
     * activities on the host activity with request codes that onActivityResult receives.
     */
    public class QuotesBehaviourMultiple implements IQuotesBehaviour {
        @Override
        public void openContractDetails(Intent intent) {}

        @Override
        public void displaySearchResults(Intent intent) {
            ComponentActivity activity = getActivity();
            if (activity != null) {
                int code = ActivityRequestCodes.REDIRECT_TO_TARGET_ACTIVITY;
                activity.startActivityForResult(intent, code);
            } else {
                S.err("Activity is null, cannot open search results.");
            }
        }

        @Override
        public void displayContractSearch(Intent intent) {
            ComponentActivity activity = getActivity();
            if (activity != null) {
                final int requestCode = ActivityRequestCodes.REQUEST_CONTRACT_SEARCH;
                activity.startActivityForResult(intent, requestCode);
            } else {
                S.err("Activity is null, cannot open contract search.");
            }
        }
    }

    /**
     * Used in single-fragment mode; each method starts its activity from the host activity and
     * logs an error when the fragment is detached.
     */
    public class QuotesBehaviourSingle implements IQuotesBehaviour {
        @Override
        public void openContractDetails(Intent intent) {
            ComponentActivity activity = getActivity();
            if (activity != null) {
                final int requestCode = ActivityRequestCodes.REQUEST_CONTRACT_SEARCH;
                activity.startActivityForResult(intent, requestCode);
            } else {
                S.err("Activity is null, cannot open contract details.");
            }
        }

        @Override
        public void displaySearchResults(Intent intent) {
            ComponentActivity activity = getActivity();
            if (activity != null) {
                int code = ActivityRequestCodes.REDIRECT_TO_TARGET_ACTIVITY;
                activity.startActivityForResult(intent, code);
            } else {
                S.err("Activity is null, cannot open search results.");
            }
        }

        @Override
        public void displayContractSearch(Intent intent) {
            ComponentActivity activity = getActivity();
            if (activity != null) {
                final int requestCode = ActivityRequestCodes.REQUEST_CONTRACT_SEARCH;
                activity.startActivityForResult(intent, requestCode);
            } else {
                S.err("Activity is null, cannot open contract search.");
            }
        }
    }

    /**
     * Names the page layout from which the PnL columns are removed on resume.
     */
    public abstract String layoutType();

    @Override
    public abstract BaseQuotesAdapter createQuotesAdapter(QuotePage page, boolean pageReadOnly);

    /**
     * Most of the flows above call it without a null check.
     */
    public abstract QuotesAdapter getCurrentAdapter();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // The result is not handled here; it is stored as a runnable for the resume path.
        super.onActivityResult(requestCode, resultCode, dataIntent);
        setActivityResult(requestCode, resultCode, dataIntent);
    }

    // the result is handled later, on resume or post-resume
    public void setActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // A successful search contract result with data is deferred to post-resume; every other
        // result goes to onActivityResultInt on resume, which filters it. A second result before
        // resume replaces the pending runnable of its kind.
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE && dataIntent != null) {
            m_onActivityResultRunnableDelayed = () -> {
                m_onActivityResultRunnableDelayed = null;
                onActivityResultDelayed(requestCode, resultCode, dataIntent);
            };
        } else {
            m_onActivityResultRunnable = () -> {
                m_onActivityResultRunnable = null;
                onActivityResultInt(requestCode, resultCode, dataIntent);
            };
        }
    }

    @Override
    public abstract QuotesPageTracker pageTracker();

    public abstract int currentPageIndex();

    public abstract String getTitle();

    public abstract PageSwiper pageSwiper();

    /**
     * Hook for deferred search contract results; empty here.
     */
    public void onActivityResultDelayed(int requestCode, int resultCode, Intent dataIntent) {}

    @Override
    public abstract boolean needMarketDataAvailabilityUpdates();

    /**
     * Called on every resume, before the adapter is notified and subscribed.
     */
    public abstract void restoreCurrentPage();

    @Override
    public abstract Activity activity();

    @Override
    public abstract int resolveIndex(PageSwiper.PageIndex index);

    /**
     * May return null; callers check it before using the list view.
     */
    public abstract PageSwiper.PageControlHolder getCurrPageControlHolder();

    /**
     * Receives the flag saying whether the initial tab index should be ignored.
     */
    @Override
    public abstract void refreshIfNeeded(boolean ignoreInitialTabIndex);

    @Override
    public abstract PageSwiper.PageControlHolder createPageViewHolder(BaseQuotesAdapter adapter);

    /**
     * The launch strategy chosen in onCreateGuarded; it decides how contract details and contract
     * search screens are started.
     */
    public interface IQuotesBehaviour {
        public void openContractDetails(Intent intent);

        public void displaySearchResults(Intent intent);

        public void displayContractSearch(Intent intent);
    }

    /**
     * Lets callers override the flag set in onCreateGuarded before the next resume reads it.
     */
    public void ignoreInitialTabIndex(boolean ignoreFlag) {
        m_ignoreInitialTabIndex = ignoreFlag;
    }

    public boolean ignoreInitialTabIndex() {
        return m_ignoreInitialTabIndex;
    }
}
