/*
 * Hosts the portfolio web app as a retained REST web-app fragment and refreshes it after the lens
 * settings screen returns. The refresh is sent at once when the fragment is visible and its page
 * is loaded. When the fragment is hidden, the subscription records a missed refresh, which
 * onResumeGuarded consumes and replays once the page is loaded. onReset only marks the
 * subscription as unsubscribed.
 */
package com.lannelor.activity.portfolio;

import android.content.Intent;
import android.os.Bundle;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.web.RestWebAppDataHolder;

import org.json.JSONException;

import melneno.WebAppType;

public class PortfolioWebFragment extends RestWebAppFragment<PortfolioWebFragmentSubscription> {
    @Override public WebAppType webappType() { return WebAppType.RestApi_SSO; }
    @Override
    public PortfolioWebFragmentSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key,
            RestWebAppDataHolder data) {
        // A missing data holder is replaced by an empty one, because the subscription constructor
        // calls relUrl on it.
        return new PortfolioWebFragmentSubscription(key, data != null ? data : new RestWebAppDataHolder());
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // pageLoaded is checked first so the missed-refresh flag is not consumed while the page
        // cannot receive the refresh.
        if (pageLoaded()) {
            if (getSubscription().getRefreshEventMissed()) {
                sendToWebApp( "{\"action\":\"refresh\"}");
            }
        }
    }

    @Override
    public void onActivityResultGuarded(final int requestCode, final int resultCode,
            final Intent data) {
        // Other request codes are ignored here.
        if (requestCode == ActivityRequestCodes.LENS_SETTING) {
            // A visible fragment whose page is not loaded sends nothing and records nothing.
            if (isVisible()) {
                if (pageLoaded()) {
                    sendToWebApp( "{\"action\":\"refresh\"}");
                }
            } else {
                getOrCreateSubscription().setRefreshEventMissed();
            }
        }
    }

    public void onReset() {
        PortfolioWebFragmentSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.setSubscribed(false);
        } else {
            logger().err(".onReset can't unsubscribe. Subscription is missed");
        }
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.web_driven_layout_section;
    }

    @Override public String loggerName() {
        return "PortfolioWebFragment";
    }

    @Override
    public boolean privacyModeSupport() {
        return true;
    }
}
