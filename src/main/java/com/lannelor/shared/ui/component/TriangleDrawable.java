/*
 * Fills a triangle that spans the drawable's bounds and points in one of four directions, with an
 * optional outline in a second color. draw rebuilds the shared path from the current bounds on
 * each call, so changes made through color and direction appear at the next draw. Those setters do
 * not invalidate, so the caller must trigger the redraw. setAlpha and setColorFilter ignore their
 * input.
 */
package com.lannelor.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TriangleDrawable extends Drawable {

    public final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Path m_path = new Path();

    public Direction m_direction = Direction.SOUTH;

    public int m_color;

    /**
     * A null value means no outline is drawn.
     */
    public Integer m_borderColor;

    /**
     * Red is the default fill color when none is given.
     */
    public TriangleDrawable() {
        m_color = Color.RED;
    }

    public TriangleDrawable(final int aColor) {
        m_color = aColor;
    }

    public TriangleDrawable(final int aColor, Integer aBorderColor) {
        m_color = aColor;
        m_borderColor = aBorderColor;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final float width = bounds.width();
        final float height = bounds.height();

        // The path object is reused between draws, so it is cleared before being rebuilt.
        m_path.reset();
        // The direction names the tip of the triangle. For bounds (0,0)-(20,10), SOUTH gives the
        // points (0,0), (20,0) and (10,10): the base runs along the top edge and the tip sits at
        // the bottom center.
        switch (m_direction) {
            case WEST:
                m_path.moveTo(bounds.left, (bounds.top + (height / 2.0f)));
                m_path.lineTo(bounds.right, bounds.top);
                m_path.lineTo(bounds.right, bounds.bottom);
                break;
            case EAST:
                m_path.moveTo(bounds.left, bounds.top);
                m_path.lineTo(bounds.right, (bounds.top + (height / 2.0f)));
                m_path.lineTo(bounds.left, bounds.bottom);
                break;
            case SOUTH:
                m_path.moveTo(bounds.left, bounds.top);
                m_path.lineTo(bounds.right, bounds.top);
                m_path.lineTo((bounds.left + (width / 2.0f)), bounds.bottom);
                break;
            case NORTH:
                m_path.moveTo((bounds.left + (width / 2.0f)), bounds.top);
                m_path.lineTo(bounds.right, bounds.bottom);
                m_path.lineTo(bounds.left, bounds.bottom);
                break;

        }
        m_path.close();

        // The style is set on every draw because the outline pass below leaves the shared paint in
        // STROKE mode.
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(m_color);
        canvas.drawPath(m_path, m_paint);

        // The outline is stroked over the fill using the same path.
        if (m_borderColor != null) {
            m_paint.setStyle(Paint.Style.STROKE);
            m_paint.setColor(m_borderColor);
            canvas.drawPath(m_path, m_paint);
        }
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * TRANSLUCENT is returned because the parts of the bounds outside the triangle stay
     * transparent.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void color(final int aColor) {
        m_color = aColor;
    }

    public void direction(final Direction aDirection) {
        m_direction = aDirection;
    }

    public enum Direction {
        SOUTH, NORTH, WEST, EAST
    }

}
