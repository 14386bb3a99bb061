/*
 * Fragment for the option analysis web app. It takes the launch extras as its arguments, creates
 * an OptAnalysisSubscription for its data and selects the RestApi_SSO_JSI web app type. It also
 * returns false for global search, feedback and toolbar notifications.
 */
package com.lannelor.activity.melneno.restapiwebapp.optanalysis;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

import melneno.WebAppType;

public class OptAnalysisFragment
    extends RestWebAppFragment<OptAnalysisSubscription>
{
    public static OptAnalysisFragment getInstance(Bundle initData)
    {
        // The arguments are the activity's intent extras, so they hold the web app data holder
        // under the launch key.
        OptAnalysisFragment fragment = new OptAnalysisFragment();
        fragment.setArguments(initData);
        return fragment;
    }

    @Override
    public boolean allowGlobalSearch()
    {
        return false;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public boolean allowFeedback()
    {
        return false;
    }

    @Override
    public boolean allowNotificationsOnToolbar()
    {
        return false;
    }

    @Override
    public OptAnalysisSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key,
                                                           RestWebAppDataHolder initData)
    {
        return new OptAnalysisSubscription(key, initData);
    }

    @NonNull
    @Override
    public WebAppType webappType()
    {
        return WebAppType.RestApi_SSO_JSI;
    }

    @NonNull
    @Override
    public String loggerName()
    {
        return "OptAnalysisFragment";
    }
}
