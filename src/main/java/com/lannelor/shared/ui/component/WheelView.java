/*
 * A vertical wheel picker built on ScrollView. It shows a window of adapter items in a fixed set
 * of reused TextViews (m_visibleItems plus two) and only ever scrolls about one row away from a
 * rest offset. When a drag or fling goes past that, shiftAndPopulate moves the adapter's current
 * item, copies or refills row texts and scrolls back near rest. onInterceptTouchEvent,
 * onTouchEvent, CheckForTap and FlingRunnable share m_touchMode, and each fling frame is replayed
 * as a drag step. When scrolling goes idle the wheel snaps to the nearest row and listeners are
 * notified. Subclasses supply the row views, the value paint, the center and shadow drawing and
 * the row offset of the current item.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Layout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.lannelor.shared.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import utils.NumberUtils;

/**
 * Base scrollable wheel view.
 */

public abstract class WheelView extends ScrollView {
    // Unscrolled wheel state.
    private static final int TOUCH_MODE_REST = -1;
    // On touch (may become a click).
    private static final int TOUCH_MODE_DOWN = 0;
    // Item was clicked.
    private static final int TOUCH_MODE_TAPPED = 1;
    // Tap check has completed.
    private static final int TOUCH_MODE_DONE_WAITING = 2;
    // Tracking movement of dragging.
    private static final int TOUCH_MODE_SCROLL = 3;
    // Tracking movement of fling.
    private static final int TOUCH_MODE_FLING = 4;
    /**
     * Untyped list; notifyChangingListeners casts every entry to OnWheelChangedListener, so only
     * those may be added.
     */
    protected final List changingListeners = new LinkedList();
    protected Drawable m_centerDrawable;
    /**
     * 0 means no center drawable; it is read only while m_centerDrawable is still null.
     */
    protected int m_wheelItemSelectDrawableRes = 0;
    protected GradientDrawable m_topShadow;
    protected GradientDrawable m_bottomShadow;
    protected LinearLayout m_container;
    /**
     * Rows are refilled from the adapter only by shiftAndPopulate, which dereferences it, so an
     * adapter must be set before the first size change or scroll.
     */
    protected IWheelAdapter m_adapter = null;
    protected int m_labelOffset;
    /**
     * Taken from the first row's measured height in getDesiredHeight; stays 0 until a non-exact
     * height measure has run with rows present.
     */
    protected int m_itemHeight;
    protected int m_textFieldsCount;
    /**
     * Start color then the end color twice; GradientDrawable spaces the three colors evenly, so
     * the fade finishes halfway and the rest stays at the end color.
     */
    protected int[] m_shadowColors;
    protected int m_labelWidth = 0;
    /**
     * Set in calculateLayoutWidth from the widest expected text plus m_addItemsSpace.
     */
    protected int m_itemsWidth = 0;
    protected int m_paddingLeft;
    protected int m_paddingRight;
    protected TextPaint m_itemsPaint;
    protected TextPaint m_valuePaint;
    /**
     * Scroll Y at which the rows sit centered, recomputed by every shiftAndPopulate; e.g. 7 rows
     * of 40 px in a 200 px view give (280 - 200) / 2 = 40.
     */
    protected int m_origLocation;
    protected int m_addItemsSpace;
    protected int m_visibleItems = 5;
    /**
     * Integer.MAX_VALUE makes initResourcesIfNecessary skip setting a background.
     */
    protected int m_wheelBackgroundRes;
    protected int m_textSize;
    /**
     * Starts at 0, which equals OnScrollListener.SCROLL_STATE_IDLE, so an idle report before any
     * other state does nothing.
     */
    private int m_lastScrollState;
    // Last tracked touch Y position.
    private int m_lastY;
    // Where the touch event started.
    private int m_motionY;
    // Vertical correction applied when the scroll starts.
    private int m_motionCorrection;
    private Runnable m_pendingCheckForTap;
    /**
     * Created on the first fling and reused; centerAndPopulate cancels it when present.
     */
    private FlingRunnable m_flingRunnable;
    /**
     * Obtained on the first touch event and recycled on ACTION_UP or ACTION_CANCEL, so each
     * gesture gets a fresh tracker.
     */
    private VelocityTracker m_velocityTracker;
    // Used to track touch mode changes.
    private int m_touchMode = TOUCH_MODE_REST;
    // Maximum velocity.
    private int m_maximumVelocity;
    // Minimum velocity to initiate a fling, as measured in pixels per second.
    private int m_minimumVelocity;
    // Touch slop is used to determine if it is a real gesture or just a movement event.
    private int m_touchSlop;
    /**
     * Row TextViews in container order, rebuilt by initLayout; index i is the row shiftAndPopulate
     * fills with item currentItem - i + shiftToBottom.
     */
    private ArrayList m_textViews = new ArrayList();


    /**
     * init runs from the constructor, so overrides of initResources or initResourcesIfNecessary
     * run before a subclass's own field initializers.
     */
    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        m_touchSlop = configuration.getScaledTouchSlop();
        m_minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        // Flings are capped at a sixth of the platform's maximum fling speed.
        m_maximumVelocity = configuration.getScaledMaximumFlingVelocity() / 6;

        // Must come before initResourcesIfNecessary, which reads m_textSize, m_shadowColors and
        // the drawable ids set here.
        initResources(context.getResources());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added as this ScrollView's single child below; no
        // rows exist until setVisibleItems calls initLayout.
        m_container = (LinearLayout) inflater.inflate(R.layout.wheel_container, null, false);

        setFocusable(false);
        setFadingEdgeLength(0);
        addView(m_container);
        setVerticalScrollBarEnabled(false);

        initResourcesIfNecessary();
        // Stretches the container to at least the viewport height when its rows are shorter.
        setFillViewport(true);
    }

    /**
     * Sets defaults through the same setters callers use; text size and drawable ids only take
     * effect if set before initResourcesIfNecessary first builds the paints and the center
     * drawable.
     */
    protected void initResources(Resources resources) {
        textSize((int) resources.getDimension(R.dimen.wheel_text_size));
        m_addItemsSpace = (int) resources.getDimension(R.dimen.wheel_add_item_space);
        m_paddingLeft = m_paddingRight = (int) resources.getDimension(R.dimen.wheel_padding);
        m_labelOffset = (int) resources.getDimension(R.dimen.wheel_label_offset);

        int shadowColorStart = resources.getColor(R.color.wheel_shadow_gradient_start);
        int shadowColorEnd = resources.getColor(R.color.wheel_shadow_gradient_end);

        m_shadowColors = new int[]{shadowColorStart, shadowColorEnd, shadowColorEnd};
        wheelBackgroundRes(R.drawable.wheel_bg);
        wheelItemSelectDrawableRes(R.drawable.wheel_val);
    }

    /**
     * A new size changes m_origLocation, so any fling is stopped and the rows are recentred and
     * refilled.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerAndPopulate();
    }

    /**
     * Creates two spare rows beyond the visible count; the centering in shiftAndPopulate puts one
     * above and one below the visible window so partial rows show while scrolling.
     */
    private void initLayout() {
        m_container.removeAllViews();
        m_textViews.clear();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        m_textFieldsCount = m_visibleItems + 2;
        for (int i = 0; i < m_textFieldsCount; i++) {
            addAndInitTextView(createTextView(inflater));
        }
    }

    /**
     * Puts this row's typeface into the shared value paint and copies that whole paint into the
     * row, so the row draws with the value paint's settings; m_valuePaint keeps the typeface of
     * the last row added.
     */
    protected void addAndInitTextView(TextViewHolder textViewHolder) {
        TextView textView = textViewHolder.textView();
        m_textViews.add(textView);
        m_valuePaint.setTypeface(textView.getTypeface());
        textView.getPaint().set(m_valuePaint);
        m_container.addView(textViewHolder.component());
    }

    protected abstract TextViewHolder createTextView(LayoutInflater inflater);

    public IWheelAdapter getAdapter() {
        return m_adapter;
    }

    /**
     * Only invalidates; row texts stay as they are until the next shiftAndPopulate, such as on a
     * size change or a scroll.
     */
    public void setAdapter(IWheelAdapter adapter) {
        this.m_adapter = adapter;
        invalidate();
    }

    /**
     * Rebuilds the rows, which stay empty until the next shiftAndPopulate.
     */
    public void setVisibleItems(int count) {
        m_visibleItems = count;
        initLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }


    /**
     * Each listener receives this view and the two values as given; the only caller in this class
     * passes 0 and 0.
     */
    protected void notifyChangingListeners(int oldValue, int newValue) {
        for (Object changingListener : changingListeners) {
            ((OnWheelChangedListener) changingListener).onChanged(this, oldValue, newValue);
        }
    }

    /**
     * Each paint and drawable is built only while its field is null, so the calls from
     * calculateLayoutWidth on every measure reuse them, while the background is set again on each
     * call.
     */
    protected void initResourcesIfNecessary() {
        if (m_itemsPaint == null) {
            int justFlags = 0x21;
            m_itemsPaint = new TextPaint(justFlags);
            // The size is fixed when the paint is created; a later textSize call does not reach
            // it.
            m_itemsPaint.setTextSize(m_textSize);
        }

        if (m_valuePaint == null) {
            m_valuePaint = createValueTextPaint(m_textSize);
        }

        if (m_centerDrawable == null && m_wheelItemSelectDrawableRes != 0) {
            m_centerDrawable = AppCompatResources.getDrawable(getContext(), m_wheelItemSelectDrawableRes);
        }

        // Both shadows use the same colors with opposite orientations, so each starts from the
        // start color at its own outer edge.
        if (m_topShadow == null) {
            m_topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, m_shadowColors);
        }

        if (m_bottomShadow == null) {
            m_bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, m_shadowColors);
        }

        if (m_wheelBackgroundRes != Integer.MAX_VALUE) {
            setBackgroundResource(m_wheelBackgroundRes);
        }
    }

    protected abstract TextPaint createValueTextPaint(int textSize);

    /**
     * Takes the first row's measured height as m_itemHeight, a side effect onMeasure depends on,
     * and asks for m_visibleItems rows; e.g. 40 px rows and 5 visible give 200. With no rows it
     * yields 0 and falls back to the suggested minimum.
     */
    private int getDesiredHeight() {
        View view = m_container.getChildAt(0);

        int childHeight = 0;
        if (view != null) {
            childHeight = view.getMeasuredHeight();
        }
        m_itemHeight = childHeight;
        int desired = m_itemHeight * m_visibleItems;

        // Check against our minimum height
        return Math.max(desired, getSuggestedMinimumHeight());
    }

    /**
     * Computes the maximum text length of the items around the current one.
     *
     * @return the maximum width in text length.
     */
    private int getMaxTextLength() {
        // Returns a character count, which calculateLayoutWidth multiplies by the width of one
        // digit.
        IWheelAdapter adapter = getAdapter();
        if (adapter == null) {
            return 0;
        }

        int result;
        // A positive maximum from the adapter is used as is and skips the scan.
        int maxItemsCount = adapter.getMaximumLength();
        if (maxItemsCount > 0) {
            result = maxItemsCount;
        } else {
            String maxText = null;
            // Scans from half a window before the current item (clamped at 0) up to a full window
            // after it (clamped at the item count), keeping the longest non-null text; current
            // item 10 with 5 visible scans items 8 to 14.
            int addItems = m_visibleItems / 2;
            for (int i = Math.max(adapter.currentItem() - addItems, 0); i < Math.min(adapter.currentItem() + m_visibleItems, adapter.getItemsCount()); i++) {
                String text = adapter.getItem(i);
                if (text != null && (maxText == null || maxText.length() < text.length())) {
                    maxText = text;
                }
            }
            // With no text found the length is 0, and the items width becomes just
            // m_addItemsSpace.
            result = maxText != null ? maxText.length() : 0;
        }

        return result;
    }

    /**
     * Calculates control width and creates text layouts
     *
     * @param desiredWidth the input layout width
     * @param widthMode    the layout mode
     * @return the calculated control width
     */
    private int calculateLayoutWidth(int desiredWidth, int widthMode) {
        // Ensures m_itemsPaint exists, since the digit width below is measured with it.
        initResourcesIfNecessary();

        int width = desiredWidth;
        int maxLength = getMaxTextLength();
        if (maxLength > 0) {
            // Every character is taken as wide as the digit zero, rounded up; e.g. 3 characters at
            // 11.4 px give 3 × 12 = 36 px before m_addItemsSpace.
            @SuppressWarnings("SuspiciousNameCombination") float textWidth = (float) Math.ceil(Layout.getDesiredWidth("0", m_itemsPaint));
            m_itemsWidth = (int) (maxLength * textWidth);
        } else {
            m_itemsWidth = 0;
        }
        m_itemsWidth += m_addItemsSpace;

        m_labelWidth = 0;

        // EXACTLY keeps the given width. Otherwise the width is text plus padding, at least the
        // suggested minimum. AT_MOST falls back to the given width only when that is smaller.
        // UNSPECIFIED keeps the natural width and skips the split below.
        boolean recalculate = widthMode == MeasureSpec.EXACTLY;
        if (!recalculate) {
            width = m_itemsWidth;
            width += m_paddingLeft + m_paddingRight;
            width = Math.max(width, getSuggestedMinimumWidth());

            recalculate = widthMode == MeasureSpec.AT_MOST && desiredWidth < width;
            if (recalculate) {
                width = desiredWidth;
            }
        }

        // m_labelWidth is 0 here, so the else branch gives the items everything but the padding;
        // e.g. width 300, 8 px padding each side and label offset 10 give restWidth 274 and
        // m_itemsWidth 284.
        if (recalculate) {
            int restWidth = width - m_labelOffset - m_paddingLeft - m_paddingRight;
            if (restWidth <= 0) {
                m_labelWidth = m_itemsWidth = 0;
            }
            if (m_labelWidth > 0) {
                double newWidthItems = (double) m_itemsWidth * restWidth / (m_itemsWidth + m_labelWidth);
                m_itemsWidth = (int) newWidthItems;
                m_labelWidth = restWidth - m_itemsWidth;
            } else {
                m_itemsWidth = m_labelOffset + restWidth;
            }
        }

        return width;
    }

    /**
     * The width is fixed first and imposed as EXACTLY on the container, so the rows are measured
     * at that width before the height logic reads the first row.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        widthSize = calculateLayoutWidth(widthSize, widthMode);

        m_container.setMinimumWidth(widthSize);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        measureChild(m_container, widthMeasureSpec, heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Kept to detect whether getDesiredHeight changed the row height, which moves
        // m_origLocation.
        int prevHeight = m_itemHeight;
        int height;
        // With an EXACTLY height getDesiredHeight is not called, so m_itemHeight is not refreshed
        // in this pass.
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = getDesiredHeight();
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }

        setMeasuredDimension(widthSize, height);
        // recalculate offsets in case of the height changed
        if (prevHeight != m_itemHeight) {
            shiftAndPopulate(0, 0);
        }
    }

    /**
     * View.draw calls onDraw before dispatchDraw, so the center rect and shadows drawn here lie
     * beneath the row views.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (m_centerDrawable != null) {
            drawCenterRect(canvas);
        }

        drawShadows(canvas);
    }

    /**
     * Called only when the center drawable was loaded; drawShadows runs on every draw.
     */
    protected abstract void drawCenterRect(Canvas canvas);

    protected abstract void drawShadows(Canvas canvas);

    /**
     * Starts scrolling if the movement exceeds the touch slop.
     *
     * @param deltaY the scrolling value
     */
    private boolean startScrollIfNeeded(int deltaY) {
        // Movement must exceed the slop strictly. The distance at that moment goes to
        // m_motionCorrection so later steps count from where the slop was crossed, and parents are
        // told not to intercept the rest of the gesture. Returns whether scrolling began.
        if (Math.abs(deltaY) > m_touchSlop) {
            m_touchMode = TOUCH_MODE_SCROLL;
            m_motionCorrection = deltaY;
            reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    /**
     * Acts only on a real change of state. Going idle settles on the nearest row: more than half a
     * row from rest shifts the items one step that way, keeping the picture in place, and the
     * smooth scroll covers the rest. E.g. 40 px rows, rest 40, scroll 65: delta 25 exceeds 20, so
     * shiftAndPopulate(-15, -1) lands at 25 and the smooth scroll moves the last 15 px.
     */
    private void reportScrollStateChange(int newState) {
        if (newState != m_lastScrollState) {
            // scrolling is off
            if (newState == OnScrollListener.SCROLL_STATE_IDLE) {
                int delta = (getScrollY() - m_origLocation);
                if (Math.abs(delta) > (m_itemHeight >> 1)) {
                    int direction = (getScrollY() > m_origLocation) ? -1 : 1;
                    shiftAndPopulate((m_itemHeight - Math.abs(delta)) * direction, direction);
                }

                // Post the final scroll to fix position
                notifyChangingListeners(0, 0);
                smoothScrollTo(0, m_origLocation);
            }

            m_lastScrollState = newState;
        }
    }

    /**
     * The target is the current scroll minus originalY, the incremental step, so a finger moving
     * down 10 px lowers scrollY by 10. At item 0, or with the last full window shown, a move past
     * rest that would need items beyond the range snaps to rest. Within one row of rest the view
     * just scrolls; farther out, whole rows become an item shift and the remainder a pixel offset.
     */
    private void trackMotionScroll(int deltaY, int originalY) {
        final int scrollY = getScrollY() - originalY;
        if ((m_adapter.currentItem() == 0 && scrollY > m_origLocation) || (m_adapter.currentItem() + m_visibleItems == m_adapter.getItemsCount() && scrollY < m_origLocation)) {
            scrollTo(0, m_origLocation);
            return;
        }

        int newY = (m_origLocation - scrollY);
        if (scrollY < m_origLocation + m_itemHeight && scrollY >= m_origLocation - m_itemHeight) {
            scrollTo(0, scrollY);
        } else if (m_itemHeight > 0) {
            // E.g. 40 px rows, rest 40, target -5: newY 45 gives a shift of 1 item and -5 px, so
            // the rows move one item and the view lands at 35; / and % truncate toward zero, so
            // negative newY mirrors this.
            int shiftByPixels = -(newY % m_itemHeight);
            int shiftByItems = (newY / m_itemHeight);
            shiftAndPopulate(shiftByPixels, shiftByItems);
        }
    }

    /**
     * Stops a fling by dropping its queued frame and going idle (which may itself snap), then
     * recentres at m_origLocation with every row refilled.
     */
    void centerAndPopulate() {
        if (m_flingRunnable != null) {
            Handler handler = getHandler();
            if (handler != null) {
                handler.removeCallbacks(m_flingRunnable);
            }
            m_flingRunnable.endFling();
        }

        shiftAndPopulate(0, 0);
    }

    /**
     * Added to each row's item index in shiftAndPopulate, so it decides which row shows the
     * current item.
     */
    public abstract int calculateCurrentItemShiftToBottom();

    /**
     * Scroll adjusting method
     *
     * @param deltaY         scroll amount
     * @param itemDeltaShift items count to shift
     */
    private void shiftAndPopulate(int deltaY, int itemDeltaShift) {
        // Recomputes the rest offset, moves the current item by itemDeltaShift within range,
        // reuses the texts of rows that stay on screen, refills the rest from the adapter and
        // scrolls to rest plus deltaY. Rows with no matching item get an empty text; with no rows
        // only the scroll happens.
        m_origLocation = m_itemHeight * m_textFieldsCount;
        m_origLocation = (m_origLocation - getHeight()) / 2;

        // shift data if needed
        int lineFrom = 0;
        int newItemsCount = m_textFieldsCount;
        if (itemDeltaShift != 0) {
            // The new current item is clamped so the visible rows stay within the adapter range
            // before the shift is measured, so shift can be smaller than itemDeltaShift near either end.
            int newItem = NumberUtils.limit(m_adapter.currentItem() + itemDeltaShift, 0, Math.max(0, m_adapter.getItemsCount() - m_visibleItems));
            // shift is the change actually applied, and every later step uses it rather than
            // itemDeltaShift.
            int shift = newItem - m_adapter.currentItem();

            m_adapter.currentItem(newItem);

            // Copies go from the last row backward so each source row i - shift is read before it
            // is overwritten; with 7 rows and shift 2, rows 6..2 take the texts of rows 4..0 and
            // rows 0 and 1 are refilled below.
            if (shift > 0) {
                newItemsCount = Math.min(shift, m_textFieldsCount);
                // reuse texts of the lines that stay visible
                for (int i = m_textFieldsCount - 1; i >= newItemsCount; i--) {
                    TextView textView = (TextView) m_textViews.get(i);
                    textView.setText(((TextView) m_textViews.get(i - shift)).getText());
                    textView.requestLayout();
                }
            } else if (shift < 0) {
                // Copies go forward so each source row i - shift, further down, is read before it
                // is overwritten; with 7 rows and shift -2, rows 0..4 take rows 2..6 and rows 5
                // and 6 are refilled. A shift as large as the row count leaves lineFrom at 0, so
                // every row is refilled.
                lineFrom = Math.max(0, m_textFieldsCount + shift);
                for (int i = 0; i < lineFrom; i++) {
                    TextView textView = (TextView) m_textViews.get(i);
                    textView.setText(((TextView) m_textViews.get(i - shift)).getText());
                    textView.requestLayout();
                }
            }
        }

        // Item indices fall as the row index rises; e.g. current 10 and shiftToBottom 3 put item
        // 13 in row 0 and item 7 in row 6. When the applied shift is 0, every row is refilled.
        int firstLabelItem = m_adapter.currentItem();
        int shiftToBottom = calculateCurrentItemShiftToBottom();
        for (int i = lineFrom; i < newItemsCount; i++) {
            int itemIndex = firstLabelItem - i + shiftToBottom;
            String itemText = "";
            if (itemIndex >= 0 && itemIndex < m_adapter.getItemsCount()) {
                itemText = m_adapter.getItem(itemIndex);
            }

            TextView textView = (TextView) m_textViews.get(i);
            textView.setText(itemText);
            textView.requestLayout();
        }
        // invalidate
        scrollTo(0, m_origLocation + deltaY);
    }

    /**
     * Children see the touch until it moves past the slop in DOWN mode; then this returns true and
     * the rest goes to onTouchEvent. A down during a fling keeps FLING mode so onTouchEvent can
     * turn it into a drag, and Integer.MIN_VALUE in m_lastY marks that no drag step has been
     * taken.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (m_touchMode != TOUCH_MODE_FLING) {
                    m_motionY = y;
                    m_touchMode = TOUCH_MODE_DOWN;
                }
                m_lastY = Integer.MIN_VALUE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_touchMode == TOUCH_MODE_DOWN && startScrollIfNeeded(y - m_motionY)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                m_touchMode = TOUCH_MODE_REST;
                // An up seen here reports idle, which snaps to the nearest row if scrolling had
                // moved the view.
                reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                break;
        }
        return false;
    }

    /**
     * Every event feeds the velocity tracker. Returns true except for an edge-flagged down during
     * a fling, so the view keeps the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int y = (int) event.getY();
        if (m_velocityTracker == null) {
            m_velocityTracker = VelocityTracker.obtain();
        }
        m_velocityTracker.addMovement(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The fling's next frame sees SCROLL mode and stops; reporting TOUCH_SCROLL only
                // records the state, since only idle triggers a snap.
                if (m_touchMode == TOUCH_MODE_FLING) {
                    // Stopped a fling.  It is a scroll.
                    if (event.getEdgeFlags() != 0) {
                        return false;
                    }

                    m_touchMode = TOUCH_MODE_SCROLL;
                    m_motionCorrection = 0;
                    reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                } else {
                    m_touchMode = TOUCH_MODE_DOWN;

                    if (m_pendingCheckForTap == null) {
                        m_pendingCheckForTap = new CheckForTap();
                    }
                    // After the platform tap timeout CheckForTap checks whether the finger is
                    // still down without scrolling.
                    postDelayed(m_pendingCheckForTap, ViewConfiguration.getTapTimeout());
                }
                m_motionY = y;

                // Remembers the last rendered scroll Y position.
                m_lastY = Integer.MIN_VALUE;
                break;
            case MotionEvent.ACTION_MOVE: {
                switch (m_touchMode) {
                    case TOUCH_MODE_DOWN:
                    case TOUCH_MODE_TAPPED:
                    case TOUCH_MODE_DONE_WAITING:
                        int delta = y - m_motionY;
                        startScrollIfNeeded(delta);
                        break;
                    case TOUCH_MODE_SCROLL:
                        if (y != m_lastY) {
                            delta = y - m_motionY;
                            // The first step after scrolling starts uses the distance past the
                            // slop point; later steps use the motion since the last event. E.g.
                            // down at 100, slop crossed at 120 (correction 20), then moves to 125
                            // and 131 give steps of 5 and 6.
                            int correction = delta - m_motionCorrection;

                            int incrementalDeltaY = 0;
                            if (m_lastY != Integer.MIN_VALUE) {
                                incrementalDeltaY = y - m_lastY;
                            } else {
                                incrementalDeltaY = correction;
                            }

                            trackMotionScroll(correction, incrementalDeltaY);
                            m_lastY = y;
                        }
                        break;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                switch (m_touchMode) {
                    case TOUCH_MODE_DOWN:
                    case TOUCH_MODE_TAPPED:
                    case TOUCH_MODE_DONE_WAITING:
                        m_touchMode = TOUCH_MODE_REST;
                        break;
                    case TOUCH_MODE_SCROLL:
                        final VelocityTracker velocityTracker = m_velocityTracker;
                        // Pixels per second, capped at m_maximumVelocity; it is negated because
                        // FlingRunnable subtracts each new scroller position from the last, so a
                        // downward flick moves content like a downward drag.
                        velocityTracker.computeCurrentVelocity(1000, m_maximumVelocity);
                        int initialVelocity = (int) velocityTracker.getYVelocity();

                        if (Math.abs(initialVelocity) > m_minimumVelocity) {
                            if (m_flingRunnable == null) {
                                m_flingRunnable = new FlingRunnable();
                            }
                            m_flingRunnable.start(-initialVelocity);

                            reportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
                        } else {
                            // Too slow to fling: the drag ends and the idle report snaps to the
                            // nearest row.
                            m_touchMode = TOUCH_MODE_REST;
                            reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                        }
                        break;
                }

                if (m_velocityTracker != null) {
                    m_velocityTracker.recycle();
                    m_velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                m_touchMode = TOUCH_MODE_REST;
                if (m_velocityTracker != null) {
                    m_velocityTracker.recycle();
                    m_velocityTracker = null;
                }
                break;
        }
        return true;
    }

    public Drawable centerDrawable() {
        return m_centerDrawable;
    }

    /**
     * Read only by initResourcesIfNecessary, and only while m_centerDrawable is null.
     */
    public void wheelItemSelectDrawableRes(int resId) {
        m_wheelItemSelectDrawableRes = resId;
    }

    /**
     * Integer.MAX_VALUE suppresses the background; read by every initResourcesIfNecessary, which
     * runs on each measure.
     */
    public void wheelBackgroundRes(int resId) {
        m_wheelBackgroundRes = resId;
    }

    /**
     * Returns the field itself through an unchecked conversion from the raw list.
     */
    public List<TextView> textViews() {
        return m_textViews;
    }

    public int textFieldsCount() {
        return m_textFieldsCount;
    }

    protected LinearLayout container() {
        return m_container;
    }

    /**
     * Used by the next width calculation in onMeasure.
     */
    public void paddingRight(int paddingRight) {
        m_paddingRight = paddingRight;
    }

    /**
     * Read when the paints are first built and never pushed into an existing paint.
     */
    public void textSize(int textSize) {
        m_textSize = textSize;
    }

    /**
     * Pairs the TextView whose text shiftAndPopulate sets with the view added to the container,
     * which may wrap it; the one-argument constructor uses the TextView for both.
     */
    public static class TextViewHolder {
        private final TextView m_textView;
        private final View m_container;

        public TextViewHolder(TextView textView) {
            this(textView, textView);
        }

        public TextViewHolder(TextView textView, View container) {
            m_textView = textView;
            m_container = container;
        }

        public View component() {
            return m_container;
        }

        public TextView textView() {
            return m_textView;
        }
    }

    /**
     * Represents a pending check for a tap to occur.
     */
    private final class CheckForTap implements Runnable {
        /**
         * If the finger is still down when the tap timeout expires, the mode ends at DONE_WAITING;
         * MOVE and UP treat DOWN, TAPPED and DONE_WAITING alike.
         */
        public void run() {
            if (m_touchMode == TOUCH_MODE_DOWN) {
                m_touchMode = TOUCH_MODE_TAPPED;
                m_touchMode = TOUCH_MODE_DONE_WAITING;
            }
        }
    }

    /**
     * Turns a release velocity into per-frame steps with a Scroller and replays each through
     * trackMotionScroll. It runs only while m_touchMode is FLING, so any change of mode stops it
     * at its next frame.
     */
    private class FlingRunnable implements Runnable {
        private Scroller mScroller;

        private int mLastFlingY;

        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }

        void start(int initialVelocity) {
            // The fling runs inside 0 to Integer.MAX_VALUE: a negative velocity starts at the top
            // of that range and a positive one at 0, leaving room to travel either way.
            int initialY = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingY = initialY;
            mScroller.fling(0, initialY, 0, initialVelocity, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            m_touchMode = TOUCH_MODE_FLING;
            post(this);
        }

        /**
         * Going idle snaps the wheel to the nearest row.
         */
        private void endFling() {
            m_touchMode = TOUCH_MODE_REST;
            reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
        }

        public void run() {
            switch (m_touchMode) {
                default:
                    return;
                case TOUCH_MODE_FLING:
                    break;
            }

            Scroller scroller = mScroller;
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();

            // Flip sign to convert finger direction to list items direction
            // (e.g. finger moving down means list is moving towards the top)
            int delta = mLastFlingY - y;

            // Pretend that each frame of a fling scroll is a touch scroll
            if (delta > 0) {
                // Each frame's step is capped at one view height, e.g. 200 px for a 200 px view.
                delta = Math.min(getHeight(), delta);
            } else {
                delta = Math.max(-getHeight(), delta);
            }

            trackMotionScroll(delta, delta);
            // While the scroller has more, the position is stored and the next frame posted; the
            // last frame goes idle and snaps.
            if (more) {
                invalidate();
                mLastFlingY = y;
                post(this);
            } else {
                endFling();
            }
        }

    }
}
