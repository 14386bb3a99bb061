/*
 * RecyclerView for fixed-column tables that locks each touch gesture to one axis and switches the
 * adapter's refresh pace while the user interacts. Every intercepted or handled touch passes
 * through eventManipulation. On DOWN it blocks both axes on the FixedColumnTableLayoutManager and
 * sets the scroll pace; once the finger moves past TOLERANCE, only the dominant axis is enabled.
 * The scroll listener restores the normal pace and rebinds the adapter when scrolling goes idle.
 * m_manager and m_adapter are captured only through setLayoutManager and setAdapter. When stats
 * are enabled, timing wraps draw, measure, layout and invalidate.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.UiStatDataNano;
import com.lannelor.shared.util.BaseUIUtil;

import control.AllowedFeatures;

public class OneWayScrollPaceableRecyclerView extends RecyclerView {

    /**
     * Marks whether the current gesture's axis has been decided (SPEC) or not yet (UNSPEC).
     */
    private static final int SPEC = 0;
    private static final int UNSPEC = 1;
    /**
     * Movement in pixels allowed in either direction before the gesture is assigned an axis.
     */
    private static final int TOLERANCE = L.getDimensionPixels(R.dimen.watchlist_scroll_tolerance);

    /**
     * Fling velocities are cut to 82%: a 1000 px/s fling starts at 820 px/s.
     */
    private static final double FLING_SCALE = 0.82;
    private int m_scrollDir = UNSPEC;
    private float m_initX;
    private float m_initY;

    private int m_scrollState;

    private FixedColumnTableLayoutManager m_manager;
    /**
     * Horizontal scrolling is off by default in impact builds. The value is applied to the layout
     * manager when one is set and on each gesture.
     */
    private boolean m_allowHorizontalScroll = !AllowedFeatures.impactBuild();

    /**
     * m_pace is handed to the adapter while idle and m_scrollPace while touching or scrolling. A
     * non-positive m_pace turns pacing off entirely.
     */
    private long m_pace = BaseFixedColumnTableRowAdapter.DEFAULT_PACE;
    private long m_scrollPace = BaseFixedColumnTableRowAdapter.SCROLLING_PACE;
    private BaseFixedColumnTableRowAdapter m_adapter;
    private FixedColumnTableLayoutManager.IHScrollListener m_listener;

    private BaseFixedColumnTableRowAdapter.RowClickListener m_clickListener;


    public OneWayScrollPaceableRecyclerView(Context context) {
        super(context);
        // Instance field initializers run after super(...) returns, so m_scrollListener already
        // exists here even though it is declared further down.
        super.addOnScrollListener(m_scrollListener);
    }

    public OneWayScrollPaceableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.addOnScrollListener(m_scrollListener);
    }

    public OneWayScrollPaceableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.addOnScrollListener(m_scrollListener);
    }

    /**
     * The flag is stored for later gestures and for a layout manager set afterwards, and is pushed
     * to the current manager right away.
     */
    public void allowHorizontalScroll(boolean allow) {
        m_allowHorizontalScroll = allow;
        if (m_manager != null) m_manager.horizontalScrollAllowed(allow);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return super.onInterceptTouchEvent(eventManipulation(e));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(eventManipulation(e));
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling((int) (velocityX * FLING_SCALE), (int) (velocityY * FLING_SCALE));
    }

    /**
     * The guard tests m_pace, not the argument, so the scroll pace is also ignored whenever the
     * normal pace is disabled.
     */
    private void setPaceInAdapter(final long pace) {
        if (m_adapter != null && m_pace > 0) m_adapter.pace(pace);
    }

    @Override
    public void setLayoutManager(final LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof FixedColumnTableLayoutManager) {
            m_manager = (FixedColumnTableLayoutManager) layout;
            m_manager.horizontalScrollAllowed(m_allowHorizontalScroll);
        }
    }

    /**
     * Returns the same event unchanged. It exists only for its side effects on axis locking and
     * pacing, and it reads only the first pointer's coordinates.
     */
    private MotionEvent eventManipulation(MotionEvent event) {
        final MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        event.getPointerCoords(0, pc);
        switch (event.getAction()) {
            // Both axes stay blocked until the direction is known, so small jitter right after
            // touching does not move the table. The overscroll sum also restarts here.
            case MotionEvent.ACTION_DOWN:
                m_scrollDir = UNSPEC;
                if (m_manager != null) {
                    m_manager.horizontalScrollAllowed(false);
                    m_manager.verticalScrollAllowed(false);
                    m_manager.resetOverScrollSum();
                }
                m_initX = pc.x;
                m_initY = pc.y;
                setPaceInAdapter(m_scrollPace);
                break;

            case MotionEvent.ACTION_MOVE:
                if (m_scrollDir == UNSPEC) {
                    final float diffX = Math.abs(m_initX - pc.x);
                    final float diffY = Math.abs(m_initY - pc.y);
                    // With TOLERANCE 20, a move of dx 30, dy 10 picks horizontal (if allowed), and
                    // dx 10, dy 30 picks vertical. A tie goes vertical. The choice holds until the
                    // next DOWN.
                    if (diffX > TOLERANCE || diffY > TOLERANCE) {
                        final boolean vert = diffY >= diffX;
                        if (m_manager != null) {
                            m_manager.horizontalScrollAllowed(m_allowHorizontalScroll && !vert);
                            m_manager.verticalScrollAllowed(vert);
                        }
                        m_scrollDir = SPEC;
                    }
                }
                // fall through
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // MOVE falls through to here. While the list reports idle, for example a finger
                // resting before any scroll starts, the normal pace comes back. The scroll pace
                // therefore lasts only while RecyclerView is actually dragging or settling.
                if (m_scrollState == RecyclerView.SCROLL_STATE_IDLE) setPaceInAdapter(m_pace);
        }
        return event;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);

        // The adapter is kept only if it is a BaseFixedColumnTableRowAdapter and pacing is on.
        // Otherwise m_adapter is null, which also stops click-listener forwarding and
        // scroll-to-top handling. A click listener registered earlier is reapplied to the new
        // adapter.
        if (adapter instanceof BaseFixedColumnTableRowAdapter && m_pace > 0) {
            m_adapter = (BaseFixedColumnTableRowAdapter) adapter;
            m_adapter.pace(m_pace);
            if (m_clickListener != null) {
                m_adapter.setRowClickListener(m_clickListener);
            }
        } else {
            m_adapter = null;
        }
    }

    /**
     * The listener is kept so that an adapter set later also receives it.
     */
    public void setOnRowClickListener(final BaseFixedColumnTableRowAdapter.RowClickListener clickListener) {
        m_clickListener = clickListener;
        if (m_adapter != null) m_adapter.setRowClickListener(clickListener);
    }

    public void scrollToRow(int row) {
        final LayoutManager manager = getLayoutManager();
        if (manager instanceof FixedColumnTableLayoutManager) {
            ((FixedColumnTableLayoutManager) manager).scrollToRow(row);
        }
    }

    /**
     * The last DOWN may have left both axes blocked, so programmatic scrolls re-enable them first.
     * smoothScrollToPosition below enables only the vertical axis.
     */
    @Override
    public void smoothScrollBy(int dx, int dy) {
        if (m_manager != null) {
            m_manager.verticalScrollAllowed(true);
            m_manager.horizontalScrollAllowed(m_allowHorizontalScroll);
        }
        super.smoothScrollBy(dx, dy);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        if (m_manager != null) m_manager.verticalScrollAllowed(true);
        super.smoothScrollToPosition(position);
    }

    /**
     * When scrolling stops, the pace returns to normal and notifyDataSetChanged rebinds every row.
     * Any other state switches to the scroll pace.
     */
    private final RecyclerView.OnScrollListener m_scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
            m_scrollState = newState;
            final boolean idle = newState == SCROLL_STATE_IDLE;
            final long pace = idle ? m_pace : m_scrollPace;
            setPaceInAdapter(pace);
            if (idle && m_adapter != null) m_adapter.notifyDataSetChanged();
        }

        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        }
    };

    // ui statistic

    private final UiStatDataNano m_stat = UiStatDataNano.s_enabled ? new UiRecyclerStatDataNano(Color.CYAN) : null;
    /**
     * Stats exist only if UiStatDataNano.s_enabled was set when this view was built. The boolean
     * caches the null check for the hot drawing paths.
     */
    private final boolean m_countStat = m_stat != null;

    public class UiRecyclerStatDataNano extends UiStatDataNano {

        public UiRecyclerStatDataNano(int color) {
            super(color);
        }

        @Override
        public String getText() {
            // Adds the adapter's inflate count to the base stats text.
            return super.getText() + " inf:" + BaseFixedColumnTableRowAdapter.s_inflateCounter;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (m_countStat) m_stat.m_drawStat.enter();
        super.draw(canvas);
        if (m_countStat) m_stat.m_drawStat.exit();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (m_countStat) m_stat.paintStat(canvas, this, false);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        if (m_countStat) m_stat.m_measureStat.enter();
        super.onMeasure(widthSpec, heightSpec);
        if (m_countStat) m_stat.m_measureStat.exit();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (m_countStat) m_stat.m_layoutStat.enter();

        // The adapter's scroll-to-top request is consumed before layout, so this pass starts at
        // row 0. getAndClear makes the request fire only once.
        if (m_adapter != null && m_adapter.getAndClearRequestedScrollToTop()) scrollToRow(0);

        super.onLayout(changed, l, t, r, b);
        if (m_countStat) m_stat.m_layoutStat.exit();
    }

    @Override
    public void invalidate() {
        if (m_countStat) m_stat.m_invalidateStat.enter();
        super.invalidate();
        if (m_countStat) m_stat.m_invalidateStat.exit();
    }

    /**
     * Walks up the parents of child with BaseUIUtil.findParent and casts the result to this class.
     */
    public static OneWayScrollPaceableRecyclerView findChildParent(View child) {
        return (OneWayScrollPaceableRecyclerView) BaseUIUtil.findParent(child, OneWayScrollPaceableRecyclerView.class);
    }

    /**
     * Must be called only after a FixedColumnTableLayoutManager has been set, because m_manager is
     * used without a null check.
     */
    public void onRowsRemoved(int positionStart, int itemCount) {
        m_manager.onRowsRemoved(positionStart, itemCount);
    }

    public FixedColumnTableLayoutManager.IHScrollListener getHScrollListener() {
        return m_listener;
    }

    public void setHScrollListener(final FixedColumnTableLayoutManager.IHScrollListener listener) {
        m_listener = listener;
    }
}
