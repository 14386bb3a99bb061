/*
 * Informational variant with a single OK button, its own layout, and cancellation by the back key
 * or an outside touch.
 */
package com.lannelor.shared.msg;

import android.app.Activity;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public class SuppressibleInfoDialog extends SuppressibleDialog {


    public SuppressibleInfoDialog(Activity activity, int msgId, boolean showOnceOnly, boolean show) {
        super(activity, msgId, showOnceOnly, show);

        // A null action still goes through the wrapped callback, so OK saves suppression when
        // checked and removes the dialog.
        setPositiveButton(L.getString(R.string.OK), null);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override public int layoutId() {
        return R.layout.suppressible_info_dialog;
    }
}
