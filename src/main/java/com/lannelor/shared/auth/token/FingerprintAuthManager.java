/*
 * Shows the fingerprint and PIN dialog fragments for the library's fingerprint manager and builds
 * the help text for the access settings. Each fragment lives under a fixed tag and is shown only
 * when none already exists under that tag and the fragment manager has not saved its state. The
 * callback's call id is stored in every fragment's arguments so a recreated fragment keeps it. The
 * constructor reattaches the callback and call id to a fingerprint fragment that is already
 * present, for example after a rotation.
 */
package com.lannelor.shared.auth.token;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.ib.factory.NamedLogger;
import com.ib.fingerprint.IFingerprintAuthCallback;

public class FingerprintAuthManager extends com.ib.fingerprint.FingerprintAuthManager {
    /**
     * Shared logger; initialize() passes it to the library.
     */
    public static final NamedLogger LOG = new NamedLogger("FAM TST: ", 2_000 );

    public static void initialize(Application context) {
        // Hands this class's logger and the application to the library initializer.
        com.ib.fingerprint.FingerprintAuthManager.initialize(LOG, context);
    }


    /**
     * If the fingerprint auth fragment is already shown, passes the
     * provided callback and call id to it.
     */
    public FingerprintAuthManager(FragmentManager fragmentMgr, IFingerprintAuthCallback callback) {
        super(fragmentMgr, callback);
        // In the rare case if fragment is already shown.
        // I.e. if the fragment is already opened and there is for examples a rotation.
        FingerprintAuthDialogFragment fragment =
                (FingerprintAuthDialogFragment) fragmentMgr.findFragmentByTag("fingerprint_auth_fragment");

        if (fragment != null) {
            fragment.setFingerprintAuthCallback(callback);
            setAuthFragmentCallId(fragment);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String authNotAvailableText() {
        return L.getString(R.string.AUTHENTICATION_NOT_AVAILABLE);
    }

    /** {@inheritDoc} */
    @Override
    public void showFingerprintAuthDialogFragment() {
        FragmentManager fm = fragmentMgr();
        // Skipped when the fragment already exists, so repeated calls open one dialog, or when
        // state is saved, because a fragment transaction committed after state saving throws
        // IllegalStateException.
        if ( (FingerprintAuthDialogFragment) fm.findFragmentByTag("fingerprint_auth_fragment")==null && !fm.isStateSaved()) {
            FingerprintAuthDialogFragment fragment = createFingerprintAuthDialogFragment();
            // The callback and call id are set before show so the fragment has them once it starts
            // authenticating.
            fragment.setFingerprintAuthCallback( callback() );
            setAuthFragmentCallId(fragment);
            fragment.show( fm, "fingerprint_auth_fragment" );
        }
    }

    /** expected to be overridden */
    public FingerprintAuthDialogFragment createFingerprintAuthDialogFragment() {
        // showFingerprintAuthDialogFragment calls this factory and then wires the callback and
        // call id into its result.
        return new FingerprintAuthDialogFragment();
    }

    /** {@inheritDoc} */
    @Override
    public void authWithPin() {
        FragmentManager fm = fragmentMgr();
        if (fm.isStateSaved()) {
            return;
        }

        // The PIN dialog receives only the call id through its arguments; no callback object is
        // set on it.
        PinAuthDialogFragment f = (PinAuthDialogFragment) fm.findFragmentByTag("pin_auth_fragment");
        if (f == null) {
            DialogFragment pinAuthDialog = new PinAuthDialogFragment();
            setAuthFragmentCallId(pinAuthDialog);
            pinAuthDialog.show(fm, "pin_auth_fragment");
        }
    }

    /**
     * Set the auth fragment call parameters, so that a recreated
     * fragment has the {@link IFingerprintAuthCallback#callUid()}
     * of the callback.
     */
    public final void setAuthFragmentCallId(DialogFragment fragment) {
        // Replaces the fragment's arguments with one long under "com.lannelor.uid"; callback()
        // must be non-null here.
        Bundle args = new Bundle();
        args.putLong("com.lannelor.uid", callback().callUid());
        fragment.setArguments(args);
    }

    public static String authHelpMessageText() {
        // Four branches pick the resource: PIN with fingerprint capability, PIN only, fingerprint
        // available, and otherwise. Each fills the same three values; TST_TIME_TO_LIVE is
        // converted from milliseconds to whole days by integer division, so 604800000 ms gives 7
        // and 1.5 days gives 1.
        boolean showPin = !isLockOrFingerprintAvailable();
        // Fingerprint was available, but user disables it
        if (showPin && isFingerprintCapable()) {
            return String.format(L.getString(R.string.FINGERPRINT_ACCESS_DISABLED_HELP_1, "<html><body><h3>", "</h3><p>", "<br/><br/>", "</p></body></html>"),
                    StAccessController.s_stTokenLifeTime, Long.valueOf(TstAccessController.TST_TIME_TO_LIVE / 24L / 60L / 60L / 1000L), TstAccessController.FULL_LOGIN_REQUIRED_IN_DAYS);
        } else if (showPin) {
            return String.format(L.getString(R.string.PIN_PATTERN_ACCESS_DISABLED_HELP_, "<html><body><h3>", "</h3><p>", "</p></body></html>"),
                    StAccessController.s_stTokenLifeTime, Long.valueOf(TstAccessController.TST_TIME_TO_LIVE / 24L / 60L / 60L / 1000L), TstAccessController.FULL_LOGIN_REQUIRED_IN_DAYS);
        } else if (isFingerprintAvailable()) {
            return String.format(L.getString(R.string.FINGERPRINT_ACCESS_ENABLED_HELP_1, "<html><body><h3>", "</h3><p>", "<br/><br/>", "</p></body></html>"),
                    StAccessController.s_stTokenLifeTime, Long.valueOf(TstAccessController.TST_TIME_TO_LIVE / 24L / 60L / 60L / 1000L), TstAccessController.FULL_LOGIN_REQUIRED_IN_DAYS);
        } else {
            return String.format(L.getString(R.string.PIN_PATTERN_ACCESS_ENABLED_HELP_, "<html><body><h3>", "</h3><p>", "</p></body></html>"),
                    StAccessController.s_stTokenLifeTime, Long.valueOf(TstAccessController.TST_TIME_TO_LIVE / 24L / 60L / 60L / 1000L), TstAccessController.FULL_LOGIN_REQUIRED_IN_DAYS);
        }
    }

    public static Dialog createReconnectSecurityHelpDialog(Activity activity ) {
        // The dialog shows the HTML help text from authHelpMessageText with a null title.
        Dialog d = BaseUIUtil.createMessageDialog(activity, authHelpMessageText(), null);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal removes the activity's managed dialog with id 129, so a later request
                // for it builds a new dialog.
                activity.removeDialog(129);
            }
        });
        return d;
    }
}
