/*
 * Hosts the FYI settings screen and hands its behaviour to a FyiLogic that subclasses build in
 * createLogic. When the app session requires a restart, both onCreateGuarded and onResumeGuarded
 * finish the activity and relaunch its own class through roRwSwitchLogic instead of going on.
 * Otherwise onCreateGuarded inflates the layout, resolves the subscription and restores the "show
 * reason" flag before creating the logic, so both are in place when the logic is made. The back
 * key, onBackPressed and the toolbar navigation click all call the logic's onBackPressed, and GCM
 * availability and FYI config updates are forwarded to it as well.
 */
package com.lannelor.activity.fyi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;

import f8.FyiEvents;
import f8.FyiLogic;
import f8.FyiSettingsView;
import f8.FyiSubscriptionSource;

import g8.GcmAvailability;

import j1.FyiSubscription;

import k6.Subscription;

import k8.AppSession;

import od.AppLogger;

import w3.FyiKeys;

/**
 * Purpose:
 * Base activity hosting the FYI settings screen.
 */
public abstract class BaseFyiSettingsActivity extends BaseActivity<FyiSubscription> implements FyiSettingsView
{
    /**
     * Set only in onCreateGuarded, after the restart check; every other method that calls it
     * relies on that having happened.
     */
    private FyiLogic m_fyiLogic;
    /**
     * Saved under the "show reason" key when instance state is saved and read back in
     * onCreateGuarded, so it survives recreation; a fresh start leaves it false.
     */
    private boolean  m_showGcmUnavailabilityReason = false;
    /**
     * Filled lazily by getSubscription; fyiSubscription returns it as is, so it gives null until
     * getSubscription has run.
     */
    private FyiSubscription m_subscription;

    @Override
    public Activity activity()
    {
        return this;
    }

    public abstract FyiLogic createLogic(Bundle savedInstanceState);

    @Override
    public Subscription.SubscriptionKey createSubscriptionKey()
    {
        // getSubscription uses this key when no existing subscription is found and it creates a
        // new FyiSubscription.
        return FyiKeys.SUBSCRIPTION;
    }

    @Override
    public FyiSubscriptionSource fyiSubscription()
    {
        return m_subscription;
    }

    /**
     * Forwards updated GCM availability to the logic.
     *
     * @param availability GCM availability state
     */
    @Override
    public void gcmAvailabilityUpdated(GcmAvailability availability)
    {
        m_fyiLogic.onGcmAvailabilityUpdated(availability);
    }

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public Subscription<?> getSubscription()
    {
        // An existing subscription from locateSubscription is reused first, and a new one is
        // created only when that lookup also gives null, so after this method the field is never
        // null.
        if ( m_subscription == null )
        {
            m_subscription = locateSubscription();
        }
        if ( m_subscription == null )
        {
            m_subscription = new FyiSubscription(createSubscriptionKey());
        }
        return m_subscription;
    }

    @Override
    public void onBackPressed()
    {
        m_fyiLogic.onBackPressed();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        AppLogger.trace("FyiSettingsActivity.onCreateGuarded()");
        // When a restart is required, nothing else here runs; in particular m_fyiLogic is not
        // created.
        if (AppSession.instance().isRestartRequired())
        {
            finish();
            roRwSwitchLogic().launch(new Intent(this, getClass()));
            return;
        }

        setContentView(R.layout.fyi_settings);
        // Called only to fill m_subscription before createLogic runs.
        getSubscription();

        // A null bundle, as on first launch, or a missing key both give false.
        m_showGcmUnavailabilityReason = (savedInstanceState != null) &&
                                        savedInstanceState.getBoolean("show reason", false);

        m_fyiLogic = createLogic(savedInstanceState);

        // The toolbar navigation click acts the same as the back key.
        getTwsToolbar().getNavigationView().setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        m_fyiLogic.onBackPressed();
                    }
                });
    }

    @Override
    public void onFyiSettings(FyiEvents.Config settings)
    {
        AppLogger.info("FYI config received in FyiSettingsActivity: " + settings, true);
        m_fyiLogic.refresh();
    }

    /**
     * Processes hardware buttons.<BR>
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the back key, so the default handling in super never runs for
        // it.
        if ( keyCode == KeyEvent.KEYCODE_BACK )
        {
            m_fyiLogic.onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResumeGuarded()
    {
        AppLogger.trace("FyiSettingsActivity.onResumeGuarded()");
        if (AppSession.instance().isRestartRequired())
        {
            finish();
            roRwSwitchLogic().launch(new Intent(this, getClass()));
            return;
        }

        super.onResumeGuarded();
        m_fyiLogic.onResume();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle savedInstanceState)
    {
        AppLogger.trace("FyiSettingsActivity.onSaveInstanceStateGuarded()");
        //-- keep track if the reason for unavailability was already displayed once
        savedInstanceState.putBoolean("show reason", m_showGcmUnavailabilityReason);

        // The flag is written first, then the logic adds its own state, and the base class saves
        // last.
        m_fyiLogic.onSaveInstanceState(savedInstanceState);

        super.onSaveInstanceStateGuarded(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    public boolean showHeaderFyiButton()
    {
        return false;
    }

    /**
     * Signals if GCM unavailability reason has been displayed once before
     * (and the activity is just being recreated).
     * @return true if shown reason alerts before already, false otherwise
     */
    @Override
    public boolean showGcmUnavailabilityReason()
    {
        return m_showGcmUnavailabilityReason;
    }

    /**
     * Changes the state for the unavailability reason alerts.
     * @param shown - new value of whether reason has been displayed once
     */
    @Override
    public void showGcmUnavailabilityReason(boolean shown)
    {
        m_showGcmUnavailabilityReason = shown;
    }

    @Override
    public boolean showNavMenu()
    {
        return true;
    }

    @Override
    public boolean supportsTheming()
    {
        return true;
    }
}
