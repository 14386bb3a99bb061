/*
 * Opens the screen that enables a user through a session ID, either from an explicit start that
 * carries a prepared argument Bundle or from a VIEW intent whose URI holds the ID in its
 * QR_CODE_SID query parameter. Both static starters build the Bundle through the host fragment,
 * which forwards to the controller, and store it under ARGUMENTS. createHostFragment reads that
 * Bundle back, or parses the URI again, and gives it to the host fragment as its arguments. When
 * the feature is not allowed or no data is found, the activity finishes itself.
 */
package com.lannelor.activity.ibkey.enableuser.sessionid;

import AlvoVik.IPlatformAccessor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.ibkey.IbKeyActivity;
import com.lannelor.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

import control.AllowedFeatures;

public class IbKeySIdEnableUserActivity extends IbKeyActivity<IbKeySIdEnableUserHostFragment> {
    /**
     * Extra key under which both starters store the host fragment's argument Bundle;
     * createHostFragment reads it back for explicit starts.
     */
    private static final String ARGUMENTS = "com.lannelor.activity.ibkey.enableuser.sessionid.Arguments";

    /**
     * A Bundle is always passed, even for a null session ID, because the String overload of
     * createBundle then returns an empty Bundle instead of null.
     */
    public static void startSIdEnableUseActivity(Fragment fragment, String sessionId) {
        Intent intent = new Intent(fragment.requireContext(), IbKeySIdEnableUserActivity.class);
        intent.putExtra(ARGUMENTS, IbKeySIdEnableUserHostFragment.createBundle(sessionId));
        fragment.startActivity(intent);
    }

    /**
     * Returns null when the URI is null or has no QR_CODE_SID, since createBundle(Uri) returns
     * null then, so callers must check before starting. For example, a URI whose query has
     * QR_CODE_SID=abc yields an intent whose Bundle holds "abc".
     */
    public static Intent createStartIntent(Context context, Uri uri) {
        Bundle arg = IbKeySIdEnableUserHostFragment.createBundle(uri);
        if (arg != null) {
            Intent intent = new Intent(context, IbKeySIdEnableUserActivity.class);
            intent.putExtra(ARGUMENTS, arg);
            return intent;
        }
        return null;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Reuses the title of the general enable-user activity and sets it before the superclass
        // setup runs.
        setTitle(IbKeyEnableUserActivity.getDefTitle());
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public boolean runInSeparateTask() {
        return true;
    }

    @Override
    public IbKeySIdEnableUserHostFragment createHostFragment() {
        LOG.debug("IbKeySIdEnableUserActivity.createController(...)");
        IPlatformAccessor platformAccessor = IbKeyBaseTransactionModel.moduleFactory().createPlatformAccessor();
        Bundle hostFragmentArgs = null;

        // Allowed either when opened in the root and trading-login enabling is allowed, or
        // whenever no-login enabling is allowed, whatever openInRoot returns.
        if ((openInRoot() && AllowedFeatures.allowIbKeySIdTradingLoginEnable(platformAccessor)) ||
                AllowedFeatures.allowIbKeySIdNoLoginEnable(platformAccessor)) {

            // A VIEW action means the URI in the intent data is parsed here. Any other action
            // relies on the Bundle that one of the starters put under ARGUMENTS.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) { //Started by Implicit Intent -> VIEW
                Uri uri = getIntent().getData();
                LOG.debug("IbKeySIdEnableUserActivity.createController(...) Implicit intent - uri = " + uri);
                hostFragmentArgs = IbKeySIdEnableUserHostFragment.createBundle(uri);
            } else { //Started by Explicit Intent, take the arguments from the Intent
                LOG.debug("IbKeySIdEnableUserActivity.createController(...) - Explicit Intent");
                hostFragmentArgs = getIntent().getBundleExtra(ARGUMENTS);

                if (hostFragmentArgs == null) {
                    LOG.err("IbKeySIdEnableUserActivity isn't started by Implicit Intent and doesn't have arguments in Intent.");
                }
            }
        } else {
            if (openInRoot()) {
                LOG.warning("IB Key/EnableUser via SessionId is started from NavMenu, but it isn't allowed by AllowedFeatures");
            } else {
                LOG.warning("IB Key/EnableUser via SessionId is started (NOT from NavMenu), but it isn't allowed.");
            }
        }

        // Covers disallowed starts, missing extras and URIs without a session ID. finish() only
        // schedules the close, so a host fragment with an empty argument Bundle is still built and
        // returned.
        if (hostFragmentArgs == null) {
            finish();
            hostFragmentArgs = IbKeySIdEnableUserHostFragment.createBundle((String) null);
            LOG.warning("IB Key/EnableUser via SessionId is started, but it is not supported or missing data to start. Finishing.");
        }

        IbKeySIdEnableUserHostFragment hostFragment = new IbKeySIdEnableUserHostFragment();
        hostFragment.setArguments(hostFragmentArgs);
        return hostFragment;
    }
}
