/*
 * Drawable that strokes an open arrow made of two segments, pointing left, right, up or down.
 * START and END are resolved to LEFT or RIGHT from the layout direction whenever a direction is
 * given: in the constructor, in direction() and in XML inflation. The color and thickness come
 * from L when it is initialized and from the context resources otherwise. draw() rebuilds the
 * three-point path from the current bounds on every call, so later setter changes show up on the
 * next draw.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.BaseDrawable;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Chevron drawable.
 * 
 */

public class Chevron extends BaseDrawable
{
    public static enum Direction
    {
        LEFT("LEFT"),
        RIGHT("RIGHT"),
        UP("UP"),
        DOWN("DOWN"),
        START("START"),
        END("END");

        private final String m_codeName;

        private Direction(String codeName)
        {
            m_codeName = codeName;
        }

        public static Direction getByCodeName(String codeName)
        {
            // A code name that matches no constant gives RIGHT, so an unknown XML value still
            // draws an arrow.
            return Arrays.stream(Direction.values())
                    .filter(direction -> BaseUtils.equals(codeName, direction.m_codeName))
                    .findFirst().orElse(RIGHT);
        }

    }

    public final Path m_path;
    public final Paint m_paint;
    public final Rect m_bounds;
    public int m_color;
    public boolean m_innerBounds;
    public int m_thickness;
    public Direction m_direction;

    /**
     * Constructor.
     * 
     * @param direction Chevron direction.
     * @param context Android context to define colors.
     */
    public Chevron(final Direction direction, Context context)
    {
        m_bounds = new Rect();
        m_path = new Path();
        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // START and END are resolved only here and in the setters, so a later change of layout
        // direction does not flip an existing chevron.
        m_direction = resolveDirection(direction);

        // The constructors without a context pass null, so they depend on this branch and need L
        // to be initialized first.
        if (L.isInitialized())
        {
            m_color = L.getColor(R.color.chevron_color);
            m_thickness = L.getDimensionPixels(R.dimen.chevron_arrow_thickness);
        }
        else
        {
            m_color = context.getResources().getColor(R.color.chevron_color);
            m_thickness = context.getResources().getDimensionPixelSize(
                    R.dimen.chevron_arrow_thickness);
        }
        m_innerBounds = true;
    }

    public Chevron(Context context)
    {
        this(Direction.RIGHT, context);
    }

    public Chevron(final Direction direction)
    {
        this(direction, null);
    }

    public Chevron()
    {
        this(Direction.RIGHT);
    }

    public void direction(final Direction direction)
    {
        m_direction = resolveDirection(direction);
    }

    @Override
    public void inflate(final Resources res, final XmlPullParser parser, final AttributeSet attrs)
        throws IOException, XmlPullParserException
    {
        super.inflate(res, parser, attrs);

        for (int i = 0; i < attrs.getAttributeCount(); i++)
        {
            final String attributeName = attrs.getAttributeName(i);
            // The value is upper-cased with the English locale, so "start" matches START whatever
            // the device locale is.
            if ("direction".equalsIgnoreCase(attributeName))
            {
                // Passed through resolveDirection so an XML START or END becomes LEFT or RIGHT.
                m_direction = resolveDirection(Direction.getByCodeName(
                        attrs.getAttributeValue(i).toUpperCase(Locale.ENGLISH)));
            }
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        m_bounds.set(getBounds());
        // The division is done in int before the widening, so a 50 px wide bound gives a padding
        // of 12, not 12.5. The centers below are truncated the same way.
        final float xPadding = m_innerBounds ? ((m_bounds.right - m_bounds.left) / 4) : 0;
        final float yPadding = m_innerBounds ? ((m_bounds.bottom - m_bounds.top) / 4) : 0;
        final float xCenter = (m_bounds.left + m_bounds.right) / 2;
        final float yCenter = (m_bounds.top + m_bounds.bottom) / 2;
        // (x1, y1) and (x3, y3) are the arm ends, (x2, y2) is the tip
        float x1, y1, x2, y2, x3, y3;

        // LEFT and RIGHT are inset only horizontally, and their arms reach the top and bottom
        // edges. UP and DOWN are inset only vertically. For RIGHT with bounds 0,0,40,40 and inner
        // bounds on, the points are (10,0), (30,20) and (10,40).
        switch (m_direction)
        {
        case LEFT:
            x1 = m_bounds.right - xPadding;
            y1 = m_bounds.top;
            x2 = m_bounds.left + xPadding;
            y2 = yCenter;
            x3 = x1;
            y3 = m_bounds.bottom;
            break;
        case UP:
            x1 = m_bounds.left;
            y1 = m_bounds.bottom - yPadding;
            x2 = xCenter;
            y2 = m_bounds.top + yPadding;
            x3 = m_bounds.right;
            y3 = y1;
            break;
        case DOWN:
            x1 = m_bounds.left;
            y1 = m_bounds.top + yPadding;
            x2 = xCenter;
            y2 = m_bounds.bottom - yPadding;
            x3 = m_bounds.right;
            y3 = y1;
            break;
        case RIGHT:
        // START and END are never stored, because resolveDirection maps them first, so default
        // only covers RIGHT.
        default:
            x1 = m_bounds.left + xPadding;
            y1 = m_bounds.top;
            x2 = m_bounds.right - xPadding;
            y2 = yCenter;
            x3 = x1;
            y3 = m_bounds.bottom;
            break;
        }

        // The path is reused between draws and must be cleared first, or the old segments would
        // pile up.
        m_path.reset();
        m_path.moveTo(x1, y1);
        m_path.lineTo(x2, y2);
        m_path.lineTo(x3, y3);

        // The paint is configured on each draw, so color() and thickness() need no other step to
        // take effect.
        m_paint.setColor(m_color);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(m_thickness);
        canvas.drawPath(m_path, m_paint);
    }

    public final Direction resolveDirection(final Direction direction)
    {
        // Right to left turns START into RIGHT and END into LEFT, and the reverse for left to
        // right. Every other direction comes back unchanged.
        final boolean rtl = BaseUIUtil.isInRtl();
        Direction newDirection = direction;
        if (newDirection == Direction.START)
        {
            newDirection = rtl ? Direction.RIGHT : Direction.LEFT;
        }
        else if (newDirection == Direction.END)
        {
            newDirection = rtl ? Direction.LEFT : Direction.RIGHT;
        }
        return newDirection;
    }

    /**
     * Sets the color of chevron.
     * 
     * @param color Color of chevron.
     */
    public void color(final int color)
    {
        m_color = color;
    }

    /**
     * Denotes if the arrow drawing is inside the bounds, or the arrow arms can expand to the
     * full width of the bounds.
     * 
     * @param innerBounds Whether inner bounds should be restricted.
     */
    public void innerBounds(final boolean innerBounds)
    {
        m_innerBounds = innerBounds;
    }

    /**
     * Sets the  thickness of the arrow.
     * 
     * @param newThickness New thickness.
     */
    public void thickness(final int newThickness)
    {
        m_thickness = newThickness;
    }

}
