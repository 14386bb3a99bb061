/*
 * Hosts the enable-user flow in an IbKeyEnableUserHostFragment. Its static starters pass a
 * streamline flag as an intent extra, isStreamlineMode reads that flag or a static override, and
 * the title depends on whether the app is already activated.
 */
package com.lannelor.activity.ibkey.enableuser;

import AlvoVik.IBKey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.ibkey.IbKeyActivity;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.IBKeyPlatformAccessor;
import com.lannelor.shared.interfaces.SharedFactory;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

public class IbKeyEnableUserActivity extends IbKeyActivity<IbKeyEnableUserHostFragment> {
    /**
     * When true, isStreamlineMode reports streamline for every activity regardless of its intent.
     */
    public static boolean s_isStreamlineSimulated;

    /** Whether streamline mode is active */
    public static final String STREAMLINE_MODE = "STREAMLINE_MODE";

    /** @param streamlineMode Whether streamline mode is active */
    public static void startIbKeyEnableUserActivity(Context context, boolean streamlineMode) {
        Intent intent = new Intent(context, IbKeyEnableUserActivity.class);
        intent.putExtra(STREAMLINE_MODE, streamlineMode);
        context.startActivity(intent);
    }

    /** @param streamlineMode Whether streamline mode is active */
    public static void startIbKeyEnableUserActivity(Fragment fragment, boolean streamlineMode) {
        Intent intent = new Intent(fragment.requireContext(), IbKeyEnableUserActivity.class);
        intent.putExtra(STREAMLINE_MODE, streamlineMode);
        fragment.startActivity(intent);
    }

    /** Whether streamline mode is active */
    public static boolean isStreamlineMode(Activity activity) {
        // A missing extra reads as false, so streamline mode must be requested explicitly or
        // simulated.
        return s_isStreamlineSimulated || activity.getIntent().getBooleanExtra(STREAMLINE_MODE, false);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The title is set before the superclass onCreate runs.
        setTitle(getDefTitle());
        super.onCreateGuarded(savedInstanceState);
    }

    public static int getDefTitle() {
        IBKeyPlatformAccessor platform = new IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance());
        // Shows the add-user title when IBKey reports the app as activated-lite, and the
        // enable-user title otherwise.
        return IBKey.isAppActivatedLite(IbKeyBaseTransactionModel.moreLogs(), platform)
                ? R.string.ADD_USER : R.string.IBKEY_ENABLE_USER;
    }

    @Override
    public IbKeyEnableUserHostFragment createHostFragment() {
        return new IbKeyEnableUserHostFragment();
    }
}
