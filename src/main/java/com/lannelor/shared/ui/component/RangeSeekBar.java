package com.lannelor.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

/**
 * Seek bar with two thumbs that select a range. The thumbs move along a normalized scale 0..1; subclasses map it
 * to their values. The min thumb is on the left, or on the right in RTL layout.
 */
public abstract class RangeSeekBar extends View
{
  public interface OnRangeSeekBarChangeListener
  {
    void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue);
  }

  public final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final float m_thumbRadius;
  public final float m_lineHeight;
  public final int m_trackColor;
  public final int m_rangeColor;
  public double m_normalizedMin = 0d;
  public double m_normalizedMax = 1d;
  /** TRUE while the min thumb is dragged, FALSE for the max thumb, null when none is. */
  public Boolean m_pressedThumb;
  public boolean m_notifyWhileDragging;
  public OnRangeSeekBarChangeListener m_listener;

  public RangeSeekBar(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    float density = getResources().getDisplayMetrics().density;
    m_thumbRadius = 10 * density;
    m_lineHeight = 2 * density;
    m_trackColor = BaseUIUtil.getColorFromTheme(context, R.attr.rules_gray);
    m_rangeColor = BaseUIUtil.getColorFromTheme(context, R.attr.colorAccent);
  }

  /** Value shown at the normalized position, snapped to the bar's step. */
  public abstract Number normalizedToValue(double normalized);

  public abstract double valueToNormalized(Number value);

  public abstract Number getSelectedMinValue();

  public abstract Number getSelectedMaxValue();

  public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener)
  {
    m_listener = listener;
  }

  /** Whether the listener hears every move of a thumb, or only its release. */
  public void notifyWhileDragging(boolean notify)
  {
    m_notifyWhileDragging = notify;
  }

  public Boolean getSelectedThumb()
  {
    return m_pressedThumb;
  }

  public Number getSelectedThumbValue()
  {
    return m_pressedThumb == null ? null : m_pressedThumb ? getSelectedMinValue() : getSelectedMaxValue();
  }

  /** X of the dragged thumb's centre in this view, or -1 when no thumb is dragged. */
  public float getSelectedThumbOffset()
  {
    return m_pressedThumb == null ? -1 : normalizedToScreen(m_pressedThumb ? m_normalizedMin : m_normalizedMax);
  }

  public boolean isInRtl()
  {
    return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
  }

  public void setNormalizedMin(double normalized)
  {
    m_normalizedMin = Math.max(0d, Math.min(normalized, m_normalizedMax));
    invalidate();
  }

  public void setNormalizedMax(double normalized)
  {
    m_normalizedMax = Math.min(1d, Math.max(normalized, m_normalizedMin));
    invalidate();
  }

  public final float normalizedToScreen(double normalized)
  {
    float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * m_thumbRadius;
    double n = isInRtl() ? 1 - normalized : normalized;
    return (float) (getPaddingLeft() + m_thumbRadius + n * width);
  }

  public final double screenToNormalized(float x)
  {
    float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * m_thumbRadius;
    if (width <= 0) return 0d;
    double n = Math.max(0d, Math.min(1d, (x - getPaddingLeft() - m_thumbRadius) / width));
    return isInRtl() ? 1 - n : n;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int height = (int) (2 * m_thumbRadius) + getPaddingTop() + getPaddingBottom();
    if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
    {
      height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
    }
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    float minX = normalizedToScreen(m_normalizedMin);
    float maxX = normalizedToScreen(m_normalizedMax);

    m_paint.setStrokeWidth(m_lineHeight);
    m_paint.setColor(m_trackColor);
    canvas.drawLine(normalizedToScreen(0), y, normalizedToScreen(1), y, m_paint);
    m_paint.setColor(m_rangeColor);
    canvas.drawLine(minX, y, maxX, y, m_paint);
    // The dragged thumb is drawn full size, the others a little smaller.
    canvas.drawCircle(minX, y, Boolean.TRUE.equals(m_pressedThumb) ? m_thumbRadius : m_thumbRadius * 0.8f, m_paint);
    canvas.drawCircle(maxX, y, Boolean.FALSE.equals(m_pressedThumb) ? m_thumbRadius : m_thumbRadius * 0.8f, m_paint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (!isEnabled()) return false;
    switch (event.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        m_pressedThumb = thumbAt(event.getX());
        if (m_pressedThumb == null) return false;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        moveThumb(event.getX());
        if (m_notifyWhileDragging) notifyListener();
        return true;
      case MotionEvent.ACTION_MOVE:
        if (m_pressedThumb == null) return false;
        moveThumb(event.getX());
        if (m_notifyWhileDragging) notifyListener();
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (m_pressedThumb == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) moveThumb(event.getX());
        m_pressedThumb = null;
        invalidate();
        notifyListener();
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }

  /** The thumb within reach of x, the nearer one if both are (TRUE: min, FALSE: max), else null. */
  public final Boolean thumbAt(float x)
  {
    float minDistance = Math.abs(x - normalizedToScreen(m_normalizedMin));
    float maxDistance = Math.abs(x - normalizedToScreen(m_normalizedMax));
    float reach = 2 * m_thumbRadius;
    if (minDistance > reach && maxDistance > reach) return null;
    // Thumbs on top of each other: the one that can still move towards the touch is taken.
    if (minDistance == maxDistance) return screenToNormalized(x) < m_normalizedMin;
    return minDistance < maxDistance;
  }

  public final void moveThumb(float x)
  {
    double snapped = valueToNormalized(normalizedToValue(screenToNormalized(x)));
    if (m_pressedThumb)
    {
      setNormalizedMin(snapped);
    }
    else
    {
      setNormalizedMax(snapped);
    }
  }

  public final void notifyListener()
  {
    if (m_listener != null)
    {
      m_listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
    }
  }
}
