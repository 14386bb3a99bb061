/*
 * Hosts the portfolio tab pager under a collapsing app bar, together with an account chooser and a
 * configuration menu built for the current page. A PortfolioContainerSubscription listens for the
 * pages editor closing and raises a flag. The fragment view's next layout pass then calls
 * refreshTabsIfNeeded, which consumes the flag, rebuilds the tabs and refreshes the navigation
 * menu items. While bound, the subscription also receives counter values from
 * TradeLaunchpadDataManager and writes them to the ORDERS page and its tab badge on the UI thread.
 * PageChangeListener clears new badges, persists the selected tab and asks position or option data
 * providers to unsubscribe; scroll-up and ribbon broadcasts expand the app bar.
 */
package com.lannelor.activity.portfolio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.navmenu.NavigationDrawer;
import com.lannelor.activity.navmenu.TwsMenuItemProvider;
import com.lannelor.activity.portfolio.edit.PortfolioPagesEditActivity;
import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.CounterBadgeTextView;
import com.lannelor.shared.ui.component.AccountChoicerView;
import com.lannelor.shared.ui.component.AccountChooserAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.ui.manageitems.ManageItemsActivity;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.json.JSONException;

import portfolio.IRecentQuoteCountersProcessor;
import portfolio.RecentQuoteCountersCommand;
import portfolio.TradeLaunchpadDataManager;

import utils.TwsLocalBroadcastObserver;

/**
 * Portfolio container that binds a PortfolioContainerSubscription and supplies the tab strategy,
 * page listener and config menu items to its base class.
 */
public class PortfolioContainerFragment extends BasePortfolioContainerFragment<PortfolioContainerFragment.PortfolioContainerSubscription> {
    /**
     * One callback instance, created with the fragment, is handed out by every
     * createPageChangeListener call.
     */
    private final ViewPager2.OnPageChangeCallback m_pageChangeListener = new PageChangeListener();

    /**
     * One-shot flag: when true, the next onPageSelected resets it to false instead of persisting
     * the selected tab symbol and sending unsubscribe requests.
     */
    private boolean m_skipTabSave;

    /**
     * Created lazily by setAccountChooser and null until then, so the resume and pause hooks check
     * for null first.
     */
    protected AccountChooserAdapter m_accountChooser;

    private AppBarLayout m_appBarLayout;

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_appBarLayout = view.findViewById(R.id.appBarLayout);
        // Applies only when the fragment is recreated from saved state and the partition portfolio
        // feature is off.
        if (savedInstanceState != null && !Control.instance().allowedFeatures().allowPartitionPortfolio()) {
            // force the expanded app bar after recreation when partitioning is not allowed
            m_appBarLayout.setExpanded(true);
        }

        // The observer is bound to the view lifecycle, so both actions are handled only while the
        // view exists; the lambda returns Unit because the callback type expects it.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(Arrays.asList("com.lannelor.SCROLL_UP_ACTION", "com.lannelor.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED"), (context, intent) -> {
            String action = intent.getAction();
            if (action.equals("com.lannelor.SCROLL_UP_ACTION")) {
                // Without a pager the scroll-up action is ignored, because the current page cannot
                // be determined.
                ViewPager2 pager = pager();
                if (pager != null) {
                    Fragment fragment = fragmentForPosition(pager.getCurrentItem());
                    if (fragment instanceof BaseContainerForWebAppWithAccountSelector || fragment instanceof WebDrivenFragment) {
                        // web containers are expanded without animation
                        m_appBarLayout.setExpanded(true, false);
                    } else {
                        m_appBarLayout.setExpanded(true);
                    }
                }
            } else if (action.equals("com.lannelor.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED")) {
                // Ribbon drop-down toggles always expand the bar without animation, whatever page
                // is showing.
                m_appBarLayout.setExpanded(true, false);
            }
            return Unit.INSTANCE;
        }));

        // Must run after the view is inflated, because setAccountChooser looks up its container
        // and spinner in the view.
        setAccountChooser();

        // Every layout change calls refreshTabsIfNeeded; this is cheap because that method returns
        // at once unless the editor-closed flag is set.
        view.addOnLayoutChangeListener((v1, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            refreshTabsIfNeeded();
        });
    }

    @Override
    public void onResumeGuarded() {
        if (m_accountChooser != null) {
            m_accountChooser.onResume();
        }
        super.onResumeGuarded();
    }

    @Override
    public void onPauseGuarded() {
        if (m_accountChooser != null) {
            m_accountChooser.onPause();
        }
        super.onPauseGuarded();
    }

    /**
     * Builds the chooser adapter only on the first call and reuses it afterwards. Returns the
     * acc_spinner view when it is an AccountChoicerView, and null otherwise or when the view is
     * missing.
     */
    public AccountChoicerView setAccountChooser() {
        ViewGroup accountSelectorContainer = (ViewGroup) findViewById(R.id.account_selector_container);
        if (m_accountChooser == null) {
            m_accountChooser = AccountChooserAdapter.createGeneralAccountChooserAdapter(getContext());
            m_accountChooser.setSendRequest(false);
            m_accountChooser.addIntoContainer(accountSelectorContainer);
        }

        View chooserView = findViewById(R.id.acc_spinner);
        if (chooserView instanceof AccountChoicerView) {
            return (AccountChoicerView) chooserView;
        }
        return null;
    }

    @Override
    public PortfolioContainerSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... creationArgs) {
        // The creation arguments are ignored; a subscription needs only its key.
        return new PortfolioContainerSubscription(subscriptionKey);
    }

    public void refreshTabsIfNeeded() {
        // getAndSet(false) consumes the flag atomically, so one editor close causes exactly one
        // rebuild even though layout changes fire many times.
        if (getOrCreateSubscription().tabsRefreshRequested().getAndSet(false)) {
            // requireView is safe here because this method is reached from the view's own layout
            // listener.
            initTabs(requireView(), true);
            FragmentActivity callerActivity = getActivity();
            if (callerActivity instanceof BaseActivity) {
                final NavigationDrawer navigationDrawer = ((BaseActivity) callerActivity).navigationDrawer();
                if (navigationDrawer != null) {
                    navigationDrawer.refreshMenuItems();
                } else {
                    // With no drawer, the menu provider is refreshed directly so its items still
                    // reflect the edited pages.
                    TwsMenuItemProvider.INSTANCE.getMenuItems(callerActivity, true);
                    logger().warning(".refreshTabs navigation menu items were not updated. Navigation drawer was not found. Menu items provider refreshed");
                }
            } else {
                logger().err(".refreshTabs.onReceive can't update navigation menu. Activity missed");
            }
        }
    }

    @Override
    public String loggerName() {
        return "PortfolioContainerFragment";
    }

    @Override
    public int layoutResId() {
        return R.layout.portfolio_container;
    }

    @Override
    public TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy() {
        // TabLayoutMediator calls this for each tab position. If the adapter is missing, a tab
        // keeps the custom layout but gets no title, badge or counter.
        return (tab, position) -> {
            tab.setCustomView(R.layout.tws_tab_item);
            PagerAdapter adapter = pageAdapter();
            if (adapter != null) {
                tab.setText(adapter.getPageTitle(position));
                tab.setContentDescription(adapter.getPageContentDescription(position));
                View customView = tab.getCustomView();
                if (customView != null) {
                    // The new badge is shown only while the adapter still reports it for this
                    // position; onPageSelected marks it as shown.
                    BaseUIUtil.visibleOrGone(customView.findViewById(R.id.new_badge), adapter.hasNewBadge(position));
                    TextView counterView = customView.findViewById(R.id.counter);
                    if (counterView != null) {
                        // The counter text comes from the adapter for this position; the
                        // subscription later overwrites it for the Orders tab when live counter
                        // values arrive.
                        counterView.setText(adapter.count(position));
                    }
                }
            }
        };
    }

    private void openTabsEditPage() {
        // getActivityIfSafe may yield null, and in that case the editor is simply not opened.
        Activity activity = getActivityIfSafe();
        if (activity != null) {
            activity.startActivity(PortfolioPagesEditActivity.createStartIntent(activity));
        }
    }

    @Override
    public boolean configItemsPresent() {
        ViewPager2 pager = pager();
        PagerAdapter pagerAdapter = pageAdapter();
        if (pagerAdapter != null && pager != null) {
            return pagerAdapter.configItemsPresent(pager.getCurrentItem());
        } else {
            // With no pager or adapter, config items are reported present only when extended
            // logging is on.
            return Config.INSTANCE.extendedLog();
        }
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        ViewPager2 viewPager = pager();
        PagerAdapter pagerAdapter = pageAdapter();
        if (pagerAdapter != null && viewPager != null) {
            List<PageConfigContext> contexts = new ArrayList<>();
            // White-labeled builds get two utility entries; other builds get a header item only if
            // a portfolio fragment is available.
            if (Control.whiteLabeled()) {
                BaseActivity baseActivity = getBaseActivity();
                if (baseActivity != null) {
                    UIUtil.setupMelreLiaEllipsisMenuItem(baseActivity, contexts, true);
                    UIUtil.setupConvertCurrencyDialogConfigItem(baseActivity, contexts);
                }
            } else {
                BasePortfolioFragment portfolioFragment = portfolioFragment();
                if (portfolioFragment != null) {
                    contexts.add(new PageConfigContext(R.layout.portfolio_config_header_item, new PortfolioHeaderConfigContextListener(portfolioFragment), "PortfolioConfigHeader"));
                }
            }
            // By default, extra entries are inserted directly after the leading items added above
            // and before the page-specific items.
            int pos = contexts.size();
            contexts.addAll(pagerAdapter.getConfigItemsList(viewPager.getCurrentItem()));
            // Manage Metrics and Manage Tabs are added only when more than one system page is
            // enabled.
            if (PortfolioPages.systemEnabledPages().count() > 1) {
                // extra items go right after "EditColumns"; -1 means append at the end
                Optional<PageConfigContext> editColumns = contexts.stream().filter(context -> "EditColumns".equals(context.testId())).findFirst();
                if (editColumns.isPresent()) {
                    int i = contexts.indexOf(editColumns.get());
                    // Example: for [Header, EditColumns, Sort], i is 1 and pos becomes 2; if
                    // EditColumns is the last item, pos becomes -1 and the extras are appended.
                    if (i < contexts.size() - 1) {
                        pos = i + 1;
                    } else {
                        pos = -1;
                    }
                }

                Optional<PageConfigContext> manageMetrics = contexts.stream().filter(context -> "ManageMetrics".equals(context.testId())).findFirst();
                // orElse builds the fallback eagerly, but it is used only when totalsAvailable is
                // true, which requires that no ManageMetrics item exists, so the inserted item is
                // always the new one.
                PageConfigContext manageMetricsAlt = manageMetrics.orElse(new PageConfigContext(R.string.RIBBON_MANAGE_METRICS, PageConfigContext.PageConfigType.ACTION, () -> {
                    // The action opens the metrics manager from the top-most activity and closes
                    // the configuration dialog only if that activity exists.
                    final Activity topMostActivity = SharedFactory.topMostActivity();
                    if (topMostActivity != null) {
                        ManageItemsActivity.start(topMostActivity, "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY", true);
                        dismissPageConfigurationDialog();
                    }
                }, null, "ManageMetrics", R.drawable.ic_settings));

                // Boolean.TRUE.equals treats a null visibility as false, so Manage Metrics is
                // added only when totals are shown and the page did not supply its own item.
                boolean totalsAvailable = Boolean.TRUE.equals(PortfolioTotalsManager.INSTANCE.isVisible()) && !manageMetrics.isPresent();
                Optional<PageConfigContext> manageTabs = contexts.stream().filter(context -> "ManageTabs".equals(context.testId())).findFirst();
                if (!manageTabs.isPresent()) {
                    PageConfigContext manageTabsAlt = new PageConfigContext(R.string.MANAGE_TABS, PageConfigContext.PageConfigType.ACTION, this::openTabsEditPage, null, "ManageTabs", R.drawable.ic_manage_tabs);
                    // Manage Metrics goes in at pos and Manage Tabs at pos + 1, so Manage Tabs
                    // always follows Manage Metrics; without totals, Manage Tabs ends up directly
                    // at pos.
                    if (pos > -1) {
                        if (totalsAvailable) {
                            contexts.add(pos, manageMetricsAlt);
                        }
                        // Example: with pos 2 and totals shown, Manage Metrics goes to index 2 and
                        // Manage Tabs to 3; without totals, Manage Tabs goes to 2.
                        contexts.add(totalsAvailable ? pos + 1 : pos, manageTabsAlt);
                    } else {
                        if (totalsAvailable) {
                            contexts.add(manageMetricsAlt);
                        }
                        contexts.add(manageTabsAlt);
                    }
                } else if (totalsAvailable) {
                    int indexOfTab = contexts.indexOf(manageTabs.get());
                    // Example: with ManageTabs at index 3, Manage Metrics is inserted at 2, which
                    // shifts ManageTabs to 4. When ManageTabs is at 0, the clamp puts Manage
                    // Metrics first.
                    contexts.add(Math.max(0, indexOfTab - 1), manageMetricsAlt);
                }
            }
            return contexts;
        } else {
            // An empty list is returned so callers still get a usable menu when the pager or
            // adapter is not ready.
            logger().err(".configItemsList can't build list of items. pager: " + viewPager + " pagerAdapter: " + pagerAdapter);
            return new ArrayList<>();
        }
    }

    @Override
    public boolean supportsBottomSheetConfigMenu() {
        ViewPager2 pager = pager();
        PagerAdapter pagerAdapter = pageAdapter();
        if (pagerAdapter != null && pager != null) {
            return pagerAdapter.supportsBottomSheetConfigMenu(pager.getCurrentItem());
        } else {
            logger().err(".supportsBottomSheetConfigMenu can't determine visibility of bottom sheet. Default value used");
            // Falls back to the base class default when the current page cannot be asked.
            return super.supportsBottomSheetConfigMenu();
        }
    }

    @Override
    public ViewPager2.OnPageChangeCallback createPageChangeListener() {
        return m_pageChangeListener;
    }

    /**
     * Holds state for the container across fragment binds. The broadcast receiver is registered in
     * the constructor and removed in cleanup, while the counter listener is attached only between
     * bind and unbind.
     */
    public static class PortfolioContainerSubscription extends BasePortfolioContainerFragment.BasePortfolioContainerSubscription {

        /**
         * Shared by the broadcast receiver, which sets it, refreshTabsIfNeeded, which consumes it,
         * and onPageSelected, which skips all its work while the flag is true.
         */
        public final AtomicBoolean m_tabsRefreshRequested = new AtomicBoolean(false);

        public final BroadcastReceiver m_broadCastsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the editor-closed action raises the flag; the rebuild itself waits for the
                // next layout pass of the fragment view.
                if (BaseUtils.equals(intent.getAction(), "PortfolioPagesEditorClosed")) {
                    m_tabsRefreshRequested.set(true);
                }
            }
        };

        /**
         * Callbacks are posted to the UI thread before they touch views. A failure passes null,
         * which clears the ORDERS page count and leaves the tab badge unchanged.
         */
        public IRecentQuoteCountersProcessor m_counterListener = new IRecentQuoteCountersProcessor() {
            @Override
            public void onCounterValues(RecentQuoteCountersCommand.CounterValuesHolder hldr) {
                BaseTwsPlatform.invokeInUIThread(() -> {
                    updateCounters(hldr);
                });
            }

            @Override
            public void fail(String errorMsg) {
                BaseTwsPlatform.invokeInUIThread(() -> {
                    updateCounters(null);
                });
            }
        };

        public PortfolioContainerSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
            super(subscriptionKey);
            // Registered with the application context, so the receiver is independent of the
            // fragment's own context until cleanup unregisters it.
            LocalBroadcastManager.getInstance(TwsApp.instance().getApplicationContext()).registerReceiver(m_broadCastsReceiver, new IntentFilter("PortfolioPagesEditorClosed"));
        }

        @Override
        public void bind(IBaseFragment fragment) {
            // The listener is attached before the base bind runs and detached after the base
            // unbind, so counter values arrive only while bound.
            TradeLaunchpadDataManager.instance().addListener(m_counterListener);
            super.bind(fragment);
        }

        @Override
        public void unbind(IBaseFragment fragment) {
            super.unbind(fragment);
            TradeLaunchpadDataManager.instance().removeListener(m_counterListener);
        }

        @Override
        public void cleanup(IBaseFragment fragment) {
            LocalBroadcastManager.getInstance(TwsApp.instance().getApplicationContext()).unregisterReceiver(m_broadCastsReceiver);
            super.cleanup(fragment);
        }

        public final void updateCounters(RecentQuoteCountersCommand.CounterValuesHolder hldr) {
            IBaseFragment fragment = fragment();
            // Counter values are dropped when no fragment is bound or its activity is not safe to
            // use.
            if (fragment != null && fragment.getActivityIfSafe() != null) {
                if (fragment instanceof PortfolioContainerFragment) {
                    PortfolioContainerFragment parent = (PortfolioContainerFragment) fragment;
                    if (hldr != null) {
                        // The ORDERS page count is updated even if the adapter or tabs are
                        // missing; null clears it.
                        PortfolioPages.ORDERS.count(hldr.orders());
                    } else {
                        PortfolioPages.ORDERS.count(null);
                    }
                    PortfolioContainerFragment.PagerAdapter adapter = parent.pageAdapter();
                    if (adapter != null) {
                        final TabLayout tabs = parent.tabs();
                        // An index of -1 is treated as no Orders tab, and then only the page count
                        // changes.
                        int index = pageIndex(PortfolioPages.ORDERS.symbol());
                        // The badge is rewritten only for real values; on failure the badge keeps
                        // its old text until the tabs are configured again.
                        if (index != -1 && tabs != null && hldr != null) {
                            TabLayout.Tab tab = tabs.getTabAt(index);
                            if (tab != null) {
                                final View customView = tab.getCustomView();
                                if (customView != null) {
                                    // The counter view inside the tab layout is cast to
                                    // CounterBadgeTextView on the next line, so the tab layout
                                    // must provide that type under the counter id.
                                    String orders = BaseUIUtil.applyCeilingForCounterBadgesIfNumeric(hldr.orders());
                                    ((CounterBadgeTextView) customView.findViewById(R.id.counter)).setText(orders);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public String loggerName() {
            return "PortfolioContainerSubscription";
        }

        public AtomicBoolean tabsRefreshRequested() {
            // Returns the live flag itself, not a snapshot, so callers can both read and consume
            // it.
            return m_tabsRefreshRequested;
        }
    }

    /**
     * The listener of page changing
     */
    public class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        /**
         * Save tab in persistent storage and unsubscribe unrelated data
         * @param position tab index
         */
        @Override
        public void onPageSelected(int position) {
            // Page events that fire while a tab rebuild is still pending are ignored completely,
            // so nothing is persisted for them.
            if (getOrCreateSubscription().tabsRefreshRequested().get()) {
                return;
            }
            PagerAdapter adapter = pageAdapter();
            if (adapter != null) {
                // A new badge is marked as shown once and the item is redrawn, so the badge
                // disappears after the first visit.
                if (adapter.hasNewBadge(position)) {
                    adapter.markNewBadgeAsShown(position);
                    adapter.notifyItemChanged(position);
                }
            } else {
                logger().err(".PageChangeListener.onPageSelected Error: pager adapter is absent");
            }
            // The fragment extra data is persisted on every selection, independent of the one-shot
            // skip flag below.
            IUserPersistentStorage storage = UserPersistentStorage.instance();
            if (storage != null) {
                storage.lastActiveFragmentExtraData(extraDataForPersistent());
            } else {
                logger().err(".PageChangeListener.onPageSelected can't persist fragment extra data. Storage is unavailable");
            }
            if (m_skipTabSave) {
                m_skipTabSave = false;
            } else {
                try {
                    // pageForPosition can throw for an out-of-range position; the catch logs the
                    // error and also skips the unsubscribe request.
                    PortfolioPages selectedPage = pageForPosition(position);
                    String pageSymbol = selectedPage.symbol();
                    Config.INSTANCE.portfolioSelectedTabName(pageSymbol);
                    unsubscribePageIfNeeded(selectedPage);
                } catch (ArrayIndexOutOfBoundsException e) {
                    logger().err(".PageChangeListener.onPageSelected can't persist select page. Page not found for index: " + position);
                }
            }
        }

        /**
         * notify unrelated data providers to unsubscribe data
         * @param portfolioPages - the selected page
         */
        public final void unsubscribePageIfNeeded(PortfolioPages portfolioPages) {
            // Only the Positions and Options pages broadcast an unsubscribe request, with the page
            // symbol identifying the requester.
            if ((portfolioPages == PortfolioPages.POSITIONS) || (portfolioPages == PortfolioPages.OPTIONS)) {
                Intent intent = new Intent("UNSUBSCRIBE_REQUESTED");
                intent.putExtra("UNSUBSCRIBE_REQUESTER", portfolioPages.symbol());
                LocalBroadcastManager.getInstance(TwsApp.instance()).sendBroadcast(intent);
            }
        }
    }
}
