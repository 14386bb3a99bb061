/*
 * Base for intro dialog fragments whose dialog is built without a title bar. Both close paths,
 * explicit dismiss and cancel, tell the notification manager that asynchronous message checks may
 * resume for the hosting activity. That activity must implement ISharedBaseActivity, because
 * getActivity() is cast to it.
 */
package com.lannelor.shared.msg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.lannelor.activity.base.ISharedBaseActivity;

import control.Control;

public abstract class FeatureIntroDialogFragment extends AppCompatDialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle in)
    {
        Dialog dlg = super.onCreateDialog(in);
        // A window feature has to be requested before the dialog's content is set, so it is done
        // right after the base dialog is built.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dlg;
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        Control.instance().notificationManager().allowCheckAsyncMessages(
                (ISharedBaseActivity)getActivity());
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Closing by back key or outside touch bypasses dismiss(), so allow the checks here too.
        super.onCancel(dialog);
        Control.instance().notificationManager().allowCheckAsyncMessages(
                (ISharedBaseActivity)getActivity());
    }
}
