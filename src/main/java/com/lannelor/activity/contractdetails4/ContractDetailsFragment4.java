/*
 * Runs the contract details screen. It builds a collapsible app bar with a price panel, a market
 * data child fragment at the top, a tab pager fed by a tab adapter, a bottom trade/watchlist
 * buttons panel, and a bottom sheet with an account chooser. Record updates arrive through
 * updateFromRecordUi, which refreshes cached contract data, may rebuild the tabs, and then updates
 * the price panel and buttons. Tab rebuilds and button reordering requested on the subscription
 * are kept as flags and replayed by processPendingActions on resume or state restore. Local
 * broadcasts are mapped to BroadcastAction values. Callbacks, observers and the receiver
 * registered with the view are released in onDestroyViewGuarded.
 */
package com.lannelor.activity.contractdetails4;

import account.Account;
import account.IAccountListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragmentLogic;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.combo.OptionChainActivity;
import com.lannelor.activity.contractdetails.BaseButtonsPanelAdapter;
import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel;
import com.lannelor.activity.contractdetails.ContractDetailsActUtils;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails.IContractDetails;
import com.lannelor.activity.contractdetails2.IButtonsPanelAdapterProvider;
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import com.lannelor.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import com.lannelor.activity.contractdetails4.mktpanel.ContractDetails4MktDataFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import com.lannelor.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.chart.ChartUtils;
import com.lannelor.shared.db.recentvisited.RecentVisitedHelper;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.ui.component.AccountChooserViewLogic;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.lannelor.shared.util.QueryContractStarter;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import contract.SecType;

import control.Control;
import control.MktDataChangesSet;
import control.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mktdata.MktDataField;

public class ContractDetailsFragment4 extends ContractDetails4BaseFragment<ContractDetailsFragment4Subscription> implements IPageConfigurable, IContractDetails {

    /**
     * Pager position the legacy option chain handling falls back to when there is no earlier tab
     * to return to; see switchToLegacyOptionChainsIfNeeded.
     */
    private static final int QUOTE_TAB_IDX = 0;
    /**
     * With more pages than this the tab strip becomes scrollable; with this many or fewer the tabs
     * share the width in fixed mode.
     */
    private static final int FIXED_TABS_COUNT = 3;

    /**
     * Passed as the pager's offscreen page limit, so pages within this distance of the current one
     * stay attached instead of being recycled when tabs change.
     */
    private static final int MAX_PAGES_WITHOUT_RECYCLING = 10;

    private ViewGroup m_toolbar;
    private AppBarLayout m_appbarLayout;
    private CoordinatorLayout m_coordinatorLayout;

    private TabLayout m_tabs;
    private ViewPager2 m_tabsPager;

    private ContractDetails4TabsPagerAdapter m_tabsPagerAdapter;
    private TabLayoutMediator m_tabMediator;

    private View m_bottomButtonsPanel;
    private BaseButtonsPanelAdapter m_buttonsPanel;
    private BottomSheet4ViewHolder m_bottomSheetViewHolder;

    private PricePanelViewModel4 m_pricePanelViewModel;

    /**
     * Root view returned from onCreateViewGuarded, kept so refreshTabs can rerun setupTabs later;
     * refreshTabs logs an error and skips the rebuild while this is null.
     */
    View m_contentView;

    private PageChangeListener m_tabsCallback;
    /**
     * Index of the last tab the user stayed on, not counting the options tab while legacy option
     * chains are enabled; reset to 0 by refreshTabs(true) and used to return from the options tab.
     */
    private int m_lastSelectedTabNum = 0;

    private HighlightManager m_highlightManager;

    /**
     * Hides the whole tab strip when the adapter holds exactly one page and shows it otherwise; it
     * runs on every full data change, including the notifyDataSetChanged at the end of setupTabs.
     */
    private final RecyclerView.AdapterDataObserver m_fragmentAdapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            BaseUIUtil.visibleOrGone(m_tabs, m_tabsPagerAdapter.getItemCount() != 1);
        }
    };

    /**
     * Looks up the received action among the BroadcastAction code names and lets the matching
     * value act on this fragment; an action with no match is only logged.
     */
    private final BroadcastReceiver m_broadcastsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();
            BroadcastAction броадкастАйдентификатор = BroadcastAction.byCodeName(action);
            if (броадкастАйдентификатор != null)
            {
                броадкастАйдентификатор.process(ContractDetailsFragment4.this, intent);
            } else
            {
                logger().err(".m_broadcastsReceiver.onReceive unknown action received: " + action);
            }

        }
    };

    @NonNull
    @Override
    public BaseFragmentLogic createFragmentLogic() {
        // Same logic as the base class except that allowUnBindAtOnSaveInstanceState answers true.
        return new BaseFragmentLogic(this) {
            @Override
            public boolean allowUnBindAtOnSaveInstanceState() {
                return true;
            }
        };
    }

    @Override
    public void onCreateGuarded(
            @Nullable Bundle savedInstanceState
    ) {
        super.onCreateGuarded(savedInstanceState);
        logger().log("ContractDetails4 open for: " + fragmentLogic().cdData().contractInfo(), true);
    }

    @Nullable
    @Override
    public View onCreateViewGuarded(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.contract_details_4_fragment, container, false);

        ContractDetailsData cdData = fragmentLogic().cdData();
        Record record = cdData.record();
        Fragment mktDataFrag;
        FragmentManager childFM = getChildFragmentManager();
        // The market data fragment is added only on first creation, because after recreation the
        // child fragment manager brings it back itself. commitNow makes it findable by tag right
        // away, so the lookup below works in both cases.
        if (savedInstanceState == null) {
            ContractDetails4SectionDescriptor mktDesc = ContractDetails4SectionDescriptor.MKT_DATA;
            Bundle mktFragBundle =
                    ContractDetails4SectionDescriptor.prepareFragmentBundle(mktDesc,
                            record,
                            fragmentLogic().cdData(),
                            ContractDetails4SectionDescriptor.SectionPosition.TOP,
                            fragmentLogic().getActivityCounter(),
                            fragmentLogic().getCarouselIndex());
            String tag = mktDesc.fragmentTag();
            childFM.beginTransaction().add(R.id.mkt_data_holder, ContractDetails4MktDataFragment.class, mktFragBundle, tag)
                    .commitNow();
        }

        mktDataFrag = childFM.findFragmentByTag(ContractDetails4SectionDescriptor.MKT_DATA.fragmentTag());


        // The expander listener reads m_pricePanelViewModel when clicked, not now, because the
        // view model is only built further down in this method.
        if (mktDataFrag != null) {
            ((ContractDetails4MktDataFragment) mktDataFrag).registerListenerForExpanderClick(() -> {
                if (m_pricePanelViewModel != null) {
                    m_pricePanelViewModel.collapseMktData();
                }
                else {
                    logger().err(".registerListenerForExpanderClick price panel was not collapse. View model was not initialized");
                }
            });
        }
        else {
            logger().err(".onCreateViewGuarded listener for expander was not registered. mktDataFrag is null");
        }

        m_toolbar = view.findViewById(R.id.toolbar);
        m_appbarLayout = view.findViewById(R.id.appBarLayout);
        // Receives savedInstanceState here, matching onSaveInstanceGuarded, which hands outState
        // to the same view model.
        m_pricePanelViewModel = new PricePanelViewModel4(view, m_appbarLayout, this, cdData.record(), cdData.data().contractInfo(), savedInstanceState);

        view.findViewById(R.id.toolbar_search).setOnClickListener(button -> {
            startActivity(
                    QueryContractStarter.inlineSearchIntent(button.getContext(), new String[]{SecType.BAG.toString()}, null,
                            SecType.encodeFromList(SecType.supportedSearchableSecTypes())));
        });

        ImageView backNav = view.findViewById(R.id.back_navigation);
        // Auto-mirroring flips the back arrow drawable in right-to-left layouts.
        backNav.getDrawable().setAutoMirrored(true);
        final Activity activity = getActivity();
        // The activity is captured once; if it is null when the view is created, the back button
        // gets no click listener at all.
        if (activity != null) {
            backNav.setOnClickListener(v -> {
                activity.finish();
            });
        }

        m_coordinatorLayout = view.findViewById(R.id.coordinator);
        m_appbarLayout = view.findViewById(R.id.appBarLayout);
        // Builds the adapter and pager that hideAllButtons and several callbacks below read
        // through m_tabsPagerAdapter and m_tabsPager.
        setupTabs(view, cdData);

        TextView watermark = view.findViewById(R.id.watermark_text);
        BaseUIUtil.setWatermark(watermark);

        m_bottomButtonsPanel = view.findViewById(R.id.buy_sell_bottom_panel);
        // The buttons panel asks this provider for its container, visibility rules and click
        // handling, so its state follows cdData and the current tab at query time rather than
        // values copied now.
        m_buttonsPanel = new ButtonsPanelAdapter4(new IButtonsPanelAdapterProvider() {

            @Override
            public View getContainer() {
                return m_bottomButtonsPanel;
            }

            @Override
            public FragmentActivity getActivity() {
                return ContractDetailsFragment4.this.getActivity();
            }

            @Override
            public boolean showButtonsPanel() {
                return cdData.canTrade();
            }

            @Override
            public boolean hideAllButtons() {
                // Hides every button when the current tab's descriptor does not allow the trade
                // buttons panel.
                return !m_tabsPagerAdapter.getTab(m_tabsPager.getCurrentItem()).showTradeButtonsPanel();
            }

            @Override
            public Record record() {
                return cdData.record();
            }

            @Override
            public boolean supportsIntegratedChart() {
                return ChartUtils.supportsIntegratedChart(record());
            }

            @Override
            public boolean isComboLoaded() {
                return cdData.isCombo();
            }

            @Override
            public void onButtonClick(int buttonId) {
                // Buy and sell become the side characters 'B' and 'S' for createOrder; any other
                // button id is ignored.
                switch (buttonId) {
                    case R.id.btn_buy:
                        createOrder('B');
                        break;
                    case R.id.btn_sell:
                        createOrder('S');
                        break;
                    case R.id.add_to_watchlist:
                        addToWatchlist();
                        break;
                    case R.id.create_alert:
                        createAlert();
                        break;
                }
            }

            @Override
            public boolean showIntegratedChart() {
                return true;
            }

        });

        m_bottomSheetViewHolder = new BottomSheet4ViewHolder(view.findViewById(R.id.bottom_sheet));
        m_contentView = view;
        // Runs after the price panel view model exists; otherwise setupPrivacyMode would only log
        // an error.
        setupPrivacyMode();
        return view;
    }

    @Override
    public void onViewCreatedGuarded(
            @NonNull View view,
            @Nullable Bundle savedInstanceState
    ) {
        // Registered here and unregistered in onDestroyViewGuarded, so broadcasts are handled only
        // while the view exists.
        registerBroadcastReceiver(m_broadcastsReceiver);
        BottomSheetHeaderViewHolder header = new BottomSheetHeader4ViewHolder(this, this::onOrderRowClicked);
        m_bottomSheetViewHolder.setHeader(header);
        // The AccountSelectorLogic constructor calls resume, so the account listener is registered
        // and the current account pushed as soon as it is created.
        m_accSelectLogic = new AccountSelectorLogic(view.findViewById(R.id.bottom_sheet));
        m_bottomSheetViewHolder.setContent(getChildFragmentManager(), fragmentLogic());
        if (Config.INSTANCE.showRevertToLegacyContractDetailsAds()) {
            showRevertToLegacySnackbar();
        }
        // One HighlightManager instance is shared by the price panel and the bottom sheet header;
        // it needs the price panel's highlighters, so it is built after the view model.
        m_highlightManager = new HighlightManager(m_pricePanelViewModel.getMktDataExpHighlighter(), m_pricePanelViewModel.getPageConfigMenuHighlighter(), m_appbarLayout);
        m_pricePanelViewModel.setHighlightManager(m_highlightManager);
        header.setM_highlightManager(m_highlightManager);
    }

    @Override
    public void onViewStateRestoredGuarded(
            @Nullable Bundle savedInstanceState
    ) {
        // Pending actions are replayed here only when restoring from saved state; onResumeGuarded
        // replays them as well.
        if (savedInstanceState != null) {
            processPendingActions();
        }
        m_bottomSheetViewHolder.recheckHeaderExpandedState();
    }

    /**
     * Each flag is cleared with getAndSet(false), so a request runs once even though this method
     * can be called from both state restore and resume.
     */
    private void processPendingActions() {
        ContractDetailsFragment4Subscription subscription = getOrCreateSubscription();
        // A refresh that clears the selection wins. When it runs, the retaining flag is not read,
        // so it stays set for the next call.
        if (subscription.tabsRefreshClearingSelectionRequested().getAndSet(false)) {
            refreshTabs(true);
        } else if (subscription.tabsRefreshRetainingSelectionRequested().getAndSet(false)) {
            refreshTabs(false);
        }
        if (subscription.buySellButtonsOrderChangeRequested().getAndSet(false)) {
            refreshButtonsPanel();
        }
    }

    @Override
    public void onSaveInstanceGuarded(
            @NonNull Bundle outState
    ) {
        super.onSaveInstanceGuarded(outState);
        m_pricePanelViewModel.onSaveInstanceState(outState);
    }

    @Override
    public boolean onBackPressed() {
        // Visible child fragments get back presses in fragment manager order, and the first one
        // that returns true consumes it.
        for (IContractDetailsFragment4 fragment : IContractDetailsFragment4
                .childFragmentsList(getChildFragmentManager(), nxt -> nxt.isVisible())) {

            // A tab fragment carries its tab name under "tab_key"; a visible one whose tab differs
            // from the pager's current tab is skipped.
            Bundle args = fragment.getArguments();
            // tab fragments handle back only while their tab is the current one
            if (args != null && args.containsKey("tab_key")) {
                ContractDetails4TabDescriptor currentTab = m_tabsPagerAdapter.getTab(m_tabsPager.getCurrentItem());
                if (!BaseUtils.equals(args.getString("tab_key"), currentTab.name())) {
                    continue;
                }
            }

            if (fragment.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroyViewGuarded() {
        // The receiver, page callback and adapter observer are detached before the adapter and
        // pager references are dropped below, so none of them can fire against null fields.
        unregisterBroadcastReceiver(m_broadcastsReceiver);
        if (m_tabsCallback != null) {
            m_tabsPager.unregisterOnPageChangeCallback(m_tabsCallback);
            m_tabsCallback = null;
        }
        m_tabsPagerAdapter.unregisterAdapterDataObserver(m_fragmentAdapterObserver);
        m_highlightManager = null;
        super.onDestroyViewGuarded();
        // The account listener is removed after the base teardown; m_accSelectLogic may be null if
        // the view was destroyed before onViewCreatedGuarded ran.
        if (m_accSelectLogic != null) {
            m_accSelectLogic.pause();
        }

        // Clearing the adapter lets the pager release the adapter before both references are
        // nulled.
        m_tabsPager.setAdapter(null);
        m_tabsPager = null;

        //release things
        m_tabsPagerAdapter = null;
        m_tabMediator = null;
        m_buttonsPanel = null;
        m_bottomButtonsPanel = null;
        if (m_pricePanelViewModel != null) {
            m_pricePanelViewModel.onDestroyView();
            m_pricePanelViewModel = null;
        }
    }

    @Override
    public void onConfigurationChanged(
            @NonNull final Configuration newConfig
    ) {
        super.onConfigurationChanged(newConfig);

        // Local copy of the pager, so a null pager (view destroyed) simply skips the work.
        final ViewPager2 tabsPager = m_tabsPager;
        if (tabsPager != null) {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                case Configuration.ORIENTATION_PORTRAIT:
                    // Both landscape and portrait run the same UIUtil workaround with the current
                    // page callback; undefined orientation does nothing.
                    UIUtil.viewPager2_bug175796502(tabsPager, Collections.singletonList(m_tabsCallback), logger());
                    break;
                case Configuration.ORIENTATION_UNDEFINED:
                    break;
            }
        }
    }

    private void onOrderRowClicked(LiveOrderRow row) {
        m_bottomSheetViewHolder.onOrderItemClicked(getChildFragmentManager(), row);
    }

    /**
     * The last page never gets a visible tab; every other page gets its adapter title. For
     * example, with four pages, positions 0 to 2 show titles and position 3 has its tab view gone.
     */
    private TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy() {
        return (tab, position) -> {
            if (position == m_tabsPagerAdapter.getItemCount() - 1) {
                BaseUIUtil.visibleOrGone(tab.view, false);
            } else {
                tab.setText(m_tabsPagerAdapter.getPageTitle(position));
            }
        };
    }

    /**
     * The legacy option chain launch is skipped while a config menu dialog is open, so it is
     * retried here after dismissal, together with removing the config menu highlight.
     */
    public void onConfigMenuDismissed() {
        switchToLegacyOptionChainsIfNeeded();
        if (m_highlightManager != null && m_pricePanelViewModel != null) {
            m_highlightManager.disableItemHighlight(m_pricePanelViewModel.getPageConfigMenuHighlighter());
        }
    }

    @Override
    public void updateFromRecordUi(
            Record record,
            MktDataChangesSet changedDataFields
    ) {
        // Contract data is refreshed first, so the tab rebuild and the button visibility checks
        // below see the new sec type and trading state.
        updateContractDetailsData(record);
        if (needsToRefreshTabs(record, changedDataFields)) {
            refreshTabs(true);
        }
        // Always false here, so getMktDataShowMode is never asked for the previous close price
        // mode.
        boolean previousClosePriceEnabled = false;

        int mktDataShowMode = BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), previousClosePriceEnabled);

        if (m_pricePanelViewModel != null) {
            m_pricePanelViewModel.updateFromRecord(record, mktDataShowMode);
        }
        // Re-evaluates the buttons panel on each record update, since showButtonsPanel reads
        // cdData.canTrade.
        m_buttonsPanel.showPanelUpdate();
    }

    private void updateContractDetailsData(Record record) {
        ContractDetailsData cdData = fragmentLogic().cdData();
        cdData.updateFromRecord();
        SecType secType = SecType.get(record.secType());
        // The sec type is written back only when the record's value differs from the cached one.
        if (!secType.equals(cdData.secType())) {
            cdData.secType(secType);
        }
    }


    /**
     * Returns false and logs when there is no subscription. Otherwise it refreshes if the
     * subscription reports a tab-relevant change. Because of short-circuiting, the futures
     * exchange check is skipped once the subscription already answers true.
     */
    private boolean needsToRefreshTabs(
            Record record, MktDataChangesSet changedDataFields
    ) {
        ContractDetailsFragment4Subscription subscription = getSubscription();

        if (subscription == null) {
            logger().err(".updateFromRecordUi subscription is null");
            return false;
        }

        return subscription.updateFromRecord(record)
                || futuresExchangeUpdated(changedDataFields);
    }

    private boolean futuresExchangeUpdated(MktDataChangesSet changedDataFields) {
        // A null change set counts as no change.
        return changedDataFields != null
                && changedDataFields.isDataForFlagChanged(MktDataField.FUTURES_EXCHANGES);
    }

    private void createOrder(char side) {
        ContractDetailsData cdData = fragmentLogic().cdData();
        // Orders are built from the current cdData record and data, with the side passed in and
        // the other options fixed to null and false.
        ContractDetailsActUtils.createOrder(this, cdData.record(), null, cdData.data(), side, false);
    }

    private void addToWatchlist() {
        // The watchlist sheet is shown only while the fragment has a root view.
        if (rootView() == null) return;
        ContractDetailsData cdData = fragmentLogic().cdData();
        FragmentManager fm = getChildFragmentManager();
        AddToWatchlistsBottomSheetDialogFragment.Companion.showDialog(cdData.data().quoteItem(), fm, null);
    }

    private void createAlert() {
        // Uses a fresh ContractDetailsData built from the fragment arguments, not the cached
        // instance in fragmentLogic.
        ContractDetails4OverflowMenuUtils.createAlert(new ContractDetailsData(getArguments(), true), getActivity());
    }

    /**
     * Created in onViewCreatedGuarded and null before that, which is why pause and resume callers
     * check it.
     */
    private AccountSelectorLogic m_accSelectLogic;

    public void setupPrivacyMode() {
        if(m_pricePanelViewModel != null) {
            m_pricePanelViewModel.setupPrivacyMode();
        } else {
            logger().err(".setupPrivacyMode can't setup privacy mode. Price panel component was not initialized");
        }
    }

    private void updatePrivacyMode() {
        if(m_pricePanelViewModel != null) {
            m_pricePanelViewModel.updatePrivacyMode();
        } else {
            logger().err(".updatePrivacyMode can't setup privacy mode. Price panel component was not initialized");
        }
    }

    @Override
    public BaseSubscription.ProcessPriority subscriptionProcessPriority() {
        return BaseSubscription.ProcessPriority.SUBCRIBE_FIRST_UNSUBSCRIBE_LAST;
    }

    @Override
    public ContractDetailsFragment4Subscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragmentLogic, ContractDetailsData cdData, Object... diffParams) {

        // Any diffParams are ignored; the subscription depends only on the key, fragment logic and
        // contract data.
        return new ContractDetailsFragment4Subscription(key, fragmentLogic, cdData);
    }


    private void setupTabs(
            View parent,
            ContractDetailsData cdData
    ) {

        // Lets the method also serve rebuilds by detaching the previous adapter's observer and the
        // old mediator first. hasObservers does not prove that this observer is among them, so the
        // IllegalStateException that RecyclerView's observable list throws for an unregistered
        // observer is swallowed.
        if (m_tabsPagerAdapter != null && m_tabsPagerAdapter.hasObservers()) {
            try {
                m_tabsPagerAdapter.unregisterAdapterDataObserver(m_fragmentAdapterObserver);
            } catch (final IllegalStateException exc) {
                // noop
            }
        }
        if (m_tabMediator != null) {
            m_tabMediator.detach();
        }

        m_tabsPagerAdapter = new ContractDetails4TabsPagerAdapter(this, cdData);

        m_tabsPagerAdapter.registerAdapterDataObserver(m_fragmentAdapterObserver);

        m_tabsPager = parent.findViewById(R.id.view_pager);
        // Offscreen limit applied before the adapter is set.
        m_tabsPager.setOffscreenPageLimit(MAX_PAGES_WITHOUT_RECYCLING);

        // Swiping is disabled, so pages change only through the tab strip or setCurrentItem.
        m_tabsPager.setUserInputEnabled(false);
        m_tabsPager.setAdapter(m_tabsPagerAdapter);
        // Drops the previous callback before registering a new one, so a rebuild never leaves two
        // listeners on the pager.
        if (m_tabsCallback != null) {
            m_tabsPager.unregisterOnPageChangeCallback(m_tabsCallback);
        }
        m_tabsCallback = new PageChangeListener();
        m_tabsPager.registerOnPageChangeCallback(m_tabsCallback);

        m_tabs = parent.findViewById(R.id.tabs);
        // A new mediator is attached on each rebuild, since the old one was detached above.
        m_tabMediator = new TabLayoutMediator(
                m_tabs,
                m_tabsPager,
                createTabsConfigurationStrategy()
        );
        m_tabMediator.attach();

        // Example: five pages make the strip scrollable; three pages keep it fixed.
        if (m_tabsPagerAdapter.getItemCount() > FIXED_TABS_COUNT) {
            m_tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            m_tabs.setTabMode(TabLayout.MODE_FIXED);
        }
        // Triggers the observer's onChanged, so tab strip visibility is set right away for the new
        // adapter.
        m_tabsPagerAdapter.notifyDataSetChanged();
    }

    @Nullable
    private CdScrollBehavior getAppBarBehavior() {
        // Returns the app bar's behavior only when it is a CdScrollBehavior, and null for any
        // other behavior or none.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) m_appbarLayout.getLayoutParams();
        if (layoutParams.getBehavior() instanceof CdScrollBehavior) {
            return (CdScrollBehavior) layoutParams.getBehavior();
        }
        return null;
    }

    @Override
    public Dialog onCreateDialog(
            final int id,
            final Bundle args,
            final Activity activity
    ) {
        // The base class gets the first chance. Otherwise each child fragment is asked in fragment
        // manager order, and the first non-null dialog is returned.
        final Dialog thisDialog = super.onCreateDialog(id, args, activity);
        if (thisDialog != null) {
            return thisDialog;
        }

        // otherwise let the child fragments try to create it
        for (IContractDetailsFragment4 fragment : IContractDetailsFragment4.childFragmentsList(getChildFragmentManager(), (nxt) -> true)) {
            final Dialog childDialog = fragment.onCreateDialog(id, args, activity);

            if (childDialog != null) {
                return childDialog;
            }
        }

        return null;
    }

    @Override
    public boolean onPrepareDialog(
            final int id,
            final Dialog dialog,
            final Bundle args
    ) {
        // Same order as onCreateDialog: the base class first, then each child until one reports it
        // prepared the dialog.
        if (super.onPrepareDialog(id, dialog, args)) {
            return true;
        }

        // otherwise let the child fragments try to prepare it
        for (IContractDetailsFragment4 fragment : IContractDetailsFragment4.childFragmentsList(getChildFragmentManager(), (nxt) -> true)) {
            if (fragment.onPrepareDialog(id, dialog, args)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // Reads the current tab before the activity check, so the pager and adapter must exist
        // when this is called.
        ContractDetails4TabDescriptor tab = m_tabsPagerAdapter.getTab(m_tabsPager.getCurrentItem());
        if (getActivity() != null) {
            // Built from a fresh ContractDetailsData taken from the arguments; a detached fragment
            // gets an empty list instead.
            return ContractDetails4OverflowMenuUtils.configItemsList(new ContractDetailsData(getArguments()), this, tab);
        } else {
            logger().err(".configItemsList can't build list of items. Activity is null");
            return new ArrayList<>();
        }
    }

    @Override
    public void onActivityResultGuarded(
            final int requestCode,
            final int resultCode,
            final Intent data
    ) {
        // Every child implementing IBaseFragment sees the result before this fragment handles it.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof IBaseFragment) {
                ((IBaseFragment) fragment).onActivityResultGuarded(requestCode, resultCode, data);
            }
        }

        // Only a successful column edit makes the price panel reload its market data fields.
        if (requestCode == ActivityRequestCodes.REQUEST_EDIT_COLUMNS &&
                resultCode == Activity.RESULT_OK) {
            if (m_pricePanelViewModel != null) {
                m_pricePanelViewModel.onMktDataFieldsChanged();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        m_pricePanelViewModel.onStop();
    }

    @Override
    public void childNavigation(boolean enabled) {

    }

    /**
     * App bar behavior with two modes. With complex mode off, nested scrolls pass through
     * unchanged. With it on, a scroll reaches the app bar only when the content consumed downward
     * movement, or when a one-shot allowance is set and there is unconsumed upward movement.
     * Either way the allowance is then cleared.
     */
    public static class CdScrollBehavior extends AppBarLayout.Behavior {

        private boolean m_allowNestedScroll;
        private boolean m_complexScrollBehavior;

        public CdScrollBehavior() {
            super();
        }

        public CdScrollBehavior(
                final Context context,
                final AttributeSet attrs
        ) {
            super(context, attrs);
        }

        @Override
        public void onNestedScroll(
                final CoordinatorLayout coordinatorLayout,
                final AppBarLayout child,
                final View target,
                final int dxConsumed,
                final int dyConsumed,
                final int dxUnconsumed,
                final int dyUnconsumed,
                final int type,
                @NonNull final int[] consumed
        ) {

            if (!m_complexScrollBehavior) {
                super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
                return;
            }

            // Example: after allowNestedScroll(true), a scroll with dyConsumed 0 and dyUnconsumed
            // -30 passes and clears the flag; a second one with the same values is dropped. A
            // scroll with dyConsumed 15 always passes.
            if ((m_allowNestedScroll && dyUnconsumed < 0) || dyConsumed > 0) {
                m_allowNestedScroll = false;
                super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
            }
        }

        public void allowNestedScroll(
                final boolean allowNestedScroll
        ) {
            // Set from the WEBVIEW_OVERSCROLL broadcast.
            m_allowNestedScroll = allowNestedScroll;
        }

        public void complexScrollBehavior(final boolean complexScrollBehavior) {
            // Set per tab by PageChangeListener from the tab descriptor.
            m_complexScrollBehavior = complexScrollBehavior;
        }
    }

    /**
     * Applies per-tab UI when a page is selected: the bottom panel and sheet visibility, pager
     * height, app bar collapse, the legacy option chain launch and the scroll mode.
     */
    public class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
            ContractDetails4TabDescriptor tab = m_tabsPagerAdapter.getTab(position);
            // Opening the options tab while legacy chains are on is not recorded, so the pager can
            // return to the tab the user came from.
            if (tab != ContractDetails4TabDescriptor.options || !Config.INSTANCE.showLegacyOptionChains()) {
                m_lastSelectedTabNum = position;
            }
            boolean showHeaderAndButtons = tab.showBottomButtonsPanel();
            UIUtil.visibleOrGone(m_bottomButtonsPanel, showHeaderAndButtons);
            m_bottomSheetViewHolder.showOrHide(showHeaderAndButtons);
            // Posted so that heights are read after layout reflects the panel visibility change.
            // Example: a coordinator 2000 px tall with the app bar bottom at 600 px gives the
            // pager a height of 1400 px.
            m_bottomButtonsPanel.post(() -> {
                if (m_tabsPager != null) {
                    // let the pager fill the space below the app bar
                    m_tabsPager.getLayoutParams().height = m_coordinatorLayout.getHeight() - m_appbarLayout.getBottom();
                    m_tabsPager.requestLayout();
                    // Options with legacy chains enabled leaves this screen for the legacy chain
                    // activity instead of showing the tab.
                    if (tab == ContractDetails4TabDescriptor.options && Config.INSTANCE.showLegacyOptionChains()) {
                        switchToLegacyOptionChainsIfNeeded();
                    }
                    // Leaving the quote tab collapses the app bar, but only when the quote tab can
                    // be shown for this contract and the tab is not the legacy-handled options
                    // tab.
                    if (ContractDetails4TabDescriptor.quote.canShowTab(fragmentLogic().cdData()) && tab != ContractDetails4TabDescriptor.quote && (tab != ContractDetails4TabDescriptor.options || !Config.INSTANCE.showLegacyOptionChains())) {
                        m_appbarLayout.setExpanded(false);
                    }
                }
            });
            m_buttonsPanel.showPanelUpdate();

            if (m_appbarLayout != null) {
                // Scroll mode follows the tab; nothing changes when the app bar uses a different
                // behavior.
                CdScrollBehavior behavior = getAppBarBehavior();
                if (behavior != null) {
                    behavior.complexScrollBehavior(tab.complexScrollBehavior());
                }
            }
        }
    }

    /**
     * Binds the bottom sheet's account chooser to the global account. The listener is added in
     * resume and removed in pause, and each account change is fanned out to the shared view model,
     * the chooser and child fragments.
     */
    public class AccountSelectorLogic {

        public final AccountChooserViewLogic m_accLogic;

        public final BottomSheetToHeaderViewModel m_bottomSheet4HeaderViewModel;
        public final IAccountListener m_accountListener = account -> {
            updateAccount(account);
        };

        public AccountSelectorLogic(
                View parent
        ) {
            m_accLogic = new AccountChooserViewLogic(parent);
            parent.findViewById(R.id.acc_chooser_panel).setOnClickListener(v -> {
                m_accLogic.showAllocationDialog();
            });
            // The ViewModelProvider is scoped to this fragment, so any holder that uses this
            // fragment as owner gets the same instance and its selected-account LiveData.
            m_bottomSheet4HeaderViewModel = new ViewModelProvider(ContractDetailsFragment4.this).get(BottomSheetToHeaderViewModel.class);
            resume();
        }

        public final void updateAccount(
                final Account account
        ) {
            // The LiveData is set first, then the chooser view, then child fragments; setValue
            // requires the main thread.
            m_bottomSheet4HeaderViewModel.getSelectedAccountLiveData().setValue(account);
            m_accLogic.selectedAccount(account);
            updateWebAppsFragments(account);
        }

        public final void pause() {
            Control.instance().removeAccountListener(m_accountListener);
        }

        public final void resume() {
            Control.instance().addAccountListener(m_accountListener);
            Account currentAccount = Control.instance().account();
            // Pushes the global account only when it differs from what the chooser shows, so a
            // resume with no change triggers no updates.
            if (!BaseUtils.equals(m_accLogic.selectedAccount(), currentAccount)) {
                updateAccount(currentAccount);
            }
        }

        public final void updateWebAppsFragments(
                final Account account
        ) {
            // Null accounts and unsafe activity states are not propagated to child fragments.
            if (account != null && getActivityIfSafe() != null) {
                UIUtil.propagateAccountChangeToChildFragments(getChildFragmentManager(), account);
            }
        }

    }

    @Override
    public int bottomSheetHeight() {
        // Uses the sheet header height once the holder exists, and the base value before that.
        if (m_bottomSheetViewHolder != null) {
            return m_bottomSheetViewHolder.getHeaderHeight();
        }
        return super.bottomSheetHeight();
    }

    public void switchToLegacyOptionChainsIfNeeded() {
        // Launches the legacy option chain only if the activity is alive, no config menu dialog is
        // open, the current tab is options and legacy chains are enabled. After the launch it
        // moves the pager off the options tab.
        final int currentTabNumber = m_tabsPager.getCurrentItem();
        final ContractDetails4TabDescriptor currentTab = m_tabsPagerAdapter.getTab(currentTabNumber);
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && !activity.isFinishing() && !activity.baseLogic().hasConfigMenuDialog() && currentTab == ContractDetails4TabDescriptor.options && Config.INSTANCE.showLegacyOptionChains()) {
            final boolean useBidAskPrice = false;
            final ContractDetailsData cdData = new ContractDetailsData(getArguments(), true);
            final String conid = cdData.data().conidExch();
            final String symbol = cdData.getSymbol();
            final String secType = cdData.data().getSecType();
            // Futures use the FOP key and every other sec type uses OPT.
            final String rights = SecType.isFuture(SecType.get(secType)) ? SecType.FOP.key() : SecType.OPT.key();
            final boolean disableSkipSelectionOnLoad = true, keepLoadedContract = true;
            final Intent intent = OptionChainActivity.getStartActivityIntent(activity, conid, symbol, secType, rights, useBidAskPrice, Integer.MIN_VALUE, disableSkipSelectionOnLoad, keepLoadedContract);
            activity.startActivity(intent);
            Control.instance().getTelemetryManager().sendComboBuilderEvent("LegacyToolOption", intent.getStringExtra("com.lannelor.activity.conidExchange"));
            // Returns without animation to the last recorded tab. Example: tabs quote 0, chart 1,
            // options 2, last selected 1, current 2 gives position 1; if the current index equals
            // the recorded one, it falls back to QUOTE_TAB_IDX.
            m_tabsPager.setCurrentItem(currentTabNumber == m_lastSelectedTabNum ? QUOTE_TAB_IDX : m_lastSelectedTabNum, false);
        }
    }

    private void showRevertToLegacySnackbar() {
        Snackbar snackbar = Snackbar.make(m_tabsPager, ContractDetailsUtils.getSpannableWithOverflowMenuIconForSnackbar(requireContext(), R.string.NEW_QUOTE_DETAILS_WELCOME), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.OK, v -> snackbar.dismiss());
        snackbar.show();
        // The flag is cleared right after showing, so the welcome snackbar appears once.
        Config.INSTANCE.showRevertToLegacyContractDetailsAds(false);
    }

    private void updateRecentItems() {
        ContractDetailsData cdData = fragmentLogic().cdData();
        Context context = getContext();
        if (context != null) {
            // Skipped while detached from a context.
            RecentVisitedHelper.insertOrUpdateRecentRecordIfAllowed(context, cdData.contractInfo().conidEx(), cdData.secType());
        }
    }

    /**
     * Local broadcast actions this screen reacts to. Each value pairs an action string with its
     * handling, and codeNames feeds the intent filter built in registerBroadcastReceiver.
     */
    public enum BroadcastAction {
        MAXIMAZE_SPACE_FOR_CONTENT("MAXIMIZE_SPACE_FOR_CONTENT") {
            @Override
            public void process(
                    final ContractDetailsFragment4 fragment,
                    final Intent intent
            ) {
                fragment.m_appbarLayout.setExpanded(false);
            }
        }, WEBVIEW_OVERSCROLL("WebViewOverscrollAction") {
            @Override
            public void process(
                    final ContractDetailsFragment4 fragment,
                    final Intent intent
            ) {
                CdScrollBehavior behavior = fragment.getAppBarBehavior();
                if (behavior != null) {
                    // A missing extra defaults to 0 and does nothing; only a negative vertical
                    // overscroll arms the one-shot nested scroll allowance.
                    if (intent.getIntExtra("WebViewVerticalOverscroll", 0) < 0) {
                        behavior.allowNestedScroll(true);
                    }
                }
            }
        };

        private final String m_codeName;

        BroadcastAction(
                final String codeName
        ) {
            m_codeName = codeName;
        }

        public abstract void process(
                final ContractDetailsFragment4 fragment,
                final Intent intent
        );

        @Nullable
        public static BroadcastAction byCodeName(
                final String codeName
        ) {
            // Linear search over all values; returns null when no code name matches.
            for (BroadcastAction item : values()) {
                if (BaseUtils.equals(item.m_codeName, codeName)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * The list keeps the declaration order of the values.
         */
        public static List<String> codeNames() {
            BroadcastAction[] actions = values();
            List<String> res = new ArrayList<>(actions.length);
            for (BroadcastAction nxt : actions) {
                res.add(nxt.m_codeName);
            }
            return res;
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetailsFragment4";
    }

    public ViewGroup toolbar() {
        return m_toolbar;
    }

    /**
     * Rebuilds tabs after the subscription rebuilds its tab list. With false, the previous
     * selection index is restored. With true, the index is reset to 0 and the pager is left on
     * whatever setupTabs produces. Listeners are then notified through a local broadcast.
     */
    private void refreshTabs(final boolean clearLastSelectedPosition) {
        if (clearLastSelectedPosition) {
            m_lastSelectedTabNum = 0;
        }
        if (getSubscription() != null) {
            getSubscription().rebuildTabs();
        }
        View contentView = m_contentView;
        if (contentView != null) {
            setupTabs(contentView, fragmentLogic().cdData());
            if (!clearLastSelectedPosition) {
                // Restores the recorded index after setupTabs replaced the adapter.
                m_tabsPager.setCurrentItem(m_lastSelectedTabNum);
            }
            Context context = getContext();
            if (context != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(fragmentLogic().refreshTabsActionName()));
            } else {
                logger().err(".refreshTabs can't sent broadcast. Context is null");
            }
        } else {
            logger().err(".refreshTabs can't setup tabs. Content view is null");
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Privacy mode and pending actions are applied before the account and price panel resume.
        updatePrivacyMode();
        processPendingActions();
        if (m_accSelectLogic != null) {
            m_accSelectLogic.resume();
        }

        if (m_pricePanelViewModel != null) {
            m_pricePanelViewModel.onResume();
        }

        // If the pager is still on options with legacy chains enabled, it goes back to the quote
        // tab.
        if (m_tabsPagerAdapter.getTab(m_tabsPager.getCurrentItem()) == ContractDetails4TabDescriptor.options && Config.INSTANCE.showLegacyOptionChains()) {
            m_tabsPager.setCurrentItem(QUOTE_TAB_IDX);
        }

        RecurringInvestmentManager.instance().updateRecurringInvestmentsDataIfNeeded(requireContext());
        // Records the contract among recently visited items on each resume.
        updateRecentItems();
    }

    @Override
    public void onPauseGuarded() {
        // The price panel pauses before the base pause, and the account listener is removed after
        // it.
        if (m_pricePanelViewModel != null) {
            m_pricePanelViewModel.onPause();
        }
        super.onPauseGuarded();
        if (m_accSelectLogic != null) {
            m_accSelectLogic.pause();
        }
    }


    private void registerBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            List<String> actionCodeNames = BroadcastAction.codeNames();
            // Builds one filter holding every BroadcastAction code name; with no names nothing is
            // registered.
            if (actionCodeNames.size() > 0) {
                IntentFilter filter = new IntentFilter();
                actionCodeNames.forEach(codeName -> filter.addAction(codeName));
                LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, filter);
            } else {
                logger().warning(".registerBroadcastReceiver broadcast receiver was not registered. No suitable actions were found");
            }
        } else {
            logger().err(".registerBroadcastReceiver can't register broadcast receiver . Activity is null");
        }
    }


    private void unregisterBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
        } else {
            logger().err(".onDestroyGuarded can't unregister broadcast receiver. Activity is null");
        }
    }

    public View notificationsView() {
        // Valid only between view creation and onDestroyViewGuarded, since the view model is
        // nulled there.
        return m_pricePanelViewModel.notificationsView();
    }

    public View feedbackView() {
        return m_pricePanelViewModel.feedbackView();
    }

    public void refreshButtonsPanel() {
        // Asks the buttons panel adapter to reorder its buttons; the panel is null after the view
        // is destroyed, and processPendingActions calls this only when a reorder was requested.
        m_buttonsPanel.orderButtons();
    }
}
