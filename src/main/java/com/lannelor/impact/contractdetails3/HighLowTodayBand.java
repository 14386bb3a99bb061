/*
 * Draws a horizontal rounded band for the range minValue..maxValue. On it go a coloured span
 * between value and secondValue, round markers at both ends of the span, an optional centre line,
 * and either a tick or a ringed marker at thirdValue. A pointer label sits above the band, and a
 * second pointer label below it appears only while the view is selected. The constructor wires
 * click handling and calls readStyle, which loads colours, sizes and flags and configures the
 * paints. setData stores the numbers and labels and invalidates the view. onMeasure, getBaseline
 * and onDraw share one text-height formula, so the band's position and the measured height agree.
 * fillPaint and path are reused by every drawing step, so each step sets its own colour, style and
 * stroke width before drawing.
 */
package com.lannelor.impact.contractdetails3;

import utils.StringUtils;

import android.content.Context;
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

import core.Features;

import resources.ResourceUtils;

import styles.StyleableAttrs;

import ui.ViewUtils;

public class HighLowTodayBand extends View {
    /**
     * Sizes are density-scaled pixels; LEFT_COLUMN_WIDTH adds an unscaled 16 to three scaled gaps.
     */
    public static final float BAND_HEIGHT = ViewUtils.density() * 8;
    public static final float SMALL_GAP = ViewUtils.density() * 2;
    public static final float TICK_HEIGHT = ViewUtils.density()*5;
    public static final float TEXT_SIZE = ViewUtils.density()*12;
    public static final float LABEL_PADDING = ViewUtils.density()*5;
    public static final float TEXT_PADDING = ViewUtils.density()*3;
    public static final float SHADOW_OFFSET = ViewUtils.density()*3;
    public static final float TODAY_MARGIN = ViewUtils.density()*10;
    public static final float FLAG_MARGIN = ViewUtils.density();
    public static final float EXTRA_SPACING = ViewUtils.density()*5;
    public static final float LEFT_COLUMN_WIDTH = SMALL_GAP*3+16;
    public static final float CENTER_LINE_WIDTH = ViewUtils.density();
    /**
     * Per-instance colours read from style attributes 10 and 9; onDraw picks one by comparing
     * secondValue with value.
     */
    public int POSITIVE_COLOR;
    public int NEGATIVE_COLOR;
    /**
     * Shared by the band, markers, title text and label boxes; drawing code that changes its text
     * size or stroke width restores TEXT_SIZE or a width of 1 afterwards.
     */
    public final Paint fillPaint = new Paint();
    public final Paint shadowPaint = new Paint();
    public final TextPaint textPaint = new TextPaint();
    public final Rect textBounds = new Rect();
    @SuppressWarnings("FieldCanBeLocal")
    public int iconTint;
    public int accentColor;
    public int labelColor;
    public int primaryTextColor;
    public int neutralColor;
    public int highlightColor;
    public float labelTextSize;
    public boolean showText;

    /**
     * The layout is one line wide enough for the measured text, so a label never wraps.
     */
    public StaticLayout.Builder createLayoutBuilder(CharSequence text, int width, TextPaint paint) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setMaxLines(1)
            ;
    }

    @Override
    public int getBaseline() {
        // getBaseline reads fillPaint's current text size, so callers must call it while that size
        // is TEXT_SIZE.
        float textHeight = fillPaint.getTextSize() - fillPaint.getFontMetrics().descent + TEXT_PADDING*2;
        float contentHeight = SMALL_GAP + TICK_HEIGHT + SHADOW_OFFSET*2 + textHeight;
        // Equals onDraw's yBottom plus SMALL_GAP/2: the band's bottom edge plus space for a label
        // above it and for the tick.
        float minContentTop = SMALL_GAP + BAND_HEIGHT + (labelOnLeft ? FLAG_MARGIN : 0) +
                ((labelOnLeft || StringUtils.isNotEmpty(lowLabel)) ? contentHeight : 0) +
                (showText ? TICK_HEIGHT : 0);
        // TODAY_MARGIN is added only when a title label exists or the left column is reserved; the
        // baseline then sits one text size lower.
        return (int) (minContentTop + ((labelOnLeft || StringUtils.isNotEmpty(label)) ? TODAY_MARGIN : 0) + fillPaint.getTextSize());
    }

    public final boolean isLabelOnLeft() {
        return labelOnLeft;
    }

    public final boolean isTextShown() {
        return showText;
    }

    public final void readStyle(Context context, AttributeSet attrs) {
        final var theme = context.getTheme();
        // The numbers passed to getColor, getDimension, getBoolean and getInt below are indexes
        // into the HIGH_LOW_TODAY_BAND attribute array; each value falls back to the given
        // default.
        var a = theme.obtainStyledAttributes(attrs, StyleableAttrs.HIGH_LOW_TODAY_BAND, 0, 0);
        try {
			iconTint = a.getColor(1, ViewUtils.getThemeColor(context, R.attr.icon_tint));
			neutralColor = a.getColor(2, Color.rgb(112, 134, 149));
			// The default -1 is the opaque white colour int.
			labelColor = a.getColor(3, -1);
			highlightColor = a.getColor(0, ViewUtils.getThemeColor(context, R.attr.windowTitleBG));
			primaryTextColor = a.getColor(6, ViewUtils.getThemeColor(context, R.attr.primary_text));
			POSITIVE_COLOR = a.getColor(10, ViewUtils.getThemeColor(context, R.attr.positive));
			NEGATIVE_COLOR = a.getColor(9, ViewUtils.getThemeColor(context, R.attr.negative));
			// The cast truncates the dimension to whole pixels before it is stored as a float.
			labelTextSize = (int) a.getDimension(8, ResourceUtils.getDimension(R.dimen.impact_paragraph_body2_text_size));
			showText = a.getBoolean(5, false);
			colorizeMarkers = a.getBoolean(11, true);
			labelOnLeft = a.getBoolean(4, true);
			labelAlign = a.getInt(7, 0);
        }
        finally {
            // The TypedArray is recycled even if a read throws.
            a.recycle();
        }

        accentColor = ViewUtils.getThemeColor(context, R.attr.colorAccent);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStrokeWidth(4.0F);
        // The shadow paint is configured after the attributes are read because its colours derive
        // from primaryTextColor.
        shadowPaint.setShadowLayer(16.0F, 0.0F, SHADOW_OFFSET, ViewUtils.withAlpha(primaryTextColor, 80));
        shadowPaint.setColor(ViewUtils.withAlpha(primaryTextColor, 110));
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        Typeface font = null;
        if( Features.impactFontEnabled() ) {
            font = ViewUtils.getThemeTypeface(context, R.attr.impact_font_medium);
        }
        fillPaint.setAntiAlias(true);
        fillPaint.setTextSize(TEXT_SIZE);
        if(font != null) {
            fillPaint.setTypeface(font);
        }

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(TEXT_SIZE);
        if(font != null) {
            textPaint.setTypeface(font);
        }
    }

    public HighLowTodayBand(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The click mode is fixed once at construction. isInteractive is overridable: when it
        // returns true, a long press selects and a tap deselects; otherwise a tap toggles
        // selection.
        if(isInteractive()) {
            setOnLongClickListener(this::onLongClickToggle);
            setOnClickListener(this::onClickWhenSelected);
        }
        else {
            setOnClickListener(this::onClickToggle);
        }
        readStyle(context, attrs);
    }

    /**
     * Returns true, consuming the long click, only when it actually selected the view.
     */
    private boolean onLongClickToggle(View v) {
        if(!selected) {
            toggleSelected();
            return true;
        }
        return false;
    }

    private void onClickWhenSelected(View v) {
        if(selected) {
            toggleSelected();
        }
    }

    private void onClickToggle(View v) {
        toggleSelected();
    }

    public final int getPrimaryTextColor() {
        return primaryTextColor;
    }

    /**
     * Mapping: prevClose becomes secondValue (span end), open becomes thirdValue (tick or ringed
     * marker), and prev becomes markerValue (lower label position). low is drawn above the band at
     * thirdValue, and high below it at markerValue. A Double.MAX_VALUE bound counts as undefined.
     * Only invalidate is called, so label-dependent height changes wait for the next layout pass.
     */
    public void setData(double minValue, double maxValue, double value, double prevClose, double open, CharSequence low, double prev, CharSequence high, boolean hasExtra, String text) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = value;
        this.secondValue = prevClose;
        this.thirdValue = open;
        this.markerValue = prev;
        this.lowLabel = low;
        this.highLabel = high;
        this.showCenterLine = hasExtra;
        this.label = text;
        invalidate();
    }

    public final Path path = new Path();
    public boolean colorizeMarkers;
    public int labelAlign;
    public boolean labelOnLeft;
    public String label;
    public boolean selected = false;

    public final int dimColor(int iconTint) {
        // blendARGB with ratio 0.75 gives 25% black and 75% of the given colour.
        var dimmed = ColorUtils.blendARGB(0xFF000000, iconTint, 0.75F);
        return dimmed;
    }

    /**
     * When top is true, i is 1 and the box grows upward from bandY; otherwise it grows downward.
     * dims is the text height. The box half-width is half the text width plus LABEL_PADDING.
     */
    public final void drawLabel(Canvas canvas, boolean top, float bandY, float x, CharSequence label, int w, float dims) {
        int textWidth = (int) Math.ceil(textPaint.measureText(label, 0, label.length()));
        float paddingInPixels = LABEL_PADDING;
        float width = textWidth / 2.0F + paddingInPixels;
        int i = top ? 1 : -1;
        // "top" edges face the pointer, "bottom" edges lie away from the band
        float tipY = bandY - i * SMALL_GAP;
        float boxHalfWidth = width;
        float bodyTopY = tipY - i * TICK_HEIGHT;
        float bodyTopSqueezedY = bodyTopY - i * SHADOW_OFFSET;
        float bodyTopSharpCornerY = bodyTopSqueezedY - i * SHADOW_OFFSET;
        float bodyBottomY = bodyTopY - (dims + 2.0F * SHADOW_OFFSET) * i;
        float bodyBottomSqueezedY = bodyBottomY + i * SHADOW_OFFSET;
        float bodyBottomSharpCornerY = bodyBottomSqueezedY + i * SHADOW_OFFSET;
        float triangleLeftX = x - TICK_HEIGHT;
        float boxLeftX = x - boxHalfWidth;
        float boxLeftSqueezedX = boxLeftX + SHADOW_OFFSET;
        float boxLeftSharpCornerX = boxLeftX - SHADOW_OFFSET;
        float triangleRightX = x + TICK_HEIGHT;
        float boxRightX = x + boxHalfWidth;
        float boxRightSqueezedX = boxRightX - SHADOW_OFFSET;
        float boxRightSharpCornerX = boxRightX + SHADOW_OFFSET;
        // Keeps the box's outer corners at least 16 unscaled pixels from both view edges. Only the
        // box moves; the triangle stays at x, so the pointer still marks the value. Example at
        // density 1: x=20 and text width 40 give a half-width of 25 and an outer left corner at
        // -8. delta is then 24, which puts that corner at 16, while the tip stays at 20.
        boolean leftEdgeCloseness = boxLeftSharpCornerX < 16.0f;
        float delta = 0.0f;
        if (leftEdgeCloseness) {
            delta = (-boxLeftSharpCornerX) + 16.0f;
        } else {
            if (w - 16 < boxRightSharpCornerX) {
                delta = (w - boxRightSharpCornerX) - 16.0f;
            }
        }
        if (delta != 0.0f) {
            boxLeftX += delta;
            boxLeftSqueezedX += delta;
            boxLeftSharpCornerX += delta;
            boxRightX += delta;
            boxRightSqueezedX += delta;
            boxRightSharpCornerX += delta;
        }
        // arcTo needs each oval's top to be above its bottom, so the corner rectangles swap their
        // y bounds when the box is mirrored below the band.
        float curveTopLeftY = top ? bodyTopSharpCornerY : bodyTopY;
        float curveBottomLeftY = top ? bodyTopY : bodyTopSharpCornerY;
        float curveBottomLeftSharpY = top ? bodyBottomY : bodyBottomSharpCornerY;
        float curveTopLeftSharpY = top ? bodyBottomSharpCornerY : bodyBottomY;
        path.reset();
        path.moveTo(x, tipY);
        path.lineTo(triangleLeftX, bodyTopY);
        path.lineTo(boxLeftX, bodyTopY);
        Path path2 = path;
        // Start angles and sweeps are multiplied by i, so the same sequence of calls traces the
        // mirrored outline when the label is below.
        path2.arcTo(boxLeftSharpCornerX, curveTopLeftY, boxLeftSqueezedX, curveBottomLeftY, 90 * i, 90 * i, false);
        path2.lineTo(boxLeftSharpCornerX, bodyBottomSqueezedY);
        float sweep = 90 * i;
        path2.arcTo(boxLeftSharpCornerX, curveBottomLeftSharpY, boxLeftSqueezedX, curveTopLeftSharpY, 180 * i, sweep, false);
        path2.lineTo(boxRightSqueezedX, bodyBottomY);
        path2.arcTo(boxRightSqueezedX, curveBottomLeftSharpY, boxRightSharpCornerX, curveTopLeftSharpY, 270 * i, sweep, false);

        path2.lineTo(boxRightSharpCornerX, bodyTopSqueezedY);
        path2.arcTo(boxRightSqueezedX, curveTopLeftY, boxRightSharpCornerX, curveBottomLeftY, 0.0f, sweep, false);
        path2.lineTo(boxRightX, bodyTopY);
        path2.lineTo(triangleRightX, bodyTopY);
        path2.lineTo(x, tipY);

        // The shadow is drawn first and the fill is drawn over it. Top labels use highlightColor
        // with accent text; bottom labels use neutralColor with labelColor text.
        canvas.drawPath(path, shadowPaint);
        fillPaint.setColor(top ? highlightColor : neutralColor);
        fillPaint.setStrokeWidth(3.0F);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(path, fillPaint);
        fillPaint.setStrokeWidth(1.0F);
        float textLeft = boxLeftX + LABEL_PADDING;
        // Text starts TEXT_PADDING inside whichever box edge is uppermost: the far edge for a top
        // label, the edge next to the band for a bottom one.
        float labelTop = top ? bodyBottomY + TEXT_PADDING : bodyTopY + TEXT_PADDING;
        textPaint.setColor(top ? accentColor : labelColor);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(1.0F);
        // StaticLayout draws at the origin, so the canvas is shifted to the text position and then
        // shifted back by the same amount.
        canvas.translate(textLeft, labelTop);
        createLayoutBuilder(label, textWidth, textPaint).build().draw(canvas);
        canvas.translate(textLeft * (-1.0f), labelTop * (-1.0f));
    }

    public final boolean isToggled() {
        return selected;
    }

    public final void toggleSelected() {
        selected = !selected;
        invalidate();
    }

    public final CharSequence getLowLabel() {
        return lowLabel;
    }

    /**
     * Linear map from the value range to pixels. Example: range 10..20, value 15 and x from 0 to
     * 100 give 50. When minX is greater than maxX (RTL), the direction reverses. Equal minValue
     * and maxValue make the result non-finite.
     */
    public final float valueToX(float minX, float maxX, double value) {
        return (float) (minX + ((value - minValue) / (maxValue - minValue)) * (maxX - minX));
    }

    public double minValue, maxValue;
    public CharSequence lowLabel;
    public CharSequence highLabel;
    public boolean showCenterLine;
    public double value, secondValue, thirdValue, markerValue;

    public boolean isInteractive() {
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int w = getWidth();

        // Resets the size so the text metrics match those used by getBaseline and onMeasure.
        fillPaint.setTextSize(TEXT_SIZE);

        float textHeight = fillPaint.getTextSize() - fillPaint.getFontMetrics().descent + TEXT_PADDING*2;
        float contentHeight = SMALL_GAP + TICK_HEIGHT + SHADOW_OFFSET*2 + textHeight;
        float gapBelowBar = SMALL_GAP;
        // Vertical space pushed above the band for the upper label and the tick. Example at
        // density 1 with no left column, no lowLabel and showText off: this is 0, yBottom =
        // 0+8+2-1 = 9 and yTop = 1.
        float marginBelowBar = (labelOnLeft ? FLAG_MARGIN : 0) +
                ((labelOnLeft || StringUtils.isNotEmpty(lowLabel)) ? contentHeight : 0) +
                (showText ? TICK_HEIGHT : 0);
        float yBottom = marginBelowBar + BAND_HEIGHT + gapBelowBar - SMALL_GAP/2;
        float yTop = yBottom - BAND_HEIGHT;
        // When the left column is reserved, LEFT_COLUMN_WIDTH is inset from both sides.
        float xLeft = labelOnLeft ? LEFT_COLUMN_WIDTH : 0;
        float xRight = labelOnLeft ? w-LEFT_COLUMN_WIDTH : w;
        float xCenter = (xLeft + xRight)/2;
        float corner = BAND_HEIGHT/2;

        fillPaint.setColor(iconTint);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRoundRect(xLeft, yTop, xRight, yBottom, corner, corner, fillPaint);

        boolean rtl = ViewUtils.isRtl();

        if(StringUtils.isNotEmpty(label)) {

            // getBaseline is computed before the text size changes, because it reads fillPaint's
            // size.
            float yBaseline = getBaseline();
            fillPaint.setTextSize(labelTextSize);
            fillPaint.getTextBounds(label, 0, label.length(), textBounds);
            int textWidth = textBounds.width();
            int textHeight1 = textBounds.height();

            fillPaint.setColor(primaryTextColor);
            // labelAlign values other than 0 and 1 draw no title.
            switch (labelAlign) {
                case 0: // centered horizontally, on the baseline
                    fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawText(label, (w - textWidth)/2.0F, yBaseline, fillPaint);
                    break;
                case 1: // above band, at the start edge; hidden when selected
                    if(!selected) {
                        fillPaint.setStyle(Paint.Style.FILL);
                        float labelLeft = 0;
                        if(labelOnLeft) {
                            labelLeft = LEFT_COLUMN_WIDTH;
                        }
                        float startX = rtl ? w-textWidth-labelLeft : labelLeft;
                        // drawText takes a baseline, so this places the text one text height above
                        // the band's top.
                        float topY = yTop - textHeight1;
                        canvas.drawText(label, startX, topY, fillPaint);
                    }
                    break;
            }
            fillPaint.setTextSize(TEXT_SIZE);
        }

        // Ends are inset by the corner radius so end markers stay inside the rounded caps. In RTL
        // the ends swap, so minValue maps to the right.
        float leftValue = rtl ? xRight - corner : xLeft + corner;
        float rightValue = rtl ? xLeft + corner : xRight - corner;
        var hasMinValue = isDefined(minValue);
        var hasMaxValue = isDefined(maxValue);
        var hasValue = minValue <= value && value <= maxValue;
        var hasSecondValue = minValue <= secondValue && secondValue <= maxValue;
        // If either bound is undefined, the open marker is always shown and falls back to the band
        // centre.
        var hasThirdValue = hasMinValue&&hasMaxValue ? minValue <= thirdValue && thirdValue <= maxValue : true;
        var hasMarkerValue = minValue <= markerValue && markerValue <= maxValue;

        float xLast = valueToX(leftValue, rightValue, value);
        float xPrevClose = valueToX(leftValue, rightValue, secondValue);
        float yCenter = yTop + corner;
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The span uses POSITIVE_COLOR when secondValue exceeds value, otherwise NEGATIVE_COLOR.
        // Markers use the same hue, darkened when colorizeMarkers is set.
        var bgColor = secondValue>value ? POSITIVE_COLOR : NEGATIVE_COLOR;
        var shouldDrawSpan = hasValue & hasSecondValue;
        if(shouldDrawSpan) {
            fillPaint.setColor(bgColor);
            canvas.drawRect(xLast, yTop, xPrevClose, yBottom, fillPaint);
        }
        var bulletColor = secondValue > value ?POSITIVE_COLOR:NEGATIVE_COLOR;
        var markerColor = colorizeMarkers ? dimColor(bulletColor) : bgColor;
        fillPaint.setColor(markerColor);

        if(hasValue) {
            canvas.drawOval(xLast - corner, yCenter - corner, xLast + corner, yCenter + corner, fillPaint);
        }
        if(hasSecondValue) {
            canvas.drawOval(xPrevClose - corner, yCenter - corner, xPrevClose + corner, yCenter + corner, fillPaint);
        }

        float xOpen;
        if(showCenterLine) {
            fillPaint.setColor(primaryTextColor);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(CENTER_LINE_WIDTH);
            canvas.drawLine(xCenter, yTop-SMALL_GAP, xCenter, yBottom+SMALL_GAP, fillPaint);
            fillPaint.setStrokeWidth(1);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        // showText draws a downward triangle above the band. Otherwise a highlight-filled ring is
        // drawn and the upper label is attached, so that label never appears in text mode.
        if(hasThirdValue) {
            xOpen = hasMinValue&&hasMaxValue ? valueToX(leftValue, rightValue, thirdValue) : xCenter;

            if (isTextVisible()) {
                // draw the tick thing:
                fillPaint.setColor(primaryTextColor);
                float yBottomTick = yTop;
                float yTopTick = yBottomTick - TICK_HEIGHT;

                path.reset();
                path.moveTo(xOpen, yBottomTick);
                path.lineTo(xOpen - TICK_HEIGHT, yTopTick);
                path.lineTo(xOpen + TICK_HEIGHT, yTopTick);
                path.close();
                canvas.drawPath(path, fillPaint);
            } else {
                fillPaint.setColor(highlightColor);
                canvas.drawOval(xOpen - corner, yCenter - corner, xOpen + corner, yCenter + corner, fillPaint);
                fillPaint.setColor(accentColor);
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setStrokeWidth(SMALL_GAP);
                canvas.drawOval(xOpen - corner, yCenter - corner, xOpen + corner, yCenter + corner, fillPaint);
                fillPaint.setStrokeWidth(1);
                if(StringUtils.isNotEmpty(lowLabel)) {
                    drawLabel(canvas, true, yTop, xOpen, lowLabel, w, textHeight);
                }
            }
        }
        // The lower label appears only while selected and with markerValue inside the range.
        if( hasMarkerValue && selected ) {
            if(StringUtils.isNotEmpty(highLabel)) {
                float constrainedMarker = valueToX(leftValue, rightValue, markerValue);
                drawLabel(canvas, false, yBottom, constrainedMarker, highLabel, w, textHeight);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        float textHeight = fillPaint.getTextSize() - fillPaint.getFontMetrics().descent + TEXT_PADDING*2;
        float contentHeight = SMALL_GAP + TICK_HEIGHT + SHADOW_OFFSET*2 + textHeight;
        // Room for both pointer labels is reserved, so selecting the view can show the lower label
        // without a new measure.
        float minContentTop = SMALL_GAP + BAND_HEIGHT + (labelOnLeft ? FLAG_MARGIN : 0) +
                ((labelOnLeft || StringUtils.isNotEmpty(lowLabel)) ? contentHeight : 0) +
                ((labelOnLeft || StringUtils.isNotEmpty(highLabel)) ? contentHeight : 0) +
                (showText ? TICK_HEIGHT : 0) +
                (labelOnLeft ? EXTRA_SPACING : 0);

        int minw = 100;

        // An UNSPECIFIED width falls back to 100 pixels.
        int w = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED ? MeasureSpec.getSize(widthMeasureSpec) : minw;
        int minh = (int) minContentTop;
        if(labelAlign == 0 && StringUtils.isNotEmpty(label)) {
            // The text size is switched temporarily to read the title's descent, then restored
            // before getBaseline reads it.
            fillPaint.setTextSize(labelTextSize);
            float labelDescent = fillPaint.getFontMetrics().descent;
            fillPaint.setTextSize(TEXT_SIZE);
            minh = Math.max(minh, (int) Math.ceil(getBaseline() + labelDescent));
        }
        // Under EXACTLY or AT_MOST the height is capped at the spec size but never exceeds minh.
        int h = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED ?
                Math.min(minh, MeasureSpec.getSize(heightMeasureSpec)) : minh;
        setMeasuredDimension(w, h);
    }

    public boolean isTextVisible() {
        return showText;
    }

    public Paint overlayPaint = null;

    /**
     * Double.MAX_VALUE is the only value treated as undefined.
     */
    private boolean isDefined(double value) {
        return value != Double.MAX_VALUE;
    }
}
