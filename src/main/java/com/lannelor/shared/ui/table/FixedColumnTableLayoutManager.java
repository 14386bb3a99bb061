/*
 * Lays out table rows for a RecyclerView: rows stack vertically, sticky header rows stay pinned at
 * the top, and the scrollable part of every row shifts horizontally by one shared offset.
 * fillTable does the core work. It scraps every attached view, collects the sticky headers above
 * m_firstVisibleRow, adds rows downward from the previous top until the height is filled,
 * backfills rows upward, and then lays the headers out from y=0. Vertical scrolls offset the
 * children, recompute m_firstVisibleRow and refill. Horizontal scrolls are clamped to the widest
 * row, and the unconsumed part is summed into swipe notifications for IHScrollListener. State such
 * as m_firstVisibleRow, m_horizontalOffset, m_headerHeight, m_fixedWidth and m_stickyRows is
 * shared by all these paths, and requestLayout leads back into fillTable through onLayoutChildren.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.component.IFixedColumnsWrapperLayout;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.StatDataNano;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public class FixedColumnTableLayoutManager extends RecyclerView.LayoutManager {
    public int m_screenWidth;
    /**
     * One third of the shortest screen side, in pixels; e.g. 1080 gives 356.4. Unconsumed
     * horizontal scroll must sum past this before a swipe is reported.
     */
    public static final float TOLERANCE = (float) (BaseUIUtil.screenShortestSide(SharedFactory.getTwsApp().instance()) * 0.33);

    /**
     * Both constants are pixel values: the shadow width comes from a dimension resource, and the
     * tolerance is 3 scaled by the display density. The shadow shows only once the horizontal
     * offset passes the tolerance.
     */
    public static final int FIXED_COLUMN_SHADOW_WIDTH = L.getDimensionPixels(R.dimen.fixed_column_shadow_width);
    public static final int FIXED_COLUMN_SHADOW_TOLERANCE = (int) (3 * BaseUIUtil.density());

    /**
     * Starts false. While false, scrollHorizontallyBy reports the whole dx as consumed without
     * moving anything.
     */
    public boolean m_horizontalScrollAllowed = false;

    /**
     * Starts false. While false, scrollVerticallyBy consumes nothing and returns 0.
     */
    public boolean m_verticalScrollAllowed = false;

    public interface IHScrollListener {
        void onSwipe(boolean in_end);
    }

    /**
     * Caps how far rows move in a single scrollVerticallyBy call; the value returned to
     * RecyclerView is not capped.
     */
    public final int m_maxScroll;

    /**
     * Adapter position of the first non-sticky row shown under the headers; recalcFirstVisibleRow
     * never sets it below m_stickyHeadersOnTop.
     */
    public int m_firstVisibleRow = 0;

    /**
     * While true, addRow measures every row; fillTable clears it at the end of each fill.
     */
    public boolean m_reAdjust;

    /**
     * Pixel width of the fixed columns. 0 means unknown, and fillTable or addRow then read it from
     * the first suitable FixedColumnRowLayout they meet.
     */
    public int m_fixedWidth;

    /**
     * Shared horizontal shift of scrollable content. Each scrollChildrenHorizontally(dx) subtracts
     * dx from it, and it is reported negated as the horizontal scroll offset.
     */
    public int m_horizontalOffset = 0;

    /**
     * Summed decorated height of the sticky headers attached by the last fill; rows whose bottom
     * lies below it count as visible.
     */
    public int m_headerHeight = 0;

    /**
     * True when the adapter's first row is a header. Position 0 then becomes sticky, and
     * findMaxWidthChild takes the last child.
     */
    public boolean m_headerAdded;

    /**
     * Null until the first fill or horizontal scroll reads the layout direction, then cached.
     */
    public Boolean m_isInRtl;

    public OrientationHelper m_orientationHelperVertical;

    public BaseFixedColumnTableRowAdapter m_adapter;

    public IHScrollListener m_listener;

    /**
     * Set after a state restore so the next fill pulls the restored offset back if content would
     * leave a gap at the edge.
     */
    public boolean m_recheckHorizontalOffset;

    /**
     * Static and shared by all instances. When set, every fillTable is timed, and the difference
     * divided by 1,000,000 is logged as milliseconds.
     */
    public static StatDataNano m_fillStat = null;

    /**
     * Horizontal dx left unconsumed, summed over consecutive calls. It resets when a call consumes
     * the whole dx or when a swipe is reported.
     */
    public int m_overScrollSum = 0;

    /**
     * Last adapter position added by the downward loop of fillTable.
     */
    public int m_lastVisibleRow = 0;

    /**
     * true = we swipe from bottom to top, the frame scrolls down and new elements are added and placed on the bottom of
     * the recycler view
     * false = we swipe from top to bottom, then new elements are added and placed on the top of the recycler view
     * null = we just layout or relayout the frame like resolution change or re-adjust number of columns or refresh frame
     * with activity data but we have no information about the scroll direction
     */
    public Boolean m_scrollDown = null;

    /**
     * Set by scrollToRow and cleared by every fillTable.
     */
    public boolean m_scrolledProgrammatically = false;

    /**
     * Passed by onLayoutChildren as the relayout flag of fillTable; when false, sticky headers are
     * neither measured nor laid out again.
     */
    public boolean m_reLayoutAllowed = true;

    /**
     * Sticky headers are added after all rows, so these counts occupy the highest child indices;
     * offsetChildrenVerticalInt relies on that to skip them. The second count is the run of
     * consecutive sticky positions starting at 0.
     */
    public int m_stickyHeadersOnScreen = 0;
    public int m_stickyHeadersOnTop = 0;

    /**
     * Set when updateStickyHeaderList moves m_firstVisibleRow, so the next relayout skips one
     * header-height correction.
     */
    public boolean m_firstVisibleRowChangedWithHeaderChange = false;

    /** rows with headers stick to the top - sticky headers */
    public List m_stickyRows = new ArrayList();

    /**
     * Caches the screen width as the default row width and turns auto-measure off.
     */
    public FixedColumnTableLayoutManager(Context context, int maxScroll) {
        m_maxScroll = maxScroll;
        m_screenWidth = BaseUIUtil.getScreenWidth(context);
        setMeasurementCacheEnabled(true);
        setAutoMeasureEnabled(false);
    }

    public FixedColumnTableLayoutManager(Context context, int maxScroll, int width) {
        this(context, maxScroll);

        // the rows use a width narrower than the screen by the given amount
        m_screenWidth -= width;
    }

    /**
     * Rows fill the parent width and wrap their content height.
     */
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A null direction tells fillTable this is a relayout, not a scroll. The orientation helper is
     * created lazily and is used only by the scrollbar computations.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        m_scrollDown = null;
        fillTable(recycler, m_reLayoutAllowed);
        if (m_orientationHelperVertical == null) {
            m_orientationHelperVertical = OrientationHelper.createOrientationHelper(this, RecyclerView.VERTICAL);
        }
    }

    /**
     * Saves only the first row and the horizontal offset; onRestoreInstanceState reads the same
     * two keys back.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle ret = new Bundle();
        ret.putInt("first_visible_row", m_firstVisibleRow);
        ret.putInt("horizontal_offset", m_horizontalOffset);
        return ret;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Anything other than a Bundle is ignored. A restore flags a horizontal recheck and
        // requests layout, so fillTable rebuilds from the restored row.
        if (state instanceof Bundle) {
            m_firstVisibleRow = ((Bundle) state).getInt("first_visible_row");
            m_horizontalOffset = ((Bundle) state).getInt("horizontal_offset");
            m_recheckHorizontalOffset = true;
            requestLayout();
        }
    }

    /**
     * Both axes report true; whether a scroll really moves anything is decided inside
     * scrollHorizontallyBy and scrollVerticallyBy.
     */
    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    /**
     * Clamps dx so the widest row never leaves a gap. For dx<0 with left -50 and dx -80,
     * min(30,0)=0 gives scrolled -50. For dx>0 with right 1200, width 1080 and dx 200,
     * max(1000,1080)=1080 gives scrolled 120.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (m_isInRtl == null) {
            m_isInRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        int screenWidth = getWidth();
        if (m_horizontalScrollAllowed) {
        int scrolled = 0;
        View view = findMaxWidthChild();
        if (view != null) {
            if (dx < 0) {
                int decoratedLeft = getDecoratedLeft(view);
                scrolled = decoratedLeft - Math.min(decoratedLeft - dx, 0);
            } else {
                int decoratedRight = getDecoratedRight(view);
                scrolled = decoratedRight - Math.max(decoratedRight - dx, screenWidth);
            }
        }
        scrollChildrenHorizontally(scrolled);
        // Shadows are refreshed after every move because their visibility depends on the new
        // offset.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            updateFixedColumnShadow(getChildAt(i), m_isInRtl);
        }
        // The leftover part of dx accumulates while the user keeps pushing against the edge, e.g.
        // scrolled 120 of dx 200 adds 80.
        if (scrolled != dx) {
            m_overScrollSum += (dx - scrolled);
        } else {
            m_overScrollSum = 0;
        }
        Boolean notify = null;
        // Direction is mirrored: in LTR a positive sum past TOLERANCE reports an end swipe, and in
        // RTL the negative sum does.
        if (m_isInRtl) {
            if (m_overScrollSum > TOLERANCE) {
                notify = false;
            } else if (m_overScrollSum < -TOLERANCE) {
                notify = true;
            }
        } else {
            if (m_overScrollSum > TOLERANCE) {
                notify = true;
            } else if (m_overScrollSum < -TOLERANCE) {
                notify = false;
            }
        }
        if (notify != null) {
            m_overScrollSum = 0;
            final View v = getChildAt(0);
            if (v != null) {
                // The first child's parent is cast to OneWayScrollPaceableRecyclerView.
                final OneWayScrollPaceableRecyclerView recyclerView = (OneWayScrollPaceableRecyclerView) v.getParent();
                // A swipe is reported only when the list is not settling from a fling. Horizontal
                // scrolling stays blocked until the posted runnable has notified the listener.
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING) {
                    m_horizontalScrollAllowed = false;
                    final Boolean isEndPageSwipe = notify;
                    recyclerView.getHandler().post(new Runnable() {
                        public void run() {
                            // stop any ongoing scroll before notifying the swipe
                            recyclerView.stopScroll();
                            FixedColumnTableLayoutManager.this.notify(isEndPageSwipe);
                            m_horizontalScrollAllowed = true;
                        }
                    });
                    scrolled = 0; // do not scroll as we notify a swipe attempt
                }
            }
        }
        return scrolled;
        } else {
            return dx;
        }
    }

    /**
     * Shifts every movable child left by dx; screen-width rows and fixed-only rows stay put. Rows
     * with scrollable columns also receive dx through moveFixedHorizontally before the whole view
     * is offset. The shared offset changes even when no child moves.
     */
    public final void scrollChildrenHorizontally(int dx) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i);
            // do not move FixedColumnScreenWidthRowLayout horizontally
            if (v instanceof FixedColumnScreenWidthRowLayout) {
                continue;
            }
            if (v instanceof FixedColumnRowLayout) {
                FixedColumnRowLayout rowLayout = (FixedColumnRowLayout) v;
                boolean fixedColumnsLayout = rowLayout.isOnlyFixed() == false;
                if (fixedColumnsLayout) {
                    rowLayout.moveFixedHorizontally(dx);
                } else {
                    continue;
                }
            }
            v.offsetLeftAndRight(-dx);
        }
        m_horizontalOffset -= dx;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {

        // Disallowed vertical scrolling consumes nothing.
        if (!m_verticalScrollAllowed) {
            return 0;
        }

        int scrolled = dy;
        if (dy > 0) {
            m_scrollDown = true;
            int childCount = getChildCount();
            int itemCount = getItemCount();
            // When the rows from m_firstVisibleRow through the attached non-header children reach
            // the item count, the last item is attached, so scrolling stops at its bottom. E.g.
            // height 1000, last bottom 1150 and dy 300 give 150.
            if (m_firstVisibleRow + childCount - m_stickyHeadersOnScreen >= itemCount) {
                View v = findLastVisibleChild();
                if (v != null) {
                    int overhang = v.getBottom() - getHeight();
                    if (overhang > 0) {
                        // no blank space after the last item
                        scrolled = Math.min(overhang, dy);
                    } else {
                        scrolled = 0;
                    }
                } else {
                    scrolled = 0;
                }
            }
        } else {
            m_scrollDown = false;
            // At the top, the first row may not come down below the headers. E.g. header 120, row
            // top 80 and dy -100 give max(-40,-100) = -40.
            if (m_firstVisibleRow <= m_stickyHeadersOnTop) {
                View v = findFirstVisibleChild();
                if (v != null) {
                    scrolled = Math.max(v.getTop() - m_headerHeight, dy);
                } else {
                    scrolled = 0;
                }
            }
        }

        // the rows move by at most m_maxScroll per call
        int offset = scrolled;
        if (offset > m_maxScroll) {
            offset = m_maxScroll;
        } else if (offset < -m_maxScroll) {
            offset = -m_maxScroll;
        }
        if (offset != 0) {
            // Sticky headers are excluded so they stay pinned. Relayout is allowed only when the
            // number of sticky headers above the new first row differs from the number attached.
            offsetChildrenVerticalInt(-offset, true);
            recalcFirstVisibleRow();
            fillTable(recycler, stickyHeadersAbovePosition(m_firstVisibleRow).size() != m_stickyHeadersOnScreen);
        }
        return scrolled;
    }

    /**
     *
     * @param iOffset positive or negative offset for moving down or up
     * @param in_excludeStickyHeaders if we should move the sticky header rows or not
     */
    public final void offsetChildrenVerticalInt(int iOffset, boolean in_excludeStickyHeaders) {
        for (int i = getChildCount() - 1 - (in_excludeStickyHeaders ? m_stickyHeadersOnScreen : 0); i >= 0; i--) {
            View v = getChildAt(i);
            v.offsetTopAndBottom(iOffset);
        }
    }

    /**
     * The header height is passed so the pinned header row is left out of the estimated offset.
     */
    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        return ScrollbarHelper.computeScrollOffset(state, m_orientationHelperVertical, findFirstVisibleChild(),
                findLastVisibleChild(), this, true, false, m_headerHeight);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        return ScrollbarHelper.computeScrollExtent(state, m_orientationHelperVertical, findFirstVisibleChild(),
                findLastVisibleChild(), this, true);
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        return ScrollbarHelper.computeScrollRange(state, m_orientationHelperVertical, findFirstVisibleChild(),
                findLastVisibleChild(), this, true);
    }

    /**
     * The offset is negated; the extent excludes the fixed columns; the range comes from the
     * widest row.
     */
    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return -m_horizontalOffset;
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return getWidth() - m_fixedWidth;
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        View v = findMaxWidthChild();
        if (v != null) {
            if (v instanceof FixedColumnRowLayout) {
                return ((FixedColumnRowLayout) v).getHorizontalScrollRange();
            } else {
                return v.getWidth();
            }
        }
        return 0;
    }


    /**
     * Out-of-range rows are ignored. Nothing scrolls here: the row is stored, and the requested
     * layout builds from it.
     */
    public void scrollToRow(int row) {
        if (row < getItemCount() && row >= 0) {
            m_firstVisibleRow = row;
            m_scrolledProgrammatically = true;
            requestLayout();
        }
    }

    /**
     * Drops all views and caches the adapter. With a header row, the fixed width is learned later
     * from the measured header, and row 1 becomes the first row under it. Without one, the width
     * is computed up front from the adapter layout. The sticky list is then rebuilt.
     */
    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        removeAllViews();
        if (newAdapter instanceof BaseFixedColumnTableRowAdapter) {
            m_adapter = (BaseFixedColumnTableRowAdapter) newAdapter;
            m_headerAdded = m_adapter.firstRowAsHeader();
            if (! m_headerAdded) {
                m_fixedWidth = m_adapter.calcLeftMost(m_adapter.layout());
            }
            m_stickyHeadersOnScreen = 0;
            if (m_headerAdded) {
                m_firstVisibleRow = 1;
            }
        }
        updateStickyHeaderList();
    }

    /**
     * Starts from the top-most row reaching below the headers, then steps past sticky positions in
     * the scroll direction. E.g. with sticky rows {0,5} and that row at 5, scrolling down gives 6
     * and scrolling up gives 4. If the row's top is still below the headers, the row above counts
     * as first. The result is clamped to m_stickyHeadersOnTop.
     */
    public final void recalcFirstVisibleRow() {
        View v = findFirstVisibleChild();
        if (v != null) {
            int childPosition = getPosition(v);
            int stickyHeaderPos = childPosition;
            // recalc first visible row if it is a sticky header
            List stickyHeaders = stickyHeadersAbovePosition(m_firstVisibleRow);
            while (stickyHeaders.contains(stickyHeaderPos)) {
                if (m_scrollDown == null) { // prevent endless loop
                    break;
                }
                if (m_scrollDown) {
                    stickyHeaderPos++;
                } else {
                    stickyHeaderPos--;
                }
            }
            /** checks if the first row is displaying a sticky header or not */
            if (v.getTop() > m_headerHeight) { // we have a sticky header
                stickyHeaderPos--;
            }
            m_firstVisibleRow = stickyHeaderPos >= m_stickyHeadersOnTop ?
                    stickyHeaderPos : m_stickyHeadersOnTop;
        }
    }

    /**
     * Among children whose top is above the bottom edge, picks the greatest bottom; returns null
     * with no children.
     */
    public final View findLastVisibleChild() {
        View lastVisibleChild = null;
        int rectBottom = getHeight();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getTop() < rectBottom) {
                if (lastVisibleChild == null || lastVisibleChild.getBottom() < child.getBottom()) {
                    lastVisibleChild = child;
                }
            }
        }
        return lastVisibleChild;
    }

    /**
     * Picks the smallest top among children whose bottom reaches below the header area; ties go to
     * the taller child. Headers stacked from y=0 end at or above m_headerHeight, so they are never
     * chosen.
     */
    public final View findFirstVisibleChild() {
        View firstVisibleChild = null;
        int rectTop = 0;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child.getBottom() > m_headerHeight + rectTop) {
                if (firstVisibleChild == null || firstVisibleChild.getTop() > child.getTop() ||
                        (firstVisibleChild.getTop() == child.getTop() && firstVisibleChild.getBottom() < child.getBottom())) {
                    firstVisibleChild = child;
                }
            }
        }
        return firstVisibleChild;
    }

    /**
     * With a header row, the last child is returned without comparison. Otherwise the widest
     * non-GONE child is returned, or null when every width is 0.
     */
    public final View findMaxWidthChild() {
        // assume the header row is last child
        int last = getChildCount();
        if (m_headerAdded) {
            return getChildAt(last - 1);
        }

        View maxWidthChild = null;
        int lastChildMaxWidth = 0;
        for (int i = 0; i < last; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int childWidth = child.getWidth();
            if (childWidth > lastChildMaxWidth) {
                maxWidthChild = child;
                lastChildMaxWidth = childWidth;
            }
        }
        return maxWidthChild;
    }

    public final void fillTable(RecyclerView.Recycler recycler, boolean in_reLayoutAllowed)
    {
        if (m_isInRtl == null)
        {
            m_isInRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        if (m_fillStat != null) {
            m_fillStat.enter();
        }

        // The previous top and bottom rows bracket the range already laid out, and the old top is
        // where refilling restarts.
        View firstChild = findFirstVisibleChild();
        View lastChild = findLastVisibleChild();

        int lowerLimitChildPos = lastChild == null ? 0 : getPosition(lastChild);
        int higherLimitChildPos = firstChild == null ? Integer.MAX_VALUE : getPosition(firstChild);

        int lastBottom = firstChild != null ? getDecoratedTop(firstChild) : 0;

        // Every view is scrapped. Rows come back from the recycler below, and whatever is left is
        // recycled at the end.
        detachAndScrapAttachedViews(recycler);

        // Sticky headers are fetched and measured now but attached only after all rows, so they
        // draw over rows and take the last child indices.
        List stickyHeaders = stickyHeadersAbovePosition(m_firstVisibleRow);
        m_stickyHeadersOnScreen = stickyHeaders.size();

        int headerHeight =0;
        List<View> views = new ArrayList<View>();
        boolean bMeasured = false;
        for (Integer i: (List<Integer>) stickyHeaders) {
            View view;
            try {
                // An invalid header position aborts this fill with the views still scrapped and
                // asks for another layout.
                view = recycler.getViewForPosition(i);
            } catch (IndexOutOfBoundsException e) {
                // the position is no longer valid in the recycler
                S.err(e.getMessage());
                requestLayout();
                return;
            }
            // Header rows lacking a fixed width get the known one before measuring.
            if (in_reLayoutAllowed) {
                if (view instanceof FixedColumnRowLayout && m_fixedWidth > 0) {
                    FixedColumnRowLayout rowLayout = (FixedColumnRowLayout) view;
                    if (rowLayout.getFixedWidth() == 0) {
                        rowLayout.fixedWidth(m_fixedWidth);
                    }
                }
                measureChildWithMargins(view, 0, 0);
            }
            headerHeight += getDecoratedMeasuredHeight(view);
            // Without a known width, the first header row supplies it minus the shadow width, and
            // the headers are flagged for a second measure after they are attached.
            if (m_fixedWidth == 0 && view instanceof FixedColumnRowLayout){
                bMeasured = true;
                m_fixedWidth = ((FixedColumnRowLayout) view).getFixedWidth() - FIXED_COLUMN_SHADOW_WIDTH;
            }
            views.add(view);
        }

        /** header height adjustment */
        if (m_scrollDown == null) {
            if (m_headerAdded == false && headerHeight != m_headerHeight && !m_firstVisibleRowChangedWithHeaderChange) {
                lastBottom += (headerHeight - m_headerHeight);
            } else if (m_headerHeight != 0 && m_headerHeight != headerHeight) {
                lastBottom += (headerHeight - m_headerHeight);
            }
        }
        m_firstVisibleRowChangedWithHeaderChange = false; // reset
        m_headerHeight = headerHeight;

        // without a previous first child the rows start below the sticky headers
        if (firstChild == null) {
            lastBottom = headerHeight;
        }

        int bottom = getHeight();
        int itemCount = getItemCount();

        // to avoid waiting for the additional layout call, clear the stickyHeader from m_firstVisibleRow
        if (m_scrollDown == null) {
            // Stepping past sticky positions here keeps a header from also being laid out as a
            // normal row.
            while (stickyHeaders.contains(m_firstVisibleRow)) {
                m_firstVisibleRow++;
            }
        }

        // If rows were removed below the first row, the start falls back to the last item, but
        // only when there are more items than sticky headers.
        if (m_firstVisibleRow >= itemCount) {
            boolean en = Control.logAll();
            if (en) {
                S.err(" all visible rows removed at once: m_firstVisibleRow=" +
                        m_firstVisibleRow + "; itemCount=" + itemCount);
            }
            if (itemCount > stickyHeaders.size()) { // make at least one last row visible
                m_firstVisibleRow = itemCount - 1;
                if (en) {
                    S.err("  make at least one last row visible on the screen: " +
                            "set m_firstVisibleRow to " + m_firstVisibleRow);
                }
            }
        }
        // The last position starts at its old value, so it stays unchanged if no row is added.
        int lastVisibleRow = m_lastVisibleRow;
        int firstVisibleRow = m_firstVisibleRow;
        // Adds rows downward until the bottom edge is passed or the items run out; each call
        // returns the new bottom.
        while (lastBottom < bottom && firstVisibleRow < itemCount) {

            // measure rows outside the previously laid out range
            boolean measure = in_reLayoutAllowed || firstVisibleRow - 1 >= lowerLimitChildPos || firstVisibleRow <= higherLimitChildPos;
            try {
                lastBottom = addRow(recycler, lastVisibleRow = firstVisibleRow, lastBottom, measure, m_isInRtl);
                firstVisibleRow = lastVisibleRow + 1;
            } catch (IndexOutOfBoundsException e) {
                S.err("FixedColumnTableLayoutManager.fillTable IndexOutOfBoundsException:" + e.getMessage(), e);
                m_firstVisibleRow = 0;
                requestLayout();
                return;
            }
        }

        if (lastVisibleRow != m_lastVisibleRow) {
            m_lastVisibleRow = lastVisibleRow;
        }

        // If the last item ends above the bottom edge, every row moves down to close the gap, e.g.
        // bottom 1000 and last bottom 850 give dy 150. This happens only when the first row lies
        // past the sticky headers.
        View lastChild2 = findLastVisibleChild();
        if (lastChild2 != null) {
            int lastBottom2 = getDecoratedBottom(lastChild2);
            int lastPos = getPosition(lastChild2);
            if (lastBottom2 < bottom && lastPos >= itemCount - 1) { // we have empty area/gap at the bottom
                boolean en = Control.logAll();
                if (en && m_firstVisibleRow > 0) {
                    S.err(" bottom of last visible row is above recycler bottom = we have empty area/gap at the bottom");
                    S.err("  lastBottom=" + lastBottom2 + "; height=" + bottom + "; m_firstVisibleRow=" + m_firstVisibleRow +
                            "; m_stickyHeadersOnScreen=" + m_stickyHeadersOnScreen);
                }
                // move all rows down:
                if (m_firstVisibleRow > m_stickyHeadersOnScreen) {
                    int dy = -lastBottom2 + bottom;
                    if (en) {
                        S.err("   move all rows down: dy=" + dy);
                    }
                    if (! isPendingDataLoad()) {
                        offsetChildrenVerticalInt(dy, false);
                    }
                }
            }
        }

        m_scrolledProgrammatically = false;

        //======= add rows to the top while m_firstVisibleRow > m_stickyHeadersOnTop (the first header row)

        View topVisibleChild = findFirstVisibleChild();
        // Backfills upward: while the top row starts below the headers, the row before it is
        // added. addRow places it above because its position equals m_firstVisibleRow, and it
        // becomes the last child, so it is the new top.
        while (topVisibleChild != null && getDecoratedTop(topVisibleChild) > m_headerHeight &&
                m_firstVisibleRow > m_stickyHeadersOnTop){
            m_firstVisibleRow--;
            addRow(recycler, m_firstVisibleRow, getDecoratedTop(topVisibleChild),
                    true, m_isInRtl);
            topVisibleChild = getChildAt(getChildCount() - 1);
        }

        // If a gap remains with no earlier rows, everything moves up to meet the headers, e.g.
        // header 120 and top 200 give dy -80.
        if (topVisibleChild != null && getDecoratedTop(topVisibleChild) > m_headerHeight &&
                m_firstVisibleRow <= m_stickyHeadersOnTop) {
            int dy = -getDecoratedTop(topVisibleChild) + m_headerHeight;
            offsetChildrenVerticalInt(dy, false);
        }

        // Headers stack from y=0. Screen-width and fixed-only headers span m_screenWidth from 0.
        // In LTR other headers start at the offset; in RTL their right edge sits at m_screenWidth
        // plus the offset.
        int addViewTop = 0;
        for (View tmpView : views) {
            addView(tmpView);
            updateFixedColumnShadow(tmpView, m_isInRtl);
            if (bMeasured) {
                // Measures again with unspecified specs now that the fixed width is set.
                tmpView.measure(0, 0);
            }
            if (in_reLayoutAllowed) {
                int L, R;
                boolean isHeaderLayout = ((tmpView instanceof FixedColumnScreenWidthRowLayout) ||
                        tmpView instanceof FixedColumnRowLayout && ((FixedColumnRowLayout) tmpView).isOnlyFixed());
                int width = isHeaderLayout ?
                        m_screenWidth :
                        getDecoratedMeasuredWidth(tmpView);
                if (m_isInRtl) {
                    L = (isHeaderLayout ? m_screenWidth : m_screenWidth + m_horizontalOffset) - width;
                    R = L + width;
                } else {
                    L = isHeaderLayout ? 0 : m_horizontalOffset;
                    R = L + width;
                }
                int T = addViewTop;
                int B = addViewTop + getDecoratedMeasuredHeight(tmpView);
                layoutDecorated(tmpView, L, T, R, B);
                addViewTop = B;
            }
        }

        // The forced re-measure lasts a single fill, and the horizontal recheck runs only when
        // flagged.
        m_reAdjust = false;
        if (m_recheckHorizontalOffset)
        {
            recheckHorizontalOffset(m_isInRtl);
        }

        // recycle the views left in the scrap list
        List<RecyclerView.ViewHolder> scrapList = recycler.getScrapList();
        if (!scrapList.isEmpty()) {
            for (int i = scrapList.size() - 1; i >= 0; i--) {
                recycler.recycleView(scrapList.get(i).itemView);
            }
        }

        if (m_fillStat != null) {
            // The timer difference divided by 1,000,000 is logged as milliseconds.
            long diff = m_fillStat.exit() / 1000000;
            S.err("fill in " + diff + "ms");
        }

    }

    /**
     * Pulls content back when the restored offset leaves a gap. In LTR it finds the farthest
     * scrollable end; with width 1080, end 900 and offset -300 it scrolls by -min(180,300),
     * raising the offset to -120. RTL mirrors this with the smallest start, and an end of 0 is
     * ignored. The flag is cleared even with no children.
     */
    public final void recheckHorizontalOffset(boolean in_isInRtl)
    {
        int childCount = getChildCount();
        if (childCount > 0)
        {
            int dx;
            if (in_isInRtl) // in_isInRtl
            {
                dx = m_screenWidth + 1;
                for (int i = 0; i < childCount; i++)
                {
                    final View child = getChildAt(i);
                    int childX;
                    if (child instanceof FixedColumnRowLayout)
                    {
                        FixedColumnRowLayout layout = (FixedColumnRowLayout) child;
                        childX = layout.getScrollableEnd();
                        if (childX == 0)
                        {
                            childX = Integer.MAX_VALUE;
                        }
                    }
                    else
                    {
                        childX = child.getLeft();
                    }
                    dx = Math.min(dx, childX);
                }
                if (dx < m_screenWidth && dx > 0)
                {
                    int horizontalOffset = m_horizontalOffset;
                    if (horizontalOffset > 0)
                    {
                        dx = Math.min(dx, horizontalOffset);
                        scrollChildrenHorizontally(dx);
                    }
                }
            }
            else // ! in_isInRtl
            {
                dx = -1;
                for (int i = 0; i < childCount; i++)
                {
                    final View child = getChildAt(i);
                    int childX;
                    if (child instanceof FixedColumnRowLayout)
                    {
                        FixedColumnRowLayout layout = (FixedColumnRowLayout) child;
                        childX = layout.getScrollableEnd();
                        if (childX > 0)
                        {
                            childX += child.getLeft();
                        }
                    }
                    else
                    {
                        childX = child.getRight();
                    }
                    dx = Math.max(dx, childX);
                }
                if (dx > 0)
                {
                    int width = getWidth();
                    int horizontalOffset = m_horizontalOffset;
                    if (width - dx > 0 && horizontalOffset < 0)
                    {
                        dx = Math.min(width - dx, -horizontalOffset);
                        scrollChildrenHorizontally(-dx);
                    }
                }
            }
        }
        m_recheckHorizontalOffset = false;
    }

    /**
     * @return new bottom
     */
    public final int addRow(RecyclerView.Recycler recycler, int pos, int lastBottom, boolean measure, boolean in_isInRtl) {
        // The view is attached as the last child and measured only when asked or while a readjust
        // is pending.
        View view = recycler.getViewForPosition(pos);
        addView(view);
        if (measure || m_reAdjust) {
            measureChildWithMargins(view, 0, 0);
        }

        updateFixedColumnShadow(view, in_isInRtl);

        // The first row whose view type is neither 1 nor 2 supplies an unknown fixed width.
        if (m_fixedWidth == 0) {
            int type = getItemViewType(view);
            if (
                    type != 1 &&
                    type != 2 &&
                    view instanceof FixedColumnRowLayout
                    ) {
                m_fixedWidth = ((FixedColumnRowLayout) view).getFixedWidth();
            }
        }
        int L, R;
        // Rows are at least wide enough to reach the edge. In LTR with offset -200, measured width
        // 900 and screen 1080, L=-200 and the width is max(900,1280), so R=1080. RTL anchors R at
        // the screen width plus the offset instead.
        boolean isHeaderLayout = (view instanceof FixedColumnScreenWidthRowLayout ||
                (view instanceof FixedColumnRowLayout) && ((FixedColumnRowLayout) view).isOnlyFixed());
        if (in_isInRtl) {
            R = m_screenWidth +
                    (isHeaderLayout ? 0
                            : m_horizontalOffset);
            int width = isHeaderLayout ? m_screenWidth : Math.max(getDecoratedMeasuredWidth(view), R);
            L = R - width;
        } else {
            L = isHeaderLayout ? 0 : m_horizontalOffset;
            int width = isHeaderLayout ? m_screenWidth : Math.max(getDecoratedMeasuredWidth(view), m_screenWidth - L);
            R = L + width;
        }
        int h = getDecoratedMeasuredHeight(view);
        int T = lastBottom;
        int B = lastBottom + h;

        // When placing the first row below the headers, lastBottom is the top of the existing row,
        // so the new row goes above it and the same value is returned. E.g. lastBottom 300 and h
        // 100 place it at 200..300.
        if (pos == m_firstVisibleRow && lastBottom > m_headerHeight) { // add row on top
            T -= h;
        } else {
            lastBottom = B; // add row on the bottom
        }

        // An unmeasured row keeps its previous bounds; only the returned bottom advances.
        if (measure) {
            layoutDecorated(view, L, T, R, lastBottom);
        }

        return lastBottom;
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        if (child instanceof FixedColumnRowLayout) {
            FixedColumnRowLayout flayout = (FixedColumnRowLayout) child;
            flayout.horizontalOffset(m_horizontalOffset);
            flayout.fixedWidth(m_fixedWidth);
            flayout.parentWidth(getWidth());
        }
        if (child instanceof FixedColumnScreenWidthRowLayout) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.width = m_screenWidth;
        }
    }

    /**
     * Does nothing without a listener; true means the end-side swipe.
     */
    public final void notify(boolean in_end) {
        if (m_listener != null) {
            m_listener.onSwipe(in_end);
        }
    }

    /**
     * The shadow shows once content has scrolled past the tolerance: a positive offset in RTL, a
     * negative one in LTR.
     */
    public final void updateFixedColumnShadow(View child, boolean isInRtl) {
        if (child instanceof IFixedColumnsWrapperLayout) {
            ((IFixedColumnsWrapperLayout) child).showShadow((isInRtl && m_horizontalOffset > FIXED_COLUMN_SHADOW_TOLERANCE) ||
                    (! isInRtl && m_horizontalOffset < -FIXED_COLUMN_SHADOW_TOLERANCE));
        }
    }

    /**
     * Vertical only: -1 when the target is above the first row, otherwise 1; null with no
     * children.
     */
    private PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) {
            return null;
        }
        final int firstChildPos = m_firstVisibleRow;
        final int direction = targetPosition < firstChildPos ? -1 : 1;
        return new PointF(0, direction);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       final int position) {
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return FixedColumnTableLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };
        // The target is shifted by the top sticky run, so callers count positions after those
        // headers.
        linearSmoothScroller.setTargetPosition(position + m_stickyHeadersOnTop);
        startSmoothScroll(linearSmoothScroller);
    }

    /**
     * Keeps the sticky positions at or before the given one, in list order, including the position
     * itself.
     */
    public final List stickyHeadersAbovePosition(int position) {
        List ret = new ArrayList();
        for (Object obj : m_stickyRows) {
            if ((int)obj <= position) {
                ret.add(obj);
            }
        }
        return ret;
    }

    /**
     * Rebuilds the sticky list from the header flag and the adapter, then counts the consecutive
     * run from 0; e.g. {0,1,4} gives 2. If fewer headers now sit above the first row than were
     * attached, the row shifts by the difference; e.g. 2 attached, 1 now and row 10 give row 9.
     */
    public void updateStickyHeaderList() {
        if (m_adapter == null) {
            return;
        }
        m_stickyRows.clear();
        if (m_headerAdded) {
            m_stickyRows.add(0);
        }

        List stickyRows = m_adapter.stickyHeadersExceptFirst();
        if (stickyRows != null) {
            m_stickyRows.addAll(stickyRows);
        }

        m_stickyHeadersOnTop = 0;
        // count header rows on top that stick together
        for (int i = 0; i < m_stickyRows.size(); i++) {
            if (m_stickyRows.contains(i)) {
                m_stickyHeadersOnTop++;
            } else {
                break;
            }
        }
        int stickyHeadersAbovePosition = stickyHeadersAbovePosition(m_firstVisibleRow).size();

        // shift the first visible row by the change in the number of sticky headers above it
        if (m_stickyHeadersOnScreen >= stickyHeadersAbovePosition) {
            m_firstVisibleRow = m_firstVisibleRow - (m_stickyHeadersOnScreen - stickyHeadersAbovePosition);
            m_firstVisibleRowChangedWithHeaderChange = true;
        }

        requestLayout();
    }

    /**
     * Only removals starting above the first row move it. E.g. start 3, count 4 and first row 5
     * overlap it, so the shift is 4-(7-5)=2, giving row 3. Start 1, count 2 give shift 2 and row
     * 3. The result never goes below 0.
     */
    public void onRowsRemoved(int in_start, int in_numOfRemoved) {
        if (in_start < m_firstVisibleRow) {
            int shift = in_start + in_numOfRemoved - 1 < m_firstVisibleRow ?
                    in_numOfRemoved :
                    in_numOfRemoved - (in_start + in_numOfRemoved - m_firstVisibleRow);
            m_firstVisibleRow = Math.max(m_firstVisibleRow - shift, 0);
        }
    }

    /**
     * Forces a re-measure and relearning of the fixed width on the next fill; no layout is
     * requested here.
     */
    public void reAdjust(boolean in_resetOffset) {
        m_reAdjust = true;
        m_fixedWidth = 0;
        if (in_resetOffset) {
            m_horizontalOffset = 0;
        }
    }

    public void verticalScrollAllowed(boolean allowed) {
        m_verticalScrollAllowed = allowed;
    }

    public void horizontalScrollAllowed(boolean allowed) {
        m_horizontalScrollAllowed = allowed;
    }

    public void setHScrollListener(IHScrollListener in_v) {
        m_listener = in_v;
    }

    public int lastVisibleRow() {
        return m_lastVisibleRow;
    }
    public void allowRelayout(boolean allowed) {
        m_reLayoutAllowed = allowed;
    }

    public int firstVisibleRow(){
        return m_firstVisibleRow;
    }

    public int visibleRowCount(){
        // This is the number of rows in the inclusive range between the two positions.
        return m_lastVisibleRow - m_firstVisibleRow + 1;
    }

    /**
     * Always false, so the bottom-gap shift in fillTable always applies.
     */
    public boolean isPendingDataLoad() {
        return false;
    }


    public void resetOverScrollSum() {
        m_overScrollSum = 0;
    }

    /**
     * Estimates scrollbar values from the laid-out rows using their average height.
     */
    public static abstract class ScrollbarHelper {
        /**
         * E.g. rows 5..14 over 1000 px average 100. itemsBefore is 5-1=4 because of the header,
         * and a start row at 70 under a 120 header adds 50, giving 450.
         */
        public static int computeScrollOffset(RecyclerView.State in_state, OrientationHelper in_orientation,
                                       View in_startChild, View in_endChild, RecyclerView.LayoutManager in_lm, boolean in_smoothScrollbarEnabled,
                                       boolean in_reverseLayout, int in_headerHeight) {
            final int itemCount = in_state.getItemCount();
            if (in_lm.getChildCount() == 0 || itemCount == 0 || in_startChild == null || in_endChild == null) {
                return 0;
            }
            final int minPosition = Math.min(in_lm.getPosition(in_startChild), in_lm.getPosition(in_endChild));
            final int maxPosition = Math.max(in_lm.getPosition(in_startChild), in_lm.getPosition(in_endChild));
            int itemsBefore;
            if (in_reverseLayout) {
                itemsBefore = Math.max(0, itemCount - maxPosition - 1);
            } else {
                itemsBefore = Math.max(0, minPosition);
            }
            if (in_headerHeight > 0) { // without the top header
                itemsBefore--;
            }
            if (!in_smoothScrollbarEnabled) {
                return itemsBefore;
            }
            final int laidOutArea = Math.abs(in_orientation.getDecoratedEnd(in_endChild) -
                    in_orientation.getDecoratedStart(in_startChild));
            final int itemRange = Math.abs(in_lm.getPosition(in_startChild)
                    - in_lm.getPosition(in_endChild)) + 1;
            final float avgSizePerRow = (float) laidOutArea / itemRange;
            return Math.round(itemsBefore * avgSizePerRow + (in_orientation.getStartAfterPadding() + in_headerHeight -
                    in_orientation.getDecoratedStart(in_startChild)));
        }

        /**
         * The pixel span from the start row's top to the end row's bottom, capped at the total
         * space.
         */
        public static int computeScrollExtent(RecyclerView.State in_state, OrientationHelper in_orientation,
                                       View in_startChild, View in_endChild, RecyclerView.LayoutManager in_lm, boolean in_smoothScrollbarEnabled) {
            if (in_lm.getChildCount() == 0 || in_state.getItemCount() == 0 || in_startChild == null || in_endChild == null) {
                return 0;
            }
            if (!in_smoothScrollbarEnabled) {
                return Math.abs(in_lm.getPosition(in_startChild) - in_lm.getPosition(in_endChild)) + 1;
            }
            // Carefully get the max distance from items range, in
            // case there are gaps between them.
            final int extend = in_orientation.getDecoratedEnd(in_endChild) - in_orientation.getDecoratedStart(in_startChild);
            return Math.min(in_orientation.getTotalSpace(), extend);
        }

        /**
         * Average row height times item count; e.g. 1000 px over 10 rows with 50 items gives 5000.
         */
        public static int computeScrollRange(RecyclerView.State in_state, OrientationHelper in_orientation,
                                      View in_startChild, View in_endChild, RecyclerView.LayoutManager in_lm, boolean in_smoothScrollbarEnabled) {
            final int itemCount = in_state.getItemCount();
            if (in_lm.getChildCount() == 0 || itemCount == 0 || in_startChild == null || in_endChild == null) {
                return 0;
            }
            if (!in_smoothScrollbarEnabled) {
                return itemCount;
            }
            // smooth scrollbar enabled. try to estimate height based on average child height.
            final int laidOutArea = in_orientation.getDecoratedEnd(in_endChild) - in_orientation.getDecoratedStart(in_startChild);
            final int laidOutRange = Math.abs(in_lm.getPosition(in_startChild) - in_lm.getPosition(in_endChild)) + 1;
            return (int) ((float) laidOutArea / laidOutRange * itemCount);
        }

    }

}
