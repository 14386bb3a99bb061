/*
 * Draws a text label rotated a quarter turn, reading bottom to top, on top of whatever image the
 * view shows. The label text, size, colour and a horizontal inset come from XML attributes, with
 * resource defaults when an attribute is absent. Each constructor runs initAttrs before init,
 * because init configures the paint and measures the text from the values initAttrs stores. The
 * text is measured once, and onDraw uses those measurements to center the rotated text vertically
 * and place it horizontally inside the width less the inset.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

public class VerticalTextImageView extends AppCompatImageView {


  public VerticalTextImageView(Context context) {
    super(context);
    initAttrs(context, null);
    init();
  }

  public VerticalTextImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttrs(context, attrs);
    init();
  }

  public VerticalTextImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initAttrs(context, attrs);
    init();
  }

  /**
   * Copies the attribute values into the paint and caches the text's bounding box. Width becomes
   * the length of the vertical line and height the thickness across it. Changes to the text or
   * size after construction are not measured again.
   */
  private void init() {
    m_paint.setColor(m_textColor);
    m_paint.setTextSize(m_textSize);
    m_paint.setAntiAlias(true);
    m_paint.setStyle(Paint.Style.FILL);

    Rect bounds = new Rect();
    m_paint.getTextBounds(m_text, 0, m_text.length(), bounds);
    m_textHeight = bounds.height();
    m_textWidth = bounds.width();
  }

  private void initAttrs(Context context, AttributeSet attrs) {
    TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VerticalTextImageView, 0, 0);
    // In right-to-left layouts the default inset is negated, so the centering span in onDraw
    // shifts toward the opposite edge.
    boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    try {
      CharSequence text = attributes.getText(R.styleable.VerticalTextImageView_text);
      m_text = text != null ? text.toString() : L.getString(R.string.MORE);
      m_textSize = attributes.getDimension(R.styleable.VerticalTextImageView_textSize, L.getDimensionPixels(R.dimen.extended_cd_more_button_font));
      // An explicit scrollInset attribute is used as given, without the right-to-left sign flip.
      m_scrollInset = attributes.getDimension(R.styleable.VerticalTextImageView_scrollInset, (rtl ? -1 : 1) * L.getDimensionPixels(R.dimen.standart_scroll_inset));
      m_textColor = attributes.getInt(R.styleable.VerticalTextImageView_textColor, BaseUIUtil.getColorFromTheme(this, R.attr.secondary_text));
    } finally {
      attributes.recycle();
    }
  }

  private final Paint m_paint = new Paint();
  private final Path m_path = new Path();
  private String m_text;
  private float m_textSize;
  private int m_textColor;
  private float m_scrollInset;
  private float m_textHeight;
  private float m_textWidth;

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // drawTextOnPath puts the glyph tops to the left of an upward path, so x is the right edge of
    // a band textHeight wide. For example, width 100, inset 10 and textHeight 20 give
    // (100-10-20)/2+20 = 55, so the text spans 35..55, centered in 0..90.
    final float x = (getWidth() - m_scrollInset - m_textHeight)/2  + m_textHeight;
    final int y = getHeight() / 2;
    final float halfWidth = m_textWidth / 2;

    m_path.reset();
    // The path runs from below the center to above it, which makes the text read upward; its
    // length equals the measured text width, so the text is centered on y.
    m_path.moveTo(x, y + halfWidth);
    m_path.lineTo(x, y - halfWidth);

    canvas.drawTextOnPath(m_text, m_path, 0, 0, m_paint);
  }

}
