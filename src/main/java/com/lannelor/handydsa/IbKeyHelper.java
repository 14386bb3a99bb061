/*
 * Routes IIbKeyHelper requests to the static start helpers of the IbKey activities, choosing among
 * the enable-user, recovery and UUID recovery screens.
 */
package com.lannelor.handydsa;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.ibkey.directdebit.IbKeyDdActivity;
import com.lannelor.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import com.lannelor.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import com.lannelor.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity;
import com.lannelor.shared.interfaces.IIbKeyHelper;

public class IbKeyHelper implements IIbKeyHelper
{
    @Override
    public void startIbKeyEnableUserActivity(final Fragment fragment, final boolean directlyFromLogin)
    {
        // Passes directlyFromLogin through unchanged, whereas the Context path in
        // startIbKeyRegistration always passes false.
        IbKeyEnableUserActivity.startIbKeyEnableUserActivity(fragment, directlyFromLogin);
    }

    @Override
    public void startIbKeyRegistration(final Context ctx, final boolean uuid, final boolean passw)
    {
        // uuid takes priority over passw: with both true, the UUID recovery screen opens. With
        // neither, the enable-user screen starts with false, while both recovery paths pass true.
        if (uuid)
            IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity(ctx, true);
        else if (passw)
            IbKeyRecoveryActivity.startIbKeyRecoveryActivity(ctx, true);
        else
            IbKeyEnableUserActivity.startIbKeyEnableUserActivity(ctx, false);
    }

    @Override
    public Intent createDdStartIntent(final Context ctx)
    {
        return IbKeyDdActivity.createStartIntent(ctx, 1, false);
    }
}
