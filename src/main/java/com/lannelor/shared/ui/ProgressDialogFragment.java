/*
 * Dialog fragment that shows an indeterminate progress dialog with the localized "wait" text. It
 * is non-cancelable by default; init lets a caller allow cancelling and supply a cancel callback,
 * which the dialog gets when it is built.
 */
package com.lannelor.shared.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.launcher.BaseDialogFragment;
import com.lannelor.shared.i18n.L;

public class ProgressDialogFragment extends BaseDialogFragment {
    private DialogInterface.OnCancelListener m_cancelCallback;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setCancelable(false);
        // Resets both settings, so values given to init before this runs are overwritten.
        m_cancelCallback = null;
    }

    public void init(boolean setCancelable, DialogInterface.OnCancelListener cancelCallback) {
        setCancelable(setCancelable);
        m_cancelCallback = cancelCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity a = getActivity();
        BaseProgressDialog dialog = null;

        // Without an activity no dialog is built, and null is returned.
        if (a != null) {
            TypedValue v = new TypedValue();
            // Resolves the theme's alertDialogTheme attribute so the progress dialog uses the same
            // style as other alert dialogs.
            a.getTheme().resolveAttribute(R.attr.alertDialogTheme, v, true);
            dialog = new BaseProgressDialog(a, v.resourceId);

            dialog.setMessage(L.getString(R.string.WAIT));
            dialog.setOnCancelListener(m_cancelCallback);
            dialog.setIndeterminate(true);
        }
        return dialog;
    }

    @Override
    public String logPrefix() {
        return "Progress Dialog";
    }

}
