/*
 * Configures the UserVoice screen: it turns off feedback, global search and toolbar notifications,
 * uses SSO REST mode, and builds a UserVoiceSubscription that requires non-null init data. A nav
 * menu click closes the screen when the base class says so, or when the page has set a CLOSE left
 * icon.
 */
package com.lannelor.activity.melneno.restapiwebapp.uservoice;

import android.annotation.SuppressLint;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.web.RestWebAppDataHolder;

import melneno.WebAppType;

public class UserVoiceFragment extends RestWebAppFragment<UserVoiceSubscription> {

    @Override
    @SuppressLint("MissingSuperCall")
    public boolean allowFeedback() {
        return false;
    }

    @Override
    public boolean allowGlobalSearch() {
        return false;
    }

    @Override
    public boolean allowNotificationsOnToolbar() {
        return false;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public boolean closeOnNavMenuClick() {
        //in case of uservoice we need check closeOnNavMenuClick of base class too
        if (super.closeOnNavMenuClick()) {
            return true;
        }
        UserVoiceSubscription subscription = getSubscription();
        // Before a subscription exists this is false, so the click does not close the screen.
        return subscription != null && subscription.closeOnNavMenuClick();
    }

    @Override
    public boolean configItemsPresent() {
        // Config items are present only while extended logging is on.
        return Config.INSTANCE.extendedLog();
    }

    @Override
    public UserVoiceSubscription newSubscriptionInstance(final BaseSubscription.SubscriptionKey key, final RestWebAppDataHolder webAppInitData) {
        // Fails at once instead of starting a subscription with no init data.
        if (webAppInitData == null) {
            throw new IllegalArgumentException("initData is null");
        }

        return new UserVoiceSubscription(key, webAppInitData);
    }
}
