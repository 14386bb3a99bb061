/*
 * Forwards touch sequences that start inside given bounds to a delegate view, rewriting each
 * forwarded event's location in place. Positions inside the bounds widened by the touch slop
 * become a point near the delegate's right edge at half its height, and positions outside become a
 * point beyond the view.
 */
package com.lannelor.shared.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;

public class TwsTouchDelegate extends TouchDelegate {
    
    public View mDelegateView;
    public Rect mBounds, mSlopBounds;
    public int mSlop;
    public boolean mDelegateTargeted;
    
    public TwsTouchDelegate(Rect bounds, View delegateView) {
        super(bounds, delegateView);
        mBounds = bounds;
        mSlop = ViewConfiguration.get(delegateView.getContext()).getScaledTouchSlop();
        mSlopBounds = new Rect(bounds);
        // A negative inset grows the bounds by the slop on every side.
        mSlopBounds.inset(-mSlop, -mSlop);
        mDelegateView = delegateView;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        boolean sendToDelegate = false;
        boolean hit = true;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Only a down inside the exact bounds starts forwarding; later events are checked
            // against the wider slop bounds.
            mDelegateTargeted = mBounds.contains(x, y);
            if (mDelegateTargeted) {
                sendToDelegate = true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE:
            if (mDelegateTargeted) {
                sendToDelegate = true;
                if (!mSlopBounds.contains(x, y)) {
                    hit = false;
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mDelegateTargeted) {
                sendToDelegate = true;
                hit = true;
                mDelegateTargeted = false;
            }
            break;
        }

        if (sendToDelegate) {
            if (hit) {
                event.setLocation(mDelegateView.getWidth() * 0.99f, mDelegateView.getHeight() / 2);
            } else {
                // Twice the slop above and left of the view lies outside it, so the delegate sees
                // the pointer leave.
                event.setLocation(-(mSlop * 2), -(mSlop * 2));
            }
            return mDelegateView.dispatchTouchEvent(event);
        }
        return false;
    }
    
}
