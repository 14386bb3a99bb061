/*
 * Starts the check deposit screen. The static starters put the host fragment's argument bundle
 * into an intent extra under one private key. When the base activity asks for its host fragment,
 * createHostFragment reads that same extra back and hands it over as the fragment's arguments, so
 * the showInfo choice travels from caller to host fragment.
 */
package com.lannelor.activity.ibkey.depositcheck;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.ibkey.IbKeyActivity;

public class IbKeyCheckActivity extends IbKeyActivity<IbKeyCheckHostFragment> {
    private static final String ARGUMENTS = "com.lannelor.activity.ibkey.depositcheck.Arguments";

    public static Intent createStartIntent(Context callerContext, boolean showInfo) {
        final Intent intent = new Intent(callerContext, IbKeyCheckActivity.class);
        final Bundle arguments = IbKeyCheckHostFragment.createBundle(showInfo);
        intent.putExtra(ARGUMENTS, arguments);
        return intent;
    }

    public static void startDepositCheckActivity(Context callerContext, boolean showInfo) {
        final Intent intent = createStartIntent(callerContext, showInfo);
        callerContext.startActivity(intent);
    }

    /**
     * Starts from the fragment, not its context. requireContext throws if the fragment is not
     * attached.
     */
    public static void startDepositCheckActivity(Fragment callerFragment, boolean showInfo) {
        final Intent intent = createStartIntent(callerFragment.requireContext(), showInfo);
        callerFragment.startActivity(intent);
    }

    @Override
    public IbKeyCheckHostFragment createHostFragment() {
        final IbKeyCheckHostFragment fragment = new IbKeyCheckHostFragment();
        // If the activity was started without this extra, getBundleExtra yields null and the
        // fragment gets null arguments.
        fragment.setArguments(getIntent().getBundleExtra(ARGUMENTS));
        return fragment;
    }
}
