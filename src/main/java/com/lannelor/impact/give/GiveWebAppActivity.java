/*
 * Hosts the Give web app in a single fragment and changes the screen around it depending on
 * whether the web app opened at its root. The activity is at the root when the init data is
 * missing, or its path is null or empty; webAppRoot works this out again from webappInitData on
 * each call. At the root the activity uses the IMPACT container, the alpha behavior and a standard
 * action bar height, forwards FYI updates and may show the notification button. Deeper pages get
 * none of these.
 */
package com.lannelor.impact.give;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.TwsToolbar;

import h8.ResourceStrings;

import java.util.List;
import java.util.Map;

import n9.ViewUtils;

import o9.SubscriptionCallback;

import y4.ListUtils;

public final class GiveWebAppActivity extends BaseGiveWebAppActivity<GiveWebAppFragment>
{
    @Override public void onCreateGuarded(Bundle savedInstanceState)
    {
        boolean webAppRoot;
        {
            SubscriptionCallback initData = webappInitData();
            List<String> path;
            // This is worked out before super.onCreateGuarded so that the container type below is
            // already set when the base class creates the screen.
            webAppRoot = initData == null || (path = initData.path()) == null || ListUtils.isEmpty(path);
        }
        if(webAppRoot)
            setRootContainerType(BaseActivity.RootContainerType.IMPACT);
        super.onCreateGuarded(savedInstanceState);
        if(webAppRoot)
        {
            setBehaviors(BaseSingleFragmentActivity.Behavior.ALPHA, true);
            ViewGroup toolbar = getTwsToolbar();
            // A missing toolbar or missing layout params skips the height change without error.
            ViewGroup.LayoutParams layoutParams = toolbar != null ? toolbar.getLayoutParams() : null;
            if(layoutParams != null)
                layoutParams.height = ResourceStrings.getDimension(R.dimen.abc_action_bar_default_height_material);
        }
    }

    @Override public void onFyisUpdated()
    {
        // Away from the root, FYI updates are dropped and the base handler never runs.
        if(webAppRoot())
            super.onFyisUpdated();
    }

    @Override public void onResumeGuarded()
    {
        super.onResumeGuarded();
        // The notification button's visibility depends on the current path, so it is worked out
        // again on each resume.
        refreshToolbar();
    }

    @Override public void refreshToolbar()
    {
        for(TwsToolbar toolbar: getTwsToolbars())
        {
            View notificationButton = toolbar.getNotificationView();
            if(notificationButton != null)
            {
                // The button shows only at the web app root, and only when the global
                // notifications-button flag allows it.
                boolean visibleNotificationButton = webAppRoot() && BaseActivity.visibleNotificationsButton();
                n9.ViewUtils.setVisible(notificationButton, visibleNotificationButton);
                // Asks for a new layout pass after the visibility change so the toolbar measures
                // itself again.
                notificationButton.requestLayout();
            }
        }
    }

    @Override public int layout()
    {
        return R.layout.single_fragment;
    }

    @Override public String screenNameForFeedback()
    {
        SubscriptionCallback initData = webappInitData();
        if(initData != null)
        {
            Map<String, String> tempVars = initData.tempVars();
            if(tempVars != null)
            {
                // Checks run in order. An EXPLORE_GIVE_PAGE temp var wins, so a page of "Home"
                // gives "Explore Give - Home". Next, a charity path gives "Give Charity".
                // Otherwise the default below is returned.
                String page = tempVars.get("EXPLORE_GIVE_PAGE");
                if(page != null)
                    return "Explore Give - "+page;
            }
            List<String> path = initData.path();
            if(path != null && y4.ListUtils.isCharityPath(path))
                return "Give Charity";
        }
        return "Explore Give";
    }

    /**
     * Same as the onCreate check: null init data, null path or an empty path all count as root.
     */
    public final boolean webAppRoot()
    {
        SubscriptionCallback initData = webappInitData();
        List<String> path;
        return initData == null || (path = initData.path()) == null || ListUtils.isEmpty(path);
    }

    @Override public GiveWebAppFragment createFragment()
    {
        GiveWebAppFragment fragment = new GiveWebAppFragment();
        // The fragment gets the activity's intent extras as its arguments, so launch parameters
        // reach the web app.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override public int customTitleLayoutId()
    {
        return R.layout.window_title_give_accountchooser;
    }

    @Override public void setupTitle()
    {
        // Intentionally empty
    }
}
