/*
 * A bottom sheet that promotes fractional shares, with enable and cancel buttons. Both buttons
 * mark the FRAC_SHARES intro as done, refresh the ad on the order edit fragment and dismiss the
 * sheet; the enable button also turns fractional shares on. The buttons and the dialog carry the
 * same FRACTIONS_AD telemetry tag. The fragment actions run only when the host is an
 * OrderEditActivity with a non-null fragment; otherwise they are skipped.
 */
package com.lannelor.activity.orders;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.handydsa.R;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;

import telemetry.TelemetryUtils;

public class FracSharesHelpBottomSheet extends TwsBottomSheetDialogFragment {
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frac_shares_help, null);
        Button btn1 = (Button) rootView.findViewById(R.id.enable_btn);
        TelemetryUtils.setFeatureTag(btn1, "FRACTIONS_AD");
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intro is marked done and the ad refreshed before fractional shares are
                // enabled.
                suppress();
                enableFracShares();
                dismiss();
            }
        });
        Button btn2 = (Button) rootView.findViewById(R.id.cancel_btn);
        TelemetryUtils.setFeatureTag(btn2, "FRACTIONS_AD");
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suppress();
                dismiss();
            }
        });
        return rootView;
    }

    /**
     * Does nothing when the sheet is not hosted by an OrderEditActivity or that activity has no
     * fragment.
     */
    private void enableFracShares() {
        FragmentActivity activity = getActivity();
        if (activity instanceof OrderEditActivity) {
            OrderEditFragment fragment = ((OrderEditActivity) activity).fragment();
            if (fragment != null) {
                fragment.enableFracShares();
            }
        }
    }

    private void suppress() {
        // Marking the intro done happens regardless of the host, before the fragment checks.
        SharedFactory.getClient().newIntroManager().markIntroAsDone("FRAC_SHARES");
        FragmentActivity activity = getActivity();
        if (activity instanceof OrderEditActivity) {
            OrderEditFragment fragment = ((OrderEditActivity) activity).fragment();
            if (fragment != null) {
                fragment.updateFractionsAd();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        TelemetryUtils.setFeatureTag(dialog, "FRACTIONS_AD");
        return dialog;
    }
}
