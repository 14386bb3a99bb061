/*
 * Draws a pill-shaped slider with a text in the background, a clipped progress area with its own
 * text and a draggable square thumb, and turns a drag to the far end, or a press in accessibility
 * mode, into a call on OnSubmitListener. init reads the styled attributes into paints and
 * drawables, onSizeChanged derives the inner rectangle, the thumb width (equal to the view
 * height), the rounded corners and the shadow bitmap, and onDraw then renders from these fields.
 * m_state and m_thumbPositionX are shared by onDraw, onTouchEvent and the ValueAnimator built by
 * thumbAnimation: INITIAL and SUBMIT pin the thumb to an edge, while MOVING lets touch and
 * animation set its position. Every horizontal position is mirrored when the layout direction is
 * right to left.
 */
package com.lannelor.shared.ui.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

/**
 * <p>A component with a text and a touchable thumb. On touch down event, the slider switches to
 * the progress mode: The activated part of the slider expands following the thumbs movement.
 * </p>
 */

public class TwsSlider extends View
{
    /**
     * Listener to inform about submitted slider.
     */
    public interface OnSubmitListener
    {
        /**
         * Called if the slider was fully swept to the right or left corner.
         *
         * @param view the slider where the submit was executed.
         */
        void swipeSubmit(View view);

        /**
         * Called when the whole slider-view is pressed.
         *
         * @param view the slider-view which was pressed.
         */
        void pressSubmit(View view);
    }

    /**
     * Abstract class to draw different arrow-styles.
     */
    public abstract class ThumbDrawable extends Drawable
    {
        /**
         * Stroke paint shared by all subclasses; m_path is rebuilt on every setBounds call and
         * only stroked, never filled.
         */
        public Paint m_paint;
        public int m_color;
        public Path m_path;

        public ThumbDrawable(int color)
        {
            m_color = color;
            m_paint = new Paint();
            m_paint.setStyle(Paint.Style.STROKE);
            // Line thickness comes from a dimension resource, so every thumb shape is stroked with
            // the same width.
            m_paint.setStrokeWidth(L.getDimensionPixels(R.dimen.tws_slider_arrow_thickness));
            m_paint.setAntiAlias(true);
            m_paint.setColor(m_color);
        }


        /**
         * Subclasses append their segments to a path that setBounds has just rewound, so each call
         * describes the shape for the new bounds only.
         */
        public abstract void setBoundsExt(int left, int top, int right, int bottom, Path path);

        @Override
        public void draw(@NonNull Canvas canvas)
        {
            // draw relies on setBounds having created m_path first; onDraw always sets the bounds
            // right before drawing.
            canvas.drawPath(m_path, m_paint);
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom)
        {
            super.setBounds(left, top, right, bottom);
            // rewind clears the earlier segments while keeping the Path object, so repeated bounds
            // changes in onDraw do not pile up old strokes.
            if(m_path != null)
            {
                m_path.rewind();
            }
            else
            {
                m_path = new Path();
            }

            setBoundsExt(left, top, right, bottom, m_path);
        }

        /**
         * Alpha requests are ignored, so the alpha that onDraw applies for the disabled state has
         * no effect on these thumb images.
         */
        @Override
        public void setAlpha(int alpha)
        {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter)
        {
        }

        @Override
        public int getOpacity()
        {
            // 0 is the PixelFormat.UNKNOWN value.
            return 0;
        }
    }

    /**
     * Drawable to draw thumb with one arrow.
     */
    public class ArrowDrawable extends ThumbDrawable
    {

        public ArrowDrawable(int color)
        {
            super(color);
        }

        @Override
        public void setBoundsExt(int left, int top, int right, int bottom, Path path)
        {
            // onDraw passes a top that is larger than bottom (centerY + w/8 and centerY - w/8), so
            // mid is negative and top + mid is still the vertical center. Both divisions are
            // integer. Example with thumb width 48: the bounds are 24 wide, interval is 2, the
            // dashes cover left+2..4, 6..8, 10..12, the shaft runs from left+14 to right-2, and
            // the head goes from left+18 at top to right at center to left+18 at bottom.
            float mid = (bottom - top) / 2;
            float interval = (right - left) / 12;

            if (isInRtl())
            {
                // Mirrored version: the dashes are measured from the right edge and the head
                // points to the left edge.
                path.moveTo(right - interval, top + mid);
                path.lineTo(right - 2 * interval, top + mid);
                path.moveTo(right - 3 * interval, top + mid);
                path.lineTo(right - 4 * interval, top + mid);
                path.moveTo(right - 5 * interval, top + mid);
                path.lineTo(right - 6 * interval, top + mid);
                path.moveTo(right - 7 * interval, top + mid);
                // The shaft stops 2 px before the tip at left, in the same way the left-to-right
                // branch stops at right - 2.
                path.lineTo(left + 2, top + mid);

                path.moveTo(right - ((right - left) / 4) * 3, top);
                path.lineTo(left, mid + top);
                path.lineTo(right - ((right - left) / 4) * 3, bottom);
            }
            else
            {
                // Left-to-right: three short dashes, then a long shaft, then a chevron head whose
                // tip is at the right edge.
                path.moveTo(left + interval, top + mid);
                path.lineTo(left + 2 * interval, top + mid);
                path.moveTo(left + 3 * interval, top + mid);
                path.lineTo(left + 4 * interval, top + mid);
                path.moveTo(left + 5 * interval, top + mid);
                path.lineTo(left + 6 * interval, top + mid);
                path.moveTo(left + 7 * interval, top + mid);
                path.lineTo(right - 2, top + mid);

                path.moveTo(left + ((right - left) / 4) * 3, top);
                path.lineTo(right, mid + top);
                path.lineTo(left + ((right - left) / 4) * 3, bottom);
            }
        }
    }

    /**
     * Drawable to draw thumb with three arrows.
     */
    public class ThreeArrowDrawable extends ThumbDrawable
    {

        public ThreeArrowDrawable(int color)
        {
            super(color);
        }

        @Override
        public void setBoundsExt(int left, int top, int right, int bottom, Path path)
        {
            // The absolute value makes mid positive even though onDraw passes top greater than
            // bottom; top - mid is then the vertical center. Example with width 24: interval is 2,
            // each chevron is 6 deep and the step is 8, so the tips lie at left+6, left+14 and
            // left+22.
            float mid = Math.abs((bottom - top) / 2);
            int width = right - left;
            float interval = width / 12;

            if (isInRtl())
            {
                // Mirrored version: the chevrons start at the right edge, point left and step
                // leftward by a third of the width.
                for (int i = 0; i < 3; i++)
                {
                    path.moveTo(right, top);
                    path.lineTo(right - 3 * interval, top - mid);
                    path.lineTo(right, bottom);
                    // right is a local parameter copy, so moving it only shifts the next chevron.
                    right -= width / 3;
                }
            }
            else
            {
                for (int i = 0; i < 3; i++)
                {
                    path.moveTo(left, top);
                    path.lineTo(left + 3 * interval, top - mid);
                    path.lineTo(left, bottom);
                    left += width / 3;
                }
            }
        }
    }

    /**
     * Drawable to draw thumb with X-symbol.
     */
    public class XDrawable extends ThumbDrawable
    {
        public XDrawable(int color)
        {
            super(color);
        }

        @Override
        public void setBoundsExt(int left, int top, int right, int bottom, Path path)
        {
            // With the bounds from onDraw, height is negative (-w/4) and the minimum picks it, so
            // halfSize is negative as well. Both diagonals still cross at the center and span
            // 2*|halfSize| on each axis; for thumb width 48 that is a 12 by 12 X.
            int height = bottom - top;
            int width = right - left;
            int centerX = left + width / 2;
            int centerY = top + height / 2;
            int halfSize = Math.min(height, width) / 2;
            Rect helperRect = new Rect(
                    centerX - halfSize,
                    centerY - halfSize,
                    centerX + halfSize,
                    centerY + halfSize);

            path.moveTo(helperRect.left, helperRect.top);
            path.lineTo(helperRect.right, helperRect.bottom);
            path.moveTo(helperRect.right, helperRect.top);
            path.lineTo(helperRect.left, helperRect.bottom);
        }
    }

    /**
     * State the slider can currently have.
     * <br>INIITIAL: uninitialized state or reseted state
     * <br>MOVING: state when the slider is slided
     * <br>SUBMIT: state when the slider was submitted
     */
    public enum SliderState
    {
        /**
         * onDraw places the thumb at the start edge on every frame while in this state.
         */
        INITIAL,
        /**
         * onDraw keeps whatever m_thumbPositionX the touch handling or the animation last wrote.
         */
        MOVING,
        /**
         * onDraw places the thumb at the end edge on every frame while in this state.
         */
        SUBMIT
    }

    /**
     * Set by ACTION_DOWN inside the thumb and cleared on ACTION_UP or ACTION_CANCEL; ACTION_MOVE
     * only moves the thumb while it is true.
     */
    public boolean m_thumbGrabbed = false;
    /**
     * When true, the view draws as one button with m_accessibilityText and reports pressSubmit
     * instead of swipes.
     */
    public boolean m_accessibilityMode = false;

    public int m_progressTextColor;
    public int m_backgroundTextColor;
    public int m_thumbForegroundColor;
    /**
     * View bounds minus padding, set in onSizeChanged; every background and text is laid out in
     * it.
     */
    public Rect m_innerSize;
    /**
     * Equals the view height after onSizeChanged, so the thumb is a square; it is 0 before the
     * first size change.
     */
    public int m_thumbWidth;
    public String m_progressText;
    public String m_backgroundText;
    public String m_accessibilityText;
    public Paint m_progressTextPaint;
    public Paint m_backgroundTextPaint;
    public Paint m_accessibilityTextPaint;
    public Drawable m_progressBackground;
    public Drawable m_background;
    public Drawable m_thumbImage;
    public Drawable m_thumbBackground;
    public int m_progressTextSize;
    public int m_backgroundTextSize;
    public SliderState m_state;
    /**
     * Scratch rectangle that onMeasure reuses for text bounds to avoid allocating during measure.
     */
    public Rect m_helperRect;
    /**
     * Last touch X, used to turn absolute moves into relative thumb movement.
     */
    public float m_lastTouchPositionX;
    /**
     * Horizontal center of the thumb in view coordinates.
     */
    public int m_thumbPositionX;
    /**
     * Upper bound for the measured width; the cast to int in onMeasure turns very large values
     * into Integer.MAX_VALUE.
     */
    public float m_maxWidth;
    public OnSubmitListener m_submitListener = null;

    /**
     * Running snap animation; it is cancelled when the thumb is grabbed again and in
     * cleanupAnimation.
     */
    public ValueAnimator m_thumbAnimation = null;

    /**
     * Horizontal offset of each of the two shadow bitmaps from the thumb.
     */
    public int shadowSize;
    public Bitmap m_thumbShadowBitmap;
    public Paint m_thumbShadowPaint;

    /**
     * Darkens the thumb background while it is pressed in accessibility mode; it is removed on
     * release.
     */
    public PorterDuffColorFilter m_pressFilter = new PorterDuffColorFilter(L.getColor(R.color.DARKER_15), PorterDuff.Mode.SRC_ATOP);

    public TwsSlider(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        m_helperRect = new Rect();
        shadowSize = L.getDimensionPixels(R.dimen.component_gap);
        // In float arithmetic the sum is about 2.147e9, and the int cast in onMeasure saturates it
        // to Integer.MAX_VALUE, so the cap has no effect. init overwrites this value right
        // afterwards.
        m_maxWidth = Integer.MAX_VALUE + 100f; // max value that is bigger than MAX_INT
        init(context, attrs);
    }

    /**
     * Updates progressText and redraws the component.
     *
     * @param text String
     */
    public void progressText(String text)
    {
        m_progressText = text;
        // requestLayout is needed because onMeasure sizes the view from the text bounds.
        requestLayout();
        invalidate();
    }

    /**
     * Updates backgroundText and redraws the component.
     *
     * @param text String
     */
    public void backgroundText(String text)
    {
        m_backgroundText = text;
        requestLayout();
        invalidate();
    }

    /**
     * Updates accessibilityText and redraws the component.
     *
     * @param text String
     */
    public void accessibilityText(String text)
    {
        m_accessibilityText = text;
        requestLayout();
        invalidate();
    }

    /**
     * Updates backgroundTextColor and redraws the component.
     *
     * @param color int
     */
    public void backgroundTextColor(int color)
    {
        m_backgroundTextColor = color;
        // The paint has to be updated as well, because onDraw reads the paint's color and not the
        // field.
        m_backgroundTextPaint.setColor(m_backgroundTextColor);
        requestLayout();
        invalidate();
    }

    /**
     * Updates thumbBackground and redraws the component.
     *
     * @param drawable Drawable
     */
    public void thumbBackground(Drawable drawable)
    {
        // Uses m_thumbWidth as the height; before the first onSizeChanged it is 0 and
        // setCornersCurved returns the drawable unrounded, and onSizeChanged rounds it later.
        m_thumbBackground = setCornersCurved(drawable, m_thumbWidth);
        requestLayout();
        invalidate();
    }

    /**
     * Updates sliderBackground and redraws the component.
     *
     * @param drawable Drawable
     */
    public void sliderBackground(Drawable drawable)
    {
        // Same rounding rule as thumbBackground.
        m_background = setCornersCurved(drawable, m_thumbWidth);
        requestLayout();
        invalidate();
    }

    /**
     * Updates accessibilityMode and redraws the component.
     *
     * @param enabled boolean
     */
    public void accessibilityMode(boolean enabled)
    {
        // The next draw switches between the single-button layout and the slider layout.
        m_accessibilityMode = enabled;
        requestLayout();
        invalidate();
    }

    /**
     * Reads all specified attributes from layout for initializing.
     *
     * @param context current app-context
     * @param attrs   attributes to init
     */
    public final void init(final Context context, AttributeSet attrs)
    {
        // The attributes are resolved against the theme and recycled in the finally block, so they
        // must not be read after it.
        TypedArray a = context
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.TwsSlider, 0, 0);

        Typeface typeface = null;
        try
        {
            // Integer.MAX_VALUE acts as the "no font" marker, since getResourceId returns the
            // given default when the attribute is absent.
            final int FONT_NOT_FOUND = Integer.MAX_VALUE;
            int fontId = a.getResourceId(R.styleable.TwsSlider_textFontFamily, FONT_NOT_FOUND);

            if(fontId != FONT_NOT_FOUND)
            {
                typeface = ResourcesCompat.getFont(context, fontId);
            }

            CharSequence text = a.getText(R.styleable.TwsSlider_progressText);
            // A missing text becomes an empty string, so onMeasure and onDraw never receive null
            // from the layout.
            m_progressText = text != null ? text.toString() : "";
            text = a.getText(R.styleable.TwsSlider_backgroundText);
            m_backgroundText = text != null ? text.toString() : "";
            text = a.getText(R.styleable.TwsSlider_accessibilityText);
            m_accessibilityText = text != null ? text.toString() : "";

            int defaultColor = L.getColor(R.color.WHITE);
            m_progressTextColor = a.getColor(R.styleable.TwsSlider_progressTextColor, defaultColor);
            m_backgroundTextColor = a.getColor(R.styleable.TwsSlider_backgroundTextColor, defaultColor);
            m_thumbForegroundColor = a.getColor(R.styleable.TwsSlider_thumbForegroundColor, defaultColor);

            float defaultSize = L.getDimension(R.dimen.tws_slider_default_text);
            m_progressTextSize = (int) a.getDimension(R.styleable.TwsSlider_progressTextSize, defaultSize);
            m_backgroundTextSize = (int) a.getDimension(R.styleable.TwsSlider_backgroundTextSize, defaultSize);

            m_thumbBackground = a.getDrawable(R.styleable.TwsSlider_thumbBackground);
            // The enabled flag defaults to the view's current state when the attribute is not set.
            setEnabled(a.getBoolean(R.styleable.TwsSlider_enabled, isEnabled()));
            if(m_thumbBackground == null)
            {
                m_thumbBackground = new ColorDrawable(L.getColor(R.color.BLACK));
            }
            // 1 selects the X, 2 the three arrows and 0 (also the default) the single arrow; any
            // other value leaves m_thumbImage null.
            switch(a.getInt(R.styleable.TwsSlider_thumbImage, 0))
            {
                case 1:
                    m_thumbImage = new XDrawable(m_thumbForegroundColor);
                    break;
                case 2:
                    m_thumbImage = new ThreeArrowDrawable(m_thumbForegroundColor);
                    break;
                case 0:
                    m_thumbImage = new ArrowDrawable(m_thumbForegroundColor);
                    break;
            }

            // Gray fill is the default for the progress area, which onDraw clips from the start
            // edge to the thumb center.
            m_progressBackground = a.getDrawable(R.styleable.TwsSlider_progressBackground);
            if(m_progressBackground == null)
            {
                m_progressBackground = new ColorDrawable(L.getColor(R.color.GRAY));
            }

            m_background = a.getDrawable(R.styleable.TwsSlider_sliderBackground);
            if(m_background == null)
            {
                // The default background color comes from a theme attribute of this view.
                m_background = new ColorDrawable(BaseUIUtil.getColorFromTheme(this, R.attr.fg_tertiary));
            }
            // When maximumWidth is absent, Float.MAX_VALUE is used, which also saturates to
            // Integer.MAX_VALUE in onMeasure.
            m_maxWidth = a.getDimension(R.styleable.TwsSlider_maximumWidth, Float.MAX_VALUE);
            m_accessibilityMode = a.getBoolean(R.styleable.TwsSlider_accessibilityMode, false);
            // The paint gets its radial shader in onSizeChanged, once the height is known.
            m_thumbShadowPaint = new Paint();
            m_state = SliderState.INITIAL;
        }
        finally
        {
            a.recycle();
        }

        // The paints are built after the array is recycled, from the values read above.
        m_progressTextPaint = new Paint();
        m_progressTextPaint.setTextSize(m_progressTextSize);
        m_progressTextPaint.setColor(m_progressTextColor);
        m_progressTextPaint.setTextAlign(Paint.Align.CENTER);
        m_progressTextPaint.setAntiAlias(true);
        if(typeface != null)
        {
            m_progressTextPaint.setTypeface(typeface);
        }

        m_backgroundTextPaint = new Paint();
        m_backgroundTextPaint.setTextSize(m_backgroundTextSize);
        m_backgroundTextPaint.setColor(m_backgroundTextColor);
        m_backgroundTextPaint.setTextAlign(Paint.Align.CENTER);
        m_backgroundTextPaint.setAntiAlias(true);
        if(typeface != null)
        {
            m_backgroundTextPaint.setTypeface(typeface);
        }

        m_accessibilityTextPaint = new Paint();
        // The accessibility text uses the background text size but the thumb foreground color,
        // since it is drawn on the thumb background.
        m_accessibilityTextPaint.setTextSize(m_backgroundTextSize);
        m_accessibilityTextPaint.setColor(m_thumbForegroundColor);
        m_accessibilityTextPaint.setTextAlign(Paint.Align.CENTER);
        m_accessibilityTextPaint.setAntiAlias(true);
        if(typeface != null)
        {
            m_accessibilityTextPaint.setTypeface(typeface);
        }
        // Empty until onSizeChanged fills it.
        m_innerSize = new Rect();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Example: progress text bounds 100x20 with margins 8+8 give height 60+16 = 76 and width
        // 100+40 = 140; background text bounds 120x20 give height max(76, 60) = 76 and width
        // max(160, 140) = 160. Adding the height then gives 236, which leaves room for a square
        // thumb as wide as the view is tall.
        int minimumHeight = 0;
        int minimumWidth = 0;

        // Only texts accepted by BaseUtils.isNotNull contribute to the minimum size.
        if(BaseUtils.isNotNull(m_progressText))
        {
            m_progressTextPaint.getTextBounds(m_progressText, 0, m_progressText.length(), m_helperRect);
            minimumHeight += 3 * m_helperRect.height();
            if(getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
            {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
                minimumHeight += params.bottomMargin + params.topMargin;
            }
            minimumWidth += m_helperRect.width() + 2 * m_helperRect.height();
        }
        if(BaseUtils.isNotNull(m_backgroundText))
        {
            m_backgroundTextPaint.getTextBounds(m_backgroundText, 0, m_backgroundText.length(), m_helperRect);
            minimumHeight = Math.max(minimumHeight, 3 * m_helperRect.height());
            minimumWidth = Math.max(m_helperRect.width() + 2 * m_helperRect.height(), minimumWidth);
        }
        // map sizes depending on the specs of the parent
        minimumWidth += minimumHeight;
        // The suggested minimums, set through minWidth, minHeight or a background, can raise the
        // result but never lower it.
        minimumWidth = Math.max(minimumWidth, getSuggestedMinimumWidth());
        minimumHeight = Math.max(minimumHeight, getSuggestedMinimumHeight());
        // resolveSize applies the parent's spec; the width is then capped by m_maxWidth.
        final int width = Math.min(resolveSize(minimumWidth, widthMeasureSpec), (int) m_maxWidth);
        final int height = resolveSize(minimumHeight, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // INITIAL and SUBMIT recompute the position on every frame from getWidth. Example: width
        // 300 and thumb 60 give 30 in INITIAL left-to-right and 270 in right-to-left.
        if(m_state == SliderState.INITIAL)
        {
            m_thumbPositionX = isInRtl() ? (getWidth() - this.m_thumbWidth / 2) : m_thumbWidth / 2;
        }
        else if(m_state == SliderState.SUBMIT)
        {
            m_thumbPositionX = isInRtl() ? (this.m_thumbWidth / 2) : getWidth() - this.m_thumbWidth / 2;
        }

        // In accessibility mode the thumb background fills the whole inner rectangle and the text
        // is centered on it. The baseline is centerY - (descent + ascent) / 2; with ascent -30 and
        // descent 8 it lies 11 px below the center.
        if(m_accessibilityMode)
        {
            m_thumbBackground.setBounds(m_innerSize);
            if(!m_thumbBackground.isStateful())
            {
                // Alpha is only applied to drawables that are not stateful; stateful ones get
                // their look from drawableStateChanged.
                m_thumbBackground.setAlpha(stateAlphaValue());
            }
            m_thumbBackground.draw(canvas);
            canvas.drawText(
                    m_accessibilityText,
                    m_innerSize.centerX(),
                    m_innerSize.centerY() - (m_backgroundTextPaint.descent() + m_backgroundTextPaint.ascent()) / 2,
                    m_accessibilityTextPaint);
        }
        else
        {
            // The slider layout draws in this order: background, background text, clipped progress
            // area with its text, shadows, thumb, thumb image.
            m_background.setBounds(m_innerSize);
            if(!m_background.isStateful())
            {
                m_background.setAlpha(stateAlphaValue());
            }
            m_background.draw(canvas);

            m_backgroundTextPaint.setAlpha(stateAlphaValue());
            // The available width is the inner width minus one thumb width, the part the thumb
            // does not cover at rest.
            BaseUIUtil.adjustText(m_backgroundTextPaint, m_backgroundText, m_innerSize.width() - this.m_thumbWidth, 1);

            // Shifting by half a thumb toward the end centers the background text in the area
            // beside the thumb resting at the start.
            canvas.drawText(
                    m_backgroundText,
                    isInRtl() ? m_innerSize.centerX() - this.m_thumbWidth / 2 : m_innerSize.centerX() + this.m_thumbWidth / 2,
                    m_innerSize.centerY() - (m_backgroundTextPaint.descent() + m_backgroundTextPaint.ascent()) / 2,
                    m_backgroundTextPaint);

            // save and clip limit the progress area to the span between the start edge and the
            // thumb center, so it grows as the thumb moves; restore removes the clip before the
            // shadows and the thumb are drawn.
            canvas.save();
            canvas.clipRect(
                    isInRtl() ? m_thumbPositionX : m_innerSize.left,
                    m_innerSize.top,
                    isInRtl() ? m_innerSize.right : m_thumbPositionX,
                    m_innerSize.bottom);

            m_progressBackground.setBounds(m_innerSize);
            if(!m_progressBackground.isStateful())
            {
                m_progressBackground.setAlpha(stateAlphaValue());
            }
            m_progressBackground.draw(canvas);

            m_progressTextPaint.setAlpha(stateAlphaValue());
            BaseUIUtil.adjustText(m_progressTextPaint, m_progressText, m_innerSize.width() - this.m_thumbWidth, 1);

            // The progress text is shifted the other way, so it is centered in the area beside the
            // thumb resting at the end.
            canvas.drawText(
                    m_progressText,
                    isInRtl() ? m_innerSize.centerX() + this.m_thumbWidth / 2 : m_innerSize.centerX() - this.m_thumbWidth / 2,
                    m_innerSize.centerY() - (m_progressTextPaint.descent() + m_progressTextPaint.ascent()) / 2,
                    m_progressTextPaint);

            canvas.restore();

            //draw thumb shadow
            m_thumbShadowPaint.setAlpha(stateAlphaValue());
            // The bitmap is as wide as the thumb and lies shifted by shadowSize, so only a
            // crescent shows next to the thumb. Each side is drawn only when the thumb is more
            // than shadowSize away from that edge; with thumb 60 and shadowSize 16 the leading
            // shadow appears once the center passes 46.
            if(m_thumbPositionX > m_thumbWidth / 2 + shadowSize)
            {
                canvas.drawBitmap(
                        m_thumbShadowBitmap,
                        m_thumbPositionX - shadowSize - this.m_thumbWidth / 2,
                        m_innerSize.top,
                        m_thumbShadowPaint);
            }
            // The trailing shadow is compared with the inner right edge, while the leading one is
            // compared with 0.
            if(m_thumbPositionX < m_innerSize.right - m_thumbWidth / 2 - shadowSize)
            {
                canvas.drawBitmap(
                        m_thumbShadowBitmap,
                        m_thumbPositionX + shadowSize - this.m_thumbWidth / 2,
                        m_innerSize.top,
                        m_thumbShadowPaint);
            }

            //draw thumb
            m_thumbBackground.setBounds(
                    m_thumbPositionX - this.m_thumbWidth / 2,
                    m_innerSize.top,
                    m_thumbPositionX + this.m_thumbWidth / 2,
                    m_innerSize.bottom);
            if(!m_thumbBackground.isStateful())
            {
                m_thumbBackground.setAlpha(stateAlphaValue());
            }
            m_thumbBackground.draw(canvas);

            // The image is half a thumb wide and a quarter thumb tall around the thumb center,
            // with top passed as the larger y value, which the setBoundsExt geometry accounts for.
            // Example with thumb 48: x-12..x+12 and centerY+6..centerY-6.
            m_thumbImage.setBounds(
                    m_thumbPositionX - m_thumbWidth / 4,
                    m_innerSize.centerY() + m_thumbWidth / 8,
                    m_thumbPositionX + m_thumbWidth / 4,
                    m_innerSize.centerY() - m_thumbWidth / 8);

            // For the ThumbDrawable subclasses this call has no effect, since their setAlpha is
            // empty.
            if(!m_thumbImage.isStateful())
            {
                m_thumbImage.setAlpha(stateAlphaValue());
            }
            m_thumbImage.draw(canvas);
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        // Padding is subtracted here once; onDraw works only in this rectangle.
        m_innerSize.set(
                getPaddingLeft(),
                getPaddingTop(),
                width - getPaddingRight(),
                height - getPaddingBottom());

        // A corner radius of half the height turns each background into a full pill; a
        // GradientDrawable is changed in place.
        m_background = setCornersCurved(m_background, height);
        m_progressBackground = setCornersCurved(m_progressBackground, height);
        m_thumbBackground = setCornersCurved(m_thumbBackground, height);

        // The thumb is square with the full view height, not the inner height.
        m_thumbWidth = height;
        // A resize sends the thumb back to the start edge on the next draw.
        m_state = SliderState.INITIAL;

        // Without a positive height no shadow bitmap is created. RadialGradient rejects a radius
        // that is not positive, so the radius is at least 1.
        if(height > 0)
        {
            RadialGradient radialGradient = new RadialGradient(
                    height / 2,
                    height / 2,
                    Math.max(height / 2, 1), // make sure we have a minimum size
                    new int[]{
                            L.getColor(R.color.BLACK),
                            L.getColor(android.R.color.transparent)
                    },
                    null,
                    Shader.TileMode.CLAMP);
            m_thumbShadowPaint.setShader(radialGradient);
            m_thumbShadowBitmap = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_4444);
            // The circle with radius height covers the whole square bitmap; the gradient runs from
            // black at the center to transparent at half the height and is clamped beyond that.
            new Canvas(m_thumbShadowBitmap).drawCircle(height / 2, height / 2, height, m_thumbShadowPaint);
        }
    }

    /**
     * Creates a rounded rect.
     *
     * @param background Drawable with set background color
     * @param height     height of the component, used for the corner radius
     * @return the drawable with rounded corners, a GradientDrawable for color and gradient drawables
     */
    public final Drawable setCornersCurved(Drawable background, int height)
    {
        // For height 0 or less the input is returned untouched. Example: height 60 gives radius
        // 30.
        if(height > 0)
        {
            if(background instanceof GradientDrawable)
            {
                ((GradientDrawable) background).setCornerRadius(height / 2);
            }
            else if(background instanceof ColorDrawable)
            {
                int color = ((ColorDrawable) background).getColor();
                // A plain color is replaced by a two-stop gradient of the same color, because only
                // GradientDrawable supports a corner radius; drawable types other than these two
                // are returned unrounded.
                background = new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{color, color});
                ((GradientDrawable) background).setCornerRadius(height / 2);
            }
        }
        return background;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Events on a disabled view, and actions not listed below, go to View.onTouchEvent.
        boolean handled = false;
        if(isEnabled())
        {
            float mX = event.getX();
            // Every touch on an enabled view sets MOVING, so onDraw stops pinning the thumb until
            // reset or setSubmitted is called; the last drawn position is kept.
            m_state = SliderState.MOVING;
            switch(event.getAction())
            {
                // ACTION_DOWN is always reported as handled, so the view keeps getting the later
                // MOVE and UP events even when the thumb was missed.
                case MotionEvent.ACTION_DOWN:
                {
                    if(m_accessibilityMode)
                    {
                        m_thumbBackground.setColorFilter(m_pressFilter);
                        invalidate();
                    }
                    else if(mX >= m_thumbPositionX - m_thumbWidth / 2 &&
                            mX <= m_thumbPositionX + m_thumbWidth / 2)
                    {
                        //if the user touch the thumb, disable the animation
                        if(m_thumbAnimation != null)
                        {
                            // Cancelling stops the animator from overwriting the dragged position;
                            // cancel also calls onAnimationEnd, so the swipe end check below runs
                            // at that moment.
                            m_thumbAnimation.cancel();
                        }
                        m_thumbGrabbed = true;
                        m_lastTouchPositionX = mX;
                    }
                    handled = true;
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                {
                    if(m_thumbGrabbed)
                    {
                        // The thumb moves by the delta, not to the finger position, so the spot
                        // where it was grabbed stays under the finger.
                        float relMoveX = mX - m_lastTouchPositionX;
                        m_lastTouchPositionX = mX;

                        // The center is clamped to [w/2, width - w/2]; for width 300 and thumb 60
                        // that is [30, 270].
                        m_thumbPositionX = (int) Math.min(
                                Math.max(m_thumbPositionX + relMoveX, m_thumbWidth / 2),
                                getWidth() - m_thumbWidth / 2);
                        invalidate();
                    }
                    handled = true;
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                {
                    if(m_accessibilityMode)
                    {
                        m_thumbBackground.setColorFilter(null);
                        invalidate();
                        // getHitRect is in parent coordinates, so the touch point is offset by
                        // getX and getY first. pressSubmit only fires for ACTION_UP inside the
                        // view, not for ACTION_CANCEL.
                        Rect bounds = new Rect();
                        getHitRect(bounds);
                        if(event.getAction() == MotionEvent.ACTION_UP
                                && bounds.contains((int) (event.getX() + getX()), (int) (event.getY() + getY()))
                                && m_submitListener != null)
                        {
                            m_submitListener.pressSubmit(this);
                        }
                        // Returns at once so View's own click handling sees the release.
                        return super.onTouchEvent(event);
                    }
                    else if(m_thumbGrabbed)
                    {
                        // Released away from the thumb nothing animates; only a grabbed thumb
                        // snaps.
                        m_thumbGrabbed = false;

                        //snap back to left or right depending on if the slider has been swiped completely
                        if(isInRtl() ? m_thumbPositionX < m_thumbWidth / 2 * 0.9 + getWidth() * 0.1 : m_thumbPositionX > 0.9 * (getWidth() - m_thumbWidth / 2))
                        {
                            // The duration is half the remaining distance in milliseconds, so from
                            // 250 to 270 it takes 10 ms.
                            m_thumbAnimation = thumbAnimation(
                                    m_thumbPositionX,
                                    isInRtl() ? m_thumbWidth / 2 : getWidth() - m_thumbWidth / 2,
                                    (isInRtl() ? m_thumbPositionX - m_thumbWidth / 2 : getWidth() - m_thumbWidth / 2 - m_thumbPositionX) / 2);

                            m_thumbAnimation.addListener(
                                    new AnimatorListenerAdapter()
                                    {
                                        @Override
                                        public void onAnimationEnd(Animator animator)
                                        {
                                            // swipeSubmit fires only when the thumb ended within
                                            // 10 px of the end position and a listener is set.
                                            if((isInRtl() ?
                                                    m_thumbPositionX < m_thumbWidth / 2 + 10 :
                                                    m_thumbPositionX > getWidth() - m_thumbWidth / 2 - 10)
                                                    && m_submitListener != null)
                                            {
                                                m_submitListener.swipeSubmit(TwsSlider.this);
                                            }
                                        }
                                    });
                            m_thumbAnimation.start();
                        }
                        else
                        {
                            // Snapping back uses the same timing rule: from 200 back to 30 takes
                            // 85 ms. The state stays MOVING, so onDraw uses the animated values.
                            m_thumbAnimation = thumbAnimation(
                                    m_thumbPositionX,
                                    isInRtl() ? getWidth() - m_thumbWidth / 2 : m_thumbWidth / 2,
                                    (isInRtl() ? getWidth() - m_thumbWidth / 2 - m_thumbPositionX : m_thumbPositionX - m_thumbWidth / 2) / 2);
                            m_thumbAnimation.start();
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }

        if(!handled)
        {
            // Unhandled events keep the standard View behavior, such as click and long click.
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    /**
     * Creates an animator that moves the thumb between two positions.
     *
     * @return the animator updating the thumb position.
     */
    public final ValueAnimator thumbAnimation(int xPosStart, int xPosEnd, long duration)
    {
        // The update listener writes each value to m_thumbPositionX and redraws; the caller has to
        // start the returned animator and can add end listeners.
        final ValueAnimator animator = ValueAnimator.ofInt(xPosStart, xPosEnd);
        animator.setDuration(duration);
        animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation)
                    {
                        int value = (Integer) animation.getAnimatedValue();
                        m_thumbPositionX = value;
                        invalidate();
                    }
                });

        return animator;
    }

    /**
     * Reset the slider to its initial state.
     */
    public void reset()
    {
        // While INITIAL, onDraw overrides m_thumbPositionX, so values from an animation still
        // running are not shown.
        m_state = SliderState.INITIAL;
        invalidate();
    }

    /**
     * The slider will be set to its submit state.
     */
    public void setSubmitted()
    {
        // Same override as reset, with the thumb at the end edge.
        m_state = SliderState.SUBMIT;
        invalidate();
    }

    /**
     * Cleans up any animation and removes the submit listener. Call this before e.g. onPause etc.
     */
    public void cleanupAnimation()
    {
        // The listener is cleared first, so the onAnimationEnd call caused by cancel finds it null
        // and does not call swipeSubmit.
        m_submitListener = null;

        if(m_thumbAnimation != null && m_thumbAnimation.isStarted())
        {
            m_thumbAnimation.cancel();
        }
    }

    /**
     * Passes the drawable state to the stateful drawables of the component.
     */
    @Override
    public void drawableStateChanged()
    {
        // init calls setEnabled before m_progressBackground and m_thumbImage are assigned, and a
        // change of the enabled flag refreshes the drawable state, so these fields can still be
        // null here.
        super.drawableStateChanged();
        boolean changed = false;

        int[] drawableState = getDrawableState();

        if(m_background != null && m_background.isStateful())
        {
            // The first result is assigned and the rest are OR-ed, so a change in any one drawable
            // triggers a redraw.
            changed = m_background.setState(drawableState);
        }
        if(m_progressBackground != null && m_progressBackground.isStateful())
        {
            changed |= m_progressBackground.setState(drawableState);
        }
        if(m_thumbBackground != null && m_thumbBackground.isStateful())
        {
            changed |= m_thumbBackground.setState(drawableState);
        }
        if(m_thumbImage != null && m_thumbImage.isStateful())
        {
            changed |= m_thumbImage.setState(drawableState);
        }

        if(changed)
        {
            invalidate();
        }
    }

    /**
     * If the component is enabled or not returns a value for the alpha value.
     *
     * @return int between 0 und 255
     */
    public final int stateAlphaValue()
    {
        // 70 of 255 is about 27 % opacity for the disabled look.
        return isEnabled() ? 255 : 70;
    }

    /**
     * Checks whether the current view is in right to left (Rtl) layout direction.
     *
     * @return true if the current view is in Rtl mode
     */
    public final boolean isInRtl()
    {
        // Uses the resolved layout direction of this view.
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Sets the submitListener to be called when the slider is submitted. It is cleared by cleanupAnimation().
     *
     * @param submitListener the OnSubmitListener to be called when the slider is submitted
     */
    public void setOnSubmitListener(OnSubmitListener submitListener)
    {
        // Only one listener is held; a new call replaces the earlier one.
        this.m_submitListener = submitListener;
    }
}
