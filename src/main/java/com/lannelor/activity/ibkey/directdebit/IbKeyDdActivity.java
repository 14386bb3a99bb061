package com.lannelor.activity.ibkey.directdebit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.ibkey.IbKeyActivity;

/**
 * Direct debit and check history screen. In multi-screen mode the controller opens its further
 * screens (authorization, check details, configuration) as new activities of this class.
 */
public class IbKeyDdActivity extends IbKeyActivity<IbKeyDdHostFragment> {
    /**
     * Extra key under which the host fragment's argument bundle travels inside the start intent.
     */
    private static final String ARGUMENTS = "com.lannelor.activity.ibkey.directdebit.Arguments";

    /**
     * @param transactionTypes  flags of the transaction types shown (direct debits, checks)
     * @param showChangePinBtn  whether the requests screen offers the PIN change
     */
    public static Intent createStartIntent(Context callerContext, int transactionTypes, boolean showChangePinBtn) {
        return createStartIntent(callerContext, IbKeyDdHostFragment.createBundle(transactionTypes, false, showChangePinBtn));
    }

    public static Intent createStartIntent(Context callerContext, Bundle arguments) {
        final Intent intent = new Intent(callerContext, IbKeyDdActivity.class);
        intent.putExtra(ARGUMENTS, arguments);
        return intent;
    }

    public static void startDirectDebitActivity(Context callerContext, int transactionTypes, boolean showChangePinBtn) {
        callerContext.startActivity(createStartIntent(callerContext, transactionTypes, showChangePinBtn));
    }

    public static void startDirectDebitActivity(Fragment callerFragment, int transactionTypes, boolean showChangePinBtn) {
        callerFragment.startActivity(createStartIntent(callerFragment.requireContext(), transactionTypes, showChangePinBtn));
    }

    @Override
    public IbKeyDdHostFragment createHostFragment() {
        final IbKeyDdHostFragment fragment = new IbKeyDdHostFragment();
        fragment.setArguments(getIntent().getBundleExtra(ARGUMENTS));
        return fragment;
    }
}
