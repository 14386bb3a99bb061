/*
 * Bottom sheet offering to close the calls or the puts side of a combo, and reporting the choice
 * to the parent fragment through fragment results. Tapping either layout posts
 * PLACE_ORDER_REQUEST_ID with IS_PUTS false for calls or true for puts, then dismisses the sheet.
 * Every dismissal posts an empty DISMISS_REQUEST_ID result, and the place-order result is set
 * before dismiss() is called.
 */
package com.lannelor.activity.contractdetails;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.function.Consumer;

public class CloseSideBottomSheet extends TwsBottomSheetDialogFragment {

    public static final String PLACE_ORDER_REQUEST_ID = "CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID";
    public static final String DISMISS_REQUEST_ID = "CloseSideBottomSheet.DISMISS_REQUEST_ID";
    public static final String IS_PUTS = "CloseSideBottomSheet.IS_PUTS";
    public static final String CLOSE_SIDE_TAG = "close_side";
    public static final String CLOSE_COMBO_CALLS = "CLSC";
    public static final String CLOSE_COMBO_PUTS = "CLSP";



    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.close_side_bottom_sheet, null);

        BaseUIUtil.findViewAndApply(v, R.id.close_combo_calls_layout, (Consumer<View>) view -> {
            view.setOnClickListener(v12 -> {
                placeOrder(false);
                this.dismiss();
            });
        });

        BaseUIUtil.findViewAndApply(v, R.id.close_combo_puts_layout, (Consumer<View>) view -> {
            view.setOnClickListener(v1 -> {
                placeOrder(true);
                this.dismiss();
            });
        });

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Posting here, before super.onDismiss, lets the parent learn of the dismissal whether it
        // came from a choice, a swipe or a back press.
        getParentFragmentManager().setFragmentResult(DISMISS_REQUEST_ID, new Bundle());
        super.onDismiss(dialog);
    }

    private void placeOrder(boolean aIsPuts) {
        Bundle result = new Bundle();
        result.putBoolean(IS_PUTS, aIsPuts);
        getParentFragmentManager().setFragmentResult(PLACE_ORDER_REQUEST_ID, result);
    }


}
