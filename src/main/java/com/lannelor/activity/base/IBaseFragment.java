/*
 * Lets a host activity drive a fragment or dialog without knowing its concrete type: dialog
 * creation, activity results, bulletins, reconfiguration, permission changes and three-dot menu
 * actions all go through it. Beyond what IFeedbackProvider requires, only getFragment,
 * getSubscription, getActivity, findViewById, storagePermissionsChanged and onPrepareDialog must
 * be implemented. Every default gives a neutral answer: null, true, false, an empty telemetry
 * component, or nothing done.
 */
package com.lannelor.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.bulletin.BulletinsMessageHandler;
import com.lannelor.shared.ui.TwsToolbar;

import telemetry.TelemetryAppComponent;

/**
 * Common functionality of fragments or dialogs.
 */
public interface IBaseFragment extends IFeedbackProvider
{
    Fragment getFragment();

    BaseSubscription getSubscription();

    default BaseSubscription locateSubscription()
    {
        return null;
    }

    Activity getActivity();

    /**
     * Defaults to null, so callers must handle having no activity.
     */
    default Activity getActivityIfSafe()
    {
        return null;
    }

    View findViewById( int id );

    void storagePermissionsChanged( boolean permissionGranted );

    default void attachAsDelegateToParent( BaseSubscription delegatedSubscription )
    {
    }

    default Bundle savedInstanceState()
    {
        return null;
    }

    default boolean accountChooserRespectPrivacyMode()
    {
        return true;
    }

    default boolean notifiesTelemetry()
    {
        return false;
    }

    default boolean allowThreeDotMenu()
    {
        return true;
    }

    default TwsToolbar.NavDefaultDrawable navigationType( @Nullable TwsToolbar twsToolbar )
    {
        return null;
    }

    default void beforeThreeDotMenuAction()
    {
    }

    /**
     * Returning null lets the host fall back to its own dialog; BaseSingleFragmentActivity records
     * the ids of non-null results.
     */
    default Dialog onCreateDialog(int id, @Nullable Bundle args, Activity activity)
    {
        return null;
    }

    boolean onPrepareDialog(int id, Dialog dialog, Bundle args);

    default void onResultCancel()
    {

    }

    /**
     * Defaults to true, which reports reconfiguration as handled without doing anything.
     */
    default boolean reconfigureIfNeeded( FragmentActivity fragmentActivity, Bundle arguments )
    {
        return true;
    }

    default void onActivityResultGuarded( int requestCode, int resultCode, Intent resultData )
    {
    }

    default String extraDataForPersistent()
    {
        return null;
    }

    default TelemetryAppComponent getTelemetryAppComponent()
    {
        return TelemetryAppComponent.Empty;
    }

    /**
     * Defaults to false, meaning the update was not consumed; BaseSingleFragmentActivity ignores
     * the result.
     */
    default boolean onBulletinsUpdated( BulletinsMessageHandler m_bulletinMessageHandler )
    {
        return false;
    }

    default boolean allowNotificationsOnToolbar()
    {
        return true;
    }
    default boolean allowGlobalSearch()
    {
        return true;
    }
}
