package com.lannelor.shared.msg;

import android.app.Activity;

/**
 * Base for suppressible messages shown with a "Don't show again" check box.
 */
public abstract class SuppressibleMessage extends Suppressible {
    public SuppressibleMessage(Activity activity, int theme, int layoutId) {
        super(activity, theme, layoutId);
    }
}
