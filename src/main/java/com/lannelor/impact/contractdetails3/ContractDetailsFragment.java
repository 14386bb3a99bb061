/*
 * Builds and drives a contract-details screen for one instrument. It reads the contract from the
 * fragment arguments, creates a subscription, and fills a top price panel, an optional integrated
 * chart, trade buttons, a bottom sheet and a set of section child fragments. Updates to the main
 * and underlying records arrive through two listeners, which post to the UI thread and pass the
 * new state to the panel, chart, buttons, sections and bottom sheet. The fields requested from the
 * feed are fixed sets plus whatever each section and the bottom sheet ask for, so sections must
 * exist before the listener's flags are read. View-bound holders are created in
 * onCreateViewGuarded, wired in onViewCreatedGuarded and cleared in onDestroyViewGuarded;
 * subclasses supply only the footer.
 */
package com.lannelor.impact.contractdetails3;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import chart.ChartType;
import chart.TimeSeriesKey;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.contractdetails.BaseButtonsPanelAdapter;
import com.lannelor.activity.contractdetails.ContractDetailsActUtils;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails.IContractDetails;
import com.lannelor.activity.contractdetails.TradingPermissionsTradingUtils;
import com.lannelor.activity.quotes.QuotesSubscription;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.impact.contractdetails3.components.BottomSheet3ViewHolder;
import com.lannelor.impact.contractdetails3.components.BottomSheetHeader3ViewHolder;
import com.lannelor.impact.contractdetails3.components.ImpactButtonsPanelAdapterProvider;
import com.lannelor.impact.contractdetails3.config.ContractDetails3SectionData;
import com.lannelor.impact.contractdetails3.config.ContractDetails3SectionDescriptor;
import com.lannelor.impact.contractdetails3.sections.ContractDetails3OrdersFragment;
import com.lannelor.impact.contractdetails3.sections.IContractDetailsFragment;
import com.lannelor.impact.options.ImpactOptionChainActivity;
import com.lannelor.impact.options.wizard.ImpactOptionsWizardWebAppActivity;
import com.lannelor.impact.pricepanel.TopPanelHolder;
import com.lannelor.shared.account.oe2.Oe2AccountSpinnerHolder;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.activity.quotes.QuotePageType;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.chart.BarGraphPainter;
import com.lannelor.shared.chart.ChartAdapter;
import com.lannelor.shared.chart.ChartUtils;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.chart.IChartPaintCallback;
import com.lannelor.shared.db.recentvisited.RecentVisitedHelper;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.logos.CompanyLogoLoader;
import com.lannelor.shared.md.IRecordListenableWithFlags;
import com.lannelor.shared.options.OptionsUtils;
import com.lannelor.shared.orders.swap.SwapBottomSheetDialogFragment;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IQuotePageStorage;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.ui.CheckableImageView;
import com.lannelor.shared.ui.component.PrivacyModeTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;

import contract.ContractDetails;
import contract.SecType;

import control.AbstractRecord;
import control.AllowedFeatures;
import control.AppType;
import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import org.json.JSONException;

import portfolio.PartitionAllocation;
import portfolio.PartitionAllocationFlagsHolder;
import portfolio.PositionUtils;

import ixrivik.BaseRemoteFileDownloader;

import utils.ChangeTrackableArrayList;
import utils.ICallback;
import utils.S;

/**
 * Abstract base for the contract-details screen; a subclass must implement initFooter, which
 * onViewCreatedGuarded calls with the footer view. The fragment serves as chart host, as the
 * container that section fragments talk back to, and as the contract-details source for shared
 * helpers such as the order-creation utility.
 */
public abstract class ContractDetailsFragment extends BaseFragment<ContractDetailsSubscription3> implements ChartSubscription.IChartFragment, IContractDetailsFragmentsContainer, IContractDetails {

    /**
     * Fields requested for the screen itself, whatever sections are shown; mktDataFlags always
     * starts from MARKET_DATA_FLAGS, which includes this set.
     */
    private static final FlagsHolder CD_FLAGS = new FlagsHolder(MktDataField.CAN_BE_TRADED, MktDataField.CAN_CLOSE_POSITION, MktDataField.SWAP_ALLOWED, MktDataField.MARKET_DATA_AVAILABILITY,
            MktDataField.IS_ZERO_COMMISSION_SECURITY, MktDataField.SEC_TYPE, MktDataField.REUTERS2_CD_SECTIONS, MktDataField.LISTING_EXCHANGE, MktDataField.SYMBOL, MktDataField.WIDE_PRICE_ATTRIBUTES, MktDataField.PRICE_RENDIRING_HINT, MktDataField.CONTRACT_DESCRIPTION_1, MktDataField.CONTRACT_DESCRIPTION_2,
            MktDataField.CONTRACT_DESCRIPTION_4, MktDataField.TRADING_INELIGIBILITY_REASONS,
            MktDataField.EXTERNAL_POSITION_HOLDER, MktDataField.CURRENCY, MktDataField.DIRECTED_EXCHANGE, MktDataField.COMBO_CAPABILITIES, MktDataField.IS_EVENT_TRADING, MktDataField.US_OVERNIGHT_TRADING, MktDataField.CLOSE_TRADE_DATE);

    static {
        // Runs once at class load, so the extra field is added only if the feature was allowed at
        // that moment; a later change won't alter the set. Static initializers run in text order,
        // so MARKET_DATA_FLAGS, built further down, is made from CD_FLAGS after this addition.
        if (AllowedFeatures.allowImpactCDMonolithWebapp()) {
            CD_FLAGS.add(MktDataField.CONTRACT_DETAILS_SECTIONS_4);
        }
    }

    /**
     * Fields for the top panel: company name, last price and price change.
     */
    private static final FlagsHolder TOP_SECTION_FLAGS = new FlagsHolder(MktDataField.COMPANY_NAME, MktDataField.LAST_PRICE, MktDataField.CHANGE_PRICE, MktDataField.CHANGE_PERCENT);
    /**
     * Fields used by the integrated chart.
     */
    private static final FlagsHolder CHART_FLAGS = new FlagsHolder(MktDataField.AVAILABLE_CHART_PERIODS, MktDataField.RESTRICT_CHART, MktDataField.OPEN);
    /**
     * Union of the three fixed sets; mktDataFlags wraps it in a new holder on each call before
     * adding the section fields.
     */
    private static final FlagsHolder MARKET_DATA_FLAGS = new FlagsHolder(CD_FLAGS, TOP_SECTION_FLAGS, CHART_FLAGS);
    /**
     * Partition-allocation field codes requested by CdRecordListenable.partitionFlags, which may
     * append one more code.
     */
    private static final String[] PARTITION_FLAGS = {"c", "cl", "cs",  "fp", "p", "ap", "fupl", "rpl", "mv", "a", "cb"};

    private static final CompanyLogoLoader.CompanyLogoType CONTRACT_DETAILS_COMPANY_LOGO_TYPE = CompanyLogoLoader.CompanyLogoType.ORIGINAL;
    /**
     * Extra gap in pixels added below the bottom-sheet header when updateGfisAdLayout sets the ad
     * margin; resolved once at class load.
     */
    private static final int s_gfisAdditionalBottomGapDP = L.getDimensionPixels(R.dimen.general_gap);
    /**
     * Listener for the main record; its flags decide which fields the subscription asks for.
     */
    private final IRecordListenableWithFlags m_recordListenable = new CdRecordListenable();
    /**
     * Listener for the underlying record, subscribed lazily by updateFromRecordUi once the main
     * record reports an ultimate underlying conid.
     */
    private final IRecordListenableWithFlags m_underLyingRecordListenable = new UnderlyingRecordListeneable();
    private Oe2AccountSpinnerHolder m_accountSpinnerHolder;
    private ContractDetailsData m_cdData;
    private ChartAdapter m_chartAdapter;
    private ViewGroup m_chartContainer;
    /**
     * Section fragments built by initSections; null until then, and every loop over it checks for
     * null. Once set, initSections returns at once, so sections are built once per fragment
     * instance even across view re-creation.
     */
    private List<IContractDetailsFragment> m_childFragmentsList;
    private BottomSheet3ViewHolder m_bottomSheetViewHolder;
    /**
     * Pending one-shot layout listener on the chart container, kept so onDestroyViewGuarded can
     * remove it if the first layout never happened.
     */
    private ViewTreeObserver.OnGlobalLayoutListener m_layoutListener;
    /**
     * Set once a logo download has started, so neither initCompanyLogo nor later record updates
     * start another for this fragment instance.
     */
    private boolean m_logoRequested;
    /**
     * Called by the logo loader when a file arrives, possibly off the UI thread; it moves to the
     * UI thread and re-reads the cached logo, and does nothing once the view has been destroyed
     * and m_topPanelHolder is null.
     */
    private BaseRemoteFileDownloader.IRemoteFileDownloadCallback m_companyLogoCallback = (s, file) ->
            runOnUiThread(() -> {
                if (this.m_topPanelHolder != null) {
                    setCompanyLogo(getOrCreateCdData().record());
                }
            });
    /**
     * Buttons panel; updateFromRecordUi and updateFromUnderlyingRecordUi ask it to refresh on each
     * update.
     */
    private BaseButtonsPanelAdapter m_buttonsPanel;
    private TopPanelHolder m_topPanelHolder;
    /**
     * Ad container whose bottom margin updateGfisAdLayout adjusts on each record update.
     */
    private View m_gfisLayout;
    /**
     * Add-to-watchlist icons from the top panel; filled by initToolbar only when the first quote
     * page is an editable watchlist, and read by the save callback to flip their image.
     */
    private List<View> m_addToWatchlist;

    public static Control control() {
        return Control.instance();
    }

    /**
     * Read by the buttons panel provider through showButtonsPanel to decide whether the panel
     * appears.
     */
    private boolean canTrade() {
        return getOrCreateCdData().canTrade();
    }

    /**
     * Checked once, at view creation, to decide whether a chart adapter is built; later record
     * changes don't add or remove the chart.
     */
    private boolean showIntegratedChart() {
        return ChartUtils.supportsIntegratedChart(record());
    }

    /**
     * Passes the subscribed state to the subscription; logs and does nothing if the subscription
     * is gone.
     */
    @Override
    public void childNavigation(boolean subscribed) {
        ContractDetailsSubscription3 subscription = getSubscription();
        if (subscription == null) {
            logger().err(".childNavigation can't process. Subscription was not found");
            return;
        }
        subscription.childNavigation(subscribed);
    }

    /**
     * Storage is fetched on each call and may be null, which getFirstQuotePage handles.
     */
    public static IQuotePageStorage storage() {
        return WatchlistSyncHelper.currentStorage();
    }

    /**
     * Order matters: the contract data must be built from the arguments before the subscription,
     * because createSubscription calls record(), which goes through getOrCreateCdData.
     */
    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
        getOrCreateCdData();
        logger().log(".onCreateGuarded Contract details open for: " + getOrCreateCdData().contractInfo(), true);
        getOrCreateSubscription();
        updateRecentItems();
        setWatermark();
    }

    /**
     * Lazily builds the contract data from the fragment arguments and caches it. Every accessor
     * such as record() goes through here, so a fragment created without arguments fails with
     * IllegalStateException on first use.
     */
    @NonNull
    private ContractDetailsData getOrCreateCdData() {
        if (m_cdData != null) {
            return m_cdData;
        }
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalStateException("Can't create CD data. Fragment has not arguments");
        }
        return m_cdData = new ContractDetailsData(args);
    }

    /**
     * Creates the view-bound holders. The activity's content view is cast to FrameLayout for the
     * top panel, so that cast must hold. setupPrivacyMode runs after m_topPanelHolder is set
     * because it does nothing while the holder is null.
     */
    @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.contract_details_3, container, false);
        BaseActivity activity = getBaseActivity();
        if (activity == null) {
            throw new IllegalStateException("Activity was not found");
        }
        View slideMenuContainer = activity.contentView();
        m_topPanelHolder = new TopPanelHolder(activity, (ViewGroup) root, (FrameLayout)slideMenuContainer, getOrCreateCdData().secType());
        setupPrivacyMode(true, activity);
        m_bottomSheetViewHolder = new BottomSheet3ViewHolder(root.findViewById(R.id.bottom_sheet));
        m_gfisLayout = root.findViewById(R.id.gfis_ad_container);
        return root;
    }

    /**
     * Wires the screen in a fixed order: the chart first, which needs the subscription made in
     * onCreateGuarded; then buttons and sections; then the record listener, so its flags already
     * include every section's fields. The bottom-sheet header and content are attached last.
     */
    @Override
    public void onViewCreatedGuarded(@NonNull View root, @Nullable Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(root, savedInstanceState);

        m_chartContainer = (ViewGroup) root.findViewById(R.id.chart_holder);
        if (showIntegratedChart()) {
            m_chartAdapter = createChart();
        } else {
            // Without an integrated chart, the container is hidden and m_chartAdapter stays null,
            // which the resume, pause, update and paint paths check.
            m_chartContainer.setVisibility(View.GONE);
        }
        initBottomButtons();
        initSections();
        initRecordListener();
        initCompanyLogo();
        initToolbar();
        updateTitleIfNeeded();
        initFooter(root.findViewById(R.id.footer_impact));
        BaseUIUtil.initHsbcDisclaimerLink(root.findViewById(R.id.disclaimer_link), null);
        m_bottomSheetViewHolder.setHeader(new BottomSheetHeader3ViewHolder(this, this::onOrderRowClicked));
        m_bottomSheetViewHolder.setContent(this, getOrCreateCdData());
    }

    @Override
    public void onViewStateRestoredGuarded(@Nullable Bundle savedInstanceState) {
        // After a state restore, the bottom sheet rechecks whether its header is expanded.
        m_bottomSheetViewHolder.recheckHeaderExpandedState();
    }

    private void onOrderRowClicked(@NonNull LiveOrderRow row) {
        // Order rows clicked in the bottom-sheet header are handled by the sheet using the child
        // fragment manager.
        m_bottomSheetViewHolder.onOrderItemClicked(getChildFragmentManager(), row);
    }

    /**
     * Shows the add-to-watchlist icons only when the first stored quote page is an editable
     * watchlist; image and accessibility text reflect whether the current quote is already on that
     * page. If the page does not qualify, the icons are not touched and m_addToWatchlist stays
     * null.
     */
    private void initToolbar() {
        QuotePagePersistentItem item = getFirstQuotePage();
        QuotePersistentItem quoteToFind = getOrCreateCdData().data().quoteItem();
        if (!isQuotePageAllowed(item)) {
            return;
        }
        ChangeTrackableArrayList<QuotePersistentItem> listToSearch = item.quotes();
        // A null quotes list counts as not containing the quote.
        boolean contain = S.isNotNull(listToSearch) && WatchlistSyncHelper.containsQuote(quoteToFind, listToSearch);

        m_addToWatchlist = m_topPanelHolder.addToWatchlistViews();
        for(View view : m_addToWatchlist) {
            ((ImageView)view).setImageResource(contain ? R.drawable.ic_select_checked : R.drawable.ic_select_add);
            view.setContentDescription(L.getString(contain ? R.string.REMOVE_FROM_WATCHLIST : R.string.IMPACT_ADD_TO_WATCHLIST));
            view.setOnClickListener(v -> onAddToWatchlist());
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the first page of the current storage is used as the watchlist target; returns null
     * when there is no storage or no page.
     */
    private QuotePagePersistentItem getFirstQuotePage() {
        IQuotePageStorage storage = storage();
        if (storage == null) {
            return null;
        }
        List<QuotePagePersistentItem> quotePages = storage.quotePages();
        if (quotePages.isEmpty()) {
            return null;
        }
        return quotePages.get(0);
    }
    private boolean isQuotePageAllowed(QuotePagePersistentItem item) {
        // A page qualifies only if it exists, is writable and is a watchlist page.
        return item != null && !item.pageReadOnly() && item.pageType() == QuotePageType.WATCHLIST;
    }

    /**
     * Re-reads the first page at click time, since pages may have changed after initToolbar. A
     * local empty watchlist is first passed to WatchlistToCcpStorageMgr.addEmptyWatchlist and the
     * toggle continues only from done; otherwise done runs at once. A failure only shows a
     * snackbar and logs the reason.
     */
    private void onAddToWatchlist() {
        QuotePagePersistentItem pageToFind = getFirstQuotePage();
        if (!isQuotePageAllowed(pageToFind)) {
            return;
        }
        ICallback callback = new ICallback() {
            @Override
            public void done(Object data) {
                onAddToWatchlistInt(pageToFind);
            }

            @Override
            public void fail(String reason) {
                showSnackbar(L.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST));
                logger().err(".onAddToWatchlist callback fail reason=" + reason);
            }
        };
        if (pageToFind.isLocalEmptyWatchlist()) {
            WatchlistToCcpStorageMgr.addEmptyWatchlist(pageToFind.pageName(), callback);
        } else {
            callback.done(null);
        }
    }

    /**
     * Syncs the page before saving, then on the UI thread looks each page up again, toggles the
     * quote on the first page still found, saves, and only after the save updates the icons. If no
     * page is found after the sync, nothing is toggled or saved.
     */
    private void onAddToWatchlistInt(QuotePagePersistentItem pageToFind) {
        List<QuotePagePersistentItem> list = Arrays.asList(WatchlistSyncHelper.findPagePersItem(pageToFind));
        WatchlistToCcpStorageMgr.syncWatchlistWithFenleMexBeforeSave(list,
            () -> BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
                List<QuotePagePersistentItem> pagesToSave = new ArrayList<>();
                for (QuotePagePersistentItem item : list) {
                    QuotePagePersistentItem pageToFindInt = WatchlistSyncHelper.findPagePersItem(item);
                    if (pageToFindInt != null) {
                        pagesToSave.add(pageToFindInt);
                    }
                }
                if (!pagesToSave.isEmpty()) {
                    // Null means the toggle failed, so nothing is saved and the icons keep their
                    // state; true means added, false means removed.
                    Boolean m_addedToWatchList = addOrRemoveQuoteToPage(pagesToSave.get(0));
                    if (m_addedToWatchList != null) {
                        // Icons change only after the save completes, and on the UI thread.
                        storage().saveQuotePagesIfNeeded(() ->
                                BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
                                    for(View view : m_addToWatchlist) {
                                        ((ImageView)view).setImageResource(m_addedToWatchList ? R.drawable.ic_select_checked : R.drawable.ic_select_add);
                                        view.setContentDescription(L.getString(m_addedToWatchList ? R.string.REMOVE_FROM_WATCHLIST : R.string.IMPACT_ADD_TO_WATCHLIST));
                                    }
                                })
                        );
                    }
                }
            }));
    }

    /**
     * Toggles the quote on the given page and returns True when added, False when removed and null
     * on failure. On success it marks the quotes subscription under the root container, when one
     * exists, as needing a page refresh, then shows the matching snackbar; on failure it shows the
     * error snackbar.
     */
    private Boolean addOrRemoveQuoteToPage(QuotePagePersistentItem pgPersItem) {
        QuotePersistentItem quoteToFind = getOrCreateCdData().data().quoteItem();
        Boolean addedToWatchList = WatchlistSyncHelper.addOrRemoveQuoteToPage(quoteToFind, pgPersItem);
        if (addedToWatchList != null) {
            BaseSubscription.SubscriptionKey rootKey = SubscriptionMgr.ROOT_CONTAINER;
            // Looks up the quotes subscription whose key has the root container as parent; it may
            // not exist.
            QuotesSubscription subscriptionInt = (QuotesSubscription) SubscriptionMgr.getSubscriptionByKey(SubscriptionMgr.createQuoteSubscriptionKey().parentKey(rootKey));
            if (subscriptionInt != null) {
                subscriptionInt.needPageRefresh(true);
            }
            showSnackbar(L.getString(addedToWatchList ? R.string.IMPACT_ADDED_TO_WATCHLIST : R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST));
        } else {
            showSnackbar(L.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST));
        }
        return addedToWatchList;
    }

    private void showSnackbar(String text) {
        UIUtil.showSnackbar(rootView(), text);
    }

    /**
     * Registers the loader callback on each view creation, starts at most one download per
     * fragment, and then shows any logo already cached, so a cached logo appears without waiting
     * for the callback. This download is gated on record.underlying(), while updateFromRecordUi
     * gates it on ultimateUnderlyingConid, so a record lacking the first can still start the
     * download later.
     */
    private void initCompanyLogo() {
        Record record = getOrCreateCdData().record();
        CompanyLogoLoader.instance().registerCallback(m_companyLogoCallback);
        if (BaseUtils.isNotNull(record.underlying()) && !m_logoRequested) {
            CompanyLogoLoader.instance().downloadLogo(record, CONTRACT_DETAILS_COMPANY_LOGO_TYPE);
            m_logoRequested = true;
        }
        setCompanyLogo(record);
    }

    private void setCompanyLogo(Record record) {
        // Passes the top panel's hash code along with the record; a null bitmap leaves the current
        // logo unchanged.
        CompanyLogoLoader.instance().getCachedLogo(record, CONTRACT_DETAILS_COMPANY_LOGO_TYPE, m_topPanelHolder.hashCode(), bitmap -> {
            if (bitmap != null) {
                m_topPanelHolder.setLogo(bitmap);
            }
        });
    }

    /**
     * Returns the fragment already registered under the section's tag, such as one restored by the
     * child fragment manager; otherwise creates one by reflection, adds it to the section's
     * container and commits with commitNow, so it is present before the next section is processed.
     * Any exception is logged and null returned, and initSections then drops that section.
     */
    @Nullable
    private Fragment addChildFragmentIfNeeded(@NonNull ContractDetails3SectionData sectionData, @NonNull ContractDetails3SectionDescriptor.SectionPosition position, @NonNull Bundle args) {
        String fragmentTagName = ContractDetails3SectionDescriptor.fragmentTagName(position, sectionData);
        Class fragmentClass = sectionData.fragmentClass();
        FragmentManager fm = getChildFragmentManager();
        Fragment resultFragment = fm.findFragmentByTag(fragmentTagName);
        if (resultFragment != null) {
            return resultFragment;
        }
        try {
            resultFragment = (Fragment) fragmentClass.newInstance();
            resultFragment.setArguments(args);
            FragmentTransaction transaction = fm.beginTransaction()
                    .add(sectionData.specificSectionContainer(), resultFragment, fragmentTagName);
            // Sections marked hidden are added but hidden; updateChildFragments may show them
            // later.
            if (sectionData.hide()) {
                transaction.hide(resultFragment);
            }
            transaction.commitNow();
            return resultFragment;
        } catch (Exception e) {
            logger().err(".addChildFragmentIfNeeded can't instantiate fragment for name: " + fragmentClass.getName() + "\nException: " + e.getMessage());
            return null;
        }
    }

    /**
     * Built from the child fragment manager's current fragments rather than m_childFragmentsList,
     * so it lists every section fragment the manager holds right now.
     */
    @NonNull
    public List<IContractDetailsFragment> getSectionFragments() {
        List<IContractDetailsFragment> fragments = new ArrayList<>();
        FragmentManager cfm = getChildFragmentManager();
        for (Fragment fragment : cfm.getFragments()) {
            if (fragment instanceof IContractDetailsFragment) {
                fragments.add((IContractDetailsFragment) fragment);
            }
        }
        return fragments;
    }

    /**
     * Null when no fragment has the tag; a fragment under the tag that is not a section is logged
     * and also yields null.
     */
    @Nullable
    public IContractDetailsFragment getSectionFragment(String fragmentTagName) {
        FragmentManager cfm = getChildFragmentManager();
        Fragment fragment = cfm.findFragmentByTag(fragmentTagName);
        if (fragment instanceof IContractDetailsFragment) {
            return (IContractDetailsFragment) fragment;
        } else if (fragment != null) {
            logger().err(".getSectionFragment fragment was found but it is not implement IContractDetailsFragment interface. Fragment: " + fragment);
        }
        return null;
    }

    /**
     * Computes the full field set for the main record: the fixed sets, each section's fields and
     * the bottom sheet's. Underlying fields are collected only to decide one thing: if the sec
     * type has an underlying or is BAG and any section returns non-empty underlying flags,
     * ULTIMATE_UNDERLYING_CONID is added so updateFromRecordUi can subscribe the underlying. For a
     * sec type with no underlying that is not BAG, it is never added here.
     */
    public FlagsHolder mktDataFlags() {
        FlagsHolder flagsHolder = new FlagsHolder(MARKET_DATA_FLAGS);
        FlagsHolder underLyingFlags = new FlagsHolder();
        SecType secType = SecType.get(record().secType());
        boolean checkUnderlyingFlags = secType.hasUnderlying() || secType == SecType.BAG;
        if (m_childFragmentsList != null) {
            for (IContractDetailsFragment fragment : m_childFragmentsList) {
                FlagsHolder childFlags = fragment.mktDataFlags();
                if (childFlags != null) {
                    flagsHolder.addAll(childFlags);
                }
                if (checkUnderlyingFlags) {
                    FlagsHolder underlyingFlag = fragment.underlyingMktDataFlags();
                    if (underlyingFlag != null) {
                        underLyingFlags.addAll(underlyingFlag);
                    }
                }
            }
            if (underLyingFlags.flags().size() > 0) {
                flagsHolder.add(MktDataField.ULTIMATE_UNDERLYING_CONID);
            }
        }
        // Needs the view to exist: m_bottomSheetViewHolder is null before onCreateViewGuarded and
        // after onDestroyViewGuarded.
        flagsHolder.addAll(m_bottomSheetViewHolder.mktDataFlags());
        return flagsHolder;
    }

    /**
     * Field set for the underlying record: each section's underlying fields, the bottom sheet's,
     * and always COMBO_CAPABILITIES.
     */
    public FlagsHolder underlyingMktDataFlags() {
        FlagsHolder underLyingFlags = new FlagsHolder();
        if (m_childFragmentsList != null) {
            for (IContractDetailsFragment fragment : m_childFragmentsList) {
                FlagsHolder underlyingFlag = fragment.underlyingMktDataFlags();
                if (underlyingFlag != null) {
                    underLyingFlags.addAll(underlyingFlag);
                }
            }
        }
        underLyingFlags.addAll(m_bottomSheetViewHolder.underlyingMktDataFlags());
        underLyingFlags.add(MktDataField.COMBO_CAPABILITIES);
        return underLyingFlags;
    }

    /**
     * Builds the sections once. For MAIN and then MAIN_TOP it takes the descriptors for the app,
     * record and sec type, creates or reuses each fragment, keeps only section fragments, and
     * connects each to this container with a first update from the current record. A null from
     * addChildFragmentIfNeeded is dropped by the instanceof filter. Arguments without the contract
     * parcelable raise IllegalArgumentException.
     */
    private void initSections() {
        if (m_childFragmentsList != null) {
            return;
        }
        Bundle args = getArguments();
        ContractSelectedParcelable cd = null;
        if (args != null) {
            cd = args.getParcelable("com.lannelor.contractdetails.data");
        }
        if (cd == null) {
            throw new IllegalArgumentException("Can't initialize sections. Contract details parceable data was not found");
        }
        Record currentRecord = record();
        AppType appType = AppType.currentApp();
        ContractDetailsData data = getOrCreateCdData();
        // The sec type comes from the parcelable, not from the record, so the section list follows
        // the type the screen was opened with.
        SecType secType = SecType.get(cd.getSecType());
        m_childFragmentsList =
                Stream.of(ContractDetails3SectionDescriptor.SectionPosition.MAIN, ContractDetails3SectionDescriptor.SectionPosition.MAIN_TOP)
                .flatMap(position ->
                        ContractDetails3SectionDescriptor.descriptors(appType, currentRecord, secType, position)
                                .map(sectionData -> {
                                    Bundle fragmentBundle = ContractDetails3SectionDescriptor.prepareFragmentBundle(sectionData, data);
                                    return addChildFragmentIfNeeded(sectionData, position, fragmentBundle);
                                })
                )
                        .filter(fragment -> fragment instanceof IContractDetailsFragment)
                        .map(fragment -> (IContractDetailsFragment) fragment)
                        .peek(fragment ->{
                            // setContainer comes before the first update so the section can
                            // already reach this container while updating.
                            fragment.setContainer(this);
                            fragment.updateUiFromRecord(currentRecord);
                        })
                        .collect(Collectors.toList());
    }
    /**
     * Records the contract as recently visited with the current sec type; skipped when there is no
     * context. secTypeUpdate calls it again when the sec type changes.
     */
    private void updateRecentItems() {
        Context context = getContext();
        if (context != null) {
            RecentVisitedHelper.insertOrUpdateRecentRecordIfAllowed(context, getOrCreateCdData().contractInfo().conidEx(), getOrCreateCdData().secType());
        }
    }

    /**
     * The provider answers the adapter's questions lazily, reading the current record and
     * subscription on each call, so the panel follows live updates whenever showPanelUpdate runs.
     */
    private void initBottomButtons() {
        m_buttonsPanel = new ImpactButtonsPanelAdapter(new ImpactButtonsPanelAdapterProvider() {
            @Override
            public View getContainer() {
                return findViewById(R.id.buttons_panel);
            }

            @Override
            public FragmentActivity getActivity() {
                return ContractDetailsFragment.this.getActivity();
            }

            @Override
            public boolean showButtonsPanel() {
                return canTrade();
            }

            @Override
            public Record record() {
                return ContractDetailsFragment.this.record();
            }

            @Override
            public Record underlyingRecord() {
                ContractDetailsSubscription3 sub = getSubscription();
                if (sub == null) {
                    logger().err(".initBottomButtons underlying record can't be found. Subscription is null");
                    return null;
                }
                return sub.underlyingRecord();
            }

            // Buy and sell open an order with the actions 'B' and 'S'. Swap goes through the
            // read-only/read-write switch when control().notPendingAccount() is true, and
            // otherwise opens the swap sheet directly. Options either requests permissions or
            // opens an options screen.
            @Override
            public void onButtonClick(int id) {
                if (id == R.id.btn_buy) {
                    createOrder('B', false, null);
                } else if (id == R.id.btn_sell) {
                    createOrder('S', false, null);
                } else if (id == R.id.btn_swap) {
                    if (control().notPendingAccount()) {
                        roRwSwitchLogic().startRoRwSwitch(null);
                    } else {
                        onSwapClick();
                    }
                } else if (id == R.id.btn_options) {
                    ContractDetailsSubscription3 sub = getSubscription();
                    if (sub == null) {
                        logger().err("ImpactButtonsPanelAdapterProvider.onButtonClick can't process event. Subscription was not found");
                        return;
                    }
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        logger().err("ImpactButtonsPanelAdapterProvider.onButtonClick can't process event. Activity was not found");
                        return;
                    }
                    // With option exercise disabled, the options button only asks the subscription
                    // to request option permissions, choosing an account if needed.
                    if (control().allowedFeatures().disableOptionExercise()) {
                        sub.requestOptionsPermissionsWithAccountSelectionIfNeeded();
                    } else {
                        AbstractRecord underLyingRecord = sub.underlyingRecord();
                        Intent intent;
                        // With no underlying subscribed, the chain or the options wizard opens for
                        // this contract itself; with one, the chain opens for the underlying and
                        // this contract's conid is passed along.
                        if (underLyingRecord == null) {
                            intent = OptionsUtils.isOptionWizardInsteadOptionChain()
                                    ? ImpactOptionsWizardWebAppActivity.getStartActivityIntent(activity, getOrCreateCdData().data().conidExch())
                                    : ImpactOptionChainActivity.getCommonStartIntent(activity, getOrCreateCdData().data().conidExch(), getOrCreateCdData().getSymbol());
                        } else {
                            ContractDetails cd = underLyingRecord.contractDetails();
                            String secType = cd != null ? cd.underlying() : "";
                            intent = ImpactOptionChainActivity.getStartActivityIntentForOption(activity, underLyingRecord.conidExch(), secType, getOrCreateCdData().data().conidExch());
                        }
                        startActivity(intent);
                    }
                }
            }

            @Override
            public boolean showSwap() {
                return isSwapAvailable(record());
            }
            @Override
            public boolean enableSwap() {
                return PositionUtils.isStockSwapAllowed(record());
            }
        });
    }

    /**
     * When the base logic does not consume the upgrade, the swap sheet opens, so a swap click
     * carries on after the switch. The upgrade is always reported as handled.
     */
    @NonNull
    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this) {
            @Override
            public boolean onRoRwUpgrade(Activity context, Intent actPends) {
                if (super.onRoRwUpgrade(context, actPends)) {
                    return true;
                }
                onSwapClick();
                return true;
            }

            @Override
            public String loggerName() {
                return "ContractDetailsFragment.RoRwSwitchLogic";
            }
        };
    }

    /**
     * Swap is offered only when the sec type is not a fund, allows swap and the feature is on, and
     * also the record is null, lacks trading permission or has no ineligibility reasons. Example:
     * a record with permission and a non-null reasons value fails that group and hides swap; the
     * same record without permission passes. A null record maps to UNKNOWN, so the result then
     * rests on SecType.isSwapAllowed(UNKNOWN).
     */
    public static boolean isSwapAvailable(Record currentRecord) {
        SecType secType = currentRecord == null ? SecType.UNKNOWN : SecType.get(currentRecord.secType());
        return (currentRecord == null ||
                !TradingPermissionsTradingUtils.hasTradingPermission(currentRecord) ||
                BaseUtils.isNull(currentRecord.tradingIneligibilityReasons())) && !SecType.isFund(secType) &&
                SecType.isSwapAllowed(secType) && AllowedFeatures.swapAllowed();
    }
    /**
     * Shows the swap sheet for the current record on the parent fragment manager.
     */
    private void onSwapClick() {
        SwapBottomSheetDialogFragment.showContractDialog(record(), getParentFragmentManager());
    }

    /**
     * Restores chart state from the bundle kept on the chart subscription, and builds a new
     * account spinner holder for the bottom sheet on each resume; onPauseGuarded stops it.
     */
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        ContractDetailsSubscription3 subscription = getSubscription();
        if (m_chartAdapter != null && subscription != null) {
            Bundle bundle = subscription.getChartSubscription().sharedBundle();
            m_chartAdapter.restoreState(bundle);
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            m_accountSpinnerHolder = new Oe2AccountSpinnerHolder(activity, findViewById(R.id.bottom_sheet));
        }
    }

    /**
     * Saves chart state into the same shared bundle that onResumeGuarded restores from, calls
     * destroy on the top panel and stops the account spinner.
     */
    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        ContractDetailsSubscription3 subscription = getSubscription();
        if (m_chartAdapter != null && subscription != null) {
            Bundle bundle = subscription.getChartSubscription().sharedBundle();
            m_chartAdapter.saveState(bundle);
        }
        m_topPanelHolder.destroy();
        destroyAccSpinnerHolder();
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        // The logo callback is registered in initCompanyLogo for every view and removed when that
        // view is destroyed; removing it here as well is harmless.
        CompanyLogoLoader.instance().unregisterCallback(m_companyLogoCallback);
        // destroyAccSpinnerHolder skips a null holder, so running it after onPauseGuarded has
        // already cleared the holder does nothing.
        destroyAccSpinnerHolder();
    }

    /**
     * Stops account listening and always clears the field; a null holder is skipped.
     */
    private void destroyAccSpinnerHolder() {
        if (m_accountSpinnerHolder != null) {
            m_accountSpinnerHolder.stopListenAccount();
        }
        m_accountSpinnerHolder = null;
    }


    /**
     * Sends the record, sec type, description and display exchange, with overnight trading taken
     * into account, to the top panel. Logs and returns without a context or before the contract
     * data exists; the direct field check avoids creating the data from here.
     */
    private void updateTitleIfNeeded() {
        Context context = getContext();
        if (context == null) {
            logger().err(".updateTitleIfNeeded failed. Context was not found");
            return;
        }
        if (m_cdData == null) {
            logger().err(".updateTitleIfNeeded failed. Contract details data was not initialized");
            return;
        }
        m_topPanelHolder.updateTitleIfNeeded(record(), getOrCreateCdData().secType(), getOrCreateCdData().contractInfo().description(),
                BaseUIUtil.getExchangeForDisplayWithOvernightTrading(context, m_cdData.record()));
    }

    /**
     * Only when the bottom sheet reports state 4 is the ad container's bottom margin set to the
     * sheet header height plus the fixed gap. Example: a 120 px header and a 16 px gap give a 136
     * px margin. In other states, or when the layout params carry no margins, the layout is left
     * as is.
     */
    public void updateGfisAdLayout(View layout) {
        int state = m_bottomSheetViewHolder.getCurrentState();
        if (state == 4) {
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).bottomMargin =
                        m_bottomSheetViewHolder.getHeaderHeight() + s_gfisAdditionalBottomGapDP;
                layout.setLayoutParams(params);
            }
        }
    }

    @Override
    public ContractDetailsSubscription3 createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // The subscription is built for record(), which goes through getOrCreateCdData, so
        // arguments must be set before the base class asks for it.
        return new ContractDetailsSubscription3(key, record());
    }

    /**
     * A missing subscription throws rather than returning false; otherwise the subscription counts
     * as valid only for the same contract as the current record.
     */
    @Override
    public boolean isSubscriptionValid() {
        ContractDetailsSubscription3 subscription = getSubscription();
        if (subscription == null) {
            throw new IllegalStateException("Subscription was not found");
        }
        return subscription.sameContract(record());
    }

    /**
     * Hands the main listener and the subscription to the contract data; it runs after
     * initSections so the listener's flags include every section's fields.
     */
    private void initRecordListener() {
        ContractDetailsSubscription3 subscription = getOrCreateSubscription();
        getOrCreateCdData().initRecordListener(subscription, m_recordListenable);
    }

    /**
     * Runs on the UI thread for each main-record update. While resumed it refreshes title, ad
     * margin, top panel, chart, buttons and sections, subscribes the underlying record the first
     * time an ultimate underlying conid appears, and starts a logo download if none has started.
     * The sec type check runs even when not resumed, so a type change still updates the recent
     * item.
     */
    private void updateFromRecordUi() {
        if (isResumed()) {
            updateTitleIfNeeded();
            if (m_gfisLayout != null) {
                updateGfisAdLayout(m_gfisLayout);
            }
            Record record = record();
            ContractDetailsSubscription3 subscription = getSubscription();
            String underlyingConid = record.ultimateUnderlyingConid();
            // The check for an existing underlying record makes this subscription happen at most
            // once per subscription object.
            if (subscription != null && subscription.underlyingRecord() == null && BaseUtils.isNotNull(underlyingConid)) {
                subscription.subscribeUnderlyingRecord(Control.instance().getRecord(underlyingConid), m_underLyingRecordListenable, true);
            }
            m_topPanelHolder.updateFromRecordUi(record);
            if (m_chartAdapter != null) {
                m_chartAdapter.updateFromRecord(record);
            }
            m_buttonsPanel.showPanelUpdate();
            if (BaseUtils.isNotNull(record.ultimateUnderlyingConid()) && !m_logoRequested){
                CompanyLogoLoader.instance().downloadLogo(record, CONTRACT_DETAILS_COMPANY_LOGO_TYPE);
                m_logoRequested = true;
            }
            updateChildFragments(record);
        }
        secTypeUpdate();
    }

    /**
     * Compares the record's sec type with the cached one; on a change it stores the new type and
     * rewrites the recent item, and equal types do nothing.
     */
    private void secTypeUpdate() {
        ContractDetailsData data = getOrCreateCdData();
        SecType secType = SecType.get(record().secType());
        if (!secType.equals(data.secType())) {
            data.secType(secType);
            updateRecentItems();
        }
    }

    /**
     * Updates each section from the record, then adjusts visibility. Without monolith widgets,
     * hidden sections that can be visible and are named in the available list are shown and
     * subscribed. With monolith widgets, the monolith section is shown if hidden and allowed;
     * otherwise a visible section named in the available list is hidden and unsubscribed. The
     * first mode never hides a section, and the second shows only the monolith one.
     */
    private void updateChildFragments(@NonNull Record record) {
        FragmentManager fm = getChildFragmentManager();
        String monolithWidgets = record.cdMonolithWebappWidgets();
        List<String> availableNames = record.availableCDSectionsNames();
        if (m_childFragmentsList != null) {
            for (IContractDetailsFragment cdFragment : m_childFragmentsList) {
                if (cdFragment instanceof Fragment) {
                    Fragment fragment = (Fragment) cdFragment;
                    BaseSubscription subscription = cdFragment.getSubscription();
                    cdFragment.updateUiFromRecord(record);
                    if (monolithWidgets == null) {
                        if (availableNames != null && !fragment.isVisible() && cdFragment.canBeVisible() && availableNames.contains(cdFragment.sectionName())) {
                            // commitNow applies the show before the subscription is switched on,
                            // so visibility and subscription change together within this call.
                            fm.beginTransaction().show(fragment).commitNow();
                            if (subscription != null) {
                                subscription.setSubscribed(true);
                            } else {
                                logger().err(".updateChildFragments. Can't subscribe fragment: " + fragment + " due subscription is null");
                            }
                        }
                    } else {
                        if (ContractDetails3SectionDescriptor.GT_MONOLITH.codeName().equals(cdFragment.sectionName()) && !fragment.isVisible() && cdFragment.canBeVisible()) {
                            fm.beginTransaction().show(fragment).commitNow();
                            if (subscription != null) {
                                subscription.setSubscribed(true);
                            } else {
                                logger().err(".updateChildFragments. Can't subscribe fragment: " + fragment + " due subscription is null");
                            }
                        } else if (availableNames != null && fragment.isVisible() && availableNames.contains(cdFragment.sectionName())) {
                            fm.beginTransaction().hide(fragment).commitNow();
                            if (subscription != null) {
                                subscription.setSubscribed(false);
                            } else {
                                logger().err(".updateChildFragments. Can't unsubscribe fragment: " + fragment + " due subscription is null");
                            }
                        }
                    }
                }
            }
        }
        // The bottom sheet gets the same record after the sections.
        m_bottomSheetViewHolder.updateFragments(record);
    }

    /**
     * Underlying updates refresh only the buttons and the sections, and only while resumed; the
     * filter passes only sections that are fragments.
     */
    private void updateFromUnderlyingRecordUi(@NonNull Record underlyingRecord) {
        if (isResumed()) {
            m_buttonsPanel.showPanelUpdate();
            if (m_childFragmentsList != null) {
                m_childFragmentsList.stream().filter(cdf -> cdf instanceof Fragment)
                        .forEach(cdf -> cdf.updateFromUnderlyingRecordUi(underlyingRecord));
            }
        }
    }

    /**
     * Shows a section by tag on request from a section. Does nothing after state is saved, without
     * an activity or while it is finishing, since a transaction then would throw; unknown tags and
     * already visible fragments are ignored. commit, unlike commitNow elsewhere, applies the
     * change later.
     */
    @Override
    public void showSection(@NonNull String fragmentTag) {
        Activity activity = getActivity();
        if (states().saveInstanceState() || activity == null || activity.isFinishing()) {
            return;
        }
        FragmentManager cfm = getChildFragmentManager();
        Fragment fragment = cfm.findFragmentByTag(fragmentTag);
        if (fragment == null || fragment.isVisible()) {
            return;
        }
        cfm.beginTransaction().show(fragment).commit();
    }
    /**
     * Market-data display mode for a record, using the exchange from getExchangeOrListingExchange.
     */
    public int getDisplayMode(@NonNull Record rec) {
        return BaseUIUtil.getMktDataShowMode(rec, rec.getExchangeOrListingExchange(), false);
    }

    /**
     * Passes the current record and contract data to the shared order helper; action is the side
     * character, 'B' or 'S' from the buy and sell buttons.
     */
    public void createOrder(char action, boolean partitionAllocationFlag, @Nullable PartitionAllocation pa) {
        ContractDetailsActUtils.createOrder(this, record(), pa, getOrCreateCdData().data(), action, partitionAllocationFlag);
    }

    /**
     * Every attached section, including ones restored by the child manager, gets this container
     * and an immediate update from the current record; the orders section also receives the record
     * itself first.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        if (childFragment instanceof ContractDetails3OrdersFragment) {
            ((ContractDetails3OrdersFragment) childFragment).setRecord(getOrCreateCdData().record());
        }
        if (childFragment instanceof IContractDetailsFragment) {
            IContractDetailsFragment cdFragment= ((IContractDetailsFragment)childFragment);
            cdFragment.setContainer(this);
            cdFragment.updateUiFromRecord(getOrCreateCdData().record());
        }
    }

    /**
     * Builds the chart adapter inside the container and defers binding: a one-shot global layout
     * listener waits for the first layout, removes itself and posts the bind and sizing, so they
     * run once the container has real dimensions. Both callbacks stop early if the view was
     * destroyed meanwhile, which a null m_chartAdapter signals. Throws without a subscription or
     * activity.
     */
    private ChartAdapter createChart() {
        ContractDetailsSubscription3 subscription = getSubscription();

        if (subscription == null) {
            throw new IllegalStateException("Can't create chart. Subscription is null");
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Can't create chart. Activity is null");
        }
        ChartSubscription chartSubscription = subscription.getChartSubscription();
        ChartAdapter adapter = new ChartAdapter(activity, m_chartContainer, false, chartSubscription, ChartView.Mode.impactApp, record()) {
            @Override
            public int getToolbarHeight() {
                // The toolbar height given to the chart includes the toolbar's top margin; the
                // cast needs the toolbar's params to carry margins.
                int marginTop = ((ViewGroup.MarginLayoutParams) chart().findViewById(R.id.chart_toolbar).getLayoutParams()).topMargin;
                return super.getToolbarHeight() + marginTop;
            }
        };
        View view = adapter.chart();
        m_chartContainer.addView(view);
        m_layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener on its first call makes the bind happen once per chart.
                m_chartContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                m_layoutListener = null;
                if (m_chartAdapter == null) {
                    return;
                }
                m_chartContainer.requestLayout();

                m_chartContainer.post(() -> {
                    if (m_chartAdapter == null) {
                        return;
                    }
                    // Binds and sizes only while getActivityIfSafe returns an activity.
                    if (getActivityIfSafe() != null) {
                        chartSubscription.bind(ContractDetailsFragment.this);
                        updateChartSize(m_chartContainer);
                        m_chartAdapter.chart().requestLayout();
                    }
                });
            }
        };
        m_chartContainer.getViewTreeObserver().addOnGlobalLayoutListener(m_layoutListener);
        // The balloon wrapper is created here, after the root view exists, since its constructor
        // throws without one.
        adapter.chartView().balloonListener(new ChartBalloonWrapper());
        return adapter;
    }

    /**
     * Drops every view-bound reference and any pending layout listener. The nulls are the signal
     * that late callbacks, such as the logo callback and the posted chart bind, check before doing
     * work. The section list and contract data are kept, so a new view reuses them.
     */
    @Override
    public void onDestroyViewGuarded() {
        if (m_layoutListener != null) {
            m_chartContainer.getViewTreeObserver().removeOnGlobalLayoutListener(m_layoutListener);
        }
        m_layoutListener = null;
        CompanyLogoLoader.instance().unregisterCallback(m_companyLogoCallback);
        m_topPanelHolder = null;
        m_bottomSheetViewHolder = null;
        m_gfisLayout = null;
        m_chartContainer = null;
        m_chartAdapter = null;
        super.onDestroyViewGuarded();
    }

    /**
     * Passes the container's current pixel size to the chart; called from the posted runnable
     * after the first layout.
     */
    private void updateChartSize(ViewGroup chartContainer) {
        if (m_chartAdapter == null) {
            return;
        }
        int w = chartContainer.getWidth();
        int h = chartContainer.getHeight();
        m_chartAdapter.updateSize(w, h);
    }

    /**
     * The main record held by the contract data; all callers go through getOrCreateCdData.
     */
    public Record record() {
        return getOrCreateCdData().record();
    }

    /**
     * Back handling is left to the top panel, whose result is returned.
     */
    public boolean onBackPressed() {
        return m_topPanelHolder.onBackPressed();
    }

    /**
     * Shows the privacy toggles only when privacy mode is enabled in config and settingsVisible is
     * true; each toggle then mirrors the activity's state, and a click flips it, stores it on the
     * activity and broadcasts the change. Otherwise toggles are hidden. Null toggles are skipped,
     * and nothing happens before the top panel exists.
     */
    public void setupPrivacyMode(boolean settingsVisible, BaseActivity activity) {
        if (m_topPanelHolder != null) {
            for (CheckableImageView iv : (List<CheckableImageView>) m_topPanelHolder.privacyModeToggles()) {
                if (iv != null) {
                    if (Config.INSTANCE.privacyMode() && settingsVisible) {
                        iv.setChecked(activity.privacyMode());
                        iv.setOnClickListener(v -> {
                            boolean isEnabled = !activity.privacyMode();
                            iv.setChecked(isEnabled);
                            activity.privacyMode(isEnabled);
                            PrivacyModeTextView.sendBroadcast(activity);
                        });
                        iv.setVisibility(View.VISIBLE);
                    } else {
                        iv.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Computes the new privacy value once before the loop, so each toggle and the activity receive
     * the same value; the broadcast goes out once after the loop.
     */
    public void togglePrivacyMode(BaseActivity activity) {
        boolean isEnabled = !activity.privacyMode();
        for (CheckableImageView iv : (List<CheckableImageView>) m_topPanelHolder.privacyModeToggles()) {
            iv.setChecked(isEnabled);
            activity.privacyMode(isEnabled);
        }
        PrivacyModeTextView.sendBroadcast(activity);
    }

    /**
     * When the base class makes no dialog for the id, asks findDialogInBottomSheetFragments with
     * the current child fragments, but only while added, since the child fragment manager is
     * needed.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        Dialog d = super.onCreateDialog(id, args, activity);
        if (d == null && isAdded()) {
            return findDialogInBottomSheetFragments(getChildFragmentManager().getFragments(), id, args, activity);
        }
        return d;
    }

    /**
     * Fills the chart's price balloon: the constructor looks up views and theme colors once, show
     * toggles the balloon, and setBalloonData writes the bar values.
     */
    public class ChartBalloonWrapper implements ChartView.IBalloonListener {
        public final View m_balloonContainer;
        public final TextView m_open;
        public final TextView m_close;
        public final TextView m_high;
        public final TextView m_low;
        public final TextView m_changePercent;
        public final TextView m_volume;
        public final int m_posColor;
        public final int m_negColor;
        public final int m_secondaryColor;

        public ChartBalloonWrapper() {
            View root = rootView();
            if (root == null) {
                throw new IllegalStateException("Can't initialize ChartBalloonWrapper. Root view was not found");
            }
            m_balloonContainer = root.findViewById(R.id.balloon);
            m_open = m_balloonContainer.findViewById(R.id.open);
            m_close = m_balloonContainer.findViewById(R.id.close);
            m_high = m_balloonContainer.findViewById(R.id.high);
            m_low = m_balloonContainer.findViewById(R.id.low);
            m_changePercent = m_balloonContainer.findViewById(R.id.change_percent);
            m_volume = m_balloonContainer.findViewById(R.id.volume);
            Context ctx = root.getContext();
            m_posColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.positive);
            m_negColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.negative);
            m_secondaryColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.secondary_text);
        }

        /**
         * Line charts never change the balloon's visibility; for other chart types it follows the
         * flag. A missing subscription or time series key only logs.
         */
        @Override
        public void show(boolean visible) {
            ContractDetailsSubscription3 subscription = getSubscription();
            if (subscription == null) {
                logger().err("ChartBalloonWrapper.show Failed. Subscription was not found");
                return;
            }
            TimeSeriesKey key = subscription.getChartSubscription().getTimeSeriesKey();
            if (key == null) {
                logger().err("ChartBalloonWrapper.show Failed. TimeSeriesKey was not found");
                return;
            }
            if (key.chartType() != ChartType.LINE) {
                UIUtil.visibleOrGone(m_balloonContainer, visible);
            }
        }

        /**
         * Writes the values after a 100 ms delay on the balloon's view queue; null bar data is
         * ignored. Volume goes through BaseUtils.notNull, the other values are used as given.
         */
        @Override
        public void setBalloonData(BarGraphPainter.BalloonData balloonData) {
            BarGraphPainter.BalloonData.BalloonBarData barData = balloonData.balloonBarData();
            if (barData != null) {
                m_balloonContainer.postDelayed(() -> {
                    String open = barData.openStr();
                    String close = barData.closeStr();
                    String high = barData.highStr();
                    String low = barData.lowStr();
                    String changePercent = barData.changePctStr();
                    String volume = BaseUtils.notNull(barData.volumeStr());
                    m_open.setText(open);
                    m_open.requestLayout();
                    ViewParent parent = m_open.getParent();
                    if (parent != null) {
                        parent.requestLayout();
                    }
                    m_close.setText(close);
                    m_high.setText(high);
                    m_low.setText(low);
                    m_volume.setText(volume);
                    m_changePercent.setText(changePercent);
                    // A leading '+' picks the positive color, a leading '-' the negative one,
                    // anything else the secondary text color; '+1.25%' is positive and '0.00%'
                    // secondary.
                    int color = changePercent.startsWith("+") ? m_posColor :
                            (changePercent.startsWith("-") ? m_negColor : m_secondaryColor);
                    m_changePercent.setTextColor(color);
                    m_balloonContainer.requestLayout();
                }, 100);
            }
        }
    }

    @Override
    public IChartPaintCallback getChartPaintCallback() {
        // Null when no integrated chart was built.
        return m_chartAdapter;
    }

    public IRecordListenableWithFlags getRecordListenable() {
        return m_recordListenable;
    }

    public IRecordListenableWithFlags getUnderLyingRecordListenable() {
        return m_underLyingRecordListenable;
    }

    /**
     * Subclass hook called once per view creation with the footer view found by id.
     */
    public abstract void initFooter(View view);

    /**
     * Listener for the main record. Updates are posted to the UI thread and the passed record is
     * not used; updateFromRecordUi reads the current record itself. Flags are computed on each
     * call, so they reflect the current sections.
     */
    public class CdRecordListenable implements IRecordListenableWithFlags {
        @Override
        public void updateFromRecord(final Record record) {
            runOnUiThread(ContractDetailsFragment.this::updateFromRecordUi);
        }

        @Override
        public FlagsHolder flags() {
            FlagsHolder mktDataFlags = mktDataFlags();
            // The trading-permission field is added only when that feature is allowed.
            if (control().allowedFeatures().allowTradingPermissions()) {
                mktDataFlags.add(MktDataField.HAS_TRADING_PERMISSION);
            }
            return mktDataFlags;
        }

        @Override
        public PartitionAllocationFlagsHolder partitionFlags() {
            // The fixed partition codes, plus one extra code when
            // Client.instance().allowContractPnl() is true.
            PartitionAllocationFlagsHolder holder = new PartitionAllocationFlagsHolder(PARTITION_FLAGS);
            if (Client.instance().allowContractPnl()) {
                holder.addFlag("dpl");
            }
            return holder;
        }
    }

    /**
     * Listener for the underlying record; its flags come from underlyingMktDataFlags and it
     * requests no partition data, returning null.
     */
    public class UnderlyingRecordListeneable implements IRecordListenableWithFlags {

        @Override
        public void updateFromRecord(@NonNull final Record underlyingRecord) {
            runOnUiThread(() -> { updateFromUnderlyingRecordUi(underlyingRecord);});
        }

        @Override
        public FlagsHolder flags() {
            return underlyingMktDataFlags();
        }

        @Override
        public PartitionAllocationFlagsHolder partitionFlags() {
            return null;
        }
    }

    @Override
    public String title() {
        return "";
    }
}
