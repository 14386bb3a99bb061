/*
 * Feature-intro dialog about technical indicators. Its message comes from L.getWhiteLabeledString
 * with the invite message resource and a placeholder token. It has a single OK button on a blue
 * background.
 */
package com.lannelor.shared.chart;

import android.app.Activity;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.FeatureIntroDialog;

public class StudiesInvitingDialog extends FeatureIntroDialog
{
    public StudiesInvitingDialog(final Activity activity)
    {
        super(activity, 67, false, false, 
                L.getString(R.string.CHART_TECHNICAL_INDICATORS));
        // The string is passed to setMessage as the body text.
        final String chartWebUrl = L.getWhiteLabeledString(R.string.CHART_STUDIES_INVITE_MSG, 
                                                         "${mobileTws}");
        setMessage(chartWebUrl);
        
        setPositiveButton(L.getString(R.string.OK), null);
        
        setOkButtonBlueBackGround();
    }
}
