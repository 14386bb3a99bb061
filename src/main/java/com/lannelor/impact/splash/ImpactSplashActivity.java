/*
 * Sets up the startup splash screen, with window styling that depends on feature flags.
 * onCreateGuarded requests fullscreen, runs the superclass setup, then tints the status bar and
 * sets a window background, taking a separate branch when globalTrader() is on. getThemeId reads
 * the same flags, plus a boolean resource read by isLightThemeForced, to pick the theme.
 * createFragment supplies the fragment shown inside.
 */
package com.lannelor.impact.splash;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.image.BaseStartupActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;

import control.AllowedFeatures;

public final class ImpactSplashActivity extends BaseStartupActivity {
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);

        if (AllowedFeatures.globalTrader()) {
            // The second argument is true when the light theme is forced or the current theme is
            // not dark, so the light-bar flag matches the theme actually shown.
            tintStatusBar(BaseUIUtil.getColorFromTheme(this, R.attr.windowTitleBG), isLightThemeForced() || !TwsThemeUtils.isDarkTheme(this));
            // A missing drawable raises Resources.NotFoundException, which is caught so startup
            // goes on with the default background.
            try {
                getWindow().setBackgroundDrawableResource(R.drawable.gt_splashscreen);
            } catch (Resources.NotFoundException e) {
                // Fall back to the default splash background.
                getWindow().setBackgroundDrawableResource(R.drawable.splash_background);
            }
        } else {
            // Outside the global-trader branch the bar always uses colorPrimary and always passes
            // false for the light flag.
            tintStatusBar(BaseUIUtil.getColorFromTheme(this, R.attr.colorPrimary), false);

            getWindow().setBackgroundDrawableResource(R.drawable.impact_gradient);
        }
    }

    @Override
    public Fragment createFragment() {
        return new ImpactSplashFragment();
    }

    @Override
    public int getThemeId() {
        // The light global-trader theme wins only when both the flag and the boolean resource are
        // true; otherwise the HSBC or base theme applies.
        if (AllowedFeatures.globalTrader() && isLightThemeForced()) {
            return R.style.Theme_ImpactBase_Light_GlobalTrader;
        }

        return getHsbcThemeIdIfNeeded();
    }

    @Override
    public boolean supportsTheming() { return true; }

    private final int getHsbcThemeIdIfNeeded() {
        return AllowedFeatures.useHsbcUi() ?
               R.style.Theme_ImpactBase_Light_HSBC_Login :
               super.getThemeId();
    }

    /** Get the flag that will force the GT splash screen to always use light theme */
    private final boolean isLightThemeForced() {
        boolean res;
        // A missing bool resource counts as false, so light is forced only when the resource
        // exists and is true.
        try {
            res = getResources().getBoolean(R.bool.force_gt_splashscreen_light_theme);
        } catch (Resources.NotFoundException e) {
            res = false;
        }
        return res;
    }
}
