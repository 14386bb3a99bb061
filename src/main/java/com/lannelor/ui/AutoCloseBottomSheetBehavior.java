/*
 * Bottom sheet behavior that hides an expanded sheet when a touch starts outside it.
 */
package com.lannelor.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class AutoCloseBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public AutoCloseBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Only ACTION_DOWN is examined; every other action, and a press inside the sheet, falls
        // through to the default handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getState() == STATE_EXPANDED) {
                    Rect sheetRect = new Rect();
                    child.getGlobalVisibleRect(sheetRect);
                    // Raw coordinates are screen-relative, matching the global visible rectangle,
                    // so the bounds test is made in one coordinate space.
                    if (!sheetRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        setState(STATE_HIDDEN);
                        // Returning true intercepts the touch, so views beneath the sheet never
                        // get it.
                        return true;
                    }
                }
                break;
        }
        return super.onInterceptTouchEvent(parent, child, event);
    }
}
