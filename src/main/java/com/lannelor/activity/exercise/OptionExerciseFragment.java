/*
 * Web-driven fragment that runs the IServer web app for option exercise. Its subscription is built
 * from web-app init data carried in the fragment arguments. If that data is missing,
 * IllegalArgumentException is thrown. Once the web app is loaded, back presses use native back. A
 * nav-menu click closes the fragment, the launchpad is disabled, and a privacy-mode snackbar may
 * be shown after the view is created.
 */
package com.lannelor.activity.exercise;

import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.WebHtmlUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;

import org.json.JSONException;

import utils.TwsPrivacyModeSnackbar;

import melneno.WebAppType;

/**
 * Implementation of the option exercise fragment.
 */
public class OptionExerciseFragment extends WebDrivenFragment<OptionExerciseSubscription> {

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }

    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        return BackPressAction.NATIVE_BACK;
    }

    @Override
    public OptionExerciseSubscription createSubscription(
            BaseSubscription.SubscriptionKey key,
            Object... params) {
        RestWebAppDataHolder webAppDataHolder = WebHtmlUtil.webAppInitDataFromBundle(getArguments());
        if (null == webAppDataHolder) {
            throw new IllegalArgumentException("Webapp init data missed");
        }
        // The key argument and params are ignored, and the key comes from createSubscriptionKey().
        return createSubsctionInstance(createSubscriptionKey(), webAppDataHolder);
    }

    /**
     * Public and overridable, so a subclass can return its own subscription type for the same key
     * and data.
     */
    public OptionExerciseSubscription createSubsctionInstance(
            BaseSubscription.SubscriptionKey key,
            RestWebAppDataHolder webAppDataHolder) {
        return new OptionExerciseSubscription(key, webAppDataHolder);
    }

    @Override
    public String loggerName() { return "OptionExerciseFragment"; }

    @Override
    public void onViewCreatedGuarded(View view, Bundle bundle) throws JSONException {
        super.onViewCreatedGuarded(view, bundle);
        // Shown after the base view setup, against the fragment's content view.
        new TwsPrivacyModeSnackbar().showIfNeeded(this, contentView());
    }

    @Override
    public boolean closeOnNavMenuClick() { return true; }

    @Override
    public boolean enableImpactTradeLaunchpad() { return false; }
}
