/*
 * Bottom-sheet dialog that wraps its content in a container layout while it is cancelable.
 * setCancelable records the flag that the setContentView overloads check. The flag must be set
 * before content is supplied, because the wrapping is decided only when setContentView runs.
 */
package com.lannelor.shared.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.lannelor.shared.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public abstract class TwsBottomSheetDialog extends BottomSheetDialog {

    /**
     * Starts true, so content is wrapped unless setCancelable(false) is called first.
     */
    public boolean m_cancelable = true;

    public TwsBottomSheetDialog(@NonNull Context context) {
        super(context);
    }

    public TwsBottomSheetDialog(@NonNull Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setContentView(View view) {
        // Routes to the two-argument overload with null params, so wrapping is decided in one
        // place.
        setContentView(view, null);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResId) {
        if (m_cancelable) {
            final ViewGroup bottomSheetContainer = (ViewGroup) getLayoutInflater().inflate(R.layout.tws_bottom_sheet_container, null, false);
            // Inflates against the container with attachToRoot false, so the content gets the
            // container's layout params before addView.
            final View dialogContentView = getLayoutInflater().inflate(layoutResId, bottomSheetContainer, false);
            bottomSheetContainer.addView(dialogContentView);
            super.setContentView(bottomSheetContainer);
        } else {
            super.setContentView(layoutResId);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (m_cancelable) {
            final ViewGroup bottomSheetContainer = (ViewGroup) getLayoutInflater().inflate(R.layout.tws_bottom_sheet_container, null, false);
            bottomSheetContainer.addView(view);
            super.setContentView(bottomSheetContainer, params);
        } else {
            super.setContentView(view, params);
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // Later setContentView calls follow this value; content that was already set is not
        // rewrapped.
        m_cancelable = cancelable;
    }

}
