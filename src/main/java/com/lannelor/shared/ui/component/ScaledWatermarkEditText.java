/*
 * Edit text that, while empty, shrinks its hint to fit the width it is measured with, and
 * otherwise keeps its first text size. Text and focus changes request layout, so onMeasure runs
 * again after each.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.lannelor.shared.util.BaseUIUtil;

/**
 * Shortcut editText control that scale text to fit in available space
 *
*/
public class ScaledWatermarkEditText extends AppCompatEditText {
    /**
     * Passed to BaseUIUtil.adjustText as its lower size argument.
     */
    private float m_minTextSizeDip = 7;
    private float m_textSize;

    public ScaledWatermarkEditText(Context context) {
        super(context);
    }

    public ScaledWatermarkEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaledWatermarkEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first measure caches the paint's original size; later measures restore it first, so
        // shrinking never compounds and typed text goes back to full size.
        if (m_textSize == 0) {
            m_textSize = getPaint().getTextSize();
        } else {
            getPaint().setTextSize(m_textSize);
        }

        if (getText().length() == 0) {
            // Uses the spec's size whatever its mode, minus horizontal padding.
            int controlWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Skipped in the layout editor preview.
            if (!isInEditMode()) {
                final int availableWidth = controlWidth - getPaddingLeft() - getPaddingRight();
                BaseUIUtil.adjustText(this, getHint(), availableWidth, m_minTextSizeDip);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

 }
