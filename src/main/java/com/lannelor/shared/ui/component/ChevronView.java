/*
 * Draws a chevron shape inside the view's padded content area by handing the drawing to a Chevron
 * object. Direction, color, thickness and an inner-bounds flag come from XML attributes at
 * construction or from the setters. onDraw copies them into the chevron on every frame, sets its
 * bounds to the padded rectangle and draws it. That rectangle is built lazily in onDraw or
 * onSizeChanged, whichever runs first, and is then updated in place when the size changes.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.lannelor.shared.R;

import utils.S;

public class ChevronView extends View {

    public Chevron.Direction m_direction;
    public int m_color;
    public int m_thickness;
    public Chevron m_chevron;
    public Rect m_innerSize;
    /**
     * Defaults to true, and keeps that value when no attributes are given or the attribute is
     * absent.
     */
    public boolean m_innerBounds = true;

    public void direction(Chevron.Direction direction) {
        m_direction = direction;
        // The value goes to the chevron at once as well as being stored, so it holds even where
        // onDraw's guarded copy would skip it.
        m_chevron.direction(direction);
        invalidate();
    }

    public void color(int color) {
        m_color = color;
        m_chevron.color(color);
        invalidate();
    }

    public ChevronView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public final void init(Context context, @Nullable AttributeSet attrs) {
        // Created before the attributes are read, and even when attrs is null, so the setters and
        // onDraw always have a chevron to call.
        m_chevron = new Chevron(context);

        if (attrs != null) {
            TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ChevronView, 0, 0);

            try {
                // The int attribute is an index into the enum, and the default 0 picks the first
                // constant. An index out of range throws, and the catch below then leaves color
                // and thickness at 0 and inner bounds at true.
                m_direction = Chevron.Direction.values()[attributes.getInt(R.styleable.ChevronView_direction, 0)];
                m_color = attributes.getColor(R.styleable.ChevronView_chevron_color, Color.GREEN);
                m_thickness = attributes.getDimensionPixelOffset(R.styleable.ChevronView_chevron_thickness, 0);
                m_innerBounds = attributes.getBoolean(R.styleable.ChevronView_chevron_inner_bounds, true);
            } catch (Exception ex) {
                S.err(ex);
            } finally {
                // Runs in finally, so the TypedArray is released even when reading fails.
                attributes.recycle();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Zero means unset here: a color or thickness of 0 is not pushed, so the chevron keeps its
        // own value.
        if (m_color != 0) m_chevron.color(m_color);
        if (m_thickness != 0) m_chevron.thickness(m_thickness);
        if (m_direction != null) m_chevron.direction(m_direction);
        m_chevron.innerBounds(m_innerBounds);

        // Covers a draw that comes before any onSizeChanged call.
        if (m_innerSize == null) {
            m_innerSize = createInnerSize(this.getWidth(), this.getHeight());
        }

        m_chevron.setBounds(m_innerSize);
        m_chevron.draw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (m_innerSize == null) {
            m_innerSize = createInnerSize(w, h);
        } else {
            // Reuses the existing Rect, so padding changes are only picked up at the next size
            // change.
            m_innerSize.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }
    }

    public final Rect createInnerSize(int w, int h) {
        // For a 100x40 view with 8px padding on every side this gives Rect(8, 8, 92, 32).
        return new Rect(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
    }
}
