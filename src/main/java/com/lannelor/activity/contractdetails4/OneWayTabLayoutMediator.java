package com.lannelor.activity.contractdetails4;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.lang.ref.WeakReference;

/**
 * Variant of TabLayoutMediator that drives tabs from the pager only. Tab selection is not sent
 * back to the ViewPager2, since no tab-selected listener is registered.
 */
public class OneWayTabLayoutMediator {

  @NonNull
  public final TabLayout m_tabLayout;
  @NonNull
  public final ViewPager2 m_viewPager;
  public final boolean m_autoRefresh;

  @NonNull
  public final TabLayoutMediator.TabConfigurationStrategy m_tabConfigurationStrategy;

  @Nullable
  public RecyclerView.Adapter<?> m_adapter;
  public boolean m_attached;

  @Nullable
  public TabLayoutOnPageChangeCallback m_onPageChangeCallback;

  @Nullable
  public RecyclerView.AdapterDataObserver m_pagerAdapterObserver;

  /**
   * Creates the mediator. {@link #attach} must the called to complete setup.
   *
   * @param tabLayout                The {@link TabLayout} to link with the {@link ViewPager2}.
   * @param viewPager                The {@link ViewPager2} to link the {@link TabLayout} to.
   * @param tabConfigurationStrategy The {@link TabLayoutMediator.TabConfigurationStrategy} to use to configure each
   *                                 tab.
   */
  public OneWayTabLayoutMediator(
          @NonNull TabLayout tabLayout,
          @NonNull ViewPager2 viewPager,
          @NonNull TabLayoutMediator.TabConfigurationStrategy tabConfigurationStrategy) {
    this(tabLayout, viewPager, true, tabConfigurationStrategy);
  }

  /**
   * Creates the mediator. {@link #attach} must the called to complete setup.
   *
   * @param tabLayout                The {@link TabLayout} to link with the {@link ViewPager2}.
   * @param viewPager                The {@link ViewPager2} to link the {@link TabLayout} to.
   * @param autoRefresh              Whether to automatically update the tabs when the contents of
   *                                 the {@link ViewPager2}'s adapter change.
   * @param tabConfigurationStrategy The {@link TabLayoutMediator.TabConfigurationStrategy} to use to configure each
   *                                 tab.
   */
  public OneWayTabLayoutMediator(
          @NonNull TabLayout tabLayout,
          @NonNull ViewPager2 viewPager,
          boolean autoRefresh,
          @NonNull TabLayoutMediator.TabConfigurationStrategy tabConfigurationStrategy) {
    m_tabLayout = tabLayout;
    m_viewPager = viewPager;
    m_autoRefresh = autoRefresh;
    m_tabConfigurationStrategy = tabConfigurationStrategy;
  }

  /**
   * Link the {@link TabLayout} and the {@link ViewPager2} together. Must be called after the {@link
   * OneWayTabLayoutMediator} has been constructed. To be called only once.
   */
  public void attach() {
    if (m_attached) {
      throw new IllegalStateException("TabLayoutMediator is already attached");
    }
    // The adapter is read once; a later adapter swap on the pager is not tracked.
    m_adapter = m_viewPager.getAdapter();
    if (m_adapter == null) {
      throw new IllegalStateException(
              "TabLayoutMediator attached before ViewPager2 has an "
                      + "adapter");
    }

    // Set before the callbacks are registered, so a second attach throws instead of registering
    // twice.
    m_attached = true;

    // Add our custom OnPageChangeCallback to the ViewPager2
    m_onPageChangeCallback =
            new TabLayoutOnPageChangeCallback(m_tabLayout);
    m_viewPager.registerOnPageChangeCallback(m_onPageChangeCallback);

    // Now we'll populate ourselves from the pager adapter, adding an observer if
    // autoRefresh is enabled
    if (m_autoRefresh) {
      m_pagerAdapterObserver = new PagerAdapterObserver();
      m_adapter.registerAdapterDataObserver(m_pagerAdapterObserver);
    }

    // Tabs are built before the scroll position is set, so the position targets tabs that exist.
    populateTabsFromPagerAdapter();
    // Now update the scroll position to match the ViewPager2's current item
    m_tabLayout.setScrollPosition(m_viewPager.getCurrentItem(), 0f, true);
  }


  public void populateTabsFromPagerAdapter() {
    // Every adapter change rebuilds all tabs, so per-tab state not set in onConfigureTab is lost.
    m_tabLayout.removeAllTabs();

    if (m_adapter != null) {
      int adapterCount = m_adapter.getItemCount();
      for (int i = 0; i < adapterCount; i++) {
        TabLayout.Tab tab = m_tabLayout.newTab();
        m_tabConfigurationStrategy.onConfigureTab(tab, i);
        // The tab is added unselected, so selection comes only from the pager's current item
        // below.
        m_tabLayout.addTab(tab, false);
      }
      // Make sure we reflect the currently set ViewPager item
      if (adapterCount > 0) {
        int lastItem = m_tabLayout.getTabCount() - 1;
        // The index is clamped because the pager's current item may be past the new last tab after
        // items are removed. Example: current item 5 with 3 tabs selects tab 2.
        int currItem = Math.min(m_viewPager.getCurrentItem(), lastItem);
        if (currItem != m_tabLayout.getSelectedTabPosition()) {
          m_tabLayout.selectTab(m_tabLayout.getTabAt(currItem));
        }
      }
    }
  }

  /**
   * Every change type fully repopulates the tabs, whatever the position arguments are.
   */
  public class PagerAdapterObserver extends RecyclerView.AdapterDataObserver {
    @Override
    public void onChanged() {
      populateTabsFromPagerAdapter();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
      populateTabsFromPagerAdapter();
    }

    @Override
    public void onItemRangeChanged(
            int positionStart, int itemCount, @Nullable Object payload) {
      populateTabsFromPagerAdapter();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
      populateTabsFromPagerAdapter();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      populateTabsFromPagerAdapter();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
      populateTabsFromPagerAdapter();
    }
  }

  /**
   * A {@link ViewPager2.OnPageChangeCallback} class which contains the necessary calls back to the
   * provided {@link TabLayout} so that the tab position is kept in sync.
   */
  public static class TabLayoutOnPageChangeCallback
          extends ViewPager2.OnPageChangeCallback {
    @NonNull
    public final WeakReference<TabLayout> tabLayoutRef;

    public int previousScrollState;
    public int scrollState;

    public TabLayoutOnPageChangeCallback(TabLayout tabLayout) {
      tabLayoutRef = new WeakReference<>(tabLayout);
      reset();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
      // The previous state is kept so callbacks can tell a settle after a drag from a settle after
      // a programmatic setCurrentItem.
      previousScrollState = scrollState;
      scrollState = state;
    }

    @Override
    public void onPageScrolled(
            int position, float positionOffset, int positionOffsetPixels) {
      TabLayout tabLayout = tabLayoutRef.get();
      if (tabLayout != null) {
        // Only update the text selection if we're not settling, or we are settling after
        // being dragged
        boolean updateText =
                scrollState != ViewPager2.SCROLL_STATE_SETTLING
                        || previousScrollState == ViewPager2.SCROLL_STATE_DRAGGING;
        // Update the indicator if we're not settling after being idle. This is caused
        // from a setCurrentItem() call and will be handled by an animation from
        // onPageSelected() instead.
        boolean updateIndicator =
                !(scrollState == ViewPager2.SCROLL_STATE_SETTLING
                        && previousScrollState == ViewPager2.SCROLL_STATE_IDLE);
        tabLayout.setScrollPosition(position, positionOffset, updateText, updateIndicator);
      }
    }

    @Override
    public void onPageSelected(final int position) {
      TabLayout tabLayout = tabLayoutRef.get();
      if (tabLayout != null
              && tabLayout.getSelectedTabPosition() != position
              && position < tabLayout.getTabCount()) {
        // Select the tab, only updating the indicator if we're not being dragged/settled
        // (since onPageScrolled will handle that).
        boolean updateIndicator =
                scrollState == ViewPager2.SCROLL_STATE_IDLE
                        || (scrollState == ViewPager2.SCROLL_STATE_SETTLING
                        && previousScrollState == ViewPager2.SCROLL_STATE_IDLE);
        tabLayout.selectTab(tabLayout.getTabAt(position), updateIndicator);
      }
    }

    public void reset() {
      scrollState = previousScrollState = ViewPager2.SCROLL_STATE_IDLE;
    }
  }
}
