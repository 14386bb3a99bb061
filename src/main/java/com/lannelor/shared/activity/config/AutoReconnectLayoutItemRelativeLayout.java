/*
 * Supplies info-dialog id 132 to the shared preference-row layout, so its info button opens that
 * dialog on the top-most activity.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

public class AutoReconnectLayoutItemRelativeLayout extends PreferenceItemWithInfoLayout {
    public AutoReconnectLayoutItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int infoDialogId() {
        return 132;
    }
}
