/*
 * A NestedScrollView whose touch scrolling, programmatic scrolling and size-change handling can
 * each be switched off through bit flags in m_stopScroll. Callers set and clear flags with
 * stopScroll and allowScroll. Touch events pass through allowScrolling, which also records whether
 * a finger is down. scrollTo, scrollBy and onSizeChanged check the same flags through
 * isScrollBitSet. Until the first onLayout sets LAYOUT_DONE, isScrollBitSet reports every flag as
 * set, so touches are consumed without scrolling and size changes are not passed on.
 */
package com.lannelor.shared.chart;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.BaseUIUtil;

public class XScroll extends NestedScrollView {
    public static final long USER_SCROLLING = 1 << 0;
    public static final long PROGRAMM_SCROLLING = 1 << 1;
    public static final long RESIZE = 1 << 2;
    public static final long USER_DOWN = 1 << 15;
    private static final long LAYOUT_DONE = 1 << 16;
    private static final float TOLERANCE = (float) (BaseUIUtil.screenLongestSide(SharedFactory.getTwsApp().instance()) * 0.12);

    private final OverScrollDetector m_overScrollDetector = new OverScrollDetector();
    private int m_paddingTop;
    private int m_paddingBottom;
    private IXScrollListener m_scrollListener;

    public XScroll(Context context) {
        super(context);
    }

    public XScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Flags accumulate with OR, so several callers can block independently; each bit stays set
     * until allowScroll clears that same bit.
     */
    public void stopScroll(long stopScrollFlags) {
        m_stopScroll |= stopScrollFlags;
        invalidate();
    }

    public void allowScroll(long allowScrollFlags) {
        m_stopScroll &= ~allowScrollFlags;
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // allowScrolling runs first on every event so the USER_DOWN bookkeeping happens even when
        // the parent is not asked to intercept.
        return allowScrolling( ev ) && super.onInterceptTouchEvent( ev );
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every path returns true, so this view keeps the gesture even while scrolling is blocked
        // or the parent throws IllegalArgumentException.
        if (allowScrolling(ev)) {
            try {
                return super.onTouchEvent( ev );
            }
            catch ( IllegalArgumentException e) {
                // We simply catch it
                return true;
            }
        }
        return true;
    }

    private boolean allowScrolling(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP) {
            m_overScrollDetector.clear();
        }

        // USER_DOWN records whether a finger is on the view; scrollTo and scrollBy let scrolling
        // through while it is set, even if PROGRAMM_SCROLLING is set.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE) {
            m_stopScroll &= ~USER_DOWN;
        }
        else if (action == MotionEvent.ACTION_DOWN){
            m_stopScroll |= USER_DOWN;
        }

        if (!isScrollBitSet(USER_SCROLLING)) {
            if (action == MotionEvent.ACTION_MOVE) {
                notifyListener( getScrollY(), ev );
            }
            return true;
        }
        else {
            return false;
        }
    }

    // Bit flags that block scrolling
    private long m_stopScroll;

    @Override
    public void scrollTo(int x, int y) {
        // Programmatic scrolls are dropped while PROGRAMM_SCROLLING is set unless a finger is
        // down. Before the first layout the USER_DOWN check also reports true, so these calls
        // reach the parent.
        if (!isScrollBitSet(PROGRAMM_SCROLLING) || isScrollBitSet(USER_DOWN)) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        if (!isScrollBitSet(PROGRAMM_SCROLLING) || isScrollBitSet(USER_DOWN)) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        m_stopScroll |= LAYOUT_DONE;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!isScrollBitSet(PROGRAMM_SCROLLING)) {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    /**
     * Scrollable distance of the first child against the height left after the stored insets,
     * floored at 0. Example: child 2000, view 1200 and insets 60 and 40 give 2000 - 1100 = 900.
     */
    private int getXScrollRange() {
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            return Math.max(
                    0,
                    child.getHeight()
                            - (getHeight() - m_paddingBottom - m_paddingTop)
            );
        }
        return 0;
    }

    @Override
    public boolean fitSystemWindows(Rect insets) {
        boolean result = super.fitSystemWindows(insets);
        // Insets are stored only when the parent consumed them; getXScrollRange subtracts them.
        if (result) {
            m_paddingBottom = insets.bottom;
            m_paddingTop = insets.top;
        }
        return result;
    }

    public void setOnScrollListener(IXScrollListener listener) {}

    public void notifyListener(int paceYScroll, MotionEvent ev) {}

    public interface IXScrollListener {
    }

    public boolean isScrollBitSet( long scrollFlag ) {
        // True if any requested bit is set, and also whenever LAYOUT_DONE is still clear,
        // regardless of the requested bits.
        return (m_stopScroll & scrollFlag ) > 0 || (m_stopScroll & LAYOUT_DONE ) == 0;
    }

    public static class OverScrollDetector {
        public OverScrollType m_lastReportedOverScroll = OverScrollType.NONE;

        public float m_overscrollDragStart = Float.MAX_VALUE;

        /**
         * Called on ACTION_UP to return to the no-overscroll state with an unset drag start.
         */
        public void clear() {
            m_lastReportedOverScroll = OverScrollType.NONE;
            m_overscrollDragStart = Float.MAX_VALUE;
        }
    }

    public enum OverScrollType {
        TOP_OVERSCROLLED, BOTTOM_OVERSCROLLED, NONE
    }
}
