/*
 * Shows video and news as two pages of a ViewPager2 linked to a TabLayout: page 0 holds the
 * VideoFragment's page fragment and page 1 the NewsListFragment's. The two child fragments are
 * created lazily by videoFragment() and newsListFragment(), or taken back from the child fragment
 * manager after recreation, and TabAdapter asks them for the page fragments. On each page change
 * the index is written to AppPrefs, and it picks the start page the next time. Full-screen web app
 * mode hides the tabs and shrinks the adapter to one page, and dialog callbacks go to the news
 * list only while its tab is selected.
 */
package com.lannelor.activity.news;

import aa.StringUtils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.video.VideoFragment;
import com.lannelor.handydsa.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;

import h8.ResourceStrings;

import k6.Subscription;

import n9.ViewUtils;

import ob.AppRegistry;

import od.AppLogger;

import y8.AppPrefs;

/**
 * Purpose: Displays a View pager with two pages:
 * <ol>
 *     <li>{@link VideoFragment} with the video web app
 *     <li>{@link NewsListFragment} with the list of news
 * </ol>
 * Also holds a {@link TabLayout} to handle switching between the two
 * pages above. The selected tab is remembered in the preferences.
 * The tab layout is hidden and only one page is shown while the web app is in full screen
 * mode.
 */

public class NewsAndVideoFragment extends BaseFragment implements RootContainerActivity.FragmentHost
{

    /**
     * Created on first use by newsListFragment() with this fragment's arguments, or set from the
     * child fragment manager after recreation.
     */
    private NewsListFragment m_newsListFragment;
    /**
     * Created on first use by videoFragment() or set after recreation; isVideoFullScreen and
     * onBackPressed treat null as not full screen and not handled.
     */
    private VideoFragment m_videoFragment;
    /**
     * Null before onCreateViewGuarded, in which case getCurrentPageIndex falls back to the stored
     * tab preference.
     */
    private ViewPager2 m_pager;
    private TabLayout m_tabs;
    private TabAdapter m_adapter;

    /**
     * Page indexes don't follow this declaration order: the index checks treat 0 as video and 1 as
     * news, and the enum is used only for its count of values, 2, in getItemCount.
     */
    public enum Tab
    {
        NEWS,
        VIDEO
    }

    private int getCurrentPageIndex() {
        return m_pager != null ? m_pager.getCurrentItem() : AppPrefs.Prefs.getSelectedTab();
    }
    /**
     * Static so TabAdapter can apply it to any position, not just the current one.
     */
    private static boolean isNewsTabSelected(int currentPageIndex) {
        return currentPageIndex == 1;
    }

    private boolean isVideoTabSelected(int index) {
        return index == 0;
    }

    private void onPagerPageSelected(int position) {
        AppLogger.info(
                "NewsAndVideoFragment.onPageSelected"
                        + " position=" + position
                        + "; isVideoTabSelected="
                        + isVideoTabSelected( position )
                        , true
                        );
        // Saving every selection makes the screen reopen on the tab last shown.
        AppPrefs.Prefs.setSelectedTab(position);

        //-- update the config icon visibility according to tab selection
        ((BaseActivity) getActivity()).applyConfigIconVisibility();
    }

    @Override
    public Subscription createSubscription(Subscription.SubscriptionKey key, Object... args)
    {
        return Subscription.NONE;
    }

    @Override
    public String getTitle()
    {
        // This creates the video fragment if it doesn't exist yet; a blank video title gives the
        // NEWS_AND_VIDEO string.
        String title = videoFragment().getTitle();
        return StringUtils.isBlank(title) ? ResourceStrings.get(R.string.NEWS_AND_VIDEO) : title;
    }

    public boolean isNewsTabSelected() {
        return isNewsTabSelected(getCurrentPageIndex());
    }

    public boolean isVideoFullScreen() {
        return m_videoFragment != null && m_videoFragment.isVideoFullScreen();
    }

    public boolean isVideoTabSelected()
    {
        return isVideoTabSelected(getCurrentPageIndex());
    }

    public boolean isWebAppFullScreen() {
        // Like getTitle, this creates the video fragment if needed instead of treating a missing
        // one as false.
        return videoFragment().isWebAppFullScreen();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
    }

    public NewsListFragment newsListFragment() {
        if (m_newsListFragment == null) {
            m_newsListFragment = new NewsListFragment();
            m_newsListFragment.setArguments(getArguments());
        }
        return m_newsListFragment;
    }

    @Override
    public boolean onBackPressed()
    {
        final int currentItem = m_pager.getCurrentItem();
        AppLogger.trace(
                "NewsAndVideoFragment.onBackPressed()"
                        + " currentItem="
                        + currentItem
                        + "; m_videoFragment="
                        + m_videoFragment
        );
        // Back is handled only on the video page, with a video fragment present that consumes it;
        // in every other case it returns false so the host handles it.
        return isVideoTabSelected( currentItem )
                && m_videoFragment != null
                && m_videoFragment.onBackPressed();
    }

    @Override
    public Dialog onCreateDialog(int dialogId, Bundle args, Activity parent)
    {
        boolean isNewsTabSelected = isNewsTabSelected();
        AppLogger.info(
                "NewsAndVideoFragment.onCreateDialog"
                        + "(dialogId="
                        + dialogId
                        + ") isNewsTabSelected="
                        + isNewsTabSelected
                        , true
        );

        Dialog dialog = null;
        // With the news tab selected, the news list gets the first chance to build the dialog, and
        // a null result falls back to the base class.
        if (isNewsTabSelected) {
            dialog = newsListFragment().onCreateDialog(dialogId, args, parent);
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(dialogId, args, parent);
        }
        return dialog;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.news_and_video, container, false);
        m_pager = (ViewPager2) view.findViewById(R.id.viewpager);
        m_tabs = (TabLayout) view.findViewById(R.id.tabs);
        m_adapter = new TabAdapter(this);
        m_pager.setAdapter( m_adapter );

        // Example: stored tab 0 and arguments that hold the news active-tab key but not both
        // tool-link keys give page 1. Arguments that hold the tool key and the query key give page
        // 0, which is also saved. Arguments must be non-null here.
        int selectedTabIndex = AppPrefs.Prefs.getSelectedTab();
        Bundle arguments = getArguments();
   	    // a tool link with a query selects and remembers the video tab
		if (
			 arguments.containsKey("com.lannelor.tws.link.tool") &&
			 arguments.containsKey("com.lannelor.uri.query")
		) {
			selectedTabIndex = 0;
			AppPrefs.Prefs.setSelectedTab(selectedTabIndex);
		}
		else {
			// The news active-tab key moves the start page to 1 without writing it to the
			// preferences.
			if ( selectedTabIndex != 1 &&
				 arguments.containsKey("com.lannelor.activity.news.activetab.news"))
			{
				selectedTabIndex = 1;
			}
		}

		// The start page is set before the mediator and the page callback are attached.
		m_pager.setCurrentItem( selectedTabIndex );

		///-- Tab titles come from the adapter.
        new TabLayoutMediator(m_tabs,
                m_pager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override public void onConfigureTab(TabLayout.Tab tab, int position) {
                        // Tab text is taken from the adapter for each position, so tab 0 reads
                        // MEDIA and tab 1 PORTFOLIO_NEWS.
                        tab.setText(m_adapter.getPageTitle(position));
                    }
                }).attach();

        ///-- OnPageChangeCallback
        m_pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                ///-- Nothing to do.
            }

            @Override
            public void onPageSelected(int position) {
                onPagerPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                ///-- Nothing to do.
            }
        });

        ///-- Re-attach existing fragments after recreation.
        if ( savedInstanceState != null)
        {
            // Page fragments found in the child fragment manager are taken over by type, so the
            // lazy getters return them instead of creating second instances; any other type is
            // only logged.
            final List<Fragment> fragments = getChildFragmentManager().getFragments();
            if ( AppRegistry.isDebugEnabled() )
                AppLogger.debug(" fragments: " + fragments);
            if ( fragments != null ) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof NewsListFragment) {
                        m_newsListFragment = (NewsListFragment) fragment;
                    } else if (fragment instanceof VideoFragment) {
                        m_videoFragment = (VideoFragment) fragment;
                    } else {
                        AppLogger.error(
                                "NewsAndVideoFragment: unknown fragment type" +
                                fragment
                                );
                    }
                }
            }
        }

        return view;
    }

    @Override
    public boolean onPrepareDialog(
            int dialogId
            , Dialog dialog
            , Bundle args
                                 )
    {
        boolean isNewsTabSelected = isNewsTabSelected();
        AppLogger.info(
                "NewsAndVideoFragment.onPrepareDialog"
                        + "(dialogId="
                        + dialogId
                        + ") isNewsTabSelected="
                        + isNewsTabSelected, true
                                                      );

        // The news list prepares the dialog only while its tab is selected; otherwise the base
        // class does.
        return isNewsTabSelected
               ? newsListFragment().onPrepareDialog(dialogId, dialog, args)
               : super.onPrepareDialog(dialogId, dialog, args);
    }

    /**
     * Toggles size of web app and header depending on full screen state.
     * @param webAppFullScreen true if web app is in full screen mode
     * @param title title of selected video
     */
    public void toggleWebAppSize(
            boolean webAppFullScreen
            , String title
                                )
    {
        AppLogger.trace(
                "NewsAndVideoFragment.toggleWebAppSize()"
                        + " webAppFullScreen="
                        + webAppFullScreen
                        + "; title="
                        + title
                        );

        ///-- Hide the pager tabs in full screen
        ViewUtils.setVisible(m_tabs, !webAppFullScreen);
        ///-- In full screen only one page is shown
        m_adapter.setWebAppFullScreen( webAppFullScreen );

        // Needs m_videoFragment to be set already, either by videoFragment() or by the recreation
        // lookup.
        m_videoFragment.webAppFullScreen( webAppFullScreen, title );
    }

    public VideoFragment videoFragment() {
        if (m_videoFragment == null) {
            m_videoFragment = new VideoFragment();
            m_videoFragment.setArguments(getArguments());
        }
        return m_videoFragment;
    }

    /**
     * Supplies the pager's pages and titles from the enclosing fragment's lazy getters, with a
     * page count that depends on full-screen mode.
     */
    public class TabAdapter extends FragmentStateAdapter {

        /**
         * Changed through setWebAppFullScreen, which also refreshes the pager.
         */
        public boolean webAppFullScreen;

        public TabAdapter(Fragment fragment) {
            super(fragment);
        }

        public void setWebAppFullScreen(boolean WebAppFullScreen) {
            this.webAppFullScreen = WebAppFullScreen;
            // The pager reads the page count again, so entering full screen drops the news page.
            notifyDataSetChanged();
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 1 maps to news and position 0 to video, and any other position gives null;
            // in full screen the count is 1, so only position 0, the video page, exists.
            if (isNewsTabSelected(position)) {
                return newsListFragment().getFragment();
            } else if (isVideoTabSelected(position)) {
               return videoFragment().getFragment();
            }
            return null;
        }

        @Override
        public int getItemCount() {
            // Gives 1 in full screen and 2 otherwise.
            return webAppFullScreen ? 1 : Tab.values().length;
        }

        public CharSequence getPageTitle(int position) {
            if (isNewsTabSelected(position)) {
                return ResourceStrings.get(R.string.PORTFOLIO_NEWS);
            } else if (isVideoTabSelected(position)) {
                return ResourceStrings.get(R.string.MEDIA);
            } else {
                return null;
            }
        }

    }
}
