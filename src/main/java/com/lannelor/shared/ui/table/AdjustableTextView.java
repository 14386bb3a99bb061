/*
 * Text view that shrinks its text to fit the width it is measured at, down to a minimum size in
 * dip, and formats prices with a pips setting. onMeasure records the available width and caches
 * the starting text size, and setText reuses both to refit new text before passing on the
 * pips-formatted text. Optional per-view stats wrap the measure, layout, draw, text and invalidate
 * calls. When exact highlighting is enabled in XML, a MktDataColumnDrawable takes over the
 * background colour.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.component.PrivacyModeTextView;
import com.lannelor.shared.ui.component.UiTextStatDataNano;
import com.lannelor.shared.util.BaseUIUtil;

public class AdjustableTextView extends PrivacyModeTextView implements ICashPriceTextView, MktDataColumnDrawable.IRealWidthTextView {
    /**
     * Smallest size adjustText may shrink to; it is 7 unless the min_text_size_dip attribute sets
     * it.
     */
    private float m_minTextSizeDip = 7;
    /**
     * Width left for text after padding, taken from the last onMeasure; it is 0 until the first
     * measure, so a setText before then passes 0 to adjustText.
     */
    private int m_desiredTextWidth;
    /**
     * Base text size; 0 means not yet cached, and the first onMeasure fills it from the paint.
     */
    private float m_textSize;
    private int m_maxLines;

    private boolean m_exactBgHighlight = false;
    private MktDataColumnDrawable m_bgDrawable;
    private int m_pips;

    /**
     * Null when no stats are collected, and m_countStat guards every use. Any setText or measure
     * call made during the superclass constructor runs before these initializers, while
     * m_countStat is still false.
     */
    protected final UiTextStatDataNano m_stat = UiTextStatDataNano.get(DARK_GREEN);
    protected final boolean m_countStat = m_stat != null;

    private boolean m_allCaps = false;
    public static final int DARK_GREEN = Color.rgb(0x1a, 0x86, 0x3a);

    public AdjustableTextView(Context context) {
        super(context);
    }

    @Override
    public void pips(int pips) {
        m_pips = pips;
        // Sets the current text again so that setText applies the new pips value.
        setText(getText().toString());
    }

    public AdjustableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AdjustableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs == null)
            return;
        readAttribs(attrs);
        // Only views inflated with text_bg_highlight get the drawable; setBackgroundColor then
        // colours the drawable instead of the view.
        if (m_exactBgHighlight)
            setBackgroundDrawable(m_bgDrawable = new MktDataColumnDrawable(this));

        m_maxLines = TextViewCompat.getMaxLines(this);
        // TextView reports Integer.MAX_VALUE when no line limit is set; in that case adjustText is
        // given 1 line.
        if (m_maxLines == Integer.MAX_VALUE)
            m_maxLines = 1;
    }

    private void readAttribs(final AttributeSet attrs) {
        final int textAppearanceId;
        final TypedArray values = getContext().obtainStyledAttributes(attrs, R.styleable.AdjustableTextView);
        textAppearanceId = values.getResourceId(R.styleable.AdjustableTextView_android_textAppearance, -1);
        TypedArray appearance = null;

        try {
            m_minTextSizeDip = values.getFloat(R.styleable.AdjustableTextView_min_text_size_dip, m_minTextSizeDip);
            m_exactBgHighlight = values.getBoolean(R.styleable.AdjustableTextView_text_bg_highlight, m_exactBgHighlight);
            // textAllCaps is read from the text appearance first, and the view's own attribute
            // then overrides it when present.
            if (textAppearanceId != -1) {
                appearance = getContext().obtainStyledAttributes(textAppearanceId, R.styleable.TextAppearance);
                m_allCaps = appearance.getBoolean(R.styleable.TextAppearance_android_textAllCaps, false);
            }
            m_allCaps = values.getBoolean(R.styleable.AdjustableTextView_android_textAllCaps, m_allCaps);
        } finally {
            if (appearance != null)
                appearance.recycle();
            values.recycle();
        }
    }


    @Override
    public void setMaxLines(int maxlines) {
        // Stored so that onMeasure and setText fit text to the new line limit.
        m_maxLines = maxlines;
        super.setMaxLines(maxlines);
    }

    @Override
    public void setBackgroundColor(final int color) {
        if (null != m_bgDrawable) {
            m_bgDrawable.background(color);
        }
        else {
            super.setBackgroundColor(color);
        }
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        m_allCaps = allCaps;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (m_countStat)
            m_stat.m_measureStat.enter();

        // The first measure caches the paint size. Later measures reset the paint to that size, so
        // each fit starts from the same base rather than from whatever size the previous fit left
        // on the paint.
        if (m_textSize == 0) {
            m_textSize = getPaint().getTextSize();
        }
        else {
            getPaint().setTextSize(m_textSize);
        }
        // Example: a 300px spec with 8px start padding and 12px end padding leaves 280px for text.
        m_desiredTextWidth = MeasureSpec.getSize(widthMeasureSpec) - getTotalPaddingStart() - getTotalPaddingEnd();
        if (!isInEditMode()) {
            CharSequence s = getText();
            // Caps are applied only to the copy being fitted, so the width reflects how the text
            // will appear.
            if (m_allCaps) {
                s = s.toString().toUpperCase();
            }
            BaseUIUtil.adjustText(this, s, m_desiredTextWidth, m_minTextSizeDip, m_maxLines);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (m_countStat)
            m_stat.m_measureStat.exit();
    }

    @Override
    public void setText(CharSequence original, final BufferType type) {
        // Fitting and display both use the privacy-mode form of the text, not the caller's
        // original.
        final CharSequence text = getPrivacyModeFormattedText(original);

        if (m_countStat)
            m_stat.m_textStat.enter();

        // Restores the cached base size before refitting; this is skipped while m_textSize is
        // still 0.
        if (getPaint() != null && m_textSize != 0) {
            getPaint().setTextSize(m_textSize);
        }
        if (!isInEditMode()) {
            CharSequence useText = text;
            if (m_allCaps) {
                useText = text.toString().toUpperCase();
            }
            BaseUIUtil.adjustText(this, useText, m_desiredTextWidth, m_minTextSizeDip, m_maxLines);
        }
        // The pips-formatted text is what TextView finally stores.
        super.setText(BaseUIUtil.createPipsPricePreCalculated(text, m_pips), type);
        if (m_countStat)
            m_stat.m_textStat.exit();
    }

    public void minTextSizeDip(float minTextSizeDip) {
        m_minTextSizeDip = minTextSizeDip;
    }

    public void textSize(float _textSize) {
        m_textSize = _textSize;
    }

    public static void setAdjustableTextParams(View view, float textSize, TextView textView) {
        if (textView instanceof AdjustableTextView)
            ((AdjustableTextView) textView).textSize(textSize);
    }

    @Override
    public float textWidth() {
        CharSequence text = getText();
        // Measures the stored text with the current paint, so the result reflects any size
        // adjustText set.
        return getPaint().measureText(text, 0, text.length());
    }

    @Override
    public int getBaseline() {
        int baseline = super.getBaseline();
        // When the superclass baseline lies at or below the measured height, the font ascent is
        // used as the baseline instead; it is negated because ascent is negative.
        if (baseline >= getMeasuredHeight()) {
            return (int) -getPaint().getFontMetrics().ascent;
        } else {
            return baseline;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (m_countStat)
            m_stat.m_drawStat.enter();
        super.draw(canvas);
        if (m_countStat)
            m_stat.m_drawStat.exit();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Runs after super.dispatchDraw, so anything it paints goes over the view's content.
        if (m_countStat)
            m_stat.paintStat(canvas, this, false);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (m_countStat)
            m_stat.m_layoutStat.enter();
        super.onLayout(changed, left, top, right, bottom);
        if (m_countStat)
            m_stat.m_layoutStat.exit();
    }

    @Override
    public void invalidate() {
        if (m_countStat)
            m_stat.m_invalidateStat.enter();
        super.invalidate();
        if (m_countStat)
            m_stat.m_invalidateStat.exit();

    }

    private static boolean isNull(int i) {
        return i == 0 || i == Integer.MAX_VALUE;
    }

    private static String notNull(String s) {
        return s != null ? s : "";
    }

    @Override
    public TextView getTextViewForBg() {
        return this;
    }
}
