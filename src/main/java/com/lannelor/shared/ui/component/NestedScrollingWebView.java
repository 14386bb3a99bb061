/*
 * A WebView that acts as a nested-scrolling child, reporting its vertical scroll to a parent
 * through a NestedScrollingChildHelper. During a touch drag, onTouchEvent offers the raw-Y delta
 * to the parent first, splits the rest into a consumed part and an overscroll part, and dispatches
 * them. Scroll changes outside a drag, such as flings or page-driven scrolls, are reported from
 * onScrollChanged as brief non-touch nested scrolls. m_totalScrollY is the running position shared
 * by these paths and handed to the optional vertical scroll listener. When the XML attribute
 * enables it, overScrollBy also sends a local broadcast for each overscroll.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.NestedScrollingChild3;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.shared.R;

public class NestedScrollingWebView extends GuardedWebView implements NestedScrollingChild3 {
    public static final String OVERSCROLL_ACTION = "WebViewOverscrollAction";
    public static final String HORIZONTAL_OVERSCROLL = "WebViewHorizontalOverscroll";
    public static final String VERTICAL_OVERSCROLL = "WebViewVerticalOverscroll";

    /**
     * Stays null unless the sendBroadcastsOnOverScroll attribute is true, and overScrollBy
     * broadcasts only when it is set.
     */
    private LocalBroadcastManager m_localBroadcastManager;
    /**
     * Reused on every move; after dispatchNestedPreScroll, index 1 holds the vertical pixels the
     * parent consumed.
     */
    private final int[] m_scrollConsumed = new int[2];
    private final int[] m_offsetInWindow = new int[2];
    /**
     * Raw screen Y of the previous event; raw coordinates stay steady even when the parent moves
     * this view while consuming scroll.
     */
    private float m_lastY;
    private boolean m_isNestedScrolling;
    private IOnVerticalScrollChangeListener m_verticalScrollChangeListener;
    /**
     * Scroll position as reported to the parent and the listener; onScrollChanged snaps it back to
     * the real scroll Y.
     */
    private int m_totalScrollY = 0;
    /**
     * Holds the last scroll delta (t - oldt), not a position; it is sent as unconsumed scroll when
     * the page reaches the top.
     */
    private int m_lastScrollY = 0;
    private final NestedScrollingChildHelper m_childHelper;

    public NestedScrollingWebView(Context context) {
        super(context);
        // The helper must exist before setNestedScrollingEnabled, which delegates to it; the same
        // order holds in each constructor.
        m_childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
        init(context, null, 0);
    }

    public NestedScrollingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
        init(context, attrs, 0);
    }

    public NestedScrollingWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Views built in code have no attributes, so broadcasting stays off for them.
        if (attrs == null) {
            return;
        }
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NestedScrollingWebView, defStyleAttr, 0);
        try {
            if (ta.getBoolean(R.styleable.NestedScrollingWebView_sendBroadcastsOnOverScroll, false)) {
                m_localBroadcastManager = LocalBroadcastManager.getInstance(context);
            }
        } finally {
            ta.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int dy;
        int overscrollY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_lastY = event.getRawY();
                // Ends any touch nested scroll left over from an earlier gesture before starting a
                // new one.
                stopNestedScroll(ViewCompat.TYPE_TOUCH);
                m_isNestedScrolling = startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_isNestedScrolling) {
                    // Positive when the finger moves up, e.g. last Y 500 and now 480 gives dy =
                    // 20.
                    dy = Math.round(m_lastY - event.getRawY());
                    if (dispatchNestedPreScroll(0, dy, m_scrollConsumed, m_offsetInWindow, ViewCompat.TYPE_TOUCH)) {
                        // Keeps only what the parent left: if it consumed 15 of 20, dy becomes 5.
                        dy -= m_scrollConsumed[1];
                    }
                    m_lastY = event.getRawY();
                    int scrollY = getScrollY();
                    // Starts as the target scroll position and is then cut down to the part past
                    // the scroll bounds, or 0.
                    overscrollY = scrollY + dy;
                    if (dy > 0) {
                        int extent = computeVerticalScrollOffset();
                        // The offset is named extent here; prop is scrollY over it, or 1 when
                        // either is zero, and scales the max range. With range 2000 and extent 800
                        // the limit is 1200; at scrollY 1190 with dy 20, overscrollY 1210 becomes
                        // 10 and dy becomes 10.
                        float prop = (scrollY == 0 || extent == 0) ? 1 : ((float) scrollY / extent);
                        int range = (int) ((computeVerticalScrollRange() - computeVerticalScrollExtent()) * prop);
                        if (overscrollY >= range) {
                            overscrollY -= range;
                            dy = range - scrollY;
                        } else {
                            overscrollY = 0;
                        }
                    } else {
                        // Moving up past the top, e.g. scrollY 5 and dy -20, gives overscrollY
                        // -15; dy becomes -5 and -15 goes to the parent as unconsumed.
                        if (overscrollY <= 0) {
                            dy -= overscrollY;
                        } else {
                            overscrollY = 0;
                        }
                    }
                    // The parent gets dy as consumed and overscrollY as unconsumed; the running
                    // total advances by the consumed part only.
                    dispatchNestedScroll(0, dy, 0, overscrollY, m_offsetInWindow, ViewCompat.TYPE_TOUCH);
                    m_totalScrollY += dy;
                    notifyListener();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (m_isNestedScrolling) {
                    stopNestedScroll(ViewCompat.TYPE_TOUCH);
                    m_isNestedScrolling = false;
                }
                break;
        }
        // The WebView still receives every event and scrolls its own content; the nested dispatch
        // above only informs the parent.
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Outside a drag, the change is wrapped in its own non-touch nested scroll, started and
        // stopped here.
        if (!m_isNestedScrolling) {
            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_NON_TOUCH);
            // rem is the drift between the running total and the real position t; the total is
            // snapped to t and the drift is sent with dy. E.g. total 90, oldt 100, t 110: dy 10,
            // total 100, rem 10, dispatched 20.
            int dy = t - oldt;
            m_totalScrollY += dy;
            int rem = t - m_totalScrollY;
            m_totalScrollY += rem;
            // At t == 0 the previous delta is sent as unconsumed scroll, so the parent also sees
            // motion at the top.
            dispatchNestedScroll(0, dy + rem, 0, t == 0 ? m_lastScrollY : 0, m_offsetInWindow, ViewCompat.TYPE_NON_TOUCH);
            stopNestedScroll(ViewCompat.TYPE_NON_TOUCH);
        } else {
            // During a drag, onTouchEvent has already reported the movement, so only a gap between
            // the running total and the real position is sent.
            if (m_totalScrollY != t) {
                dispatchVertical(t);
            }
        }
        // Saved after the branch above, so that branch's t == 0 case uses the delta from the
        // previous change.
        m_lastScrollY = t - oldt;
        notifyListener();
    }

    /**
     * Sends the gap as consumed touch scroll and snaps the running total to t.
     */
    private int dispatchVertical(int t) {
        int dv = t - m_totalScrollY;
        dispatchNestedScroll(0, dv, 0, 0, m_offsetInWindow, ViewCompat.TYPE_TOUCH);
        m_totalScrollY += dv;
        return dv;
    }

    private void notifyListener() {
        if (m_verticalScrollChangeListener != null) {
            m_verticalScrollChangeListener.onVerticalScrollChanged(m_totalScrollY);
        }
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return m_childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Broadcasts on every call, zero deltas included, with both deltas as int extras under the
        // public keys.
        if (m_localBroadcastManager != null) {
            Intent i = new Intent(OVERSCROLL_ACTION);
            i.putExtra(HORIZONTAL_OVERSCROLL, deltaX);
            i.putExtra(VERTICAL_OVERSCROLL, deltaY);
            m_localBroadcastManager.sendBroadcast(i);
        }

        return super.overScrollBy(
                deltaX, deltaY,
                scrollX, scrollY,
                scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY,
                isTouchEvent);
    }

    // Nested Scroll implements

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        m_childHelper.setNestedScrollingEnabled(enabled);
    }

    /**
     * The overloads without a type go to the helper's own single-argument forms, which use touch
     * scrolling.
     */
    @Override
    public boolean startNestedScroll(int axes) {
        return m_childHelper.startNestedScroll(axes);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return m_childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, @Nullable int[] consumed, @Nullable int[] offsetInWindow) {
        return m_childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, @Nullable int[] offsetInWindow) {
        return m_childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public void stopNestedScroll() {
        m_childHelper.stopNestedScroll();
    }

    @Override
    public void stopNestedScroll(int type) {
        m_childHelper.stopNestedScroll(type);
    }

    @Override
    public boolean startNestedScroll(int axes, int type) {
        return m_childHelper.startNestedScroll(axes, type);
    }

    @Override
    public void onStopNestedScroll(@NonNull View target) {
        m_childHelper.onStopNestedScroll(target);
    }

    @Override
    public boolean hasNestedScrollingParent(int type) {
        return m_childHelper.hasNestedScrollingParent(type);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type) {
        return m_childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type);
    }

    @Override
    public void dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, @Nullable int[] offsetInWindow, int type, @NonNull int[] consumed) {
        m_childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type, consumed);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, @Nullable int[] consumed, @Nullable int[] offsetInWindow, int type) {
        return m_childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return m_childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return m_childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public void onDetachedFromWindow() {
        // The helper is told about the detach before the view's own handling runs.
        m_childHelper.onDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    public void setOnVerticalScrollChangeListener(IOnVerticalScrollChangeListener verticalScrollChangeListener) {
        this.m_verticalScrollChangeListener = verticalScrollChangeListener;
        // Called at once so a new listener gets the current position without waiting for a scroll.
        notifyListener();
    }

    public interface IOnVerticalScrollChangeListener {
        void onVerticalScrollChanged(int scrollY);
    }
}
