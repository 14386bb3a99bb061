/*
 * Custom view that draws a rounded horizontal band scaled from m_min to m_max. It fills the
 * segment between two values in a positive or negative color, marks a highlight value with a ring
 * or an arrow, and can show text bubbles above and below the band. Callers push data through
 * setBandRangeAndValues, which stores it and redraws; onDraw then maps each value to an x position
 * with translate, mirrored in right-to-left layouts. onMeasure, getBaseline and onDraw each build
 * height from the same gap, bubble and band constants, so changing one means changing all. A click
 * or long click toggles m_showBottomBubble through switchBubble.
 */
package com.lannelor.impact.contractdetails3.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import utils.S;

public class HighLowTodayBand extends View {

    /**
     * Values are in caller units; m_min or m_max equal to Double.MAX_VALUE means no range, and
     * highlight 1 then sits at the band's middle.
     */
    public double m_min, m_max, m_value1, m_value2, m_highlightValue1, m_highlightValue2;
    public String m_label;
    public CharSequence m_topBubbleText, m_bottomBubbleText;
    /**
     * m_hasGaps reserves the top gap, side insets, bottom gap and both bubble areas even when
     * their text is null.
     */
    public boolean m_highlightWithArrow, m_paintSeparator, m_hasGaps, m_showMarker;
    public int m_bandBgColor, m_bottomBubbleColor, m_bottomBubbleTextColor, m_backgroundColor, m_highlightColor, m_labelColor, m_negativeColor, m_positiveColor;
    public int m_labelGravity;
    public float m_labelTextSize;

    /**
     * m_paint is reused for the band, markers, label and bubble fill, so each draw step sets its
     * own color, style and stroke width.
     */
    public final Paint m_paint = new Paint();
    /**
     * Drawn under each bubble path first; its shadow layer gives the bubble a soft halo.
     */
    public final Paint m_fogPaint = new Paint();
    public final TextPaint m_bubbleTextPaint = new TextPaint();
    /**
     * Scratch rect that getTextBounds fills for the label, reused on each draw.
     */
    public final Rect m_sharedBubbleBounds = new Rect();
    public boolean m_showBottomBubble = false;
    /**
     * Scratch path shared by the highlight arrow and paintBubble; each use resets it first.
     */
    public final Path m_path = new Path();
    public Paint m_debugPaint = null;

    /**
     * Sizes scale with screen density; at density 2 the band is 16px tall and the bagel depth is
     * 4px.
     */
    public static final float BAND_HEIGHT = BaseUIUtil.density() * 8f;
    public static final float BAGEL_DEPTH = BaseUIUtil.density() * 2f;
    public static final float BUBBLE_ARROW_RADIUS = BaseUIUtil.density() * 5, BUBBLE_TEXT_HEIGHT = BaseUIUtil.density() * 12, BUBBLE_TEXT_H_GAPS = BaseUIUtil.density() * 5, BUBBLE_TEXT_V_GAPS = BaseUIUtil.density() * 3, BUBBLE_CORNER_RADIUS = BaseUIUtil.density() * 3;
    public static final float LABEL_TOP_GAP = BaseUIUtil.density() * 10f;
    public static final float TOP_GAP = BaseUIUtil.density() * 1f, BOTTOM_GAP = BaseUIUtil.density() * 5f;
    public static final float SEPARATOR_WIDTH = BaseUIUtil.density();
    /**
     * Side inset of the band when gaps are on: three bagel depths plus 16 unscaled pixels, e.g. 6
     * + 16 = 22 at density 1.
     */
    public static final float RIGHT_LEFT_BAND_GAP = 3 * BAGEL_DEPTH + 8 * 2;

    public HighLowTodayBand(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Here this returns false, so every click toggles the bubble; if a subclass returns true,
        // a long click only opens the bottom bubble (it returns false when already open, leaving
        // the event unconsumed) and a plain click only closes it.
        if (showBubbleOnLongClick()) {
            setOnLongClickListener(view -> {
                if (!m_showBottomBubble) {
                    switchBubble();
                    return true;
                } else return false;
            });
            setOnClickListener(view -> {
                if (m_showBottomBubble) switchBubble();
            });
        } else {
            setOnClickListener(view -> switchBubble());
        }

        initialize(context, attrs);
    }


    public final void initialize(Context context, AttributeSet attrs)
    {
        // Each attribute missing from the layout falls back to a theme color, a fixed color or a
        // dimension resource; the array must be recycled, hence the finally.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, com.lannelor.shared.R.styleable.HighLowTodayBand, 0, 0);
        try {
            m_bandBgColor = a.getColor(com.lannelor.shared.R.styleable.HighLowTodayBand_hltb_band_color, BaseUIUtil.getColorFromTheme(context, R.attr.icon_tint));
            m_bottomBubbleColor = a.getColor(com.lannelor.shared.R.styleable.HighLowTodayBand_hltb_bottom_bubble_color, Color.rgb(112, 134, 149));
            m_bottomBubbleTextColor = a.getColor(com.lannelor.shared.R.styleable.HighLowTodayBand_hltb_bottom_bubble_text_color, Color.WHITE);
            m_backgroundColor = a.getColor(com.lannelor.shared.R.styleable.HighLowTodayBand_hltb_background_color, BaseUIUtil.getColorFromTheme(context, R.attr.windowTitleBG));
            m_labelColor = a.getColor(com.lannelor.shared.R.styleable.HighLowTodayBand_hltb_label_color, BaseUIUtil.getColorFromTheme(context, R.attr.primary_text));
            m_positiveColor = a.getColor(com.lannelor.shared.R.styleable.HighLowTodayBand_hltb_positive_color, BaseUIUtil.getColorFromTheme(context, R.attr.positive));
            m_negativeColor = a.getColor(com.lannelor.shared.R.styleable.HighLowTodayBand_hltb_negative_color, BaseUIUtil.getColorFromTheme(context, R.attr.negative));
            // The cast to int drops the fractional part of the pixel size.
            m_labelTextSize = (int) a.getDimension(com.lannelor.shared.R.styleable.HighLowTodayBand_hltb_label_text_size, L.getDimension(R.dimen.impact_paragraph_body2_text_size));
            m_highlightWithArrow = a.getBoolean(com.lannelor.shared.R.styleable.HighLowTodayBand_hltb_highlight_with_arrow, false);
            m_showMarker = a.getBoolean(com.lannelor.shared.R.styleable.HighLowTodayBand_hltb_show_marker, true);
            m_hasGaps = a.getBoolean(com.lannelor.shared.R.styleable.HighLowTodayBand_hltb_has_gaps, true);
            m_labelGravity = a.getInt(com.lannelor.shared.R.styleable.HighLowTodayBand_hltb_label_gravity, 0);
        } finally {
            a.recycle();
        }
        m_highlightColor = BaseUIUtil.getColorFromTheme(context, R.attr.colorAccent);
        m_fogPaint.setAntiAlias(true);
        m_fogPaint.setStrokeWidth(4f);
        // Shadow and fill both derive from m_labelColor at partial alpha, so the halo follows the
        // theme's text color.
        m_fogPaint.setShadowLayer(16f, 0, BUBBLE_CORNER_RADIUS, BaseUIUtil.setAlpha(m_labelColor, 80));
        m_fogPaint.setColor(BaseUIUtil.setAlpha(m_labelColor, 110));
        m_fogPaint.setStyle(Paint.Style.FILL_AND_STROKE);

     //  Impact-style labels
        Typeface impactLabelTypeface = null;
        // The theme typeface applies only in impact builds; otherwise both paints keep the default
        // typeface.
        if (AllowedFeatures.impactBuild())
            impactLabelTypeface = BaseUIUtil.getTypefaceFromTheme(context, R.attr.impact_font_medium);

        m_paint.setAntiAlias(true);
        m_paint.setTextSize(BUBBLE_TEXT_HEIGHT);
        if (impactLabelTypeface != null)
            m_paint.setTypeface(impactLabelTypeface);

        m_bubbleTextPaint.setAntiAlias(true);
        m_bubbleTextPaint.setTextSize(BUBBLE_TEXT_HEIGHT);
        if (impactLabelTypeface != null)
            m_bubbleTextPaint.setTypeface(impactLabelTypeface);
    }

    /**
     * Stores range, values, highlights, bubble texts, separator flag and label in one call, then
     * redraws.
     */
    public void setBandRangeAndValues(double min, double max, double value1, double value2, double highlight1, CharSequence topBubble, double highlight2, CharSequence bottomBubble,
                                      boolean paintSeparator, String label) {
        m_min = min;
        m_max = max;
        m_value1 = value1;
        m_value2 = value2;
        m_highlightValue1 = highlight1;
        m_highlightValue2 = highlight2;
        m_topBubbleText = topBubble;
        m_bottomBubbleText = bottomBubble;
        m_paintSeparator = paintSeparator;
        m_label = label;

        // The accessibility text joins the label and both bubble texts. The label and both
        // bubble texts go through S.notNull.
        setContentDescription(S.notNull(label)+" "+S.notNull(topBubble)+" "+S.notNull(bottomBubble));

        invalidate();
    }

    /**
     * Baseline of the centered label: the top gap, top bubble area, arrow allowance and band plus
     * bagel depth, then LABEL_TOP_GAP and m_paint's current text size. onDraw calls this before
     * switching to the label size, so that size is the bubble text size.
     */
    @Override
    public int getBaseline() {
        float bodyHeight = getBubbleBodyHeight();
        return (int) ((hasGaps() ? TOP_GAP : 0) + ((hasGaps() || BaseUtils.isNotNull(m_topBubbleText)) ? bodyHeight : 0) + (highlightWithArrow() ? BUBBLE_ARROW_RADIUS : 0) + (BAND_HEIGHT + BAGEL_DEPTH) + ((hasGaps() || BaseUtils.isNotNull(m_label)) ? LABEL_TOP_GAP : 0) + m_paint.getTextSize());
    }

    /**
     * Height stacks the top gap, top bubble area, band plus bagel depth, bottom bubble area, arrow
     * allowance and bottom gap; with gaps on, both bubble areas count even without text. Width
     * takes the spec size, or 100px when unspecified, and any non-unspecified height spec caps the
     * height.
     */
    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        float bodyHeight = getBubbleBodyHeight();
        float bandHeight = BAND_HEIGHT + BAGEL_DEPTH;
        float totalHeight = (hasGaps() ? TOP_GAP : 0) + ((hasGaps() || BaseUtils.isNotNull(m_topBubbleText)) ? bodyHeight : 0) + bandHeight
                + ((hasGaps() || BaseUtils.isNotNull(m_bottomBubbleText)) ? bodyHeight : 0)
                + (highlightWithArrow() ? BUBBLE_ARROW_RADIUS : 0) + (hasGaps() ? BOTTOM_GAP : 0);
        int width = 100;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
            width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (totalHeight);
        int measuredHeight = height;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            measuredHeight =  Math.min(measuredHeight, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, measuredHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();

        m_paint.setTextSize(BUBBLE_TEXT_HEIGHT);
        float bodyHeight = m_paint.getTextSize() - m_paint.getFontMetrics().descent + BUBBLE_TEXT_V_GAPS * 2;
        // Same formula as getBubbleBodyHeight, which the measure pass used, so the band lands
        // where onMeasure reserved space.
        float bubbleHeight = BAGEL_DEPTH + BUBBLE_ARROW_RADIUS + BUBBLE_CORNER_RADIUS * 2 + bodyHeight;
        float bandHeight = BAND_HEIGHT;
        // Subtracting half the bagel depth leaves the other half below the band for the end
        // circles. At density 1 with gaps, no arrow and body height b: 1 + (13 + b) + 10 - 1 gives
        // bandBottom = 23 + b and bandTop = 15 + b.
        float bandBottom = (hasGaps() ? TOP_GAP : 0) + ((hasGaps() || BaseUtils.isNotNull(m_topBubbleText)) ? bubbleHeight : 0) + (m_highlightWithArrow ? BUBBLE_ARROW_RADIUS : 0) + (bandHeight + BAGEL_DEPTH) - BAGEL_DEPTH/2;
        float bandTop = bandBottom - bandHeight;
        // With gaps at density 1 and width 300, the band spans 22 to 278 and its center is 150.
        float bandLeft = hasGaps() ? RIGHT_LEFT_BAND_GAP : 0;
        float bandRight = (hasGaps() ? w - bandLeft : w);
        float bandCenterX = (bandLeft + bandRight) / 2;

        m_paint.setColor(m_bandBgColor);
        m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
        float cornerRadius = bandHeight / 2;
        canvas.drawRoundRect(bandLeft, bandTop, bandRight, bandBottom, cornerRadius, cornerRadius, m_paint);
        boolean inRTL = BaseUIUtil.isInRtl();
        if (BaseUtils.isNotNull(m_label)) {
            int labelBaseline = getBaseline();
            float savedSize = m_paint.getTextSize();
            m_paint.setTextSize(m_labelTextSize);
            m_paint.getTextBounds(m_label, 0, m_label.length(), m_sharedBubbleBounds);
            final int labelWidth = m_sharedBubbleBounds.width();
            final int labelHeight = m_sharedBubbleBounds.height();
            m_paint.setColor(m_labelColor);
            // Gravity 0 centers the label on getBaseline; gravity 1 draws it at the start edge
            // above the band only while the bottom bubble is hidden; any other value draws no
            // label.
            switch (m_labelGravity){
                case 0:
                    m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawText(m_label, (w - labelWidth) / 2f, labelBaseline, m_paint);
                    break;
                case 1:
                    // label above the band, aligned to its start edge
                    if (!showBottomBubble()) {
                        m_paint.setStyle(Paint.Style.FILL);
                        final float x2 = hasGaps() ? RIGHT_LEFT_BAND_GAP : 0;
                        final float x1 = inRTL ? w - labelWidth - x2 : x2;
                        // drawText takes a baseline, so this leaves one label height between the
                        // text baseline and the band top.
                        final float y2 = bandTop - labelHeight;
                        canvas.drawText(m_label, x1, y2, m_paint);
                        break;
                    }
            }
            // Restores the bubble text size, which getBubbleBodyHeight and getBaseline read later.
            m_paint.setTextSize(savedSize);
        }
        // Comparisons with NaN are false, so a NaN value or highlight is never drawn.
        boolean noRange = m_min == Double.MAX_VALUE || m_max == Double.MAX_VALUE;
        boolean ok1 = m_min <= m_value1 && m_value1 <= m_max;
        boolean ok2 = m_min <= m_value2 && m_value2 <= m_max;
        // Only highlight 1 honors noRange; highlight 2 must still lie inside [m_min, m_max].
        boolean oki1 = noRange || ((m_highlightValue1 >= m_min && m_highlightValue1 <= m_max));
        boolean oki2 = (m_highlightValue2 >= m_min && m_highlightValue2 <= m_max);
        boolean ok = ok1 && ok2;
        float bandLeftIntern = bandLeft + cornerRadius, bandRightIntern = bandRight - cornerRadius;
        // In right-to-left layouts m_min maps to the right end; insetting by the corner radius
        // keeps the end circles inside the rounded ends.
        float xOval1 = inRTL ? bandRightIntern : bandLeftIntern;
        float xOval2 = inRTL ? bandLeftIntern : bandRightIntern;
        // Paint the band
        float x_1 = translate(xOval1, xOval2, m_value1);
        float x_2 = translate(xOval1, xOval2, m_value2);
        float yCenter = bandTop + cornerRadius;
        m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Equal values count as negative.
        int colorToUse = m_value2 > m_value1 ? m_positiveColor : m_negativeColor;
        // The fill needs both values in range, while each end circle needs only its own value in
        // range.
        if (ok) {
            m_paint.setColor(colorToUse);
            canvas.drawRect(x_1, bandTop, x_2, bandBottom, m_paint);
        }
        // With m_showMarker off, the end circles use the plain fill color instead of the darkened
        // one.
        int darkColor = dark(m_value2 > m_value1 ? m_positiveColor : m_negativeColor);
        m_paint.setColor(m_showMarker ? darkColor : colorToUse);
        if (ok1) canvas.drawOval(x_1 - cornerRadius, yCenter - cornerRadius, x_1 + cornerRadius, yCenter + cornerRadius, m_paint);
        if (ok2) canvas.drawOval(x_2 - cornerRadius, yCenter - cornerRadius, x_2 + cornerRadius, yCenter + cornerRadius, m_paint);
        // Vertical line at the band's middle, reaching BAGEL_DEPTH past both edges; stroke width
        // and style are restored afterwards for the following fills.
        if (m_paintSeparator) {
            m_paint.setColor(m_labelColor);
            m_paint.setStyle(Paint.Style.STROKE);
            m_paint.setStrokeWidth(SEPARATOR_WIDTH);
            canvas.drawLine(bandCenterX, bandTop - BAGEL_DEPTH, bandCenterX, bandBottom + BAGEL_DEPTH, m_paint);
            m_paint.setStrokeWidth(1);
            m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        if (oki1) {
            // With noRange the highlight stays at the band midpoint computed above.
            if (!noRange)
                bandCenterX = translate(xOval1, xOval2, m_highlightValue1);
            // By default this follows m_highlightWithArrow: a downward triangle in the label
            // color, tip on the band top, replaces the ring and the top bubble.
            if (suppressTopBubble()) {
                m_paint.setColor(m_labelColor);
                float arrowBottom = bandTop - BUBBLE_ARROW_RADIUS;
                m_path.reset();
                m_path.moveTo(bandCenterX, bandTop);
                m_path.lineTo(bandCenterX - BUBBLE_ARROW_RADIUS, arrowBottom);
                m_path.lineTo(bandCenterX + BUBBLE_ARROW_RADIUS, arrowBottom);
                m_path.close();
                canvas.drawPath(m_path, m_paint);
            } else {
                // Ring: a disc in the background color, then a BAGEL_DEPTH-wide outline in the
                // highlight color. The style stays STROKE; paintBubble sets its own.
                m_paint.setColor(m_backgroundColor);
                canvas.drawOval(bandCenterX - cornerRadius, yCenter - cornerRadius, bandCenterX + cornerRadius, yCenter + cornerRadius, m_paint);
                m_paint.setColor(m_highlightColor);
                m_paint.setStyle(Paint.Style.STROKE);
                m_paint.setStrokeWidth(BAGEL_DEPTH);
                canvas.drawOval(bandCenterX - cornerRadius, yCenter - cornerRadius, bandCenterX + cornerRadius, yCenter + cornerRadius, m_paint);
                m_paint.setStrokeWidth(1);
                if (BaseUtils.isNotNull(m_topBubbleText))
                    paintBubble(canvas, true, bandTop, bandCenterX, m_topBubbleText, w, bodyHeight);
            }
        }
        // The bottom bubble needs the toggle on, highlight 2 in range and non-null text.
        if (oki2 && showBottomBubble() && BaseUtils.isNotNull(m_bottomBubbleText))
            paintBubble(canvas, false, bandBottom, translate(xOval1, xOval2, m_highlightValue2), m_bottomBubbleText, w, bodyHeight);
    }

    /**
     * blendARGB with ratio 0.75 keeps 75% of the color and mixes in 25% black; a red channel of
     * 255 becomes about 191.
     */
    public final int dark(int color) {
        return ColorUtils.blendARGB(Color.BLACK, color, 0.75f);
    }

    /**
     * Draws a rounded bubble whose arrow tip sits BAGEL_DEPTH off the band edge at segmentEndX.
     * sign flips every vertical offset, so top bubbles grow upward and bottom ones downward from
     * one set of formulas; bubbleHeight receives onDraw's bodyHeight.
     */
    public final void paintBubble(Canvas canvas, boolean top, float segmentEndY, float segmentEndX, CharSequence text, int w, float bubbleHeight) {
        int textWidth = (int) m_bubbleTextPaint.measureText(text, 0, text.length());
        float bubbleHalfWidth = textWidth / 2f + BUBBLE_TEXT_H_GAPS;
        int sign = top ? 1 : -1;
        // For a top bubble (sign 1) the arrow base is BUBBLE_ARROW_RADIUS above the tip, and the
        // far edge is bodyHeight plus two corner radii above that base.
        float centerY = segmentEndY - sign * BAGEL_DEPTH;
        float arrowBottomY = centerY - sign * BUBBLE_ARROW_RADIUS;
        float topBottomY = arrowBottomY - sign * BUBBLE_CORNER_RADIUS;
        float curveCenterY1 = topBottomY - sign * BUBBLE_CORNER_RADIUS;
        float centralBottomY = arrowBottomY - (bubbleHeight + 2 * BUBBLE_CORNER_RADIUS) * sign;
        float centralCornerTopY = centralBottomY + sign * BUBBLE_CORNER_RADIUS;

        float centralCornerBottomY = centralCornerTopY + sign * BUBBLE_CORNER_RADIUS;
        float arrowLeftX = segmentEndX - BUBBLE_ARROW_RADIUS;
        // The body half width is half the text width plus BUBBLE_TEXT_H_GAPS; the corner ovals
        // stick out one corner radius beyond it on each side.
        float centralLeftX = segmentEndX - bubbleHalfWidth;
        float leftCurveRightX = centralLeftX + BUBBLE_CORNER_RADIUS;
        float leftCurveLeftX = centralLeftX - BUBBLE_CORNER_RADIUS;
        float arrowRightX = segmentEndX + BUBBLE_ARROW_RADIUS;
        float centralRightX = segmentEndX + bubbleHalfWidth;
        float rightCurveLeftX = centralRightX - BUBBLE_CORNER_RADIUS;
        float rightCurveRightX = centralRightX + BUBBLE_CORNER_RADIUS;
        // keep the bubble body at least 16px away from the view edges; the arrow stays in place
        float offsetX = leftCurveLeftX < 16 ? -leftCurveLeftX + 16 : w - 16 < rightCurveRightX ? w - rightCurveRightX - 16 : 0;
        if (offsetX != 0) {
            leftCurveLeftX += offsetX;
            leftCurveRightX += offsetX;
            centralLeftX += offsetX;
            centralRightX += offsetX;
            rightCurveLeftX += offsetX;
            rightCurveRightX += offsetX;
        }
        // vertical bounds of the round corners next to the arrow and of the far ones
        float nearCornerTopY = top ? curveCenterY1 : arrowBottomY;
        float nearCornerBottomY = top ? arrowBottomY : curveCenterY1;
        float farCornerTopY = top ? centralBottomY : centralCornerBottomY;
        float farCornerBottomY = top ? centralCornerBottomY : centralBottomY;
        // The outline goes from the tip through the arrow and the near-left, far-left, far-right
        // and near-right corners back to the tip. Multiplying start and sweep angles by sign
        // mirrors each arc vertically, and arcTo with false joins each arc to the previous point
        // with a line.
        m_path.reset();
        m_path.moveTo(segmentEndX, centerY);
        m_path.lineTo(arrowLeftX, arrowBottomY);
        m_path.lineTo(centralLeftX, arrowBottomY);
        m_path.arcTo(leftCurveLeftX, nearCornerTopY, leftCurveRightX, nearCornerBottomY, 90 * sign, 90 * sign, false);
        m_path.lineTo(leftCurveLeftX, centralCornerTopY);
        m_path.arcTo(leftCurveLeftX, farCornerTopY, leftCurveRightX, farCornerBottomY, 180 * sign, 90 * sign, false);
        m_path.lineTo(rightCurveLeftX, centralBottomY);
        m_path.arcTo(rightCurveLeftX, farCornerTopY, rightCurveRightX, farCornerBottomY, 270 * sign, 90 * sign, false);
        m_path.lineTo(rightCurveRightX, topBottomY);
        m_path.arcTo(rightCurveLeftX, nearCornerTopY, rightCurveRightX, nearCornerBottomY, 0 * sign, 90 * sign, false);
        m_path.lineTo(centralRightX, arrowBottomY);
        m_path.lineTo(arrowRightX, arrowBottomY);
        m_path.lineTo(segmentEndX, centerY);
        // The halo is drawn first so the opaque fill, stroked 3px wide, covers its inner edge.
        canvas.drawPath(m_path, m_fogPaint);
        m_paint.setColor(top ? m_backgroundColor : m_bottomBubbleColor);
        m_paint.setStrokeWidth(3);
        m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(m_path, m_paint);
        m_paint.setStrokeWidth(1);
        float textLeft = centralLeftX + BUBBLE_TEXT_H_GAPS;
        // Text starts one vertical gap below the body's upper edge, which is the far edge for top
        // bubbles and the arrow-side edge for bottom ones.
        float textTop = top ? centralBottomY + BUBBLE_TEXT_V_GAPS : arrowBottomY + BUBBLE_TEXT_V_GAPS;
        m_bubbleTextPaint.setColor(top ? m_highlightColor : m_bottomBubbleTextColor);
        m_bubbleTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        m_bubbleTextPaint.setStrokeWidth(1);
        // The layout draws at the origin, so the canvas is shifted to the text corner and shifted
        // back so later drawing is unaffected.
        canvas.translate(textLeft, textTop);
        getStaticLayoutBuilderForText(text, textWidth, m_bubbleTextPaint).build().draw(canvas);
        canvas.translate(-1f * textLeft, -1f * textTop);
    }

    /**
     * One-line layout at the measured text width; subclasses can override it to change how bubble
     * text is laid out.
     */
    public StaticLayout.Builder getStaticLayoutBuilderForText(CharSequence text, int bubbleTextWidth, TextPaint textPaint) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, bubbleTextWidth).setMaxLines(1);
    }

    /**
     * Linear map from [m_min, m_max] to [x1, x2]: range 10..20 over 26..274 puts 15 at 150, and
     * with the ends swapped for RTL puts 12 at 274 - 0.2 * 248 = 224.4. m_max must differ from
     * m_min.
     */
    public final float translate(float x1, float x2, double value) {
        return (float) (x1 + (value - m_min) / (m_max - m_min) * (x2 - x1));
    }

    /**
     * Redraw is enough because onMeasure already reserves bottom-bubble space whenever gaps are on
     * or bottom text exists.
     */
    public final void switchBubble() {
        m_showBottomBubble = !m_showBottomBubble;
        invalidate();
    }

    public final boolean hasGaps() { return m_hasGaps; }


    public final boolean highlightWithArrow() { return m_highlightWithArrow; }

    /**
     * Full height of one bubble area: bagel depth, arrow, two corner radii and the text body, read
     * from m_paint's current text size.
     */
    private float getBubbleBodyHeight() {
        return BAGEL_DEPTH + BUBBLE_ARROW_RADIUS + BUBBLE_CORNER_RADIUS * 2 + (m_paint.getTextSize() - m_paint.getFontMetrics().descent + BUBBLE_TEXT_V_GAPS * 2);
    }

    /**
     * Subclass hook, read once in the constructor to choose the click handling.
     */
    public boolean showBubbleOnLongClick() { return false; }

    /**
     * Subclass hook; by default an arrow highlight replaces the ring and the top bubble.
     */
    public boolean suppressTopBubble() { return highlightWithArrow(); }

    public final boolean showBottomBubble() { return m_showBottomBubble; }

    public final CharSequence topBubbleText() { return m_topBubbleText; }

    public final int labelColor() { return m_labelColor; }
}
