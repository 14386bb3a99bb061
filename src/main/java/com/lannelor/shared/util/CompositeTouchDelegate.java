/*
 * TouchDelegate that forwards each touch event to a list of child TouchDelegates, each of which
 * enlarges the hit area of one view. The base class gets an empty rectangle, so only the child
 * delegates take part. Install it as a parent's touch delegate, then register child views with
 * addDelegate.
 */
package com.lannelor.shared.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CompositeTouchDelegate extends TouchDelegate {
    public static final Rect EMPTY_RECT = new Rect();
    public final List m_delegateList;

    public CompositeTouchDelegate(View view) {
        super(EMPTY_RECT,  view);
        m_delegateList = new ArrayList();
    }

    /**
     * The Rect's fields are taken as per-edge offsets, not as an absolute area.
     */
    public void addDelegate(View view, Rect outRect) {
        addDelegate(view, outRect.top, outRect.left, outRect.bottom, outRect.right);
    }

    /**
     * Runs after a post so that getHitRect reads the view's laid-out bounds; touches before the
     * runnable runs get no extended area. Each offset is added to its edge, so growing the area
     * needs negative top/left and positive bottom/right. For example, hit rect (10,10,50,50) with
     * -8,-8,8,8 becomes (2,2,58,58).
     */
    public void addDelegate(final View view, final int top, final int left, final int bottom, final int right) {
        view.post(new Runnable() {
            public void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);
                rect.right += right;
                rect.left += left;
                rect.top += top;
                rect.bottom += bottom;
                TouchDelegate delegate = new TouchDelegate(rect, view);
                m_delegateList.add(delegate);
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        float origX = event.getX();
        float origY = event.getY();
        boolean res = false;

        for (TouchDelegate delegate : (List<TouchDelegate>) m_delegateList) {
            // delegates may shift the event location, so restore it before each one
            event.setLocation(origX, origY);
            // The |= means every delegate still receives the event after one has consumed it; the
            // result is true if any delegate handled it.
            res |= delegate.onTouchEvent(event);
        }

        return res;
    }

    /**
     * Runnables already posted by addDelegate still append their delegate once they run, even
     * after clear().
     */
    public void clear() {
        m_delegateList.clear();
    }
}
