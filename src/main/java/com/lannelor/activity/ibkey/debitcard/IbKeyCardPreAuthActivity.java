package com.lannelor.activity.ibkey.debitcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyActivity;

/**
 * Activity hosting the card pre-auth flow.
 */
public class IbKeyCardPreAuthActivity extends IbKeyActivity<IbKeyCardPreAuthHostFragment> {
    //The key containing the intent extra with the arguments passed to the host fragment
    private static final String ARGUMENTS = "com.lannelor.activity.ibkey.debitcard.Arguments";

    /**
     * Start the activity in full mode without a pre-selected card number.
     *
     * @param context The context to start the activity from
     */
    public static void startCardPreAuthActivity(Context context) {
        // A null card number means no card is pre-selected.
        startCardPreAuthActivity(context, null);
    }

    /**
     * Start the activity with an optional pre-selected card number.
     *
     * @param context The context to start the activity from
     * @param prn     The optional pre-selected card number
     */
    public static void startCardPreAuthActivity(Context context, final String prn) {
        context.startActivity(createStartIntent(context, prn));
    }

    /**
     * Creates an intent to start the pre auth activity in full mode.
     * @param context Context
     * @param prn Pre-selected card number
     * @return The prepared intent to start the PreAuth Activity.
     */
    public static Intent createStartIntent(Context context, final String prn) {
        // Without an explicit mode the flow runs in FULL_MODE.
        return createStartIntent(context, prn, IbKeyCardPreAuthController.IbKeyCardPreAuthMode.FULL_MODE);
    }

    /**
     * Creates an intent to start the pre auth activity in the specified mode.
     * @param context Context
     * @param prn Pre-selected card number
     * @param mode The mode of the pre auth activity.
     * @return The prepared intent to start the PreAuth Activity.
     */
    public static Intent createStartIntent(Context context, final String prn, IbKeyCardPreAuthController.IbKeyCardPreAuthMode mode) {
        Intent intent = new Intent(context, IbKeyCardPreAuthActivity.class);
        // The card number and mode are packed into one bundle so createHostFragment can hand it to
        // the fragment unchanged.
        final Bundle arguments = IbKeyCardPreAuthHostFragment.createBundle(prn, mode);
        intent.putExtra(ARGUMENTS, arguments);
        return intent;
    }

    @Override
    public IbKeyCardPreAuthHostFragment createHostFragment() {
        IbKeyCardPreAuthHostFragment hostFragment = new IbKeyCardPreAuthHostFragment();
        // The fragment gets the same bundle built by createStartIntent; an intent without it
        // leaves the arguments null.
        hostFragment.setArguments(getIntent().getBundleExtra(ARGUMENTS));
        return hostFragment;
    }
}
