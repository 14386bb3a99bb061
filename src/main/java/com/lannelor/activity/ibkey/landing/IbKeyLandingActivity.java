/*
 * Shows the landing screen offered during login, where the user picks read-only access, two-factor
 * login or migration. It finishes early on creation or resume if authentication has already
 * completed, and it finishes when the login subscription reports success. On each resume that is
 * not cut short, it tells the login subscription that the landing screen has been entered.
 */
package com.lannelor.activity.ibkey.landing;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyActivity;
import com.lannelor.activity.login.ITwoFactorActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.auth.AuthLogic;
import com.lannelor.shared.util.TwsThemeUtils;

import control.AllowedFeatures;

public class IbKeyLandingActivity extends IbKeyActivity<IbKeyLandingHostFragment> implements ITwoFactorActivity {
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Returns before the superclass runs, so the rest of creation is skipped for an already
        // authenticated session.
        if (finishIfAlreadyAuthenticated()) {
            return;
        }
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public IbKeyLandingHostFragment createHostFragment() {
        return new IbKeyLandingHostFragment();
    }

    @Override
    public void onResumeGuarded() {
        if (finishIfAlreadyAuthenticated()) {
            return;
        }
        Client.instance().loginSubscription().onEnteringLandingScreen();
        super.onResumeGuarded();
    }

    private boolean finishIfAlreadyAuthenticated() {
        return AuthLogic.finishIfAlreadyAuthenticated(Client.instance().loginSubscription().authProcessor(), this);
    }

    @Override
    public boolean bindToLoginSubscription() {
        return true;
    }

    @Override
    public void onAuthenticationOk() {
        finish();
    }

    @Override
    public int getThemeId() {
        // Impact builds keep the base theme. Other builds pick the dark or light theme with a
        // transparent window title to match the current theme.
        return AllowedFeatures.impactBuild() ? super.getThemeId() : TwsThemeUtils.isDarkTheme(this) ? R.style.TwsDarkTheme_TransparentWindowTitle : R.style.TwsLightTheme_TransparentWindowTitle;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_notitle_nofyi_back;
    }

    @Override
    public boolean fromLoginActivity() {
        return true;
    }
}
