/*
 * Impact dashboard variant of the REST web app fragment, backed by an ImpDashboardSubscription
 * built from the descriptor arguments. Package-private helpers let other classes in this package
 * resubscribe, unsubscribe and check readiness by casting the base subscription to
 * ImpDashboardSubscription. A refresh is a fixed JSON message sent to the web app. The instance is
 * retained across activity recreation, and its config items pass through ActivityGuard before
 * being returned.
 */
package com.lannelor.activity.melneno.restapiwebapp.impactdashboard;

import android.os.Bundle;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.FragmentLogic;
import com.lannelor.activity.melneno.WebDrivenProcessor;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppProcessor;
import com.lannelor.access.ActivityGuard;
import com.lannelor.shared.activity.base.ActivityDescriptor;
import com.lannelor.shared.activity.config.ConfigItem;
import com.lannelor.shared.activity.config.ConfigItemsHost;

import java.util.List;

public class ImpDashboardWebAppFragment<SubsT extends ImpDashboardSubscription> extends RestWebAppFragment<SubsT> implements ConfigItemsHost {

    @Override
    protected SubsT newSubscriptionInstance(ActivityDescriptor.Arguments arguments) {
        // Always builds a plain ImpDashboardSubscription and casts it to SubsT, whatever subtype
        // the caller declared.
        return (SubsT) new ImpDashboardSubscription(arguments);
    }

    public void refreshImpactDashboard() {
        // The payload is the fixed JSON object with action set to refresh; nothing else about the
        // dashboard is sent.
        sendToWebApp("{\"action\":\"refresh\"}");
    }

    /**
     * Calls subscribe() again on the existing subscription instead of creating a new one.
     */
    void resubscribe() {
        ((ImpDashboardSubscription) subscription()).subscribe();
    }

    /**
     * Only clears the subscribed flag; the subscription object stays in place for a later
     * resubscribe.
     */
    void unsubscribe() {
        ((ImpDashboardSubscription) subscription()).setSubscribed(false);
    }

    boolean isReadyToShowWebapp() {
        return ((ImpDashboardSubscription) subscription()).isReady();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Keeps this fragment instance, and the subscription it holds, when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    protected FragmentLogic createFragmentLogic() {
        return new FragmentLogic(this) {
            // onShow runs the base show logic and onHide does nothing.
            @Override
            public void onShow() {
                super.onShow();
            }

            @Override
            public void onHide() {
            }
        };
    }

    @Override
    public WebDrivenProcessor createWebDrivenWebAppProcessor() {
        return new RestWebAppProcessor(this, false);
    }

    @Override
    public List<ConfigItem<?>> configItemsList() {
        List<ConfigItem<?>> configItems = super.configItemsList();
        // The hosting activity must be a BaseActivity or this cast throws; the list is returned
        // after ActivityGuard has been given it.
        ActivityGuard.guard((BaseActivity) getActivity(), configItems);
        return configItems;
    }
}
