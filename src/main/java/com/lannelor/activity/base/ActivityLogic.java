package com.lannelor.activity.base;

import android.app.Activity;
import android.view.View;

import com.lannelor.activity.navmenu.NavigationDrawer;
import com.lannelor.activity.navmenu.TwsNavigationDrawer;

/**
 * Activity logic of the regular (non-Impact) build: the TWS navigation drawer, and the
 * complete-application prompt as dialog 101.
 */
public class ActivityLogic extends BaseActivityLogic {

    public ActivityLogic(IBaseActivity baseActivity) {
        super(baseActivity);
    }

    @Override
    public NavigationDrawer getNavigationDrawer(View view, BaseActivity baseActivity) {
        return new TwsNavigationDrawer(view, baseActivity);
    }

    @Override
    public void displayCompleteYourApplicationComponent(Activity activity) {
        activity.showDialog(101);
    }
}
