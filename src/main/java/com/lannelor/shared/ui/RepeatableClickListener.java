/*
 * Turns each action callback into a click on the given view.
 */
package com.lannelor.shared.ui;

import android.view.View;

public class RepeatableClickListener extends RepeatableTouchListener {
    @Override
    public void onAction( View v) {
        v.performClick();
    }
}
