/*
 * Keeps the data subscriptions for the rows of the current quotes page and keeps that page in step
 * with the CCP watchlist and scanner storage. Rows are split into visible ones, subscribed through
 * m_recordListener, and invisible ones, subscribed for a sorting snapshot through its snapshot
 * listener. On every pass the new split is compared with the previous one, and the changed records
 * go out in one additive request. onSubscribe first asks for a CCP list sync through
 * m_ccpListSync, and subscribeImpl runs when that sync finishes, or at once if nothing was
 * scheduled. subscribeImpl then subscribes the rows and the scanner model, and on the main screen
 * subscribes to the current watchlist through m_watchlistSyncTask. Those callbacks move to the UI
 * thread, update the page tracker and the progress bar, and drive m_getActionFinished, which the
 * adapter reads through getActionFinished().
 */
package com.lannelor.activity.quotes;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import fenlemex.IWatchListData;
import fenlemex.ScannerStorageAction;
import fenlemex.WatchlistStorageMessage;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.ExpandedRowSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.quotes.BaseQuotesAdapter;
import com.lannelor.shared.activity.quotes.IQuotesSubscription;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.activity.quotes.QuotesTableRow;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.ui.table.ICriteria;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractDetailsOpenLogic;
import contract.SecType;

import control.AbstractRecord;
import control.AllowedFeatures;
import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import scanner.ScannerContent;

import utils.ChangeTrackableArrayList;
import utils.S;
import utils.SimulationValueHolder;

public class QuotesSubscription extends ParentSubscription implements IQuotesSubscription
{
    /**
     * Rows subscribed through m_recordListener. subscribeRows clears and rebuilds this list on
     * every call, and unsubscribeRow removes a row from it.
     */
    public final List<QuotesTableRow> m_subscribedVisibleRows = new ArrayList<>();
    /**
     * Rows filed as not visible. When sortingSupported() is true they hold a sorting snapshot
     * subscription, but a row is added here on the invisible branch whether or not a snapshot was
     * subscribed.
     */
    public final List<QuotesTableRow> m_subscribedInvisibleRows = new ArrayList<>();
    //non-persistent fields
    public RecordListener m_recordListener;
    public QuotesTableRowListener m_tableRowListener;
    /**
     * False while a watchlist or scanner get action is pending. Most callbacks use
     * compareAndSet(false, true), so notifyAdapterIfNeeded runs only on the change to finished and
     * not on repeated completions.
     */
    public final AtomicBoolean m_getActionFinished = new AtomicBoolean();
    /**
     * Set by subscribeImpl on CN builds when the current page has rows whose sec type maps to the
     * NULL SecType. recheckRowsWithNoSecTypesIfNeeded clears it once none are left.
     */
    public AtomicBoolean m_checkRowsWithNoSecTypes = new AtomicBoolean();
    /**
     * Raw list of QuotesTableRow for the current page, supplied by rows(List). onUnsubscribe,
     * addRow and removeRow use it directly, so it must be set before they run.
     */
    public List m_rows;
    public boolean m_pageScrolledToItemAtStart;
    public boolean m_active;
    public boolean m_needPageRefresh;
    public QuotesPageTracker m_pageTracker;
    public boolean m_pageTrackerUpdated;
    @Nullable
    public QuotesScannerModel m_quoteScannerModel;
    /**
     * When true, onUnsubscribe skips requestUnsubscribeMarketData. onUnsubscribe resets it to
     * false every time, so it covers one unsubscribe only.
     */
    public boolean m_skipMDRequest;
    /**
     * The bound BaseQuotesFragment. preBind sets it and postUnbind clears it, so progress and
     * library callbacks do nothing while no fragment is bound.
     */
    public IWatchlistSubscriptionListener m_watchlistFromCloudListener;
    /**
     * Page last passed to getAndSubscribeForWatchlist. subscribeForCurrentWatchlist compares its
     * pageId to skip a repeat request, and onScannersUpdate looks it up by equality in the updated
     * list.
     */
    public IWatchListData m_lastSubscribedWatchlist;
    @Nullable
    public String m_lastSubscribedRequestId;
    /**
     * Distinct clarification types gathered through contractClarificationType; onUnsubscribe
     * empties it.
     */
    public List m_contractClarificationTypes = new ArrayList<>();

    /**
     * Debug switch: when true, subscribeRows clears the record of each row that moves from visible
     * to invisible.
     */
    public static boolean s_dbgClearRecords = false;

    /**
     * Gets the result of the list sync started in onSubscribe. Row subscription waits for
     * onCcpSyncFinished, which ends in subscribeImpl whenever the subscription is not destroyed.
     */
    public final WatchlistToCcpStorageMgr.CcpListsSync m_ccpListSync = new WatchlistToCcpStorageMgr.CcpListsSync()
    {
        @Override
        public void onCcpSyncFinished(boolean watchlistsInSync, boolean scannersInSync)
        {
            // The sync can finish after the subscription is destroyed; in that case nothing is
            // reloaded or subscribed.
            if (!destroyed())
            {
                // If either list came back in sync, the pages are reloaded without force and a
                // bound fragment is asked to refresh before the rows are subscribed.
                if (watchlistsInSync || scannersInSync)
                {
                    reLoadPages(false);
                    @Nullable IBaseFragment fragment = fragment();
                    // The bound fragment is assumed to be a BaseQuotesFragment; any other type
                    // throws ClassCastException here.
                    if (fragment != null)
                        ((BaseQuotesFragment)fragment.getFragment()).refreshIfNeeded(false);
                }

                subscribeImpl();
            }
        }

        @Override
        public void noChangesFound(ScannerStorageAction action)
        {
            // After the base handling, the action counts as finished, and the adapter is told only
            // if this call made the change.
            super.noChangesFound(action);

            if (m_getActionFinished.compareAndSet(false, true))
                notifyAdapterIfNeeded();
        }
    };
    /**
     * Listener handed to getAndSubscribeForWatchlist and finishS3WatchlistsImport. Apart from
     * onScannersError and noChangesFound, its callbacks run their work through
     * invokeInUiThreadIfNeeded, because they touch the page tracker and the adapter.
     */
    public final WatchlistToCcpStorageMgr.IWatchlistFromCcpListener m_watchlistSyncTask = new WatchlistToCcpStorageMgr.IWatchlistFromCcpListener()
    {
        @Override
        public void onListRequestSent()
        {
            showProgressDialog();
        }

        @Override
        public void onError(WatchlistStorageMessage.WatchlistStorageAction action, String message)
        {
            hideProgressDialog();

            // Only a failed initial list action or a failed GET_AND_SUBSCRIBE gets recovery work.
            // Any other action just hides the progress bar and logs the message.
            if ((action != null)
                    && (action.initialListAction() || (action == WatchlistStorageMessage.WatchlistStorageAction.GET_AND_SUBSCRIBE)))
            {
                BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A failed initial list still marks the list action finished. Without
                        // that, subscribeForCurrentWatchlist would keep returning early at its
                        // list-finished check.
                        if (action.initialListAction())
                        {
                            WatchlistToCcpStorageMgr.setListActionFinished(true);
                            subscribeForCurrentWatchlist();
                        }
                        else if (action == WatchlistStorageMessage.WatchlistStorageAction.GET_AND_SUBSCRIBE)
                        {
                            // reload the current page if the size doesn't match
                            List curPersistentData = m_lastSubscribedWatchlist != null ? m_lastSubscribedWatchlist.quotes() : null;
                            // Example: the last subscribed watchlist holds 5 quotes and the
                            // current page shows 4, so the page is reloaded; with 5 and 5, or when
                            // either list is unknown, the adapter is only notified.
                            List currQuotes = null;
                            QuotePage page = m_pageTracker.currPage();
                            if (page != null)
                                currQuotes = page.quoteItems();
                            if (curPersistentData != null && currQuotes != null && curPersistentData.size() != currQuotes.size())
                                reloadCurrentPage();
                            else
                                notifyAdapterIfNeeded();
                            m_getActionFinished.set(true);
                        }
                    }
                });
            }

            // The message is logged for every action, including those that skip the recovery
            // above.
            if (BaseUtils.isNotNull(message))
                S.err("QuotesSubscription.IWatchlistFromCcpListener failed" + message);
        }

        @Override
        public void showProgressDialog()
        {
            QuotesSubscription.this.showProgressDialog();
        }

        @Override
        public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab tabToSelect)
        {
            BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable()
            {
                @Override
                public void run()
                {
                    // Reloads the page list without force before the bound fragment opens the
                    // library on the requested tab.
                    reLoadPages(false);

                    if (m_watchlistFromCloudListener != null)
                        m_watchlistFromCloudListener.openWatchlistLibrary(tabToSelect);
                }
            });
        }

        @Override
        public void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, final List updatedList)
        {
            S.log(String.format("QuotesSubscription.onWatchlistUpdate: action=%s, data:%s", action, updatedList));
            BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable()
            {
                @Override
                public void run()
                {
                    hideProgressDialog();

                    // On an initial list action the list is marked finished before
                    // onWatchlistUpdateImpl runs. That lets the subscribeForCurrentWatchlist call
                    // after it pass its list-finished check.
                    final boolean initial = action.initialListAction();
                    if (initial)
                        WatchlistToCcpStorageMgr.setListActionFinished(true);

                    onWatchlistUpdateImpl(action, updatedList);
                    if (initial)
                        subscribeForCurrentWatchlist();
                }
            });
        }
        @Override
        public void onScannersError(ScannerStorageAction action, String message)
        {
            // Shows the error snackbar only when both an activity and a fragment are bound. This
            // runs on the calling thread, with no UI-thread hop.
            BaseActivity activity = (BaseActivity)activity();
            IBaseFragment fragment = fragment();
            if (activity != null && fragment != null)
                BaseUIUtil.showSnackbarWithCheckMark(activity, fragment.getFragment().getView(), L.getString(R.string.SCANNER_SYSTEM_ERROR), false);
        }

        @Override
        public void onScannersUpdate(final ScannerStorageAction action, final List updatedList)
        {
            BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable()
            {
                @Override
                public void run()
                {
                    // i is -1 when the subscribed page is not in the update. In that case no page
                    // data changes and only the finished transition is reported.
                    int i = updatedList.indexOf(m_lastSubscribedWatchlist);
                    if (S.extLogEnabled())
                        S.log(String.format("QuotesSubscription.onScannersUpdate:%s/data=%s/page index=%s", action, updatedList, i));
                    if (i >= 0)
                    {
                        QuotePagePersistentItem persistentItem = (QuotePagePersistentItem)updatedList.get(i);
                        QuotePage quotePage = pageTracker().currPage();

                        // Copies the stored id and hash into the current page. Scanner parameters
                        // are overwritten only when the update carries non-empty ones, and an
                        // existing scanner model is then re-run.
                        quotePage.updateIdAndHash(persistentItem);
                        final String params = persistentItem.scannerJsonParams();
                        if (BaseUtils.isNotNull(params))
                            quotePage.scannerJsonParams(params);

                        if (m_quoteScannerModel != null)
                            m_quoteScannerModel.runScannerIfNeeded();
                    }
                    else
                        // did not track specific page for data update. just notify the adapter.
                        if (m_getActionFinished.compareAndSet(false, true))
                            notifyAdapterIfNeeded();
                }
            });
        }

        @Override
        public void noChangesFound(ScannerStorageAction action)
        {
            // Same transition-once notify as in m_ccpListSync.noChangesFound.
            if (m_getActionFinished.compareAndSet(false, true))
                notifyAdapterIfNeeded();
        }
    };

    /**
     * The page tracker comes from the overridable createPageTracker for curPageId. The
     * subscription registers itself with SubscriptionMgr when registerInSubscriptionManager
     * returns true, as it does here unless overridden.
     */
    public QuotesSubscription(BaseSubscription.SubscriptionKey key, String curPageId)
    {
        super(key);

        m_pageTracker = createPageTracker(curPageId);

        if (registerInSubscriptionManager())
            SubscriptionMgr.setSubscription(this);
    }

    @Override
    public void cleanup(Activity activity)
    {
        // Forwards to the BaseActivity overload, so the activity must be a BaseActivity.
        cleanup((BaseActivity)activity);
    }

    public ExpandedRowSubscription expandedRowSubscription()
    {
        // The child is created by createChildSubscription, which here returns an
        // ExpandedRowSubscription, so the cast holds unless a subclass changes that factory.
        return (ExpandedRowSubscription)childSubscription();
    }

    public void setToProgressState()
    {
        // Puts the adapter back into its waiting state, and notifies it only if the flag was true
        // before.
        if (m_getActionFinished.compareAndSet(true, false))
            notifyAdapterIfNeeded();
    }

    public boolean getActionFinished()
    {
        // Without CCP watchlists this always reports finished, so the adapter never waits on a get
        // action that is never sent.
        return Control.instance().allowedFeatures().allowCCPWatchlists() ? m_getActionFinished.get() : true;
    }

    public boolean listActionFinished()
    {
        // Same as getActionFinished, but for the global list action tracked by
        // WatchlistToCcpStorageMgr.
        return Control.instance().allowedFeatures().allowCCPWatchlists() ? WatchlistToCcpStorageMgr.isListActionFinished() : true;
    }

    public void contractClarificationType(String clarificationType)
    {
        // Linear contains check that keeps the list free of duplicates; order of first arrival is
        // kept.
        if ( !m_contractClarificationTypes.contains(clarificationType) )
            m_contractClarificationTypes.add(clarificationType);
    }

    public @Override ChildSubscription createChildSubscription()
    {
        return new ExpandedRowSubscription(this);
    }
    public QuotesPageTracker createPageTracker(String pageId)
    {
        return new QuotesPageTracker(pageId);
    }
    @CallSuper @Override public void preBind(IBaseFragment fragment)
    {
        // The fragment must be a BaseQuotesFragment. Listeners and the adapter are wired before
        // subscribeForCurrentWatchlist, so its notifyAdapterIfNeeded reaches the new adapter.
        // m_tableRowListener must already be set through tableRowListener(val), and an adapter
        // already set on m_recordListener is kept.
        BaseQuotesFragment quotesFragment = (BaseQuotesFragment)fragment;

        m_watchlistFromCloudListener = quotesFragment;

        m_tableRowListener.fragment(quotesFragment);

        if ( null != m_recordListener && m_recordListener.adapter()==null )
        {
            m_recordListener.adapter(quotesFragment.getCurrentAdapter());
        }

        subscribeForCurrentWatchlist();

        super.preBind(quotesFragment);
    }
    @CallSuper @Override public void postUnbind(IBaseFragment fragment)
    {
        // Reverses preBind. It drops the CCP watchlist subscription and its pending command so a
        // later bind starts a fresh request, and backs up the record listener's market-data flag
        // before detaching the adapter. The scanner model is only cleaned up, not destroyed, so
        // subscribeImpl can reuse it for the same page.
        if (m_lastSubscribedWatchlist != null)
        {
            WatchlistToCcpStorageMgr.unsubscribeForWatchList(m_lastSubscribedWatchlist);
            m_lastSubscribedWatchlist = null;
        }

        removeLastWlCommand();

        m_tableRowListener.fragment(null);
        m_recordListener.backupMktDataFlag();
        m_recordListener.adapter(null);

        m_watchlistFromCloudListener = null;

        cleanupScanModelIfNeeded();

        super.postUnbind(fragment);
    }

    public final void removeLastWlCommand()
    {
        final Control ctrl = Control.instance();
        // The stored id is cleared after removal, so a second call passes null.
        ctrl.removeCommand(m_lastSubscribedRequestId);
        m_lastSubscribedRequestId = null;
    }

    //overrides
    @CallSuper @Override public void onSubscribe()
    {
        // The |= operator does not short-circuit, so the scanner request is tried even when the
        // watchlist request was already scheduled. If either was scheduled, subscribeImpl waits
        // for onCcpSyncFinished under a fallback timer; otherwise the sync is marked finished and
        // rows are subscribed at once.
        boolean ccpListScheduled = WatchlistToCcpStorageMgr.getWatchlistFromFenleMex(WatchlistToCcpStorageMgr.createWatchlistSyncTask(m_ccpListSync));
        ccpListScheduled |= WatchlistToCcpStorageMgr.sendScannersInFenleMexListOrUpgrade(m_ccpListSync);

        if (ccpListScheduled)
            m_ccpListSync.startFallbackTimer();
        else
        {
            m_ccpListSync.setFinished();
            subscribeImpl();
        }
    }

    public void recheckRowsWithNoSecTypesIfNeeded()
    {
        // Only CN builds track rows without a sec type; other builds return at once.
        if (!AllowedFeatures.cnBuild())
            return;

        if (m_checkRowsWithNoSecTypes.get())
        {
            // When the current page no longer has any row lacking a sec type, the page is reloaded
            // and checking stops until the next subscribeImpl.
            final List rowsNoSecType = findRowsWithNoSecType(pageTracker().currPage());
            if (S.isNull(rowsNoSecType))
            {
                S.log("QuotesSubscription.NO SecTypes: All SecTypes arrived, reloading page", true);
                reloadCurrentPage();
                m_checkRowsWithNoSecTypes.set(false);
            }
        }
    }

    public void subscribeImpl()
    {
        // currPage is dereferenced below with isScanner and quoteItems, so the tracker must have a
        // current page.
        QuotePage currPage = pageTracker().currPage();

        if (AllowedFeatures.cnBuild())
        {
            List rowsWithNoSecTypes = findRowsWithNoSecType(currPage);
            m_checkRowsWithNoSecTypes.set(!S.isNull(rowsWithNoSecTypes));
            if (m_checkRowsWithNoSecTypes.get())
                S.log("QuotesSubscription.NO SecTypes: detected rows with NO SecTypes", true);
        }

        List allRows = rows();
        QuotesTableRow.logMobileplat_2207(String.format("QtSubscr.subscribe:sz=%s (curr=%s, currSize=%s)", allRows == null ? "null" : Integer.toString(allRows.size()), currPage, currPage != null ? currPage.quoteItems().size() : 0));

        // The order is: subscribe rows, register with SubscriptionMgr, call the base onSubscribe,
        // subscribe to the CCP watchlist on the main screen, then set up the scanner model.
        subscribeRows();

        if (registerInSubscriptionManager())
            SubscriptionMgr.setSubscription(this);

        super.onSubscribe();

        if (isMainQuotesScreen())
            subscribeForCurrentWatchlist();

        // A scanner page keeps its model when the model's pageId matches the page, and only
        // re-runs it. Otherwise the model is rebuilt, the action is marked pending and the adapter
        // is notified so it shows the waiting state. Non-scanner pages drop any model.
        if (currPage.isScanner())
        {
            if (m_quoteScannerModel != null && BaseUtils.equals(m_quoteScannerModel.pageId(), currPage.pageId()))
            {
                // scanner model for this page already exists
                m_quoteScannerModel.runScannerIfNeeded();
            }
            else
            {
                // The previous model, if any, is destroyed before being replaced.
                destroyScanModelIfNeeded();
                m_quoteScannerModel = new QuotesScannerModel(this);
                m_getActionFinished.set(false);
                notifyAdapterIfNeeded();
            }
        }
        else
            destroyScanModelIfNeeded();

        S.log("QuotesSubscription  subscribed quotes", true);

        allRows = rows();
        QuotesTableRow.logMobileplat_2207(String.format("QtSubscr.subscribe END:sz=%s (curr=%s, currSize=%s)", allRows != null ? Integer.toString(allRows.size()) : "null", currPage, currPage.quoteItems().size()));
    }

    public final List findRowsWithNoSecType(QuotePage currPage)
    {
        // Hidden row types are never reported. A row is returned only when its sec type string
        // maps to the NULL SecType.
        List res = BaseUIUtil.filterList(currPage.quoteItems(),
                                         new ICriteria()
        {
            @Override
            public boolean accept(Object obj)
            {
                final QuotePersistentItem quote = (QuotePersistentItem)obj;

                final WatchlistStorageMessage.WatchlistRowType rowType = quote.rowType();
                if (rowType != null && rowType.isHidden())
                    return false;

                final SecType secType = SecType.get(quote.secType());
                if (SecType.isNULL(secType))
                    return true;
                return false;
            }
        });

        return res;
    }

    public final void destroyScanModelIfNeeded()
    {
        // Nulls the field after destroy, so subscribeImpl's pageId check cannot reuse a destroyed
        // model.
        if (m_quoteScannerModel!=null)
        {
            m_quoteScannerModel.destroy();
            m_quoteScannerModel = null;
        }
    }

    public final void cleanupScanModelIfNeeded()
    {
        if ( m_quoteScannerModel != null )
        {
            // Unlike destroyScanModelIfNeeded, this keeps the model reference for later reuse.
            m_quoteScannerModel.cleanup();
        }
    }

    public final boolean isMainQuotesScreen()
    {
        // The main quotes screen is the subscription whose key equals the quote key built by
        // SubscriptionMgr.
        return BaseUtils.equals(SubscriptionMgr.createQuoteSubscriptionKey(), subscriptionKey());
    }

    @CallSuper @Override public void cleanup(IBaseFragment fragment)
    {
        super.cleanup(fragment);

        destroyScanModelIfNeeded();
    }
    @CallSuper public void cleanup(BaseActivity activity)
    {
        super.cleanup(activity);

        destroyScanModelIfNeeded();
    }

    public boolean checkFenleMexWatchlistImport()
    {
        // This and the two import checks below consult WatchlistToCcpStorageMgr only on the main
        // screen and report false everywhere else.
        return isMainQuotesScreen() ? WatchlistToCcpStorageMgr.continueWithS3ImportIfNeeded() : false;
    }

    public boolean isReservedIdWatchlistsImported()
    {
        return isMainQuotesScreen() ? WatchlistToCcpStorageMgr.isReservedIdWatchlistsImported() : false;
    }

    public boolean isRegionDefaultWatchlistsImported()
    {
        return isMainQuotesScreen() ? WatchlistToCcpStorageMgr.isRegionDefaultWatchlistsImported() : false;
    }



    /**
     * Compares the visibility of each row in m_rows with the lists from the previous pass.
     * Example: row A was visible and still is, so it costs no request. Row B was invisible and is
     * now visible, so its record and its sorting snapshot record are both queued. Row C was
     * visible and is now invisible, so its snapshot and its record are queued. All queued records
     * go out in one additive request.
     */
    public void subscribeRows()
    {
        final List recordsToSubscribe = new ArrayList();
        // Copies of the previous lists are taken before the member lists are cleared. Rows matched
        // below are removed from the copies, so whatever remains was not matched in this pass.
        final List subscribedVisibleRows = new ArrayList(m_subscribedVisibleRows);
        final List subscribedInvisibleRows = new ArrayList(m_subscribedInvisibleRows);
        m_subscribedVisibleRows.clear();
        m_subscribedInvisibleRows.clear();

        final List newVisibleRows = new ArrayList();
        final List newInvisibleRows = new ArrayList();

        final List allRows;
        // A null m_rows counts as empty. The loop works on a copy, so changes to m_rows during the
        // pass do not affect it.
        if (m_rows==null)
            allRows = new ArrayList();
        else
            allRows = new ArrayList(m_rows);

        final int num = allRows.size();

        final boolean logAsMessage = S.extLogEnabled() && SimulationValueHolder.dailyOrDevOrBeta();
        if (logAsMessage)
            S.log("subscribeRows() ----- allRows.num="+num+"; subscribedVisibleRows.num="+subscribedVisibleRows.size()+"; subscribedInvisibleRows.num="+subscribedInvisibleRows.size());
        else
            QuotesTableRow.logMobileplat_2207("QtSubscr.subscribeRows() IN: allRows.num="+num+"; subscribedVisibleRows.num="+subscribedVisibleRows.size()+"; subscribedInvisibleRows.num="+subscribedInvisibleRows.size());

        for (int i = 0; i < num; i++)
        {
            final QuotesTableRow row = (QuotesTableRow)allRows.get(i);

            // Null rows, rows without a quote item and rows whose visibility is still unknown are
            // skipped. They are not added to either new list, and they stay in the copies.
            if (row == null)
            {
                QuotesTableRow.logMobileplat_2207("QtSubscr.subscribeRows() row["+i+"] not subscribed - null");
                continue;
            }

            if (row.quoteItem() == null)
            {
                QuotesTableRow.logMobileplat_2207("QtSubscr.subscribeRows() row["+i+"] not subscribed - fake rows");
                continue;
            }

            final @Nullable Boolean visible = row.isRowVisible();
            if (visible == null)
            {
                QuotesTableRow.logMobileplat_2207("QtSubscr.subscribeRows() row["+i+"] not subscribed - row visibility state not yet known");
                continue;
            }

            // Each row is removed from both copies, so a matched row is not treated as a leftover.
            // The results also show which list held it before.
            final boolean prevSubscribedVisibility = subscribedVisibleRows.remove(row);
            final boolean prevSubscribedInvisibility = subscribedInvisibleRows.remove(row);

            if (visible)
            {
                if (!prevSubscribedVisibility)
                {
                    row.subscribeVisible(m_recordListener, true);

                    Record record = row.getRecord();

                    recordsToSubscribe.add(record);
                    newVisibleRows.add(row);

                    // The row moved from invisible to visible, so its snapshot subscription is
                    // dropped and the snapshot record joins the same request.
                    if (prevSubscribedInvisibility)
                    {
                        row.unsubscribeInvisible(m_recordListener.getSnapshotListener(), true);

                        recordsToSubscribe.add(record.getSortingSnapshotRecord());
                    }
                }

                m_subscribedVisibleRows.add(row);
            }
            else
            {
                if (!prevSubscribedInvisibility)
                {
                    final Record record = row.getRecord();
                    // Without sorting support an invisible row gets no snapshot subscription, but
                    // it is still filed in m_subscribedInvisibleRows below.
                    if (sortingSupported())
                    {
                        row.subscribeInvisible(m_recordListener.getSnapshotListener(), true);

                        recordsToSubscribe.add(record.getSortingSnapshotRecord());

                        newInvisibleRows.add(row);
                    }

                    // The row moved from visible to invisible, so its data subscription is dropped
                    // and its record is queued.
                    if (prevSubscribedVisibility)
                    {
                        row.unsubscribeVisible(m_recordListener, true);

                        recordsToSubscribe.add(record);

                        if (s_dbgClearRecords)
                            record.clear(false);
                    }
                }

                m_subscribedInvisibleRows.add(row);
            }
        }

        if (logAsMessage)
        {
            // Labelled block that only groups the diagnostic logging of leftover rows.
            AppendSubscribedRowsLog:
            {
                S.log(" subscribedVisibleRows.num=" + subscribedVisibleRows.size() + "; subscribedInvisibleRows.num=" + subscribedInvisibleRows.size());
                if (subscribedVisibleRows.size()>0)
                {
                    S.log("  subscribedVisibleRows="+subscribedVisibleRows);
                }
                if (subscribedInvisibleRows.size()>0)
                {
                    S.log("  subscribedInvisibleRows="+subscribedInvisibleRows);
                }
            }
        }
        else
            QuotesTableRow.logMobileplat_2207("QtSubscr.subscribeRows() OUT: allRows.num="+allRows.size()+"; subscribedVisibleRows.num="+subscribedVisibleRows.size()+"; subscribedInvisibleRows.num="+subscribedInvisibleRows.size());

        // Leftover rows from both copies go to unsubscribeRows, which adds any record it returns
        // to the same request.
        unsubscribeRows(recordsToSubscribe, subscribedVisibleRows);
        unsubscribeRows(recordsToSubscribe, subscribedInvisibleRows);

        final int newVisibleNum = newVisibleRows.size();
        final int newInvisibleNum = newInvisibleRows.size();
        final int rleSize = recordsToSubscribe.size();

        if (logAsMessage)
        {
            S.log("  newVisibleRows.num=" + newVisibleNum + "; newInvisibleRows.num=" + newInvisibleNum + "; recordsToSubscribe.num=" + rleSize);
            if (newVisibleRows.size()>0)
            {
                S.log("  newVisibleRows="+newVisibleRows);
            }
            if (newInvisibleRows.size()>0)
            {
                S.log("  newInvisibleRows="+newInvisibleRows);
            }
            if (recordsToSubscribe.size()>0)
            {
                S.log("   records[num="+recordsToSubscribe.size()+"]="+recordsToSubscribe);
            }
        }
        else
            QuotesTableRow.logMobileplat_2207("QtSubscr.subscribeRows() newVisibleRows.num="+newVisibleNum+"; newInvisibleRows.num="+newInvisibleNum+"; recordsToSubscribe.num="+rleSize);

        // The whole pass produces at most one request; an empty list sends nothing.
        requestSubscribeMarketData(recordsToSubscribe);

        QuotesTableRow.logMobileplat_2207("QtSubscr.subscribeRows() END sz="+allRows.size());
    }

    public void requestSubscribeMarketData(final List recordsToSubscribe)
    {
        if ( !recordsToSubscribe.isEmpty() )
        {
            // Only the records in the list are sent, through an additive request.
            Control.instance().requestAdditiveMktData(recordsToSubscribe);
        }
    }

    /**
     * Appends to recordsToUnsubscribe the non-null record that unsubscribeRow returns for each
     * row.
     */
    public final void unsubscribeRows(final List recordsToUnsubscribe, final List rows)
    {
        for (final Iterator i = rows.iterator(); i.hasNext();)
        {
            final QuotesTableRow row = (QuotesTableRow)i.next();

            final Record rle = unsubscribeRow(row);
            if (rle!=null)
            {
                recordsToUnsubscribe.add(rle);
            }
        }
    }

    /**
     * Unsubscribes every row in m_rows whatever its visibility, then sends a full requestMktData
     * unless skipped or there are no rows. It resets the CCP sync state and forgets the last
     * watchlist, so the next subscribe syncs and requests again.
     */
    public @CallSuper @Override void onUnsubscribe()
    {
        if (S.extLogEnabled())
            S.log("QuotesSubscription.unsubscribe() subscribedVisible "+m_subscribedVisibleRows.size()+"; subscribedInvisible "+m_subscribedInvisibleRows.size());

        super.onUnsubscribe();

        // unsubscribe all rows ignoring visibility
        for (Iterator i=m_rows.iterator(); i.hasNext();)
        {
            QuotesTableRow row = (QuotesTableRow)i.next();
            unsubscribeRow(row);
        }

        if (!m_skipMDRequest && !m_rows.isEmpty())
            requestUnsubscribeMarketData();
        m_skipMDRequest = false;

        m_ccpListSync.resetState();
        m_lastSubscribedWatchlist = null;

        m_contractClarificationTypes.clear();

        S.log("QuotesSubscription unsubscribed quotes", true);
    }

    /**
     * Returns the sorting snapshot record when the row was in the invisible list, the data record
     * when it was only in the visible list, and null when it was in neither. If the row was in
     * both lists, both are unsubscribed but only the snapshot record is returned.
     */
    public final Record unsubscribeRow(final QuotesTableRow row)
    {
        Record rle = null;

        Record returnMdRle = null;
        Record returnSnapshotRle = null;

        if (m_subscribedVisibleRows.remove(row))
        {
            row.unsubscribeVisible(m_recordListener, true);

            returnMdRle = row.getRecord();
            rle = returnMdRle;
        }

        if (m_subscribedInvisibleRows.remove(row))
        {
            row.unsubscribeInvisible(m_recordListener.getSnapshotListener(), true);

            // A row with no record yields no snapshot record.
            returnSnapshotRle = row.getRecord() != null ? row.getRecord().getSortingSnapshotRecord() : null;
            rle = returnSnapshotRle;
        }

        return rle;
    }

    @Override
    public void resubscribe()
    {
        // The market-data request is skipped because onSubscribe follows at once. The scanner
        // model is destroyed so subscribeImpl builds a new one instead of reusing it by pageId.
        m_skipMDRequest = true;
        onUnsubscribe();

        destroyScanModelIfNeeded();
        onSubscribe();
    }

    /**
     * Replaces the row list, which must not be null because it is iterated below. The first
     * expanded row chooses the expanded-row child: with none the child is unsubscribed, with a
     * different key it is switched to the new key and chart params, and with an equal key it is
     * left alone.
     */
    public void rows(final List rows)
    {
        m_rows = rows;

        QuotesTableRow neededRow = null;

        for (QuotesTableRow row : (List<QuotesTableRow>)m_rows)
            if (row.expanded())
            {
                neededRow = row;
                break;
            }

        final ChildSubscription subscription = expandedRowSubscription();
        final Object currentSubKey = subscription.key();

        if (neededRow == null)
            subscription.unsubscribe(currentSubKey, true);
        else
        {
            final ConidEx neededRowExchObj = neededRow.expanderSubscriptionKey();

            if (!BaseUtils.equals(currentSubKey, neededRowExchObj))
            {
                subscription.unsubscribe(currentSubKey, true);
                subscription.key(neededRowExchObj, neededRow.chartParams());
            }
        }
    }

    public @NonNull @Override QuotesPageTracker pageTracker() { return m_pageTracker; }
    public @Override void pageTrackerUpdated(boolean pageTrackerUpdated) { m_pageTrackerUpdated = pageTrackerUpdated; }
    public boolean sortingSupported() { return true; }

    public void addQuoteRow(QuotePage quotePage, QuotePersistentItem quote, boolean forceSubscribe)
    {
        QuotesPageTracker.addQuote(quotePage, quote);
        addRow(new QuotesTableRow(quote), forceSubscribe);
    }
    public void addRow(QuotesTableRow row)
    {
        addRow(row, false);
    }
    public void addRow(QuotesTableRow row, boolean forceSubscribe)
    {
        // The insert index is size minus one, so the new row goes just before the last row.
        // Example: with 3 rows the index is 2, the new row becomes third and the old last row
        // stays last; with 0 rows the index is 0.
        int indx = rows().size() > 0 ? rows().size() - 1 : 0;
        addRow(row, forceSubscribe , indx);
    }
    public void addRow(QuotesTableRow row, boolean forceSubscribe , int index)
    {
        // An index outside 0..size falls back to appending and logs an error.
        if (index <= m_rows.size() && index >= 0)
            m_rows.add(index, row);
        else
        {
            m_rows.add(row); // adding at the end
            S.err(String.format("QuotesSubscription: error during added row's index=%s calculation, list size=%s", index, m_rows.size()));
        }
        row.setRowListener(m_tableRowListener);
        // The row's data is subscribed only while this subscription is active; the row is not
        // added to the subscribed lists here. The page tracker is then persisted.
        if (subscribed())
            row.subscribe(m_recordListener, forceSubscribe);

        m_pageTracker.store();
    }
    public void removeQuoteRow(QuotePage quotePage, QuotesTableRow row)
    {
        // Removes the quote from the page's persistent items first, then drops the row and its
        // subscriptions.
        QuotesPageTracker.remove(quotePage, row.quoteItem());

        removeRow(row);
    }
    public void removeRow(QuotesTableRow row)
    {
        m_rows.remove(row);
        unsubscribeRow(row);

        // If the removed row owned the expanded child subscription, that child is stopped too.
        checkExpandedOnRowUnsubscribe(row);

        m_pageTracker.store();
    }
    /**
     * Brings a scanner page's quote items in line with the scanner result. Example: the page holds
     * A and B and the result is B and C, so A is removed and C is added. actionChanged is taken
     * before the page-type check, so the action is marked finished even when the call is ignored.
     */
    public void syncScannerRows(final List conidExList)
    {
        final QuotePage currPage = pageTracker().currPage();
        final boolean actionChanged = m_getActionFinished.compareAndSet(false, true);

        if (!currPage.isScanner())
        {
            S.log(String.format("QuotesSubscription.syncScannerRows: ignored sine page type=%s", currPage.pageType()));
            return;
        }

        // Both differences are computed on the worker thread; the page is changed only inside the
        // UI-thread runnable.
        AWorker.instance().addTask(new Runnable()
        {
            @Override
            public void run()
            {
                final ChangeTrackableArrayList quoteItems = currPage.quoteItems();
                final List toRemove = BaseUIUtil.filterList(quoteItems, new ICriteria()
                {
                    @Override
                    public boolean accept(Object object)
                    {
                        return accept((QuotePersistentItem)object);
                    }

                    public boolean accept(QuotePersistentItem quoteItem)
                    {
                        // if not exist - remove
                        return !conidExList.contains(quoteItem.conidEx());
                    }
                });
                final List toAdd = BaseUIUtil.filterList(conidExList, new ICriteria()
                {
                    @Override
                    public boolean accept(Object object)
                    {
                        return accept((ConidEx)object);
                    }

                    public boolean accept(ConidEx item)
                    {
                        // if not found at list of persistent items, add item
                        return !quoteItems.contains(new QuotePersistentItem(item));
                    }
                });
                S.log(String.format("QuotesSubscription.syncScannerRows: toRemove=%s, toAdd=%s, income=%s", toRemove.size(), toAdd.size(), conidExList), true);

                // With no differences the page is reloaded only if this call finished the pending
                // action.
                if (!S.isNull(toAdd) || !S.isNull(toRemove))
                    BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!S.isNull(toRemove))
                                currPage.quoteItems().removeAll(toRemove);

                            for (Object item:toAdd)
                            {
                                final ConidEx conidEx = (ConidEx)item;

                                QuotePersistentItem quoteItem = new QuotePersistentItem(conidEx);
                                QuotesPageTracker.addQuote(currPage, quoteItem);
                            }

                            // The page is persisted and its dirty flag reset, because the change
                            // came from the scanner and not from the user.
                            m_pageTracker.store();
                            currPage.resetDirtyFlag();
                            if (m_recordListener !=null)
                                m_recordListener.adapter();

                            // If no adapter is attached to reload, the tracker is flagged as
                            // updated so a later refresh picks up the change.
                            if (!reloadCurrentPage())
                                pageTrackerUpdated(true);
                        }
                    });
                else if (actionChanged)
                    BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            reloadCurrentPage();
                        }
                    });
            }
        });
    }
    /**
     * Returns true only when an adapter was attached and asked to reload; callers use false to
     * fall back to flagging the tracker.
     */
    public final boolean reloadCurrentPage()
    {
        QuotesAdapter adapter = m_recordListener != null ? m_recordListener.adapter() : null;
        if (adapter != null)
        {
            adapter.reloadCurrentPage();

            return true;
        }

        return false;
    }

    public void saveChangedScanner(final ScannerContent scannerContent)
    {
        // Runs on the UI thread after a 300 ms delay. A watchlist page is refused with an error
        // log; a scanner page stores the encoded JSON, is marked dirty and is persisted.
        BaseTwsPlatform.invokeInUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                QuotePage currPage = pageTracker().currPage();

                if (currPage.isWatchlist())
                    S.err("QuotesSubscription.saveChangedScanner: got saveScanner for Watchlist=" + currPage);
                else
                {
                    currPage.scannerJsonParams(scannerContent.encodeJSON().toString());
                    currPage.setDirtyFlag();
                    pageTracker().store();
                }
            }
        }, 300L);
    }
    /**
     * Records for deleted rows are sent in one additive request. Each record is the one returned
     * by unsubscribeRow.
     */
    public void unsubscribeAndDelete(final List quotesToDelete)
    {
        // Unlike removeRow, this does not update the page's persistent items or store the page
        // tracker.
        if ( !quotesToDelete.isEmpty() )
        {
            List recordsToUnsubscribe = new ArrayList();

            for (int i=0; i<quotesToDelete.size(); i++)
            {
                QuotesTableRow row = (QuotesTableRow)quotesToDelete.get(i);
                final Record rle = unsubscribeRow(row);
                m_rows.remove(row);

                checkExpandedOnRowUnsubscribe(row);

                if (rle != null)
                    recordsToUnsubscribe.add(rle);
            }

            if (!recordsToUnsubscribe.isEmpty())
                Control.instance().requestAdditiveMktData(recordsToUnsubscribe);
        }
    }
    public final void checkExpandedOnRowUnsubscribe(QuotesTableRow row)
    {
        final ChildSubscription subscription = childSubscription();
        final AbstractRecord record = row.record();

        // The child is stopped only when its key equals the row record's conidExchObj.
        if ((record != null) && BaseUtils.equals(record.conidExchObj(), subscription.key()))
            subscription.unsubscribe(record.conidExchObj(), true);
    }

    public void requestUnsubscribeMarketData()
    {
        // Sent after every row was unsubscribed in onUnsubscribe, as a full request rather than an
        // additive one.
        Control.instance().requestMktData();
    }

    public void reLoadPages()
    {
        // The no-argument form always forces the reload.
        reLoadPages(true);
    }
    public void reLoadPages(boolean force)
    {
        S.log("QuotesSubscription.reLoadPages(addDefPageIfNeeded="+force+")");
        pageTracker().reLoadPages(force);
        // Flags the tracker as updated so the fragment knows the page list changed.
        pageTrackerUpdated(true);
    }

    /**
     * Returns early unless this is the main screen, the user is logged in, the CCP feature for the
     * page type is allowed, the list action has finished, and any page id is known to the CCP
     * storage. A request is sent only when the page id differs from the last subscribed one.
     */
    public final void subscribeForCurrentWatchlist()
    {
        if (!isMainQuotesScreen())
            return;

        final Control ctrl = Control.instance();
        if (!ctrl.isLoggedIn())
            return;

        QuotePage currPage = pageTracker().currPage();
        final boolean isWatchlist = currPage.isWatchlist();

        if (isWatchlist && !ctrl.allowedFeatures().allowCCPWatchlists())
            return;

        if (currPage.isScanner() && !ctrl.allowedFeatures().allowCCPScanners())
            return;

        // wait load/sync ending of watchlist list.
        final boolean watchlistListFinished = WatchlistToCcpStorageMgr.isListActionFinished();
        if (!watchlistListFinished)
        {
            S.log("IGNORED subscribeForCurrentWatchlist - ListAction is NOT finished");
            return;
        }

        String pageId = currPage.pageId();
        if (BaseUtils.isNotNull(pageId))
        {
            if (S.isNull(WatchlistToCcpStorageMgr.findPageById(pageId)))    // page with this ID is not known to the CCP storage
                return;
        }

        QuotePagePersistentItem curPageAsWatchlistData = new QuotePagePersistentItem(currPage);
        pageId = curPageAsWatchlistData.pageId();

        if (BaseUtils.isNotNull(pageId))
        {
            if ( m_lastSubscribedWatchlist==null || !BaseUtils.equals(pageId, m_lastSubscribedWatchlist.pageId()) )
            {
                // subscribe only if page was changed
                removeLastWlCommand();

                m_lastSubscribedWatchlist = curPageAsWatchlistData;

                // The action is marked pending before the worker task runs, and the adapter is
                // notified below so it shows the waiting state.
                m_getActionFinished.set(false);
                AWorker.instance().addTask(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The field is read when the task runs, so a later page switch or a
                        // postUnbind that nulls it decides what gets requested.
                        IWatchListData lastSubscribedWatchlist = m_lastSubscribedWatchlist;
                        if (lastSubscribedWatchlist != null)
                            m_lastSubscribedRequestId = WatchlistToCcpStorageMgr.getAndSubscribeForWatchlist(lastSubscribedWatchlist, m_watchlistSyncTask);
                    }
                });

                notifyAdapterIfNeeded();
            }
        }
        else
        {
            // fake Watchlist reached that.
            m_getActionFinished.set(true);

            if (isWatchlist)
                notifyAdapterIfNeeded();

            if  (!curPageAsWatchlistData.isLocalEmptyWatchlist())
                S.err("QuotesSubscription.subscribeForCurrentWatchlist: failed to subscribe for CCP Watchlist since ID is missing ");
        }
    }
    public final void onWatchlistUpdateImpl(WatchlistStorageMessage.WatchlistStorageAction action, List updatedList)
    {
        // Pages are reloaded for initial list actions, or for hash-saving actions that carry data.
        // The tracker is flagged only if that reload reports a change.
        if (action.initialListAction() ||
            (action.saveHashValue() && !S.isNull(updatedList)))
            if (pageTracker().reloadPagesIfNeededOrSyncCloudDataOnly())
                pageTrackerUpdated(true);
        if (action.equals(WatchlistStorageMessage.WatchlistStorageAction.GET_AND_SUBSCRIBE))
        {
            m_getActionFinished.set(true);
            notifyAdapterIfNeeded();
        }
        if (m_watchlistFromCloudListener != null)
            m_watchlistFromCloudListener.refreshIfNeeded(true);
    }

    public final void notifyAdapterIfNeeded()
    {
        // Does nothing while no record listener or adapter is attached.
        final BaseQuotesAdapter adapter = m_recordListener != null ? m_recordListener.adapter() : null;
        if (adapter != null)
            adapter.notifyChange();
    }

    public final void hideProgressDialog()
    {
        // Always posted to the UI thread, and only acts while a fragment is bound.
        BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable()
        {
            @Override
            public void run()
            {
                if (m_watchlistFromCloudListener != null)
                    m_watchlistFromCloudListener.hideProgressBar();
            }
        });
    }
    public final void showProgressDialog()
    {
        BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable()
        {
            @Override
            public void run()
            {
                if (m_watchlistFromCloudListener != null)
                    m_watchlistFromCloudListener.showProgressBar();
            }
        });
    }

    public void onConfirmS3WatchlistsImport(final boolean confirm)
    {
        // Finishing the import runs on the worker thread. Whether or not the list changed,
        // subscription to the current watchlist continues on the UI thread.
        AWorker.instance().addTask(new Runnable()
        {
            @Override
            public void run()
            {
                WatchlistToCcpStorageMgr.finishS3WatchlistsImport(confirm, m_watchlistSyncTask, new WatchlistToCcpStorageMgr.IChangedListener()
                {
                    @Override
                    public void changedList()
                    {
                        // list changed - continue with Subscription
                        BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                subscribeForCurrentWatchlist();
                            }
                        });
                    }

                    @Override
                    public void unchangedList()
                    {
                        // list unchanged - just continue with Subscription
                        BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                subscribeForCurrentWatchlist();
                            }
                        });
                    }
                });
            }
        });
    }


    public void openContractDetails(FragmentActivity a, Record record,Runnable onContractDetailsLoadedForSecTypeCN)
    {
        // Each opening uses a new hourglass state, with the record's conidExch and sec type.
        new ContractDetailsOpenLogic().open(new StatefullSubscription.MdRequestHourglassState(),a, record.conidExch(), record.secType(), onContractDetailsLoadedForSecTypeCN);
    }

    public List contractClarificationTypes()
    {
        return m_contractClarificationTypes;
    }

    @Override
    public boolean subscribeWhenNotLoggedin() { return false; }
    public boolean registerInSubscriptionManager()
    {
        // Subclasses can return false to stay out of SubscriptionMgr, both in the constructor and
        // in subscribeImpl.
        return true;
    }
    public boolean isActive()
    {
        return m_active;
    }
    public void markActive(boolean val)
    {
        m_active = val;
    }
    public void needPageRefresh(boolean val)
    {
        m_needPageRefresh =val;
    }
    public boolean needPageRefresh()
    {
        return m_needPageRefresh;
    }
    public void pageScrolledToItemAtStart(boolean val)
    {
        m_pageScrolledToItemAtStart =val;
    }
    public boolean pageScrolledToItemAtStart()
    {
        return m_pageScrolledToItemAtStart;
    }
    public boolean pageTrackerUpdated()
    {
        return m_pageTrackerUpdated;
    }
    public void skipMDRequest()
    {
        // Makes the next onUnsubscribe skip its market-data request; that onUnsubscribe then
        // resets the flag.
        m_skipMDRequest = true;
    }
    public void dropSkipMDRequest()
    {
        m_skipMDRequest = false;
    }
    @Override
    public WatchlistToCcpStorageMgr.IWatchlistFromCcpListener watchlistFromCcpListener()
    {
        return m_watchlistSyncTask;
    }
    @Override
    public List rows()
    {
        return m_rows;
    }

    public QuotesTableRowListener tableRowListener()
    {
        return m_tableRowListener;
    }

    public void tableRowListener(QuotesTableRowListener val)
    {
        m_tableRowListener = val;
    }


    public RecordListener recordListener()
    {
        return m_recordListener;
    }

    public void recordListener(RecordListener recordListener)
    {
        m_recordListener = recordListener;
    }


}
