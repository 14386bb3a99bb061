/*
 * Shows IB Key help text chosen by build type, with white-label tags applied and HTML preprocessed
 * by the base class. The LinkMovementMethod makes links inside the text clickable.
 */
package com.lannelor.activity.ibkey.challenge;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

import control.AllowedFeatures;

import lang.CL;

public class IbKeyHelpFragment extends IbKeyBaseFragment {

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ibkey_help_fragment, container, false);

        TextView tv = v.findViewById(R.id.contentTextView);

        // Impact builds get their own help string; all others get the general one.
        String text = L.getString(AllowedFeatures.impactBuild() ? R.string.IMPACT_IBKEY_HELP_DESCRIPTION : R.string.IBKEY_HELP_DESCRIPTION_2);
        text = CL.applyAllWhiteLabeledTags(text);
        preprocessHtmlAndSetText(tv, text);

        tv.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }

    /**
     * Empty override that does not call the base implementation.
     */
    @Override public void onCreateGuarded(Bundle savedInstanceState) {
    }

}
