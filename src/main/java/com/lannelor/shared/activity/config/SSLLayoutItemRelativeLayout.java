/*
 * Preference row that shows the info icon without making it clickable, because an id of 0 makes
 * the base class skip the listener.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

public class SSLLayoutItemRelativeLayout extends PreferenceItemWithInfoLayout{
    public SSLLayoutItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int infoDialogId() {
        return 0; // no info dialog
    }
}
