/*
 * A table header text view that draws a small sort triangle over the first line of its text. The
 * triangle points up for a forward sort and down otherwise, and can have a short bar on each side
 * for "ABS" sorting. `setSorting` stores the color, direction and ABS flag, and the color decides
 * whether anything is drawn. `animateSortChange` applies the start color at once, then after a
 * delay fades the triangle to a target color and redraws on every frame. `onDraw` works out where
 * the text line starts for the current gravity and layout direction, then hands that position to
 * `SortingTriangle.draw`, which places the shape vertically using font metrics at the anchor text
 * size.
 */
package com.lannelor.shared.ui.table;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

public class SortableHeaderView extends AdjustableTextView {
    /**
     * Milliseconds to wait before the color fade begins.
     */
    private static final int DURATION_ANIMATION_DELAY = 5000;
    /**
     * Milliseconds the color fade lasts.
     */
    private static final int DURATION_ANIMATION = 350;
    /**
     * Passing this color to `setSorting` turns the indicator off.
     */
    public static final int HIDE_INDICATOR = 0;

    private SortingTriangle m_triangle;
    private ValueAnimator m_indicatorColorAnimator;

    private boolean m_isIndicatorVisible;

    public SortableHeaderView(Context context) {
        super(context);
        initialize(context);
    }

    public SortableHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SortableHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        m_triangle = new SortingTriangle(context);
    }

    public void animateSortChange(int fadeFromColor, int fadeToColor, Boolean forwardSorting, boolean absSorted) {
        // Cancels any running fade first, so two animators never write the triangle color at once.
        if (m_indicatorColorAnimator != null) {
            m_indicatorColorAnimator.cancel();
        }
        setSorting(fadeFromColor, forwardSorting, absSorted);
        // `ofArgb` interpolates each ARGB channel separately. The visible flag comes from
        // `fadeFromColor` alone, so fading to 0 keeps drawing with the faded paint.
        m_indicatorColorAnimator = ValueAnimator.ofArgb(fadeFromColor, fadeToColor);
        m_indicatorColorAnimator.setDuration(DURATION_ANIMATION);
        m_indicatorColorAnimator.setStartDelay(DURATION_ANIMATION_DELAY);
        m_indicatorColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer color = (Integer) animation.getAnimatedValue();
                m_triangle.color(color);
                // The triangle is painted in `onDraw`, so each new color needs a redraw.
                invalidate();
            }
        });
        m_indicatorColorAnimator.start();
    }

    /**
     * Call this when changing the sorting of the view.
     */
    public void setSorting(int color, Boolean forwardSorting, boolean absSorted) {
        // Visibility depends on the color alone; direction and the ABS flag are stored either way.
        m_isIndicatorVisible = (color != HIDE_INDICATOR);
        m_triangle.color(color);
        m_triangle.forwardSorting(forwardSorting);
        m_triangle.absSorted(absSorted);
    }

    @Override
    public void onDetachedFromWindow() {
        // Listeners are removed before `end()`, so jumping to the final value does not touch the
        // triangle or invalidate a detached view.
        if (m_indicatorColorAnimator != null && m_indicatorColorAnimator.isStarted()) {
            m_indicatorColorAnimator.removeAllUpdateListeners();
            m_indicatorColorAnimator.end();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean isRTL = BaseUIUtil.isInRtl();

        if (m_isIndicatorVisible) {
            Layout l = getLayout();

            int textLeftStartPaddingPx;

            // The mask keeps the relative bits, so START and END stay distinguishable from LEFT
            // and RIGHT. A gravity of END falls through to the end branch below.
            int horizontalGravity = getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
            // Centered text: the x where the first line begins comes from the layout, using the
            // line's left edge in RTL and the primary horizontal of offset 0 otherwise.
            if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                //align center horizontal
                textLeftStartPaddingPx = (isRTL) ? (int)l.getLineLeft(0) : (int)l.getPrimaryHorizontal(0);
            }
            else if (horizontalGravity == Gravity.START
                || (horizontalGravity == Gravity.LEFT && !isRTL)
                || (horizontalGravity == Gravity.RIGHT && isRTL)) {

                //align to start
                textLeftStartPaddingPx = (!isRTL) ? getPaddingStart() : (int)(getWidth() - getPaddingStart() - l.getLineWidth(0));
            }
            else {
                //align end
                textLeftStartPaddingPx = (isRTL) ? getPaddingEnd() : (int)(getWidth() - getPaddingEnd() - l.getLineWidth(0));
            }

            // The triangle is centered over the text's first line, using that line's left x and
            // its width.
            m_triangle.draw(canvas, textLeftStartPaddingPx, (int)(l.getLineWidth(0)), this);
        }
    }

    /**
     * Draws the sort triangle and the optional ABS bars. The path and paints are created once and
     * reused on every draw.
     */
    public static class SortingTriangle {
        public final Path m_path;

        //painters
        public final Paint m_trianglePaint;
        /**
         * Colored from the theme's `secondary_text` attribute.
         */
        public final Paint m_absLinePaint;

        //draw data
        public Boolean m_forwardSorting;
        /**
         * When true, `draw` adds a thin vertical bar on each side of the triangle.
         */
        public boolean m_absSorted;

        //dimentions
        public final int m_triangleBottomSideWidth;
        public final int m_triangleHeight;
        public final int m_triangleDistanceFromViewBounds;           //how much distance between the triangle and the top/bottom of the view
        public final float m_absLineWidth;     //how wide the line should be when indicating the "ABS" sorting
        public final int m_triangleLineDistance;  //how much distance between the triangle and the horizontal line in "ABS" sorting
        public final int m_lineYDistanceFromTriangle; //how much space between the top/bottom of the triangle and the "ABS" horizontal line
        public final int m_anchorTextSize; //the size we used to aligh the triangle UI with the one in the anchor top cell
        public final int m_anchorTopBottomPadding; //the padding of the anchor between the cell text and top/bottom edges

        public SortingTriangle(Context context) {
            m_path = new Path();
            m_trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            m_absLinePaint = new Paint();
            m_absLinePaint.setColor(BaseUIUtil.getColorFromTheme(context, R.attr.secondary_text));

            m_triangleBottomSideWidth = BaseUIUtil.convertDpToPx(6);
            m_triangleHeight = BaseUIUtil.convertDpToPx(3);
            m_triangleDistanceFromViewBounds = BaseUIUtil.convertDpToPx(3);
            m_absLineWidth = BaseUIUtil.convertDpToPx(1);
            m_triangleLineDistance  = BaseUIUtil.convertDpToPx(1);
            m_lineYDistanceFromTriangle = BaseUIUtil.convertDpToPx(1);
            m_anchorTextSize = L.getDimensionPixels(R.dimen.anchor_text_size);
            // Twice the header column gap, used as the combined top and bottom padding of the
            // anchor cell.
            m_anchorTopBottomPadding = L.getDimensionPixels(R.dimen.table_header_column_gap) * 2;
        }

        public final void color(int color) {
            m_trianglePaint.setColor(color);
        }

        public final void draw(Canvas canvas, int textLeftStartPaddingPx, int textLength, TextView textView) {
            Paint textViewPaint = textView.getPaint();
            float prevTextSize = textViewPaint.getTextSize();
            // The shared text paint is switched to the anchor text size only to read its metrics;
            // it is restored at the end of `draw`.
            textViewPaint.setTextSize(m_anchorTextSize);

            Paint.FontMetrics fm = textViewPaint.getFontMetrics();

            // `fm.top` is negative, hence the absolute value. Height = padding + ascent extent +
            // descent extent.
            float anchorCellTextTotalHeight = m_anchorTopBottomPadding + Math.abs(fm.top) + fm.bottom;
            int textViewTopFromParent = Math.abs(textView.getTop());

            // A null direction is treated as a backward sort, so the triangle points down.
            boolean forward = (m_forwardSorting != null && m_forwardSorting); //when "forward" - the arrow should point up, otherwise - down

            //find the vertical anchors of the triangle
            float triangleYTopAnchor = forward ? textViewTopFromParent + m_triangleDistanceFromViewBounds
                : textViewTopFromParent + anchorCellTextTotalHeight - m_triangleDistanceFromViewBounds;
            // The top anchor is the apex and the bottom anchor is the base. Example with 3 px
            // offsets and a 30 px anchor height from top 0: forward gives apex 3 and base 6,
            // backward gives apex 27 and base 24.
            float triangleYBottomAnchor = forward ? triangleYTopAnchor + m_triangleHeight
                : triangleYTopAnchor - m_triangleHeight;

            //based on the anchors found above, let's find the left anchor point (the right anchor is symetrically identical)
            int triangleLeftAnchor = textLeftStartPaddingPx + ((textLength - m_triangleBottomSideWidth) / 2);
            // Example: start 10, text length 80, base 6 gives left 10 + (74 / 2) = 47, right 53
            // and apex x 50.
            int triangleRightAnchor = triangleLeftAnchor + m_triangleBottomSideWidth;

            //draw the triangle
            m_path.reset();
            m_path.moveTo(triangleLeftAnchor, triangleYBottomAnchor);
            m_path.lineTo(triangleRightAnchor, triangleYBottomAnchor); //bottom side
            // Apex is placed at the horizontal midpoint of the base.
            m_path.lineTo(triangleLeftAnchor + (m_triangleBottomSideWidth / 2f), triangleYTopAnchor); //top anchor
            m_path.lineTo(triangleLeftAnchor, triangleYBottomAnchor); //from top anchor to left anchor
            m_path.close();
            canvas.drawPath(m_path, m_trianglePaint);

            if (m_absSorted) {
                //draw left and right lines for "ABS" text indication
                float lineTopAnchor = triangleYBottomAnchor + (forward ? m_lineYDistanceFromTriangle : -m_lineYDistanceFromTriangle);
                // The bars reach 1 line-distance beyond the base and the apex. Forward with base 6
                // and apex 3 gives top value 7 and bottom value 2.
                float lineBottomAnchor = triangleYTopAnchor + (forward ? -m_lineYDistanceFromTriangle : m_lineYDistanceFromTriangle);
                // For a downward triangle the two values come out reversed (23 and 28 for base 24,
                // apex 27). Swapping them means `lineBottomAnchor` is always the smaller y, which
                // is passed as the rectangle's top.
                if (!forward) {
                    float swap = lineTopAnchor;
                    lineTopAnchor = lineBottomAnchor;
                    lineBottomAnchor = swap;
                }

                //draw the left line
                canvas.drawRect(triangleLeftAnchor - m_triangleLineDistance - m_absLineWidth, lineBottomAnchor,
                    triangleLeftAnchor - m_triangleLineDistance, lineTopAnchor, m_absLinePaint);

                //draw the right line
                canvas.drawRect(triangleRightAnchor + m_triangleLineDistance, lineBottomAnchor,
                    triangleRightAnchor + m_triangleLineDistance + m_absLineWidth, lineTopAnchor, m_absLinePaint);
            }

            // Restores the text size so the view's own text is not drawn at the anchor size.
            textViewPaint.setTextSize(prevTextSize);
        }

        /**
         * Set if should draw ABS indicator
         */
        public final void absSorted(boolean absSorted) {
            m_absSorted = absSorted;
        }

        public final void forwardSorting(Boolean sortDirectionForward) {
            m_forwardSorting = sortDirectionForward;
        }
    }
}
