/*
 * Preference row whose info button opens dialog id 150 on the top-most activity.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

public class PrivacyModeSettingRelativeLayout extends PreferenceItemWithInfoLayout{
    public PrivacyModeSettingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int infoDialogId() {
        return 150;
    }
}
