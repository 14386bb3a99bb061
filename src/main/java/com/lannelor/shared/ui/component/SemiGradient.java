/*
 * Drawable that fills the lower half of the canvas clip bounds with one colour and the upper half
 * with a vertical gradient rising from that same colour to the top colour, so the halves meet
 * without a seam.
 */
package com.lannelor.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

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
    // The split is the absolute y of the vertical middle of the clip bounds.
    final int halfHeight = m_bounds.top + (m_bounds.bottom - m_bounds.top) / 2;
    m_paint.setColor(m_bottomColor);
    m_paint.setStyle(Paint.Style.FILL);
    // With clip bounds from 0 to 101 the split is 50, so the solid part covers y 50 to 101 and the
    // gradient 0 to 50.
    canvas.drawRect(m_bounds.left, halfHeight, m_bounds.right, m_bounds.bottom, m_paint);

    // draw upper gradient
    final GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, m_colors);
    grad.setBounds(m_bounds.left, m_bounds.top, m_bounds.right, halfHeight);
    grad.draw(canvas);
  }

  /**
   * Alpha and colour filters have no effect; the colours are drawn as given.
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
    // Colours may carry alpha, so report translucent.
    return PixelFormat.TRANSLUCENT;
  }

  public final int m_bottomColor;
  public final int m_upperColor;
  public final int[] m_colors;
  public final Rect m_bounds = new Rect();
  public final Paint m_paint = new Paint();
}
