/*
 * Draws an X made of two crossing lines, using one Paint whose color and stroke width come from
 * constructor defaults that XML attributes can override. On attach, BaseUIUtil is asked to enlarge
 * the view's clickable area within its parent, except in the layout editor.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import utils.S;

public class CloseIcon extends View {

    public Paint m_paint;
    public final float m_rightGap;
    public int m_iconColor;
    public int m_strokeWidth;

    public CloseIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_paint = new Paint();
        // getDimension returns pixels, read once here and used as the inset from the right and
        // bottom edges.
        m_rightGap = getResources().getDimension(R.dimen.component_gap);
        m_iconColor = L.getColor(R.color.GRAY);
        // Defaults are set before init so that readAttrs can fall back to them.
        m_strokeWidth = 2;

        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        // The paint is configured after the attributes are read, so it takes the overridden
        // values.
        initPaint();
    }

    public final void initPaint() {
        m_paint.setColor(m_iconColor);
        m_paint.setStrokeWidth(m_strokeWidth);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode())
            BaseUIUtil.increaseClickableArea(this, (View) this.getParent(), -5, -15, 5, 15);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // bottomL is the y end and bottomR the x end. For a 48x48 view with an 8px gap, the lines
        // run from (0,0) to (40,40) and from (40,0) to (0,40).
        float bottomL = getMeasuredHeight() - m_rightGap;
        float bottomR = getMeasuredWidth() - m_rightGap;
        canvas.drawLine(0, 0, bottomR, bottomL, m_paint);

        canvas.drawLine(bottomR, 0, 0, bottomL, m_paint);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CloseIcon, 0, 0);
        try {
            readAttrs(attributes);
        } catch (Exception ex) {
            // A failed read leaves any field not yet read at its constructor default.
            S.err(ex);
        } finally {
            attributes.recycle();
        }
    }

    public void readAttrs(TypedArray attributes) {
        m_iconColor = attributes.getColor(R.styleable.CloseIcon_icon_color, m_iconColor);
        // Read as a plain int rather than a dimension, so the value is used as raw pixels.
        m_strokeWidth = attributes.getInt(R.styleable.CloseIcon_icon_stroke_width, m_strokeWidth);
    }
}
