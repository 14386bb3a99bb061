/*
 * Drives a tabbed, swipeable watchlist screen. The fragment inflates a layout with a loading panel
 * and a quotes panel, and builds a TabLayout with one tab per page from the page tracker. On first
 * resume it creates a QuotePageSwiper whose onBeforeChange and onAfterChange hooks save,
 * unsubscribe and resubscribe each page's adapter as the user moves between pages. Tabs and swiper
 * stay in step: selecting a tab calls gotoPage, and a finished page change reselects the tab at
 * the tracker's page index. Dialogs for adding, renaming and importing pages, activity results for
 * edited symbols, columns and tabs, and the prefix ticker search all lead back to refreshIfNeeded,
 * registerPage or gotoPage, and many of these dereference m_pageSwiper or m_tabView, so they
 * expect onViewCreatedGuarded and onResumeGuarded to have run.
 */
package com.lannelor.activity.quotes;

import amc.persistent.QuotePersistentItem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.fenlemex.QuotesPageNameFilter;
import com.lannelor.activity.fenlemex.WatchlistLibraryWebAppActivity;
import com.lannelor.activity.fenlemex.WatchlistLibraryWebAppSubscription;
import com.lannelor.activity.columnchooser.WebAppColumnsChooserActivity;
import com.lannelor.activity.quotes.edit.QuoteTabEditActivity;
import com.lannelor.activity.selectcontract.LightweightSearcher;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.quotes.BaseQuotesAdapter;
import com.lannelor.shared.activity.quotes.IQuotesAdapter;
import com.lannelor.shared.activity.quotes.IQuotesTableRowListener;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.activity.quotes.QuotesTableRow;
import com.lannelor.shared.activity.scanners.BaseScannerActLogic;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.crypto.ContractClarificationUILogic;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.IconDialog;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.IPageProvider;
import com.lannelor.shared.ui.PageSwiper;
import com.lannelor.shared.ui.component.PerformanceStatMgr;
import com.lannelor.shared.ui.component.VerticalEllipsisForConfig;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.CtExpanderDataProvider;
import com.lannelor.shared.ui.table.DividerItemDecoration;
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.shared.ui.tooltip.Tooltip;
import com.lannelor.shared.ui.tooltip.TooltipFactory;
import com.lannelor.shared.ui.tooltip.TooltipType;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.IInputDialogCallback;
import com.lannelor.shared.util.QueryContractStarter;
import com.lannelor.ui.table.LayoutManager;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.tabs.TabLayout;

import contract.ConidEx;

import control.Control;
import control.Record;

import crypto.ContractClarificationOrigin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

import scanner.ScannerContent;

import utils.BaseDeviceInfo;
import utils.ICallback;
import utils.S;
import utils.TwsLocalBroadcastObserver;
import ui.table.IExpanderDataProvider;

/**
 * Generic over the subscription type, but most code here goes through quotesSubscription() or
 * casts getSubscription() to QuotesSubscription rather than using T.
 */
public abstract class BaseRegularQuotesFragment<T extends QuotesSubscription> extends BaseQuotesFragment<T> {
    /**
     * Bundle key under which a caller may pass a string resource id to replace the rename dialog's
     * title; onCreateRenamePageDialog falls back to RENAME_WATCHLIST when the key is absent.
     */
    public static final String RENAME_PAGE_TITLE = "BaseQuotesFragment.Dialog.Rename.PageTitle";
    /**
     * Delay in milliseconds between frames of the loading dots, and before the first frame after
     * showProgressBar.
     */
    private static final int ANIMATION_DELAY = 300;

    private View m_quotesLayout;
    private View m_loadingLayout;
    private TextView m_loadingSign;
    private EditText m_pageNameEditor;
    private EditText m_pageRenameEditor;
    private QuotePageSwiper m_pageSwiper;
    private TabLayout m_tabView;
    /**
     * Three states: null until displayImportDialogIfNeeded runs, then whether an import dialog was
     * requested. onAttachGuarded shows the watchlist library tooltip only for the false case.
     */
    private Boolean m_needsFenleMexImport;

    // animates the loading dots while the list action is still in progress
    private final Runnable m_loadingRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every ANIMATION_DELAY ms until the subscription reports the list
            // action finished or the fragment has no activity; either condition ends the chain
            // without an explicit cancel.
            if (! ((QuotesSubscription) getSubscription()).listActionFinished() && getActivity() != null) {
                CharSequence text = m_loadingSign.getText();
                // Cycles the text "" → "." → ".." → "..." → "", because a three-character text is
                // reset to empty on the next frame.
                m_loadingSign.setText(text.length() < 3 ? text + "." : "");
                m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
            }
        }
    };

    /**
     * Logs construction only when full logging is switched on.
     */
    public BaseRegularQuotesFragment() {
        if (Control.logAll()) {
            S.debug("BaseQuotesFragment()");
        }
    }

    /**
     * The current index comes from the page tracker, not from the swiper, so it is valid before
     * the swiper exists.
     */
    @Override
    public int currentPageIndex() { return pageTracker().pageIndex(); }

    @Override
    public void onAttachGuarded(@NonNull Context context) {
        super.onAttachGuarded(context);
        // Only Boolean.FALSE shows the tooltip: a null flag (import check not yet made) or true
        // (import dialog requested) skips it.
        if (m_needsFenleMexImport != null && ! m_needsFenleMexImport) {
            final Tooltip wlToolTip;
            wlToolTip = TooltipFactory.instance().getTooltipByType(context, TooltipType.WATCHLIST_LIBRARY, Gravity.TOP | Gravity.END);
            // Anchors the tooltip on the vertical ellipsis icon in the activity's layout, which is
            // looked up through the activity rather than the fragment view.
            final View view = getActivity().findViewById(R.id.vertical_ellipsis_icon_id);
            ((BaseActivity) getActivity()).showTooltip(wlToolTip, view);
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the returned view is attached by the
        // fragment machinery.
        View view = inflater.inflate(R.layout.quotes_new, container, false);
        m_quotesLayout = view.findViewById(R.id.quotes_layout);
        m_loadingLayout = view.findViewById(R.id.loading_layout);
        m_loadingSign = view.findViewById(R.id.loading_sign);
        // The add-tab control opens the add-page dialog (id 103) only while the page count is
        // below pageNumberLimit. At the limit it shows a snackbar naming the limit and calls
        // gotoPage with the current index, so the swiper is asked for the page it already shows.
        view.findViewById(R.id.add_tab_text).setOnClickListener(v -> {
            QuotesPageTracker pageTracker = pageTracker();
            if (pageTracker != null) {
                if (pageTracker.pagesCount() < pageNumberLimit()) {
                    showDialog(103);
                } else {
                    BaseUIUtil.showSnackbarWithCheckMark(getActivity(), getView(),
                                                         L.getString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED,
                                                                     Integer.toString(pageNumberLimit())), false);
                    m_pageSwiper.gotoPage(currentPageIndex());
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreatedGuarded(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Tabs are built here from the page tracker; the swiper they drive is created later, in
        // onResumeGuarded.
        createPageIndicator();
        // With no current page holder the tab strip starts disabled; QuotePageSwiper.onAfterChange
        // enables it once the first page change completes.
        if (getCurrPageControlHolder() == null) {
            m_tabView.setEnabled(false);
        }
        // A lifecycle-bound observer for the scroll-up local broadcast, so it follows the view
        // lifecycle; on receipt it smooth-scrolls the current page's list, checking swiper, holder
        // and list for null in turn.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("com.lannelor.SCROLL_UP_ACTION"),
                                                                                         (context, intent) -> {
                                                                                             if (m_pageSwiper != null) {
                                                                                                 PageSwiper.PageControlHolder currPageControlHolder = m_pageSwiper.getCurrPageControlHolder();
                                                                                                 if (currPageControlHolder != null) {
                                                                                                     OneWayScrollPaceableRecyclerView view1 = currPageControlHolder.listView();
                                                                                                     if (view1 != null) {
                                                                                                         view1.smoothScrollToPosition(-10);
                                                                                                     }
                                                                                                 }
                                                                                             }
                                                                                             // The observer callback is a Kotlin function type,
                                                                                             // so the lambda must return Unit.
                                                                                             return Unit.INSTANCE;
                                                                                         }));
    }

    @Override
    public void onResumeGuarded() {
        // One-time setup while no swiper exists. An active subscription keeps its existing row
        // listener, which is only rebound to this fragment; an inactive one gets a new listener
        // registered on it.
        if (m_pageSwiper == null) {
            if (! quotesSubscription().isActive()) {
                m_tableRowListener = new QuotesTableRowListener(this);
                quotesSubscription().tableRowListener(m_tableRowListener);
            } else {
                m_tableRowListener = quotesSubscription().tableRowListener();
                m_tableRowListener.fragment(this);
            }

            // All pages are populated up front only when PageSwiper allows preload and the total
            // item count across pages is at most ALL_PAGES_ITEMS_COUNT_THRESHOLD (1000). For
            // example 1200 items keeps populateOnlyCurrentPage true, while 800 items sets it
            // false.
            boolean populateOnlyCurrentPage = true;
            if (PageSwiper.isUsingPreload()) {
                int allPagesItemsCount = pageTracker().getAllPagesItemsCount();
                if (allPagesItemsCount > ALL_PAGES_ITEMS_COUNT_THRESHOLD) {
                    S.log(String.format("QuotesActivity populating only one current page since all pages items %s > %s", allPagesItemsCount, ALL_PAGES_ITEMS_COUNT_THRESHOLD), true);
                } else {
                    populateOnlyCurrentPage = false;
                }
            } else {
                S.log("QuotesActivity populating only one current page based on PageSwiper.preload value.", true);
            }

            m_pageSwiper = new QuotePageSwiper(this, (ViewFlipper) getView().findViewById(R.id.swiper), populateOnlyCurrentPage);
            // A search requested before the swiper existed was parked in m_toSearchFor; it is
            // replayed now that pages can be shown.
            searchForTickerIfNeeded();
        }

        // After the superclass resumes, the current page's scroll state is restored and a lone row
        // may be expanded; getCurrentAdapter is dereferenced without a null check, so a current
        // page holder is expected at this point.
        super.onResumeGuarded();
        restoreCurrentPage();
        getCurrentAdapter().expandSingleRowIfNecessary();
        m_pageSwiper.requestFocus();
    }

    @Override
    public QuotesAdapter getCurrentAdapter() {
        // Returns null both before the swiper exists and when it has no current page holder;
        // onExpandedRowDataUpdate checks for that, several other callers do not.
        if (m_pageSwiper != null) {
            PageSwiper.PageControlHolder currPageControlHolder = getCurrPageControlHolder();
            return currPageControlHolder != null ? (QuotesAdapter) currPageControlHolder.pageAdapter() : null;
        } else
            return null;
    }

    @Override
    public QuotesAdapter createQuotesAdapter(QuotePage page, boolean populateOnlyCurrentPage) {
        // Each page gets its own adapter, all sharing the fragment's row listener and the
        // subscription; layoutType selects the column layout ("WATCHLIST" unless a subclass
        // overrides it).
        return new RegularQuotesAdapter(this,
                                        page,
                                        populateOnlyCurrentPage,
                                        m_tableRowListener,
                                        quotesSubscription(), layoutType());
    }

    @Override
    public void hideProgressBar() {
        // The loading and quotes panels are shown one at a time; hiding progress does not cancel
        // the dot runnable, which stops by itself once listActionFinished is true.
        m_loadingLayout.setVisibility(View.GONE);
        m_quotesLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgressBar() {
        m_loadingLayout.setVisibility(View.VISIBLE);
        m_quotesLayout.setVisibility(View.GONE);
        // Starts the dot animation chain described at m_loadingRunnable.
        m_loadingSign.postDelayed(m_loadingRunnable, ANIMATION_DELAY);
    }

    @Override
    public void openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab libraryTab) {
        S.log(" openWatchlistLibrary:" + libraryTab);
        // Before opening the library, progress is hidden and any pending page-tracker update is
        // applied through refreshIfNeeded(false).
        hideProgressBar();
        refreshIfNeeded(false);
        // Falls back to the top-most activity when the fragment has none, so the import dialog's
        // Yes button can still open the library; if neither exists only a log line is written.
        Activity act = getActivityIfSafe();
        if (act == null) {
            act = SharedFactory.topMostActivity();
        }
        if (act != null) {
            act.startActivity(WatchlistLibraryWebAppActivity.createIntent(act,
                                                                          WatchlistLibraryWebAppSubscription.ScreenOpenMode.FROM_CONFIGURATION,
                                                                          libraryTab));

        } else {
            S.log("BaseRegularQuotesFragment.openWatchlistLibrary failed, no activity found");
        }
    }

    @Override
    public void refreshIfNeeded(boolean refreshTabs) {
        QuotesSubscription quotesSubscription = quotesSubscription();
        // The flag is set by setActivityResult for column edits and by onTabsEdited; when it is
        // false nothing below runs.
        boolean pageRefreshNeeded = quotesSubscription.pageTrackerUpdated();
        QuotesTableRow.logMobileplat_2207("BaseQuotesFragment.refreshIfNeeded() pageTrackerUpdated=" + pageRefreshNeeded);
        // Clearing the flag first makes a nested call a no-op. The subscription is unsubscribed
        // and its record listener cleared before refreshView rebuilds the pages, and resubscribed
        // only after, then data availability, scroll state and tabs are redone.
        if (pageRefreshNeeded) {
            // initTabs only appends tabs, so the old ones are removed first; otherwise each
            // refresh would duplicate every tab.
            m_tabView.removeAllTabs();
            quotesSubscription.pageTrackerUpdated(false);
            QuotesTableRow.logMobileplat_2207(" page or pages was changed - refresh pageSwiper view");
            quotesSubscription.onUnsubscribe();
            quotesSubscription.recordListener(null);
            m_pageSwiper.refreshView();
            quotesSubscription.onSubscribe();
            checkDataAvailability();
            restoreCurrentPage();
            ignoreInitialTabIndex(refreshTabs);
            initTabsAndUpdateIndicators();
        }
    }

    @Override
    public void restoreCurrentPage() {
        PageSwiper.PageControlHolder currPageControlHolder = getCurrPageControlHolder();
        if (currPageControlHolder != null) {
            // Hands the current list to its adapter so it can reapply the scroll state saved by
            // onBeforeChange.
            getCurrentAdapter().restore(currPageControlHolder.listView());
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle data, final Activity activity) {
        // Dialog ids handled here: 103 add page, 5 rename page, 141 watchlist import, 202 unsync
        // columns, 80 sync columns; any other id goes to the superclass.
        switch (id) {
            case 103: // add page
                return onCreateAddPageDialog(id);
            case 5: // rename page
                return onCreateRenamePageDialog(id, data);
            case 141: { // watchlist import
                final WatchlistToCcpStorageMgr.LibraryTab libraryTab;
                // The library tab arrives serialised in the bundle from
                // displayImportDialogIfNeeded; no bundle or no key means the S3 import case, which
                // has no tab.
                if (data != null && data.containsKey("com.lannelor.activity.ccp_cloud.watchlist.tab")) {
                libraryTab = (WatchlistToCcpStorageMgr.LibraryTab) data.getSerializable("com.lannelor.activity.ccp_cloud.watchlist.tab");
                } else {
                libraryTab = null;
                }
                S.log("BaseQuotesFragment: show WATCH_LIST_CCP_S3_IMPORT_DIALOG, libraryTab=" + libraryTab, true);
                String message;
                // The SYSTEM tab gets a message about predefined lists with the app's
                // white-labelled name put in; the USER tab and the null case share the generic
                // import question.
                message = libraryTab == WatchlistToCcpStorageMgr.LibraryTab.SYSTEM
                          ? L.getWhiteLabeledString(R.string.APP_PROVIDES_PREDEFINED_LISTS_WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS, "${mobileTws}")
                          : L.getString(R.string.WOULD_YOU_LIKE_TO_IMPORT_WATCHLISTS);

                return BaseUIUtil.createDialogBuilder(activity)
                                          .setMessage(message)
                                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        S.log("BaseQuotesFragment: user confirmed WATCH_LIST_CCP_S3_IMPORT_DIALOG");
                                        // Yes: with no tab the subscription is told to run the S3
                                        // import, with a tab the watchlist library opens on it;
                                        // both paths then reset the per-user import flags.
                                        if (libraryTab == null) {
                                            quotesSubscription().onConfirmS3WatchlistsImport(true);
                                        } else {
                                            openWatchlistLibrary(libraryTab);
                                        }
                                        WatchlistToCcpStorageMgr.resetUserSpecificFlags();
                                    }
                                })
                                .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        S.log("BaseQuotesFragment: user rejected WATCH_LIST_CCP_S3_IMPORT_DIALOG");
                                        // No: flags are reset first, only the S3 case reports the
                                        // refusal to the subscription, and a BaseActivity host
                                        // then gets the chance to continue its feature
                                        // introduction.
                                        WatchlistToCcpStorageMgr.resetUserSpecificFlags();
                                        if (libraryTab == null) {
                                            quotesSubscription().onConfirmS3WatchlistsImport(false);
                                        }
                                        if (activity instanceof BaseActivity) {
                                            ((BaseActivity) activity).baseLogic().checkCompleteAppFeatureIntro((BaseActivity) activity);
                                        }
                                    }
                                })
                        .setCancelable(false).create();
            }
            case 202: // unsync columns
                // Confirming stores the new column-sync setting, marks the subscription as needing
                // a page refresh and calls onResumeGuarded directly to apply it.
                return BaseUIUtil.createOKCancelDialogWithTitle(getContext(), L.getString(R.string.UNSYNC_COLUMNS_DESCRIPTION), R.string.UNSYNC_COLUMNS, R.string.CANCEL, () -> {
                    Config.INSTANCE.syncColumnsLayout(false);
                    quotesSubscription().needPageRefresh(true);
                    onResumeGuarded();
                }, null, L.getString(R.string.UNSYNC_COLUMNS) + "?");
            case 80: // sync columns
                // Built with an empty message; onPrepareDialog case 80 fills in the description
                // each time the dialog is shown.
                return BaseUIUtil.createOKCancelDialogWithTitle(getContext(), "", R.string.SYNC_COLUMNS, R.string.CANCEL, () -> {
                    Config.INSTANCE.syncColumnsLayout(true);
                    quotesSubscription().needPageRefresh(true);
                    onResumeGuarded();
                }, null, L.getString(R.string.SYNC_COLUMNS) + "?");
        }
        return super.onCreateDialog(id, data, activity);
    }

    @Override
    public boolean onPrepareDialog(int dialogId, Dialog dialog, Bundle dialogArgs) {
        switch (dialogId) {
            // Pre-fills the rename field with the current page name cut to 32 characters, so a
            // 40-character name shows its first 32, and selects it all so typing replaces it; with
            // no current page the field is set to "" and nothing is selected.
            case 5: { // rename page
                QuotesPageTracker pageTracker = pageTracker();
                if (pageTracker != null) {
                    QuotePage currentPage = pageTracker.currPage();
                    String pageName = (currentPage != null) ? pageTracker.getPageName(currentPage) : "";

                    if (pageName.length() > 32)
                        pageName = pageName.substring(0, 32);

                    m_pageRenameEditor.setText(pageName);
                    if (BaseUtils.isNotNull(pageName))
                        m_pageRenameEditor.setSelection(0, m_pageRenameEditor.getText().length());
                }
                // True tells the caller the dialog was prepared here; ids not handled return
                // false.
                return true;
            }
            case 80: // sync columns
                ((IconDialog) dialog).updateMessage(L.getString(R.string.SYNC_COLUMNS_DESCRIPTION_));
                return true;
            default:
                return false;
        }
    }

    private Dialog onCreateAddPageDialog(int id) {
        // The callback ignores its input argument and reads the field directly, trimmed, so "
        // Tech " becomes "Tech". It returns true in every branch, including an empty name and a
        // rejected name, unlike the rename callback.
        IInputDialogCallback callback = input -> {
            String name = m_pageNameEditor.getText().toString().trim();
            Activity activity = getActivity();

            if (BaseUtils.isNull(name)) {
                BaseUIUtil.showSnackbarWithCheckMark(activity, getView(), L.getString(
                        R.string.FAILED_YOUR_WATCHLIST_NAME_IS_EMPTY), false);
                return true;
            }

            QuotesPageTracker pageTracker = pageTracker();
            if (pageTracker.validatePageAdd(name)) {
                // After the tracker accepts the name, registerPage rebuilds tabs and swiper pages,
                // and the swiper is sent to index 0.
                pageTracker.addNewPageWithName(name);
                registerPage();
                m_pageSwiper.gotoPage(0);
            } else {
                BaseUIUtil.showSnackbarWithCheckMark(activity, getView(), L.getString(R.string.PAGE_NAME_ALREADY_USED), false);
            }

            // The field is cleared after either outcome, so the dialog opens empty next time.
            m_pageNameEditor.getText().clear();
            return true;
        };

        IInputDialogCallback.Wrapper d = UIUtil.createInputDialog(R.layout.page_add_dialog, activity(), id, L.getString(R.string.NAME_YOUR_WATCHLIST), L.getString(R.string.WATCHLIST_NAME), L.getString(
                R.string.SAVE), L.getString(R.string.SAVE), callback);
        // On dismiss the tab of the current page is reselected so the strip matches the swiper;
        // the tab-count check skips an index past the last tab.
        d.dialog().setOnDismissListener(dialog -> {
            if (m_tabView.getTabCount() > currentPageIndex()) {
                m_tabView.getTabAt(currentPageIndex()).select();
            }
        });

        m_pageNameEditor = d.textField();
        // QuotesPageNameFilter limits what can be typed into a page name; the rename field gets
        // the same filter.
        m_pageNameEditor.setFilters(new InputFilter[]{new QuotesPageNameFilter(getActivity())});
        return d.dialog();
    }

    private Dialog onCreateRenamePageDialog(int id, Bundle data) {
        IInputDialogCallback callback = input -> {
            String name = m_pageRenameEditor.getText().toString().trim();
            boolean success = true;
            QuotesPageTracker pageTracker = pageTracker();
            // A rejected name shows the already-used toast and returns false; this is the only
            // path in either name dialog that returns false.
            if (pageTracker.validateCurrentPageRename(name)) {
                renamePage(name);
            } else {
                Toast.makeText(getContext(), R.string.PAGE_NAME_ALREADY_USED, Toast.LENGTH_LONG).show();
                success = false;
            }
            return success;
        };

        // The title comes from the RENAME_PAGE_TITLE bundle entry when present.
        final int titleResourceId;
        if (data != null && data.containsKey(RENAME_PAGE_TITLE))
            titleResourceId = data.getInt(RENAME_PAGE_TITLE);
        else
            titleResourceId = R.string.RENAME_WATCHLIST;

        IInputDialogCallback.Wrapper d = UIUtil.createInputDialog(R.layout.page_add_dialog, activity(), id, L.getString(
                titleResourceId), L.getString(R.string.WATCHLIST_NAME), L.getString(R.string.SAVE), L.getString(
                R.string.SAVE), callback);

        m_pageRenameEditor = d.textField();
        m_pageRenameEditor.setFilters(new InputFilter[]{new QuotesPageNameFilter(getActivity())});
        return d.dialog();
    }

    /**
     * Upper bound on pages checked by the add-tab handler; public and non-final, so a subclass can
     * supply another limit.
     */
    public int pageNumberLimit() {
        return QuotesPageTracker.MAX_PAGE_NUMBER;
    }

    /**
     * Opens the local contract search for the watchlist.
     *
     * @return always true.
     */
    public boolean startSearch(Activity activity) {
        // The result comes back through onActivityResultDelayed with SEARCH_CONTRACT_REQUEST_CODE,
        // whose local search text is fed to searchForTicker.
        startActivityForResult(QueryContractStarter.queryContractWithLocalSearchIntent(activity,
                                                                                       L.getString(R.string.GO_TO_SYMBOL_ON_WATCHLIST),
                                                                                       LightweightSearcher.SearchMode.WATCHLIST), ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE);
        return true;
    }

    @Override
    public void setActivityResult(int requestCode, int resultCode, Intent data) {
        if (Control.logAll()) {
            S.debug(" QuotesFragment.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data="
                    + data);
        }
        // A column edit only marks the tracker as updated here, so the next refreshIfNeeded
        // rebuilds pages and tabs; onActivityResultInt separately resubscribes the current
        // adapter.
        if (requestCode == ActivityRequestCodes.REQUEST_EDIT_COLUMNS) {
            quotesSubscription().pageTrackerUpdated(true);
        } else if (requestCode == ActivityRequestCodes.EDIT_SCANNER_REQUEST) {
            // Edited scanner: OK with data saves the rebuilt scanner content, cancelled with data
            // shows the SCANNER_ERROR extra in a snackbar, and other combinations do nothing here.
            // Every request still reaches the superclass.
            if (resultCode == Activity.RESULT_OK && data != null) {
                ScannerContent scannerContent = BaseScannerActLogic.createScannerContent(data);
                quotesSubscription().saveChangedScanner(scannerContent);
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String errorMsg = data.getStringExtra("SCANNER_ERROR");
                BaseUIUtil.showSnackbarWithCheckMark(getActivity(), ((BaseActivity) getActivity()).contentView(), errorMsg, false);
            }
        }
        super.setActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResultInt(int requestCode, int resultCode, Intent data) {
        // Only successful results are routed; any other result code is dropped here and not passed
        // to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ActivityRequestCodes.REQUEST_EDIT_QUOTE_PAGE && data != null) {
                onSymbolsEdited(data);
            } else if (requestCode == ActivityRequestCodes.REQUEST_EDIT_COLUMNS) {
                onColumnsEdited();
            } else if (requestCode == ActivityRequestCodes.REQUEST_EDIT_QUOTE_TABS) {
                onTabsEdited();
            } else {
                super.onActivityResultInt(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onActivityResultDelayed(int requestCode, int resultCode, Intent data) {
        // Only a successful contract search that carries local search text starts a ticker search.
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE && data != null) {
            String localSearchText = data.getStringExtra("com.lannelor.selectcontract.local_search_text");
            if (localSearchText != null) {
                searchForTicker(localSearchText);
            }
        }
    }

    /**
     * The edit screen returns two parallel extras: target page names, and at the same index a
     * String[] of contract ids for that page. Rows are copied first, then modified pages are
     * reloaded and data availability is rechecked.
     */
    public void onSymbolsEdited(Intent data) {
        Bundle bundle = data != null ? data.getExtras() : null;
        if (bundle != null) {
            if (bundle.containsKey("com.lannelor.form.quotes.quotesOtherPageList")) {
                String[] almPageNamesToMoveRowsTo = bundle.getStringArray("com.lannelor.form.quotes.quotesOtherPageList");
                Object[] valuesSerialized = (Object[]) bundle.getSerializable("com.lannelor.form.quotes.quotesOtherPageListValues");
                if (valuesSerialized != null && valuesSerialized.length > 0) {
                    moveQuoteRows(almPageNamesToMoveRowsTo, valuesSerialized);
                }
            }

            String[] modifiedPageNames = bundle.getStringArray("com.lannelor.form.quotes.quotesPageContentModified");
            if (modifiedPageNames != null) {
                onPageContentChanged(modifiedPageNames);
            }
            checkDataAvailability();
        }
    }

    /**
     * For each target page the tracker knows, each contract id is looked up among the current
     * page's rows and added to the target page unless containsQuote finds it there already.
     * Unknown pages (index below 0) and empty id arrays are skipped. valuesSerialized needs at
     * least as many entries as there are page names.
     */
    public void moveQuoteRows(String[] almPageNamesToMoveRowsTo, Object[] valuesSerialized) {
        BaseFixedColumnTableRowAdapter adapter = getCurrentAdapter();

        for (int i = 0; i < almPageNamesToMoveRowsTo.length; i++) {
            String pageName = almPageNamesToMoveRowsTo[i];
            String[] conIds = (String[]) valuesSerialized[i];
            int pageIndex = pageTracker().getPageIndex(pageName);
            if (conIds.length > 0 && pageIndex >= 0) {
                QuotePage page = pageTracker().pageAtIndex(pageIndex);

                for (String symbolsToSubscribe : conIds) {

                    QuotePersistentItem contract = getRowByConidFromRows((List) adapter.rows(), symbolsToSubscribe);

                    if (contract == null && ! BaseDeviceInfo.instance().isDailyOrDevBuild()
                        || QuotesPageTracker.containsQuote(page, contract)) {
                        // A failure is only logged; the loop continues with the next id.
                        S.err("onSymbolsEdited: Failed to add symbol to page " + symbolsToSubscribe);
                    } else {
                        QuotesPageTracker.addQuote(page, contract);
                    }
                }
            }
        }
    }

    private void onColumnsEdited() {
        final QuotesAdapter currentAdapter = getCurrentAdapter();
        // Data is unsubscribed at once and resubscribed in a runnable posted to this thread's
        // looper, so the new column set is requested anew; the fixed-column layout manager is then
        // readjusted with true before the adapter is notified.
        currentAdapter.unsubscribeData(false);

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                currentAdapter.subscribe();

                PageSwiper.PageControlHolder currPageControlHolder = getCurrPageControlHolder();
                RecyclerView listView = (currPageControlHolder != null) ? currPageControlHolder.listView() : null;

                if (listView != null) {
                    FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) listView.getLayoutManager();
                    layoutManager.reAdjust(true);
                }

                currentAdapter.notifyChange();
            }
        });
    }

    private void onTabsEdited() {
        // Pages are reloaded from the tracker, the tracker is flagged as updated and the
        // page-refresh request cleared, so refreshIfNeeded(true) rebuilds swiper and tabs once;
        // runOnUiThread keeps that work on the UI thread when called from the copyPage callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageTracker().reLoadPages(false);
                quotesSubscription().pageTrackerUpdated(true);
                quotesSubscription().needPageRefresh(false);
                refreshIfNeeded(true);
            }
        });
    }

    @Override
    public PageSwiper.PageControlHolder getCurrPageControlHolder() {
        return m_pageSwiper != null ? m_pageSwiper.getCurrPageControlHolder() : null;
    }

    @Override
    public void scrollToRowInt(QuotesAdapter adapter, int sortedPosition, @SuppressWarnings("unused") QuotePersistentItem contractToScrollTo) {
        // Only an expandable row is expanded, and with scrollTo false, so expandRow does not
        // scroll the list.
        QuotesTableRow row = (QuotesTableRow) adapter.getSortedRowItem(sortedPosition);
        if (row.couldBeExpanded()) {
            expandRow(row.quoteItem().getConidExch(), false);
        }
    }

    @Override
    public void onListItemClick(int position, RecyclerView.Adapter viewAdapter) {
        // Taps that arrive while a page-swipe animation runs are ignored.
        if (isAnimationRunning()) {
            S.debug("animation is running - do nothing on list item click");
        } else {
            super.onListItemClick(position, viewAdapter);
        }
    }

    @Override
    public void addRowClicked() {
        // The add row acts only on watchlist pages. An editable page starts the add-quote flow
        // unless it is empty while the subscription action is still running; a read-only page is
        // copied instead.
        QuotePage currPage = pageTracker().currPage();
        if (currPage.isWatchlist()) {
            if (! currPage.pageReadOnly() && ! (currPage.quoteItems().isEmpty() && ! ((QuotesSubscription) getSubscription()).getActionFinished())) {
                onAddQuote();
            } else if (currPage.pageReadOnly()) {
                copyCurrentPage();
            }
        }
    }

    @Override
    public void contractRowClicked(QuotesTableRow selectedRowItem, QuotesAdapter adapter, int rowIdx) {
        // A collapsed expandable row is expanded on tap. An expanded or non-expandable row opens
        // contract details through the subscription, which also gets a lambda that opens them
        // through the adapter.
        if (selectedRowItem.couldBeExpanded() && ! selectedRowItem.expanded()) {
            if (! selectedRowItem.expanded()) {
                adapter.expandRow(rowIdx);
            }

        } else {
            Record record = selectedRowItem.getRecord();
            if (record != null) {
                ((QuotesSubscription) getSubscription()).openContractDetails(getActivity(),
                                                         record,
                                                         () -> openContractDetails(adapter, selectedRowItem, includeAllContractsInQd()));
            } else {
                // A row without a record cannot open details, so only an error is logged.
                S.err("BaseRegularQuotesFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.");
            }
        }
    }

    /**
     * Hides the whole tab strip.
     */
    public void hideTabs() {
        ((TabLayout) findViewById(R.id.tabs)).setVisibility(View.GONE);
    }

    /**
     * Tab rebuild after a page is added: tabs are removed first because initTabs only appends,
     * then the swiper checks for new pages before the tabs are recreated.
     */
    private void registerPage() {
        m_tabView.removeAllTabs();
        m_pageSwiper.checkPagesAdded();
        initTabsAndUpdateIndicators();
    }

    /**
     * False while the swiper does not exist.
     */
    public boolean isAnimationRunning() {
        return m_pageSwiper != null && m_pageSwiper.isAnimationRunning();
    }

    /**
     * A null or empty name is ignored; otherwise the tracker renames the page and only the visible
     * tab's label is updated, with no full tab rebuild.
     */
    private void renamePage(String name) {
        if (! BaseUtils.isNull(name)) {
            pageTracker().renameCurrentPage(name);
            if (m_tabView != null && m_tabView.getTabCount() > currentPageIndex()) {
                m_tabView.getTabAt(currentPageIndex()).setText(name);
            }
        }
    }

    /**
     * A page name the tracker does not know (index -1) is ignored.
     */
    public void goToPage(String pageName) {
        int pageIndex = pageTracker().getPageIndex(pageName);
        if (pageIndex != -1) {
            gotoPage(pageIndex);
        }
    }

    /**
     * Delegates to QuotePageSwiper.gotoPage, which picks the animation direction by comparing with
     * the current index.
     */
    public void gotoPage(int index) {
        m_pageSwiper.gotoPage(index);
    }

    /**
     * Same as gotoPage(int), with a runnable passed through to the swiper.
     */
    public void gotoPage(int index, Runnable runnable) {
        m_pageSwiper.gotoPage(index, runnable);
    }


    /**
     * Steps to the next or previous page through the base PageSwiper.
     */
    public void showNextPage() {
        m_pageSwiper.showNext();
    }

    public void showPrevPage() {
        m_pageSwiper.showPrevious();
    }

    @SuppressWarnings("RedundantCast")
    private void initTabs() {
        // One tab per tracker page, added unselected so adding does not fire onTabSelected; which
        // tab to select is decided in the posted runnable below.
        for (QuotePage page : pageTracker().pages()) {
            String pageName = pageTracker().getPageName(page);
            m_tabView.addTab(m_tabView.newTab().setText(pageName), false);
        }

        // Posted so the selection runs after the current message, once the tabs have been added.
        m_tabView.post(() -> {
            final int desiredCurrentPage;
            int currentIndex = currentPageIndex();
            int savedIndex;
            // The fragment arguments may carry a requested tab index. Unless
            // ignoreInitialTabIndex() says otherwise it wins over the tracker's index, and it is
            // removed so later rebuilds fall back to the current page. For example, argument 2
            // with three tabs selects the third tab, while argument 5 with three tabs selects
            // nothing because of the tab-count check.
            Bundle savedInstanceState = getArguments();
            if (savedInstanceState != null) {
                savedIndex = savedInstanceState.getInt("com.lannelor.form.quotes.id_or_name", -1);
            } else {
                savedIndex = -1;
            }

            if (savedIndex > -1 && ! ignoreInitialTabIndex()) {
                savedInstanceState.remove("com.lannelor.form.quotes.id_or_name");
                S.log(String.format("intent instruction to select %s Tab", savedIndex));
                desiredCurrentPage = savedIndex;
            } else {
                desiredCurrentPage = currentIndex;
            }

            if (m_tabView.getTabCount() > desiredCurrentPage) {
                m_tabView.getTabAt(desiredCurrentPage).select();
            }
        });
    }

    /**
     * Keeps the tab strip on the tracker's page index; an index past the last tab leaves the
     * selection as it is.
     */
    public void updatePageIndicator() {
        int currentIndex = currentPageIndex();
        if (m_tabView != null && m_tabView.getTabCount() > currentIndex) {
            m_tabView.getTabAt(currentIndex).select();
        }
    }

    /**
     * All rows are collapsed, then the adapter is asked to restore expansion of the row keyed by
     * conIdEx; a null or empty key does nothing. With scrollTo, the row's position is looked up in
     * sorted order after expansion and the scroll is posted to the list so it runs after pending
     * work.
     */
    public void expandRow(final String conIdEx, boolean scrollTo) {
        if (BaseUtils.isNotNull(conIdEx)) {
            final QuotesAdapter currentPageAdapter = getCurrentAdapter();
            currentPageAdapter.collapseAll();
            currentPageAdapter.fireRestoreExpandedRow(conIdEx, -1);

            if (scrollTo && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List rows = currentPageAdapter.getSortedRows();
                        QuotesTableRow expandedRow = (QuotesTableRow) currentPageAdapter.getExpandedRow();
                        if (rows != null && expandedRow != null) {
                            // indexOf returns -1 when the expanded row is not among the sorted
                            // rows, and then no scroll happens.
                            final int rowPosition = rows.indexOf(expandedRow);
                            PageSwiper.PageControlHolder currPageControlHolder = getCurrPageControlHolder();
                            if (rowPosition >= 0 && currPageControlHolder != null) {
                                final OneWayScrollPaceableRecyclerView listView = currPageControlHolder.listView();
                                listView.post(() -> listView.scrollToRow(rowPosition));
                            }
                        }
                    }
                });

            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void createPageIndicator() {
        // User tab selection moves the swiper only when the tab differs from the current page, so
        // updatePageIndicator selecting the tab after a swipe does not start another gotoPage.
        m_tabView = (TabLayout) findViewById(R.id.tabs);
        initTabs();
        m_tabView.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int currPageIndex = tab.getPosition();
                if (currPageIndex != currentPageIndex()) {
                    m_pageSwiper.gotoPage(currPageIndex);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        updatePageIndicator();
    }

    /**
     * Picks the import prompt in priority order: a pending S3 import (no bundle, so the dialog
     * sees a null tab), then reserved-id watchlists (USER tab), then region default watchlists
     * (SYSTEM tab). Dialog 141 is shown when any applies, and the outcome is stored in
     * m_needsFenleMexImport and also returned.
     */
    public boolean displayImportDialogIfNeeded() {
        final QuotesSubscription quotesSubscription = (QuotesSubscription) getOrCreateSubscription();

        final boolean askConfirmS3import = quotesSubscription.checkFenleMexWatchlistImport();
        boolean allowCloud = Control.instance().allowedFeatures().allowCloud();
        S.log("displayImportDialogIfNeeded() allowCloud=" + allowCloud + "; askConfirmS3import=" + askConfirmS3import, true);
        Bundle bundle = null;
        boolean needImport = false;
        if (askConfirmS3import) {
            S.log("displayImportDialogIfNeeded.needS3Import", true);
            needImport = true;
        } else if (quotesSubscription.isReservedIdWatchlistsImported()) {
            S.log("displayImportDialogIfNeeded.reservedIdsFound");
            bundle = new Bundle();
            bundle.putSerializable("com.lannelor.activity.ccp_cloud.watchlist.tab", WatchlistToCcpStorageMgr.LibraryTab.USER);
            needImport = true;
        } else if (quotesSubscription.isRegionDefaultWatchlistsImported()) {
            S.log("displayImportDialogIfNeeded.regionDefaultWatchlistsImported");
            bundle = new Bundle();
            bundle.putSerializable("com.lannelor.activity.ccp_cloud.watchlist.tab", WatchlistToCcpStorageMgr.LibraryTab.SYSTEM);
            needImport = true;
        }

        S.log("displayImportDialogIfNeeded:needImport=" + needImport, true);

        if (needImport) {
            showDialog(141, bundle);
        }

        return m_needsFenleMexImport = needImport;
    }

    /**
     * Both callers remove all tabs before calling this, since initTabs appends.
     */
    private void initTabsAndUpdateIndicators() {
        initTabs();
        updatePageIndicator();
    }

    @Override
    public IQuotesAdapter getIQuotesAdapter() {
        return getCurrentAdapter();
    }

    /**
     * Search text held while the swiper does not exist yet; searchForTickerIfNeeded replays it.
     */
    private CharSequence m_toSearchFor = null;

    /**
     * Case-insensitive prefix search over every page: an item matches when description1, else
     * underlying, else symbol starts with the upper-cased text. Matches are deduplicated by
     * ConidEx. No match shows a toast, exactly one opens its page and expands the row, and more
     * open the results screen.
     */
    public void searchForTicker(@NotNull CharSequence userTextSearch) {
        if (m_pageSwiper != null) {
            String search = userTextSearch.toString().trim();
            // Blank input returns here, before m_toSearchFor is cleared.
            if (search.length() == 0) {
                return;
            }

            // convert all uppercase
            search = search.toUpperCase();
            List<QuotePersistentItem> toSerialize = new ArrayList<>(); //full contracts to serialize

            List<ConidEx> serialized = new ArrayList<>(); //helper list to keep track of contracts being serialized to avoid duplicates
            // Holds the index of the page where the latest new match was found, not a count; with
            // one result it is the page to open.
            int numberOfPages = -1;
            // The conIdExchange of the latest new match, later used as the key for expanding that
            // row.
            String exchange = null;
            List<QuotePage> pages = pageTracker().pages();
            int pageCount = pages.size();
            for (int i = 0; i < pageCount; i++) {
                QuotePage quotePage = pages.get(i);
                List<QuotePersistentItem> quotePageItems = quotePage.quoteItems();
                int itemCount = quotePageItems.size();
                for (int j = 0; j < itemCount; j++) {
                    QuotePersistentItem quotePersistentItem = quotePageItems.get(j);
                    //perform contract details description1 related search
                    boolean found = false;
                    String description1 = quotePersistentItem.description1();
                    // An empty description1 falls through to the underlying check.
                    if (BaseUtils.isNotNull(description1)) {
                        description1 = description1.toUpperCase();
                        found = description1.startsWith(search);
                    }

                    //perform contract details underlying related search
                    if (! found) {
                        description1 = BaseUtils.notNull(quotePersistentItem.underlying());
                        description1 = description1.toUpperCase();
                        found = description1.startsWith(search);
                    }

                    //perform symbol search
                    if (! found) {
                        description1 = BaseUtils.notNull(quotePersistentItem.symbol());
                        description1 = description1.toUpperCase();
                        found = description1.startsWith(search);
                    }

                    //check whether conid has already been serialized (i.e. added)
                    if (found) {
                        ConidEx contractId = quotePersistentItem.conidEx();
                        found = ! serialized.contains(contractId);
                        if (found) { //dedupe contracts
                            toSerialize.add(quotePersistentItem);
                            serialized.add(contractId);
                            ConidEx conidEx = quotePersistentItem.conidEx();
                            exchange = (conidEx != null) ? conidEx.conIdExchange() : null;
                            numberOfPages = i;
                        }
                    }
                }
            }

            int numberOfResults = toSerialize.size();
            if (numberOfResults == 0) {
                Toast toast = Toast.makeText(getContext(), L.getString(R.string.NO_TICKERS_FOUND), Toast.LENGTH_SHORT);
                toast.show();
            } else if (numberOfResults == 1) {
                final String expandKey = exchange;
                gotoPage(numberOfPages, new Runnable() {
                    @Override
                    public void run() {
                        expandRow(expandKey, true);
                    }
                });
            } else {   //display standard search results
                // The results screen receives the search text as its page name.
                displaySearchResultsActivity(search, toSerialize, numberOfResults);
            }

            // A finished search clears the parked text so searchForTickerIfNeeded does not repeat
            // it.
            m_toSearchFor = null;
        } else {
            m_toSearchFor = userTextSearch;
        }
    }

    public void searchForTickerIfNeeded() {
        if (m_toSearchFor != null) {
            searchForTicker(m_toSearchFor);
        }
    }

    /**
     * The update is dropped when there is no current adapter; the cast expects a
     * CtExpanderDataProvider.
     */
    @Override
    public void onExpandedRowDataUpdate(final IExpanderDataProvider data) {
        BaseFixedColumnTableRowAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.onExpandedRowDataUpdate((CtExpanderDataProvider) data);
        }
    }

    /**
     * Wraps the first numberOfResults contracts as parcelables, so numberOfResults must not exceed
     * the list size; the behaviour object decides how the results screen is shown.
     */
    public void displaySearchResultsActivity(String pageName, List<QuotePersistentItem> contracts, int numberOfResults) {
        Intent intent = new Intent(getContext(), QuotesSearchActivity.class);
        ContractSelectedParcelable[] params = new ContractSelectedParcelable[numberOfResults];
        for (int i = 0; i < numberOfResults; i++) {
            QuotePersistentItem contract = contracts.get(i);
            params[i] = new ContractSelectedParcelable(contract);
        }
        intent.putExtra("com.lannelor.quotes.contracts", params);
        intent.putExtra("com.lannelor.quotes.pageName", pageName);
        behaviour().displaySearchResults(intent);
    }

    /**
     * Copies the current page asynchronously. On success the global quotes subscription, when
     * present, reloads its pages and onTabsEdited rebuilds swiper and tabs; on failure the error
     * text is shown in a snackbar.
     */
    public void copyCurrentPage() {
        QuotesPageTracker.copyPage(pageTracker().currPage(), new ICallback() {
            @Override
            public void done(Object result) {
                QuotesSubscription quotesSubscription = SubscriptionMgr.quotesSubscription();
                if (quotesSubscription != null) {
                    quotesSubscription.reLoadPages(false);
                }
                onTabsEdited();
            }

            @Override
                public void fail(String errorMsg) {
                BaseUIUtil.showSnackbarWithCheckMark(getActivity(), getView(), errorMsg, false);
            }
        });
    }

    public void openTabEditPage() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            QuoteTabEditActivity.openTabEditPage(activity);
        }
    }

    /**
     * Opens the column chooser with the current page's layout for this fragment's layout type; the
     * result returns as REQUEST_EDIT_COLUMNS.
     */
    public void onColumnsConfigure(BaseActivity activity) {
        WebAppColumnsChooserActivity.startActivityForResult(activity, LayoutManager.getPageLayout(getCurrentAdapter().page(), layoutType()));
    }

    @Override
    public void addContractToNewPage(final QuotesPageTracker quotesPageTracker, final ContractSelectedParcelable[] conSelected,
                                     int pageIndex, final int restartIndex) {
        // A page index of -1 means a default page is added, tabs are rebuilt and index 0 is used.
        if (pageIndex == -1) {
            quotesPageTracker.addDefaultPage();
            registerPage();
            pageIndex = 0;
        }
        // After the swipe to the target page, contracts are added starting at restartIndex and the
        // page configuration icon is shown or hidden for the activity.
        pageSwiper().gotoPage(pageIndex, new Runnable() {
            @Override
            public void run() {
                addContracts(conSelected, restartIndex);
                VerticalEllipsisForConfig.showHidePageConfigurationIcon(getActivity().getWindow().getDecorView(),
                                                                        (SharedBaseActivityLogic.isPageConfigurable(getActivity())));
            }
        });
    }

    @Override
    public Activity activity() {
        return getActivity();
    }

    /**
     * Null when there is no subscription; several callers dereference the result without checking.
     */
    @Override
    public QuotesPageTracker pageTracker() {
        return quotesSubscription() == null ? null : quotesSubscription().pageTracker();
    }

    @Override
    public PageSwiper.PageControlHolder createPageViewHolder(BaseQuotesAdapter adapter) {
        // Each page view is inflated with no parent; the holder wires its recycler view.
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.quote_page, null, false);
        OneWayScrollPaceableRecyclerView recyclerView = view.findViewById(R.id.quotes_list);
        return new QuotesPageControlHolder((QuotesAdapter) adapter, view, recyclerView);
    }

    /**
     * Maps a PageIndex to an absolute index: NEXT and PREV are relative to the tracker's current
     * index, null means the current index, and anything else uses its own index. With current 2,
     * NEXT gives 3 and PREV gives 1; there is no bounds check here.
     */
    @Override
    public int resolveIndex(PageSwiper.PageIndex index) {
        return (index == PageSwiper.PageIndex.NEXT_PAGE)
               ? (currentPageIndex() + 1)
               : ((index == PageSwiper.PageIndex.PREV_PAGE)
                  ? (currentPageIndex() - 1)
                  : ((index == null)
                     ? currentPageIndex()
                     : index.index()));
    }

    /**
     * Empty by default; subclasses may supply page configuration items.
     */
    public List<PageConfigContext> configItemsList() {
        return new ArrayList<>();
    }

    /**
     * No-op by default; subclasses may override.
     */
    public void addOrRemoveFabPlaceHolder() {

    }

    /**
     * Layout key passed to every page adapter and to the column chooser.
     */
    @Override
    public String layoutType() {
        return "WATCHLIST";
    }

    /**
     * This fragment does not ask for market data availability updates.
     */
    @Override
    public boolean needMarketDataAvailabilityUpdates() {
        return false;
    }

    @Override
    public QuotePageSwiper pageSwiper() {return m_pageSwiper;}

    /**
     * Total items across all pages above which only the current page is populated at swiper
     * creation.
     */
    private static final int ALL_PAGES_ITEMS_COUNT_THRESHOLD = 1000;

    /**
     * Swiper that ties page changes to the tracker and adapters: onBeforeChange winds down the
     * outgoing page, onAfterChange switches the tracker and brings up the incoming page.
     */
    public class QuotePageSwiper extends PageSwiper {
        /**
         * Start time set in onBeforeChange, used only when performance statistics are on to time
         * animation start and finish.
         */
        public long m_enterTimeNano;

        public QuotePageSwiper(IPageProvider symbolsEditor, ViewFlipper flipper, boolean pagePreloadEnabled) {
            super(symbolsEditor, flipper, pagePreloadEnabled);
        }

        @Override
        public boolean isThereNextPage() {
            // Without a tracker there is no next or previous page.
            return pageTracker() != null && pageTracker().isThereNextPage();
        }

        @Override
        public boolean isTherePrevPage() {
            return pageTracker() != null && pageTracker().isTherePrevPage();
        }

        @Override
        public void onBeforeChange(PageIndex nextPageIndex) {
            if (PerformanceStatMgr.s_countStat) {
                PerformanceStatMgr.logStatAndReset("onBeforeChange");
                m_enterTimeNano = System.nanoTime();
            }
            // Outgoing page: its scroll state is saved, its data unsubscribed, its row listener
            // cleared, and relayout on its fixed-column layout manager switched off; onAfterChange
            // switches relayout back on for the incoming page.
            QuotesPageTracker pageTracker = pageTracker();
            if (pageTracker != null) {
                PageControlHolder currPageControlHolder = getCurrPageControlHolder();
                if (currPageControlHolder != null) {
                    QuotesAdapter currAdapter = (QuotesAdapter) currPageControlHolder.pageAdapter();
                    QuotesTableRow.logMobileplat_2207(
                            "QuotePageSwiper.onBeforeChange page index " + BaseRegularQuotesFragment.this.resolveIndex(nextPageIndex) + "; currentPageIndex:" + pageTracker
                                    .pageIndex() + "; page:" + currAdapter.page() + "; isSubscribed=" + currAdapter.subscribed());
                    currAdapter.save(currPageControlHolder.listView());
                    currAdapter.unsubscribe();
                    currAdapter.clearRowListener();
                    FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) currPageControlHolder.listView()
                            .getLayoutManager();
                    layoutManager.allowRelayout(false);
                }
            } else {
                S.warning("onBeforeChange with no current page");
            }
        }

        @Override
        public void animationStarted() {
            if (PerformanceStatMgr.s_countStat) {
                S.err("animationStarted in " + (System.nanoTime() - m_enterTimeNano) / 1000000d + " ms");
                PerformanceStatMgr.logStat("animationStarted");
            }
        }

        @Override
        public void onAfterChange(PageIndex currPageIndex) {
            // The tab strip is enabled from the first completed change onward.
            m_tabView.setEnabled(true);
            int resolvedIndex = BaseRegularQuotesFragment.this.resolveIndex(currPageIndex);
            // The tracker is switched to the resolved index first; if no holder is found
            // afterwards, checkPagesAdded runs and the lookup is repeated.
            pageTracker().switchToPage(resolvedIndex);
            PageControlHolder currPageControlHolder = getCurrPageControlHolder();
            if(currPageControlHolder == null){
                checkPagesAdded();
                currPageControlHolder = getCurrPageControlHolder();
            }
            QuotesAdapter currentAdapter = (QuotesAdapter) currPageControlHolder.pageAdapter();
            if(BaseRegularQuotesFragment.this instanceof QuotesFragment){
                QuotesTableRow.logMobileplat_2207("onAfterChange.currentAdapter.loadPage:" + currentAdapter.page());
            }
            // Incoming page: items are reloaded and the shared row listener reattached. Every
            // page's data is then forced off before this one subscribes, so only one page stays
            // subscribed; swapping those two steps would unsubscribe the page just subscribed.
            currentAdapter.loadPage(currentAdapter.page());
            currentAdapter.setRowListener(m_tableRowListener);
            makeSureAllPagesAreUnsubscribed();
            currentAdapter.subscribe();
            updatePageIndicator();
            checkDataAvailability();

            RecyclerView listView = currPageControlHolder.listView();
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) listView.getLayoutManager();
            // Relayout is allowed again, saved scroll state restored and columns readjusted with
            // false before the sort is reapplied and rows are subscribed at subscription level;
            // dialog 82 is then removed from the activity.
            layoutManager.allowRelayout(true);
            currentAdapter.restore(listView);
            layoutManager.reAdjust(false);
            applyPageSort(currentAdapter);
            quotesSubscription().subscribeRows();
            if (PerformanceStatMgr.s_countStat) {
                S.err("animationFinished in " + (System.nanoTime() - m_enterTimeNano) / 1000000d + " ms");
            }

            getActivity().removeDialog(82);
        }

        /**
         * Silently unsubscribes the data of every page holder; a page that was still subscribed is
         * logged.
         */
        public final void makeSureAllPagesAreUnsubscribed() {
            Iterable<PageControlHolder> pageHolders = pageHolders();
            for (PageControlHolder ph : pageHolders) {
                QuotesAdapter adapter = (QuotesAdapter) ph.pageAdapter();
                boolean wasSubscribed = adapter.unsubscribeDataSilent(false);
                if(wasSubscribed){
                    QuotesTableRow.logMobileplat_2207("page " + adapter.page() +" was forcefully unsubscribed while subscribing other page");
                }
            }
        }


        /**
         * Only records performance statistics; the view is not released here.
         */
        @Override
        public void destroyView(final View view) {
            if (PerformanceStatMgr.s_countStat) {
                PerformanceStatMgr.logStatAndReset("onAfterChange+");
            }
        }

        /**
         * Page change with no follow-up runnable.
         */
        public void gotoPage(int pageIndex) {
            gotoPage(pageIndex, null);
        }

        /**
         * Direction by comparison with the current index: a higher target uses showOtherPageEnd, a
         * lower one showOtherPageStart, an equal one showOtherPage, logged as needing no
         * animation. With current 1, gotoPage(3) uses the end path and gotoPage(0) the start path.
         */
        public void gotoPage(int index, Runnable runnable) {
            PageIndex pageIndex = new PageIndex(index);
            int currIndex = BaseRegularQuotesFragment.this.currentPageIndex();
            if (index > currIndex) {
                super.showOtherPageEnd(pageIndex, runnable);
            } else if (index < currIndex) {
                super.showOtherPageStart(pageIndex, runnable);
            } else {
                S.log("QuotePageSwiper.gotoPage() no page change animation required");
                super.showOtherPage(pageIndex, runnable);
            }

        }

        /**
         * After the base rebuild, the swiper goes to the tracker's page index, which runs the full
         * page-change path even when the index is unchanged.
         */
        @Override
        public void refreshView() {
            super.refreshView();
            int pageToGoTo = pageTracker().pageIndex();
            S.log("QuotePageSwiper.refreshView() pageIndex=" + pageToGoTo);
            gotoPage(pageToGoTo);
        }

        /**
         * Uses the current holder's adapter and does nothing when there is no holder.
         */
        public void applyPageSort() {
            PageControlHolder currPageControlHolder = getCurrPageControlHolder();
            if(currPageControlHolder != null){
                applyPageSort((QuotesAdapter)currPageControlHolder.pageAdapter());
            }
        }

        /**
         * A sorted adapter re-sorts 600 ms later through a runnable posted to the current list; an
         * unsorted adapter has its sorting reset at once.
         */
        public final void applyPageSort(final QuotesAdapter currentAdapter) {
            if (currentAdapter.isSorted()) {
                PageControlHolder pageControlHolder = m_pageSwiper.getCurrPageControlHolder();
                if (pageControlHolder != null) {
                    pageControlHolder.listView().postDelayed(() -> currentAdapter.reSort(), 600);
                }
            } else {
                currentAdapter.resetSorting();
            }
        }

    }

    /**
     * Page adapter whose fake row uses SimpleFakeRowViewHolder.
     */
    public class RegularQuotesAdapter extends BaseIntQuotesAdapter {
        public RegularQuotesAdapter(IBaseFragment uiFragment, QuotePage page, boolean populateOnlyCurrentPage, IQuotesTableRowListener rowListener, QuotesSubscription quoteSubscription, String layoutType) {
            super(uiFragment, page, populateOnlyCurrentPage, rowListener, quoteSubscription, layoutType);
        }

        @Override
        public BaseFixedColumnTableRowAdapter.FakeRowViewHolder createFakeRowViewHolder(View itemView) {
            return new SimpleFakeRowViewHolder(itemView);
        }
    }

    /**
     * Fake row holder that hides the gfis and FAB placeholder views when the allowed features
     * forbid GFIS attribution; a missing view is only logged.
     */
    public class SimpleFakeRowViewHolder extends BaseFixedColumnTableRowAdapter.FakeRowViewHolder {

        /**
         * Clarification logic bound to this row's item view, created together with the holder.
         */
        public final ContractClarificationUILogic m_contractClarificationLogic = new ContractClarificationUILogic(itemView, -1);

        public SimpleFakeRowViewHolder(View itemView) {
            super(itemView);
            if (!Control.instance().allowedFeatures().showGfisAttribution()) {
                View gfisView = itemView.findViewById(R.id.gfis);
                View fabPlaceHolder = itemView.findViewById(R.id.fab_placeholder);
                if (gfisView != null) {
                    gfisView.setVisibility(View.GONE);
                } else {
                    S.err("Missing GFIS view from fake row - unexpected");
                }
                if (fabPlaceHolder != null) {
                    fabPlaceHolder.setVisibility(View.GONE);
                } else {
                    S.err("Missing FAB placeholder view from fake row - unexpected");
                }
            }
        }

        @Override
        public void onBindViewHolderInt() {
            // On each bind, requests contract clarifications of the subscription's types when the
            // list is not empty.
            QuotesSubscription quotesSubscription = ((QuotesSubscription) BaseRegularQuotesFragment.this.getSubscription());
            List types = quotesSubscription.contractClarificationTypes();
            if (!types.isEmpty()) {
                m_contractClarificationLogic.requestClarifications(types, ContractClarificationOrigin.CONTRACT);
            }
        }
    }

    /**
     * Page holder for one quotes list: it adds a divider, turns off item animations, sends
     * horizontal swipes to the swiper, routes row taps to m_listItemClick and tracks vertical
     * scrolling.
     */
    public class QuotesPageControlHolder extends PageSwiper.PageControlHolder {

        public final BaseQuotesFragment.VScrollListener m_pageVerticalScrollListener;
        public final OneWayScrollPaceableRecyclerView m_recyclerView;

        public QuotesPageControlHolder(QuotesAdapter adapter, View view, OneWayScrollPaceableRecyclerView recyclerView) {
            super(adapter, view, recyclerView);
            this.m_recyclerView = recyclerView;
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
            recyclerView.setItemAnimator(null);
            // Horizontal scrolls on the list turn into page swipes through pageSwiper().onSwipe.
            recyclerView.setHScrollListener(swipeRight -> pageSwiper().onSwipe(swipeRight));
            recyclerView.setOnRowClickListener(m_listItemClick);
            m_pageVerticalScrollListener = new VScrollListener();
            recyclerView.addOnScrollListener(m_pageVerticalScrollListener);
            // The recycler view is stored as the page view's tag.
            view.setTag(recyclerView);
        }

        @Override
        public void onQuotesAdapterChanged() {
            super.onQuotesAdapterChanged();
            // Visible rows are recomputed on the page's scroll listener whenever the adapter
            // changes.
            m_pageVerticalScrollListener.updateVisibleRows(m_recyclerView, true);
        }

        @Override
        public void destroy() {
            // After the base teardown, the swipe, row-click and scroll listeners set in the
            // constructor are removed; the divider decoration and the null item animator are left
            // as they are.
            super.destroy();
            OneWayScrollPaceableRecyclerView listView = listView();
            listView.setHScrollListener(null);
            listView.setOnRowClickListener(null);
            listView.removeOnScrollListener(m_pageVerticalScrollListener);
        }
    }
}
