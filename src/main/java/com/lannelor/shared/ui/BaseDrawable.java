package com.lannelor.shared.ui;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Base for the app's own drawables: subclasses implement only draw(). They choose their colours themselves,
 * so alpha and colour filter set from outside are ignored. PAINT is shared by all of them (drawing happens
 * on the UI thread only): set its colour before each use.
 */
public abstract class BaseDrawable extends Drawable
{
  public static final Paint PAINT = new Paint();

  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter colorFilter) {}

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
