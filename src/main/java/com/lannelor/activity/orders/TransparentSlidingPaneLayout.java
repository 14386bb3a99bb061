/*
 * Extends the sliding pane layout so it claims touches only over its second child, the right pane.
 * Elsewhere it returns false, so later events of a gesture that starts outside that pane are not
 * delivered to it. A slide listener sets a closed flag when the last slide offset was exactly 1.
 * onTouchEvent reads that flag, and a tap on the pane while the flag is clear closes the pane.
 */
package com.lannelor.activity.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import utils.S;

public class TransparentSlidingPaneLayout extends SlidingPaneLayout {

    private boolean m_touchWhenClosed;
    private boolean m_rightPanelClosed;
    private float m_histX;

    /**
     * The system touch slop in pixels; a press that moves further than this horizontally counts as
     * a drag.
     */
    private final int m_touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

    public TransparentSlidingPaneLayout(Context context) {
        super(context);
        init();
    }

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addPanelSlideListener(new SimplePanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Any offset other than exactly 1 clears the flag.
                m_rightPanelClosed = slideOffset == 1;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        float x = ev.getX();
        float y = ev.getY();
        // The right pane is taken to be child 1. While the closed flag is set, the hit test leaves
        // out its start-side padding.
        View rightPane = this.getChildAt(1);

        int action = ev.getActionMasked();
        // The flag is read before the superclass handles the event. On a down it is also saved in
        // m_touchWhenClosed, so a gesture that began with the flag set never closes the pane.
        boolean rightPaneClosed = this.m_rightPanelClosed;
        boolean isViewUnder = isViewUnder(rightPane, (int) x, (int) y, rightPaneClosed);

        // While the closed flag is set, an up over the pane is consumed without reaching the
        // superclass.
        if (action == MotionEvent.ACTION_UP && isViewUnder) {
            if (rightPaneClosed) {
                return true;
            }
            S.log("UP, touchWhenClosed=" + m_touchWhenClosed);
            // a tap (not a drag) on the open pane closes it
            if (!m_touchWhenClosed && Math.abs(x - m_histX) <= m_touchSlop) {
                this.closePane();
            }
        }


        boolean isHandled = super.onTouchEvent(ev);

        // Only a down over the pane returns the superclass result, and that result decides whether
        // the rest of the gesture arrives. Every other event returns false after the superclass
        // has seen it.
        if (action == MotionEvent.ACTION_DOWN) {
            this.m_touchWhenClosed = rightPaneClosed;
            // The down x is kept for the tap check: with a slop of 16, a down at 100 and an up at
            // 110 close the pane, while an up at 130 does not.
            this.m_histX = x;
            if (isViewUnder) {
                return isHandled;
            }
        }
        return false;
    }

    private boolean isViewUnder(View child, int x, int y, boolean withPadding) {
        // In right-to-left layouts the padded edge is the right one and the left bound is
        // exclusive. In left-to-right layouts with left 200 and padding 40, x must be at least 240
        // when padding counts and at least 200 otherwise.
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            int childRight = child.getRight();
            final int childRightPaddingRight = child.getPaddingRight();
            return x <= childRight - (withPadding ? childRightPaddingRight : 0)
                    && x > child.getLeft()
                    && y >= child.getTop()
                    && y < child.getBottom();
        } else {
            int childLeft = child.getLeft();
            final int childRightPaddingLeft = child.getPaddingLeft();
            return x >= childLeft + (withPadding ? childRightPaddingLeft : 0)
                    && x < child.getRight()
                    && y >= child.getTop()
                    && y < child.getBottom();
        }
    }
}
