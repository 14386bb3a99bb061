/*
 * Base row layout that turns its after-title image into an info button once inflation finishes,
 * with subclasses choosing the dialog through infoDialogId. An id of zero leaves the icon visible
 * but without a click handler. A tap opens the dialog on whichever activity is top-most at tap
 * time, and does nothing if there is none.
 */
package com.lannelor.shared.activity.config;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lannelor.shared.R;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;

public abstract class PreferenceItemWithInfoLayout extends RelativeLayout {
    public PreferenceItemWithInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The cast requires after_title to be an ImageView when present; rows without it are left
        // unchanged.
        ImageView infoButton = (ImageView) findViewById(R.id.after_title);
        if (infoButton == null)
            return;
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setImageResource(R.drawable.ic_info);
        if (infoDialogId() != 0) {
            infoButton.setOnClickListener((View v) -> {
                Activity topMostActivity = SharedBaseActivityLogic.topMostActivity();
                if (topMostActivity != null) topMostActivity.showDialog(infoDialogId());
            });
        }
    }

    /**
     * Return 0 for no dialog; the id is read again on each tap.
     */
    public abstract int infoDialogId();
}
