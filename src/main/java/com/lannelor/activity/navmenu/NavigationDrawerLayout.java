/*
 * DrawerLayout whose touch handling catches IllegalArgumentException from the base implementation
 * and logs it, instead of letting it propagate.
 */
package com.lannelor.activity.navmenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import utils.S;

public class NavigationDrawerLayout extends DrawerLayout {

    public NavigationDrawerLayout(Context context) {
        super(context);
    }

    public NavigationDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        try {
            handled = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // the event is swallowed when DrawerLayout throws on it
            S.err("Unhandled event caused exception under the hood of DrawerLayout", e);
        }
        // After a caught exception this stays false, so the event is reported as not consumed.
        return handled;
    }
}
