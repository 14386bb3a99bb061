/*
 * Hosts the manual-cancel-time dialog used when closing a cash balance. The caller stores the
 * closed currency symbol and the order origin in the fragment arguments. On each start, the dialog
 * installs a listener whose action opens the close-currency bottom sheet on the top-most activity.
 * That action passes the two stored strings and the time entered in the dialog, in milliseconds.
 */
package com.lannelor.activity.orders;

import account.Account;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.beltevia.BaseCloseCurrencyBottomSheetFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.ManualCancelTimeDialog;
import com.lannelor.shared.interfaces.SharedFactory;

public class CashBalanceManualCancelTimeDialog extends ManualCancelTimeDialog {

    /**
     * These argument keys are shared by the setter and the onStart action, so a mismatch would
     * hand the bottom sheet null values.
     */
    public static final String CLOSED_CURRENCY_SYMBOL = "CLOSED_CURRENCY_SYMBOL";
    public static final String ORDER_ORIGIN = "ORDER_ORIGIN";

    @Override
    public void onStart() {
        super.onStart();
        // The listener is replaced on every start, so the action always reads this instance's
        // current arguments.
        setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(new Runnable() {
            @Override
            public void run() {
                Activity topMostActivity = SharedFactory.topMostActivity();
                // When the top-most activity is not a FragmentActivity, the action does nothing
                // and no bottom sheet opens.
                if (topMostActivity instanceof FragmentActivity) {
                    FragmentActivity activity = (FragmentActivity) topMostActivity;
                    BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(
                            activity,
                            activity.getSupportFragmentManager(),
                            getArguments().getString(CLOSED_CURRENCY_SYMBOL),
                            getArguments().getString(ORDER_ORIGIN),
                            getValuesInMilliSeconds(),
                            null);
                }
            }
        }, null, null));
    }

    /**
     * The arguments must be set before the dialog's action runs, because onStart reads them back
     * through getArguments(). The two string resources are passed on to the base dialog unchanged.
     */
    public void setCashBalanceCloseInitialArguments(Account account, String currencySymbol, String orderOrigin) {
        Bundle arguments = new Bundle();
        arguments.putString(CLOSED_CURRENCY_SYMBOL, currencySymbol);
        arguments.putString(ORDER_ORIGIN, orderOrigin);
        super.setInitialArguments(arguments, R.string.MANUAL_ORDER_TIME, R.string.CLOSE_BALANCE);
    }
}
