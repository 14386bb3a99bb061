/*
 * Hosts a tabbed pager of history pages (orders, trades, transactions, recurring investments,
 * carbon transactions), whose count and order come from `OrdersTradesPageType`. The view setup
 * reads the page count, builds the pager, attaches the tabs and then picks the start page, in that
 * order. The selected page's code name is kept in a field: it is updated and persisted on every
 * selection, written to instance state, and read back on recreation. Account spinner holders are
 * made per toolbar on resume and released on pause or destroy. Child fragments are created lazily,
 * cached, and asked first for any dialog.
 */
package com.lannelor.impact.transactionhistory;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.carbonoffsets.ImpactCarbonTransactionHistoryFragment;
import com.lannelor.activity.liveorders.OrdersFragment;
import com.lannelor.activity.liveorders.TransactionsContainerFragment;
import com.lannelor.activity.recurringinvesttment.BaseRecurringInvestmentFragment;
import com.lannelor.activity.recurringinvesttment.ImpactRecurringInvestmentFragment;
import com.lannelor.activity.trades.TradesFragment;
import com.lannelor.handydsa.R;
import com.lannelor.impact.trades.ImpactTradesFragment;
import com.lannelor.shared.account.oe2.Oe2AccountSpinnerHolder;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.PlaceHolderFragment;
import com.connection.util.BaseUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import utils.S;

public class ImpactTransactionHistoryFragment extends BaseFragment {

  /**
   * Holds one holder per toolbar from the last resume; clearing it on pause keeps repeated resume
   * and pause cycles from stacking holders.
   */
  private final List<Oe2AccountSpinnerHolder> m_accountSpinnerHolder = new ArrayList<>();

  private TabLayout m_tabs;
  private ViewPager2 m_pager;
  private PagerAdapter m_pagerAdapter;
  /**
   * Must be set before `initPager`, because the adapter's `getItemCount` returns this value.
   */
  private int m_pageQty;
  /**
   * Code name of the selected page, or null until one is restored or selected.
   */
  private String m_currentSelectedPage;
  private OrdersFragment m_ordersFragment;
  private TradesFragment m_tradesFragment;
  private TransactionsContainerFragment m_transactionsFragment;
  private ImpactCarbonTransactionHistoryFragment m_carbonTransactionsFragment;
  private BaseRecurringInvestmentFragment m_recurringInvestmentFragment;

  @Override public void onCreateGuarded(@Nullable Bundle a_savedInstanceState) {}

  @Nullable
  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.impact_transaction_history, container, false);
  }

  @Override public void onResumeGuarded() {
    super.onResumeGuarded();

    final FragmentActivity activity = getActivity();

    if (activity != null) {
      final BaseActivity<?> i_baseActivity = (BaseActivity<?>)activity;

      for (View twsToolbar : i_baseActivity.getTwsToolbars()) {
        final Oe2AccountSpinnerHolder spinnerHolder = new Oe2AccountSpinnerHolder(activity, twsToolbar);
        m_accountSpinnerHolder.add(spinnerHolder);
      }
    }
  }

  @Override public void onDestroyGuarded() {
    super.onDestroyGuarded();

    destroyAccSpinnerHolder();
  }

  @Override public void onPauseGuarded() {
    super.onPauseGuarded();

    // Pause already stops and clears the holders, so a later destroy finds an empty list and does
    // nothing more.
    destroyAccSpinnerHolder();
  }

  //-----------------------------------------------------------------------------------------------
  private void destroyAccSpinnerHolder() {
    for ( final Oe2AccountSpinnerHolder i_accountSpinnerHolder : m_accountSpinnerHolder ) {
      i_accountSpinnerHolder.stopListenAccount();
    }

    m_accountSpinnerHolder.clear();
  }

  @Override
  public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);

    if ( savedInstanceState != null ) {
      m_currentSelectedPage = savedInstanceState.getString("com.lannelor.activity.tabbed.page.name");
    }

    // The tabs are attached after the pager because the mediator needs the pager's adapter, and
    // the start page is chosen last because it moves the pager.
    m_pageQty = OrdersTradesPageType.pagesQty();

    initPager(view);
    initTabs(view);

    setCurrentPage();
  }

  @Override public void onSaveInstanceGuarded(@NonNull Bundle outState) {
    super.onSaveInstanceGuarded(outState);

    // The name is only written once a page has been restored or selected, so a fragment that never
    // got one saves nothing.
    if ( BaseUtils.isNotNull(m_currentSelectedPage) ) {
      outState.putString("com.lannelor.activity.tabbed.page.name", m_currentSelectedPage);
    }
  }

  private void initPager(@NonNull View view) {
    m_pager = view.findViewById(R.id.view_pager);
    m_pager.registerOnPageChangeCallback(new PageChangeListener());

    m_pagerAdapter = new PagerAdapter(this);
    // With the limit equal to the page count, every page stays alive beside the current one
    // instead of being recreated on swipe.
    m_pager.setOffscreenPageLimit(m_pagerAdapter.getItemCount());
    m_pager.setAdapter(m_pagerAdapter);
  }

  private void initTabs(@NonNull View view) {
    m_tabs = view.findViewById(R.id.tabs);

    // Tab text comes from `getPageTitle`, which throws for a position with no page type.
    new TabLayoutMediator(m_tabs, m_pager, (tab, position) -> tab.setText(m_pagerAdapter.getPageTitle(position))).attach();
  }

  /**
   * Try to determine the page user was on before application was closed and activity was stopped and set it as current.
   * Restore page chain in following order:
   *         <ol>
   *           <li>User current selection - if user was on this page
   *           <li>Destination page from intent arguments - if we passed this argument
   *           <li>User selected page from persistent storage
   *         </ol>
   */
  private void setCurrentPage() {
    // -1 means unresolved, and each later source is consulted only while the index is still
    // negative. For example, with no saved name and a destination argument that resolves to 2,
    // index 2 is used and the persisted tab is never read.
    int currentPageIndex = -1;

    if ( BaseUtils.isNotNull(m_currentSelectedPage) ) {
      currentPageIndex = OrdersTradesPageType.resolvePageNameToIndex(m_currentSelectedPage);
    }

    final Bundle extras = getArguments();

    // Select destination tab from arguments
    if ( (extras != null) && (currentPageIndex < 0) ) {
      String destinationTab = extras.getString("com.lannelor.activity.orderstrades.destination.tab");

      if ( BaseUtils.isNotNull(destinationTab) ) {
        currentPageIndex = OrdersTradesPageType.resolvePageNameToIndex(destinationTab);
      }
    }

    // Select Orders-Trades page setting from persistent
    if ( currentPageIndex < 0 ) {
      final String sortedFields = Config.INSTANCE.ordersTradesTabName();
      if ( BaseUtils.isNotNull(sortedFields) ) {
        currentPageIndex = OrdersTradesPageType.resolvePageNameToIndex(sortedFields);

        // A persisted name that no longer resolves is logged, and the index then falls back to 0
        // below.
        if ( currentPageIndex == -1 ) {
          S.err("ImpactTransHistoryFragment.setCurrentPage can't " +
                           "restore selected page from persistent. Page not found for code name: " +
                           sortedFields + " or disabled");
        }
      }
    }

    if ( currentPageIndex < 0 ) {
      currentPageIndex = 0;
    }

    m_pager.setCurrentItem(currentPageIndex);
  }

  @Nullable @Override public Dialog onCreateDialog(int a_dialogID, @Nullable Bundle a_args, final Activity a_parent) {

    // A fragment that is not added has no usable child manager, so it goes straight to the
    // superclass.
    final List<Fragment> i_childFragments = isAdded() ? getChildFragmentManager().getFragments() : new ArrayList<>();

    // Children are asked in the child manager's order, and the first non-null dialog wins.
    for (Fragment i_childFragment : i_childFragments) {
      if (i_childFragment instanceof IBaseFragment && i_childFragment.isAdded() ) {
        final Dialog dialog = ((IBaseFragment)i_childFragment).onCreateDialog(a_dialogID, a_args, a_parent );

        if (dialog != null) {
          return dialog;
        }
      }
    }

    return super.onCreateDialog(a_dialogID, a_args, a_parent);
  }

  /**
   * Persisting each selection in `Config` is what lets the third fallback in `setCurrentPage`
   * reopen the last tab; unknown positions are logged and change nothing.
   */
  public class PageChangeListener extends ViewPager2.OnPageChangeCallback {
    @Override
    public void onPageSelected(int a_position) {
      OrdersTradesPageType page = OrdersTradesPageType.byPosition(a_position);

      if ( page != null ) {
        m_currentSelectedPage = page.codeName();

        Config.INSTANCE.ordersTradesTabName(m_currentSelectedPage);
      } else {
        S.err("ImpactTransactionHistoryFragment.PageChangeListener.onPageSelected can't" +
                         " persist select page. Page not found for index: " + a_position);
      }
    }
  }

  public class PagerAdapter extends FragmentStateAdapter {
    public PagerAdapter(Fragment a_baseTabbedFragment) {
      super(a_baseTabbedFragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int a_position) {
      // A position without a page type throws instead of returning a fragment.
      OrdersTradesPageType page = OrdersTradesPageType.byPosition(a_position);

      if ( page != null ) {
        switch (page) {
          case ORDERS: return getOrCreateOrdersFragment();
          case TRADES: return getOrCreateTradesFragment();
          case TRANSACTIONS: return getOrCreateTransactionsFragment();
          case RECURRING: return getOrCreateRecurringInvestmentFragment();
          case CARBON_TRANSACTIONS: return getOrCreateCarbonTransactionsFragment();
          // Page types without a dedicated fragment get a placeholder numbered from 1; for
          // example, position 3 gives placeholder 4.
          default: return PlaceHolderFragment.newInstance(a_position + 1);
        }
      } else {
        throw new IllegalStateException("Can't find page for index: " + a_position);
      }
    }

    @Override
    public int getItemCount() {
      return m_pageQty;
    }

    public String getPageTitle(int a_position) {
      OrdersTradesPageType page = OrdersTradesPageType.byPosition(a_position);

      if ( page != null ) {
        return page.title();
      } else {
        throw new IllegalStateException("Can't find page for index: " + a_position);
      }
    }
  }

  @Override public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey a_subscriptionkey, Object... a_params) {
    // This fragment subscribes to nothing itself; data subscriptions belong to the child pages.
    return BaseSubscription.NULL_SUBSCRIPTION;
  }

  /**
   * Each child is built once and given this fragment's arguments, so values such as the
   * destination tab also reach the child pages.
   */
  private OrdersFragment getOrCreateOrdersFragment() {
    if ( m_ordersFragment == null ) {
      m_ordersFragment = new ImpactOrdersFragment();
      m_ordersFragment.setArguments(getArguments());
    }

    return m_ordersFragment;
  }

  private TradesFragment getOrCreateTradesFragment() {
    if ( m_tradesFragment == null ) {
      m_tradesFragment = new ImpactTradesFragment();
      m_tradesFragment.setArguments(getArguments());
    }

    return m_tradesFragment;
  }

  private TransactionsContainerFragment getOrCreateTransactionsFragment() {
    if ( m_transactionsFragment == null ) {
      m_transactionsFragment = new TransactionsContainerFragment();
      m_transactionsFragment.setArguments(getArguments());

      // Unlike the other pages, the transactions page has its subscription created as soon as it
      // is built.
      m_transactionsFragment.getOrCreateSubscription();
    }

    return m_transactionsFragment;
  }

  private BaseRecurringInvestmentFragment getOrCreateRecurringInvestmentFragment() {
    if ( m_recurringInvestmentFragment == null ) {
      m_recurringInvestmentFragment = new ImpactRecurringInvestmentFragment();
      m_recurringInvestmentFragment.setArguments(getArguments());
    }

    return m_recurringInvestmentFragment;
  }

  private ImpactCarbonTransactionHistoryFragment getOrCreateCarbonTransactionsFragment() {
    if ( m_carbonTransactionsFragment == null ) {
      m_carbonTransactionsFragment = new ImpactCarbonTransactionHistoryFragment();
      m_carbonTransactionsFragment.setArguments(getArguments());
    }

    return m_carbonTransactionsFragment;
  }
}
