/*
 * Hosts a single account-selector web-app fragment and forwards activity events to it:
 * privacy-mode setup, nav-menu clicks, back presses, new intents and layout changes each go to the
 * fragment, and some of them fall back to the base activity when no fragment is attached. Back
 * handling ends in finishWebAppActivity, which either delegates to the navigation-drawer
 * back-press logic for a navigation root or returns RESULT_OK and finishes. Because
 * isNavigationRoot is final and false here, finishWebAppActivity as written always takes the
 * finish path.
 */
package com.lannelor.activity.melneno.restapiwebapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.activity.base.IWebAppBackButtonProcessor;
import com.lannelor.activity.navmenu.NavigationBase;
import com.lannelor.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;

/**
 * It uses {@link BaseContainerForWebAppWithAccountSelector} fragment as the content view
 */
public abstract class BaseLeafWebActivityAccountSelectorAware<Frag extends BaseContainerForWebAppWithAccountSelector> extends BaseSingleFragmentActivity<Frag>
        implements IConditionalNavigationRootActivity, IWebAppBackButtonProcessor {

    @Override
    public void setupPrivacyMode() {
        BaseContainerForWebAppWithAccountSelector fragment = fragment();
        if (null != fragment) {
            setupPrivacyMode(fragment.isPrivacyModeToggleEnabled());
        } else {
            super.setupPrivacyMode();
        }
    }

    @Override
    public void onNavMenuClick(View view) {
        final BaseContainerForWebAppWithAccountSelector fragment = fragment();
        if (null != fragment) {
            // The fragment answers with three states. False sends the click on to the base
            // navigation-menu handling, and true turns it into a back press. Null leaves the click
            // with no further action here.
            Boolean flag = fragment.onNavMenuClick(view);
            if (null != flag) {
                if (!flag) {
                    // go to navigation root
                    super.onNavMenuClick(view);
                } else {
                    // go back
                    super.onBackPressed();
                }
            }
        } else {
            super.onNavMenuClick(view);
        }
    }

    @Override
    public void onBackPressed() {
        final BaseContainerForWebAppWithAccountSelector fragment = fragment();
        if (null != fragment) {
            // The fragment returns true when it handled the back press itself. Only false closes
            // the activity through finishWebAppActivity.
            if (!fragment.onBackPressed()) {
                finishWebAppActivity();
            }
        }
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        // The base class processes the intent first, and the fragment receives the same intent
        // afterwards.
        super.onNewIntentGuarded(intent);

        BaseContainerForWebAppWithAccountSelector fragment = (BaseContainerForWebAppWithAccountSelector) fragment();
        if (null != fragment) {
            fragment.onNewIntent(intent);
        }
    }

    @Override
    public void finishWebAppActivity() {
        if (isNavigationRoot()) {
            NavigationBase.processNavRootActivityBackPress(this, navigationDrawer());
        } else {
            final Intent resultData = new Intent();
            setResult(Activity.RESULT_OK, resultData);
            finish();
        }
    }

    @Override
    public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                   int oldBottom) {
        super.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

        BaseContainerForWebAppWithAccountSelector fragment =
                (BaseContainerForWebAppWithAccountSelector) fragment();
        if (fragment != null) {
            fragment.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }

    /**
     * This method is declared final, so subclasses cannot become a navigation root. As a result,
     * finishWebAppActivity here always sets RESULT_OK and finishes instead of using the drawer
     * back-press path.
     */
    @Override
    public final boolean isNavigationRoot() {
        return false;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        // leaf web app activities don't enable impact trade launchpad by default
        return false;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }
}
