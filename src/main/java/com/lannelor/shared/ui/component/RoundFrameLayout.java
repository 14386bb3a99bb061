/*
 * Clips both the layout's own drawing and each child's drawing to a rectangle whose corners may be
 * rounded. The four public radius fields are in start/end terms, and draw and drawChild each map
 * them to left/right by the current layout direction, trace the same clockwise path, clip the
 * canvas to it and let FrameLayout draw inside that clip. When no radius is positive, both methods
 * draw exactly as FrameLayout does.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class RoundFrameLayout extends FrameLayout
{
  /**
   * Radius in pixels of the top corner on the start side; zero or negative leaves that corner
   * square.
   */
  public float m_radiusStartTop;
  public float m_radiusEndTop;
  public float m_radiusEndBottom;
  public float m_radiusStartBottom;

  public RoundFrameLayout(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  public boolean drawChild(final Canvas canvas, final View child, final long drawingTime)
  {
    // Any one positive radius turns clipping on; with all four zero or negative, nothing is saved
    // or clipped.
    if (m_radiusStartTop > 0 || m_radiusEndTop > 0 || m_radiusEndBottom > 0 || m_radiusStartBottom > 0)
    {
      // In a right-to-left layout the start edge is on the right, so the start and end radii swap
      // sides.
      final boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
      final float radiusTopLeft = rtl ? m_radiusEndTop : m_radiusStartTop;
      final float radiusTopRight = rtl ? m_radiusStartTop : m_radiusEndTop;
      final float radiusBottomRight = rtl ? m_radiusStartBottom : m_radiusEndBottom;
      final float radiusBottomLeft = rtl ? m_radiusEndBottom : m_radiusStartBottom;
      // The clip is pushed here and popped in finally, so it does not carry over to later drawing
      // even if the child draw throws; the return inside try still runs restore.
      canvas.save();
      try
      {
        final int height = getHeight();
        final int width = getWidth();
        final Path clip = new Path();
        // The path starts at the middle of the left edge and runs clockwise; each arcTo with
        // forceMoveTo false first adds a straight line from the current point to the arc's start.
        clip.moveTo(0, height / 2);
        if (radiusTopLeft > 0)
        {
          // Quarter arc from 180 to 270 degrees of the oval in the top-left square of side 2r; for
          // r = 8 it runs from (0, 8) to (8, 0).
          clip.arcTo(0, 0, 2 * radiusTopLeft, 2 * radiusTopLeft, -180, 90, false);
        }
        else
        {
          clip.lineTo(0, 0);
        }
        if (radiusTopRight > 0)
        {
          clip.arcTo(width - 2 * radiusTopRight, 0, width, 2 * radiusTopRight, -90, 90, false);
        }
        else
        {
          clip.lineTo(width, 0);
        }
        if (radiusBottomRight > 0)
        {
          clip.arcTo(width - 2 * radiusBottomRight, height - 2 * radiusBottomRight, width, height, 0, 90, false);
        }
        else
        {
          clip.lineTo(width, height);
        }
        if (radiusBottomLeft > 0)
        {
          clip.arcTo(0, height - 2 * radiusBottomLeft, 2 * radiusBottomLeft, height, 90, 90, false);
        }
        else
        {
          clip.lineTo(0, height);
        }
        clip.lineTo(0, height / 2);

        canvas.clipPath(clip);
        return super.drawChild(canvas, child, drawingTime);
      }
      finally
      {
        canvas.restore();
      }
    }
    else
    {
      return super.drawChild(canvas, child, drawingTime);
    }
  }

  @Override
  public void draw(final Canvas canvas)
  {
    // Repeats the drawChild path so the layout's own background and whatever super.draw paints are
    // clipped too; children drawn from here are clipped again in drawChild.
    if (m_radiusStartTop > 0 || m_radiusEndTop > 0 || m_radiusEndBottom > 0 || m_radiusStartBottom > 0)
    {
      final boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
      final float radiusTopLeft = rtl ? m_radiusEndTop : m_radiusStartTop;
      final float radiusTopRight = rtl ? m_radiusStartTop : m_radiusEndTop;
      final float radiusBottomRight = rtl ? m_radiusStartBottom : m_radiusEndBottom;
      final float radiusBottomLeft = rtl ? m_radiusEndBottom : m_radiusStartBottom;
      canvas.save();
      try
      {
        final int height = getHeight();
        final int width = getWidth();
        final Path clip = new Path();
        clip.moveTo(0, height / 2);
        if (radiusTopLeft > 0)
        {
          clip.arcTo(0, 0, 2 * radiusTopLeft, 2 * radiusTopLeft, -180, 90, false);
        }
        else
        {
          clip.lineTo(0, 0);
        }
        if (radiusTopRight > 0)
        {
          clip.arcTo(width - 2 * radiusTopRight, 0, width, 2 * radiusTopRight, -90, 90, false);
        }
        else
        {
          clip.lineTo(width, 0);
        }
        if (radiusBottomRight > 0)
        {
          clip.arcTo(width - 2 * radiusBottomRight, height - 2 * radiusBottomRight, width, height, 0, 90, false);
        }
        else
        {
          clip.lineTo(width, height);
        }
        if (radiusBottomLeft > 0)
        {
          clip.arcTo(0, height - 2 * radiusBottomLeft, 2 * radiusBottomLeft, height, 90, 90, false);
        }
        else
        {
          clip.lineTo(0, height);
        }
        clip.lineTo(0, height / 2);

        canvas.clipPath(clip);
        super.draw(canvas);
      }
      finally
      {
        canvas.restore();
      }
    }
    else
    {
      super.draw(canvas);
    }
  }

  /**
   * The arguments are stored as start/end radii, so in a right-to-left layout the first one rounds
   * the top-right corner; nothing here invalidates, so the change shows on the next draw.
   */
  public void setClipRadius(final float radiusTopLeft, final float radiusTopRight, final float radiusBottomRight, final float radiusBottomLeft)
  {
    m_radiusStartTop = radiusTopLeft;
    m_radiusEndTop = radiusTopRight;
    m_radiusEndBottom = radiusBottomRight;
    m_radiusStartBottom = radiusBottomLeft;
  }
}
