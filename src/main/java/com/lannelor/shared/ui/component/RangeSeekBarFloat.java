/*
 * Maps the base bar's 0..1 positions to floats between m_min and m_max, snapped to multiples of
 * m_step counted from m_min, and maps values back. The selected values are read through
 * normalizedToValue, and the setters convert a value with valueToNormalized before passing it to
 * the base class.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Range seek bar over floats from min to max in steps of step (0: no steps).
 */
public class RangeSeekBarFloat extends RangeSeekBar
{
  public float m_min = 0f;
  public float m_max = 1f;
  /**
   * The default 0 turns snapping off, as does any negative step.
   */
  public float m_step;

  public RangeSeekBarFloat(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  /**
   * Sets the scale and selects all of it.
   */
  public void setMinMax(float min, float max, float step)
  {
    m_min = min;
    m_max = max;
    m_step = step;
    // A new scale selects its whole range, so the earlier thumb positions do not carry over to the
    // new values.
    m_normalizedMin = 0d;
    m_normalizedMax = 1d;
    invalidate();
  }

  @Override
  public Float normalizedToValue(double normalized)
  {
    // With min 0, max 10 and position 0.37 the value is 3.7. With step 0.5 it becomes round(7.4) =
    // 7 steps, which is 3.5.
    float value = (float) (m_min + normalized * (m_max - m_min));
    if (m_step > 0)
    {
      value = m_min + Math.round((value - m_min) / m_step) * m_step;
    }
    // Snapping can overshoot the range. With min 0, max 1, step 0.6 and position 1, round(1.67) =
    // 2 steps gives 1.2, which is clamped to 1.
    return Math.max(m_min, Math.min(m_max, value));
  }

  @Override
  public double valueToNormalized(Number value)
  {
    // A zero-width range maps to 0 rather than dividing by zero. Values outside the range are not
    // clamped here: with min 2 and max 6, the value 3 gives 0.25 and the value 8 gives 1.5.
    return m_max == m_min ? 0d : (value.floatValue() - m_min) / (double) (m_max - m_min);
  }

  @Override
  public Float getSelectedMinValue()
  {
    return normalizedToValue(m_normalizedMin);
  }

  @Override
  public Float getSelectedMaxValue()
  {
    return normalizedToValue(m_normalizedMax);
  }

  public void setSelectedMinValue(float value)
  {
    setNormalizedMin(valueToNormalized(value));
  }

  public void setSelectedMaxValue(float value)
  {
    setNormalizedMax(valueToNormalized(value));
  }
}
