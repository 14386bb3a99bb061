/*
 * Starts the recovery flow. The start intent carries a bundle holding the streamline flag, and the
 * activity passes that bundle on unchanged as the host fragment's arguments. The window title is
 * set when the activity is created.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

public class IbKeyRecoveryActivity extends IbKeyActivity<IbKeyRecoveryHostFragment> {
    /**
     * The extras key written by createStartIntent and read by createHostFragment.
     */
    private static final String ARGUMENTS = "com.lannelor.activity.ibkey.enableuser.Arguments";

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setTitle(L.getString(R.string.IBKEY_RECOVERY_TITLE));
    }

    public static Intent createStartIntent(Context context, boolean streamline) {
        Intent intent = new Intent(context, IbKeyRecoveryActivity.class);
        intent.putExtra(ARGUMENTS, IbKeyRecoveryHostFragment.createBundle(streamline));
        return intent;
    }

    public static void startIbKeyRecoveryActivity(Context context, boolean streamline) {
        context.startActivity(IbKeyRecoveryActivity.createStartIntent(context, streamline));
    }

    @Override
    public IbKeyRecoveryHostFragment createHostFragment() {
        IbKeyRecoveryHostFragment result = new IbKeyRecoveryHostFragment();
        // If the activity was started without createStartIntent, getBundleExtra returns null and
        // the fragment gets no arguments.
        result.setArguments(getIntent().getBundleExtra(ARGUMENTS));
        return result;
    }
}
