package com.lannelor.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Lower half is a solid bottom colour; upper half fades from the bottom colour at its base to the
 * top colour.
 */
public class SemiGradient extends Drawable {
  public SemiGradient(final int bottomColor, final int topColor)
  {
    m_bottomColor = bottomColor;
    m_upperColor = topColor;
    m_colors = new int[] { m_bottomColor, m_upperColor};
  }

  @Override
  public void draw(final Canvas canvas)
  {
    // draw solid bottom
    canvas.getClipBounds(m_bounds);
    // Half the height is measured from top but used as an absolute y, so the split sits mid-bounds
    // only when the clip top is 0.
    final int halfHeight = (m_bounds.bottom - m_bounds.top) / 2;
    m_paint.setColor(m_bottomColor);
    m_paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(m_bounds.left, halfHeight, m_bounds.right, m_bounds.bottom, m_paint);

    // draw upper gradient
    final GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, m_colors);
    grad.setBounds(m_bounds.left, m_bounds.top, m_bounds.right, halfHeight);
    grad.draw(canvas);
  }

  /**
   * Alpha and colour filters have no effect on this drawable.
   */
  @Override
  public void setAlpha(int alpha)
  {
    // Ignore
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter)
  {
    // Ignore
  }

  @Override
  public int getOpacity()
  {
    // Returns 255 as the opacity constant rather than one of the PixelFormat values.
    return 255;
  }

  public final int m_bottomColor;
  public final int m_upperColor;
  public final int[] m_colors;
  public final Rect m_bounds = new Rect();
  public final Paint m_paint = new Paint();
}
