/*
 * Hosts a tabbed screen for orders, trades, transactions, recurring investments and two IB Key
 * banking pages (direct debits and check history) in a ViewPager2 linked to a TabLayout. Child
 * fragments are created lazily by accessor methods, and the inner pager adapter calls these
 * accessors by page type. onAttachFragment rebinds the fields to children the FragmentManager
 * restores. A symbol or conId-exchange search kept in the fragment arguments switches both the
 * page list (through filterApplied) and the toolbar into a filtered mode, and setFilter,
 * resetFilter, filterChanged and exitFromSearch push the filter to the orders, trades and
 * recurring children. The selected tab is saved in Config and restored by setCurrentPage, while
 * the IB Key pages are recreated by changing their adapter item ids.
 */
package com.lannelor.activity.liveorders;

import account.IAccountRecInvDataUpdateListener;

import amc.datamodel.orders.SymbolFilter;
import amc.datamodel.trades.TradesFilter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.base.ITwsToolbarAccessor;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.activity.ibkey.directdebit.IbKeyDdHostFragment;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.portfolio.PortfolioOrdersFragment;
import com.lannelor.activity.recurringinvesttment.TwsRecurringInvestmentFragment;
import com.lannelor.activity.selectcontract.LightweightSearcher;
import com.lannelor.activity.trades.BaseTradesFragment;
import com.lannelor.activity.trades.IFilterable;
import com.lannelor.activity.trades.TradesFragment;
import com.lannelor.activity.trades.unlimited.UnlimitedTradesFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.ui.CounterBadgeTextView;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.ui.component.AccountChooserAdapter;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.OrdersTradesIntentBuilder;
import com.lannelor.shared.util.QueryContractStarter;
import com.lannelor.ui.manageitems.ManageItemsActivity;
import com.connection.util.BaseUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import contract.ContractInfo;
import contract.SecType;

import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import utils.FeaturesHelper;
import utils.S;
import utils.TwsLocalBroadcastObserver;
import utils.TwsPrivacyModeSnackbar;

/** Represents "ORDERS AND TRADES" screen of Trader WorkStation client. */
public class OrdersTradesFragment extends BaseFragment<OrdersTradesSubscription>
        implements IFilterable, RootContainerActivity.IRootContainerFragment,
        IPageConfigurable {
    /**
     * Returned by extraDataForPersistent as this screen's persistent extra data.
     */
    public static final String NO_FILTER_MODE = "noFilter";

    /**
     * Bundle key used for saving at the Fragment arguments the transaction type constant when the sub-fragments
     * for direct debits and check history are created, which are then used in the onAttachFragment determine the
     * type of the attached fragment and hence its storage for further usage like invalidating them for refresh.
     */
    private static final String IB_KEY_TRANSACTION_TYPES =
            "com.lannelor.activity.liveorders.OrdersTradesFragmentT.IB_KEY_TRANSACTION_TYPESS";

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The view model is scoped to this fragment, so it outlives configuration changes and
        // keeps the actual order count that feeds the orders tab badge.
        m_viewModel = new ViewModelProvider(this).get(OrdersTradesFragmentViewModel.class);
    }

    @Override
    public View onCreateViewGuarded(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        final View root = inflater.inflate(
                R.layout.orders_and_trades,
                container,
                false
        );
        // set-up the account selector
        m_accountChooser = AccountChooserAdapter.createGeneralAccountChooserAdapter(getActivity());
        ViewGroup navContainer = root.findViewById(R.id.account_selector_container);
        // The chooser adds its own view into the container, so the container stays in the layout
        // even when the chooser is hidden below.
        m_accountChooser.addIntoContainer(navContainer);
        // hide the account selector container when there is neither an account chooser nor a watermark
        if (!Control.instance().showAccountChooser() && BaseUtils.isNull(Control.instance().waterMark())) {
            // GONE rather than INVISIBLE, so the empty container takes no space above the tabs.
            navContainer.setVisibility(View.GONE);
        }

        m_pager = root.findViewById(R.id.viewpager);
        m_tabs = root.findViewById(R.id.tabs);
        m_coordinator = root.findViewById(R.id.coordinator);
        // create the child fragments before the adapter is set up
        ordersFragment();
        tradesFragment();
        transactionsFragment();
        recurringFragment();
        // The adapter computes its page list once, at construction, from filterApplied(), so the
        // search arguments present at this point decide which tabs appear first.
        m_adapter = new OrdersTradesPagerAdapter(this);
        // The offscreen limit equals the page count, so ViewPager2 keeps every visited page alive;
        // with a smaller limit, distant child fragments could be destroyed and lose their state.
        m_pager.setOffscreenPageLimit(m_adapter.getItemCount());
        m_pager.setUserInputEnabled(false); // turn off swipe navigation
        m_pager.setAdapter(m_adapter);
        setCurrentPage(); // should be right after m_adapter configuration

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(
                m_tabs,
                m_pager,
                (tab, position) -> {
                    // Runs once per tab whenever the mediator fills the tabs; each tab uses the
                    // custom layout that holds the counter badge that updateTabBadge looks for.
                    tab.setCustomView(R.layout.tws_tab_item);
                    tab.setText(m_adapter.getPageTitle(position));
                    final boolean searchMode = filterApplied();
                    // Only the orders tab gets a badge, and its index depends on the search mode
                    // because the page list differs when a filter is applied.
                    if (OrdersTradesPageType.ORDERS.position(searchMode) == position) {
                        updateTabBadge(tab, searchMode, m_viewModel.getActualOrderCnt());
                    }
                }
        );
        // Attaching fills the tabs now, and with the mediator's default auto-refresh it fills them
        // again whenever the adapter reports a data change, for example after updatePages.
        tabLayoutMediator.attach();
        return root;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Bound to the view lifecycle, so badge updates stop when the view is destroyed and start
        // again with a new view.
        m_viewModel.addOrderCntObserver(getViewLifecycleOwner(), this::updateOrderCountBadge);
        m_pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Saves the selected tab's code name in Config; setCurrentPage,
                // orderSubmitSnackbarAction and exitFromSearch read this value back to find the
                // visible page.
                final OrdersTradesPageType newTab = m_adapter.byPosition(position);
                Config.INSTANCE.ordersTradesTabName(newTab.codeName());
                super.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The broadcast observer is tied to the view lifecycle, so it only receives broadcasts
        // while the view exists.
        getViewLifecycleOwner().getLifecycle().addObserver(
                new TwsLocalBroadcastObserver(
                        Collections.singletonList("com.lannelor.MANAGE_ITEMS_SAVED"),
                        (context, intent) -> {
                            // Reacts only to saves under the "ORDERS_TRADES_PAGES" storage key,
                            // the same key passed to ManageItemsActivity in configItemsList, so
                            // saves from other screens are ignored.
                            if ("ORDERS_TRADES_PAGES".
                                    equals(intent.getExtras().getString("com.lannelor.MANAGE_ITEMS_SAVED_STORAGE_KEY"))
                            ) {
                                // Rebuilds the page list first, then reapplies the badge, because
                                // the mediator fills the tabs again and the new orders tab starts
                                // without a count.
                                m_adapter.updatePages();
                                updateOrderCountBadge(m_viewModel.getActualOrderCnt());
                            }
                            // The callback must return a value, and null is returned for every
                            // intent.
                            return null;
                        }
                )
        );

        getViewLifecycleOwner().getLifecycle().addObserver(
                new TwsLocalBroadcastObserver(
                        Collections.singletonList("com.lannelor.PRIVACY_MODE_EXCEPTION"),
                        (context, intent) -> {
                            // createFragment returns the cached child instance from the lazy
                            // accessors rather than a new one, so the snackbar is shown over the
                            // fragment actually on screen.
                            TwsPrivacyModeSnackbar.Companion.withScreenName(
                                    selectedTab().title()
                            ).showIfNeeded(
                                    m_adapter.createFragment(selectedTab().position(filterApplied())),
                                    m_coordinator
                            );

                            return null;
                        }
                )
        );

        // re-create the IB Key pages when their invalidation was requested
        view.addOnLayoutChangeListener(
                (view1, i, i1, i2, i3, i4, i5, i6, i7) -> invalidateIbKeyPagesIfNeeded()
        );
    }

    /**
     * Finds the orders tab index for the current mode and updates its badge; when position returns
     * -1 (the orders page is absent) or the tabs are not created yet, nothing happens.
     */
    private void updateOrderCountBadge(String orderCount) {
        final boolean orderSearchMode = filterApplied();
        final int ordersIndex = OrdersTradesPageType.ORDERS.position(orderSearchMode);
        final TabLayout popupTabLayout = m_tabs;
        if (ordersIndex != -1 && null != popupTabLayout) {
            final TabLayout.Tab orderTab = popupTabLayout.getTabAt(ordersIndex);
            updateTabBadge(orderTab, orderSearchMode, orderCount);
        }
    }

    /**
     * Each step of the lookup (tab, custom view, counter view) may be null, and the badge is only
     * written when all of them exist.
     */
    private void updateTabBadge(TabLayout.Tab tab, boolean searchMode, String count) {
        if (tab != null) {
            View tabCustomView = tab.getCustomView();
            if (tabCustomView != null)
            {
                CounterBadgeTextView counterBadgeTextView = tabCustomView.findViewById(R.id.counter);
                if (counterBadgeTextView != null)
                {
                    // The count is passed through the badge ceiling helper, which changes only
                    // numeric values, so non-numeric text is shown as it is.
                    String ceilingCount = BaseUIUtil.applyCeilingForCounterBadgesIfNumeric(count);
                    // While searching, the badge shows "0" whatever the actual count is.
                    counterBadgeTextView.setText(searchMode ? "0" : ceilingCount);
                }
            }
        }
    }

    /** Returns orders only fragment instance */
    public OrdersFragment ordersFragment() {
        // Created once and then reused, so the adapter, filters and dialogs all work on the same
        // instance; the child gets this fragment's arguments and creator activity.
        if (null == m_ordersFragment) {
            m_ordersFragment = new PortfolioOrdersFragment();
            m_ordersFragment.setArguments(getArguments());
            m_ordersFragment.creatorActivity(creatorActivity());
            // The subscription is created at once, so order data can flow before the page is first
            // shown.
            m_ordersFragment.getOrCreateSubscription();
        }

        return m_ordersFragment;
    }


    /** Resets the filter and leaves the search after the submission of a new order */
    @Override
    public boolean orderSubmitSnackbarAction() {
        // Clears the filters on all children before the orders page, if visible, runs its filter
        // again.
        resetFilter();
        // The saved tab name tells which page is visible, so only a visible orders page is
        // filtered again here.
        if (OrdersTradesPageType.byCodeName(Config.INSTANCE.ordersTradesTabName()) == OrdersTradesPageType.ORDERS) {
            // orders page is visible
            filterOrders();
        }
        // false means the trades and orders children are notified as well as the toolbar.
        filterChanged(false);
        tradesFragment().resubscribe();
        // Removing these keys makes filterApplied() false, so later page-list updates use the
        // unfiltered layout.
        getArguments().remove("com.lannelor.activity.conidExchange");
        getArguments().remove("com.lannelor.selectcontract.local_search_text");
        // exitFromSearch also clears the children's search data and rebuilds the pages.
        exitFromSearch();
        // A null title falls back to the default screen title in setTwsToolbarTitle.
        setTwsToolbarTitle(null);
        // true reports that the snackbar action was handled.
        return true;
    }

    /** Returns trades only fragment instance */
    public BaseTradesFragment tradesFragment() {
        // The feature flag picks the trades implementation once, when the fragment is created; a
        // flag change only takes effect when this fragment is recreated.
        if (null == m_tradesFragment) {
            m_tradesFragment = FeaturesHelper.instance().allowTradesV2() ?
                    new UnlimitedTradesFragment() : new TradesFragment();
            m_tradesFragment.setArguments(getArguments());
            m_tradesFragment.creatorActivity(creatorActivity());
            m_tradesFragment.getOrCreateSubscription();
        }
        return m_tradesFragment;
    }

    public TransactionsContainerFragment transactionsFragment() {
        // Created lazily like the other children, with the same arguments, creator activity and
        // early subscription.
        if (null == m_transactionsFragment) {
            m_transactionsFragment = new TransactionsContainerFragment();
            m_transactionsFragment.setArguments(getArguments());
            m_transactionsFragment.creatorActivity(creatorActivity());
            m_transactionsFragment.getOrCreateSubscription();
        }
        return m_transactionsFragment;
    }

    public TwsRecurringInvestmentFragment recurringFragment() {
        // Created lazily like the other children; it also receives the symbol filter through
        // setFilter and resetFilter.
        if (null == m_recurringFragment) {
            m_recurringFragment = new TwsRecurringInvestmentFragment();
            m_recurringFragment.setArguments(getArguments());
            m_recurringFragment.creatorActivity(creatorActivity());
            m_recurringFragment.getOrCreateSubscription();
        }
        return m_recurringFragment;
    }

    private IbKeyHostFragment directDebitsFragment() {
        // The two IB Key pages are always created together, so a missing direct debits page also
        // replaces the check history page.
        if (null == m_directDebitsFragment) {
            //creates direct debit and check history tabs fragments
            initIbKeyBankingFragments();
        }

        return m_directDebitsFragment;
    }

    private IbKeyHostFragment checkHistoryFragment() {
        // Same creation path as directDebitsFragment; both fields are set by one call.
        if (null == m_checkHistoryFragment) {
            //creates direct debit and check history tabs fragments
            initIbKeyBankingFragments();
        }

        return m_checkHistoryFragment;
    }

    /**
     * Creates fragments for the banking transactions and sets the constant for the transaction types, used further
     * for identifying the type of the attached fragment in onAttachFragment method.
     */
    private void initIbKeyBankingFragments() {
        // The helper returns a pair of bundles; index 0 goes to the direct debits page and index 1
        // to the check history page.
        final Bundle[] args = IbKeyDdHostFragment.createBundles(true, true, 1, 2);
        m_directDebitsFragment = new IbKeyDdHostFragment();
        // The transaction type stored here is read back in onAttachFragment to tell the two
        // restored IB Key fragments apart.
        args[0].putInt(IB_KEY_TRANSACTION_TYPES, 1);
        m_directDebitsFragment.setArguments(args[0]);
        // Only the direct debits page takes the config button; if it is not set yet, setConfigBtn
        // passes it on later.
        if(null != m_configBtn) {
            m_directDebitsFragment.setConfigBtn(m_configBtn);
        }
        m_checkHistoryFragment = new IbKeyDdHostFragment();
        args[1].putInt(IB_KEY_TRANSACTION_TYPES, 2);
        m_checkHistoryFragment.setArguments(args[1]);
    }

    /**
     * Holds the navigation button for the direct debits fragment; the button is passed to the fragment
     * now if it exists, or later when the fragment is created.
     * @param btn button on top navigation bar
     */
    public void setConfigBtn(View btn) {
        // The button is kept so that a direct debits fragment created later by
        // initIbKeyBankingFragments also receives it.
        m_configBtn = btn;
        if (null != m_directDebitsFragment) {
            // Don't care if transaction fragment is null here, this missing button will be passed to it
            // during its creation
            m_directDebitsFragment.setConfigBtn(btn);
        }
    }

    @Override
    public void onResumeGuarded() {
        // The chooser is null before onCreateView, so resume and pause calls are guarded.
        if (null != m_accountChooser) {
            m_accountChooser.onResume();
        }

        // After a resume the page list is rebuilt, because arguments or Config may have changed
        // while paused, and the toolbar is restored without sending the filter to the children
        // again.
        if (null != m_tradesFragment && null != m_ordersFragment) {
            // force refresh the pages
            m_adapter.updatePages();
            // restore the toolbar state for the current filter without notifying the child fragments
            filterChanged(true);
        }
        // Registered on resume and removed on pause, so recurring-investment account updates
        // rebuild the pages only while this screen is resumed.
        RecurringInvestmentManager.instance().addRecurringInvestmentsAccountListener(m_recInvListener);
    }

    @Override
    public void onPauseGuarded() {
        if (null != m_accountChooser) {
            m_accountChooser.onPause();
        }

        // Removed before the base class pause handling runs.
        RecurringInvestmentManager.instance().removeRecurringInvestmentsAccountListener(m_recInvListener);
        super.onPauseGuarded();
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // handle the notification of the orders tab about the completion of the columns editing activity
        if (Activity.RESULT_OK == resultCode && ActivityRequestCodes.REQUEST_EDIT_COLUMNS == requestCode) {
            // Tells the orders page that its columns changed after the column editor closed with
            // RESULT_OK.
            ordersFragment().columnsChanged(true);
        }

        // Handles the contract search started by startSearch, which uses this request code.
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE) {
            if (null != data) {
                final String localSearchText = data.getStringExtra("com.lannelor.selectcontract.local_search_text");
                final Bundle args = getArguments();
                // The search is applied only when both the arguments exist and the returned text
                // is not empty; otherwise the result is ignored.
                if (null != args && BaseUtils.isNotNull(localSearchText)) {
                    // the symbol search replaces a search by conId exchange
                    args.remove("com.lannelor.activity.conidExchange");

                    // Storing the text in the arguments is what makes isSearchBySymbol and
                    // filterApplied report search mode.
                    args.putString("com.lannelor.selectcontract.local_search_text", localSearchText);
                    // enable the effect of the search switch the searchbox
                    tradesFragment().onEnterParameterizedQueryContractSearch();
                    // set the symbol filter for the child fragments
                    setFilter(TradesFilter.getFilterBySymbol(localSearchText), true);
                    // setFilter ran with skipChildUpdate true, so the orders page is told to
                    // filter explicitly here.
                    filterOrders();
                }
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // When the FragmentManager restores children after recreation, this rebinds the fields to
        // them so the lazy accessors return those instances instead of creating duplicates.
        super.onAttachFragment(fragment);
        if (fragment instanceof OrdersFragment) {
            m_ordersFragment = (OrdersFragment) fragment;
        } else if (fragment instanceof TradesFragment) {
            m_tradesFragment = (TradesFragment) fragment;
        } else if (fragment instanceof TransactionsContainerFragment) {
            m_transactionsFragment = (TransactionsContainerFragment) fragment;
        } else if (fragment instanceof TwsRecurringInvestmentFragment) {
            m_recurringFragment = (TwsRecurringInvestmentFragment) fragment;
        } else {
            // IB Key pages are recognised by the type stored in their arguments; getInt gives 0
            // when the key is missing, which matches no case, so unknown fragments are ignored.
            final Bundle args = fragment.getArguments();
            if(null != args) {
                final int type = args.getInt(IB_KEY_TRANSACTION_TYPES);
                switch (type) {
                    case 2:
                        m_checkHistoryFragment = (IbKeyHostFragment)fragment;
                        break;
                    case 1:
                        m_directDebitsFragment = (IbKeyDdHostFragment)fragment;
                        break;
                }
            }
        }

        // Once the trades child exists, the toolbar title and icon are refreshed without sending
        // the filter to the children.
        if (null != m_tradesFragment) {
            // Set proper icon and title.
            filterChanged(true);
        }
    }

    @Override
    public boolean allowGlobalSearch() {
        // Global search is turned off while a symbol search is active, since the screen is already
        // showing search results.
        return !OrdersTradesUtils.isSearchBySymbol(getArguments());
    }

    /** Causes filter to run */
    public void filterOrders() {
        // Runs the orders page's own filtering on its current filter.
        ordersFragment().onFilter();
    }

    /**
     * @param skipChildrenUpdate when true, child fragments (orders&trades) are not notified about filtering.
     */
    private void filterChanged(boolean skipChildrenUpdate) {
        // update the toolbar navigation icon, title and search visibility for the current filter
        final SymbolFilter filter = getCurrentFilter();
        // The filtered flag controls the toolbar below: back arrow instead of menu, search hidden,
        // and the filter symbol as title.
        final boolean filtered = SymbolFilter.isFilterBySymbol(filter);

        final Bundle arguments = getArguments();
        // A conId-exchange search takes the title from the contract data in the arguments, falling
        // back to the symbol string when no contract info is present.
        if (OrdersTradesUtils.isSearchByConIdEx(arguments)) {
            final ContractSelectedParcelable contractParcelable = ContractSelectedParcelable.getFromBundle(arguments);
            CharSequence description = BaseUIUtil.getSymbolString(arguments);
            if (contractParcelable != null && contractParcelable.contractInfo() != null) {
                final ContractInfo contractInfo = contractParcelable.contractInfo();
                String description1 = contractInfo.description1();
                String description2 = contractInfo.description2();
                // CFDs use symbol and sec type for the title
                if (SecType.get(contractParcelable.getSecType()) == SecType.CFD) {
                    description1 = contractInfo.symbol();
                    description2 = contractInfo.secType();
                }
                description = ContractInfo.getDescription(contractParcelable.conidExchObj(), contractParcelable.getSecType(), contractInfo.symbol(),
                        description1, description2, contractInfo.description4(), contractInfo.isEventTrading());
            }
            setTwsToolbarTitle(description);
        } else {
            // For a symbol filter the title is the filtered symbol; otherwise null selects the
            // default title.
            setTwsToolbarTitle(filtered ? filter.symbol() : null);
        }

        // The host accessor can be null when the fragment has no toolbar host, and in that case
        // only the title field and the children are updated.
        final ITwsToolbarAccessor host = accessor();
        if (null != host) {
            // nav type
            host.setNavigationType(filtered ? TwsToolbar.NavDefaultDrawable.BACK : TwsToolbar.defaultMenuOpener());
            // search visibility
            final int searchViewVisibility = filtered ? View.GONE : View.VISIBLE;
            host.setSearchVisibility(searchViewVisibility);
        }

        // When skipChildrenUpdate is false, trades is notified of the change and orders filters
        // again, so both show the new filter.
        if (!skipChildrenUpdate) {
            tradesFragment().filterChanged();
            ordersFragment().onFilter();
        }
    }

    /**
     * Set toolbar title
     * @param title {@link CharSequence} title to be displayed,
     * if null - applies the value defined in res.string for Orders&Trades toolbar
     */
    private void setTwsToolbarTitle(CharSequence title) {
        // Titles are forced to left-to-right direction; when isNotNull rejects the title, the
        // TRANSACTIONS string is used instead.
        m_titleText = BaseUtils.isNotNull(title) ? BaseUIUtil.forceLTRTextDirection(title) :
                L.getString(R.string.TRANSACTIONS);
        final ITwsToolbarAccessor host = accessor();
        if (null != host) {
            // The host reads the title through getTitle(), so it shows the m_titleText just set.
            host.setTitle(getTitle(), getTitleView());
        }
    }

    @Override
    public String getTitle() {
        // m_titleText is null only before the first setTwsToolbarTitle call, so the
        // ORDERS_AND_TRADES string appears only until then.
        return (null != m_titleText) ?
                m_titleText.toString() :
                L.getString(R.string.ORDERS_AND_TRADES);
    }

    /** An atomic helper method for exiting from search, drops corresponded filter elements. */
    public void exitFromSearch() {
        // Filters are reset only when the selected tab has no filter or has a symbol filter; any
        // other filter is left as it is, while the search arguments below are always cleared.
        final SymbolFilter filter = getCurrentFilter();
        if (null == filter || SymbolFilter.isFilterBySymbol(filter)) {
            resetFilter();
            if (OrdersTradesPageType.byCodeName(Config.INSTANCE.ordersTradesTabName()) == OrdersTradesPageType.ORDERS) {
                // orders page is visible
                filterOrders();
            }
            filterChanged(false);
        }
        // Search keys are removed from this fragment's arguments and from both children's
        // arguments, so no page is still in search mode afterwards.
        getArguments().remove("com.lannelor.activity.conidExchange");
        getArguments().remove("com.lannelor.selectcontract.local_search_text");
        OrdersTradesUtils.removeSearchData(getArguments());
        OrdersTradesUtils.removeSearchData(tradesFragment().getArguments());
        OrdersTradesUtils.removeSearchData(ordersFragment().getArguments());

        // Only the portfolio orders implementation has an exit-search hook.
        if (ordersFragment() instanceof PortfolioOrdersFragment) {
            ((PortfolioOrdersFragment)ordersFragment()).onExitFromSearch();
        }
        tradesFragment().onExitFromParameterizedQueryContractSearch();
        // filterApplied() is now false, so the page list may change; updatePages keeps the current
        // tab selected when it is still present.
        m_adapter.updatePages();
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Asks orders, then trades, then the base class, and stops at the first one that prepares
        // the dialog.
        return ordersFragment().onPrepareDialog(id, dialog, args)
                || tradesFragment().onPrepareDialog(id, dialog, args)
                || super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity host) {
        // The dialog comes from the first of orders, trades or the base class that creates one for
        // this id.
        Dialog d = ordersFragment().onCreateDialog(id, args, host);
        if(null == d) {
            d = tradesFragment().onCreateDialog(id, args, host);
        }

        return (null != d) ? d : super.onCreateDialog(id, args, host);
    }

    /**
     * Returns the page type of the selected tab
     */
    public OrdersTradesPageType selectedTab() {
        // Maps the pager's current index to a page type through the adapter's current page list.
        return m_adapter.byPosition(m_pager.getCurrentItem());
    }

    public IFilterable getParent() {
        // A parent fragment takes precedence: if it exists but is not IFilterable, null is
        // returned without checking the activity.
        final Fragment parent = getParentFragment();
        if(null != parent) {
            return parent instanceof IFilterable ? (IFilterable) parent : null;
        }
        final Activity parentActivity = getActivity();
        return (null != parentActivity && parentActivity instanceof IFilterable) ? (IFilterable) parentActivity : null;
    }

    /**
     * Returns the filter of the selected tab, or null
     */
    public SymbolFilter getCurrentFilter() {
        // Returns null before the view exists, and for the transactions and IB Key tabs, which
        // have no symbol filter.
        if (null != m_pager) {
            final int position = m_pager.getCurrentItem();
            if (m_adapter.isOrdersTabSelected(position)) {
                return ordersFragment().filter();
            }
            else if (m_adapter.isTradesTabSelected(position)) {
                return tradesFragment().filter();
            }
            else if (m_adapter.isRecurringTabSelected(position)) {
                return recurringFragment().filter();
            }
        }
        return null;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // The manage tabs action always comes first, followed by the selected tab's own items; the
        // IB Key tabs add nothing.
        final List<PageConfigContext> retVal = new ArrayList<>();

        retVal.add(
                new PageConfigContext(
                        L.getString(R.string.MANAGE_TABS),
                        PageConfigContext.PageConfigType.ACTION,
                        () ->
                            ManageItemsActivity.Companion.start(
                                    getActivity(),
                                    "ORDERS_TRADES_PAGES",
                                    false
                            ),
                        null,
                        "ManageTabs",
                        R.drawable.ic_manage_tabs
                )
        );

        // Config items depend on the tab selected when the menu is built.
        final int position = m_pager.getCurrentItem();
        if (m_adapter.isOrdersTabSelected(position)) {
            retVal.addAll(ordersFragment().configItemsList());
        }
        else if (m_adapter.isTradesTabSelected(position)) {
            retVal.addAll(tradesFragment().configItemsList());
        }
        else if (m_adapter.isTransactionsTabSelected(position)) {
            retVal.addAll(transactionsFragment().configItemsList());
        }
        else if (m_adapter.isRecurringTabSelected(position)) {
            retVal.addAll(recurringFragment().configItemsList());
        }

        return retVal;
    }

    @Override
    public boolean startSearch(Activity parent) {
        // Lets the portfolio orders page react before the contract search opens.
        if (ordersFragment() instanceof PortfolioOrdersFragment) {
            ((PortfolioOrdersFragment)ordersFragment()).onOrdersTradesGlobalSearchEntered();
        }

        // The search result comes back under SEARCH_CONTRACT_REQUEST_CODE, which
        // onActivityResultGuarded turns into a symbol filter.
        final Intent searchIntent = QueryContractStarter.queryContractWithLocalSearchIntent(
                parent,
                L.getString(R.string.GO_TO_SYMBOL_ON_ORDERS_AND_TRADES),
                LightweightSearcher.SearchMode.ORDERS_AND_TRADES
        );
        parent.startActivityForResult(
                searchIntent,
                ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE
        );
        // true reports that a search was started.
        return true;
    }

    /**
     * Implementation propagate filter value to the contained orders, trades and recurring investments,
     * see {@link OrdersTradesFragment#filterChanged(boolean)}
     * @param filter filter value of type {@link SymbolFilter}
     * @param skipChildUpdate passed to each child filter
     * @return true if any child fragment returned true
     */
    @Override
    public boolean setFilter(SymbolFilter filter, boolean skipChildUpdate) {
        // The non-short-circuit | makes all three children receive the filter even when an earlier
        // one returns true.
        return ordersFragment().filter(filter, skipChildUpdate) |
                tradesFragment().filter(filter, skipChildUpdate) |
                recurringFragment().filter(filter, skipChildUpdate);
    }

    /** Resets the actual filter */
    public void resetFilter() {
        // Clears the orders filter without notifying it, and also drops its conId-exchange search;
        // trades and recurring are cleared as well.
        ordersFragment().filter(null, true);
        ordersFragment().changeConidEx(null);
        tradesFragment().resetFilter();
        recurringFragment().filter(null, true);
    }

    @Override
    public Boolean onNavMenuClick(View view) {
        // Used while the toolbar shows the back arrow in search mode; returns false when no symbol
        // search is active.
        return exitFromSearchIfPossible();
    }

    @Override
    public boolean onBackPressed() {
        final int position = m_pager.getCurrentItem();
        // Back first leaves a symbol search; otherwise the IB Key tabs may handle it, and false
        // lets the host deal with back.
        return exitFromSearchIfPossible() ||
                (
                        m_adapter.isDirectDebitsTabSelected(position)
                        && directDebitsFragment().onBackPressed())
                || (m_adapter.isCheckHistoryTabSelected(position)
                    && checkHistoryFragment().onBackPressed()
                );
    }

    private boolean exitFromSearchIfPossible() {
        // Only a symbol search in the arguments counts here; a conId-exchange-only search does
        // not.
        if (OrdersTradesUtils.isSearchBySymbol(getArguments())) {
            exitFromSearch();
            return true;
        }
        return false;
    }

    /** A contract to communicate with the host activity about when to configure the hamburger menu button */
    @Override
    public boolean isNavigationRoot() {
        // The screen is a navigation root unless the selected tab has a symbol filter; tabs with
        // no filter count as root.
        final SymbolFilter filter = getCurrentFilter();
        if (null != filter) {
            return ! SymbolFilter.isFilterBySymbol(filter);
        }
        return true;
    }

    @Override
    public boolean processTradeLaunchpadClick(OrdersTradesPageType selectedPageType) {
        // Selects the requested page if the current page list contains it; an absent page is
        // ignored, and true is returned either way.
        final List<OrdersTradesPageType> activePages = m_adapter.m_pages;
        final int index = activePages.indexOf(selectedPageType);
        if (index != -1) {
            m_pager.setCurrentItem(index, false);
        }
        return true;
    }

    /**
     * Calling the accessors also creates any missing children, so subscriptions can start before
     * the view is built.
     */
    public void earlySubscriptionInit() {
        ordersFragment().getOrCreateSubscription();
        tradesFragment().getOrCreateSubscription();
        transactionsFragment().getOrCreateSubscription();
        recurringFragment().getOrCreateSubscription();
    }

    @Override
    public OrdersTradesSubscription createSubscription(BaseSubscription.SubscriptionKey key,
                                                       Object... cache) {
        // The cache arguments are not used; each subscription is built from the key alone.
        return new OrdersTradesSubscription(key);
    }

    @Override
    public boolean reconfigureIfNeeded(FragmentActivity hostActivity, Bundle args) {
        // A new request during a symbol search first leaves the search, then takes the new
        // arguments and selects the page they name.
        if (OrdersTradesUtils.isSearchBySymbol(getArguments())) {
            exitFromSearch();
            setArguments(args);
            setCurrentPage();
            return true;
        }

        // Only direct-debit requests are handled here when no search is active; other page
        // requests return false.
        final OrdersTradesPageType pageType = OrdersTradesUtils.pageToSwitch(args);
        if (pageType == OrdersTradesPageType.DIRECT_DEBITS) {
            if (isPagePresent(OrdersTradesPageType.DIRECT_DEBITS)) {
                // Replacing the IB Key pages before selecting the page makes the direct debits
                // page reload with fresh fragments.
                invalidateIbKeyPages();
                setCurrentPage(OrdersTradesPageType.DIRECT_DEBITS);
            } else
            {
                // When the current page list has no direct debits page, the page is opened in a
                // separate, non-root, non-transparent activity instead.
                hostActivity.startActivity(
                        new OrdersTradesIntentBuilder(OrdersTradesPageType.DIRECT_DEBITS)
                                .openInRoot(false)
                                .transparent(false)
                                .build(hostActivity)
                );
            }
            return true;
        }
        return false;
    }

    /**
     * Set desired page to be selected - page type is determined from provided arguments of deep link for example.
     * If page type is null, the last selected tab is used.
     */
    private void setCurrentPage() {
        // The page named in the arguments wins; for example, with no page in the arguments and
        // TRADES saved in Config, the trades tab is selected.
        final OrdersTradesPageType destinationTab = OrdersTradesUtils.pageToSwitch(getArguments());
        logger().log(".setCurrentPage: destinationTab=" + destinationTab, true);
        setCurrentPage(
                destinationTab == null ?
                        OrdersTradesPageType.byCodeName(Config.INSTANCE.ordersTradesTabName()) :
                        destinationTab
        );
    }

    /** Set desired page to be selected, page is determined by page type */
    private void setCurrentPage(OrdersTradesPageType pageType) {
        if (pageType != null) {
            // A page type missing from the current list gives -1 and leaves the selection
            // unchanged.
            final int indexToRestore = m_adapter.getPages().indexOf(pageType);
            if (indexToRestore != -1) {
                logger().log(".setCurrentPage: pageType=" + pageType + "; setCurrentItem(" + indexToRestore + ")", true);
                m_pager.setCurrentItem(indexToRestore, false);
            }
        }
    }

    /**
     * Invalidate view pager pages related to IB Key
     */
    private void invalidateIbKeyPagesIfNeeded() {
        // getAndSet(false) consumes the request, so repeated layout passes replace the IB Key
        // pages only once per request.
        final boolean invalidate = getOrCreateSubscription().invalidateRequested().getAndSet(false);
        if (invalidate) {
            invalidateIbKeyPages();
            // After the pages are replaced, the direct debits tab is selected.
            setCurrentPage(OrdersTradesPageType.DIRECT_DEBITS);
        }
    }

    /**
     * Invalidate IbKey IB Key related pages.
     */
    private void invalidateIbKeyPages() {
        // The fields are copied first because they are set to null below.
        final IbKeyDdHostFragment ddFragment = m_directDebitsFragment;
        final IbKeyHostFragment checkFragment = m_checkHistoryFragment;

        if (null != m_adapter) {
            // Nothing is replaced when neither IB Key page has been created yet.
            if (null != ddFragment || null != checkFragment) {
                // New id modifiers give both pages new item ids, and nulling the fields makes the
                // accessors build new fragments.
                m_adapter.invalidateIbkeyPages();
                m_directDebitsFragment = null;
                m_checkHistoryFragment = null;

                final List<OrdersTradesPageType> pages = m_adapter.getPages();
                // Notify adapter of updates in the check history and direct debits pages
                final int checkHistoryIdx = pages.indexOf(OrdersTradesPageType.CHECK_HISTORY);
                if (checkHistoryIdx > -1) {
                    // With its id changed, FragmentStateAdapter treats the item as new, drops the
                    // old fragment and calls createFragment, which reaches
                    // initIbKeyBankingFragments.
                    m_adapter.notifyItemChanged(checkHistoryIdx);
                }
                final int directDebitsIdx = pages.indexOf(OrdersTradesPageType.DIRECT_DEBITS);
                if(directDebitsIdx > -1) {
                    m_adapter.notifyItemChanged(directDebitsIdx);
                }
            }
        } else {
            logger().err(".invalidateIbKeyPages can't invalidate pages. Adapter is null");
        }
    }

    public boolean isPagePresent(OrdersTradesPageType pageType) {
        // false before the adapter exists in onCreateViewGuarded.
        return m_adapter != null && m_adapter.getPages().contains(pageType);
    }

    /**
     * Does the fragment contain filtered data
     * @return true during corresponded screen mode.
     */
    private boolean filterApplied() {
        // Either search kind counts as filtered; this decides the page list, the badge mode and
        // the tab indexes.
        final Bundle arguments = getArguments();
        return OrdersTradesUtils.isSearchBySymbol(arguments) || OrdersTradesUtils.isSearchByConIdEx(arguments);
    }

    @Override
    public String extraDataForPersistent() {
        // Always the no-filter mode value, whatever filter is active.
        return NO_FILTER_MODE;
    }

    @Override
    public boolean supportsWideScreen() {
        // This screen does not take part in the wide-screen layout.
        return false;
    }

    /**
     * Adapter for tabbed view pages, jointly with {@link FragmentStateAdapter} for handling orders and trades pages.
     */
    public class OrdersTradesPagerAdapter extends FragmentStateAdapter {
        /**
         * Only the two IB Key pages get modifiers; every other page uses 0 as its default.
         */
        public final Map<OrdersTradesPageType, Integer> m_pageIdModifiers = new HashMap<>();
        /**
         * Built at construction, which is why onCreateViewGuarded creates the adapter only after
         * the arguments are in place.
         */
        public List<OrdersTradesPageType> m_pages = getPages();

        /**
         * @param fragment hosting orders and trades
         */
        public OrdersTradesPagerAdapter(Fragment fragment) {
            super(fragment);
            m_pageIdModifiers.put(OrdersTradesPageType.DIRECT_DEBITS, 0);
            m_pageIdModifiers.put(OrdersTradesPageType.CHECK_HISTORY, 0);
        }

        /**
         * When the pages for direct debits and check history need to be recreated pages id modifiers are
         * incremented so their ids change. This makes the adapter recreate the affected fragments.
         */
        public void invalidateIbkeyPages() {
            // computeIfPresent raises each modifier by one, for example 0 to 1, which gives each
            // IB Key page a new item id.
            m_pageIdModifiers.computeIfPresent(
                    OrdersTradesPageType.DIRECT_DEBITS,
                    (k, v) -> v + 1
            );
            m_pageIdModifiers.computeIfPresent(
                    OrdersTradesPageType.CHECK_HISTORY,
                    (k, v) -> v + 1
            );
        }

        @Override
        public int getItemCount() {
            // The count follows the current page list, so updatePages must reassign m_pages before
            // notifying the adapter.
            return m_pages.size();
        }

        @Override
        public Fragment createFragment(int position) {
            // Each branch returns the lazily cached child, so one page type always maps to the
            // same fragment until it is replaced.
            if (isOrdersTabSelected(position)) {
                return OrdersTradesFragment.this.ordersFragment();
            } else if (isTradesTabSelected(position)) {
                return OrdersTradesFragment.this.tradesFragment();
            } else if (isTransactionsTabSelected(position)) {
                return OrdersTradesFragment.this.transactionsFragment();
            } else if (isRecurringTabSelected(position)) {
                return OrdersTradesFragment.this.recurringFragment();
            } else if (isDirectDebitsTabSelected(position)) {
                return OrdersTradesFragment.this.directDebitsFragment();
            } else if (isCheckHistoryTabSelected(position)) {
                return OrdersTradesFragment.this.checkHistoryFragment();
            } else {
                // Only reached for a page type that none of the branches above handles.
                throw new IllegalStateException("Can't create fragment for position: " + position);
            }
        }

        @Override
        public long getItemId(int position) {
            // Item ids are based on page type rather than position, so reordering the tabs keeps
            // each fragment.
            return calculatePageId(m_pages.get(position));
        }

        public final int calculatePageId(OrdersTradesPageType pt) {
            // The id is the code name's hash plus the modifier; for example, DIRECT_DEBITS with
            // modifier 1 gets hash+1, which differs from its earlier id.
            return pt.codeName().hashCode() +
                    S.safeUnbox(m_pageIdModifiers.getOrDefault(pt, 0), 0);
        }

        @Override
        public boolean containsItem(long itemId) {
            // Must agree with getItemId, so FragmentStateAdapter keeps fragments whose pages are
            // still listed and removes those whose ids changed.
            return m_pages.stream().anyMatch(pt -> calculatePageId(pt) == itemId);
        }

        public CharSequence getPageTitle(int position) {
            // Tab titles come from the page type's own title.
            return byPosition(position).title();
        }

        public void updatePages() {
            // Keep current position before setting up new items,
            // and then return initial position when currentPageType != newPageType
            final int currentItem = m_pager.getCurrentItem();
            final int sizeBefore = m_pages.size();
            final OrdersTradesPageType currentPageType;
            // Guards against an index that is out of range for the old list, for example while the
            // list is empty.
            if(currentItem >= 0 && currentItem < sizeBefore) {
                currentPageType = m_pages.get(currentItem);
            } else {
                currentPageType = null;
            }
            logger().log("OrdersTradesFragment.updatePages currentItem=" + currentItem +
                    "; currentPageType=" + currentPageType, true);
            // The new list reflects the current filterApplied() state.
            m_pages = getPages();
            final int sizeAfter = m_pages.size();
            // notifyDataSetChanged and pager changes are posted to the UI thread, because
            // updatePages is also called from the recurring-investment listener.
            OrdersTradesFragment.this.runOnUiThread(
                    () -> {
                        notifyDataSetChanged();
                        final OrdersTradesPageType newPageType;
                        // For example, if TRADES was at index 1 and the new list has TRANSACTIONS
                        // there, TRADES is looked up again and the pager moves to its new index.
                        if(currentItem >= 0 && currentItem < sizeAfter) {
                            newPageType = m_pages.get(currentItem);
                        } else {
                            newPageType = null;
                        }
                        if(!BaseUtils.equals(currentPageType, newPageType)) {
                            final int positionOfTabToRestore = m_pages.indexOf(currentPageType);
                            S.err(" sizeBefore=" + sizeBefore + " => sizeAfter=" + sizeAfter +
                                    "; newPageType=" + newPageType + "; positionOfTabToRestore=" + positionOfTabToRestore);
                            // When the old page no longer exists, -1 leaves the pager wherever the
                            // dataset change put it.
                            if (positionOfTabToRestore != -1) {
                                m_pager.setCurrentItem(positionOfTabToRestore, false);
                            }
                        }
                    }
            );
        }

        /**
         * Get pages, which are used in Orders and Trades screen, depending on whether a filter is applied
         */
        public final List<OrdersTradesPageType> getPages() {
            // The list depends on filterApplied(), so search mode and normal mode can show
            // different tabs.
            return OrdersTradesPageType.getPages(filterApplied());
        }

        public boolean isOrdersTabSelected(int position) {
            // byPosition throws for indexes out of range, so callers must pass a valid position.
            return byPosition(position) == OrdersTradesPageType.ORDERS;
        }

        public boolean isTradesTabSelected(int position) {
            return byPosition(position) == OrdersTradesPageType.TRADES;
        }

        public boolean isTransactionsTabSelected(int position) {
            return byPosition(position) == OrdersTradesPageType.TRANSACTIONS;
        }

        public boolean isRecurringTabSelected(int position) {
            return byPosition(position) == OrdersTradesPageType.RECURRING;
        }

        public boolean isDirectDebitsTabSelected(int position) {
            return byPosition(position) == OrdersTradesPageType.DIRECT_DEBITS;
        }

        public boolean isCheckHistoryTabSelected(int position) {
            return byPosition(position) == OrdersTradesPageType.CHECK_HISTORY;
        }

        /**
         * Defines page type by position in pages list.
         *
         * @param position on screen in pages list order
         * @return {@link OrdersTradesPageType} type of page.
         */
        public OrdersTradesPageType byPosition(int position) {
            // Indexes into the current list; an index out of range throws
            // IndexOutOfBoundsException.
            return m_pages.get(position);
        }
    }

    /** Refreshes the pages when the recurring investment data of the account changes. */

    private final IAccountRecInvDataUpdateListener m_recInvListener =
            () -> BaseTwsPlatform.invokeInUIThread(
                    () -> {
                        // Runs on the UI thread and skips the rebuild when the adapter does not
                        // exist yet.
                        if (null != this.m_adapter) {
                            this.m_adapter.updatePages();
                        }
                    }
            );

    /**
     * Set in onCreateViewGuarded; getCurrentFilter checks it for null because it can be called
     * before the view exists.
     */
    private ViewPager2 m_pager;
    private AccountChooserAdapter m_accountChooser;
    private TabLayout m_tabs;
    /**
     * The child fields are filled lazily by the accessors or by onAttachFragment, and the
     * accessors return them for the life of the fragment.
     */
    private OrdersFragment m_ordersFragment;
    private BaseTradesFragment m_tradesFragment;
    private TransactionsContainerFragment m_transactionsFragment;

    private TwsRecurringInvestmentFragment m_recurringFragment;
    /**
     * Set to null by invalidateIbKeyPages so that the next accessor call builds a new instance.
     */
    private IbKeyDdHostFragment m_directDebitsFragment;
    private IbKeyHostFragment m_checkHistoryFragment;

    /**
     * Null until onCreateViewGuarded; isPagePresent, invalidateIbKeyPages and the recurring
     * listener check it for null.
     */
    private OrdersTradesPagerAdapter m_adapter;
    /**
     * Set only through setTwsToolbarTitle and read by getTitle.
     */
    private CharSequence m_titleText;
    private CoordinatorLayout m_coordinator;
    /**
     * Kept so a direct debits fragment created later still receives the config button.
     */
    private View m_configBtn;
    private OrdersTradesFragmentViewModel m_viewModel;
}
