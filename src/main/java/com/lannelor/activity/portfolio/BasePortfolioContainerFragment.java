package com.lannelor.activity.portfolio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.partitions.PartitionedPortfolioFragment;
import com.lannelor.activity.partitions.PartitionedPortfolioTableModel;
import com.lannelor.activity.selectcontract.LightweightSearcher;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.PartitionInfoDialog;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.QueryContractStarter;
import com.connection.util.BaseUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;

/**
 * Base class, which represent general behavior of portfolio container.
 * <br>
 * Uses {@link TabLayout} and {@link ViewPager2}, which provides ability to show any kind of page in the container.
 */
public abstract class BasePortfolioContainerFragment<SubscT extends BasePortfolioContainerFragment.BasePortfolioContainerSubscription> extends BaseFragment<SubscT> implements RootContainerActivity.IRootContainerFragment, IPortfolioContainer {
    /** Listener which allows to pass events about current page changes*/
    private ViewPager2.OnPageChangeCallback m_pageChangeListener;
    /** Provides ability to paginate between available pages*/
    protected ViewPager2 m_pager;
    /** Adapter which provides {@link BaseFragment} and describe common UI behavior of each page*/
    private PagerAdapter m_pagerAdapter;
    /** Provides ability to preview and select desired page using TopBar */
    private TabLayout m_tabs;
    /** Responsible for bindings between {@link ViewPager2} and {@link TabLayout} */
    private TabLayoutMediator m_tabsMediator;

    /* ---------- Life cycle ---------- */

    @CallSuper
    @Override
    public void onCreateGuarded(Bundle bundle) {
        // The page list is built before any view exists, so the adapter and getCurrentPageIndex
        // have pages to read from the first layout on.
        SubscT subscription = getOrCreateSubscription();
        subscription.buildPagesList();
    }

    @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutResId(), container, false);
    }


    /**
     * Provides ability to initialize {@link TabLayout} and {@link ViewPager2}, after view was created.
     */
    @Override
    public void onViewCreatedGuarded(@NonNull View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        initTabs(view, false);
    }

    /**
     * Responsible for restoring current selected page after {@link RootContainerActivity} was resumed.
     */
    @CallSuper
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Runs on every resume, so a page named in the arguments or saved in config wins over
        // whatever page was showing before.
        setCurrentPage(getCurrentPageIndex());
    }

    /**
     * Provides ability to clean tabs resources after view was destroyed.
     */
    @CallSuper
    @Override
    public void onDestroyViewGuarded() {
        //De-initialize mediator
        if (m_tabsMediator != null) {
            m_tabsMediator.detach();
            m_tabsMediator = null;
        }

        //De-initialize pager
        if (m_pager != null) {
            // The adapter is detached before the view goes away so the pager does not keep
            // references to child fragments of a view that no longer exists.
            m_pager.setAdapter(null);
            //De-initialize listener
            if (m_pageChangeListener != null) {
                m_pager.unregisterOnPageChangeCallback(m_pageChangeListener);
                m_pageChangeListener = null;
            } else {
                logger().err(".onDestroyViewGuarded can't de-initialize page change listener.");
            }
        } else {
            logger().err(".onDestroyViewGuarded can't de-initialize pager.");
        }
        // Cleared so fragmentForPosition returns null between view destruction and the next
        // initTabs.
        m_pagerAdapter = null;
        // Base clean-up runs last, after this class has released what it bound to the view.
        super.onDestroyViewGuarded();
    }

    /* ---------- Accessors ---------- */

    /**
     * Represent current {@link BasePortfolioFragment} portfolio fragment.
     */
    @Nullable
    public BasePortfolioFragment portfolioFragment() {
        return (BasePortfolioFragment) fragmentForPosition(positionForPage(PortfolioPages.POSITIONS));
    }

    /**
     * Allows to find the fragment shown at the given position.
     */
    @Nullable
    public Fragment fragmentForPosition(int fragmentPosition) {
        if (fragmentPosition < 0) {
            throw new IllegalArgumentException("Position can not be less zero");
        }
        if (m_pagerAdapter != null) {
            // The bound check lets position equal getItemCount() through, and getItemId then hits
            // pageForPosition, which throws IllegalStateException for that index.
            if (fragmentPosition > m_pagerAdapter.getItemCount()) {
                throw new IllegalArgumentException("Position is bigger than fragments quantity");
            }
            long itemId = m_pagerAdapter.getItemId(fragmentPosition);
            // FragmentStateAdapter tags each child fragment it adds as "f" followed by its item
            // id, so the lookup works only for pages the adapter has already created; otherwise
            // this returns null.
            return getChildFragmentManager().findFragmentByTag("f" + itemId);
        }
        return null;
    }

    /**
     * Responsible for initialization of {@link TabLayout} and {@link ViewPager2}.
     * <br>
     * Can be used in case if update in {@link #m_pagerAdapter} is needed.
     * */
    @SuppressLint("NotifyDataSetChanged")
    public void initTabs(@NonNull View view, boolean notify) {
        TabLayout tabs = view.requireViewById(R.id.tabs);
        ViewPager2 pager = view.requireViewById(R.id.view_pager);

        //Current page change listener
        ViewPager2.OnPageChangeCallback listener = m_pageChangeListener;
        //Mediator, which merge ViewPager2 and TabLayout
        TabLayoutMediator mediator = m_tabsMediator;

        // Swiping is turned off; pages change only through the tabs or setCurrentPage.
        pager.setUserInputEnabled(false);
        //Unregister previous listener and detach previous mediator
        if(listener != null){
         // The old callback and mediator are released before new ones are made, so calling
         // initTabs again does not leave two listeners on the pager or two mediators on the tabs.
         pager.unregisterOnPageChangeCallback(listener);
        }
        if(mediator != null){
            mediator.detach();
        }
        //Update pages, in case of page deletion actions
        if(notify){
            ((BasePortfolioContainerSubscription) getOrCreateSubscription()).buildPagesList();
        }

        //Create and bind mediator to adapter
        PagerAdapter pagerAdapter = new PagerAdapter(this);

        //Prevents recreation of pages. Need to be placed before calling of {@code setAdapter(...)}
        pager.setOffscreenPageLimit(pagerAdapter.getItemCount());
        //Bind adapter
        pager.setAdapter(pagerAdapter);
        //Create ViewPager page change listener, which will be used by subclasses
        listener = createPageChangeListener();
        //Bind listener with ViewPager
        pager.registerOnPageChangeCallback(listener);
        //Create tabs configuration strategy, which will be used by subclasses
        TabLayoutMediator.TabConfigurationStrategy strategy = createTabsConfigurationStrategy();
        //Bind mediator with ViewPager
        mediator = new TabLayoutMediator(tabs, pager, strategy);
        // attach() builds one tab per adapter item through the strategy, so the adapter must
        // already be set on the pager at this point.
        mediator.attach();
        //Save state as a variables for quick access to them
        m_pagerAdapter = pagerAdapter;
        m_tabsMediator = mediator;
        m_pageChangeListener = listener;
        // The fields are assigned only after binding is done, so code reading m_pagerAdapter or
        // m_pager during the calls above still sees the previous state.
        m_tabs = tabs;
        m_pager = pager;
        //Update tabs state in case if new fragment should be created
        pagerAdapter.notifyDataSetChanged();
        //Update tab visibility
        tabsVisibility();
    }

    /**
     * Represent created page adapter
     */
    public PagerAdapter pageAdapter() {
        return m_pagerAdapter;
    }


    /**
     * Represent view pager instance
     */
    public ViewPager2 pager() {
        return m_pager;
    }

    /**
     * Represent tabs layout, which need to be set in layout xml
     */
    public TabLayout tabs() {
        return m_tabs;
    }


    /* ---------- Core | Selection/Pages ---------- */

    /**
     * Represent method, which allows to recognize current page index. <br>
     * Method checks the fragment arguments for a page name. This call the highest priority <br>
     * Next chain call {@link Config#portfolioSelectedTabName()} for represent current selected page. This call the middle priority <br>
     * {@link PortfolioPages#POSITIONS} page. This call the lowest priority. <br>
     * Return default page index, if can not be determined. Default index = 0.
     */
    private int getCurrentPageIndex() {
        Bundle arguments = getArguments();
        BasePortfolioContainerSubscription subscription = getSubscription();
        // -1 means "not found yet", the same value pageIndex returns for an unknown symbol.
        int pageIndex = -1;
        //Try to determine page index from arguments
        String name = arguments != null && subscription != null ?
                arguments.getString("com.lannelor.activity.tabbed.page.name") : null;
        if (name != null) {
            pageIndex = subscription.pageIndex(name);
            // The argument is removed after one use, so a later resume falls back to the saved
            // config tab and does not jump back to the requested page.
            arguments.remove("com.lannelor.activity.tabbed.page.name");
        }
        //If index was not determined. Try to recognize them from Config
        if (pageIndex == -1) {
            // Used when there was no page-name argument or its page is no longer in the list.
            String tabName = Config.INSTANCE.portfolioSelectedTabName();
            //Try to determine page index from config (e.g. config, when user selected specific page)
            if (BaseUtils.isNotNull(tabName) && subscription != null) {
                pageIndex = subscription.pageIndex(tabName);
            }
        }
        //If index was not determined. Set POSITIONS page
        if (pageIndex == -1 && subscription != null) {
            pageIndex = subscription.pageIndex(PortfolioPages.POSITIONS.symbol());
        }
        //If pageIndex has unknown value. Return default index 0
        if (pageIndex < 0) {
            logger().warning(".setCurrentPage default value (0) was set for current page");
            pageIndex = 0;
        }
        return pageIndex;
    }

    /**
     * Responsible for changing tab by index.
     */
    private boolean setCurrentPage(int index) {
        if (m_pager != null) {

            // The page changes without smooth scrolling, so restoring a page on resume shows no
            // animation across pages in between.
            m_pager.setCurrentItem(index, false);
            return true;
        }
        logger().err(".setCurrentPage can't set page with index '" + index + "' due m_pager is null");
        return false;
    }

    /**
     * This method update tabs visibility.
     */
    private void tabsVisibility() {
        boolean tabsShouldBeVisible = tabsShouldBeVisible();
        BaseUIUtil.visibleOrGone(tabsShouldBeVisible, m_tabs);
    }

    /**
     * Responsible, represent condition, when {@link BasePortfolioContainerFragment#m_tabs} should be shown
     */
    public boolean tabsShouldBeVisible() {
        BasePortfolioContainerSubscription subscription = getSubscription();
        // With one page or none the tab strip is hidden, because it would offer no choice.
        return subscription != null && subscription.pages().size() > 1;
    }

    /* --------- Core | Results --------- */

    /**
     * Handles search and column edit results and forwards them to child fragments
     * */
    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK &&
                requestCode == ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE &&
                data != null) {

            String symbol = data.getStringExtra("com.lannelor.selectcontract.local_search_text");

            if (symbol != null) {
                searchSymbolInPortfolio(symbol);
            }
        } else if (requestCode == ActivityRequestCodes.REQUEST_EDIT_COLUMNS) {
            // This branch runs whatever the result code is, so even a cancelled column edit resets
            // the scroll.
            resetPortfolioHorizontalScroll();
        }

        // Every child page gets the result too, including the search result already handled above.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof IBaseFragment) {
                ((IBaseFragment) f).onActivityResultGuarded(requestCode, resultCode, data);
            }
        }
    }

    /* ---------- RootContainerActivity.IRootContainerFragment ---------- */

    /**
     * This method represent title of the container
     */
    @Override
    @Nullable
    public String getTitle() {
        return L.getString(R.string.PORTFOLIO);
    }

    /**
     * Starts the contract search used to find a symbol in the portfolio
     */
    @Override
    public boolean startSearch(@NonNull Activity activity) {
        Intent queryContractIntent = QueryContractStarter.queryContractWithLocalSearchIntent(
            activity,
            L.getString(R.string.GO_TO_SYMBOL_ON_PORTFOLIO),
            LightweightSearcher.SearchMode.PORTFOLIO
        );

        activity.startActivityForResult(queryContractIntent, ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE);

        return true;
    }

    /**
     * Use to represent current selected portfolio page symbol
     */
    @Nullable
    @Override
    public String extraDataForPersistent() {
        PortfolioPages selected = currentSelectedPage();

        if (selected != null) {
            return selected.symbol();
        } else {
            logger().err(".extraDataForPersistent can't determine selected page");
            return null;
        }
    }
    /* ---------- IBaseFragment ---------- */

    @NonNull
    @Override
    public SubscT createSubscription(@NonNull BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        return (SubscT) new BasePortfolioContainerSubscription(subscriptionKey);
    }

    /**
     * Represent click listener for top bar search button
     */
    @Nullable
    public View.OnClickListener getSearchClickListener(View.OnClickListener listener) {
        return view -> {
            // Only POSITIONS yields its own listener; for every other page the passed listener is
            // used. Pressing this before initTabs or after view destruction throws
            // NullPointerException, because both fields are null then.
            View.OnClickListener searchOnClickListener = m_pagerAdapter.getSearchClickListener(getActivity(), m_pager.getCurrentItem());
            if (searchOnClickListener != null) {
                searchOnClickListener.onClick(view);
            } else {
                listener.onClick(view);
            }
        };
    }

    /**
     * Forwards window focus changes to the portfolio fragment.
     * */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        BasePortfolioFragment portfolioFragment = portfolioFragment();
        if(portfolioFragment != null) {
            portfolioFragment.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Provides ability to find position of provided symbol into portfolio.
     * <br>
     * Find symbol only within {@link PortfolioPages#POSITIONS} maximum.
     */
    private void searchSymbolInPortfolio(String symbol) {
        //Searching work only with positions page
        final PortfolioPages tab = PortfolioPages.POSITIONS;
        //Only when positions page is enabled; switches to it if another page is selected
        if (tab.userEnabled() && m_pager != null) {
            // Switches to POSITIONS first, so the portfolio fragment that runs the search is the
            // one on screen.
            PortfolioPages selectedPage = pageForPosition(m_pager.getCurrentItem());
            if (selectedPage != tab) {
                int position = positionForPage(tab);
                setCurrentPage(position);
            }
            BasePortfolioFragment fragment = portfolioFragment();
            // The search is sent to whichever table model the positions page has, plain or
            // partitioned; other fragment types are ignored.
            if (fragment instanceof PortfolioFragment) {
                PortfolioTableModel tableModel = (PortfolioTableModel) ((PortfolioFragment) fragment).adapter().tableModel();
                tableModel.searchSymbol(symbol);
            } else if (fragment instanceof PartitionedPortfolioFragment) {
                PartitionedPortfolioTableModel tableModel = (PartitionedPortfolioTableModel) ((PartitionedPortfolioFragment) fragment).adapter().tableModel();
                tableModel.searchSymbol(symbol);
            }
        } else {
            logger().err(".searchSymbolInPortfolio can't show search results " +
                    "for symbol " + symbol + " due POSITIONS tab disabled");
        }
    }

    /**
     * Restore portfolio to start position for horizontal scroll
     */
    private void resetPortfolioHorizontalScroll() {
        BasePortfolioFragment fragment = portfolioFragment();
        PortfolioPages tab = PortfolioPages.POSITIONS;
        // The reset happens only while POSITIONS is the visible page; positionForPage throws if
        // POSITIONS is not in the page list.
        if (fragment != null && tab.userEnabled() && m_pager != null &&
                m_pager.getCurrentItem() == positionForPage(tab)) {
            fragment.resetHorizontalScroll();
        }
    }

    /**
     * Provides ability to open column or partition information dialog, which displayed
     * desired settings of selected fragment.
     * <br>
     * In case if can't determine dialog. Pass it to parent.
     * */
    @Nullable
    @Override
    public Dialog onCreateDialog(int id, Bundle bundle, Activity activity) {
        if (m_pager != null) {
            // The current page gets the first chance to build the dialog; this class or its parent
            // handles it only when the page returns null.
            Fragment fragment = fragmentForPosition(m_pager.getCurrentItem());

            if (fragment instanceof IBaseFragment) {
                Dialog dialog = ((IBaseFragment) fragment).onCreateDialog(id, bundle, activity);

                if (dialog != null)
                    return dialog;
            }
        }

        Dialog dialog;
        // 107: partition info dialog
        if (id == 107) {
            dialog = PartitionInfoDialog.createPartitionInfoDialog(getActivity(), bundle);
        } else {
            dialog = super.onCreateDialog(id, bundle, activity);
        }
        return dialog;
    }

    /**
     * Restore current state of {@link RootContainerActivity} into fragment
     * */
    @Override
    public boolean reconfigureIfNeeded(@NonNull FragmentActivity activity, Bundle arguments) {
        // The new arguments may carry a page name that getCurrentPageIndex reads and then removes.
        setArguments(arguments);
        setCurrentPage(getCurrentPageIndex());
        return true;
    }

    /**
     * Represent currently selected page into portfolio
     */
    @Nullable
    public PortfolioPages currentSelectedPage() {
        BasePortfolioContainerSubscription subscription = getSubscription();

        if (subscription != null) {
            if (m_pager != null) {
                return pageForPosition(m_pager.getCurrentItem());
            } else {
                //State is not copied into UI elements. So just look if there are some saved position
                String name = Config.INSTANCE.portfolioSelectedTabName();
                // With no pager yet, the tab last saved in config is used; an unknown or missing
                // name gives null.
                int position = subscription.pageIndex(name);

                if (position > -1) {
                    return pageForPosition(position);
                }
            }
        }
        return null;
    }

    /**
     * Represent position for desired page, that contains in data source.
     */
    public int positionForPage(PortfolioPages page) {
        BasePortfolioContainerSubscription subscription = getSubscription();

        if (subscription != null) {
            int indexOfPage = subscription.pages().indexOf(page);
            if (indexOfPage > -1) {
                return indexOfPage;
            }
            // Unlike pageIndex, this throws when the page is missing, so a disabled page's
            // position must not be asked for.
            throw new IllegalStateException("Page position was not found. Page: " + page);

        } else {
            throw new IllegalStateException("Can't find position for Page: " + page +
                    ". Subscription was not found");
        }
    }

    /**
     * Represent page for provided position
     */
    @NonNull
    public PortfolioPages pageForPosition(int position) {
        // Every lookup by position throws instead of returning null; callers must pass a position
        // inside the current page list.
        if (position < 0) throw new IllegalStateException("Index less than zero");

        BasePortfolioContainerSubscription subscription = getSubscription();

        if (subscription != null) {
            List<PortfolioPages> pages = subscription.pages();

            if (pages.size() > position) {
                PortfolioPages page = pages.get(position);

                if (page != null) {
                    return page;
                } else {
                    throw new IllegalStateException("Found page for position: " + position + " is null");
                }
            }
            throw new IllegalStateException("Can't find page for position: " + position + ". Position to large");

        } else {
            throw new IllegalStateException("Can't find page for position: " + position + ". Subscription was not found");
        }
    }

    /**
     * Partitions are contained only if the allowPartitionPortfolio() feature is allowed.
     */
    @Override
    public boolean containsPartitions() {
        return Control.instance().allowedFeatures().allowPartitionPortfolio();
    }

    /**
     * Responsible for switching to page, by provided name {@link PortfolioPageNames}
     * Flag {@code preserveData} is not used.
     * */
    @Override
    public boolean switchToPortfolioPage(PortfolioPageNames pageName, boolean preserveData) {
        if (tabsShouldBeVisible()) {
            // Switching is tried only when more than one page exists; with a single page this
            // returns false.
            PortfolioPages page = PortfolioPages.byPageName(pageName);
            if (page != null) {
                int position = positionForPage(page);
                return setCurrentPage(position);
            } else {
                logger().err(".switchToPage can't switch to page '" + pageName + "'. Page is unknown");
            }
        }
        return false;
    }

    /**
     * Represent current layout resource id, that represents container fragment
     */
    @LayoutRes
    public abstract int layoutResId();

    /**
     * Represent method, that configure how tabs should be created
     */
    public abstract TabLayoutMediator.TabConfigurationStrategy createTabsConfigurationStrategy();

    /**
     * Represent callback, which provides ability to catch page change event
     */
    public abstract ViewPager2.OnPageChangeCallback createPageChangeListener();

    /* ---------- PagerAdapter ---------- */
    /**
     * Adapter, that contains information about pages layout, and provides fragments to {@link #m_pager}
     */
    public class PagerAdapter extends FragmentStateAdapter {
        /* ---------- Constructors ---------- */
        public PagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        /* ---------- FragmentStateAdapter ---------- */
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // A new fragment instance is made for each call; arguments are attached only when the
            // page supplies some.
            Fragment fragment = pageForPosition(position).createFragmentInstance();
            Bundle args = pageForPosition(position).fragmentArguments();

            if (args != null) {
                fragment.setArguments(args);
            }
            return fragment;
        }

        /* ---------- Accessors ---------- */
        public CharSequence getPageTitle(int position) {
            PortfolioPages page = pageForPosition(position);
            return page.title();
        }

        public CharSequence getPageContentDescription(int position) {
            PortfolioPages page = pageForPosition(position);
            return page.contentDescription();
        }

        public boolean hasNewBadge(int position) {
            PortfolioPages page = pageForPosition(position);
            return page.hasNewBadge();
        }

        public String count(int position) {
            PortfolioPages page = pageForPosition(position);
            return page.count();
        }

        public void markNewBadgeAsShown(int position) {
            PortfolioPages page = pageForPosition(position);
            page.markNewBadgeAsShown();
        }

        @Override
        public long getItemId(int position) {
            // Item ids come from the page, not the position, so reordering or removing pages lets
            // FragmentStateAdapter keep the right fragment for each page.
            PortfolioPages page = pageForPosition(position);
            return page.itemId();
        }

        @Override
        public boolean containsItem(long item) {
            // containsItem is what FragmentStateAdapter uses to drop fragments whose id has gone;
            // a page removed from the list loses its fragment at the next data set change.
            BasePortfolioContainerSubscription subscription = getOrCreateSubscription();
            return subscription.pages().stream()
                .anyMatch(page -> page.itemId() == item);
        }

        @Override
        public int getItemCount() {
            BasePortfolioContainerSubscription subscription = getSubscription();
            // Without a subscription the count is 1, yet pageForPosition(0) throws in that state,
            // so creating a page must wait until the subscription exists.
            return subscription != null ? subscription.pages().size() : 1;
        }

        /* ---------- Configuration menu ---------- */
        public boolean configItemsPresent(int position) {
            Fragment fragment = fragmentForPosition(position);
            if (fragment == null) {
                // A page not created yet is judged from a temporary, unattached instance, while
                // the two methods below simply answer "none" for it.
                fragment = pageForPosition(position).createFragmentInstance();
            }
            return fragment instanceof IPageConfigurable
                    && ((IPageConfigurable) fragment).configItemsPresent();
        }

        public List getConfigItemsList(int position) {
            Fragment fragment = fragmentForPosition(position);
            return fragment instanceof IPageConfigurable
                    ? ((IPageConfigurable) fragment).configItemsList() : new ArrayList<>();
        }

        public boolean supportsBottomSheetConfigMenu(int position) {
            Fragment fragment = fragmentForPosition(position);
            return fragment instanceof IPageConfigurable
                    && ((IPageConfigurable) fragment).supportsBottomSheetConfigMenu();
        }

        /* ---------- Search action ---------- */
        @Nullable
        public View.OnClickListener getSearchClickListener(FragmentActivity activity, int position) {
            PortfolioPages page = pageForPosition(position);
            if (page == PortfolioPages.POSITIONS) {
                return v -> startSearch(activity);
            }
            return null;
        }
    }

    /* ---------- BasePortfolioContainerSubscription ---------- */
    public static class BasePortfolioContainerSubscription extends BaseSubscription {
        public List<PortfolioPages> m_pages = new ArrayList<>();


        /* ---------- Constructors ---------- */
        public BasePortfolioContainerSubscription(@NonNull BaseSubscription.SubscriptionKey subscriptionKey) {
            super(subscriptionKey);
            // The constructor registers the new subscription with SubscriptionMgr, so every
            // instance is registered as soon as it is built.
            SubscriptionMgr.setSubscription(this);
        }

        /* ---------- Pages ---------- */
        public List<PortfolioPages> pages() {
            // Callers get a read-only view; the list changes only when buildPagesList replaces
            // m_pages.
            return Collections.unmodifiableList(m_pages);
        }

        public int pageIndex(String symbol) {
            List<PortfolioPages> pages = pages();
            for (int i = 0; i < pages.size(); i++) {
                PortfolioPages page = pages.get(i);
                // Returns the first match, or -1 when the symbol is null or unknown.
                if (BaseUtils.equals(page.symbol(), symbol)) {
                    return i;
                }
            }
            return -1;
        }

        public void buildPagesList() {
            List<PortfolioPages> enabledPages = com.lannelor.activity.portfolio.PortfolioPages.userOrderedSystemEnabledPages()
                    .collect(Collectors.toList());
            // The whole list is replaced, not edited in place; after this the adapter needs
            // initTabs with notify set to pick up the change.
            m_pages = enabledPages;
        }

        /* ---------- Logger ---------- */
        @Override
        public String loggerName() {
            return "BasePortfolioContainerSubscription";
        }


        /* ---------- BaseSubscription ---------- */
        @Override
        public void bind(@NonNull Activity activity) {
        }

        @Override
        public void onSubscribe() {
        }

        @Override
        public void onUnsubscribe() {
        }

        @Override
        public void unbind(@NonNull Activity activity) {
        }
    }
}
