/*
 * Settings web app fragment whose subscription type is picked by a feature flag. It can set the
 * toolbar title from any thread, and it marks its subscription for invalidation when navigation
 * leaves through the menu button.
 */
package com.lannelor.activity.melneno.restapiwebapp.impactdashboard;

import android.app.Activity;
import android.view.View;

import com.lannelor.activity.base.TwsToolbarAccessor;
import com.lannelor.activity.melneno.WebAppProcessor;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppProcessor;
import com.lannelor.impact.setting.subscription.ImpactSettingsSubscription;
import com.lannelor.shared.activity.base.ActivityDescriptor;

import core.FeatureFlags;

public class ImpDashboardSettingsWebAppFragment extends RestWebAppFragment<ImpDashboardSettingsSubscription> {

    @Override
    protected ImpDashboardSettingsSubscription newSubscriptionInstance(ActivityDescriptor.Key connectionParams) {
        // ImpactSettingsSubscription is returned as an ImpDashboardSettingsSubscription, which the
        // cast in invalidateOnRestart depends on.
        return FeatureFlags.impactSettingsEnabled() ? new ImpactSettingsSubscription(connectionParams) : new ImpDashboardSettingsSubscription(connectionParams);
    }

    void setupTitle(String jsonString) {
        final Activity activity = getActivityIfSafe();
        // The title update is posted to the UI thread and skipped when no activity is available.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                TwsToolbarAccessor toolbar = twsToolbarAccessor();
                if (toolbar != null) {
                    toolbar.setTitle(jsonString, getTitleView());
                }
            });
        }
    }

    @Override
    public Boolean onNavMenuClick(View v) {
        // The flag is set before delegating so the subscription is invalidated when the screen
        // restarts after this navigation.
        invalidateOnRestart();
        return super.onNavMenuClick(v);
    }

    private void invalidateOnRestart(){
        ImpDashboardSettingsSubscription sub = (ImpDashboardSettingsSubscription) getSubscription();
        sub.setInvalidateOnRestart(true);
    }

    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        return new RestWebAppProcessor(this, false);
    }
}
