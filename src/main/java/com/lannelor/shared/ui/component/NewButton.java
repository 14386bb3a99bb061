/*
 * A deprecated Button that draws itself: a rounded rectangle filled and outlined in colours from
 * resources and XML attributes, plus a single-line centred caption cut to the inner width with an
 * ellipsis. onSizeChanged computes the padded inner rectangle and calls setSizes. setSizes fixes
 * the base text size and calls recalcTextAndFontSize, which asks BaseUIUtil.adjustText to fit the
 * caption. onDraw then paints from these stored fields. setText restores the base size before each
 * new caption so that repeated fits do not keep shrinking the text.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import utils.S;

@SuppressWarnings("unused")
@Deprecated
public class NewButton extends Button {
    /**
     * Static, so these values are resolved once when the class loads.
     */
    public static final float DEF_BORDER_ROUND_RADIUS = L.getDimensionPixels(R.dimen.link_button_radius);
    public static final float BORDER_WIDTH = L.getDimensionPixels(R.dimen.link_button_border_width);

    /**
     * Set only at the start of onDraw; drawBody and drawText draw on it, so they belong inside
     * onDraw.
     */
    public Canvas m_canvas;
    public final TextPaint m_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public int m_bgColor;
    public int m_borderColor;
    public float m_borderRadius;
    public final RectF m_rect = new RectF();
    public String m_captionText;
    public int m_desiredTextWidth;
    /**
     * Zero until the first setSizes, which captures the paint's size; after that it is the base
     * size restored before each fit.
     */
    public float m_textSize;
    /**
     * Starts in pixels from density and is replaced in readAttrs only when the attribute is
     * declared.
     */
    public float m_minTextSize = BaseUIUtil.density() * 7;
    public int m_bgColorPressed;
    public int m_mainColor;
    public int m_bgColorDisabled;
    public int m_fgColorDisabled;
    public boolean m_upperCase;
    public Rect m_innerSize;

    /**
     * Defaults are set before init so that readAttrs can fall back on them.
     */
    public NewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_bgColor = L.getColor(R.color.link_button_bg_color);
        m_mainColor = L.getColor(R.color.link_button_main_color);
        m_captionText = "";
        m_bgColorDisabled = L.getColor(R.color.link_button_disabled_bg_color);
        m_fgColorDisabled = L.getColor(R.color.link_button_disabled_fg_color);
        m_upperCase = false;

        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);

        // The pressed colour is derived after the attributes are read, so it follows a background
        // colour set in XML.
        bgColorPressed(m_bgColor);
        // Replaces Button's default background; the body is painted in drawBody instead.
        setBackgroundResource(R.drawable.button_background_nullifier);

        setMaxLines(1);
    }

    public void bgColor(int color) {
        m_bgColor = color;
        bgColorPressed(color);
    }

    public void bgColorPressed(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scaling the HSV value by 0.8 darkens the colour, e.g. value 1.0 becomes 0.8, with hue
        // and saturation kept.
        hsv[2] *= .8f;
        m_bgColorPressed = Color.HSVToColor(hsv);
    }

    public void drawBody() {
        // Pressed is checked first, so a pressed button shows the pressed colour even if it is
        // disabled.
        m_paint.setColor(isPressed() ? m_bgColorPressed : (isEnabled() ? m_bgColor : m_bgColorDisabled));
        m_paint.setStyle(Paint.Style.FILL);
        m_canvas.drawRoundRect(m_rect, m_borderRadius, m_borderRadius, m_paint);

        // A disabled border uses the disabled background colour, so the outline merges with the
        // fill.
        m_paint.setColor(isEnabled() ? m_borderColor : m_bgColorDisabled);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(BORDER_WIDTH);
        m_canvas.drawRoundRect(m_rect, m_borderRadius, m_borderRadius, m_paint);
    }

    public void drawText() {
        Paint paint = getPaint();
        paint.setColor(isEnabled() ? m_mainColor : m_fgColorDisabled);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        CharSequence text = TextUtils.ellipsize(m_captionText, getPaint(), m_desiredTextWidth, TextUtils.TruncateAt.END);
        // Subtracting half of descent plus ascent centres the glyphs vertically, e.g. ascent -30
        // and descent 8 put the baseline 11 pixels below centre.
        m_canvas.drawText((String) text, m_innerSize.centerX(), m_innerSize.centerY() - (paint.descent() + paint.ascent()) / 2.0f, paint);
    }


    /**
     * Exceptions while reading are logged, the array is still recycled, and fields keep whatever
     * was set before the failure.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NewButton, 0, 0);
        try {
            readAttrs(typedArray);
        } catch (Exception e) {
            S.err(e);
        } finally {
            typedArray.recycle();
        }
    }

    public void readAttrs(TypedArray a) {
        // Read before the foreground colour is applied, so the border defaults to the resource
        // main colour, not to a foreground set in XML.
        m_borderColor = a.getColor(R.styleable.NewButton_border_color, m_mainColor);
        m_bgColor = a.getColor(R.styleable.NewButton_background_color, m_bgColor);
        m_mainColor = a.getColor(R.styleable.NewButton_foreground_color, m_mainColor);
        // The radius is read as whole pixels, and the default is truncated to int.
        m_borderRadius = a.getDimensionPixelOffset(R.styleable.NewButton_border_round_radius_dip, (int) DEF_BORDER_ROUND_RADIUS);
        m_minTextSize = a.getDimension(R.styleable.NewButton_min_text_size, m_minTextSize);
        m_upperCase = a.getBoolean(R.styleable.NewButton_upper_case, false);
    }

    public void setSizes(int geometryWidth, int height) {
        // The first call captures the paint's size; later calls reset the paint to it, so each fit
        // starts from the same size.
        if (m_textSize == 0) {
            m_textSize = getPaint().getTextSize();
        } else {
            getPaint().setTextSize(m_textSize);
        }
        m_desiredTextWidth = geometryWidth;
        recalcTextAndFontSize();
    }

    @SuppressWarnings("deprecation")
    public final void recalcTextAndFontSize() {
        // In the layout editor the caption stays empty, so onDraw paints only the body.
        if (isInEditMode()) {
            return;
        }
        m_captionText = getText().toString();

        if (m_upperCase) {
            m_captionText = m_captionText.toUpperCase();
        }

        // The fit is skipped for an empty caption, and the minimum size is passed as whole pixels.
        if (!m_captionText.isEmpty()) {
            BaseUIUtil.adjustText((TextView) this, (CharSequence) m_captionText, m_desiredTextWidth, (int) m_minTextSize, getMaxLines());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        m_canvas = canvas;
        drawBody();
        if (!m_captionText.isEmpty()) {
            drawText();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setText(CharSequence text, BufferType type) {
        // Restores the base size before super.setText so the new caption is fitted from it, not
        // from the size shrunk for the previous caption.
        if (getPaint() != null && m_textSize != 0) {
            getPaint().setTextSize(m_textSize);
        }
        super.setText(text, type);
        recalcTextAndFontSize();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (m_innerSize == null) {
            m_innerSize = new Rect();
        }
        // The text area excludes padding, while the body rectangle below covers the whole view.
        m_innerSize.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        setSizes(m_innerSize.width(), m_innerSize.height());
        m_rect.set(new RectF(0, 0, w, h));
    }

    public Canvas canvas() {
        return m_canvas;
    }

    public int desiredTextWidth() {
        return m_desiredTextWidth;
    }

    public void desiredTextWidth(int desiredTextWidth) {
        m_desiredTextWidth = desiredTextWidth;
    }

    public int fgColorDisabled() {
        return m_fgColorDisabled;
    }

    public int mainColor() {
        return m_mainColor;
    }

    public float minTextSize() {
        return m_minTextSize;
    }

    public float textSize() {
        return m_textSize;
    }

    public void textSize(float textSize) {
        m_textSize = textSize;
    }
}
