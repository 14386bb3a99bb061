package com.lannelor.activity.base;

import android.app.Activity;
import android.view.View;

import com.lannelor.activity.navmenu.NavigationDrawer;
import com.lannelor.activity.navmenu.TwsNavigationDrawer;
import com.lannelor.activity.navmenu.accountmenu.AccountNavigationDrawer;
import com.lannelor.shared.persistent.Config;

/**
 * Activity logic of the regular (non-Impact) build: the account menu's drawer (the TWS navigation drawer with the
 * legacy menu), and the complete-application prompt as dialog 101.
 */
public class ActivityLogic extends BaseActivityLogic {

    public ActivityLogic(IBaseActivity baseActivity) {
        super(baseActivity);
    }

    @Override
    public NavigationDrawer getNavigationDrawer(View view, BaseActivity baseActivity) {
        return Config.INSTANCE.showLegacyMenu() ? new TwsNavigationDrawer(view, baseActivity) : new AccountNavigationDrawer(view, baseActivity);
    }

    @Override
    public void displayCompleteYourApplicationComponent(Activity activity) {
        activity.showDialog(101);
    }
}
