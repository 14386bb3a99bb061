/*
 * Paints a cell background in the color set through background(), then draws separator lines in
 * the theme's rules gray along the left, bottom and right edges, with no top edge, so stacked
 * cells share a single divider. The background field starts at 0 until background() is called.
 */
package com.lannelor.shared.activity.alrafen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.BaseDrawable;
import com.lannelor.shared.util.BaseUIUtil;

public class AlraFenPriceDrawable extends BaseDrawable
{

  public int m_separator_color, m_background;

  public AlraFenPriceDrawable(Context ctx)
  {
    super();

    // Initialize cached attribute colors from current theme when drawable created.
    m_separator_color = BaseUIUtil.getColorFromTheme(ctx , R.attr.rules_gray);
  }

  @Override public void draw(Canvas canvas)
  {
    final Rect bounds = getBounds();
    final Paint paint = PAINT;

    paint.setColor(m_background);
    canvas.drawRect(bounds , paint);

    // Using bottom - 1 and right - 1 keeps the lines on the last pixel row and column inside the
    // bounds. drawLines reads the array as three segments: (0,0)-(0,b), (0,b)-(r,b) and
    // (r,bottom)-(r,0).
    final int b = bounds.bottom - 1;
    final int r = bounds.right - 1;

    paint.setColor(m_separator_color);

    canvas.drawLines(new float[] { 0 , 0, 0 , b, 0 , b, r , b, r , bounds.bottom, r , 0 } , paint);
  }

  public void background(int color)
  {
    m_background = color;
  }

}
