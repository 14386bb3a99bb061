/*
 * Yes/No variant that wires the yes and no actions to the positive and negative buttons, with
 * localized default captions. The yes action is also the default action. The No button is hidden
 * and disabled while the "don't show again" box is checked.
 */
package com.lannelor.shared.msg;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CompoundButton;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

/**
 * Dialog with Yes\No options
 *
 */
public class SuppressibleDialogEx extends SuppressibleDialog {
    public SuppressibleDialogEx(final Activity activity, final int id,
                                final Runnable yesAction, Runnable noAction,
                                String message) {
        this(activity, id, yesAction, noAction);
        // The message is set after the full button setup has run.
        setMessage(message);
    }

    public SuppressibleDialogEx(final Activity activity, final int id,
                                final Runnable yesAction, Runnable noAction) {
        this(activity, id, yesAction, noAction, L.getString(R.string.YES), L.getString(R.string.NO));
    }

    public SuppressibleDialogEx(final Activity activity, final int id,
                                final Runnable yesAction, Runnable noAction,
                                final String yesCaption, final String noCaption) {
        super(activity, id);

        // Overrides the parent's non-cancelable default.
        setCancelable(true);
        setPositiveButton(yesCaption, yesAction);
        setNegativeButton(noCaption, noAction);
        setDefaultAction(yesAction);

        checkbox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getButton can return null before the dialog is built, and a No button with an
                // empty caption is left untouched.
                Button button = getButton(DialogInterface.BUTTON_NEGATIVE);
                if (button != null && BaseUtils.isNotNull(button.getText())) {
                    button.setEnabled(!isChecked);
                    // While the box is checked the No button is disabled and removed, so a
                    // suppressed choice can only be Yes.
                    BaseUIUtil.visibleOrGone(button, !isChecked);
                }
            }
        });
    }
}
