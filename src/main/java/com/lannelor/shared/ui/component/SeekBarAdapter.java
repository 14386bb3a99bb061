/*
 * Binds a SeekBar's integer progress to a float value min + progress × step and shows it in a text
 * view. The constructor registers itself as the bar's listener and reconciles the range via
 * applyValue; setMinMaxStep rebuilds the range and resets the thumb, set moves it, and every
 * progress change refreshes the label. ReverseSeekBarAdapter negates the value shown and the value
 * passed to set.
 */
package com.lannelor.shared.ui.component;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.text.NumberFormat;

import mta.MtaDefaults;

import utils.NumberUtils;
import utils.S;

public class SeekBarAdapter implements SeekBar.OnSeekBarChangeListener
{
  public final boolean      m_addPlus;
  public final SeekBar      m_seekBar;
  public final TextView     m_value;
  public float              m_min  = 0;
  public float              m_max  = 10;
  public float              m_step = 1;
  public final OnChangedListener   m_sectionAdapter;
  public NumberFormat       m_formatter;
  public String             m_prefix;
  public String             m_suffix;

  public SeekBarAdapter(final View parent, final OnChangedListener sectionAdapter)
  {
    this(parent, false, sectionAdapter);
  }

  public SeekBarAdapter(final View parent, final boolean addPlus, final OnChangedListener sectionAdapter)
  {
    this(parent, R.id.seek_bar, R.id.seek_bar_value, addPlus, sectionAdapter, R.id.space);
  }

  public SeekBarAdapter(final View parent, final int seekBarId, final int valueId, final boolean addPlus, final OnChangedListener sectionAdapter, final int spaceId)
  {
    m_seekBar = parent.findViewById(seekBarId);
    m_value = parent.findViewById(valueId);

    m_seekBar.setOnSeekBarChangeListener(this);
    m_addPlus = addPlus;
    m_sectionAdapter = sectionAdapter;
    applyValue();

    Drawable thumb = m_seekBar.getContext().getResources().getDrawable(R.drawable.seek_thumb);
    thumb.setBounds(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight());
    m_seekBar.setThumbOffset(thumb.getIntrinsicWidth() / 4);
    m_seekBar.setSecondaryProgress(0);

    // Touches on the label or spacer are forwarded, so they drag the bar as if they landed on it.
    BaseUIUtil.increaseClickableArea(m_seekBar, m_value);
    if (spaceId != -1)
    {
      BaseUIUtil.increaseClickableArea(m_seekBar, parent.findViewById(spaceId));
    }
  }

  @Override
  public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
  {
    applyTextValue();

    // The label updates on every change, but the listener hears only of user drags, so set and
    // setMinMaxStep do not notify it.
    if (fromUser)
    {
      if (m_sectionAdapter != null)
      {
        m_sectionAdapter.onChanged();
      }
    }
  }

  @Override
  public void onStartTrackingTouch(final SeekBar seekBar)
  {
    // NA
  }

  @Override
  public void onStopTrackingTouch(final SeekBar seekBar)
  {
    // NA
  }

  public void setDecimalDigits(final int maxDigits)
  {
    m_formatter = NumberFormat.getInstance(NumberUtils.DEFAULT_LOCALE);
    m_formatter.setMaximumFractionDigits(maxDigits);
    // A minimum of zero fraction digits prints 2.0 as "2"; with no formatter the value is rounded
    // to a whole number instead.
    m_formatter.setMinimumFractionDigits(0);
  }

  public void applyValue()
  {
    boolean dirty = false;
    // Widens the range to take in the current value: with the default 0 to 10 and the bar at
    // progress 50, max becomes 50. setMinMaxStep then resets progress to 0, so the thumb moves to
    // the start.
    final float progress = getValueInt();
    if (progress < m_min)
    {
      m_min = progress;
      dirty = true;
    }
    if (progress > m_max)
    {
      m_max = progress;
      dirty = true;
    }

    if (dirty)
    {
      setMinMaxStep(m_min, m_max, m_step);
    }

    applyTextValue();
  }

  public void applyTextValue()
  {
    final float value = getValue();
    final float valueAbs = Math.abs(value);
    // The sign goes outside prefix and suffix: -2.5 with one digit, prefix "x" and suffix "%"
    // gives "-x2.5%". Zero gets no sign, and "+" appears only with m_addPlus.
    String result = m_formatter == null ? Integer.toString(Math.round(valueAbs)) : m_formatter.format(valueAbs);
    if (BaseUtils.isNotNull(m_prefix))
    {
      result = m_prefix + result;
    }
    if (BaseUtils.isNotNull(m_suffix))
    {
      result += m_suffix;
    }
    if (value < 0)
    {
      result = "-" + result;
    }
    else if (value > 0 && m_addPlus)
    {
      result = "+" + result;
    }

    m_value.setText(BaseUIUtil.forceLTRTextDirection(result));
  }

  public float getValue()
  {
    return getValueInt();
  }

  public float getValueInt()
  {
    final int progress = m_seekBar.getProgress();
    return m_min + (progress * m_step);
  }

  public void set(final float progress)
  {
    if (progress < m_min || progress > m_max)
    {
      S.err("SeekBarAdapter progress=" + progress + ", is out of min-max range [" + m_min + "-" + m_max + "]");
    }
    // The cast truncates: with min 0 and step 0.5, set(1.3) gives progress 2, which reads back as
    // 1.0. An out-of-range value is logged but still passed on.
    m_seekBar.setProgress((int)((progress - m_min) / m_step));
  }

  public void setMinMaxStep(final float min, final float max, final float step)
  {
    if (min > max && min + step > max && min > max - step)
    {
      S.err("SeekBarAdapter setMinMaxStep inconsistent: min=" + min + ", max=" + max + ", step=" + step);
    }
    this.m_min = min;
    this.m_max = max;
    this.m_step = step;
    m_seekBar.setProgress(0);
    // The bar's maximum is truncated too: min 0, max 10, step 3 gives 3, so the highest reachable
    // value is 9.
    m_seekBar.setMax((int)((max - min) / step));
  }

  public void setMinMaxStep(MtaDefaults.IMinMaxStep minMaxStep)
  {
    setMinMaxStep(minMaxStep.min(), minMaxStep.max(), minMaxStep.step());
  }

  public static interface OnChangedListener
  {
    void onChanged();
  }

  public void setPrefix(final String prefix)
  {
    m_prefix = prefix;
  }

  public void setSuffix(final String suffix)
  {
    m_suffix = suffix;
  }

  public static class ReverseSeekBarAdapter extends SeekBarAdapter
  {
    public ReverseSeekBarAdapter(final View parent, final int seekBarId, final int valueId, final boolean addPlus, final OnChangedListener sectionAdapter, final int spaceId)
    {
      super(parent, seekBarId, valueId, addPlus, sectionAdapter, spaceId);
    }

    @Override
    public float getValue()
    {
      // With range 0 to 10, set(-3) moves the bar to progress 3 and the label shows -3; applyValue
      // still checks the un-negated getValueInt against the range.
      return -super.getValue();
    }

    @Override
    public void set(final float progress)
    {
      super.set(-progress);
    }
  }
}
