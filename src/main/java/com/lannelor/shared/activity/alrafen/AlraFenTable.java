package com.lannelor.shared.activity.alrafen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AlraFenTable extends LinearLayout
{

  public boolean m_inUpdate;

  public AlraFenTable(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // While an update is in progress, measure and layout are skipped so row changes do not trigger
    // relayout passes; the previous sizes stay in use, set again as the measured dimension.
    if (m_inUpdate)
    {
      setMeasuredDimension(getMeasuredWidthAndState(), getMeasuredHeightAndState());
      return;
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b)
  {
    if (m_inUpdate)
      return;

    super.onLayout(changed, l, t, r, b);
  }

  public void inUpdate(boolean value)
  {
    m_inUpdate = value;
  }

}
