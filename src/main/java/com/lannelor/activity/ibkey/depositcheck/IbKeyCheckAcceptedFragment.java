/*
 * Shows the success screen for a deposited check. It inflates its own layout, puts the shared
 * success image into the result view, and makes the Done button run the host activity's back
 * handling. The check data it displays arrives afterwards through the inherited setCheck.
 */
package com.lannelor.activity.ibkey.depositcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lannelor.activity.ibkey.IbKeyAlertFragment;
import com.lannelor.handydsa.R;

public class IbKeyCheckAcceptedFragment extends IbKeyCheckDetailsFragment {
    /**
     * Takes no arguments, so a new instance holds no check until the controller calls setCheck on
     * it.
     */
    public static IbKeyCheckAcceptedFragment createFragment() {
        return new IbKeyCheckAcceptedFragment();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.ibkey_check_accepted_fragment, container, false);
        ((ImageView) view.findViewById(R.id.resultImageView)).setImageResource(IbKeyAlertFragment.successImage(getContext()));
        view.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public int getTitleTextResId() {
        return R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE;
    }
}
