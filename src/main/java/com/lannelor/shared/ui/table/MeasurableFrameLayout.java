/*
 * A FrameLayout that records the width and height measure specs from its latest onMeasure call
 * before normal measuring. It exposes the width through IMeasurableLayout.lastWidthMeasureSpec.
 * Before the first measure pass that method returns Integer.MAX_VALUE.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout which implements IMeasurableLayout interface
 */
public class MeasurableFrameLayout extends FrameLayout implements IMeasurableLayout {
   public int m_widthMeasureSpec = Integer.MAX_VALUE;
   public int m_heightMeasureSpec = Integer.MAX_VALUE;

   public MeasurableFrameLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      m_widthMeasureSpec = widthMeasureSpec;
      m_heightMeasureSpec = heightMeasureSpec;
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   @Override
   public int lastWidthMeasureSpec() {
      return m_widthMeasureSpec;
   }
}
