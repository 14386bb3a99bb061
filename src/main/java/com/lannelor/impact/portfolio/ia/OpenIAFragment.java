/*
 * Fragment for a REST API web app backed by an IaSubscription. Back presses in a loaded web app
 * use the history-back option, and a nav menu click hands off to onBackPressed.
 */
package com.lannelor.impact.portfolio.ia;

import a0.BackPressAction;

import android.view.View;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;

import k6.Subscription;

import o9.SubscriptionCallback;

import pd.WebAppType;

import q5.IaSubscription;

public class OpenIAFragment extends RestWebAppFragment<IaSubscription>
{
    @Override public BackPressAction.Option backPressActionForLoadedWebApp()
    {
        return BackPressAction.Option.HISTORY_BACK;
    }

    @Override public Boolean onNavMenuClick(View v)
    {
        // Returns null when onBackPressed handled the press, and Boolean.TRUE when it did not.
        return onBackPressed() ? null : Boolean.TRUE;
    }

    @Override public WebAppType webappType()
    {
        return WebAppType.RestApi;
    }

    @Override public IaSubscription newSubscriptionInstance(Subscription.SubscriptionKey subscriptionKey, SubscriptionCallback dataHandler)
    {
        return new IaSubscription(subscriptionKey, dataHandler);
    }

    @Override public String loggerName()
    {
        return "OpenIAFragment";
    }
}
