/*
 * Builds an AlertDialog whose styled message comes from the JS_MESSAGE bundle entry and offers one
 * OK button. Showing and dismissing are both skipped once BaseDialog reports the context
 * destroyed.
 */
package com.lannelor.activity.contractdetails;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.handydsa.R;
import com.lannelor.shared.app.BaseDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

/**
 * Alert dialog for JavaScript alert messages; it removes itself from the owner activity
 * (dialog id 84) when confirmed or cancelled.
 */
public final class JsAlertDialog extends AlertDialog {
    public JsAlertDialog(Activity activity, final Bundle bundle) {
        super(activity);
        // The message passes through BaseUIUtil.convertToStyledText, so markup in JS_MESSAGE
        // shapes the displayed text.
        setMessage(BaseUIUtil.convertToStyledText(bundle.getString("JS_MESSAGE")));
        setButton(BUTTON_POSITIVE, L.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getOwnerActivity().removeDialog(84);
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling by back press or outside touch removes the dialog the same way OK
                // does, so neither path leaves it registered with the activity.
                getOwnerActivity().removeDialog(84);
            }
        });
    }
    
    @Override
    public void dismiss() {
        // Dismissing a dialog whose activity is already destroyed can throw, so the call returns
        // early instead.
        if (BaseDialog.isDestroyed(getContext())) return;
        
        super.dismiss();
    }

    @Override
    public void show() {
        // The same guard keeps show from attaching a window to a destroyed activity.
        if (BaseDialog.isDestroyed(getContext())) return;

        super.show();
    }
}
