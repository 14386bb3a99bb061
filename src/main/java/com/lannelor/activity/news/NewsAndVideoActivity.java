package com.lannelor.activity.news;

import a0.NavMenuHost;
import a0.ScreenHost;

import android.view.KeyEvent;
import android.view.View;

import c2.NavigationUtils;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.TwsToolbar;

import h8.ResourceStrings;

import n9.ViewUtils;

import od.AppLogger;

import s9.ActivityDescription;

import aa.StringUtils;

import y2.WebAppHost;

/**
 * Purpose: Hosts {@link NewsAndVideoFragment}, a view pager with two pages:
 * <ol>
 *     <li>{@link com.lannelor.activity.video.VideoFragment} with the video web app
 *     <li>{@link NewsListFragment} with the list of news
 * </ol>

 * This Activity will handle the logic of changing title and toggle the size of
 * the web app inside the pager fragment.
 */
public class NewsAndVideoActivity extends BaseSingleFragmentActivity<NewsAndVideoFragment> implements ScreenHost, NavMenuHost, WebAppHost
{
    private NewsAndVideoFragment m_fragment;

    /**
     * Returns true only when the fragment consumed back. Outside video full screen, consuming back
     * also restores the normal web app size and title.
     */
    private boolean backPressed() {
        boolean b = false;
        if ( m_fragment != null) {
            final boolean fullScreenMediaSize = m_fragment.isVideoFullScreen();
            AppLogger.trace(
                    "NewsAndVideoActivity.backPressed() isVideoFullScreen="
                            +  fullScreenMediaSize
                    );
            if ( m_fragment.onBackPressed() ) {
                AppLogger.trace(" handled by fragment, was Video FullScreen="
                        +  fullScreenMediaSize );
                if (!fullScreenMediaSize) {
                    AppLogger.trace("  toggleWebAppSize");
                    toggleWebAppSize(false, null);
                }
                b = true;
            }
        }
        return b;
    }

    /**
     * Navigation indicator depends on whether tool is part of navigation menu or tws link.
     * @param webAppFullScreen whether full screen
     * @return boolean
     */
    private boolean isBackNavigation(boolean webAppFullScreen)
    {
        // Shows a back arrow in full screen or when opened from a link rather than the nav menu.
        // Example: from the nav menu and not full screen gives false, so the drawer icon is used.
        return webAppFullScreen || !fromNavMenu();
    }

    @Override
    public int customTitleLayoutId() {
        // Opened from the nav menu there is no back or search in the title; otherwise both are
        // shown.
        if ( this.fromNavMenu() ) {
            return R.layout.window_title_default_3dot;
        } else {
            return R.layout.window_title_default_back_search_3dot;
        }
    }

    @Override
    public ActivityDescription<NewsAndVideoActivity> description()
    {
        return new ActivityDescription<>(NewsAndVideoActivity.class);
    }

    @Override
    public boolean isNavigationRoot() {
        return fromNavMenu();
    }

    public NewsAndVideoFragment newsAndVideoFragment() {
        return m_fragment;
    }

    @Override
    public boolean onKeyDown(
            int keyCode
            ,  KeyEvent event
            ) {
            AppLogger.trace("NewsAndVideoActivity.onKeyDown() keyCode="
                                    + keyCode);
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            if (backPressed()) return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onNavMenuClick(View v) {
        // Reads the fragment directly, so this assumes createFragment has already run.
        boolean webAppFullScreen = m_fragment.isWebAppFullScreen();
        AppLogger.trace(
                "NewsAndVideoActivity.onNavMenuClick() webAppFullScreen="
                        + webAppFullScreen
                    );

        if ( isBackNavigation(webAppFullScreen) ) {
            // On the news tab back leaves the screen; on the video tab it first goes through the
            // web app's back handling.
            if (m_fragment.isNewsTabSelected()) {
                finish();
            } else {
                backPressed();
            }
        } else {
            super.onNavMenuClick(v);
        }
    }

    @Override
    public void onResumeGuarded()
    {
        super.onResumeGuarded();
        applyConfigIconVisibility();
        // Reapplies the full screen state kept by the video fragment so the header matches after
        // returning to the screen.
        toggleWebAppSize(m_fragment.isWebAppFullScreen(), m_fragment.getTitle());
    }

    @Override
    public void onWebAppBack()
    {
        if ( isNavigationRoot() )
        {
            // As a nav menu root there is nothing to finish back to, so the navigation drawer is
            // opened instead.
            NavigationUtils.show(4, this, navigationDrawer());
        }
        else
        {
            finish();
        }
    }

    @Override
    public void requestPip()
    {
        AppLogger.error("PIP is not supported on NewsAndVideo screen!");
    }
    /**
     * The FYI button is shown unless the Video tab is selected
     * and the web app is in full screen mode.
     * @return true if showing FYI button, false otherwise
     */
    @Override
    public boolean showHeaderFyiButton()
    {
        return !m_fragment.isVideoTabSelected() || !m_fragment.isWebAppFullScreen();
    }

    /**
     * Toggles size of web app and header depending on full screen state.
     * @param webAppFullScreen true if web app is in full screen mode
     * @param title title of selected video
     */
    @Override
    public void toggleWebAppSize(
                                    boolean webAppFullScreen
                                    ,  String title
    )
    {
        // The fragment may not exist yet, yet the title and toolbar are still updated.
        if ( m_fragment != null) {
            m_fragment.toggleWebAppSize( webAppFullScreen, title);
        }
        AppLogger.trace(
                "NewsAndVideoActivity.toggleWebAppSize()"
                    + " webAppFullScreen="
                    + webAppFullScreen
                    + "; title="
                    + title
                );

        // A blank video title falls back to the screen name.
        setTitle(
                StringUtils.isBlank(title)
                ? ResourceStrings.get(R.string.NEWS_AND_VIDEO)
                : title
                );

        final TwsToolbar twsToolbar = getTwsToolbar();
        twsToolbar.setNavigationType(
                isBackNavigation(webAppFullScreen)
                ? TwsToolbar.NavigationType.BACK
                : TwsToolbar.defaultNavigationType()
                );
        // Search is hidden while the web app fills the screen.
        ViewUtils.setVisible(twsToolbar.getSearchView(), !webAppFullScreen);
        BaseActivity.updateIconsVisibility(this);
    }

    @Override
    public NewsAndVideoFragment createFragment()
    {
        // The reference is kept so the activity can query tab and full screen state.
        m_fragment = new NewsAndVideoFragment();
        m_fragment.setArguments( getIntent().getExtras() );
        return m_fragment;
    }

    @Override
    public boolean showNavMenu()
    {
        return true;
    }

    @Override
    public boolean supportsTheming()
    {
        return true;
    }

    @Override
    public boolean supportsWideScreen()
    {
        return true;
    }
}
