/*
 * Progress dialog for maintenance hours whose extra control depends on feature flags. With GStat
 * maintenance allowed, it shows a warning text that cancels through the listener when tapped, and
 * hides the status button. Otherwise, a non-white-labeled build keeps the status button and passes
 * a fixed status-page address to the listener on click, while a white-labeled build hides the
 * button. The same listener is also handed to the superclass.
 */
package com.lannelor.shared.msg;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannelor.shared.R;

import control.AllowedFeatures;
import control.Control;

public class MaintenanceHoursProgressDialog extends AppCompatProgressDialog
{
    public MaintenanceHoursProgressDialog(@NonNull Context context,
        @Nullable String title, boolean cancelable,
        boolean cancelOnLostFocus, int customTitleResId, final OnMaintenanceHoursDialogListener listener)
    {
        super(context, title, cancelable, cancelOnLostFocus, customTitleResId, listener);

        final View statusButton = contentView().findViewById(R.id.statusButton);
        if (AllowedFeatures.allowGStatMaintenance())
        {
            final TextView warningTV = contentView().findViewById(R.id.maintenanceTextView);
            warningTV.setText(R.string.GSTAT_MAINTENANCE_WARNING);
            // Tapping the warning reports a cancel with this dialog as the DialogInterface,
            // through the method the listener has as an OnCancelListener.
            warningTV.setOnClickListener(v -> listener.onCancel(MaintenanceHoursProgressDialog.this));
            statusButton.setVisibility(View.GONE);
        }
        else if (!Control.whiteLabeled())
        {
            statusButton.setOnClickListener(view -> listener.onStatusClicked(MaintenanceHoursProgressDialog.this,
                    "https://www.status.example/en/index.php?f=2225"));
        }
        else
        {
            statusButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int rootLayoutId()
    {
        return R.layout.maintenance_hours_progress_dialog;
    }

    public interface OnMaintenanceHoursDialogListener extends DialogInterface.OnCancelListener
    {
        void onStatusClicked(DialogInterface dlg, String statusUrl);
    }
}
