/*
 * Suppressible intro dialog with its own layout and an option to recolor the OK button's text.
 */
package com.lannelor.shared.msg;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

import com.lannelor.shared.R;

/**
 * Intro dialogs.
 */

public class FeatureIntroDialog extends SuppressibleDialog
{
    public FeatureIntroDialog(Activity activity, int messageId, boolean cancelable,
            boolean cancelOnLostFocus, String suppressKey)
    {
        super(activity, messageId, cancelable, cancelOnLostFocus, suppressKey);
    }

    /**
     * Despite the name, this sets the text color, not a background. When the dialog is not yet
     * showing, the change waits for the show callback; setting a show listener replaces any
     * earlier one on this dialog.
     */
    public void setOkButtonBlueBackGround()
    {
        if (isShowing())
            setOKBtnBlue();
        else
            setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    setOKBtnBlue();
                }
            });
    }

    public final void setOKBtnBlue()
    {
        // Reached only while the dialog is showing or from its show callback, when the positive
        // button is in place.
        Button positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(getContext().getResources().getColor(R.color.new_blue));
    }

    @Override
    public int layoutId()
    {
        return R.layout.feature_intro_dlg;
    }
}
